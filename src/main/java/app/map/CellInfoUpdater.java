package app.map;

import android.annotation.SuppressLint;
import android.telephony.CellInfo;
import android.telephony.TelephonyManager;
import android.util.Log;

import fr.welvaro.ea_signal.MainActivity;
import fr.welvaro.ea_signal.Service_Radio;

import java.util.List;

/**
 * Callback that hands the current cell info over to Service_Radio.
 */
public class CellInfoUpdater extends TelephonyManager.CellInfoCallback {

    /*
        fields
     */

    public final Service_Radio radio;
    /**
     * The manager that the update was requested from.
     */
    public final TelephonyManager telephonyManager;

    /*
        methods
     */

    public CellInfoUpdater(Service_Radio radio, TelephonyManager telephonyManager) {
        super();
        this.radio = radio;
        this.telephonyManager = telephonyManager;
    }

    @SuppressLint("MissingPermission")
    @Override
    public void onCellInfo(List<CellInfo> cellInfoList) {

        try {
            // The list handed in is the fresh one that the poll requested. With dual SIM, every
            // cell goes to applyAllCellInfo; otherwise it goes to applyCellInfo.
            if (MainActivity.dualSim) {
                radio.applyAllCellInfo(cellInfoList);
            } else {
                radio.applyCellInfo(cellInfoList);
            }
        } catch (SecurityException e) {
            Log.e(radio.logTag, "onCellInfo(): coarse location or phone permission is denied");
            radio.stopSelf();
        }
    }
}
