/*
 * Reduces the Metering table of signal measurements by merging nearby readings of the same cell
 * into the B_CMP table, then either writes the result back into Metering after a CSV backup or
 * exports it to a CSV file. Two radio groups set the shared flags rawMode, roundCoarse and
 * saveInternal, which the export button's dialog and the inner CompressTask read. The busy and
 * running flags, also shared with the task, block leaving the screen and reopening the dialog
 * while work is under way. The task works on a background thread and sends every label and
 * progress change through runOnUiThread with helper runnables.
 */
package fr.welvaro.ea_signal;

import android.content.ContentValues;
import android.content.pm.ActivityInfo;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.opencsv.CSVWriter;

import app.map.CompressConfirmListener;
import app.map.CompressDoneRunnable;
import app.map.CompressFinishTask;
import app.map.CompressInitRunnable;
import app.map.CompressProgressRunnable;
import app.map.CompressStartRunnable;
import app.map.CompressStatusRunnable;
import app.map.DecompressProgressRunnable;
import app.map.MeteringDatabase;
import app.map.ActivityProgressUpdater;
import app.map.ProgressInitTask;
import app.map.ProgressUpdateTask;
import app.map.RecordProgressRunnable;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;

public class Activity_Process extends AppCompatActivity {

	public String logTag = "[EA Signal] Activity_RData";

	/**
	 * Opened in onCreate and closed in onDestroy; the task reads and writes Metering and B_CMP
	 * through it.
	 */
	public MeteringDatabase db;

	/**
	 * Metering row count read in onResume; shown in the label, passed to CompressInitRunnable and
	 * shown again after a failed backup.
	 */
	public int recordCount;
	/**
	 * Set by CompressTask for the length of its work; while true, the back key and the home arrow
	 * show a warning toast instead of closing.
	 */
	public boolean busy = false;

	public FloatingActionButton fabExport;
	/**
	 * True keeps measured positions; when false, roundCoarse picks the rounding step. The first
	 * radio group sets both.
	 */
	public boolean rawMode = true;
	public boolean roundCoarse = true;		// T : 0,0005	F : 0,001
	/**
	 * True means the merged rows replace Metering after a CSV backup; false leaves Metering alone
	 * and exports B_CMP instead.
	 */
	public boolean saveInternal = true;
	/**
	 * Decides whether the export button opens its dialog and whether onResume resets the radios;
	 * CompressTask clears it when it ends.
	 */
	public boolean running = false;

	public TextView recordCountLabel;
	public TextView messageLabel;
	public TextView progressLabel;
	public TextView progressLabel2;
	public TextView progressLabel3;

	public RadioButton radioCompressLow;
	public RadioButton radioCompressMid;
	public RadioButton radioCompressHigh;
	public RadioButton radioSaveYes;
	public RadioButton radioSaveNo;
	public ProgressBar progressBar;
	public ProgressBar progressBarExport;

	/**
	 * Number of Metering rows in the current run that were inserted into B_CMP as new entries
	 * rather than merged.
	 */
	public int skippedCount;
	/**
	 * Start time in milliseconds, used only to log how long a run took.
	 */
	public long startedAt;

	/**
	 * Handles only the back key's down event, which it consumes whether it shows the toast or
	 * closes; the up event and every other key return false from here.
	 */
	@Override
	public boolean dispatchKeyEvent(KeyEvent kEvent) {

		int action = kEvent.getAction();
		int keyCode = kEvent.getKeyCode();
		switch (keyCode) {
		case KeyEvent.KEYCODE_BACK:
			if (action == KeyEvent.ACTION_DOWN) {
				if (busy) {
					Toast toast = Toast.makeText(this, getResources().getString(R.string.acy_compress_toast_dontquit), Toast.LENGTH_LONG);
					toast.show();
				} else {
					this.finish();
				}
				return true;
			}
			break;
		}
		return false;
	}

