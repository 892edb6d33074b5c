/*
 * Runs on the UI thread to move the progress bar to progress and to show it as "progress/total
 * pct %", with skippedCount as the total.
 */
package app.map;

import fr.welvaro.ea_signal.Activity_Process;

/**
 * Runnable posted to the UI thread to update compression progress bar.
 */
public class CompressProgressRunnable implements Runnable {
    private final Activity_Process activity;
    private final int progress;

    public CompressProgressRunnable(Activity_Process activity, int progress) {
        this.activity = activity;
        this.progress = progress;
    }

    @Override
    public void run() {
        // The percentage is rounded half up by adding 0.5 before truncating. For example, 7 of 40
        // gives 17.5, which shows as 18. The division is done in double, so a zero skippedCount
        // throws no exception.
        double progressPercentage = progress * 100.0 / activity.skippedCount;
        int percentage = (int) (progressPercentage + 0.5);
        activity.progressLabel2.setText(progress + "/" + activity.skippedCount + "  " + percentage + " %");
        activity.progressBar.setProgress(progress);
    }
}
