/*
 * Runnable that updates an Activity_Process's progress widgets: it sets the progress label text,
 * makes the export bar determinate and shows skippedCount as the record count.
 */
package app.map;

import fr.welvaro.ea_signal.Activity_Process;
import fr.welvaro.ea_signal.R;

public class CompressFinishTask implements Runnable {

    public final Activity_Process activity;

    public CompressFinishTask(Activity_Process activity) {
        this.activity = activity;
    }

    @Override
    public void run() {
        activity.progressLabel.setText(activity.getResources().getString(R.string.acy_compress_message4));
        activity.progressBarExport.setIndeterminate(false);
        // skippedCount is read when run executes, not when the task is built.
        activity.messageLabel.setText(activity.getResources().getString(R.string.nb_records) + " : " + activity.skippedCount);
    }
}
