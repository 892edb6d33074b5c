package app.map;

import android.os.CountDownTimer;
import android.view.View;

/**
 * CountDownTimer that, when finished, hides the status views and reloads the map data.
 */
public class RetryTimer extends CountDownTimer {
    private final MapFragment mapFragment;

    public RetryTimer(MapFragment fragment, long totalTime, long interval) {
        super(totalTime, interval);
        this.mapFragment = fragment;
    }

    @Override
    public void onTick(long millisUntilFinished) {
        // Not used
    }

    @Override
    public void onFinish() {
        mapFragment.statusIndicator.setVisibility(View.GONE);
        mapFragment.statusText.setVisibility(View.GONE);
        // The center is saved before the reload starts.
        mapFragment.saveMapCenter();
        // Passes id 0, while the search listeners only ever pass a positive id.
        mapFragment.loadTask = mapFragment.new LoadTask(0, null);
        mapFragment.loadTask.execute();
    }
}
