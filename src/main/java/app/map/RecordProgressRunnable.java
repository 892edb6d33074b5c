/*
 * Runs on the UI thread to move the progress bar to progress and to show "progress/total  pct %"
 * against skippedCount.
 */
package app.map;

import fr.welvaro.ea_signal.Activity_Process;

/**
 * Runnable posted to the UI thread to update the progress bar and label.
 */
public class RecordProgressRunnable implements Runnable {
    private final Activity_Process activity;
    private final int progress;

    public RecordProgressRunnable(Activity_Process activity, int progress) {
        this.activity = activity;
        this.progress = progress;
    }

    @Override
    public void run() {
        // The rounding adds 0.5 and then truncates. For example, 3 of 8 gives 37.5, which shows as
        // 38 %. The division is in double, so a zero skippedCount throws no exception.
        double progressPercentage = progress * 100.0 / activity.skippedCount;
        int percentage = (int) (progressPercentage + 0.5);
        activity.progressLabel2.setText(progress + "/" + activity.skippedCount + "  " + percentage + " %");
        activity.progressBar.setProgress(progress);
    }
}
