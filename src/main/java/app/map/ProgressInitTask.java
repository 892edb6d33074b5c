/*
 * Runnable that resets an Activity_Process's progress widgets before a run. The record bar becomes
 * determinate with range 0..max, and the export bar is set to range 0..100 for a percentage.
 */
package app.map;

import fr.welvaro.ea_signal.Activity_Process;
import fr.welvaro.ea_signal.R;

public class ProgressInitTask implements Runnable {

    public final Activity_Process activity;
    public final int max;

    public ProgressInitTask(Activity_Process activity, int max) {
        this.activity = activity;
        this.max = max;
    }

    @Override
    public void run() {
        activity.progressLabel.setText(activity.getResources().getString(R.string.acy_compress_message2));
        activity.progressBar.setIndeterminate(false);
        // ProgressUpdateTask later sets this bar to a done count, so max should be that same
        // total.
        activity.progressBar.setMax(max);
        activity.progressBar.setProgress(0);
        activity.progressBarExport.setMax(100);
        activity.progressBarExport.setProgress(0);
    }
}
