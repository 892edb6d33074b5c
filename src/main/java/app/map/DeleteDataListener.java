/*
 * Dialog button handler that empties the Metering table of the fragment's store and zeroes the
 * shared 3G and 4G session counters. It then resets the fragment's record and session texts to
 * zero, dismisses the dialog and shows a toast.
 */
package app.map;

import android.content.DialogInterface;
import android.widget.Toast;

import fr.welvaro.ea_signal.MainActivity;
import fr.welvaro.ea_signal.R;

public class DeleteDataListener implements DialogInterface.OnClickListener {

    public final SignalFragment fragment;

    public DeleteDataListener(SignalFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        fragment.store.clearTable("Metering");
        // These counters are static fields on MainActivity, so every screen that reads them sees
        // zero afterwards.
        MainActivity.count4g = 0;
        MainActivity.count3g = 0;
        fragment.recordsText.setText(fragment.getResources().getString(R.string.nb_records) + " : 0");
        fragment.sessionText.setText(fragment.getResources().getString(R.string.nb_session) + " :\n3G : " + 0 + "\n4G : " + 0);
        dialog.dismiss();
        Toast.makeText(fragment.getContext(), fragment.getResources().getString(R.string.toast_data_deleted), Toast.LENGTH_SHORT).show();
    }
}
