/*
 * Runs on the UI thread when compression begins. It shows the start message in two labels and
 * sizes the progress bar to skippedCount.
 */
package app.map;

import fr.welvaro.ea_signal.Activity_Process;
import fr.welvaro.ea_signal.R;

/**
 * Runnable posted to the UI thread when data file compression begins.
 */
public class CompressStartRunnable implements Runnable {
    private final Activity_Process activity;

    public CompressStartRunnable(Activity_Process activity) {
        this.activity = activity;
    }

    @Override
    public void run() {
        activity.messageLabel.setText(activity.getResources().getString(R.string.acy_compress_message3b));
        activity.progressLabel.setText(activity.getResources().getString(R.string.acy_compress_message3b));
        // The progress runnables divide by this same skippedCount, so the bar position and the
        // text percentage stay in step.
        activity.progressBar.setMax(activity.skippedCount);
        activity.progressBar.setProgress(0);
    }
}
