package app.map;

import e.b.g.g.c_2;

import org.osmdroid.views.MapView;

/**
 * Ignores the fragment; calls l() on the marker and always returns false.
 */
public class MapFlingCloseListener implements c_2.a_2 {
    public MapFlingCloseListener(MapFragment mapFragment) {
    }

    @Override
    public boolean a(c_2 marker, MapView mapView) {
        marker.l();

        return false;
    }
}