	/**
	 * Plays the slide-out animation on every close, including the back-key and home-arrow paths.
	 */
	@Override
	public void finish() {
		super.finish();
		overridePendingTransition(R.anim.slide_in_rignt, R.anim.slide_out_right);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		overridePendingTransition(R.anim.slide_in, R.anim.slide_out);
		setContentView(R.layout.activity_process);
		setTitle(getResources().getString(R.string.acy_compress_title));

		recordCountLabel = findViewById(R.id.textView1);
		messageLabel = findViewById(R.id.textView2);
		progressLabel = findViewById(R.id.textViewPr);
		progressLabel2 = findViewById(R.id.textViewPr2);
		progressLabel3 = findViewById(R.id.textViewPr22);
		radioCompressLow = findViewById(R.id.radio11);
		radioCompressMid = findViewById(R.id.radio12);
		radioCompressHigh = findViewById(R.id.radio13);
		radioSaveYes = findViewById(R.id.radio21);
		radioSaveNo = findViewById(R.id.radio22);
		progressBar = (ProgressBar) findViewById(R.id.progressBar);
		progressBarExport = findViewById(R.id.progressBar2);
		fabExport = (FloatingActionButton) findViewById(R.id.fab);

		db = new MeteringDatabase(this);

		if (getSupportActionBar() != null) {
			getSupportActionBar().setDisplayHomeAsUpEnabled(true);
			getSupportActionBar().setHomeButtonEnabled(true);
		}
		((RadioGroup) findViewById(R.id.radioGroup)).setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(RadioGroup group, int checkedId) {

				// radioCompressMid selects 0,0005 and radioCompressHigh 0,001 rounding; any other
				// button keeps raw positions.
				RadioButton radioBtn = (RadioButton)findViewById(checkedId);
				if(radioBtn.getId() == R.id.radio12)
				{
					rawMode = false;
					roundCoarse = true;
				}
				else if(radioBtn.getId() == R.id.radio13)
				{
					rawMode = false;
					roundCoarse = false;
				}
				else
				{
					// roundCoarse keeps its last value and only matters again once rawMode is
					// false.
					rawMode = true;
				}
			}
		});
		((RadioGroup) findViewById(R.id.radioGroup2)).setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(RadioGroup group, int checkedId) {

				RadioButton radioBtn = (RadioButton)findViewById(checkedId);
				// Any button other than radio21 counts as no, so saveInternal becomes false.
				if(radioBtn.getId() == R.id.radio21)
				{
					saveInternal = true;
					Log.v(logTag, "saveInternal = true");
				}
				else
				{
					Log.v(logTag, "saveInternal = false");
					saveInternal = false;
				}
			}
		});
		// The dialog is offered only while no run is in progress; taps during a run do nothing.
		fabExport.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {

				if ( ! running )
				{
					String msg = getResources().getString(R.string.acy_compress_dialog_msg);
					int iconID = R.drawable.ic_action_info_black;

					// When Metering will be replaced, the message gains a second paragraph and a
					// warning icon.
					if (saveInternal)
					{
						String pref = getResources().getString(R.string.acy_compress_dialog_msg2);
						msg += "\n\n"+ pref;
						iconID = R.drawable.ic_priority_high;
					}
					final AlertDialog.Builder dialog = new AlertDialog.Builder(Activity_Process.this);
					String title = getResources().getString(R.string.acy_compress_dialog_title);
					dialog.setTitle(title);
					dialog.setMessage(msg);
					dialog.setIcon(iconID);
					// The confirm button is handled by CompressConfirmListener; cancel only closes
					// the dialog.
					dialog.setPositiveButton(getResources().getString(R.string.acy_compress_dialog_start), new CompressConfirmListener(Activity_Process.this));
					dialog.setNegativeButton(getResources().getString(R.string.action_cancel), null);
					dialog.show();
				}
			}
		});

	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		db.close();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		int id = item.getItemId();
		if (id == android.R.id.home) {

			// The home arrow follows the same busy rule as the back key, and the item is still
			// passed to the superclass afterwards.
			if (busy) {
				Toast toast = Toast.makeText(this, getResources().getString(R.string.acy_compress_toast_dontquit), Toast.LENGTH_LONG);
				toast.show();
			} else {
				this.finish();
			}
		}

		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onPause() {
		super.onPause();
	}

	@Override
	public void onResume() {
		super.onResume();

		// Recounted on every resume so the label shows the table as it is now.
		recordCount = db.countRecords();
		recordCountLabel.setText( getResources().getString(R.string.nb_records) +" : "+ recordCount);
		messageLabel.setText(getResources().getString(R.string.acy_compress_message1));

		// Defaults are restored only when no run is active; when the selection changes, the group
		// listeners set rawMode and saveInternal back to true.
		if ( ! running )
		{
			radioCompressLow.setChecked(true);
			radioSaveYes.setChecked(true);
		}
	}

	@Override
	public void onStart() {
		super.onStart();
		// Keeps the screen on and fixes the orientation to portrait while visible; onStop undoes
		// both.
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
	}

	@Override
	public void onStop() {
		super.onStop();
		getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
	}

	/**
	 * Runs the whole compression in doInBackground: an optional backup, a merge of Metering into
	 * B_CMP in date order, then either replacing Metering with B_CMP or exporting B_CMP.
	 */
	public class CompressTask extends AsyncTask<Void, Void, Void> {

		/** background task */
		@Override
		public Void doInBackground(Void... params) {

			busy = true;
			// B_CMP starts empty on each run, so merges only combine rows read in this run.
			db.clearTable("B_CMP");

			if (saveInternal)
			{
				runOnUiThread(new CompressInitRunnable(Activity_Process.this, recordCount) );

				// The backup goes to the Backup folder under the app's external files directory,
				// named by local time down to the second.
				File root = getExternalFilesDir(null);	// /Android/data/.../files
				File subdir = new File(root, "/Backup/");
				long nMillis = System.currentTimeMillis();
				Date dMillis = new Date(nMillis);
				SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd_HH'h'mm'm'ss's'");
				String fileName = df.format(dMillis) +".csv";

				File file = new File(subdir, fileName);
				try {
					file.createNewFile();
					FileWriter fw = new FileWriter(file);
					// Semicolon-separated, with no quote or escape character and a bare newline
					// after each line.
					CSVWriter csvWriter = new CSVWriter(fw, ';', '\0', '\0', "\n");
					SQLiteDatabase dbase = db.getReadableDatabase();
					Cursor cur = dbase.rawQuery("SELECT * FROM Metering", null);

					// The header drops the first column and the last two, and each row below is
					// cut the same way so the columns line up.
					String[] colList = Arrays.copyOfRange(cur.getColumnNames(), 1, cur.getColumnNames().length-2);
					csvWriter.writeNext(colList);

					int count = 0;
					while(cur.moveToNext())
					{
						String[] row = new String[cur.getColumnNames().length];
						for (int i = 0; i < cur.getColumnNames().length; i++) {
							// Float columns go through getDouble so their text is Java's double
							// form; other columns are read as strings.
							row[i] = cur.getType(i) == Cursor.FIELD_TYPE_FLOAT ? String.valueOf(cur.getDouble(i)) : cur.getString(i);
						}
						csvWriter.writeNext(Arrays.copyOfRange(row, 1, row.length - 2));
						count++;
						runOnUiThread(new DecompressProgressRunnable(Activity_Process.this, count) );
					}
					cur.close();
					// writeNext keeps its write errors; they count as a failed backup too.
					boolean written = !csvWriter.checkError();
					csvWriter.close();
					if (!written) throw new IOException("backup not written");

				} catch (IOException e) {
					Log.e(logTag, "Export CSV "+ e.getMessage(), e);
					// Without its backup, Metering is not replaced: the run ends here and says so.
					busy = false;
					running = false;
					runOnUiThread(new CompressDoneRunnable(Activity_Process.this) );
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							recordCountLabel.setText(getResources().getString(R.string.nb_records) +" : "+ recordCount);
							messageLabel.setText(getResources().getString(R.string.acy_compress_backup_error));
							progressLabel.setText(getResources().getString(R.string.acy_compress_backup_error));
						}
					});
					return null;
				}

			}

			// The merge reads Metering whether or not a backup was made, oldest date first; the
			// LIMIT sits inside an SQL comment, so every row is read.
			skippedCount = 0;
			SQLiteDatabase db2 = db.getReadableDatabase();
			Cursor cur = db2.rawQuery("SELECT * FROM Metering ORDER BY Date ASC/* LIMIT 1000*/", null);

			// With no rows, the merge and its finish update are skipped, but the later copy-back
			// or export still runs.
			if (cur.getCount() > 0)
			{
				int total = cur.getCount();
				runOnUiThread(new ProgressInitTask(Activity_Process.this, total) );
				int count = 0;
				while (cur.moveToNext()) {

					count++;
					// skippedCount counts rows that were inserted rather than merged, so pc is the
					// rounded share merged so far. With count 200 and skippedCount 50, pc = 100 - 25 =
					// 75.
					int pc = 100 - (int)(100.0*skippedCount/count + 0.5);
					runOnUiThread(new ProgressUpdateTask(Activity_Process.this, count, total, pc) );

					//0 ID
					//1 Date
					int  c2 = cur.getInt(2);		//2 Net
					String c3 = cur.getString(3);	//3 Type
					//4 LAC
					int  c5 = cur.getInt(5);	//5 CI
					int  c6 = cur.getInt(6);	//6 CID
					int  c7 = cur.getInt(7);	//7 Level
					double c8 = cur.getDouble(8);	//8 Latitude
					double c9 = cur.getDouble(9);	//9 Longitude

					// c10 is the row's own weight, read from column 13, and is stored as S1.
					int  c10 = cur.getInt(13);	//13 poids de la mesure (S1)

					//--- Comperssion ---
					double sLat;
					double sLon;
					// Example with c8 = 48.12345: the coarse step gives round(96246.9) / 2000 =
					// 48.1235, the fine step round(48123.45) / 1000 = 48.123.
					if (! rawMode)
					{
						if (roundCoarse) {
							//Arrondi a 0,0005 degre
							sLat = Math.round(c8 * 2000.0) / 2000.0;
							sLon = Math.round(c9 * 2000.0) / 2000.0;
						} else {
							//Arrondi a 0,001 degre
							sLat = Math.round(c8 * 1000.0) / 1000.0;
							sLon = Math.round(c9 * 1000.0) / 1000.0;
						}
					}
					else
					{
						sLat = c8;
						sLon = c9;
					}

					//Demi-largeur de la fenetre de recherche, en degres
					double pLat = 0.00031535;
					double pLon = 0.0004725;

					// Values are joined straight into the SQL text and compared with B_CMP's
					// stored, already rounded positions.
					String query = "SELECT * FROM B_CMP WHERE Net = "+ c2 +" AND CI = "+ c5 +" AND CID = "+ c6
							+" AND LAT BETWEEN "+ (sLat-pLat) +" AND "+ (sLat+pLat)
							+" AND LON BETWEEN "+ (sLon-pLon) +" AND "+ (sLon+pLon);
					Cursor cur2 = db.getReadableDatabase().rawQuery(query, null);

					//Chercher les mesures correspondantes dans la base réduite
					int nbMatch = cur2.getCount();	//Nombre de mesures correspondantes
					int ref_id = 0;
					int ref_level = 0;
					int ref_s1 = -1;
					double ref_lat = 0;
					double ref_lon = 0;
					// When several rows match, the loop keeps overwriting the ref values, so the
					// last row returned is the one merged into.
					if (nbMatch > 0) {
						nbMatch = 0;
						while(cur2.moveToNext()) {
							nbMatch++;
							ref_id = cur2.getInt(0);
							ref_level = cur2.getInt(7);
							ref_s1 = cur2.getInt(12);
							ref_lat = cur2.getDouble(8);
							ref_lon = cur2.getDouble(9);
						}
					}

					cur2.close();

					// A zero ID is also treated as no match and leads to an insert.
					if (nbMatch == 0 || ref_id < 1) {

						skippedCount++;

						//Arrondi a 0,0001 degre
						sLat = Math.round(sLat * 10000.0) / 10000.0;
						sLon = Math.round(sLon * 10000.0) / 10000.0;

						//Insert
						SQLiteDatabase dbw = db.getWritableDatabase();
						ContentValues values = new ContentValues();
						// Metering columns are read by position and written to B_CMP's named
						// columns.
						values.put("Date", Integer.valueOf(cur.getInt(1)));
						values.put("Net", cur.getString(2));
						values.put("Type", cur.getString(3));
						values.put("LAC", Integer.valueOf(cur.getInt(4)));
						values.put("CI", Integer.valueOf(c5));
						values.put("CID", Integer.valueOf(c6));
						values.put("Level", Integer.valueOf(c7));
						values.put("LAT", Double.valueOf(sLat));
						values.put("LON", Double.valueOf(sLon));
						values.put("ARFCN", Integer.valueOf(cur.getInt(10)));
						values.put("PSC", Integer.valueOf(cur.getInt(11)));
						values.put("S1", Integer.valueOf(c10));
						dbw.insert("B_CMP", null, values);

					} else {
						//Update
						int newLevel = ( c10*c7 + ref_s1*ref_level ) / ( c10 + ref_s1 );
						SQLiteDatabase dbw = db.getWritableDatabase();
						ContentValues values = new ContentValues();
						values.put("Date", Integer.valueOf(cur.getInt(1)));
						values.put("Net", cur.getString(2));
						values.put("Type", cur.getString(3));
						values.put("LAC", Integer.valueOf(cur.getInt(4)));
						values.put("CI", Integer.valueOf(c5));
						values.put("CID", Integer.valueOf(c6));
						values.put("Level", Integer.valueOf(newLevel));
						// The reference position is kept, so a merged entry never moves; date and
						// the other fields come from the current row, the latest so far in date
						// order.
						values.put("LAT", Double.valueOf(ref_lat));
						values.put("LON", Double.valueOf(ref_lon));
						values.put("ARFCN", Integer.valueOf(cur.getInt(10)));
						values.put("PSC", Integer.valueOf(cur.getInt(11)));
						values.put("S1", Integer.valueOf(c10 + ref_s1));
						dbw.update("B_CMP", values, "ID=" + ref_id, null);
					}
				}
				System.out.println(count + " lignes lues");
				runOnUiThread(new CompressFinishTask(Activity_Process.this) );
			}
			cur.close();

			// Metering is emptied and refilled from B_CMP only here, which is reached only after a
			// successful backup because a failed one returns early.
			if (saveInternal)
			{
				runOnUiThread(new ActivityProgressUpdater(Activity_Process.this));
				db.clearTable("Metering");
				SQLiteDatabase dbase = db.getReadableDatabase();
				Cursor cur3 = dbase.rawQuery("SELECT * FROM B_CMP", null);
				// With an empty B_CMP, Metering stays empty and no status update is posted.
				if (cur3.getCount() > 0) {
					int count = 0;
					while(cur3.moveToNext()) {
						count++;
						runOnUiThread(new RecordProgressRunnable(Activity_Process.this, count) );
						// Each B_CMP row is passed column by column; the twelfth argument is the
						// literal 1 and B_CMP's S1 comes last.
						db.insertMetering(
								cur3.getInt(1), cur3.getString(2), cur3.getString(3),
								cur3.getInt(4), cur3.getInt(5), cur3.getInt(6),
								cur3.getInt(7), cur3.getDouble(8), cur3.getDouble(9),
								cur3.getInt(10), cur3.getInt(11), 1, cur3.getInt(12)
						);
					}
					System.out.println(count + " lignes lues");
					runOnUiThread(new CompressStatusRunnable(Activity_Process.this) );
				}
				cur3.close();
			}
			else
			{
				runOnUiThread(new CompressStartRunnable(Activity_Process.this) );

				File root = getExternalFilesDir(null);	// /Android/data/.../files
				File subdir = new File(root, "/Exports/");
				// The tag in the file name records the rounding: 0005 for the coarse step, 001 for
				// the fine one, REAL for raw positions.
				String c4 = "001";
				if (! rawMode)
				{
					c4 = "0005";
					if (! roundCoarse)
					{
						c4 = "001";
					}
				}
				else
				{
					c4 = "REAL";
				}
				// The export goes to the Exports folder, named by
				// MainActivity.currentTimeSeconds() and the tag.
				String fileName = "Compressed_"+ MainActivity.currentTimeSeconds() +"_"+ c4 +".csv";

				File file = new File(subdir, fileName);
				try {
					file.createNewFile();
					FileWriter fw = new FileWriter(file);
					CSVWriter csvWriter = new CSVWriter(fw, ';', '\0', '\0', "\n");
					SQLiteDatabase dbase = db.getReadableDatabase();
					Cursor cur2 = dbase.rawQuery("SELECT * FROM B_CMP", null);

					// Here only the first and last columns are dropped, in the header and the rows
					// alike.
					String[] colList = Arrays.copyOfRange(cur2.getColumnNames(), 1, cur2.getColumnNames().length-1);
					csvWriter.writeNext(colList);
					int count = 0;
					while(cur2.moveToNext())
					{
						String[] row = new String[cur2.getColumnNames().length];
						for (int i = 0; i < cur2.getColumnNames().length; i++) {
							row[i] = cur2.getType(i) == Cursor.FIELD_TYPE_FLOAT ? String.valueOf(cur2.getDouble(i)) : cur2.getString(i);
						}
						csvWriter.writeNext(Arrays.copyOfRange(row, 1, row.length - 1));
						count++;
						runOnUiThread(new CompressProgressRunnable(Activity_Process.this, count) );
					}
					csvWriter.close();
					cur2.close();

				} catch (IOException e) {
					// An export failure is only logged; the run still ends normally below.
					Log.e(logTag, "Export CSV "+ e.getMessage(), e);
				}
			}

			// Reached on every path except a failed backup, which resets these flags itself.
			busy = false;
			running = false;
			long now = System.currentTimeMillis();
			// Logs whole seconds elapsed since startedAt.
			Log.v(logTag, "Done in "+ (now-startedAt)/1000 +" s");
			runOnUiThread(new CompressDoneRunnable(Activity_Process.this) );
			return null;
		}
	}
}
