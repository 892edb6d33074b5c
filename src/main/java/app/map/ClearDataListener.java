package app.map;

import android.content.DialogInterface;
import android.widget.Toast;

import fr.welvaro.ea_signal.R;

/**
 * Listener for the "DELETE ALL" confirmation dialog button.
 * Deletes all metering data from the database and clears the map overlays.
 */
public class ClearDataListener implements DialogInterface.OnClickListener {
    private final MapFragment mapFragment;

    public ClearDataListener(MapFragment fragment) {
        this.mapFragment = fragment;
    }

    @Override
    public void onClick(DialogInterface dialog, int id) {
        // Removes every row of the Metering table, whichever layers are shown.
        mapFragment.dbHelper.clearTable("Metering");
        // Clears every overlay on the map, and the invalidate makes the map redraw without them.
        mapFragment.mapView.getOverlays().clear();
        mapFragment.mapView.invalidate();
        mapFragment.resultText.setText("0 " + mapFragment.getResources().getString(R.string.acy_carte_points));
        dialog.dismiss();
        Toast.makeText(mapFragment.getContext(), mapFragment.getResources().getString(R.string.toast_data_deleted), Toast.LENGTH_SHORT).show();
    }
}
