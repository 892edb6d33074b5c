package app.map;

import e.b.g.g.c_2;

import org.osmdroid.views.MapView;

/**
 * Ignores the fragment; calls l() on the marker and always returns false.
 */
public class MapScrollCloseListener implements c_2.a_2 {
    public MapScrollCloseListener(MapFragment mapFragment) {
    }

    @Override
    public boolean a(c_2 marker, MapView mapView) {
        marker.l();

        return false;
    }
}
