/*
 * Main signal screen. A one-second refresh loop copies radio state from static fields on
 * Service_Radio and MainActivity into text views. It switches between LTE and UMTS labels and
 * splits the cell id by network type. onResume starts the loop on a new Handler and onPause
 * removes it, so it ticks only while resumed. One rounded button starts the radio service on tap
 * and stops it on long press, blinking while stop is offered. The options menu deletes stored
 * records through DeleteDataListener.
 */
package app.map;

import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;

import fr.welvaro.ea_signal.MainActivity;
import fr.welvaro.ea_signal.R;
import fr.welvaro.ea_signal.Service_Radio;

public class SignalFragment extends Fragment {

    /**
     * All bound in onViewCreated; the refresh loop writes to them without null checks.
     */
    public TextView recordsText, pciText, rsrpText, taText, rsrqText, snrText, lcidText, pciHeader, cidHeader, enbHeader,
    lastRecordText, sessionText, lacText,lacHeader, gpsStateText, plmnText, cellText, nrText, permissionText;
    public Button actionButton;
    public Animation blinkAnimation;
    /**
     * Opened in onCreate and closed in onDestroy, so it outlives view recreation;
     * DeleteDataListener clears its Metering table.
     */
    public MeteringDatabase store;
    /**
     * Replaced on every resume; onPause removes the pending refresh from the current one.
     */
    public Handler handler;

