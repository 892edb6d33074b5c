/*
 * Drives the monitor page, the drive mode page and the radio data screen. Each test starts
 * MainActivity with the shared helper, runs Service_Radio on faked cells and fixes from
 * ServiceRadioTest, advances the looper, then reads the views the pages fill. The pages read what
 * the service publishes in statics, so tests set operatorName, the permission flags and the cell
 * dump before they assert.
 */
package fr.welvaro.ea_signal;

import static fr.welvaro.ea_signal.MainActivityTest.*;
import static fr.welvaro.ea_signal.ServiceRadioTest.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.content.*;
import android.view.*;
import android.widget.*;
import app.map.*;
import java.io.File;
import java.nio.file.Files;
import java.util.*;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.shadows.*;

@RunWith(RobolectricTestRunner.class)
public class MonitorPageTest {

    static String text(TextView... views) {
        // Joins the texts with single spaces, so one assert checks several views in order.
        return String.join(" ", Arrays.stream(views).map(TextView::getText).toArray(CharSequence[]::new));
    }

    // ActivityManager lists Service_Radio as running
    static void serviceListed(Context context) {
        var info = new ActivityManager.RunningServiceInfo();
        info.service = new ComponentName(context, Service_Radio.class);
        shadowOf(context.getSystemService(ActivityManager.class)).setServices(Arrays.asList(info));
    }

    // the service last asked to start ("" if none), forgetting the requests
    static String startedService(MainActivity main) {
        var started = shadowOf(main).getAllStartedServices();
        // Clearing the list makes each call report only starts since the last call, which is how
        // "" shows that nothing was started.
        shadowOf(main).clearStartedServices();
        return started.isEmpty() ? "" : started.get(started.size() - 1).getComponent().getClassName();
    }

    @Test
    public void roundButtonStartsAndStops() {
        var main = start(true).get();
        Button button = main.findViewById(R.id.rounded_button);
        button.performClick();
        assertEquals(RADIO, startedService(main));
        assertEquals("Stop", button.getText().toString());
        // While recording, the button runs an animation; stopping clears it.
        assertNotNull(button.getAnimation());

        serviceListed(main);
        // Once the service is listed as running, a plain click only shows the long-press hint, and
        // stopping needs a long click.
        button.performClick();
        assertEquals(main.getString(R.string.toast_long_press), ShadowToast.getTextOfLatestToast());
        button.performLongClick();
        assertEquals(RADIO, shadowOf(main).getNextStoppedService().getComponent().getClassName());
        assertEquals("Start", button.getText().toString());
        assertNull(button.getAnimation());

        // Without location permission a click shows the error toast and starts nothing.
        MainActivity.hasLocationPermission = false;
        button.performClick();
        assertEquals(main.getString(R.string.toast_permissions_error), ShadowToast.getTextOfLatestToast());
        assertEquals("", startedService(main));
    }

