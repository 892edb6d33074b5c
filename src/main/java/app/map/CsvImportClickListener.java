/*
 * Click handler for the CSV import button: it opens the chooser of the export activity it was
 * built with, at the root path and with the "lte" tag, and keeps no other state.
 */
package app.map;

import android.view.View;

import fr.welvaro.ea_signal.Activity_Export;

/**
 * Click listener for the CSV import button. Shows a file chooser.
 */
public class CsvImportClickListener implements View.OnClickListener {
    private final Activity_Export activity;

    public CsvImportClickListener(Activity_Export activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View v) {
        // Opens the chooser at the root path, tagged "lte"; the Tower Collector import button
        // passes "tc" instead.
        activity.showFileChooser("/", "lte");
    }
}
