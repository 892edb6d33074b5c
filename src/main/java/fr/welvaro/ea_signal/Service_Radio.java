/*
 * Runs a foreground service that samples the registered mobile cell and the GPS position, and
 * stores a metering point each time an accurate fix arrives. A handler reruns cellPollTask every
 * 1400 ms. Each run reads cell info (directly below API 29, through CellInfoUpdater from API 29),
 * picks a signal icon and refreshes the notification. Two PhoneStateListener subclasses parse the
 * text of ServiceState and SignalStrength into static fields, which applyCellInfo,
 * applyAllCellInfo and isNsaActive then read. onLocationChanged combines those fields with the
 * rounded position, counts the point on MainActivity, broadcasts it and inserts it into
 * MeteringDatabase; onStartCommand sets all this up and onDestroy tears it down.
 */
package fr.welvaro.ea_signal;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.media.MediaPlayer;
import android.os.Binder;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.telephony.CellInfo;
import android.telephony.CellInfoLte;
import android.telephony.CellInfoNr;
import android.telephony.CellInfoWcdma;
import android.telephony.PhoneStateListener;
import android.telephony.ServiceState;
import android.telephony.SignalStrength;
import android.telephony.TelephonyManager;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.preference.PreferenceManager;

import app.map.MeteringDatabase;
import app.map.CellInfoUpdater;
import app.map.ReleasePlayerOnCompletionListener;

import java.util.List;

/**
 * The public static fields hold the latest readings. They outlive each service instance, which is
 * why onCreate and onDestroy reset several of them.
 */
public class Service_Radio extends Service implements LocationListener {
    /**
     * Set true only after startForeground in onStartCommand and false at the start of onDestroy;
     * updateNotification does nothing while it is false.
     */
    public static boolean serviceRunning = false;

    /**
     * Rounded to four decimal places in onLocationChanged; stays 0.0 until the first location
     * arrives.
     */
    public static double latitude = 0.0;
    public static double longitude = 0.0;

    // Network generation: 3, 4, 5 ; -2 when no registered cell
    public static int networkType = 0;
    /**
     * Holds either MCC+MNC as 5 or 6 digits or a negative marker: "-1" after onDestroy, "-4" while
     * starting, "-2" for no network or a malformed code, "-3" in airplane mode. onLocationChanged
     * records a cell point only when the length is 5 or 6, so every marker is rejected.
     */
    public static String plmn = "-1";
    /**
     * EARFCN for LTE or UARFCN for WCDMA. It is -1 when unknown, including when the API reports
     * Integer.MAX_VALUE.
     */
    public static int arfcn = -1;

    /**
     * Level in dBm. Integer.MAX_VALUE means no reading, and onLocationChanged requires a negative
     * value before it records.
     */
    public static int signalLevel = Integer.MAX_VALUE;
    /**
     * TAC for LTE, LAC for WCDMA; -1 after a reset and 0 when no cell is registered.
     */
    public static int areaCode = -1;
    /**
     * -1 right after each cell info reset, -2 when the poll finds no registered cell, 0 for an
     * unhandled generation.
     */
    public static int cellId = -2;
    /**
     * PCI for LTE or PSC for WCDMA, -1 when not read.
     */
    public static int pci;
    public static String gpsStatus = "";

    /**
     * Text of the most recent recorded point, prefixed by the acc_s3_last_records string.
     */
    public static String lastRecord = "";
    /**
     * Raw toString of the last cell info list, "null" for an empty list, or "net=" plus the
     * generation in the default poll branch.
     */
    public static String cellInfoDump = "";
    /**
     * Latest ServiceState text. isNsaActive searches it for NR markers.
     */
    public static String serviceStateText = "";
    public static String signalStrengthText = "";
    /**
     * Lower-case nrState value parsed from the service state text, or "-" when absent.
     */
    public static String nrState = "-";

    public LocationManager locationManager;
    public TelephonyManager telephonyManager;
    public ServiceStateListener serviceStateListener;
    public SignalStrengthListener signalStrengthListener;
    
    public BroadcastReceiver airplaneModeReceiver;
    public NotificationManager notificationManager;
    public Notification.Builder notificationBuilder;

    /**
     * Opened in onCreate and closed in onDestroy; each recorded point is inserted through it.
     */
    public MeteringDatabase cellLogger;

    public String logTag = "[EA Signal] Service_Carto ";
    /**
     * LocalBinder has no members, so a bound client only gets this object back.
     */
    public IBinder binder = new LocalBinder();

    public Handler handler;
    public Notification notification = null;
    /**
     * True after a fix whose accuracy is under 25 m. While it is true, cellPollTask can mark the
     * fix as too old.
     */
    public boolean gpsFix;
    /**
     * Initialised from system settings in onStartCommand and then kept current by
     * airplaneModeReceiver.
     */
    public boolean airplaneMode;
    /**
     * True when the last WCDMA cell info gave a level in range. In that case
     * SignalStrengthListener leaves signalLevel alone.
     */
    public boolean wcdmaValid;
    /**
     * Set by the cell info readers. It promotes an LTE reading to 5G in the notification and in
     * the recorded point.
     */
    public boolean nrActive;
    /**
     * Icon picked by cellPollTask from signalLevel; updateNotification applies it on the next
     * notification.
     */
    public int signalIconRes = R.drawable.ic_lte_notif_100;
    /**
     * Used as the minimum distance for GPS updates and, in cellPollTask, as the age limit in
     * seconds for the last fix.
     */
    public int intervalMeters = 30;
    /**
     * Compared with cellId in cellPollTask; while it is 0, the level and SNR reset there is
     * skipped.
     */
    public int lastCellId = 0;
    /**
     * Time of the last accurate fix, in whole seconds from currentTimeSeconds.
     */
    public int lastFixTime;
    /**
     * Cell id parsed from the "mCi=" field of the service state text; Integer.MAX_VALUE when
     * missing or unparsable.
     */
    public int servingCellId = Integer.MAX_VALUE;
    /**
     * For LTE and NR this is cellId / 256; for WCDMA it is the whole CID.
     */
    public static int enbId;
    /**
     * For LTE this is cellId minus enbId*256, i.e. the low 8 bits; for WCDMA it is -1.
     */
    public static int cellLocalId;