    @Test
    public void showsWhatTheServicePublishes() {
        var main = start(true).get();
        SignalFragment page = (SignalFragment) shownFragment(main);
        int normalColor = page.lastRecordText.getCurrentTextColor();
        // Clearing operatorName makes the shown name come from the PLMN of the faked cell.
        MainActivity.operatorName = "";
        MainActivity.isServiceBound = true;
        startService(lte(-95));
        idle(1000);
        assertEquals("Orange F \u2022 4G \u2022 800 MHz", text(page.plmnText));
        // CI 20000001 shows as 78125:1, eNB then local ID, since 78125 × 256 + 1 = 20000001.
        assertEquals("78125:1 1234 -95 dBm -10 dB 77 5", text(page.cellText, page.lacText, page.rsrpText, page.rsrqText, page.pciText, page.taText));

        fix(10, 48.856613);
        cells(wcdma(-80));
        idle(1000);
        // WCDMA CID 1234567 shows as 18:54919, since 18 × 65536 + 54919 = 1234567; the LAC header
        // is filled for 3G.
        assertEquals("F SFR \u2022 3G \u2022 2100 MHz", text(page.plmnText));
        assertEquals("LAC 567 18:54919 -80 dBm 300", text(page.lacHeader, page.lacText, page.cellText, page.rsrpText, page.pciText));
        // The one record comes from the fix taken while the LTE cell was current, so the session
        // counts 4G : 1.
        assertEquals(main.getString(R.string.nb_records) + " : 1 " + main.getString(R.string.nb_session) + " :\n3G : 0\n4G : 1\n5G : 0", text(page.recordsText, page.sessionText));

        cells();
        // An empty cell list lasting 2.4 s leads to the no-network text and an empty cell view.
        idle(2400);
        assertEquals(main.getString(R.string.plmn_no_network) + " ", text(page.plmnText, page.cellText));
        MainActivity.hasBackgroundLocation = false;
        idle(1000);
        assertTrue(text(page.permissionText).startsWith(main.getString(R.string.home_alert_backgound_perm)));
        MainActivity.hasLocationPermission = false;
        idle(1000);
        assertEquals(main.getString(R.string.msg_persmissions), text(page.lastRecordText));
        MainActivity.hasLocationPermission = true; // granted while the page stays open
        idle(1000);
        // Only the colour is checked: it must return to normal once permission is back.
        assertEquals(normalColor, page.lastRecordText.getCurrentTextColor());
    }

    @Test
    public void driveModePage() {
        var main = start(true).get();
        MainActivity.operatorName = "";
        startService(lte(-95));
        main.onNavigationItemSelected(main.navigationView.getMenu().findItem(R.id.nav_drive));
        // idle(0) runs the pending fragment transaction, so shownFragment returns the drive page.
        idle(0);
        DriveModeFragment drive = (DriveModeFragment) shownFragment(main);
        fix(10, 48.856613);
        idle(1200);
        assertEquals("Orange F 4G 800 MHz 78125:1 -95 dBm 1 pts", text(drive.operatorText, drive.networkTypeText, drive.statusText, drive.cellIdText, drive.signalText, drive.pointsText));

        drive.driveButton.performClick();
        assertEquals(RADIO, startedService(main));
        // Starting a recording from drive mode hides the drive button.
        assertEquals(View.GONE, drive.driveButton.getVisibility());

        // Back from drive mode must return to the monitor page instead of leaving the app.
        main.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        idle(0);
        assertTrue(shownFragment(main) instanceof SignalFragment);
    }

    @Test
    public void radioDataScreen() throws Exception {
        var main = start(true).get();
        Service_Radio.cellInfoDump = ""; // no cell read yet
        shadowOf(main).clickMenuItem(R.id.action_telephony);
        var opened = shadowOf(main).getNextStartedActivity();
        assertEquals(Activity_RadioData.class.getName(), opened.getComponent().getClassName());
        var data = Robolectric.buildActivity(Activity_RadioData.class, opened).setup().get();
        data.serviceStateView.performLongClick();
        // With an empty dump, a long press saves nothing and shows a toast.
        assertEquals("No data to save", ShadowToast.getTextOfLatestToast());

        startService(lte(-95));
        idle(700);
        assertTrue(text(data.androidInfoView).startsWith("Android "));
        assertTrue(text(data.cellInfoView).contains("mCi=20000001"));
        assertEquals(Service_Radio.serviceStateText, text(data.serviceStateView));
        data.cellInfoView.performLongClick();
        // The saved dump must be the only file in Snapshots, named RadioData_*.txt and holding the
        // cell text.
        var saved = new File(main.getExternalFilesDir(null), "Snapshots").listFiles();
        assertEquals(1, saved.length);
        assertTrue(saved[0].getName().matches("RadioData_.*\\.txt") && new String(Files.readAllBytes(saved[0].toPath())).contains("mCi=20000001"));
    }
}
