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
     * Read again on every callback instead of using the list handed in.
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
            @SuppressLint("MissingPermission")
            List<CellInfo> cellInfos = telephonyManager.getAllCellInfo();
            // With dual SIM, every cell goes to applyAllCellInfo; otherwise it goes to
            // applyCellInfo.
            if (MainActivity.dualSim) {
                radio.applyAllCellInfo(cellInfos);
            } else {
                radio.applyCellInfo(cellInfos);
            }
        } catch (SecurityException e) {
            Log.e(radio.logTag, "onCellInfo(): coarse location or phone permission is denied");
            radio.stopSelf();
        }
    }
}
