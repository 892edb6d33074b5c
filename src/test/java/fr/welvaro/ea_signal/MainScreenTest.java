/*
 * Checks the main screen under Robolectric: start-up effects, drawer navigation, the onboarding
 * permission flow, the settings round trip, the info screen, the toolbar menu, and MainActivity's
 * static helpers for operator names, bands and day bounds. Tests start MainActivity through
 * MainActivityTest.start and read its static fields, so each test first sets the statics and
 * preferences it relies on. Started activities are only observed through the shadow's queue of
 * started intents, except Settings, which is built from the captured intent.
 */
package fr.welvaro.ea_signal;

import static android.Manifest.permission.*;
import static fr.welvaro.ea_signal.MainActivityTest.shownFragment;
import static fr.welvaro.ea_signal.MainActivityTest.start;
import static org.junit.Assert.*;
import static java.util.concurrent.TimeUnit.MILLISECONDS;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.text.Spanned;
import android.text.style.URLSpan;
import android.view.Menu;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.preference.ListPreference;
import androidx.preference.PreferenceFragmentCompat;
import androidx.preference.PreferenceManager;
import androidx.preference.TwoStatePreference;

import app.map.DriveModeFragment;
import app.map.MapFragment;
import app.map.SignalFragment;

import java.io.File;
import java.util.Collections;
import java.util.TimeZone;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.osmdroid.config.Configuration;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {
    /**
     * The test application shared by every helper; the permissions and default preferences set on
     * it are what the started activities read.
     */
    Application app = RuntimeEnvironment.getApplication();

    @Test
    public void startSetsMapPathsHeaderFoldersAndLoadsSettings() {
        // Written with commit before start, so the activity reads them during creation; simSlot is
        // stored as the string "1" and must come back as the int 1.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("noStandBy", true).putString("simSlot", "1").commit();
        MainActivity a = start(true).get();
        // The osmdroid base must be a folder named osmdroid under the app cache dir, and the tile
        // cache a tile folder inside it; both are compared as absolute paths.
        File base = Configuration.getInstance().getOsmdroidBasePath();
        assertEquals(new File(app.getCacheDir(), "osmdroid").getAbsolutePath(), base.getAbsolutePath());
        assertEquals(new File(base, "tile").getAbsolutePath(), Configuration.getInstance().getOsmdroidTileCache().getAbsolutePath());
        assertEquals("EA Signal", ((Toolbar) a.findViewById(R.id.toolbar)).getTitle().toString());
        assertEquals(a.getString(R.string.nav_menu_map), MainActivity.tabLayout.getTabAt(1).getText().toString());
        assertEquals("EA Signal  1.0", ((TextView) a.navigationView.getHeaderView(0).findViewById(R.id.tv_nav_header)).getText().toString());
        // All three folders under the app's external files dir must exist right after start.
        for (String dir : new String[]{"Exports", "Backup", "Snapshots"}) assertTrue(dir, new File(a.getExternalFilesDir(null), dir).isDirectory());
        assertNotEquals(0, a.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        assertEquals(1, MainActivity.simSlot);
        // prefsBuild moves from its default of 0 to 1 once start has loaded the settings.
        assertEquals(1, PreferenceManager.getDefaultSharedPreferences(app).getInt("prefsBuild", 0));
    }

    /**
     * Opens the drawer without animation, runs the menu item as a tap would, then lets the closing
     * slide finish; every item must leave the drawer closed.
     */
    private static void pick(MainActivity a, int id) {
        MainActivity.drawerLayout.openDrawer(GravityCompat.START, false);
        a.navigationView.getMenu().performIdentifierAction(id, 0);
        settle();
        assertFalse(MainActivity.drawerLayout.isDrawerOpen(GravityCompat.START));
    }

    /** Lets the drawer's slide run: the host draws no frames, so its scroll step is called here. */
    private static void settle() {
        // Ten rounds of 100 ms, one second in total, each followed by one scroll step, give the
        // slide time to reach its end.
        for (int i = 0; i < 10; i++) {
            ShadowLooper.idleMainLooper(100, MILLISECONDS);
            MainActivity.drawerLayout.computeScroll();
        }
        ShadowLooper.idleMainLooper();
    }

    /**
     * Takes the next started intent off the shadow queue, so each call consumes one start and must
     * follow the pick that caused it.
     */
    private static String next(MainActivity a) {
        return shadowOf(a).getNextStartedActivity().getComponent().getClassName();
    }

    @Test
    public void drawerItemsOpenTheirPagesAndScreensAndBackClosesTheDrawerFirst() {
        MainActivity a = start(true).get();
        pick(a, R.id.nav_map);
        assertTrue(shownFragment(a) instanceof MapFragment);
        pick(a, R.id.nav_drive);
        assertTrue(shownFragment(a) instanceof DriveModeFragment);
        pick(a, R.id.nav_monit);
        assertTrue(shownFragment(a) instanceof SignalFragment);
        pick(a, R.id.nav_export);
        // Export, process and info open separate activities, while map, drive and monitor only
        // swap the fragment in the content area.
        assertEquals(Activity_Export.class.getName(), next(a));
        pick(a, R.id.nav_compress);
        assertEquals(Activity_Process.class.getName(), next(a));
        pick(a, R.id.nav_info);
        assertEquals(Activity_Info.class.getName(), next(a));
        pick(a, R.id.nav_settings);
        IntentForResult settings = shadowOf(a).getNextStartedActivityForResult();
        assertEquals(Settings.class.getName(), settings.intent.getComponent().getClassName());
        // Settings is started for a result with request code 100; the main screen answers that
        // result by reloading preferences, as the settings test checks.
        assertEquals(100, settings.requestCode);

        MainActivity.drawerLayout.openDrawer(GravityCompat.START, false);
        // With the drawer open, back must only close the drawer and leave the activity alive.
        a.onBackPressed();
        settle();
        assertFalse(MainActivity.drawerLayout.isDrawerOpen(GravityCompat.START));
        assertFalse(a.isFinishing());
    }

    @Test
    public void onboardingAsksOnlyForMissingLocationThenBackgroundAndItsSecondButtonQuits() {
        MainActivity a = start(false).get();
        // Only coarse location is granted, so the onboarding button must request just the missing
        // fine permission, as asserted below.
        shadowOf(app).grantPermissions(ACCESS_COARSE_LOCATION);
        a.findViewById(R.id.onboard_button1).performClick();
        ShadowLooper.idleMainLooper();
        // The page switches to the monitor, with tabs shown and the drawer unlocked, right after
        // the button press and before any permission reply.
        assertEquals(View.VISIBLE, MainActivity.tabLayout.getVisibility());
        assertEquals(DrawerLayout.LOCK_MODE_UNLOCKED, MainActivity.drawerLayout.getDrawerLockMode(GravityCompat.START));
        assertTrue(shownFragment(a) instanceof SignalFragment);
        assertArrayEquals(new String[]{ACCESS_FINE_LOCATION}, shadowOf(a).getLastRequestedPermission().requestedPermissions);

        shadowOf(app).grantPermissions(ACCESS_FINE_LOCATION);
        // The reply is delivered by hand with the activity's own request code; grant result 0 is
        // PERMISSION_GRANTED, which must lead on to the background location request.
        a.onRequestPermissionsResult(a.permissionRequestCode, new String[]{ACCESS_FINE_LOCATION}, new int[]{0});
        assertTrue(MainActivity.hasLocationPermission);
        assertArrayEquals(new String[]{ACCESS_BACKGROUND_LOCATION}, shadowOf(a).getLastRequestedPermission().requestedPermissions);

        // A fresh denied start, so the second onboarding button is tested on a screen of its own.
        MainActivity b = start(false).get();
        b.findViewById(R.id.onboard_button2).performClick();
        assertTrue(b.isFinishing());
    }

    @Test
    public void settingsShowDefaultsAndSummariesAndTheMainScreenReloadsThem() {
        MainActivity a = start(true).get();
        pick(a, R.id.nav_settings);
        IntentForResult req = shadowOf(a).getNextStartedActivityForResult();
        // Settings is built from the captured intent, so it runs exactly as the main screen
        // launched it.
        Settings s = Robolectric.buildActivity(Settings.class, req.intent).setup().get();
        ShadowLooper.idleMainLooper();
        PreferenceFragmentCompat f = (PreferenceFragmentCompat) s.getSupportFragmentManager().findFragmentById(android.R.id.content);
        ListPreference interval = f.findPreference("interval"), sim = f.findPreference("simSlot");
        TwoStatePreference noStandBy = f.findPreference("noStandBy"), dualSim = f.findPreference("dualSim");
        assertFalse(noStandBy.isChecked() || dualSim.isChecked());
        assertTrue(((TwoStatePreference) f.findPreference("bip")).isChecked());
        // Default summaries: the interval ends with "[30 m ]" and the SIM shows "[SIM 1]".
        assertTrue(interval.getSummary().toString().endsWith("[30 m ]"));
        assertEquals("[SIM 1]", sim.getSummary().toString());

        // The summaries follow the new values; simSlot value "1" shows "[SIM 2]", so the summary
        // counts slots from 1, and interval "2" shows "[100 m ]".
        interval.setValue("2");
        sim.setValue("1");
        noStandBy.setChecked(true);
        dualSim.setChecked(true);
        assertTrue(interval.getSummary().toString().endsWith("[100 m ]"));
        assertEquals("[SIM 2]", sim.getSummary().toString());
        s.finish();
        // The result is RESULT_CANCELED, yet the main screen must still reload keepScreenOn,
        // dualSim and simSlot, and a newly created Service_Radio must read the 100-meter interval.
        shadowOf(a).receiveResult(req.intent, android.app.Activity.RESULT_CANCELED, null);
        assertTrue(MainActivity.keepScreenOn && MainActivity.dualSim);
        assertEquals(1, MainActivity.simSlot);
        assertNotEquals(0, a.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        assertEquals(100, Robolectric.buildService(Service_Radio.class).create().get().intervalMeters);
    }

    @Test
    public void infoScreenShowsVersionAboutDisclaimerLinkAndNotes() {
        Activity_Info i = Robolectric.buildActivity(Activity_Info.class).setup().get();
        assertEquals("About EA Signal  v1.0", i.versionText.getText().toString());
        assertTrue(i.aboutText.getText().toString().startsWith(i.getString(R.string.main_about)));
        Spanned link = (Spanned) i.disclaimerText.getText();
        assertEquals(i.getString(R.string.main_info_disclaimer), link.toString());
        assertEquals("http://www.maker.example/files/apps/disclaimer_signal_map.html", link.getSpans(0, link.length(), URLSpan.class)[0].getURL());
        String notes = i.importantText.getText().toString();
        for (int id : new int[]{R.string.main_info_p1, R.string.main_info_p2, R.string.main_info_p3}) assertTrue(notes.contains(i.getString(id)));
    }

    @Test
    public void mainMenuRadioDataOnlyWhileRecordingInfoAndQuitStopsTheService() {
        // serviceRunning is static and can be left set by earlier tests, so it is cleared before
        // start to get the disabled radio-data item.
        Service_Radio.serviceRunning = false;
        MainActivity a = start(true).get();
        Menu m = ((Toolbar) a.findViewById(R.id.toolbar)).getMenu();
        assertFalse(m.findItem(R.id.action_telephony).isEnabled());

        Service_Radio.serviceRunning = true;
        // The enabled state follows serviceRunning only after the menu is invalidated and the
        // looper idles.
        a.invalidateOptionsMenu();
        ShadowLooper.idleMainLooper();
        assertTrue(m.performIdentifierAction(R.id.action_telephony, 0));
        assertEquals(Activity_RadioData.class.getName(), next(a));
        m.performIdentifierAction(R.id.action_info, 0);
        assertEquals(Activity_Info.class.getName(), next(a));

        ActivityManager.RunningServiceInfo running = new ActivityManager.RunningServiceInfo();
        running.service = new ComponentName(a, Service_Radio.class);
        // Quit is expected to stop Service_Radio when ActivityManager lists it as running, so it
        // is listed here first.
        shadowOf((ActivityManager) a.getSystemService(ActivityManager.class)).setServices(Collections.singletonList(running));
        m.performIdentifierAction(R.id.action_quit, 0);
        Intent stopped = shadowOf(app).getNextStoppedService();
        assertEquals(Service_Radio.class.getName(), stopped.getComponent().getClassName());
        assertFalse(Service_Radio.serviceRunning);
        assertTrue(a.isFinishing());
    }

    @Test
    public void operatorNameBandsAndDayBounds() {
        // With no stored name, the name comes from Service_Radio.plmn. A known PLMN gives its
        // operator name, an unknown one such as 99999 is returned as is, and "-2" gives the
        // failure text.
        MainActivity.operatorName = "";
        for (String[] c : new String[][]{{"20815", "Free"}, {"99999", "99999"}, {"-2", "MCC/MNC fail"}}) {
            Service_Radio.plmn = c[0];
            assertEquals(c[1], MainActivity.operatorName());
        }
        // plmn is still "-2" from the loop; the test expects "X" to give the failure text, while
        // another stored name is returned unchanged.
        MainActivity.operatorName = "X";
        assertEquals("MCC/MNC fail", MainActivity.operatorName());
        MainActivity.operatorName = "Lyca";
        assertEquals("Lyca", MainActivity.operatorName());

        // Each pair of checks sits on both sides of a range edge: 10562 is inside and 10561
        // outside, 599 and 600 fall in different ranges, and 5009 and 5010 likewise. 0 gives ""
        // for UARFCN but "-" for EARFCN.
        assertEquals("2100 MHz", MainActivity.bandFromUarfcn(10562));
        assertEquals("-", MainActivity.bandFromUarfcn(10561));
        assertEquals("-", MainActivity.bandFromUarfcn(3100));
        assertEquals("", MainActivity.bandFromUarfcn(0));
        assertEquals("2100 MHz", MainActivity.bandFromEarfcn(599));
        assertEquals("1900 MHz", MainActivity.bandFromEarfcn(600));
        assertEquals("-", MainActivity.bandFromEarfcn(5009));
        assertEquals("700 MHz", MainActivity.bandFromEarfcn(5010));
        assertEquals("-", MainActivity.bandFromEarfcn(0));

        TimeZone tz = TimeZone.getDefault();
        // Day bounds depend on the default time zone, so a fixed zone is set here and the old one
        // restored in finally, which keeps later tests unaffected.
        TimeZone.setDefault(TimeZone.getTimeZone("Europe/Paris"));
        try {
            // A normal day runs from its start to 86399 seconds later (1718402400 + 86399 =
            // 1718488799), and a time exactly at the start maps to itself.
            assertEquals(1718402400, MainActivity.startOfDay(1718454896));
            assertEquals(1718488799, MainActivity.endOfDay(1718454896));
            assertEquals(1718402400, MainActivity.startOfDay(1718402400));
            // 2024-03-31, the spring clock change: a 23-hour day
            assertEquals(1711839600, MainActivity.startOfDay(1711879200));
            // On this day the span is 1711922399 - 1711839600 = 82799 seconds, one hour short, so
            // the bounds cannot come from adding a fixed day length.
            assertEquals(1711922399, MainActivity.endOfDay(1711879200));
        } finally {
            TimeZone.setDefault(tz);
        }
    }
}
