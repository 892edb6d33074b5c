/*
 * Robolectric tests that drive the map tab of the main activity end to end. Each test first writes
 * Metering rows straight into the database and then opens the map. It then reads the result back
 * from the marker overlays, the status texts and the activity title. Panning, zooming, menu
 * dialogs, seek bars and broadcasts are driven through the real views. The looper clock is moved
 * forward by hand, so that delayed reloads and periodic refreshes run at known moments.
 */
package app.map;

import static android.content.DialogInterface.BUTTON_NEGATIVE;
import static android.content.DialogInterface.BUTTON_POSITIVE;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.shadows.ShadowLooper.idleMainLooper;

import android.app.ActivityManager;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;

import androidx.appcompat.app.AlertDialog;

import fr.welvaro.ea_signal.BroadcastReceiver_Update;
import fr.welvaro.ea_signal.MainActivity;
import fr.welvaro.ea_signal.MainActivityTest;
import fr.welvaro.ea_signal.R;
import fr.welvaro.ea_signal.Service_Radio;

import java.util.Collections;
import java.util.stream.Collectors;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.osmdroid.util.GeoPoint;
import org.osmdroid.views.overlay.Marker;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MapFragmentTest {
    /**
     * Rows are moved by whole degrees of latitude, so a pan to LAT + 1 puts the rows at LAT out of
     * view.
     */
    static final double LAT = 48.85, LON = 2.35;
    static final int DAY = 1699963200; // 14.11.2023 12:00 UTC
    final Application app = RuntimeEnvironment.getApplication();
    MainActivity activity;
    MapFragment map;

    @Before
    public void setUp() {
        // MeteringLoadTask runs its background part at execute(), onPostExecute on the next idle.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        // followGps is static, and the status test turns it off through rotateFab, so every test
        // sets it back to true.
        MainActivity.followGps = true;
    }

    /**
     * Writes one Metering row with the PLMN, the longitude and the other fields fixed;
     * try-with-resources closes this extra database handle before the map opens its own.
     */
    void row(int date, String type, int lac, int ci, int level, double lat, int arfcn) {
        try (MeteringDatabase db = new MeteringDatabase(app)) {
            db.insertMetering(date, "20801", type, lac, ci, 1, level, lat, LON, arfcn, 0, 0, 1);
        }
    }

    /**
     * Starts the main activity, selects tab index 1 and idles the looper so the fragment is shown
     * and its first load has run before any assert.
     */
    void openMap() {
        activity = MainActivityTest.start(true).get();
        MainActivity.tabLayout.getTabAt(1).select();
        idleMainLooper();
        map = (MapFragment) MainActivityTest.shownFragment(activity);
    }

    /** Levels of the markers on the map, sorted. */
    String shown() {
        return map.mapView.getOverlays().stream().filter(o -> o instanceof Marker)
                .map(o -> String.valueOf(((Marker) o).getTitle()).replaceAll(".* (-\\d+) dBm", "$1"))
                .sorted().collect(Collectors.joining(" "));
    }

    /**
     * The cast assumes the item opens an AlertDialog; for action_range the caller ignores whatever
     * dialog was shown last.
     */
    AlertDialog menu(int id) {
        shadowOf(activity).clickMenuItem(id);
        idleMainLooper();
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    void click(AlertDialog dialog, int button) {
        dialog.getButton(button).performClick();
        idleMainLooper();
    }

    /**
     * Moves the main looper clock by ms and runs the delayed tasks that fall due, unlike
     * idleMainLooper, which runs only what is due now.
     */
    void idle(long ms) {
        shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(ms));
    }

    double lat() {
        return map.mapView.getMapCenter().getLatitude();
    }

    /**
     * Sends a lone ACTION_UP at (10, 10) as the end of a gesture; the tests rely on this to make
     * the fragment check its viewport and zoom after a setCenter or setZoom.
     */
    void release() {
        map.mapView.dispatchTouchEvent(MotionEvent.obtain(0, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, 10, 10, 0));
        idleMainLooper();
    }

    /**
     * Three rows are written, and the 4G row at LAT + 1 is the only one away from the last record.
     * The first view must show only the two rows at LAT, and "2 points" counts loaded rows only.
     * The later 5G broadcast adds a live marker without changing that count.
     */
    @Test
    public void mapCentresOnTheLastRecordAndReloadsOnPanAndAddsLiveMarkers() {
        row(DAY, "4G", 77, 1234, -100, LAT + 1, 2500);
        row(DAY, "4G", 77, 1234, -101, LAT, 2500);
        row(DAY, "3G", 77, 555, -80, LAT, 3000);
        openMap();
        assertEquals(LAT, lat(), 0.001);
        assertEquals("-101 -80", shown());
        assertEquals("2 points", map.resultText.getText() + "");
        assertEquals(View.GONE, map.rotateFab.getVisibility());

        // Panning to LAT + 1 and releasing reloads for the new viewport, so only the -100 row
        // stays.
        map.mapView.getController().setCenter(new GeoPoint(LAT + 1, LON));
        release();
        assertEquals("-100", shown());

        app.sendBroadcast(new Intent(app, BroadcastReceiver_Update.class).putExtra("nType", "5G")
                .putExtra("level", -95).putExtra("lat", LAT + 1).putExtra("lon", LON));
        idleMainLooper();
        assertEquals("-100 -95", shown());
        assertEquals("2 points", map.resultText.getText() + "");
    }

    @Test
    public void statusShowsTheCellAndFollowGpsButtonTogglesFollowing() {
        // Registering Service_Radio as a running service, plus its static fields, is what lets the
        // fragment show the live status.
        ActivityManager.RunningServiceInfo info = new ActivityManager.RunningServiceInfo();
        info.service = new ComponentName(app, Service_Radio.class);
        shadowOf(app.getSystemService(ActivityManager.class)).setServices(Collections.singletonList(info));
        Service_Radio.plmn = "20801";
        Service_Radio.networkType = 4;
        Service_Radio.cellId = 2560005;
        Service_Radio.signalLevel = -95;
        Service_Radio.latitude = 45.0;
        Service_Radio.longitude = 3.0;
        row(DAY, "4G", 77, 1234, -100, LAT, 2500);
        openMap();
        idle(1500);
        // Cell 2560005 is 10000 × 256 + 5, so it is shown as 10000:5; after 1500 ms the periodic
        // refresh has also moved the centre to the service position 45.0.
        assertEquals("4G  10000:5  -95 dBm", map.displayText.getText() + "");
        assertEquals(45.0, lat(), 0.001);

        // With following turned off, a later GPS move to 46.0 and a refresh must leave the centre
        // at 45.0.
        map.rotateFab.performClick();
        assertFalse(MainActivity.followGps);
        Service_Radio.latitude = 46.0;
        idle(1500);
        assertEquals(45.0, lat(), 0.001);
    }

    /**
     * The negative button searches by LAC and the positive button by eNB. A search loads only the
     * matching rows and centres on the last one written. For LAC 77 that is the 3G row at LAT, and
     * for 1234 it is the LAC 88 row at LAT + 1.
     */
    @Test
    public void searchByEnbOrLacLoadsOnlyThatCellAndRejectsNonNumbers() {
        row(DAY, "4G", 77, 1234, -100, LAT + 2, 2500);
        row(DAY, "4G", 88, 1234, -101, LAT + 1, 2500);
        row(DAY, "3G", 77, 555, -80, LAT, 3000);
        row(DAY, "4G", 99, 999, -102, LAT, 2500);
        openMap();
        search("77", BUTTON_NEGATIVE);
        assertEquals("LAC 77", activity.getTitle().toString());
        assertEquals("-100 -80", shown());
        assertEquals(LAT, lat(), 0.001);

        search("1234", BUTTON_POSITIVE);
        assertEquals("eNB 1234", activity.getTitle().toString());
        assertEquals("-100 -101", shown());
        assertEquals(LAT + 1, lat(), 0.001);

        // Non-numeric text, and empty text, only raises a toast for the matching button; the title
        // and markers still show the eNB 1234 search.
        search("abc", BUTTON_POSITIVE);
        assertEquals(app.getString(R.string.map_src_enb_toast), ShadowToast.getTextOfLatestToast());
        search("", BUTTON_NEGATIVE);
        assertEquals(app.getString(R.string.map_src_tac_toast), ShadowToast.getTextOfLatestToast());
        assertEquals("eNB 1234", activity.getTitle().toString());
    }

    void search(String text, int button) {
        AlertDialog dialog = menu(R.id.action_search);
        ((EditText) dialog.findViewById(R.id.editText)).setText(text);
        click(dialog, button);
    }

    /**
     * Rows fall on DAY, DAY + 5 days and DAY + 10 days. The first assert checks that the range
     * label spans the first and the last date.
     */
    @Test
    public void dateRangeBarsReloadAfterThePauseAndRefuseMinAboveMax() {
        row(DAY, "4G", 77, 1, -100, LAT, 2500);
        row(DAY + 5 * 86400, "4G", 77, 2, -101, LAT, 2500);
        row(DAY + 10 * 86400, "4G", 77, 3, -102, LAT, 2500);
        openMap();
        menu(R.id.action_range);
        assertEquals(View.VISIBLE, map.minSeekBar.getVisibility());
        assertEquals(View.VISIBLE, map.maxSeekBar.getVisibility());
        assertEquals(MainActivity.formatDateShort(DAY) + " --> " + MainActivity.formatDateShort(DAY + 10 * 86400),
                map.displayText.getText() + "");

        // At half the bar the range ends near DAY + 5 days. The reload waits: it hasn't happened
        // after 900 ms and has after 1100 ms, and it then drops only the DAY + 10 days row.
        map.maxSeekBar.setProgress(map.maxSeekBar.getMax() / 2);
        idle(900);
        assertEquals("-100 -101 -102", shown());
        idle(200);
        assertEquals("-100 -101", shown());

        // Kept so that the later assertSame can prove no new load task was started.
        MapFragment.MeteringLoadTask last = map.loadTask;
        // Moving min to its end puts it above max, so the label shows the error and, even after
        // 2000 ms, no reload runs and the markers stay.
        map.minSeekBar.setProgress(map.minSeekBar.getMax());
        assertEquals(app.getString(R.string.generic_error) + " : Min > Max !", map.displayText.getText() + "");
        idle(2000);
        assertSame(last, map.loadTask);
        assertEquals("-100 -101", shown());
    }

    @Test
    public void layersShowOnlyTheChosenTypeAndBandListsAndRefreshShowsAllAgain() {
        // Each pair is a generation and an ARFCN, and row i gets level -61 - i, so every level
        // names one row. The 4G row at ARFCN 5000 has band index 0 and belongs to no group.
        int[][] rows = {{3, 3000}, {3, 10700}, {4, 2500}, {4, 1300}, {4, 100}, {5, 2500}, {5, 1300}, {5, 100}, {4, 5000}};
        for (int i = 0; i < rows.length; i++) row(DAY, rows[i][0] + "G", 77, 1, -61 - i, LAT, rows[i][1]);
        openMap();
        assertEquals("-61 -62 -63 -64 -65 -66 -67 -68 -69", shown());
        // boxes in layer order: 3G, 4G, 5G, band groups 1, 2, 3
        int[] boxes = {R.id.checkBox1, R.id.checkBox2, R.id.checkBox6, R.id.checkBox3, R.id.checkBox4, R.id.checkBox5};
        // Each case is six checkbox flags in the order of boxes, then the levels expected. For
        // example, "001010" keeps only 5G rows in group 2, which leaves -67 at ARFCN 1300, band
        // index 2.
        String[][] cases = {{"100100", "-61"}, {"100001", "-62"}, {"100010", ""}, {"010111", "-63 -64 -65"},
                {"001010", "-67"}, {"011001", "-65 -68"}, {"111100", "-61 -63 -66"}};
        for (String[] c : cases) {
            AlertDialog dialog = menu(R.id.action_layers);
            for (int b = 0; b < 6; b++) ((CheckBox) dialog.findViewById(boxes[b])).setChecked(c[0].charAt(b) == '1');
            click(dialog, BUTTON_POSITIVE);
            assertEquals(c[0], c[1], shown());
            // The points label must match the marker count, including "0 points" when a case, such
            // as "100010", shows nothing.
            int count = c[1].isEmpty() ? 0 : c[1].split(" ").length;
            assertEquals(count + " points", map.resultText.getText() + "");
        }
        // The refresh button drops the layer filter and shows all nine rows again.
        map.refreshFab.performClick();
        idleMainLooper();
        assertEquals("-61 -62 -63 -64 -65 -66 -67 -68 -69", shown());
    }

    /**
     * Delete on the map page must empty the table, the overlays and the count and show the deleted
     * toast. The same menu item on the monitor page must empty the table through that page's
     * store.
     */
    @Test
    public void deleteOnMapAndMonitorPagesEmptiesMetering() {
        row(DAY, "4G", 77, 1, -100, LAT, 2500);
        openMap();
        click(menu(R.id.action_delete), BUTTON_POSITIVE);
        assertEquals(0, map.dbHelper.countRecords());
        assertTrue(map.mapView.getOverlays().isEmpty());
        assertEquals("0 points", map.resultText.getText() + "");
        assertEquals(app.getString(R.string.toast_data_deleted), ShadowToast.getTextOfLatestToast());

        row(DAY, "4G", 77, 1, -100, LAT, 2500);
        MainActivity.tabLayout.getTabAt(0).select();
        idleMainLooper();
        SignalFragment monitor = (SignalFragment) MainActivityTest.shownFragment(activity);
        // The monitor delete must show exactly one new toast, so the count is taken just before
        // it.
        int toasts = ShadowToast.shownToastCount();
        click(menu(R.id.action_delete), BUTTON_POSITIVE);
        assertEquals(0, monitor.store.countRecords());
        assertEquals(app.getString(R.string.nb_records) + " : 0", monitor.recordsText.getText() + "");
        assertEquals(toasts + 1, ShadowToast.shownToastCount());
    }

    /**
     * Each table holds {level, icon level}, with every bucket tested at both of its edges. Levels
     * beyond the first and last buckets (-44 and -125 for 4G and 5G, -44 and -112 for 3G) fall to
     * the default icon, icon level 0.
     */
    @Test
    public void levelBucketsPickTheIconAtTheirEdges() {
        // {level, icon level (0 = default)} for 4G and 5G, then for 3G
        int[][] lte = {{-44, 0}, {-45, 4}, {-89, 4}, {-90, 3}, {-107, 3}, {-108, 2}, {-117, 2}, {-118, 1}, {-124, 1}, {-125, 0}};
        int[][] umts = {{-44, 0}, {-45, 4}, {-77, 4}, {-78, 3}, {-94, 3}, {-95, 2}, {-104, 2}, {-105, 1}, {-111, 1}, {-112, 0}};
        for (int[] l : lte) {
            row(DAY, "4G", 77, 1, l[0], LAT, 2500);
            row(DAY, "5G", 77, 1, l[0], LAT, 2500);
        }
        for (int[] l : umts) row(DAY, "3G", 77, 1, l[0], LAT, 3000);
        openMap();
        int checked = 0;
        for (Object o : map.mapView.getOverlays()) {
            if (!(o instanceof Marker)) continue;
            Marker m = (Marker) o;
            // Titles that start with "4G+5G" use the 5G table; otherwise the generation is the
            // title's first character.
            String gen = m.getTitle().startsWith("4G+5G") ? "5" : m.getTitle().substring(0, 1);
            int level = Integer.parseInt(m.getTitle().replaceAll(".* (-\\d+) dBm", "$1"));
            for (int[] l : gen.equals("3") ? umts : lte) {
                if (l[0] != level) continue;
                // The icon name is m_niv, then the generation, then the icon level, for example
                // m_niv43 for a 4G row at -90; icon level 0 uses m_niv0.
                String name = l[1] == 0 ? "m_niv0" : "m_niv" + gen + l[1];
                assertEquals(m.getTitle(), app.getResources().getIdentifier(name, "drawable", app.getPackageName()),
                        shadowOf(m.getIcon()).getCreatedFromResId());
                checked++;
            }
        }
        // 10 rows each for 4G, 5G and 3G, and each level appears once per table, so every row must
        // match exactly once.
        assertEquals(30, checked);
    }

    @Test
    public void bandIndexAtRangeEdges() {
        // Pairs of EARFCN and expected band index taken at both ends of each range; for example
        // 599 gives 3, 600 gives 2 and 4950 gives 0.
        int[] edges = {0, 0, 1, 3, 599, 3, 600, 2, 1199, 2, 1200, 2, 1949, 2, 1950, 3, 2399, 3, 2400, 1, 2749, 1,
                2750, 3, 3449, 3, 3450, 1, 3799, 1, 3800, 2, 4149, 2, 4150, 3, 4749, 3, 4750, 2, 4949, 2, 4950, 0,
                5009, 0, 5010, 1, 6449, 1, 6450, 2, 6599, 2, 6600, 0, 9209, 0, 9210, 1, 9799, 1, 9800, 0,
                68585, 0, 68586, 1, 68935, 1, 68936, 0, 69035, 0, 69036, 2, 69465, 2, 69466, 0};
        MapFragment fragment = new MapFragment();
        for (int i = 0; i < edges.length; i += 2)
            assertEquals("EARFCN " + edges[i], edges[i + 1], fragment.getBandIndex(edges[i]));
    }

    /**
     * Both rows are in one spot and differ only in level, so the rows that are drawn show which
     * rows a tier keeps.
     */
    @Test
    public void zoomTierChangesReloadButZoom16point5StaysTier1() {
        row(DAY, "4G", 77, 1, -100, LAT, 2500);
        row(DAY, "4G", 77, 1, -101, LAT, 2500);
        openMap();
        assertEquals(1, map.zoomTier);
        MapFragment.MeteringLoadTask first = map.loadTask;
        // Zoom 16.5 stays in tier 1, so no reload starts and loadTask is the same object.
        map.mapView.getController().setZoom(16.5);
        release();
        assertSame(first, map.loadTask);

        // Zoom 14.4 drops to tier 0. Only the row with the odd ID, level -100, is drawn, with the
        // small icon s_niv43 because -100 is in the -107 to -90 bucket.
        map.mapView.getController().setZoom(14.4);
        release();
        assertEquals(0, map.zoomTier);
        // tier 0 draws the small icons and skips rows of even ID
        assertEquals("-100", shown());
        assertEquals(R.drawable.s_niv43, shadowOf(((Marker) map.mapView.getOverlays().get(0)).getIcon()).getCreatedFromResId());

        // Zoom 16.6 moves up to tier 2, which draws both rows again.
        map.mapView.getController().setZoom(16.6);
        release();
        assertEquals(2, map.zoomTier);
        assertEquals("-100 -101", shown());
    }
}
