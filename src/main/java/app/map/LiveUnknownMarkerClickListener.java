/*
 * Tap handler for osmdroid markers that does nothing at all: it keeps no state, leaves the info
 * window alone and reports the tap as not handled.
 */
package app.map;


import org.osmdroid.views.MapView;
import org.osmdroid.views.overlay.Marker;

/**
 * Ignores the fragment and the marker and always returns false.
 */
public class LiveUnknownMarkerClickListener implements Marker.OnMarkerClickListener {
    public LiveUnknownMarkerClickListener(MapFragment mapFragment) {
    }

    @Override
    public boolean onMarkerClick(Marker marker, MapView mapView) {
        return false;
    }
}
