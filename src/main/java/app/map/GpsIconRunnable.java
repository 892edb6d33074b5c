package app.map;

import fr.welvaro.ea_signal.R;

/**
 * Runnable posted to the UI thread to update the GPS orientation FAB icon.
 */
public class GpsIconRunnable implements Runnable {
    private final MapFragment mapFragment;
    private final int GPSHeading;

    public GpsIconRunnable(MapFragment fragment, int gpsHeading) {
        this.mapFragment = fragment;
        this.GPSHeading = gpsHeading;
    }

    @Override
    public void run() {
        // Update FAB icon based on GPS heading availability
        if (GPSHeading == 360) {
            // Only a value of exactly 360 selects the fixed icon; every other value, 0 to 359
            // included, shows the off icon.
            mapFragment.rotateFab.setImageResource(R.drawable.ic_gps_fixed_white);
        } else {
            mapFragment.rotateFab.setImageResource(R.drawable.ic_gps_off_white);
        }
    }
}
