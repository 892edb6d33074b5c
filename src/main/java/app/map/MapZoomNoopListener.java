package app.map;

import e.b.g.g.c_2;

import org.osmdroid.views.MapView;

/**
 * Ignores the fragment and the marker and always returns false.
 */
public class MapZoomNoopListener implements c_2.a_2 {
    public MapZoomNoopListener(MapFragment mapFragment) {
    }

    @Override
    public boolean a(c_2 marker, MapView mapView) {
        return false;
    }
}
