/*
 * Runnable that pushes one progress step to an Activity_Process. It shows a done/total record
 * count with its rounded percentage, and a separately supplied percent for the export bar.
 */
package app.map;

import fr.welvaro.ea_signal.Activity_Process;

public class ProgressUpdateTask implements Runnable {

    public final Activity_Process activity;
    public final int done;
    public final int total;
    public final int percent;

    public ProgressUpdateTask(Activity_Process activity, int done, int total, int percent) {
        this.activity = activity;
        this.done = done;
        this.total = total;
        this.percent = percent;
    }

    @Override
    public void run() {
        // Adding 0.5 before truncation rounds to the nearest percent: 7 of 9 gives 77.78 + 0.5 =
        // 78.28, shown as 78. With total 0, the cast gives Integer.MAX_VALUE for done > 0, or 0
        // for done 0.
        int percentRecords = (int) (done * 100.0 / total + 0.5);
        activity.progressLabel2.setText(done + "/" + total + "  "+ percentRecords + " %");
        activity.progressLabel3.setText(String.valueOf(percent) + " %");
        activity.progressBar.setProgress(done);
        activity.progressBarExport.setProgress(percent);
    }
}
