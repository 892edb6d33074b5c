/*
 * Tests Service_Radio's measuring loop with the phone, GPS and media player faked by Robolectric
 * shadows; MonitorPageTest reuses its static helpers. startService must come first: it resets
 * state, grants location, enables GPS, registers the tones and starts the service. cells and fix
 * then feed cell lists and GPS fixes and advance the looper so the service polls. Results are read
 * from Service_Radio's statics, from notification 1, and from the last Metering row of its
 * database.
 */
package fr.welvaro.ea_signal;

import static org.junit.Assert.*;
import static fr.welvaro.ea_signal.Service_Radio.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.*;
import android.content.*;
import android.database.DatabaseUtils;
import android.location.*;
import android.os.SystemClock;
import android.telephony.*;
import java.util.*;
import java.util.concurrent.TimeUnit;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.*;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class ServiceRadioTest {

    @Before
    public void setUp() {
        MainActivity.bipEnabled = true;
        MainActivity.dualSim = false;
        MainActivity.hasBackgroundLocation = true;
    }

    static final String RADIO = Service_Radio.class.getName();

    static Application app() { return RuntimeEnvironment.getApplication(); }

    static CellInfo lte(boolean registered, String mcc, String mnc, int ci, int rsrp) {
        // TAC 1234, PCI 77, EARFCN 6300, RSRQ -10 and timing advance 5 are fixed, and the page and
        // row asserts expect exactly these values.
        return CellInfoLteBuilder.newBuilder().setRegistered(registered)
                .setCellIdentity(CellIdentityLteBuilder.newBuilder().setMcc(mcc).setMnc(mnc).setCi(ci).setTac(1234).setPci(77).setEarfcn(6300).build())
                .setCellSignalStrength(CellSignalStrengthLteBuilder.newBuilder().setRsrp(rsrp).setRsrq(-10).setTimingAdvance(5).build()).build();
    }

    /**
     * The default cell is registered, with PLMN 20801 and CI 20000001, which splits into 78125:1.
     */
    static CellInfo lte(int rsrp) { return lte(true, "208", "01", 20000001, rsrp); }

    static CellInfo wcdma(int rscp) {
        return CellInfoWcdmaBuilder.newBuilder().setRegistered(true)
                .setCellIdentity(CellIdentityWcdmaBuilder.newBuilder().setMcc("208").setMnc("10").setCid(1234567).setLac(567).setPsc(300).setUarfcn(10700).build())
                .setCellSignalStrength(CellSignalStrengthWcdmaBuilder.newBuilder().setRscp(rscp).build()).build();
    }

    static ShadowTelephonyManager phone() { return shadowOf(app().getSystemService(TelephonyManager.class)); }

    static void idle(long ms) { ShadowLooper.idleMainLooper(ms, TimeUnit.MILLISECONDS); }

    // the phone reports these cells; one poll passes (from API 29 its reply comes after it)
    static void cells(CellInfo... cells) {
        var list = new ArrayList<>(Arrays.asList(cells));
        phone().setCallbackCellInfos(list);
        phone().setAllCellInfo(list);
        idle(1400);
    }

    // Service_Radio as the system runs it after startRadioService: GPS on, tones known
    static ServiceController<Service_Radio> startService(CellInfo... cells) {
        serviceStateText = ""; // statics outlive a test
        shadowOf(app()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        shadowOf(app().getSystemService(LocationManager.class)).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        for (int tone : new int[]{R.raw.start_tone, R.raw.end_tone}) {
            // Each tone gets a 500 ms duration and no preparation delay, so the shadow media
            // player can play it.
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("android.resource://fr.welvaro.ea_signal/" + tone), new ShadowMediaPlayer.MediaInfo(500, 0));
        }
        // The service is created and started with start id 1 before any cells exist; cells then
        // delivers the first list.
        var controller = Robolectric.buildService(Service_Radio.class).create().startCommand(0, 1);
        cells(cells);
        return controller;
    }

    static void fix(float accuracy, double latitude) {
        idle(1000);
        var location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(latitude);
        location.setAccuracy(accuracy);
        location.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        shadowOf(app().getSystemService(LocationManager.class)).simulateLocation(location);
        // Runs the handlers queued by the fix, so the service has handled it before the caller
        // reads any state.
        idle(0);
    }

    static String title() { return notification().extras.getCharSequence(Notification.EXTRA_TITLE).toString(); }

    static Notification notification() { return shadowOf(app().getSystemService(NotificationManager.class)).getNotification(1); }

    static String lastRow(Service_Radio service) {
        // The row is prefixed with the table's row count, so "1: …" also proves that only one row
        // exists.
        return DatabaseUtils.stringForQuery(service.cellLogger.getReadableDatabase(), "SELECT (SELECT count(*) FROM Metering)||': '||Net||' '||Type||' '||LAC||' '||CI||' '||CID||' '||Level||' '||LAT||' '||LON||' '||ARFCN||' '||PSC FROM Metering ORDER BY ID DESC LIMIT 1", null);
    }

    @Test
    public void measuresAndRecordsAtGoodFixes() {
        phone().setServiceState(ServiceStateBuilder.newBuilder().setOperatorName("Orange France", "Orange", "20801").build());
        var controller = startService(lte(-95));
        idle(1400);
        assertEquals("Orange", MainActivity.operatorName);
        assertEquals("4G  eNB 78125:1   800 MHz   -95 dBm", title());

        fix(10, 48.856613);
        // A fix with 10 m accuracy is recorded: latitude 48.856613 is stored rounded to 48.8566,
        // and the longitude, never set, is 0.0.
        assertEquals("1: 20801 4G 1234 78125 1 -95 48.8566 0.0 6300 77", lastRow(controller.get()));
        var sent = shadowOf(app()).getBroadcastIntents();
        var relayed = sent.get(sent.size() - 1);
        assertEquals("UPDATE_MAP 78125:1 4G", relayed.getAction() + " " + relayed.getStringExtra("enbId") + " " + relayed.getStringExtra("nType"));

        fix(25, 48.86);
        // A 25 m fix is not recorded, so the count stays at 1, and the GPS status reports a bad
        // signal.
        assertTrue(lastRow(controller.get()).startsWith("1: "));
        assertEquals(app().getString(R.string.gps_bad_signal), gpsStatus);

        cells();
        fix(10, 48.87);
        // With no cells, a good fix still records a row, holding -2 for the network, 0G as the
        // type and -1 in the cell fields.
        assertEquals("2: -2 0G -1 -1 -1 -1 48.87 0.0 0 -1", lastRow(controller.get()));
    }

    @Test
    public void fixesComeBackWhenGpsIsTurnedOffAndOn() {
        startService(lte(-95));
        var gps = shadowOf(app().getSystemService(LocationManager.class));
        gps.setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        idle(1000);
        // GPS is switched off and on again, and the next fix must still reach the service.
        gps.setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        fix(10, 48.856613);
        assertEquals("GPS : ok", gpsStatus);
    }

    @Test
    public void notificationStopClosesEverything() throws Exception {
        var main = MainActivityTest.start(true).get();
        var controller = startService(lte(-95));
        MonitorPageTest.serviceListed(main);
        // Sends the notification's first action, which must stop the service and finish the main
        // screen.
        shadowOf(controller.get()).getLastForegroundNotification().actions[0].actionIntent.send();
        idle(0);
        assertFalse(serviceRunning);
        assertEquals(RADIO, shadowOf(main).getNextStoppedService().getComponent().getClassName());
        assertTrue(main.isFinishing());
    }

    static String cell() { return plmn + " " + networkType + " " + enbId + ":" + cellLocalId; }

    @Test
    public void cellIdPlmnAndDualSimRules() {
        startService(lte(-95));
        // CI 20000001 gives 78125:1, 511 gives 1:255 (256 + 255), and 512 gives 2:0, so eNB is CI
        // / 256 and the local ID is the rest.
        assertEquals("20801 4 78125:1", cell());
        cells(lte(true, "302", "720", 511, -95));
        assertEquals("302720 4 1:255", cell());
        cells(lte(true, null, null, 20000001, -95));
        // When MCC and MNC are missing, plmn is "-2".
        assertEquals("-2", plmn);

        MainActivity.dualSim = true;
        // With dual SIM on, simSlot 1 picks the second cell in the list, and both plmn and
        // networkType become "-2" if that cell is unregistered; simSlot 0 picks the first cell.
        MainActivity.simSlot = 1;
        var sim2 = lte(true, "208", "10", 512, -100);
        cells(lte(-95), sim2);
        assertEquals("20810 4 2:0", cell());
        cells(lte(-95), lte(false, "208", "10", 512, -100));
        assertEquals("-2 -2", plmn + " " + networkType);
        MainActivity.simSlot = 0;
        cells(lte(-95), sim2);
        assertEquals("20801 4 78125:1", cell());
    }

    static void signal(CellSignalStrength strength) {
        phone().setSignalStrength(SignalStrengthBuilder.newBuilder().setCellSignalStrengths(Arrays.asList(strength)).build());
    }

    @Test
    public void wcdmaLevelRangeAndSignalText() {
        startService(wcdma(-113));
        // Valid WCDMA levels run from -113 to -44 dBm; -114 and -43 are ignored and the last valid
        // level is kept.
        assertEquals(-113, signalLevel);
        cells(wcdma(-114));
        assertEquals(-113, signalLevel);
        signal(CellSignalStrengthWcdmaBuilder.newBuilder().setRscp(-100).build());  // no valid cell level: taken from the text
        assertEquals(-100, signalLevel);
        cells(wcdma(-43));
        assertEquals(-100, signalLevel);
        cells(wcdma(-44));
        assertEquals(-44, signalLevel);

        cells(lte(-95));
        signal(CellSignalStrengthLteBuilder.newBuilder().setRsrp(-95).setRsrq(-10).setRssnr(12).build());
        // The LTE SNR from the signal strength, 12, is published on MainActivity.snr.
        assertEquals(12, MainActivity.snr);
    }

    static ServiceState nrConnected(CellInfo servingCell) {
        var info = new NetworkRegistrationInfo.Builder().setDomain(NetworkRegistrationInfo.DOMAIN_PS).setTransportType(1).setRegistrationState(1)
                .setCellIdentity(servingCell == null ? null : servingCell.getCellIdentity()).build();
        // The NR state is set through reflection on the registration info, not through its
        // builder.
        ReflectionHelpers.callInstanceMethod(info, "setNrState", ReflectionHelpers.ClassParameter.from(int.class, 3)); // NR_STATE_CONNECTED
        return ServiceStateBuilder.newBuilder().setNetworkRegistrationInfoList(Arrays.asList(info)).build();
    }

    @Test
    public void nsaNeedsTheServingCellWhenKnown() {
        ShadowBuild.setDebuggable(true); // the service state text then shows nrState, as on phones that print it
        phone().setServiceState(nrConnected(lte(-95)));
        startService(lte(-95));
        idle(1400);
        // When the NR serving cell matches the current LTE cell, the type is 5 and the title
        // starts with "4G+5G". A different serving cell (CI 20000002) gives 4, and no serving cell
        // gives 5 again.
        assertEquals(5, networkType);
        assertTrue(title().startsWith("4G+5G  eNB 78125:1"));
        phone().setServiceState(nrConnected(lte(true, "208", "01", 20000002, -95)));
        cells(lte(-95));
        assertEquals(4, networkType);
        phone().setServiceState(nrConnected(null));
        cells(lte(-95));
        assertEquals(5, networkType);
    }

    @Test
    public void notificationIconBucketEdges() {
        int[] icons = {R.drawable.ic_lte_notif_0, R.drawable.ic_lte_notif_25, R.drawable.ic_lte_notif_50, R.drawable.ic_lte_notif_75, R.drawable.ic_lte_notif_100};
        // Pairs of level and expected icon index; the first eight are LTE RSRP, the last eight
        // WCDMA RSCP. Each pair straddles a bucket edge: LTE -89 gives the full icon and -90 the
        // next one down, WCDMA -77 and -78 likewise.
        int[][] lteThen3g = {{-89, 4}, {-90, 3}, {-109, 3}, {-110, 2}, {-117, 2}, {-118, 1}, {-124, 1}, {-125, 0},
                {-77, 4}, {-78, 3}, {-92, 3}, {-93, 2}, {-102, 2}, {-103, 1}, {-109, 1}, {-110, 0}};
        // The service starts with no cells; each loop step sets one cell and waits an extra poll
        // before reading the icon.
        startService();
        for (int i = 0; i < 16; i++) {
            cells(i < 8 ? lte(lteThen3g[i][0]) : wcdma(lteThen3g[i][0]));
            idle(1400);
            assertEquals(i + ": " + lteThen3g[i][0], icons[lteThen3g[i][1]], notification().getSmallIcon().getResId());
        }
    }
}
