/*
 * Tap handler for osmdroid markers that closes the tapped marker's info window; it keeps nothing
 * from the fragment, so the listener holds no state.
 */
package app.map;


import org.osmdroid.views.MapView;
import org.osmdroid.views.overlay.Marker;

/**
 * Ignores the fragment; closes the marker's info window and always returns false.
 */
public class Marker3gClickListener implements Marker.OnMarkerClickListener {
    public Marker3gClickListener(MapFragment mapFragment) {
    }

    @Override
    public boolean onMarkerClick(Marker marker, MapView mapView) {
        marker.closeInfoWindow();

        return false;
    }
}
