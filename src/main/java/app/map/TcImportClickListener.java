/*
 * Click handler for the Tower Collector import button: it opens the chooser of the export activity
 * it was built with, at the root path and with the "tc" tag, and keeps no other state.
 */
package app.map;

import android.view.View;

import fr.welvaro.ea_signal.Activity_Export;

/**
 * Click listener for the Tower Collector import button. Shows a file chooser.
 */
public class TcImportClickListener implements View.OnClickListener {
    private final Activity_Export activity;

    public TcImportClickListener(Activity_Export activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View v) {
        // Opens the chooser at the root path, tagged "tc"; the CSV import button passes "lte"
        // instead.
        activity.showFileChooser("/", "tc");
    }
}
