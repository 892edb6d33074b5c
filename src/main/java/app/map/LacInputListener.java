package app.map;

import android.content.DialogInterface;
import android.widget.EditText;
import android.widget.Toast;

import fr.welvaro.ea_signal.R;

/**
 * Listener for the LAC ID search dialog. Validates the input, switches to search mode,
 * and launches a MeteringLoadTask.
 */
public class LacInputListener implements DialogInterface.OnClickListener {
    private final MapFragment mapFragment;
    private final EditText lacEditText;

    public LacInputListener(MapFragment fragment, EditText editText) {
        this.mapFragment = fragment;
        this.lacEditText = editText;
    }

    @Override
    public void onClick(DialogInterface dialog, int id) {
        mapFragment.closeKeyboard();
        try {
            // Empty, non-numeric or out-of-int-range input shows the TAC toast; zero or negative
            // values are silently ignored.
            int cellid = Integer.parseInt(lacEditText.getText().toString());
            if (cellid > 0) {
                // Range mode is switched off before search mode is entered.
                if (mapFragment.rangeMode) {
                    mapFragment.toggleRangeMode();
                }

                mapFragment.searchMode = true;
                mapFragment.searchPending = false;
                // useLac is what tells this search apart from the eNB search, which hands its id
                // to the same MeteringLoadTask.
                mapFragment.useLac = true;
                mapFragment.requireActivity().setTitle("LAC " + cellid);
                mapFragment.resetRefreshButton();

                mapFragment.cellId = cellid;
                mapFragment.loadTask = mapFragment.new MeteringLoadTask(cellid);
                mapFragment.loadTask.execute();
            }
        } catch (NumberFormatException nfe) {
            Toast.makeText(mapFragment.getContext(), mapFragment.getResources().getString(R.string.map_src_tac_toast), Toast.LENGTH_SHORT).show();
        }
    }
}
