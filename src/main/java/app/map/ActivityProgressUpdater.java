/*
 * Runnable that resets Activity_Process's progress display: the message and progress labels get
 * the same string resource, and the bar is emptied with its maximum set to skippedCount.
 */
package app.map;

import fr.welvaro.ea_signal.Activity_Process;
import fr.welvaro.ea_signal.R;

public class ActivityProgressUpdater implements Runnable {
    public final Activity_Process activity;

    public ActivityProgressUpdater(Activity_Process activity) {
        super();
        this.activity = activity;
    }

    @Override
    public void run() {
        activity.messageLabel.setText(activity.getResources().getString(R.string.acy_compress_message3a));
        activity.progressLabel.setText(activity.getResources().getString(R.string.acy_compress_message3a));
        activity.progressBar.setMax(activity.skippedCount);
        activity.progressBar.setProgress(0);
    }
}
