/*
 * Lets the user pick a date window over the stored metering records, export the rows in that
 * window to a semicolon CSV, copy the whole database file, and import rows from CSV files found
 * under the app's external files folder. loadRange reads the earliest and latest Date values into
 * minValue and maxValue, and the two seek bars map their positions onto that span to set
 * minProgress and maxProgress. ExportTask reads those two bounds, and the import tasks call
 * loadRange and updateStats again when they finish. All three AsyncTasks count rows or lines on
 * the UI thread and share the single progressDialog field. They then do the file work in the
 * background and report through it.
 */
package fr.welvaro.ea_signal;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.pm.ActivityInfo;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteOpenHelper;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.android.material.snackbar.Snackbar;
import com.google.android.material.snackbar.SnackbarContentLayout;
import com.opencsv.CSVWriter;

import app.map.CsvImportClickListener;
import app.map.TcImportClickListener;
import app.map.ShareFileClickListener;
import app.map.MeteringDatabase;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.channels.FileChannel;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

public class Activity_Export extends AppCompatActivity {
    public String logTag = "[EA Signal] SignalValid ";

    public SeekBar minSeekBar, maxSeekBar;
    /**
     * minValue and maxValue hold the span found by loadRange; minProgress and maxProgress hold the
     * chosen bounds that the export query and the range label use.
     */
    public int maxValue, minValue, minProgress, maxProgress;
    public TextView recordsText, rangeText;
    public MeteringDatabase databaseHelper;
    public Button importCsvButton, importTowerButton;
    public FloatingActionButton saveButton;
    /**
     * Shared by ExportTask, ImportTowerTask and ImportCsvTask; each onPreExecute replaces it, so
     * only the latest task's dialog is reachable here.
     */
    public ProgressDialog progressDialog;