    /**
     * Runs on the handler's looper and posts itself again at the end. It keeps running until
     * onDestroy removes the callback.
     */
    public final Runnable cellPollTask = new Runnable() {
        @Override
        public void run() {

            // Lecture des cellules si la permission de localisation est accordée
            if (Build.VERSION.SDK_INT < 29) {
                // Below API 29 getAllCellInfo returns synchronously, so the switch further down
                // sees this tick's values.
                if (ContextCompat.checkSelfPermission(Service_Radio.this, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                    List<CellInfo> cellInfoList = ((TelephonyManager) getSystemService(TELEPHONY_SERVICE)).getAllCellInfo();
                    // Dual SIM goes through applyAllCellInfo, which looks at the whole list;
                    // single SIM uses only the first entry.
                    if (MainActivity.dualSim) {
                        applyAllCellInfo(cellInfoList);
					} else {
                        applyCellInfo(cellInfoList);
					}  // fin if MainActivity.dualSim
                } // fin error permission ACCESS_COARSE_LOCATION

            } else {
                if (ContextCompat.checkSelfPermission(Service_Radio.this, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                    TelephonyManager tm = (TelephonyManager) Service_Radio.this.getSystemService(Context.TELEPHONY_SERVICE);
                    // The update is asynchronous and its callback runs on the main executor. That
                    // executor cannot run it until this run returns, so the rest of this tick
                    // works on values from an earlier update.
                    tm.requestCellInfoUpdate(getMainExecutor(),  new CellInfoUpdater(Service_Radio.this, tm));
                } // fin error permission ACCESS_COARSE_LOCATION
            } // fin if Android SDK

            // The counters are added before the string is appended, e.g. 2 + 5 + 1 gives "8 "
            // followed by the measurement label.
            String status = MainActivity.count3g+MainActivity.count4g+MainActivity.count5g+" "+getResources().getString(R.string.notification_ct_meas);

            // Reset the level and SNR when the serving cell changes
            if (lastCellId != cellId && lastCellId != 0) {
                signalLevel = Integer.MAX_VALUE;
                MainActivity.snr = Integer.MAX_VALUE;
                lastCellId = cellId;
            }

            // networkType comes from the last cell info reading, from onLocationChanged's
            // promotion to 5, or is 0 before any reading.
            switch (networkType) {

                case 4:  // 4G
                case 5:  // 5G
                    // Integer.MAX_VALUE, the no-reading marker, is also positive, so it becomes
                    // -199 here and maps to the empty icon below.
                    if (signalLevel > 0) signalLevel = -199;  // Discard positive signal values

                    // enbId is 0 for a CI under 256 and -1 after the no-cell or default branches;
                    // both show the generic text. Example: -95 dBm is above -110 and at most -90,
                    // so it shows the 75 icon.
                    if (enbId > 0) {
                        if ((signalLevel > -90) && (signalLevel < 0)) signalIconRes = R.drawable.ic_lte_notif_100;
                        else if ((signalLevel > -110) && (signalLevel <= -90)) signalIconRes = R.drawable.ic_lte_notif_75;
                        else if ((signalLevel > -118) && (signalLevel <= -110)) signalIconRes = R.drawable.ic_lte_notif_50;
                        else if ((signalLevel > -125) && (signalLevel <= -118)) signalIconRes = R.drawable.ic_lte_notif_25;
                        else signalIconRes = R.drawable.ic_lte_notif_0;

                        // From API 29, an LTE cell with NR active is shown as "4G+5G" and
                        // networkType becomes 5. Without background location permission, the alert
                        // text replaces the cell details.
                        if (Build.VERSION.SDK_INT >= 29 && nrActive){
                            networkType = 5;
                            if (MainActivity.hasBackgroundLocation) { updateNotification("4G+5G  eNB "+enbId+":"+cellLocalId+"   "+getBandName(arfcn)+"   "+signalLevel+" dBm", status); }
                            else { updateNotification(getResources().getString(R.string.notification_alert), status); }
                        } else {
                            if (MainActivity.hasBackgroundLocation) { updateNotification("4G  eNB "+enbId+":"+cellLocalId+"   "+getBandName(arfcn)+"   "+signalLevel+" dBm", status); }
                            else { updateNotification(getResources().getString(R.string.notification_alert), status); }
                        }
                    } else {
                        signalIconRes = R.drawable.ic_lte_notif_0;
                        updateNotification(getResources().getString(R.string.notification_text), status);
                    }
                    break;

                case 3:  // 3G
                    // For 3G, enbId holds the full CID, so this only checks that a CID above zero
                    // was read. Example: -80 dBm falls in (-93, -78] and shows the 75 icon.
                    if (enbId > 0) {
                        if ((signalLevel > -78) && (signalLevel < 0)) signalIconRes = R.drawable.ic_lte_notif_100;
                        else if ((signalLevel > -93) && (signalLevel <= -78)) signalIconRes = R.drawable.ic_lte_notif_75;
                        else if ((signalLevel > -103) && (signalLevel <= -93)) signalIconRes = R.drawable.ic_lte_notif_50;
                        else if ((signalLevel > -110) && (signalLevel <= -103)) signalIconRes = R.drawable.ic_lte_notif_25;
                        else signalIconRes = R.drawable.ic_lte_notif_0;

                        if (MainActivity.hasBackgroundLocation) {
                            // Band name for 3G UARFCN
                            String band = "";
                            // The first range that contains arfcn gives the label, e.g. 10700
                            // gives "2100 MHz"; a value in none of the ranges leaves band empty.
                            if (arfcn >= 10562 && arfcn <= 10838) band = "2100 MHz";
                            else if (arfcn >= 2937 && arfcn <= 3088) band = "900 MHz";
                            else if (arfcn >= 9662 && arfcn <= 9938) band = "1900 MHz";
                            else if (arfcn >= 1162 && arfcn <= 1513) band = "1800 MHz";
                            else if (arfcn >= 1537 && arfcn <= 1738) band = "2100 MHz";
                            else if (arfcn >= 4357 && arfcn <= 4458) band = "880 MHz";
                            else if (arfcn >= 2237 && arfcn <= 2563) band = "2600 MHz";
                            else if (arfcn >= 9237 && arfcn <= 9387) band = "1850 MHz";
                            else if (arfcn >= 3112 && arfcn <= 3388) band = "2100 MHz";
                            updateNotification("3G  LCID "+cellId+"   "+band+"   "+signalLevel+" dBm", status);
                        }
                        else { updateNotification(getResources().getString(R.string.notification_alert), status); }
                    } else {
                        signalIconRes = R.drawable.ic_lte_notif_0;
                        updateNotification(getResources().getString(R.string.notification_text), status);
                    }
                    break;

                // Both cell info readers leave -2 when the list holds no registered cell, or when
                // applyAllCellInfo's slot 1 handling forces it.
                case -2:  // No registered cell
                    cellInfoDump = "";
                    // With cellId at -2, onLocationChanged skips the no-network point while this
                    // state lasts.
                    cellId = -2;
                    enbId = -1;
                    areaCode = 0;
                    signalLevel = Integer.MAX_VALUE;
                    signalIconRes = R.drawable.ic_lte_notif_0;
                    // The airplane flag chooses between the "-3" and "-2" markers and the matching
                    // notification title.
                    if (airplaneMode) {
                        plmn = "-3";
                        updateNotification(getResources().getString(R.string.plmn_airplane), status);
                    } else {
                        plmn = "-2";
                        updateNotification(getResources().getString(R.string.notification_text), status);
                    }
                    break;

                // Covers 0, which is the value at start-up and after onDestroy, and any generation
                // not handled above. cellId becomes 0 rather than -2.
                default:
                    cellInfoDump = "net=" +networkType;
                    cellId = 0;
                    enbId = -1;
                    areaCode = 0;
                    signalLevel = Integer.MAX_VALUE;
                    signalIconRes = R.drawable.ic_lte_notif_0;
                    updateNotification(getResources().getString(R.string.notification_text), status);
                    break;
            } // Fin switch Network Type

            // Update GPS Health Last Fix older than Interval
            if (gpsFix && currentTimeSeconds() - lastFixTime > intervalMeters) {
                gpsStatus = getResources().getString(R.string.gps_too_old);
            }

            // Re-register listeners every 1400 milliseconds
            try {
                // Each listener is dropped with LISTEN_NONE and then registered again. A failure
                // is only logged, and the reschedule below still runs.
                telephonyManager.listen(serviceStateListener, PhoneStateListener.LISTEN_NONE);
                telephonyManager.listen(signalStrengthListener, PhoneStateListener.LISTEN_NONE);
                telephonyManager.listen(serviceStateListener, PhoneStateListener.LISTEN_SERVICE_STATE);
                telephonyManager.listen(signalStrengthListener, PhoneStateListener.LISTEN_SIGNAL_STRENGTHS);
            } catch (Exception e) {
                Log.e(logTag, "Catch Exception @ unregister Listeners PhoneState & PhoneSignal");
            }
            // Posting from inside run keeps the 1400 ms loop going until onDestroy calls
            // removeCallbacks.
            handler.postDelayed(this, 1400);
        } // fin run
    }; // fin cellPollTask

    /**
     * Has no members; onBind returns an instance of it.
     */
    public class LocalBinder extends Binder {}

    // LocationListener override
    @Override public void onStatusChanged(@NonNull String provider, int status, Bundle extras) { }

    /**
     * When the user turns GPS on, updates are requested again with the current interval.
     */
    @Override
    public void onProviderEnabled(@NonNull String provider) {
        if (LocationManager.GPS_PROVIDER.equals(provider)) {
            requestGpsUpdates();
        }
    }

    @Override
    public void onProviderDisabled(@NonNull String provider) {
        // The listener stays registered while GPS is off, so onProviderEnabled arrives and
        // requests the updates again.
    }

    @Override
    public void onLocationChanged(@NonNull Location location) {
        // Rounding to four decimals, e.g. 48.856613 becomes 488566.13, rounds to 488566 and ends
        // as 48.8566.
        latitude = location.getLatitude();
        longitude = location.getLongitude();
        latitude = Math.round(latitude * 10000.0) / 10000.0;
        longitude = Math.round(longitude * 10000.0) / 10000.0;

        // A fix with accuracy of 25 m or worse records nothing and only marks the GPS signal as
        // bad.
        if (location.getAccuracy() < 25.0f) {
            gpsFix = true;
            gpsStatus = "GPS : ok";
            lastFixTime = currentTimeSeconds();

            // Each condition rejects a marker: a length of 5 or 6 excludes "-1" to "-4", a
            // negative level excludes Integer.MAX_VALUE, cellId > 0 excludes -2, -1 and 0, and
            // networkType > 1 excludes -2 and 0.
            if ((plmn.length() == 5 || plmn.length() == 6) && signalLevel < 0 && cellId > 0 && networkType > 1) {
                Intent updateIntent = new Intent(this, BroadcastReceiver_Update.class);
                // The counters split records by generation. Their sum also makes up the start of
                // the notification status text.
                if (networkType == 5) {
                    MainActivity.count5g++;
                    updateIntent.putExtra("nType", "5G");
                    updateIntent.putExtra("enbId", enbId + ":" + cellLocalId);
                } else if (networkType == 4) {
                    // An LTE reading with NR active counts as 5G and sets networkType to 5, so the
                    // database row below is labelled "5G".
                    if (nrActive) {
                        MainActivity.count5g++;
                        networkType = 5;
                        updateIntent.putExtra("nType", "5G");
                    } else {
                        MainActivity.count4g++;
                        updateIntent.putExtra("nType", "4G");
                    }
                    updateIntent.putExtra("enbId", enbId + ":" + cellLocalId);
                    // Example: "4G  eNB 80447:2  TAC 1234  -97 dBm" under the last-records
                    // heading.
                    lastRecord = getResources().getString(R.string.acc_s3_last_records) + "\n4G  eNB " + enbId + ":" + cellLocalId + "  TAC " + areaCode + "  " + signalLevel + " dBm";
                } else if (networkType == 3) {
                    MainActivity.count3g++;
                    updateIntent.putExtra("nType", "3G");
                    // 3G has no local cell part, so only the CID is sent.
                    updateIntent.putExtra("enbId", String.valueOf(enbId));
                    lastRecord = getResources().getString(R.string.acc_s3_last_records) + "\n3G  CI " + enbId + "  LAC " + areaCode + "  " + signalLevel + " dBm";
                }
                // These extras go out for every generation; the receiver is
                // BroadcastReceiver_Update.
                updateIntent.putExtra("nPlmn", plmn);
                updateIntent.putExtra("tac", String.valueOf(areaCode));
                updateIntent.putExtra("arfcn", arfcn);
                updateIntent.putExtra("level", signalLevel);
                updateIntent.putExtra("lat", latitude);
                updateIntent.putExtra("lon", longitude);
                sendBroadcast(updateIntent);
                // The generation label is built from the number, e.g. 4 gives "4G". The fix time,
                // the cell fields and the position are stored together.
                cellLogger.insertMetering(currentTimeSeconds(), plmn, networkType + "G", areaCode, enbId, cellLocalId, signalLevel, latitude, longitude, arfcn, pci, 0, 1);
            } else {
                // Record a "no network" point once measurements have started
                if (!airplaneMode && cellId != -2 && (MainActivity.count3g > 0 || MainActivity.count4g > 0 || MainActivity.count5g > 0)) {
                    // Fixed markers: PLMN "-2", type "0G", -1 for the cell fields and arfcn 0,
                    // together with the current position.
                    cellLogger.insertMetering(currentTimeSeconds(), "-2", "0G", -1, -1, -1, -1, latitude, longitude, 0, -1, 0, 1);
                    lastRecord = getResources().getString(R.string.acc_s3_last_records) + "\n" + getResources().getString(R.string.plmn_no_network);
                }
            }
        } else {
            gpsFix = false;
            gpsStatus = getResources().getString(R.string.gps_bad_signal);
        }
    }

    /**
     * Without fine location permission, only the status text changes and no updates are requested.
     */
    public void requestGpsUpdates() {
        // Check LOCATION Permission
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            gpsStatus = "GPS : Permission error";
        } else {
            // Asks for fixes at most every 700 ms and only after moving intervalMeters metres.
            // Callbacks come to this service's LocationListener methods.
            locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 700, intervalMeters, this);
        }
    }

