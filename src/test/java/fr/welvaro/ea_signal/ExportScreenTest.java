/*
 * Robolectric tests of the export screen, opened from the main activity's drawer after rows are
 * written with local-time dates. They check the per-type counts and the date range bars. They also
 * check the CSV written by save, its share intent and the raw database copy. Import is driven
 * through the list dialogs of the file chooser, or by running the import tasks directly. Rows and
 * files are read back to compare with what was written.
 */
package fr.welvaro.ea_signal;

import static org.junit.Assert.*;

import android.app.ProgressDialog;
import android.content.Intent;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.ViewGroup;
import android.widget.ListAdapter;

import androidx.appcompat.app.AlertDialog;

import com.google.android.material.snackbar.SnackbarContentLayout;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class ExportScreenTest {
    Activity_Export ex;
    File root;

    /**
     * Returns epoch seconds in local time at half past the hour, day days after a fixed day; the
     * month is index 2 because Calendar months start at 0.
     */
    static int at(int day, int hour) {
        Calendar c = Calendar.getInstance();
        c.set(2024, 2, 10 + day, hour, 30, 0);
        return (int) (c.getTimeInMillis() / 1000);
    }

    /** Stores rows (date, type), then opens the export screen from the drawer; tasks run in line. */
    void open(Object... rows) {
        MainActivity main = MainActivityTest.start(true).get();
        // rows holds pairs of date and type. i steps by 2, so the row at pair k gets CI 100 + 2k
        // and level -90 - 2k.
        for (int i = 0; i < rows.length; i += 2)
            main.dbHelper.insertMetering((Integer) rows[i], "20801", (String) rows[i + 1], 7, 100 + i, 3, -90 - i, 48.85662, 2.35221, 6300, 12, 0, 1);
        // Set before the screen opens, so counting, export and import tasks run their background
        // part inside execute().
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        main.navigationView.getMenu().performIdentifierAction(R.id.nav_export, 0);
        ex = Robolectric.buildActivity(Activity_Export.class, Shadows.shadowOf(main).getNextStartedActivity()).setup().get();
        ShadowLooper.idleMainLooper();
        root = ex.getExternalFilesDir(null);
    }

    List<String> rows() {
        List<String> out = new ArrayList<>();
        Cursor c = ex.databaseHelper.getReadableDatabase().rawQuery(
                "SELECT Date,Net,Type,LAC,CI,CID,Level,LAT,LON,ARFCN,PSC FROM Metering ORDER BY Date, ID", null);
        while (c.moveToNext()) {
            String[] v = new String[11];
            // Columns 7 and 8 are read as doubles, so the coordinates print in Java's double form
            // whatever text SQLite holds.
            for (int j = 0; j < 11; j++) v[j] = j == 7 || j == 8 ? String.valueOf(c.getDouble(j)) : c.getString(j);
            out.add(String.join(";", v));
        }
        c.close();
        return out;
    }

    static List<String> items() {
        ListAdapter a = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().getAdapter();
        List<String> out = new ArrayList<>();
        for (int i = 0; i < a.getCount(); i++) out.add((String) a.getItem(i));
        return out;
    }

    static void pick(String item) {
        // indexOf gives -1 for a missing entry, so a wrong name clicks no real item instead of
        // failing here.
        int i = items().indexOf(item);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, i, i);
    }

    /** The snackbar shown last, once it has slid in. */
    SnackbarContentLayout snack() {
        // Idles one second for the slide-in, then takes the first child of the last view added to
        // the content frame.
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        ViewGroup c = ex.findViewById(android.R.id.content);
        return (SnackbarContentLayout) ((ViewGroup) c.getChildAt(c.getChildCount() - 1)).getChildAt(0);
    }

    /**
     * Lets the snackbar on screen time out, so that the next one shows at once: a snackbar queued
     * behind another is held only weakly, and a garbage collection can drop it.
     */
    @After
    public void letTheSnackbarTimeOut() {
        ShadowLooper.idleMainLooper(4, TimeUnit.SECONDS);
    }

    static void write(File f, String... lines) throws Exception {
        // Lines are joined with "\n" and the file gets no newline at the end.
        Files.write(f.toPath(), String.join("\n", lines).getBytes());
    }

    /**
     * Builds one comma-separated Tower Collector line of n fields that are all "0" except the ones
     * set. The import test expects the PLMN 20801 from fields 0 and 1, LAC from field 2, and the
     * cell from field 3. It also expects the level from field 8, the position from fields 10 and
     * 11, and the type from field 17.
     */
    static String tower(String type, String packed, int n) {
        String[] f = new String[n];
        Arrays.fill(f, "0");
        f[0] = "208"; f[1] = "1"; f[2] = "208"; f[3] = packed; f[6] = "-95"; f[8] = "4321"; f[10] = "-101.5"; f[11] = "-9.5"; f[17] = type;
        // Field 38, which becomes the ARFCN, exists only when the line has more than 38 fields.
        if (n > 38) f[38] = "-70";
        return String.join(",", f);
    }

    @Test
    public void showsCountsAndDateBarsAndSharesTheExportedCsv() throws Exception {
        // Rows of each type over three days, so both the per-type counts and the day range label
        // can be checked.
        open(at(0, 10), "0G", at(0, 12), "3G", at(1, 10), "4G", at(2, 9), "4G", at(2, 20), "5G");
        assertEquals("Records : 5\n0G : 1\n3G : 1\n4G : 2\n5G : 1", ex.recordsText.getText().toString());
        assertEquals("10.03.2024 --> 12.03.2024", ex.rangeText.getText().toString());
        // Setting max to 0 before raising min forces min above max; the label must show the error
        // and the min bar must turn red.
        ex.maxSeekBar.setProgress(0);
        ex.minSeekBar.setProgress(ex.minSeekBar.getMax());
        assertEquals("Error : Min > Max !", ex.rangeText.getText().toString());
        assertEquals(Color.RED, ((ColorDrawable) ex.minSeekBar.getBackground()).getColor());
        ex.minSeekBar.setProgress(0);
        ex.maxSeekBar.setProgress(ex.maxSeekBar.getMax());
        assertEquals(Color.WHITE, ((ColorDrawable) ex.minSeekBar.getBackground()).getColor());

        ex.findViewById(R.id.fabSave).performClick();
        ProgressDialog pd = (ProgressDialog) ShadowDialog.getLatestDialog();
        assertTrue(pd.isShowing());
        // The progress dialog's max is the number of rows to export, 5 here.
        assertEquals(5, pd.getMax());
        ShadowLooper.idleMainLooper();
        assertFalse(pd.isShowing());
        File[] out = new File(root, "Exports").listFiles();
        assertEquals(1, out.length);
        assertTrue(out[0].getName().matches("Export_\\d+_robolectric\\.csv"));
        List<String> lines = Files.readAllLines(out[0].toPath());
        assertEquals(Arrays.asList("Date;Net;Type;LAC;CI;CID;Level;LAT;LON;ARFCN;PSC",
                at(0, 10) + ";20801;0G;7;100;3;-90;48.85662;2.35221;6300;12"), lines.subList(0, 2));
        // The export file has the header plus one line per row, 5 rows in all.
        assertEquals(6, lines.size());
        assertEquals("5 records exported", snack().getMessageView().getText().toString());
        snack().getActionView().performClick();
        // The snackbar action starts a chooser, and the ACTION_SEND intent inside it shares the
        // file through the app's content provider.
        Intent send = Shadows.shadowOf(ex).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("content://fr.welvaro.ea_signal.provider/exports/" + out[0].getName(),
                send.getParcelableExtra(Intent.EXTRA_STREAM).toString());
    }

    @Test
    public void importButtonsBrowseTheFilesAndImportEachLayout() throws Exception {
        open(at(0, 10), "4G");
        // A file in the own CSV layout with one 3G row on the next day.
        write(new File(root, "own.csv"), "h", at(1, 10) + ";20810;3G;5;6;7;-80;45.1;5.2;10;20");
        write(new File(root, "notes.txt"), "x");
        new File(root, "tc").mkdir();
        write(new File(root, "tc/towers.csv"), "h", tower("LTE", "2580", 39), tower("UMTS", "10", 39));

        ex.findViewById(R.id.buttonImp2).performClick();
        // The chooser lists the Exports favourite first, then folders and .csv files by name;
        // notes.txt isn't listed.
        assertEquals("[<FAV> Exports, <DIR> Backup, <DIR> Exports, <DIR> Snapshots, own.csv, <DIR> tc]", items().toString());
        pick("own.csv");
        ProgressDialog pd = (ProgressDialog) ShadowDialog.getLatestDialog();
        assertEquals(1, pd.getMax());
        ShadowLooper.idleMainLooper();
        assertFalse(pd.isShowing());
        assertEquals("Done: 1 records imported", snack().getMessageView().getText().toString());
        assertEquals("Records : 2\n0G : 0\n3G : 1\n4G : 1\n5G : 0", ex.recordsText.getText().toString());
        assertEquals("10.03.2024 --> 11.03.2024", ex.rangeText.getText().toString());

        letTheSnackbarTimeOut();
        ex.findViewById(R.id.buttonImp1).performClick();
        pick("<FAV> Exports");
        // The Exports folder is still empty, so only ".." is shown; picking it goes back up to the
        // root.
        assertEquals("[..]", items().toString());
        pick("..");
        pick("<DIR> tc");
        assertEquals("[.., towers.csv]", items().toString());
        pick("towers.csv");
        ShadowLooper.idleMainLooper();
        // The tower file has one LTE line and one UMTS line, so 3G and 4G both gain one row.
        assertEquals("Done: 2 records imported", snack().getMessageView().getText().toString());
        assertEquals("Records : 4\n0G : 0\n3G : 2\n4G : 2\n5G : 0", ex.recordsText.getText().toString());
    }

    @Test
    public void badLinesAreSkippedUncountedAndTheTowerLayoutIsUnpacked() throws Exception {
        open();
        // Only the first line is valid. The others have 10 fields, an empty eleventh field, a
        // non-numeric LAC, a fractional level and 12 fields, and each is dropped without being
        // counted.
        write(new File(root, "own.csv"), "h", "1;20801;4G;1;2;3;-80;45.1;5.2;10;20",
                "2;20801;4G;1;2;3;-80;45.1;5.2;10", "3;20801;4G;1;2;3;-80;45.1;5.2;10;", "4;20801;4G;x;2;3;-80;45.1;5.2;10;20",
                "5;20801;4G;1;2;3;-80.5;45.1;5.2;10;20", "6;20801;4G;1;2;3;-80;45.1;5.2;10;20;9");
        ex.new ImportCsvTask("/own.csv").execute();
        ShadowLooper.idleMainLooper();
        assertEquals("Done: 1 records imported", snack().getMessageView().getText().toString());
        assertEquals(Arrays.asList("1;20801;4G;1;2;3;-80;45.1;5.2;10;20"), rows());

        letTheSnackbarTimeOut();
        ex.databaseHelper.clearTable("Metering");
        // Only the 40-field LTE line and the 39-field UMTS line import. GSM, a 38-field line, a
        // non-numeric cell and a fractional cell are dropped.
        write(new File(root, "tc.csv"), "h", tower("LTE", "2580", 40), tower("UMTS", "10", 39), tower("GSM", "10", 39),
                tower("LTE", "2580", 38), tower("LTE", "x", 39), tower("UMTS", "2.5", 39));
        ex.new ImportTowerTask("/tc.csv").execute();
        ShadowLooper.idleMainLooper();
        assertEquals("Done: 2 records imported", snack().getMessageView().getText().toString());
        // The date, nine or more digits, is blanked because the tower file doesn't fix it. For 4G
        // the packed cell 2580 is 10 × 256 + 20, so CI is 10 and CID is 20. A UMTS cell keeps 10
        // as CI with CID -1.
        assertEquals("[;20801;4G;208;10;20;4321;-101.5;-9.5;-70;-95, ;20801;3G;208;10;-1;4321;-101.5;-9.5;-70;-95]",
                rows().toString().replaceAll("\\d{9,};", ";"));
    }

    @Test
    public void aRangeKeepsWholeDaysAndItsExportImportsBackTheSameRows() throws Exception {
        // Rows fall at the end of day 0, at both ends of day 1 and in the morning of day 2.
        open(at(0, 20), "4G", at(1, 0), "3G", at(1, 23), "4G", at(2, 9), "5G");
        List<String> all = rows();
        long min = at(0, 20), max = at(2, 9);
        int noon = (int) ((at(1, 12) - min) * max / (max - min));
        // Both bars are set to the same point within day 1; the export must keep all of day 1 and
        // nothing from day 0 or day 2.
        ex.maxSeekBar.setProgress(noon);
        ex.minSeekBar.setProgress(noon);
        ex.saveButton.performClick();
        ShadowLooper.idleMainLooper();
        String name = new File(root, "Exports").list()[0];
        assertEquals(all.subList(1, 3), Files.readAllLines(new File(root, "Exports/" + name).toPath()).subList(1, 3));

        letTheSnackbarTimeOut();
        ex.databaseHelper.clearTable("Metering");
        ex.new ImportCsvTask("/Exports/" + name).execute();
        ShadowLooper.idleMainLooper();
        // Importing the file into the cleared table must give back the same two rows, field for
        // field.
        assertEquals(all.subList(1, 3), rows());
    }

    @Test
    public void menuCopiesTheRawDatabaseIntoExports() {
        open(at(0, 10), "4G");
        Shadows.shadowOf(ex).clickMenuItem(R.id.action_export);
        assertEquals("Données éxportées !", ShadowToast.getTextOfLatestToast());
        File[] f = new File(root, "Exports").listFiles();
        assertTrue(f[0].getName().matches("Export_\\d+_robolectric\\.db"));
        // The copy is a real SQLite file: opened read-only, it has the one Metering row.
        assertEquals(1, DatabaseUtils.queryNumEntries(SQLiteDatabase.openDatabase(f[0].getPath(), null, SQLiteDatabase.OPEN_READONLY), "Metering"));
    }
}
