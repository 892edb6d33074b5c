/*
 * Robolectric tests of the compression screen, opened from the main activity's drawer over four
 * Metering rows written up front. One helper writes the rows and opens the screen with tasks
 * running in line. A text watcher on the progress label records the controls' state during the run
 * and checks that back is refused. Another helper confirms a run and checks that the screen
 * unlocks afterwards. Each test then reads the Metering table and the files under the external
 * files dir to check merging, rounding, backup and export.
 */
package fr.welvaro.ea_signal;

import static org.junit.Assert.*;

import android.content.DialogInterface;
import android.database.Cursor;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.widget.RadioButton;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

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
public class CompressScreenTest {
    Activity_Process p;
    /**
     * Filled once by the watcher on the first progress update; run sets it back to null before
     * each compression so every run is recorded.
     */
    String during;

    /** Cell 100: two rows ~11 m apart (weights 1 and 3) and one ~1.1 km away; cell 101 at the first spot. */
    void open() {
        MainActivity main = MainActivityTest.start(true).get();
        // Each row is {CI, level, latitude, weight}, written with date 1000 + i and a fixed
        // longitude, ARFCN and PSC.
        double[][] rows = {{100, -80, 48.85662, 1}, {100, -90, 48.85672, 3}, {100, -70, 48.86662, 1}, {101, -60, 48.85662, 1}};
        for (int i = 0; i < 4; i++)
            main.dbHelper.insertMetering(1000 + i, "20801", "4G", 7, (int) rows[i][0], 3, (int) rows[i][1], rows[i][2],
                    121.47371, 6300, 12, 0, (int) rows[i][3]);
        // Set after the inserts and before the screen opens, so the compression task runs its
        // background part inside execute().
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        main.navigationView.getMenu().performIdentifierAction(R.id.nav_compress, 0);
        // Builds Activity_Process from the intent the drawer item started, so it gets the same
        // extras as in the app.
        p = Robolectric.buildActivity(Activity_Process.class, Shadows.shadowOf(main).getNextStartedActivity()).setup().get();
        assertEquals("Records : 4", p.recordCountLabel.getText().toString());
        p.progressLabel2.addTextChangedListener(new TextWatcher() {
            public void beforeTextChanged(CharSequence s, int a, int b, int c) {}
            public void onTextChanged(CharSequence s, int a, int b, int c) {}
            public void afterTextChanged(Editable s) {
                // Only the first progress update is recorded; later updates would overwrite the
                // state seen early in the run.
                if (during != null) return;
                // The expected "false false false 4" means all three radios are disabled and the
                // button is INVISIBLE (View.INVISIBLE is 4) while the work runs.
                during = p.radioCompressLow.isEnabled() + " " + p.radioCompressHigh.isEnabled() + " " + p.radioSaveNo.isEnabled() + " "
                        + p.fabExport.getVisibility();
                // A back press during the run must show the wait toast and leave the activity not
                // finishing.
                p.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
                during += " " + ShadowToast.getTextOfLatestToast() + " " + p.isFinishing();
            }
        });
    }

    /** Presses the button, confirms, and checks the locked run and the unlocked end. */
    void run(boolean replace) {
        during = null;
        p.fabExport.performClick();
        AlertDialog d = (AlertDialog) ShadowDialog.getLatestDialog();
        // Only replace mode warns in its confirm dialog, so the message text tells the two modes
        // apart.
        assertEquals(replace, ((TextView) d.findViewById(android.R.id.message)).getText().toString().contains("Warning"));
        d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        // The run must have reached the progress label, or during stays null and this fails.
        assertEquals("false false false 4 Compression in progress, please wait false", during);
        assertTrue(p.radioCompressLow.isEnabled() && p.radioCompressHigh.isEnabled() && p.radioSaveNo.isEnabled());
        assertEquals(View.VISIBLE, p.fabExport.getVisibility());
        assertEquals("Records : 3", p.recordCountLabel.getText().toString());
        assertEquals("Done", p.messageLabel.getText().toString());
    }

    List<String> metering() {
        List<String> out = new ArrayList<>();
        // Reads Metering in ID order, with S2 last; the tests expect the merged weight in that
        // column.
        Cursor c = p.db.getReadableDatabase().rawQuery("SELECT Date, CI, Level, LAT, LON, S2 FROM Metering ORDER BY ID", null);
        while (c.moveToNext())
            out.add(c.getInt(0) + ";" + c.getInt(1) + ";" + c.getInt(2) + ";" + c.getDouble(3) + ";" + c.getDouble(4) + ";" + c.getInt(5));
        c.close();
        return out;
    }