    // Apply Cell Info for dual SIM
    public final void applyAllCellInfo(List<CellInfo> cellInfoList) {
        // Everything is reset first, so a list with no registered entry leaves networkType at -2
        // and cellId at -1 for cellPollTask.
        areaCode = -1;
        cellId = -1;
        MainActivity.rsrq = Integer.MAX_VALUE;
        MainActivity.timingAdvance = Integer.MAX_VALUE;
        pci = -1;
        arfcn = -1;
        networkType = -2;

        if (cellInfoList != null && cellInfoList.size() > 0) {

            cellInfoDump = String.valueOf(cellInfoList);

            // With simSlot 0, every pass reads entry 0, so the result is that entry's values. With
            // simSlot 1, entries are read in order and each registered one overwrites the fields;
            // entry 0's networkType and plmn are then forced to -2.
            for ( int i = 0; i < cellInfoList.size(); i++ ) {

                int selectedCellIndex;
                if (MainActivity.simSlot == 0) {
                    selectedCellIndex = 0;
                } else  {
                    selectedCellIndex = i;
                }

                CellInfo mCI = cellInfoList.get(selectedCellIndex);
                // Unregistered entries are skipped and leave the fields from earlier passes in
                // place.
                if (mCI.isRegistered()) {
                    int mcc = 0;
                    int mnc = 0;

                    if (mCI instanceof CellInfoLte) { // LTE Network
                        networkType = 4;

                        CellInfoLte lteCellInfo = (CellInfoLte) mCI;
                        signalLevel = lteCellInfo.getCellSignalStrength().getDbm();
                        // Timing advance values above 100 are cleared after the PLMN step below.
                        MainActivity.timingAdvance = lteCellInfo.getCellSignalStrength().getTimingAdvance();

                        pci = lteCellInfo.getCellIdentity().getPci();
                        areaCode = lteCellInfo.getCellIdentity().getTac();
                        cellId = lteCellInfo.getCellIdentity().getCi();
                        arfcn = lteCellInfo.getCellIdentity().getEarfcn();
                        if (Build.VERSION.SDK_INT >= 26) { MainActivity.rsrq = lteCellInfo.getCellSignalStrength().getRsrq(); }

                        mcc = lteCellInfo.getCellIdentity().getMcc();
                        mnc = lteCellInfo.getCellIdentity().getMnc();
                        // Example: CI 20594434 / 256 = 80447, and 20594434 - 80447*256 = 2, giving
                        // "80447:2".
                        enbId = cellId / 256;
                        cellLocalId = cellId - (enbId * 256);

                        // isNsaActive compares cellId with servingCellId, so it must run after
                        // cellId is set above.
                        nrActive = isNsaActive();
                        if (nrActive) { networkType = 5; }

                    } else if (mCI instanceof CellInfoWcdma) { // 3G Network
                        networkType = 3;

                        CellInfoWcdma wcdmaCellInfo = (CellInfoWcdma) mCI;
                        areaCode = wcdmaCellInfo.getCellIdentity().getLac();
                        cellId = wcdmaCellInfo.getCellIdentity().getCid();
                        int tempLevel = wcdmaCellInfo.getCellSignalStrength().getDbm();
                        // Only levels strictly between -114 and -43 dBm count. For example -120 is
                        // rejected, and the listener's rscp value is used instead.
                        if ((tempLevel < -43) && (tempLevel > -114)) {
                            signalLevel = tempLevel;
                            // As in applyCellInfo, the signal strength listener supplies the level
                            // only when this one is not valid.
                            wcdmaValid = true;
                        } else {
                            wcdmaValid = false;
                        }

                        // PSC is stored in pci and the UARFCN in arfcn, so the 3G band table in
                        // cellPollTask reads it from there.
                        pci = wcdmaCellInfo.getCellIdentity().getPsc();
                        arfcn = wcdmaCellInfo.getCellIdentity().getUarfcn();

                        mcc = wcdmaCellInfo.getCellIdentity().getMcc();
                        mnc = wcdmaCellInfo.getCellIdentity().getMnc();
                        enbId = cellId;  // CI on Logs and Data
                        cellLocalId = -1;   // RNC not available

                        nrActive = false;

                    } else if (Build.VERSION.SDK_INT > 28 && mCI instanceof CellInfoNr) { // Android 10 or more: CellInfoNr available
                        // No identity is read for NR, so cellId keeps the -1 from the reset: enbId
                        // = -1 / 256 = 0 and cellLocalId = -1. MCC and MNC stay 0.
                        networkType = 5;

                        enbId = cellId / 256;
                        cellLocalId = cellId - (enbId * 256);

                        nrActive = true;

                    } else {
                        nrActive = false;
                    }

                    // Mise en forme du code PLMN
                    if (mnc < 10) {
                        // Example: MCC 208 with MNC 1 gives "20801", and MNC 15 gives "20815".
                        // With MCC and MNC both 0, the result is "000".
                        plmn = mcc + "0" + mnc;
                    } else {
                        plmn = String.valueOf(mcc) + String.valueOf(mnc);
                    }

                    // Détection mauvais code PLMN
                    if (plmn.length() < 5 || plmn.length() > 6) {
                        // A code outside 5 to 6 characters, such as "000", becomes the "-2"
                        // no-network marker.
                        plmn = "-2";
                    }

                    // CellInfo reports Integer.MAX_VALUE for a field it does not have; it is
                    // stored as -1 like the other unknown fields.
                    if (arfcn == Integer.MAX_VALUE) arfcn = -1;

                    // Values above 100 are treated as no timing advance, using the same
                    // Integer.MAX_VALUE marker as the reset.
                    if (MainActivity.timingAdvance > 100) MainActivity.timingAdvance = Integer.MAX_VALUE;

                } // Fin if isRegistered

                // This runs after every pass, including passes over unregistered entries.
                if (MainActivity.simSlot == 1) {
                    if (selectedCellIndex == 0) {
                        networkType = -2;
                        plmn = "-2";
                    }
                }
            }  // Fin for cellInfoList.size

        } else {
            cellInfoDump = "null";
        }
    }

