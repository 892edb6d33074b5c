package app.map;

import android.view.View;

import fr.welvaro.ea_signal.Activity_Export;

/**
 * Click listener for the TC export button. Shows a file chooser.
 */
public class TcExportClickListener implements View.OnClickListener {
    private final Activity_Export activity;

    public TcExportClickListener(Activity_Export activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View v) {
        // Opens the chooser at the root path, tagged "tc"; the LTE export button passes "lte"
        // instead.
        activity.showFileChooser("/", "tc");
    }
}
