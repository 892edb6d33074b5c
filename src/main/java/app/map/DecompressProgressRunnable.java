package app.map;

import fr.welvaro.ea_signal.Activity_Process;

/**
 * Runnable posted to the UI thread to update the progress bar against the record count.
 */
public class DecompressProgressRunnable implements Runnable {
    private final Activity_Process activity;
    private final int progress;

    public DecompressProgressRunnable(Activity_Process activity, int progress) {
        this.activity = activity;
        this.progress = progress;
    }

    @Override
    public void run() {
        // Uses recordCount, not skippedCount, as the total: 50 of 200 shows "50/200  25 %".
        double progressPercentage = progress * 100.0 / activity.recordCount;
        int percentage = (int) (progressPercentage + 0.5);
        activity.progressLabel2.setText(progress + "/" + activity.recordCount + "  " + percentage + " %");
        activity.progressBar.setProgress(progress);
    }
}