    /**
     * Single SIM variant: the same reset and field rules as applyAllCellInfo, applied to the first
     * list entry only.
     */
    public final void applyCellInfo(List<CellInfo> cellInfoList) {
        areaCode = -1;
        cellId = -1;
        MainActivity.rsrq = Integer.MAX_VALUE;
        MainActivity.timingAdvance = Integer.MAX_VALUE;
        pci = -1;
        arfcn = -1;
        networkType = -2;

        // A null or empty list sets cellInfoDump to "null" and keeps the reset values, so
        // networkType stays -2.
        if (cellInfoList != null && cellInfoList.size() > 0) {

            cellInfoDump = cellInfoList.toString();

            // Use the first cell only
            CellInfo mCI = cellInfoList.get(0);
            // If the first entry is not registered, nothing below runs and the reset values stand.
            if (mCI.isRegistered()) {
                int mcc = 0;
                int mnc = 0;

                if (mCI instanceof CellInfoLte) { // LTE Network
                    networkType = 4;

                    CellInfoLte lteCellInfo = (CellInfoLte) mCI;
                    // This is the LTE level that cellPollTask turns into an icon; the signal
                    // listener does not overwrite it for 4G or 5G.
                    signalLevel = lteCellInfo.getCellSignalStrength().getDbm();
                    MainActivity.timingAdvance = lteCellInfo.getCellSignalStrength().getTimingAdvance();

                    pci = lteCellInfo.getCellIdentity().getPci();
                    areaCode = lteCellInfo.getCellIdentity().getTac();
                    cellId = lteCellInfo.getCellIdentity().getCi();
                    arfcn = lteCellInfo.getCellIdentity().getEarfcn();
                    if (Build.VERSION.SDK_INT >= 26) { MainActivity.rsrq = lteCellInfo.getCellSignalStrength().getRsrq(); }

                    mcc = lteCellInfo.getCellIdentity().getMcc();
                    mnc = lteCellInfo.getCellIdentity().getMnc();
                    enbId = cellId / 256;
                    cellLocalId = cellId - (enbId * 256);
                    // isNsaActive needs the cellId read just above.
                    nrActive = isNsaActive();
                    if (nrActive) networkType = 5;

                } else if (mCI instanceof CellInfoWcdma) { // 3G Network
                    networkType = 3;

                    CellInfoWcdma wcdmaCellInfo = (CellInfoWcdma) mCI;
                    areaCode = wcdmaCellInfo.getCellIdentity().getLac();
                    cellId = wcdmaCellInfo.getCellIdentity().getCid();
                    int tempLevel = wcdmaCellInfo.getCellSignalStrength().getDbm();
                    // Example: -100 dBm is stored with wcdmaValid true; -40 dBm leaves the level
                    // to the signal listener.
                    if ((tempLevel < -43) && (tempLevel > -114)) {
                        signalLevel = tempLevel;
                        wcdmaValid = true;
                    } else {
                        wcdmaValid = false;
                    }

                    pci = wcdmaCellInfo.getCellIdentity().getPsc();
                    arfcn = wcdmaCellInfo.getCellIdentity().getUarfcn();

                    mcc = wcdmaCellInfo.getCellIdentity().getMcc();
                    mnc = wcdmaCellInfo.getCellIdentity().getMnc();
                    enbId = cellId;  // CI on Logs and Data
                    cellLocalId = -1;   // RNC not available
                    nrActive = false;

                } else if (Build.VERSION.SDK_INT > 28 && mCI instanceof CellInfoNr) { // Android 10 or more: CellInfoNr available
                    networkType = 5;

                    // As in applyAllCellInfo, cellId is still -1 here, so enbId becomes 0 and
                    // cellLocalId becomes -1.
                    enbId = cellId / 256;
                    cellLocalId = cellId - (enbId * 256);
                    nrActive = true;
                } else {
                    nrActive = false;
                }

                // Mise en forme du code PLMN
                if (mnc < 10) {
                    plmn = mcc + "0" + mnc;
                } else {
                    plmn = String.valueOf(mcc) + String.valueOf(mnc);
                }

                // Détection mauvais code PLMN
                if (plmn.length() < 5 || plmn.length() > 6) {
                    // With MCC and MNC left at 0, as in the NR branch, the code "000" ends here as
                    // "-2".
                    plmn = "-2";
                }

                // Integer.MAX_VALUE from CellInfo is stored as -1.
                if (arfcn == Integer.MAX_VALUE) arfcn = -1;

                if (MainActivity.timingAdvance > 100) MainActivity.timingAdvance = Integer.MAX_VALUE;

            } // Fin if isRegistered

        } else {
            cellInfoDump = "null";
        }
    }

