package app.map;


import org.osmdroid.views.MapView;
import org.osmdroid.views.overlay.Marker;

/**
 * Ignores the fragment and the marker and always returns false.
 */
public class MapZoomNoopListener implements Marker.OnMarkerClickListener {
    public MapZoomNoopListener(MapFragment mapFragment) {
    }

    @Override
    public boolean onMarkerClick(Marker marker, MapView mapView) {
        return false;
    }
}