    // Quand l'activité est détruite (appuie sur back) !
    @Override
    public void finish() {
        super.finish();
        // The options-menu home action also exits through finish(), so every exit runs this
        // transition.
        overridePendingTransition(R.anim.slide_in_rignt, R.anim.slide_out_right);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        overridePendingTransition(R.anim.slide_in, R.anim.slide_out);
        setContentView(R.layout.activity_export);

        recordsText = (TextView) findViewById(R.id.textView2);
        rangeText = (TextView) findViewById(R.id.textView7);
        importTowerButton = findViewById(R.id.buttonImp1);
        importCsvButton = findViewById(R.id.buttonImp2);


        importTowerButton.setOnClickListener(new TcImportClickListener(this));
        importCsvButton.setOnClickListener(new CsvImportClickListener(this));


        saveButton = (FloatingActionButton) findViewById(R.id.fabSave);
        minSeekBar = (SeekBar) findViewById(R.id.curseurMin);
        maxSeekBar = (SeekBar) findViewById(R.id.curseurMax);

        setTitle(getResources().getString(R.string.nav_menu_export));

        // The helper stays open for the activity's lifetime and is closed in onDestroy.
        databaseHelper = new MeteringDatabase(this);

        if(getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setHomeButtonEnabled(true);
        }

        saveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The key passed here becomes part of the CSV file name, so two exports in the
                // same second share a name.
                new ExportTask(String.valueOf(MainActivity.currentTimeSeconds())).execute();
            }
        });

        minSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Maps the bar position onto the stored date span; the bar's max is maxValue, so
                // progress/maxValue is the fraction moved. Example: minValue 1000, maxValue 2000,
                // progress 1000 gives 1000 + 1000 × 0.5 = 1500. Progress 0 gives minValue and
                // progress maxValue gives maxValue.
                minProgress = (int)(minValue + ((maxValue - minValue) * (progress * 1.f/maxValue)));
                rangeText.setText(MainActivity.formatDateLong(minProgress)+" --> "+MainActivity.formatDateLong(maxProgress));

                // Only the bar being moved turns red; moving either bar back into order resets
                // both to white.
                if(maxProgress < minProgress) {
                    rangeText.setText(getResources().getString(R.string.generic_error)+" : Min > Max !");
                    minSeekBar.setBackgroundColor(Color.RED);
                } else {
                    minSeekBar.setBackgroundColor(Color.WHITE);
                    maxSeekBar.setBackgroundColor(Color.WHITE);
                }

                // The label and the Min > Max check above use the value before startOfDay is
                // applied; only the stored bound is adjusted.
                minProgress = MainActivity.startOfDay(minProgress);

                Log.d(logTag, new StringBuilder("seekMin=").append(minProgress).toString());

            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        });

        maxSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                maxProgress = (int)(minValue + ((maxValue - minValue) * (progress * 1.f/maxValue)));
                // Unlike the min bar, the bound passes through endOfDay before it is shown and
                // compared.
                maxProgress = MainActivity.endOfDay(maxProgress);
                rangeText.setText(MainActivity.formatDateLong(minProgress)+" --> "+MainActivity.formatDateLong(maxProgress));

                if(maxProgress < minProgress) {
                    rangeText.setText(getResources().getString(R.string.generic_error)+" : Min > Max !");
                    maxSeekBar.setBackgroundColor(Color.RED);
                } else {
                    minSeekBar.setBackgroundColor(Color.WHITE);
                    maxSeekBar.setBackgroundColor(Color.WHITE);
                }

            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        });
    }


    @Override
    public void onDestroy() {
        super.onDestroy();
        // A dialog left showing while the activity is destroyed would leak its window, so it is
        // dismissed first.
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }

        databaseHelper.close();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.export, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        if(item.getItemId() == android.R.id.home) {
            this.finish();
        }

        if(item.getItemId() == R.id.action_export) {
            try {
                // getExternalFilesDir returns null when shared storage is unavailable; the
                // canWrite call then throws and the catch below shows the error toast.
                File f = getExternalFilesDir(null);
                File sd = f;


                // If the folder cannot be written or the database file is absent, nothing is
                // copied and no message appears.
                if (sd.canWrite()) {
                    // Writes into the Exports folder. If it is missing, opening the stream throws
                    // and the catch below tells the user.
                    String backupDBPath = "/Exports/Export_" + MainActivity.currentTimeSeconds() + "_" + MainActivity.deviceModel + ".db";
                    // Copies the raw SQLite file, so the result is a full database, not only the
                    // selected date window.
                    File currentDB = Activity_Export.this.getDatabasePath("EA_Signal.db");
                    File backupDB = new File(sd, backupDBPath);

                    if (currentDB.exists()) {
                        // Both channels are closed even when opening the second or the copy fails.
                        try (FileChannel src = new FileInputStream(currentDB).getChannel();
                             FileChannel dst = new FileOutputStream(backupDB).getChannel()) {
                            dst.transferFrom(src, 0, src.size());
                        }
                        Toast.makeText(Activity_Export.this, "Données éxportées !", Toast.LENGTH_LONG).show();
                    }
                }

            } catch (Exception e) {
                e.printStackTrace();
                Toast.makeText(Activity_Export.this, getResources().getString(R.string.generic_error) + " : " + e.getMessage(), Toast.LENGTH_LONG).show();
            }
        }

        // Both menu branches fall through to the superclass, which receives every item, handled or
        // not.
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        // loadRange runs on every resume, so the bars are reset to the full span whenever the
        // screen comes back.
        saveButton.animate().rotationBy(360).setDuration(350).start();
        loadRange();
    }

    @Override
    public void onStart() {
        super.onStart();
        updateStats();
        // The screen stays in portrait while it is visible; onStop releases the lock.
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
    }

    @Override
    public void onStop() {
        super.onStop();
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
    }

    /**
     * Counts lines of a file given relative to the external files folder, the header included. It
     * returns -1 if the file cannot be opened or read. The import dialogs subtract one for the
     * header: a header plus 100 rows gives 101 lines and a max of 100.
     */
    public int countLines(String filename) {
        File f = Activity_Export.this.getExternalFilesDir(null);
        File filePath = new File(f, filename);

        try {
            int nbLigne = 0;
            BufferedReader br = new BufferedReader(new FileReader(filePath));
            while (br.readLine() != null) {
                nbLigne++;
            }

            Log.d("ligne count", String.valueOf(nbLigne));
            br.close();
            return nbLigne;
        }
        catch (IOException e) {
            return -1;
        }
    }

    /**
     * Runs one count query per line of text, for the total and for the 0G, 3G, 4G and 5G types. It
     * is called on start and again after each import.
     */
    public final void updateStats() {
        recordsText.setText(getResources().getString(R.string.nb_records)+" : "+databaseHelper.countRecords());
        recordsText.append(new StringBuilder("\n0G : ").append(databaseHelper.countByType("0G")).toString());
        recordsText.append(new StringBuilder("\n3G : ").append(databaseHelper.countByType("3G")).toString());
        recordsText.append(new StringBuilder("\n4G : ").append(databaseHelper.countByType("4G")).toString());
        recordsText.append(new StringBuilder("\n5G : ").append(databaseHelper.countByType("5G")).toString());
    }

    /**
     * Exports Metering rows whose Date lies between minProgress and maxProgress inclusive.
     * onPreExecute counts the rows on the UI thread and sizes the dialog. doInBackground writes
     * the CSV and advances the dialog per row. onPostExecute reports the count and offers sharing.
     */
    public class ExportTask extends AsyncTask<Void, Integer, Void> {
        public int exportedCount;
        public int totalRecords;
        public String exportKey;
        public String filename;
        /**
         * Points at the enclosing activity.
         */
        public Activity_Export activity = Activity_Export.this;

        public ExportTask(String key) {
            exportedCount = 0;
            exportKey = key;
        }

        @Override
        public Void doInBackground(Void... params) {
            Log.d(logTag, new StringBuilder("seekMin=").append(minProgress).append(", seekMax=").append(maxProgress).toString());
            // With zero matching rows no folder or file is created, and onPostExecute still
            // reports an export of 0 rows.
            if (totalRecords != 0) {
                File dir = new File(Activity_Export.this.getExternalFilesDir(null),"/Exports/");
                if(!dir.exists()) {
                    dir.mkdirs();
                }

                // Example name: key 1700000000 on model X gives Export_1700000000_X.csv inside the
                // Exports folder.
                filename = new StringBuilder("Export_").append(exportKey).append("_").append(MainActivity.deviceModel).append(".csv").toString();


                File file = new File(dir, filename);

                try {

                    file.createNewFile();
                    // The two '\0' arguments make opencsv write fields with no quote and no escape
                    // characters, so each value appears exactly as read, separated by ';'.
                    CSVWriter exportWriter = new CSVWriter(new FileWriter(file), ';', '\0', '\0', "\n");

                    SQLiteOpenHelper dh = databaseHelper;
                    // The bounds are copied once so the query sees one pair even if the fields
                    // change while the task runs.
                    int min = minProgress;
                    int max = maxProgress;
                    String query = "SELECT * FROM Metering WHERE Date >= " + min + " AND Date <= " + max;
                    Cursor curCSV = dh.getReadableDatabase().rawQuery(query, null);
                    // header without the first and the last two columns
                    exportWriter.writeNext(Arrays.copyOfRange(curCSV.getColumnNames(), 1, curCSV.getColumnNames().length - 2));


                    while (curCSV.moveToNext()) {

                        // get the field values
                        String[] values = new String[curCSV.getColumnNames().length];
                        for (int j = 0; j < curCSV.getColumnNames().length; j++) {
                            // REAL columns go through getDouble so they print in Java's double
                            // format; every other type, NULL included, comes from getString.
                            values[j] = curCSV.getType(j) == Cursor.FIELD_TYPE_FLOAT ? String.valueOf(curCSV.getDouble(j)) : curCSV.getString(j);

                        }

                        // write the value in the CSV file
                        exportWriter.writeNext(Arrays.copyOfRange(values, 1, values.length - 2));
                        // The count advances before it is published, so the dialog shows rows
                        // written so far; its max is the onPreExecute count, which matches when
                        // the table is unchanged in between.
                        publishProgress(++exportedCount);
                    }

                    exportWriter.close();
                    curCSV.close();
                } catch (IOException e) {
                    Log.e(logTag, new StringBuilder("Export CSV ").append(e.getMessage()).toString(), e);
                }

            }
            return null;
        }

        @Override
        public void onPreExecute() {
            SQLiteOpenHelper dh = databaseHelper;
            int min = minProgress;
            int max = maxProgress;
            // Uses the same inclusive Date bounds as the background query, so the dialog max
            // matches the number of rows that will be written.
            totalRecords = (int) DatabaseUtils.longForQuery(dh.getReadableDatabase(), "SELECT COUNT (*) FROM Metering WHERE Date" + " >= " + min + " AND Date <= " + max, null);
            progressDialog = new ProgressDialog(Activity_Export.this);
            progressDialog.setTitle(getResources().getString(R.string.export_progress_title));
            progressDialog.setMessage(getResources().getString(R.string.export_progress_text));
            progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
            progressDialog.setIndeterminate(false);
            progressDialog.setProgress(0);
            // The dialog cannot be cancelled, so it covers the screen until onPostExecute
            // dismisses it.
            progressDialog.setCancelable(false);
            progressDialog.setMax(totalRecords);
            progressDialog.show();
        }

        @Override
        public void onProgressUpdate(Integer... progress) {
            super.onProgressUpdate(progress);
            progressDialog.setProgress(progress[0]);
        }

        @Override
        public void onPostExecute(Void result) {
            super.onPostExecute(result);
            // If onDestroy has already dismissed the dialog, no snackbar is shown.
            if (progressDialog.isShowing()) {
                progressDialog.dismiss();

                Snackbar snackbar = Snackbar.make(findViewById(android.R.id.content),
                        exportedCount + " " + getResources().getString(R.string.acy_export_csv_snackp2), Snackbar.LENGTH_LONG);

                int snackbarActionColor = Color.parseColor("#c9003c");
                // Reaches the snackbar's action view through its first child, a
                // SnackbarContentLayout, to tint the action text.
                TextView snackbarActionView = ((SnackbarContentLayout) ((ViewGroup) snackbar.getView()).getChildAt(0)).getActionView();
                snackbarActionView.setTextColor(snackbarActionColor);

                // The listener receives this task, not the activity.
                ShareFileClickListener clickListener = new ShareFileClickListener(this);
                snackbar.setAction("Partager", clickListener);

                snackbar.show();
            }
        }
    }

    /**
     * Reads the earliest and latest rows ordered by Date and takes column index 1 of each as the
     * span. It then puts both bounds and both bars back to the full span.
     */
    public final void loadRange() {
        String query = "SELECT * FROM Metering ORDER BY Date ASC LIMIT 1";
        Cursor cursor = databaseHelper.getReadableDatabase().rawQuery(query, null);

        // LIMIT 1 makes the loop run at most once; on an empty table minValue keeps its earlier
        // value, 0 at first.
        if (cursor.getCount() > 0) while (cursor.moveToNext()) minValue = cursor.getInt(1);

        cursor.close();

        query = "SELECT * FROM Metering ORDER BY Date DESC LIMIT 1";
        cursor = databaseHelper.getReadableDatabase().rawQuery(query, null);

        if (cursor.getCount() > 0) while (cursor.moveToNext()) maxValue = cursor.getInt(1);

        cursor.close();

        // Setting the bars below can call the seek bar listeners, which recompute minProgress and
        // maxProgress from the new positions.
        minProgress = minValue;
        maxProgress = maxValue;
        // Both bars use maxValue as their max, which the fraction in the listeners divides by.
        minSeekBar.setMax(maxValue);
        minSeekBar.setProgress(0);
        maxSeekBar.setMax(maxValue);
        maxSeekBar.setProgress(maxValue);
    }

    /**
     * Imports a comma-separated file relative to the external files folder. The first line is
     * skipped, then LTE and UMTS rows with at least 39 fields are inserted as 4G and 3G records
     * stamped with the current time. Rows of any other network type, or with too few fields, are
     * skipped silently.
     */
    public class ImportTowerTask extends AsyncTask<Void, Integer, Void> {
        public int lineCount = 0;
        public int importedCount = 0;
        public long startTime = System.currentTimeMillis();
        public String filePath;

        public ImportTowerTask(String filePath) {
            this.filePath = filePath;
        }

        @Override
        public Void doInBackground(Void... params) {
            String line = "";
            File f = Activity_Export.this.getExternalFilesDir(null);
            File file = new File(f, filePath);

            try {
                FileInputStream fileIS = new FileInputStream(file.getAbsolutePath());

                BufferedReader br = new BufferedReader(new InputStreamReader(fileIS, StandardCharsets.UTF_8));

                try {
                    // Discards the header line; an empty file ends here with nothing imported.
                    br.readLine();
                    while ((line = br.readLine()) != null) {
                        String[] rowData = line.split(",");
                        // String.split drops trailing empty strings, so a row whose last fields
                        // are empty can fall below 39 and be skipped.
                        if (rowData.length >= 39) {
                            if (rowData[17].equals("LTE")) {
                                try {
                                    int mcc = Integer.parseInt(rowData[2]);

                                    int mntTCAsu = Integer.parseInt(rowData[3]);
                                    // Column 3 packs two values: the quotient by 256 becomes mnc
                                    // and the remainder becomes asu. Example: 5130 gives 5130/256
                                    // = 20 and 5130 − 5120 = 10. For negative input Java's
                                    // division truncates toward zero, so −300 gives −1 and −44.
                                    int mnc = mntTCAsu / 256;
                                    int asu = mntTCAsu - mnc * 256;

                                    int cid = Integer.parseInt(rowData[8]);
                                    double rsrp = Double.parseDouble(rowData[10]);
                                    double rsrq = Double.parseDouble(rowData[11]);
                                    int sig0 = Integer.parseInt(rowData[6]);
                                    int dbm = Integer.parseInt(rowData[38]);

                                    String ll = rowData[1];
                                    // A one-character column 1 is padded with a zero before
                                    // joining: "12" and "5" give "1205", while "12" and "34" give
                                    // "1234".
                                    if (ll.length() == 1) ll = rowData[0] + "0" + rowData[1];
                                    else ll = rowData[0] + rowData[1];

                                    // The timestamp is the time of import, not a value from the
                                    // file, so imported rows fall at the end of the date range.
                                    databaseHelper.insertMetering(MainActivity.currentTimeSeconds(), ll, "4G", mcc, mnc, asu, cid, rsrp, rsrq, dbm, sig0, 1, 1);

                                    importedCount++;
                                } catch (NumberFormatException ex) {
                                    Log.wtf(logTag, "catch NumberFormatException " + line);
                                }
                            } else if (rowData[17].equals("UMTS")) {
                                try {
                                    int mcc = Integer.parseInt(rowData[2]);
                                    int mnc = Integer.parseInt(rowData[3]);
                                    int lac = Integer.parseInt(rowData[8]);

                                    double rsrp = Double.parseDouble(rowData[10]);
                                    double rsrq = Double.parseDouble(rowData[11]);
                                    int sig0 = Integer.parseInt(rowData[6]);
                                    int dbm = Integer.parseInt(rowData[38]);

                                    String ll = rowData[1];
                                    if (ll.length() == 1) ll = rowData[0] + "0" + rowData[1];
                                    else ll = rowData[0] + rowData[1];

                                    databaseHelper.insertMetering(MainActivity.currentTimeSeconds(), ll, "3G", mcc, mnc, -1, lac, rsrp, rsrq, dbm, sig0, 1, 1);

                                    importedCount++;
                                } catch (NumberFormatException ex) {
                                    Log.wtf(logTag, "catch NumberFormatException " + line);
                                }
                            }
                        }
                        // Published after every line read, skipped ones included, but the value is
                        // the imported count; when rows are skipped the bar stops short of its
                        // max.
                        publishProgress(importedCount);
                    }
                    br.close();
                } catch (IOException e1) {
                    Log.wtf(logTag, "Erreur reading date on line " + line, e1);
                    e1.printStackTrace();
                }
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            }
            return null;
        }

        @Override
        public void onPreExecute() {
            // Counts lines on the UI thread before the background read starts; one is taken off
            // below for the header.
            lineCount = countLines(filePath);
            progressDialog = new ProgressDialog(Activity_Export.this);
            progressDialog.setTitle(getResources().getString(R.string.import_progress_title));
            progressDialog.setMessage("Import Tower Collector data");
            progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
            progressDialog.setIndeterminate(false);
            progressDialog.setProgress(0);
            progressDialog.setCancelable(false);
            progressDialog.setMax(lineCount - 1);
            progressDialog.show();
        }

        @Override
        public void onProgressUpdate(Integer... progress) {
            super.onProgressUpdate(progress);
            progressDialog.setProgress(progress[0]);
        }

        @Override
        public void onPostExecute(Void result) {

            super.onPostExecute(result);
            if (progressDialog.isShowing()) {
                progressDialog.dismiss();
                // Reloads the date span and the counts so the new rows appear in the bars and the
                // statistics.
                loadRange();
                updateStats();
                Snackbar.make(findViewById(android.R.id.content), getResources().getString(R.string.acy_export_csv_snackp1) + " " + importedCount + " " + getResources().getString(R.string.import_csv_snackp2), Snackbar.LENGTH_LONG).show();
            }
        }
    }

    /**
     * Imports a semicolon-separated file relative to the external files folder. The first line is
     * skipped, and each row with exactly 11 fields is inserted using its own time in column 0. A
     * row with a field that does not parse is logged and skipped.
     */
    public class ImportCsvTask extends AsyncTask<Void, Integer, Void> {
        public int lineCount = 0;
        public int importedCount = 0;
        public long startTime = System.currentTimeMillis();
        public String filePath;

        public ImportCsvTask(String filePath) {
            this.filePath = filePath;
        }

        @Override
        public Void doInBackground(Void... params) {
            String line = "";
            File f = Activity_Export.this.getExternalFilesDir(null);
            File file = new File(f, filePath);

            try {
                FileInputStream fileIS = new FileInputStream(file.getAbsolutePath());

                BufferedReader br = new BufferedReader(new InputStreamReader(fileIS, StandardCharsets.UTF_8));

                try {
                    br.readLine();

                    while ((line = br.readLine()) != null) {
                        String[] rowData = line.split(";");
                        // String.split drops trailing empty strings, so a row ending in empty
                        // fields has fewer than 11 parts and is skipped.
                        if (rowData.length == 11) {
                            try {
                                int time = Integer.parseInt(rowData[0]);
                                int lac = Integer.parseInt(rowData[3]);
                                int ci = Integer.parseInt(rowData[4]);
                                int cid = Integer.parseInt(rowData[5]);
                                int level = Integer.parseInt(rowData[6]);
                                double lat = Double.parseDouble(rowData[7]);
                                double lon = Double.parseDouble(rowData[8]);
                                int arfcn = Integer.parseInt(rowData[9]);
                                int psc = Integer.parseInt(rowData[10]);

                                // Columns 1 and 2 pass through as text and columns 3 to 10 as
                                // parsed numbers, in file order.
                                databaseHelper.insertMetering(time, rowData[1], rowData[2], lac, ci, cid, level, lat, lon, arfcn, psc, 1, 1);

                                importedCount++;
                            } catch (NumberFormatException ex) {
                                Log.wtf(logTag, "catch NumberFormatException " + line);
                            }
                        }
                        // As in the tower import, the published value is the imported count, not
                        // the number of lines read.
                        publishProgress(importedCount);
                    }
                    br.close();
                } catch (IOException e1) {
                    Log.wtf(logTag, "Erreur reading date on line " + line, e1);
                    e1.printStackTrace();
                }
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            }
            return null;
        }

        @Override
        public void onPreExecute() {
            lineCount = countLines(filePath);
            progressDialog = new ProgressDialog(Activity_Export.this);
            progressDialog.setTitle(getResources().getString(R.string.import_progress_title));
            progressDialog.setMessage(getResources().getString(R.string.import_progress_text));
            progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
            progressDialog.setIndeterminate(false);
            progressDialog.setProgress(0);
            progressDialog.setCancelable(false);
            progressDialog.setMax(lineCount - 1);
            progressDialog.show();
        }

        @Override
        public void onProgressUpdate(Integer... progress) {
            super.onProgressUpdate(progress);
            progressDialog.setProgress(progress[0]);
        }

        @Override
        public void onPostExecute(Void result) {

            super.onPostExecute(result);
            if (progressDialog.isShowing()) {
                progressDialog.dismiss();
                loadRange();
                updateStats();
                Snackbar.make(findViewById(android.R.id.content), getResources().getString(R.string.acy_export_csv_snackp1) + " " + importedCount + " " + getResources().getString(R.string.import_csv_snackp2), Snackbar.LENGTH_LONG).show();
            }
        }
    }

    /**
     * Shows one dialog level of a folder browser under the external files folder. rep is a path
     * relative to that folder, "/" for its root and ending in "/" below it. type "tc" sends a
     * chosen file to ImportTowerTask; any other value sends it to ImportCsvTask. Each step opens a
     * new dialog and closes the current one.
     */
    public void showFileChooser(final String rep, final String type) {
        final String path = Activity_Export.this.getExternalFilesDir(null) + rep;
        File[] files = new File(path).listFiles();
        if (files != null) {
            // listFiles returns null when the folder is missing or unreadable; the dialog then
            // shows only its first entry.
            Arrays.sort(files);
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        String t = getResources().getString(R.string.import_select_csv);
        builder.setTitle(t);

        final ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, R.layout.dialog_list);

        // The root shows an "<FAV> Exports" shortcut in place of ".."; other levels show ".." and
        // use rep as the title.
        if (!rep.equals("/")) {
            adapter.add("..");
            builder.setTitle(rep);
        } else {
            adapter.add("<FAV> Exports");
        }

        if (files != null) {
            for (File file : files) {
                // Only files ending in .csv are listed; folders get a "<DIR> " prefix so the click
                // handler can tell them apart.
                if (file.isFile())
                    if (file.getName().endsWith(".csv")) adapter.add(file.getName());

                if (file.isDirectory())
                    adapter.add(new StringBuilder("<DIR> ").append(file.getName()).toString());
            }
        }

        builder.setNegativeButton(getResources().getString(R.string.action_cancel), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });

        builder.setAdapter(adapter, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                String item = adapter.getItem(which);
                // Splitting on ">" gives two parts for "<DIR> name" and "<FAV> Exports", the
                // second being the folder name once trimmed.
                String[] choice = item.split(">");
                if (item.equals("..")) {
                    File f = new File(rep);
                    // File drops the trailing slash, so "/Exports/" has parent "/" and goes back
                    // to the root, while "/a/b/" has parent "/a" and gets its slash back as "/a/".
                    if (f.getParent().equals("/")) {
                        showFileChooser(f.getParent(), type);
                    } else {
                        showFileChooser(f.getParent() + "/", type);
                    }
                } else {
                    // Example: "<DIR> logs" at "/Exports/" opens "/Exports/logs/", and "<FAV>
                    // Exports" at the root opens "/Exports/".
                    if (choice.length == 2) {
                        String newPath = choice[1].trim();
                        showFileChooser(rep + newPath + "/", type);
                    } else {
                        // A plain entry is a .csv name, so rep + item is the file's path relative
                        // to the external files folder, as the import tasks expect.
                        if (type.equals("tc")) {
                            new ImportTowerTask(rep + item).execute();
                        } else {
                            new ImportCsvTask(rep + item).execute();
                        }
                    }
                }
                // The clicked dialog closes after any new dialog has been opened.
                dialog.dismiss();
            }
        });
        builder.show();
    }
}