    // 5G NSA detection from the service state text; checks the serving cell when its LCID is known
    public boolean isNsaActive(){
        // Any one of the listed substrings in the latest service state text makes NR count as
        // active.
        boolean status = false;

        // Check if 5G NSA is active
        if ( serviceStateText.contains("nrState=NOT_RESTRICTED")
                || serviceStateText.contains("nrState=CONNECTED")
                || serviceStateText.contains("nsaState=5")
                || (serviceStateText.contains("EnDc=true") && serviceStateText.contains("5G Allocated=true")) )
                status = true;
        
        // When a positive serving cell id was parsed, NR counts only for that cell. Example:
        // servingCellId 20594434 with cellId 20594434 returns true; any other cellId returns
        // false. If no id was parsed, the substring result is returned as it is.
        if (servingCellId != Integer.MAX_VALUE && servingCellId > 0 && status) {
            return cellId == servingCellId;
        }

        return status;
    }

    /**
     * Milliseconds divided by 1000 and cast to int, giving whole seconds.
     */
    public int currentTimeSeconds() {
        return (int) (System.currentTimeMillis() / 1000);
    }
    // Met à Jour la Notification
    public void updateNotification(String carrier, String status) {
        if (serviceRunning) {
            notificationManager = ((NotificationManager) getSystemService(getApplicationContext().NOTIFICATION_SERVICE));

            notificationBuilder.setSmallIcon(signalIconRes);
            notificationBuilder.setContentTitle(carrier);
            notificationBuilder.setContentText(status);
            notification = notificationBuilder.build();
            // Id 1 is the foreground notification's id, so this replaces it in place;
            // setOnlyAlertOnce keeps updates silent.
            notificationManager.notify(1, notification);
        }
    }

