package app.map;

import android.os.CountDownTimer;
import android.view.View;

/**
 * CountDownTimer that, when finished, hides the floating date labels and reloads the map data.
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
        mapFragment.minLabel.setVisibility(View.GONE);
        mapFragment.maxLabel.setVisibility(View.GONE);
        // The center is saved before the reload starts.
        mapFragment.saveMapCenter();
        // Passes id 0, while the search listeners only ever pass a positive id.
        mapFragment.loadTask = mapFragment.new MeteringLoadTask(0);
        mapFragment.loadTask.execute();
    }
}
