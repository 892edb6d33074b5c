package app.map;

import android.content.DialogInterface;
import android.widget.EditText;
import android.widget.Toast;

import fr.welvaro.ea_signal.R;

/**
 * Listener for the eNB ID search dialog. Validates the input, switches to search mode,
 * and launches a MeteringLoadTask.
 */
public class EnbInputListener implements DialogInterface.OnClickListener {
    private final MapFragment mapFragment;
    private final EditText enbEditText;

    public EnbInputListener(MapFragment fragment, EditText editText) {
        this.mapFragment = fragment;
        this.enbEditText = editText;
    }

    @Override
    public void onClick(DialogInterface dialog, int id) {
        mapFragment.closeKeyboard();
        try {
            // Empty, non-numeric or out-of-int-range input shows the eNB toast; zero or negative
            // values are silently ignored.
            int cellid = Integer.parseInt(enbEditText.getText().toString());
            if (cellid > 0) {
                // Range mode is switched off before search mode is entered.
                if (mapFragment.rangeMode) {
                    mapFragment.toggleRangeMode();
                }

                mapFragment.searchMode = true;
                mapFragment.searchPending = false;
                // useLac false marks an eNB search; the LAC search passes its id to the same
                // MeteringLoadTask with useLac true.
                mapFragment.useLac = false;
                mapFragment.requireActivity().setTitle("eNB " + cellid);
                mapFragment.resetRefreshButton();

                mapFragment.cellId = cellid;
                mapFragment.loadTask = mapFragment.new MeteringLoadTask(cellid);
                mapFragment.loadTask.execute();
            }
        } catch (NumberFormatException nfe) {
            Toast.makeText(mapFragment.getContext(), mapFragment.getResources().getString(R.string.map_src_enb_toast), Toast.LENGTH_SHORT).show();
        }
    }
}