    @Override
    public IBinder onBind(Intent intent) { return binder; }

    /**
     * Runs once per service instance, before onStartCommand.
     */
    @Override
    public void onCreate() {
        super.onCreate();

        plmn = "-4"; // Service starting
        // The database stays open until onDestroy closes it.
        cellLogger = new MeteringDatabase(this);  // Create database

        // Set intervalMeters from Preferences "0" is 30 meters; "1" is 50 meters. Default is 100 meters;
        String getInterval = PreferenceManager.getDefaultSharedPreferences(getBaseContext()).getString("interval", "0");
        // The preference holds a number string: "0" gives 30 m, "1" gives 50 m, any other number
        // gives 100 m.
        if (Integer.parseInt(getInterval) == 0) {
            intervalMeters = 30;
        } else if (Integer.parseInt(getInterval) == 1) {
            intervalMeters = 50;
        } else {
            intervalMeters = 100;
        }

        Log.d(logTag, "intervalle "+intervalMeters+" mètres");

        // The counters restart at zero on each service start; onDestroy checks them to decide
        // whether to clear lastRecord.
        MainActivity.count5g = 0;
        MainActivity.count4g = 0;
        MainActivity.count3g = 0;
        gpsStatus = getResources().getString(R.string.gps_wait_fix);
        lastRecord = getResources().getString(R.string.acc_s3_last_records);

        MainActivity.snr = Integer.MAX_VALUE;    // Set snr to a bad 2147483647

    } // Fin On Create()

    @Override
    public void onDestroy() {
        super.onDestroy();

        // Cleared first so that no later updateNotification call rebuilds the notification.
        serviceRunning = false;
        // The player is released by its completion listener, after the tone finishes.
        if(MainActivity.bipEnabled) {  // Play Stop Tone if bipEnabled
            MediaPlayer endTone = MediaPlayer.create(this, R.raw.end_tone);
            endTone.start();  // no need to call prepare(); create() does that for you
            endTone.setOnCompletionListener(new ReleasePlayerOnCompletionListener(this));
        }

        // Terminate Notification
        if (Build.VERSION.SDK_INT >= 26) {
            // From API 26 the notification is removed together with the foreground state; on older
            // versions id 1 is cancelled directly.
            stopForeground(true);
        } else {
            NotificationManager mNM = (NotificationManager) (getApplicationContext().getSystemService(NOTIFICATION_SERVICE));
            mNM.cancel(1);
        }

        // Unregistering a receiver that was never registered throws, which is caught and logged
        // here.
        try { unregisterReceiver(airplaneModeReceiver); } catch (RuntimeException e) {Log.e(logTag, "Catch RuntimeException @ unregisterReceiver(AirplaneModeReceiver)");}

        // Stops the 1400 ms poll loop.
        if (handler != null) { handler.removeCallbacks(cellPollTask); }

        // Unregister listeners
        try {
            // If onStartCommand never ran, telephonyManager is null and the resulting exception is
            // logged.
            telephonyManager.listen(serviceStateListener, PhoneStateListener.LISTEN_NONE);
            telephonyManager.listen(signalStrengthListener, PhoneStateListener.LISTEN_NONE);
        } catch (NullPointerException e) {
            Log.e(logTag, "Catch NullPointerException @ unregister Listeners PhoneState & PhoneSignal");
        }
        try { locationManager.removeUpdates(this); } catch (NullPointerException e) {Log.e(logTag, "Catch NullPointerException @ locationManager.removeUpdates()");}
        // onCreate always ran before this, so cellLogger is set.
        cellLogger.close();  // Close database
        // Resets the static cell state to the idle markers: plmn "-1" and networkType 0.
        cellId = -2;
        areaCode = 0;
        networkType = 0;
        plmn = "-1";

        // Si les compteurs sont tous à zéro on reset la dernière mesure affichée
        gpsStatus = "";
        if (MainActivity.count3g == 0 && MainActivity.count4g == 0 && MainActivity.count5g == 0) {
            lastRecord = "";
        }

    } // fin onDestroy

