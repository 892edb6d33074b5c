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
        activity.radio11.setEnabled(false);
        // The options stay locked for the whole run; CompressDoneRunnable re-enables each of them.
        activity.radio12.setEnabled(false);
        activity.radio13.setEnabled(false);
        activity.radio21.setEnabled(false);
        activity.radio22.setEnabled(false);
        // running and startedAt are set before the task is created, so both are in place when it
        // begins.
        activity.running = true;
        // Start local timer
        activity.startedAt = System.currentTimeMillis();
        activity.msgbox.setText(activity.getResources().getString(R.string.acy_compress_message2));
        // Hidden during compression; CompressDoneRunnable makes it visible again.
        activity.fabExport.setVisibility(View.INVISIBLE);

        // Start the compression task in the background
        activity.new ExportTask().execute();
    }
}
