package app.map;

import android.view.View;

import fr.welvaro.ea_signal.Activity_Process;
import fr.welvaro.ea_signal.R;

/**
 * Runnable posted to the UI thread when data file compression completes.
 * Re-enables all UI controls and updates the record count display.
 */
public class CompressDoneRunnable implements Runnable {
    private final Activity_Process activity;

    public CompressDoneRunnable(Activity_Process activity) {
        this.activity = activity;
    }

    @Override
    public void run() {
        // Re-enable all controls
        activity.radioCompressLow.setEnabled(true);
        activity.radioCompressMid.setEnabled(true);
        activity.radioCompressHigh.setEnabled(true);
        activity.radioSaveYes.setEnabled(true);
        activity.radioSaveNo.setEnabled(true);
        // Undoes each change CompressConfirmListener made before starting the task.
        activity.fabExport.setVisibility(View.VISIBLE);
        // After compression, skippedCount is shown as the record count.
        activity.recordCountLabel.setText(activity.getResources().getString(R.string.nb_records) + " : " + activity.skippedCount);
        // Both labels end on the same message that CompressStatusRunnable shows.
        activity.progressLabel.setText(activity.getResources().getString(R.string.acy_compress_message4));
        activity.messageLabel.setText(activity.getResources().getString(R.string.acy_compress_message4));
    }
}