    /**
     * Order matters: GPS, then the notification and startForeground, then the poll loop, the
     * airplane receiver, the start tone and finally the phone state listeners.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        locationManager = ((LocationManager)getSystemService(Context.LOCATION_SERVICE));
        // GPS updates are requested only if the provider is on at this point.
        if (locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
            requestGpsUpdates();
        }

        notificationManager = ((NotificationManager) getSystemService(getApplicationContext().NOTIFICATION_SERVICE));

        // Select Intent NOTIFICATION_SERVICE by Android SDK Version
        if (Build.VERSION.SDK_INT >= 26) {
            // Add stop Button to notification and call BroadCast Receiver
            Intent mIntent = new Intent(this, BroadcastReceiver_Notif.class);
            // Tapping the stop button broadcasts STOP_ACTION_LTE to BroadcastReceiver_Notif.
            mIntent.setAction("STOP_ACTION_LTE");
            mIntent.putExtra(Notification.EXTRA_NOTIFICATION_ID, 0);
            PendingIntent mPendingIntent = PendingIntent.getBroadcast(this, 0, mIntent, 0);

            // Manual Notification channel creation;
            String NOTIFICATION_CHANNEL_ID = "my_channel_01";
            String channelName = "Cartographie";
            int importance = NotificationManager.IMPORTANCE_LOW;  // No sound
            // IMPORTANCE_LOW gives a notification without sound.
            NotificationChannel notificationChannel = new NotificationChannel(NOTIFICATION_CHANNEL_ID, channelName, importance);
            notificationManager.createNotificationChannel(notificationChannel);

            // setOnlyAlertOnce stops the frequent title changes from updateNotification alerting
            // each time.
            notificationBuilder = new Notification.Builder(this, NOTIFICATION_CHANNEL_ID)
                    .setSmallIcon(R.drawable.ic_lte_notif_0)
                    .setOngoing(true)
                    .setContentTitle(getResources().getString(R.string.notification_text))
                    .setContentText(getResources().getString(R.string.notification_content))
                    .setChannelId(NOTIFICATION_CHANNEL_ID)
                    .setOnlyAlertOnce(true)
                    .addAction(R.drawable.ic_menu_offline, getResources().getString(R.string.notification_button), mPendingIntent);  // Stop Button
            notification = notificationBuilder.build();
        } else {
            notificationBuilder = new Notification.Builder(this)
                    .setSmallIcon(R.drawable.ic_lte_notif_0)
                    .setOngoing(true)
                    .setOnlyAlertOnce(true)
                    .setContentTitle(getResources().getString(R.string.notification_text));
            notification = notificationBuilder.build();
        }
        // The tap action is set after the first notification is built. It is therefore in every
        // notification built later by updateNotification.
        Intent notificationIntent = new Intent(this, MainActivity.class);
        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        notificationBuilder.setContentIntent(pendingIntent);
        // Id 1 is shared with updateNotification and with the cancel in onDestroy.
        startForeground(1, notification);
        serviceRunning = true;

        // Poll cell info every 1400 milliseconds
        handler = new Handler();
        // The Handler is bound to the calling thread's looper, and the first poll runs 1400 ms
        // after start.
        handler.postDelayed(cellPollTask, 1400);

        // Receiver to get state of airplane mode
        IntentFilter intentFilter = new IntentFilter(Intent.ACTION_AIRPLANE_MODE_CHANGED);
        airplaneModeReceiver = new BroadcastReceiver(){
            @Override
            public void onReceive(Context context, Intent intent) {
                // The broadcast's "state" extra is true when airplane mode turns on.
                airplaneMode = intent.getBooleanExtra("state", false);
            }
        };
        registerReceiver(airplaneModeReceiver, intentFilter);
        // The broadcast only reports changes, so the current setting is read once here.
        airplaneMode = Settings.System.getInt(getContentResolver(),Settings.System.AIRPLANE_MODE_ON, 0) != 0;

        if(MainActivity.bipEnabled) {  // Play Start Tone if bipEnabled
            MediaPlayer startTone = MediaPlayer.create(this, R.raw.start_tone);
            startTone.start();  // no need to call prepare(); create() does that for you
            startTone.setOnCompletionListener(new ReleasePlayerOnCompletionListener(this));
        }

        // The listeners fill serviceStateText, servingCellId, nrState, operatorName, snr and
        // sometimes signalLevel.
        telephonyManager = ((TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE));
        serviceStateListener = new ServiceStateListener();
        signalStrengthListener = new SignalStrengthListener();
        telephonyManager.listen(serviceStateListener, PhoneStateListener.LISTEN_SERVICE_STATE);
        telephonyManager.listen(signalStrengthListener, PhoneStateListener.LISTEN_SIGNAL_STRENGTHS);

        // The base class result decides the restart behaviour; the intent itself is never read.
        return super.onStartCommand(intent, flags, startId);
    } // fin onStartCommand

    /**
     * Turns the SignalStrength text into a level and a quality for the current generation.
     */
    public class SignalStrengthListener extends PhoneStateListener {
        /**
         * Both fields are reset to Integer.MAX_VALUE on each callback, so a failed parse leaves
         * that marker.
         */
        public int signalStrength;
        public int signalQuality;

        @Override
        public void onSignalStrengthsChanged(SignalStrength mSignalStrength) {
            super.onSignalStrengthsChanged(mSignalStrength);
            // Keeps the raw text; the parsing below works on this string.
            signalStrengthText = mSignalStrength.toString();

            signalStrength = Integer.MAX_VALUE;
            signalQuality = Integer.MAX_VALUE;

            if (Build.VERSION.SDK_INT < 29) {
                // Values read by position in the space separated text
                String[] signalParsing = signalStrengthText.split(" ");
                try {
                    // Tokens 9 and 11 become level and quality. A non-numeric token stops parsing,
                    // so a failure at token 9 leaves both at Integer.MAX_VALUE.
                    signalStrength = Integer.parseInt(signalParsing[9]);
                    Integer.parseInt(signalParsing[10]);
                    signalQuality = Integer.parseInt(signalParsing[11]);

                } catch (NumberFormatException ignored) {
                    Log.w(logTag, "NumberFormatException at getLteInfos_SDK26");
                }
            } else {
                // From API 29, the text is split on commas, the segment for the current
                // generation's type is found, and that segment is split on spaces into key=value
                // tokens.
                String[] signalParsing = signalStrengthText.split(",");

                String rsrp;
                String rsrq;
                String rssnr;
                // "2147483647" is Integer.MAX_VALUE, so a missing key parses to the no-reading
                // marker.
                rsrp = "2147483647";
                rsrq = "2147483647";
                rssnr = "2147483647";

                // Parse vector other mobiles 3G and LTE
                for (int i = 0; i < signalParsing.length; i++) {

                    // FIND received signal strength in dBm for 3G
                    if (networkType == 3 && signalParsing[i].contains("CellSignalStrengthWcdma:")) {
                        // Example: the token "rscp=-95" becomes "-95".
                        String[] mScanRes = signalParsing[i].split(" ");
                        for (int j = 0; j < mScanRes.length; j++) {
                            if (mScanRes[j].contains("rscp")) {
                                rsrp = mScanRes[j].replace("rscp=", "");
                            }
                        }

                    // FIND received signal strength in dBm for 4G and 5G
                    } else if ((networkType == 4 || networkType == 5) && signalParsing[i].contains("CellSignalStrengthLte:")) {
                        String[] mScanRes = signalParsing[i].split(" ");
                        for (int j = 0; j < mScanRes.length; j++) {
                            // rsrp is tested first; "rssnr" contains neither "rsrp" nor "rsrq", so
                            // it reaches its own branch.
                            if (mScanRes[j].contains("rsrp")) {
                                rsrp = mScanRes[j].replace("rsrp=", "");
                            } else if (mScanRes[j].contains("rsrq")) {
                                rsrq = mScanRes[j].replace("rsrq=", "");
                            } else if (mScanRes[j].contains("rssnr")) {
                                rssnr = mScanRes[j].replace("rssnr=", "");
                            }
                        } //fin boucle for scan in row data
                    } // fin row "CellSignalStrengthLte:"
                } // fin loop for for all signal row list

                // Convert String to int
                try {
                    // If rsrp fails to parse, neither value is set; if only rssnr fails, the level
                    // is kept.
                    signalStrength = Integer.parseInt(rsrp);
                    Integer.parseInt(rsrq);
                    signalQuality = Integer.parseInt(rssnr);

                } catch (NumberFormatException ignored) {
                    Log.e(logTag, "NumberFormatException at onSignalStrengthsChanged");
                }
            } // EndIf check android SDK > 28

            // Convert to dB
            if (signalQuality > 30 && signalQuality != Integer.MAX_VALUE) {
                // Example: 125 becomes 12 by integer division. Values of 30 or less, and the
                // marker, are kept as they are.
                signalQuality /= 10;
            }

            // 3G can update the level; 4G and 5G only update snr, because their level comes from
            // cell info.
            switch (networkType) {

                case 3:
                    // Use listener value when cell info gave no valid level
                    if (!wcdmaValid) {
                        // When the WCDMA cell info level was out of range, the listener's rscp, or
                        // Integer.MAX_VALUE if none was parsed, becomes the level.
                        signalLevel = signalStrength;
                    }
                    break;

                case 4:
                case 5:
                    MainActivity.snr = signalQuality;
                    break;

                default:
                    break;

            } // fin switch Network Type for signal quality
        } // fin onSignalStrengthsChanged
    } // fin signalStrengthListener

