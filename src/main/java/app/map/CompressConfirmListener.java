package app.map;

import android.content.DialogInterface;
import android.view.View;

import fr.welvaro.ea_signal.Activity_Process;
import fr.welvaro.ea_signal.R;

/**
 * Listener for the "OK" button in the compression options dialog.
 * Starts the compression task and disables the radio buttons while it runs.
 */
public class CompressConfirmListener implements DialogInterface.OnClickListener {
    private final Activity_Process activity;

    public CompressConfirmListener(Activity_Process activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(DialogInterface dialog, int id) {
        // Disable all controls
        activity.radioCompressLow.setEnabled(false);
        // The options stay locked for the whole run; CompressDoneRunnable re-enables each of them.
        activity.radioCompressMid.setEnabled(false);
        activity.radioCompressHigh.setEnabled(false);
        activity.radioSaveYes.setEnabled(false);
        activity.radioSaveNo.setEnabled(false);
        // running and startedAt are set before the task is created, so both are in place when it
        // begins.
        activity.running = true;
        // Start local timer
        activity.startedAt = System.currentTimeMillis();
        activity.messageLabel.setText(activity.getResources().getString(R.string.acy_compress_message2));
        // Hidden during compression; CompressDoneRunnable makes it visible again.
        activity.fabExport.setVisibility(View.INVISIBLE);

        // Start the compression task in the background
        activity.new CompressTask().execute();
    }
}
