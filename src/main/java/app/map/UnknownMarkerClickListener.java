/*
 * Marker click handler that always returns false, reporting every tap on the marker as not
 * handled.
 */
package app.map;


import org.osmdroid.views.MapView;
import org.osmdroid.views.overlay.Marker;

public class UnknownMarkerClickListener implements Marker.OnMarkerClickListener {
    public UnknownMarkerClickListener(MapFragment mapFragment) {
    }

    @Override
    public boolean onMarkerClick(Marker marker, MapView mapView) {
        return false;
    }
}