    /**
     * Parses the ServiceState text into the serving cell id, the NR state and the operator name.
     */
    public class ServiceStateListener extends PhoneStateListener {
        @Override
        public void onServiceStateChanged(@NonNull ServiceState mServiceState) {
            super.onServiceStateChanged(mServiceState);

            serviceStateText = mServiceState.toString();
            // Reset before parsing, so a missing or bad "mCi=" field disables the serving cell
            // check in isNsaActive.
            servingCellId = Integer.MAX_VALUE;

            // LCID from the "mCi=" field of the service state text
            String[] getLcid = serviceStateText.split("mCi=");
            // Takes the text after the first "mCi=" up to the next space, e.g. "mCi=20594434
            // mPci=..." gives 20594434.
            if (getLcid.length > 1) {
                String[] ssLCID = getLcid[1].split(" ");
                try {
                    servingCellId = Integer.parseInt(ssLCID[0]);
                } catch (NumberFormatException ignored) {
                    Log.e("SrvState", "NumberFormatException ssLCID "+ssLCID[0]);
                }
            }

            nrState = "-";
            
            // Find NR STATE
            String[] gStreamNRstate = serviceStateText.split("isNrAvailable");
            // Only an nrState after "isNrAvailable" is used. Example: "nrState=CONNECTED}," gives
            // "connected" once brackets and commas are removed and the text is lowercased.
            if (gStreamNRstate.length > 1) {
                String[] gStreamNRstate2 = gStreamNRstate[1].split("nrState=");
                if (gStreamNRstate2.length > 1) {
                    String[] gStreamNRstate3 = gStreamNRstate2[1].split(" ");
                    nrState = gStreamNRstate3[0];
                    nrState = nrState.replace("}", "");
                    nrState = nrState.replace("]", "");
                    nrState = nrState.replace(",", "");
                    nrState = nrState.toLowerCase();
                }
            }

            // Extract networkName from serviceState.toString
            MainActivity.operatorName = "";
            // operatorName is cleared on every callback and filled only for single SIM, so it
            // stays empty with dual SIM.
            if (!MainActivity.dualSim && serviceStateText != null) {
                if (Build.VERSION.SDK_INT >= 28) {
                    String splitter = "splitter";
                    // mOperatorAlphaShort is preferred; mDataOperatorAlphaShort is used only when
                    // the first is absent.
                    if (serviceStateText.contains("mOperatorAlphaShort=")) {
                        splitter = "mOperatorAlphaShort=";
                    } else if (serviceStateText.contains("mDataOperatorAlphaShort=")) {
                        splitter = "mDataOperatorAlphaShort=";
                    }

                    if (serviceStateText.contains("mOperatorAlphaShort=") || serviceStateText.contains("mDataOperatorAlphaShort=")) {
                        String[] networkNameTmp1 = serviceStateText.split(splitter);
                        if (networkNameTmp1.length > 1) {
                            String[] networkNameTmp2 = networkNameTmp1[1].split(",");
                            // The name runs up to the next comma and is kept only if it is 16
                            // characters or fewer.
                            if (networkNameTmp2[0].length() < 17) {
                                MainActivity.operatorName = networkNameTmp2[0];
                            }
                        }
                    }

                } else {
                    String[] networkNameTmp1 = serviceStateText.split(" ");
                    // Below API 28 the name is taken as the seventh space-separated token, when
                    // there are at least seven.
                    if (networkNameTmp1.length > 6) {
                        MainActivity.operatorName = networkNameTmp1[6];
                    }
                } // fin if sdk >= 28
            } // fin if null

        } // fin onServiceStateChanged
    } // fin class Listener

    // find Band name for LTE EARFCN
    public final String getBandName(int EARFCN) {
        // Maps an LTE EARFCN to a band label. The first range that contains the value wins, e.g.
        // 6300 gives "800 MHz" and 1650 gives "1800 MHz".
        String band;
        // A value of zero or less, such as the -1 unknown marker, matches no range.
        if (EARFCN > 0 && EARFCN <= 599) band = "2100 MHz";
        else if (EARFCN >= 600 && EARFCN <= 1199) band = "1900 MHz";
        else if (EARFCN >= 1200 && EARFCN <= 1949) band = "1800 MHz";
        else if (EARFCN >= 1950 && EARFCN <= 2399) band = "2100 MHz";
        else if (EARFCN >= 2400 && EARFCN <= 2749) band = "850 MHz";  // B5 850 MHz
        else if (EARFCN >= 2750 && EARFCN <= 3449) band = "2600 MHz";
        else if (EARFCN >= 3450 && EARFCN <= 3799) band = "900 MHz";    // "B8";
        else if (EARFCN >= 3800 && EARFCN <= 4149) band = "1800 MHz";
        else if (EARFCN >= 4150 && EARFCN <= 4749) band = "2100 MHz";
        else if (EARFCN >= 4750 && EARFCN <= 4949) band = "1500 MHz";
        else if (EARFCN >= 5010 && EARFCN <= 5849) band = "700 MHz";
        else if (EARFCN >= 5850 && EARFCN <= 6449) band = "800 MHz";
        else if (EARFCN >= 6450 && EARFCN <= 6599) band = "1500 MHz";
        else if (EARFCN >= 9210 && EARFCN <= 9799) band = "700 MHz";
        else if (EARFCN >= 68586 && EARFCN <= 68935) band = "600 MHz";
        else if (EARFCN >= 69036 && EARFCN <= 69465) band = "1400 MHz";
        else band = "";

        // An empty string is returned for gaps between ranges too, e.g. 5000; the notification
        // then shows no band.
        return band;
    }

} // fin class