    /**
     * The Backup and Exports folders live under the app's external files dir.
     */
    File dir(String name) {
        return new File(p.getExternalFilesDir(null), name);
    }

    @Test
    public void replaceModeBacksUpThenRewritesMeteringWithTheMergedRows() throws Exception {
        open();
        run(true);
        assertEquals("3/3  100 %", p.progressLabel2.getText().toString());
        assertTrue(p.progressBarExport.getProgress() > 0);
        assertEquals(p.progressBarExport.getProgress() + " %", p.progressLabel3.getText().toString());
        assertEquals(3, p.progressBar.getProgress());
        // The two cell 100 rows ~11 m apart merge into one row of weight 1 + 3 = 4. Its level is
        // (-80 × 1 + -90 × 3) / 4 = -87.5, stored as -87. The far cell 100 row and the cell 101
        // row stay apart, and coordinates are kept to four decimals.
        assertEquals(Arrays.asList("1001;100;-87;48.8566;121.4737;4", "1002;100;-70;48.8666;121.4737;1",
                "1003;101;-60;48.8566;121.4737;1"), metering());
        File[] backup = dir("Backup").listFiles();
        assertEquals(1, backup.length);
        List<String> lines = Files.readAllLines(backup[0].toPath());
        assertEquals(Arrays.asList("Date;Net;Type;LAC;CI;CID;Level;LAT;LON;ARFCN;PSC",
                "1000;20801;4G;7;100;3;-80;48.85662;121.47371;6300;12"), lines.subList(0, 2));
        // The backup holds the header and all four rows from before compression.
        assertEquals(5, lines.size());
        // Once the run is done, back closes the screen again.
        p.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertTrue(p.isFinishing());
    }

    @Test
    public void replaceModeKeepsMeteringWhenTheBackupCannotBeWritten() {
        open();
        // Removing the Backup folder makes the backup write fail. The rows must then stay as they
        // were, the error must show, and the controls must unlock with busy cleared.
        assertTrue(dir("Backup").delete());
        p.fabExport.performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals(4, metering().size());
        assertEquals("Records : 4", p.recordCountLabel.getText().toString());
        assertEquals(p.getString(R.string.acy_compress_backup_error), p.messageLabel.getText().toString());
        assertTrue(p.radioCompressLow.isEnabled() && !p.busy);
    }

    @Test
    public void exportModeWritesTheRoundedMergedRowsUnderTheOptionSuffix() throws Exception {
        open();
        // Export mode writes a CSV and leaves the Metering table and the Backup folder as they
        // were.
        p.radioSaveNo.performClick();
        // Each case is a file suffix, then the rounded position of the near rows and the far
        // latitude. For example, the 0005 option rounds to the nearest 0.0005, so 48.85662 becomes
        // 48.8565 and 121.47371 becomes 121.4735.
        String[][] cases = {{"001", "48.857;121.474", "48.867"}, {"0005", "48.8565;121.4735", "48.8665"},
                {"REAL", "48.8566;121.4737", "48.8666"}};
        RadioButton[] radios = {p.radioCompressHigh, p.radioCompressMid, p.radioCompressLow};
        for (int i = 0; i < 3; i++) {
            radios[i].performClick();
            run(false);
            final String suffix = "_" + cases[i][0] + ".csv";
            // Each option must write exactly one file named Compressed_, digits, then its own
            // suffix, so files from the earlier runs don't match.
            File[] f = dir("Exports").listFiles((d, n) -> n.matches("Compressed_\\d+" + suffix));
            assertEquals(1, f.length);
            String lon = cases[i][1].split(";")[1];
            assertEquals(Arrays.asList("Date;Net;Type;LAC;CI;CID;Level;LAT;LON;ARFCN;PSC",
                    "1001;20801;4G;7;100;3;-87;" + cases[i][1] + ";6300;12",
                    "1002;20801;4G;7;100;3;-70;" + cases[i][2] + ";" + lon + ";6300;12",
                    "1003;20801;4G;7;101;3;-60;" + cases[i][1] + ";6300;12"), Files.readAllLines(f[0].toPath()));
        }
        assertEquals(4, metering().size());
        assertEquals(0, dir("Backup").list().length);
    }
}
