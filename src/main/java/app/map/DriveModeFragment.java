/*
 * Drive-mode screen: onViewCreated binds the text views and the activity's drive button, and each
 * refresh tick reads the radio state that Service_Radio publishes in static fields plus the point
 * counters in MainActivity. Each tick shows either a status message or the operator, network type,
 * band, cell and signal. While the fragment is started the tab layout is hidden, and the
 * keep-screen-on flag is managed here only when MainActivity.keepScreenOn is false. The drive
 * button starts the radio service when location permission is granted, and the back key returns to
 * the monitor page.
 */
package app.map;

import android.os.Bundle;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import fr.welvaro.ea_signal.MainActivity;
import fr.welvaro.ea_signal.R;
import fr.welvaro.ea_signal.Service_Radio;

/**
 * Runs a 1.2 s refresh loop that shows the state published in Service_Radio's static fields; the
 * loop starts in onResume and stops in onPause.
 */
@SuppressWarnings("ALL")
public class DriveModeFragment extends Fragment {

    /**
     * Lower bound for cell ids: the 4G and 5G branches show details only when the id is greater
     * than this value.
     */
    public static final int defaultValue = 0;

    public Button driveButton;
    public TextView operatorText;
    public TextView networkTypeText;
    public TextView statusText;
    public TextView cellIdText;
    public TextView signalText;
    public TextView gpsText;
    public TextView pointsText;
    /**
     * Stays null until onResume runs, so onPause has to check it before removing callbacks.
     */
    public Handler handler;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Opting in to the options menu makes onPrepareOptionsMenu run for this fragment, which is
        // where the menu is emptied.
        setHasOptionsMenu(true);
        requireActivity().setTitle(getResources().getString(R.string.nav_menu_drive));
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_voiture, container, false);
    }


    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        // Removes every item already in the menu, so no options are offered while this fragment is
        // displayed.
        menu.clear();
    }

    @Override
    public void onStart() {
        super.onStart();
        // The tab layout is hidden while this screen is shown and made visible again in onStop.
        MainActivity.tabLayout.setVisibility(View.GONE);

        // When keepScreenOn is true the window flag is left alone here, and onStop leaves it alone
        // too, so this fragment never clears a flag it did not set.
        if (!MainActivity.keepScreenOn) {
            requireActivity().getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        MainActivity.tabLayout.setVisibility(View.VISIBLE);

        if (!MainActivity.keepScreenOn) {
            requireActivity().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {

        // These views come from the fragment's own layout and must exist before the first refresh
        // tick, which writes to all of them.
        operatorText = requireView().findViewById(R.id.textViewAuto);
        networkTypeText = requireView().findViewById(R.id.textViewAuto1);
        statusText = requireView().findViewById(R.id.textViewAuto2);
        cellIdText = requireView().findViewById(R.id.textViewAuto3);
        signalText = requireView().findViewById(R.id.textViewAuto4);
        gpsText = requireView().findViewById(R.id.gpsTv);
        pointsText = requireView().findViewById(R.id.textViewAuto5);

        //noinspection ConstantConditions
        driveButton = requireActivity().findViewById(R.id.button_drive);
        // The button is looked up in the activity's view tree rather than the fragment's layout,
        // so it lives outside this fragment.
        driveButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // The service only starts with location permission. The button stays hidden
                // afterwards, and onResume shows it again only if the service is not running.
                if (MainActivity.hasLocationPermission) {
                    ((MainActivity) requireContext()).startRadioService();
                    // Hiding the button right after starting the service keeps a second tap from
                    // starting it again.
                    driveButton.setVisibility(View.GONE);
                } else {
                    Toast.makeText(getContext(), getResources().getString(R.string.toast_permissions_error), Toast.LENGTH_LONG).show();
                }
            }
        });

        // back key returns to the monitor page
        requireView().setFocusableInTouchMode(true);
        // Focus must be on this view for its key listener to receive the back key.
        requireView().requestFocus();
        requireView().setOnKeyListener(new View.OnKeyListener() {

            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {

                // Only the press is consumed; the matching key release and every other key return
                // false, so they fall through to normal handling.
                if (event.getAction() == KeyEvent.ACTION_DOWN) {

                    if (keyCode == KeyEvent.KEYCODE_BACK) {
                       ((MainActivity) requireContext()).showMonitorPage();
                        return true;
                    }
                    else
                        return false;
                } else
                    return false;
            }
        });

    }

    @Override
    public void onPause() {
        super.onPause();
        // removeCallbacks drops only the pending posts of updateRunnable, which is enough to end
        // the refresh loop.
        if (handler != null) handler.removeCallbacks(updateRunnable);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onResume() {
        super.onResume();
        // A new Handler is made on every call. onPause removes the callbacks first, so a second loop is
        // not left running.
        handler = new Handler();
        // The first refresh runs after 1.2 s, so the text views keep their layout defaults until
        // then.
        handler.postDelayed(updateRunnable, 1200L);

        // Button visibility follows the service state each time the fragment resumes, so returning
        // to it while the service runs keeps the button hidden.
        if (MainActivity.isServiceRunning(requireContext())) {
            driveButton.setVisibility(View.GONE);
        } else {
            driveButton.setVisibility(View.VISIBLE);
        }
    }

    public final Runnable updateRunnable = new Runnable() {

        @Override
        public void run() {

            // The network type and cell id are copied once per tick, so the values tested below
            // and the value displayed come from the same read.
            int networkType = Service_Radio.networkType;
            int cid = Service_Radio.cellId;

            // The three counters are combined left to right before " pts" is appended; with
            // numeric counters 2, 3 and 1 this gives "6 pts".
            String ptsStr =MainActivity.count3g+MainActivity.count4g+MainActivity.count5g + " pts";
            // Cleared first, so branches that never set it leave it empty; this holds for the
            // "-1", "-3" and "-4" states.
            pointsText.setText("");

            // Negative plmn values act as state codes; each of them shows only a status string
            // from resources and blanks the operator, type, cell and signal fields.
            if (Service_Radio.plmn.equals("-1")) {
                    statusText.setText(getResources().getString(R.string.plmn_service_stop));
                    operatorText.setText("");
                    networkTypeText.setText("");
                    cellIdText.setText("");
                    signalText.setText("");
                } else if (Service_Radio.plmn.equals("-2")) {
                    statusText.setText(getResources().getString(R.string.plmn_no_network));
                    operatorText.setText("");
                    networkTypeText.setText("");
                    cellIdText.setText("");
                    signalText.setText("");
                    // Among the state codes, "-2" is the only one that still shows the point
                    // count.
                    pointsText.setText(ptsStr);
                } else if (Service_Radio.plmn.equals("-3")) {
                    statusText.setText(getResources().getString(R.string.plmn_airplane));
                    operatorText.setText("");
                    networkTypeText.setText("");
                    cellIdText.setText("");
                    signalText.setText("");
                } else if (Service_Radio.plmn.equals("-4")) {
                    statusText.setText(getResources().getString(R.string.plmn_service_start));
                    operatorText.setText("");
                    networkTypeText.setText("");
                    cellIdText.setText("");
                    signalText.setText("");
                } else if (networkType == 3) {
                    operatorText.setText(MainActivity.operatorName());
                    networkTypeText.setText("3G");
                    // For 3G the band is derived from the stored channel number as a UARFCN.
                    statusText.setText(MainActivity.bandFromUarfcn(Service_Radio.arfcn));
                    cellIdText.setText(String.valueOf(cid));
                    // A negative level is shown as dBm; zero or any positive value is shown as
                    // "--- dBm".
                    if (Service_Radio.signalLevel < 0) {
                        signalText.setText(Service_Radio.signalLevel + " dBm");
                    } else {
                        signalText.setText("--- dBm");
                    }
                    pointsText.setText(ptsStr);
                } else if (networkType == 4 && cid > defaultValue) {
                    String enb = String.valueOf(cid / 256);
                    // Parsing enb back gives the integer quotient, so for a positive cid this
                    // equals cid % 256.
                    String cell = String.valueOf(cid - Integer.parseInt(enb) * 256);
                    operatorText.setText(MainActivity.operatorName());
                    networkTypeText.setText("4G");
                    statusText.setText(MainActivity.bandFromEarfcn(Service_Radio.arfcn));
                    cellIdText.setText(enb + ":" + cell);
                    if (Service_Radio.signalLevel < 0) {
                        signalText.setText(Service_Radio.signalLevel + " dBm");
                    } else {
                        signalText.setText("--- dBm");
                    }
                    pointsText.setText(ptsStr);
                } else if (Service_Radio.networkType == 5 && cid > defaultValue) {
                    String enb = String.valueOf(cid / 256);
                    String cell = String.valueOf(cid - Integer.parseInt(enb) * 256);
                    operatorText.setText(MainActivity.operatorName());
                    networkTypeText.setText("5G");
                    statusText.setText(MainActivity.bandFromEarfcn(Service_Radio.arfcn));
                    cellIdText.setText(enb + ":" + cell);
                    if (Service_Radio.signalLevel < 0) {
                        signalText.setText(Service_Radio.signalLevel + " dBm");
                    } else {
                        signalText.setText("--- dBm");
                    }

                    pointsText.setText(ptsStr);
                } else {
                    statusText.setText(getResources().getString(R.string.plmn_no_network));
                    operatorText.setText("");
                    networkTypeText.setText("");
                    cellIdText.setText("");
                    signalText.setText("");
                    pointsText.setText(ptsStr);
                }

            // GPS status is refreshed on every tick, whichever branch ran above.
            gpsText.setText(Service_Radio.gpsStatus);

            // Reposts itself on every run; only removeCallbacks in onPause ends the loop.
            handler.postDelayed(this, 1200L);
        }
    };

}
