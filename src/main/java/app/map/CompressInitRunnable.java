/*
 * Runs on the UI thread to reset the progress widgets before work starts: the main bar becomes
 * determinate with a maximum of max, and the export bar uses a 0 to 100 scale. Both bars start at
 * zero.
 */
package app.map;

import fr.welvaro.ea_signal.Activity_Process;
import fr.welvaro.ea_signal.R;

/**
 * Runnable posted to the UI thread to initialize the progress display.
 */
public class CompressInitRunnable implements Runnable {
    private final Activity_Process activity;
    private final int max;

    public CompressInitRunnable(Activity_Process activity, int max) {
        this.activity = activity;
        this.max = max;
    }

    @Override
    public void run() {
        activity.progressLabel.setText(activity.getResources().getString(R.string.acy_compress_message5));
        // Indeterminate mode is turned off first so that the max and progress set next show as a
        // filled fraction.
        activity.progressBar.setIndeterminate(false);
        activity.progressBar.setMax(max);
        activity.progressBar.setProgress(0);
        activity.progressBarExport.setMax(100);
        activity.progressBarExport.setProgress(0);
    }
}