    /**
     * Each run reposts itself after one second, so the single post in onResume keeps the loop
     * going until onPause removes it.
     */
    public final Runnable refreshTask = new Runnable() {
        @Override
        public void run() {
            // The negative plmn values each select a status message below; here, for any of them,
            // every cell field is blanked first.
            if (Service_Radio.plmn.equals("-1") || Service_Radio.plmn.equals("-2") || Service_Radio.plmn.equals("-3") || Service_Radio.plmn.equals("-4")) {
                lcidText.setText("");
                lacText.setText("");
                cellText.setText("");
                rsrpText.setText("");
                rsrqText.setText("");
                pciText.setText("");
                snrText.setText("");
                taText.setText("");
                nrText.setText("");
            }
            String slot;
            // The slot is shown one-based: simSlot 0 gives "1. ", because the int addition happens
            // before the string concatenation.
            if (MainActivity.dualSim){
                slot  = MainActivity.simSlot +1 + ". ";
            }else{
                slot = "";
            }
            if (Service_Radio.plmn.equals("-1")){
                plmnText.setText(getResources().getString(R.string.plmn_service_stop));
            } else if (Service_Radio.plmn.equals("-2")){
                // Among the status cases, only the no-network label carries the slot prefix.
                plmnText.setText(slot + getResources().getString(R.string.plmn_no_network));
            } else if (Service_Radio.plmn.equals("-3")){
                plmnText.setText(getResources().getString(R.string.plmn_airplane));
            } else if (Service_Radio.plmn.equals("-4")){
                plmnText.setText(getResources().getString(R.string.plmn_service_start));
            }else if (Service_Radio.networkType >=0){
                lcidText.setText(String.valueOf(Service_Radio.cellId));
                lacText.setText(String.valueOf(Service_Radio.areaCode));
                nrText.setText(Service_Radio.nrState);
                if(Service_Radio.plmn.equals("")){
                    plmnText.setText(slot + getResources().getString(R.string.plmn_network_restr));
                }else if(Service_Radio.networkType==5 && Service_Radio.arfcn >0){
                    plmnText.setText(slot + MainActivity.operatorName() + " \u2022 " + "4G+5G" + " \u2022 " + MainActivity.bandFromEarfcn(Service_Radio.arfcn));
                }else if(Service_Radio.networkType==4 && Service_Radio.arfcn >0){
                    plmnText.setText(slot + MainActivity.operatorName() + " \u2022 " + Service_Radio.networkType + "G" + " \u2022 " + MainActivity.bandFromEarfcn(Service_Radio.arfcn));
                }else if(Service_Radio.networkType==3 && Service_Radio.arfcn >0){
                    plmnText.setText(slot + MainActivity.operatorName() + " \u2022 " + Service_Radio.networkType + "G" + " \u2022 " + MainActivity.bandFromUarfcn(Service_Radio.arfcn));
                }else{
                    plmnText.setText(slot + MainActivity.operatorName() + " \u2022 " + Service_Radio.networkType + "G");
                }
                if (Service_Radio.networkType ==4 || Service_Radio.networkType ==5){
                    // The cell id splits at 256 into eNB id and local cell: 25857 gives 101:1,
                    // since 101 * 256 = 25856.
                    int enbId = Service_Radio.cellId / 256;

                    lacHeader.setText("TAC");
                    enbHeader.setText("eNB");
                    cidHeader.setText("RSRP");
                    pciHeader.setText("PCI");

                    cellText.setText( enbId + ":" + (Service_Radio.cellId -(256*enbId)) );

                    // Only negative levels are shown; zero or above leaves the field empty.
                    if(Service_Radio.signalLevel<0) {
                        rsrpText.setText(Service_Radio.signalLevel + " dBm");
                    }else{
                        rsrpText.setText("");
                    }

                    if(MainActivity.rsrq<0) {
                        rsrqText.setText(MainActivity.rsrq + " dB");
                    }else{
                        rsrqText.setText("");
                    }

                    pciText.setText(String.valueOf(Service_Radio.pci));
                    // Integer.MAX_VALUE means "no value" here and for snr below.
                    if(MainActivity.timingAdvance!=Integer.MAX_VALUE) {
                        taText.setText(String.valueOf(MainActivity.timingAdvance));
                    }else{
                        taText.setText("");
                    }

                    if(MainActivity.snr!=Integer.MAX_VALUE) {
                        snrText.setText(MainActivity.snr + " dB");
                    }else{
                        snrText.setText("");
                    }
                }else if (Service_Radio.networkType ==3){
                    // For UMTS the cell id splits at 65536 into RNC and cell: 131075 gives 2:3,
                    // since 2 * 65536 = 131072.
                    int rnc = Service_Radio.cellId / 65536;

                    lacHeader.setText("LAC");
                    enbHeader.setText("RNC");
                    cidHeader.setText("RSCP");
                    pciHeader.setText("PSC");

                    cellText.setText(rnc + ":" + (Service_Radio.cellId - (65536 * rnc)));

                    if (Service_Radio.signalLevel < 0) {
                        rsrpText.setText(Service_Radio.signalLevel + " dBm");
                    } else {
                        rsrpText.setText("");
                    }
                    // These fields are blanked so values from an earlier LTE tick do not linger.
                    rsrqText.setText("");
                    taText.setText("");
                    snrText.setText("");
                    pciText.setText(String.valueOf(Service_Radio.pci));
                }

            }
            // The warning appears only on Android 10 and later, when foreground location is
            // granted but background location is not.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q && MainActivity.hasLocationPermission && !MainActivity.hasBackgroundLocation) {
                permissionText.setText(getResources().getString(R.string.home_alert_backgound_perm));
                permissionText.append(getResources().getString(R.string.home_alert_backgound_perm2));
                permissionText.setBackgroundColor(0x8FF4FF2E);
            } else{
                permissionText.setText("");
            }
            // The count comes from the activity's dbHelper on each tick, not from this fragment's
            // store.
            recordsText.setText(getResources().getString(R.string.nb_records) + " : " + ((MainActivity) getContext()).dbHelper.countRecords());
            // With the service unbound, nonzero counters are shown as the last session; all zero
            // shows a prompt to start recording.
            if (!MainActivity.isServiceBound) {
                if (MainActivity.count3g > 0 || MainActivity.count4g > 0 || MainActivity.count5g > 0){
                    sessionText.setText(getResources().getString(R.string.nb_session_last) +  " :\n3G : " + MainActivity.count3g + "\n4G : " + MainActivity.count4g + "\n5G : " + MainActivity.count5g);
                } else {
                    sessionText.setText(getResources().getString(R.string.msg_start_record));
                }
            } else {
                sessionText.setText(getResources().getString(R.string.nb_session) +  " :\n3G : " + MainActivity.count3g + "\n4G : " + MainActivity.count4g + "\n5G : " + MainActivity.count5g);
            }
            gpsStateText.setText(Service_Radio.gpsStatus);
            lastRecordText.setText(Service_Radio.lastRecord);
            // Without location permission, the last-record line is overwritten in red by a
            // permissions message.
            if (!MainActivity.hasLocationPermission) {
                lastRecordText.setTextColor(Color.parseColor("#c9003c"));
                lastRecordText.setText(getResources().getString(R.string.msg_persmissions));
            } else {
                // Once granted, the last record gets back the page's normal colour.
                lastRecordText.setTextColor(gpsStateText.getTextColors());
            }
            // Rescheduling comes last, so an exception above ends the loop.
            handler.postDelayed(this, 1000);
        }
    };

    public SignalFragment() {
        // Required empty public constructor
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
        requireActivity().setTitle(getResources().getString(R.string.app_name));

        // Created before any view exists, so the store belongs to the fragment rather than its
        // view.
        store = new MeteringDatabase(getContext());
    }
    @Override
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment

        return inflater.inflate(R.layout.fragment_main, container, false);
    }
    @Override
    public void onDestroy() {
        super.onDestroy();
        store.close();
    }

    @Override
    public void onPause() {
        super.onPause();
        if(handler != null){
            // Stops the loop so no tick touches views while the fragment is paused.
            handler.removeCallbacks(refreshTask);
        }
    }
    @Override
    public void onStart() {
        super.onStart();
    }
    @Override
    public void onResume() {
        super.onResume();
        handler = new Handler();
        // The first tick comes after one second, so the record count is also set directly below to
        // show it at once.
        handler.postDelayed(refreshTask, 1000);
        recordsText.setText(getResources().getString(R.string.nb_records) + " : " + ((MainActivity) getContext()).dbHelper.countRecords());
        // The button look is recomputed from the actual service state on each resume.
        if (MainActivity.isServiceRunning(getContext())) {
            showStopButton();
        } else {
            showStartButton();
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        plmnText = requireView().findViewById(R.id.PLMN_textView);
        lacText = requireView().findViewById(R.id.lac_textView);
        lcidText = requireView().findViewById(R.id.lcid_textView);
        lacHeader = requireView().findViewById(R.id.lac_header);
        enbHeader = requireView().findViewById(R.id.enb_header);
        cidHeader = requireView().findViewById(R.id.cid_header);
        pciHeader = requireView().findViewById(R.id.pci_header);
        cellText = requireView().findViewById(R.id.textView2);
        rsrpText = requireView().findViewById(R.id.textView);
        rsrqText = requireView().findViewById(R.id.dbm_textView);
        pciText = requireView().findViewById(R.id.pci_textView);
        taText = requireView().findViewById(R.id.ta_textView);
        snrText = requireView().findViewById(R.id.snr_textView);
        nrText = requireView().findViewById(R.id.nr_textView);
        recordsText = requireView().findViewById(R.id.textView_analytics);
        sessionText = requireView().findViewById(R.id.textView_analytics2);
        gpsStateText = requireView().findViewById(R.id.textView_gps_state);
        lastRecordText = requireView().findViewById(R.id.textView_last_record);
        permissionText = requireView().findViewById(R.id.textViewA10);

        // Looked up in the activity's view hierarchy, not this fragment's layout.
        actionButton = requireActivity().findViewById(R.id.rounded_button);
        // Fades alpha from 1 to 0 over one second, reversing and repeating forever until cleared.
        blinkAnimation = new AlphaAnimation(1, 0);
        blinkAnimation.setDuration(1000);
        blinkAnimation.setInterpolator(new LinearInterpolator());
        blinkAnimation.setRepeatCount(Animation.INFINITE);
        blinkAnimation.setRepeatMode(Animation.REVERSE);


        actionButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A tap only starts the service. If it is already running, a toast points to long
                // press; without location permission the tap is refused.
                if(MainActivity.hasLocationPermission) {
                    if (!MainActivity.isServiceRunning(requireContext())) {
                        ((MainActivity) requireContext()).startRadioService();
                        showStopButton();
                        // Shows the starting status at once instead of waiting for the next
                        // refresh tick.
                        plmnText.setText(getResources().getString(R.string.plmn_service_start));
                    } else {
                        Toast.makeText(getContext(), getResources().getString(R.string.toast_long_press), Toast.LENGTH_LONG).show();
                    }
                } else{
                    Toast.makeText(getContext(), getResources().getString(R.string.toast_permissions_error), Toast.LENGTH_LONG).show();
                }
            }
        });

        actionButton.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                // Stops only a running service; returning true consumes the long press so no tap
                // click follows.
                if (MainActivity.isServiceRunning(requireContext())) {
                    showStartButton();
                    ((MainActivity) requireContext()).stopRadioService();
                }
                return true;
            }
        });

    }
    // invoke dialog for deleting data in database
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Deletion runs in DeleteDataListener only on the positive button; cancel has no listener
        // and just closes the dialog.
        if (item.getItemId() == R.id.action_delete) {
            AlertDialog.Builder ad = new AlertDialog.Builder(requireContext());
            ad.setTitle(getResources().getString(R.string.dialog_delete_title));
            ad.setMessage(getResources().getString(R.string.dialog_delete_msg));
            ad.setIcon(R.drawable.ic_priority_high);
            ad.setPositiveButton(getResources().getString(R.string.action_delete), new DeleteDataListener(this));
            ad.setNegativeButton(getResources().getString(R.string.action_cancel), null);
            ad.show();
            return true;
        }
        // Other items are left for the activity or other fragments to handle.
        return false;
    }
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Clearing first leaves only the items from the main menu resource.
        menu.clear();
        inflater.inflate(R.menu.main, menu);
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        MenuItem actionQuit = menu.findItem(R.id.action_quit);
        MenuItem actionTelephony = menu.findItem(R.id.action_telephony);
        // The quit title and the telephony item follow serviceRunning at the moment the menu is
        // prepared.
        if(Service_Radio.serviceRunning) {
            actionQuit.setTitle(getResources().getString(R.string.notification_button));
            actionTelephony.setEnabled(true);
        }else{
            actionQuit.setTitle(getResources().getString(R.string.action_quit));
            actionTelephony.setEnabled(false);
        }
    }
    
    public final void showStartButton(){
        actionButton.setText(getResources().getString(R.string.button_start));
        actionButton.setTextColor(Color.parseColor("#FFFFFF"));
        actionButton.setBackgroundResource(R.drawable.btn_rounded);
        // Stops the blink that showStopButton started.
        actionButton.clearAnimation();
    }
    public final void showStopButton(){
        // The blink runs until showStartButton clears it.
        actionButton.startAnimation(blinkAnimation);
        actionButton.setText(getResources().getString(R.string.button_stop));
        actionButton.setTextColor(Color.parseColor("#C9003C"));
        actionButton.setBackgroundResource(R.drawable.btn_rounded_border);
    }
}
