package app.map;

import android.view.View;

import fr.welvaro.ea_signal.Activity_Export;

/**
 * Click listener for the LTE export button. Shows a file chooser.
 */
public class LteExportClickListener implements View.OnClickListener {
    private final Activity_Export activity;

    public LteExportClickListener(Activity_Export activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View v) {
        // Opens the chooser at the root path, tagged "lte"; the TC export button passes "tc"
        // instead.
        activity.showFileChooser("/", "lte");
    }
}
