package app.map;

import fr.welvaro.ea_signal.Activity_Process;
import fr.welvaro.ea_signal.R;

/**
 * Runnable posted to the UI thread to show a compression status message in the progress label.
 */
public class CompressStatusRunnable implements Runnable {
    private final Activity_Process activity;

    public CompressStatusRunnable(Activity_Process activity) {
        this.activity = activity;
    }

    @Override
    public void run() {
        // Only the main label changes; the progress bar and the second label keep their last
        // values.
        activity.progressLabel.setText(activity.getResources().getString(R.string.acy_compress_message4));
    }
}
