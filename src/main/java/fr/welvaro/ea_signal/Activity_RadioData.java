/*
 * Shows device details and the latest cell and service-state text held in Service_Radio's static
 * fields, polling them every 700 ms while the screen is in the foreground. A long press on either
 * text view writes a text snapshot of the same data to a file under the app's external files
 * directory.
 */
package fr.welvaro.ea_signal;

import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.google.android.material.snackbar.Snackbar;

import java.io.FileWriter;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;

public class Activity_RadioData extends AppCompatActivity {

	public TextView androidInfoView;
	public TextView cellInfoView;
	public TextView serviceStateView;

	public Handler handler;

	/**
	 * Reposts itself after each run, so it keeps going until onPause removes it; a null field
	 * shows a placeholder instead.
	 */
	public final Runnable refreshTask = new Runnable() {
		@Override
		public void run() {

			if (Service_Radio.cellInfoDump != null) {
				cellInfoView.setText(Service_Radio.cellInfoDump);
			} else {
				cellInfoView.setText("cellInfoSg==null");
			}

			if (Service_Radio.serviceStateText != null) {
				serviceStateView.setText(Service_Radio.serviceStateText);
			} else {
				serviceStateView.setText("srvStateSg==null");
			}

			handler.postDelayed(this, 700);
		}
	};

	@Override
	public void finish() {
		super.finish();
		overridePendingTransition(R.anim.slide_in_rignt, R.anim.slide_out_right);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		overridePendingTransition(R.anim.slide_in, R.anim.slide_out);
		setContentView(R.layout.activity_telephony);
		setTitle("Radio Data");

		androidInfoView = (TextView) findViewById(R.id.textView1);
		cellInfoView = (TextView) findViewById(R.id.textView3);
		serviceStateView = (TextView) findViewById(R.id.textView4);

		if (getSupportActionBar() != null) {
			getSupportActionBar().setDisplayHomeAsUpEnabled(true);
			getSupportActionBar().setHomeButtonEnabled(true);
		}

		// Both views trigger the same export.
		cellInfoView.setOnLongClickListener(new View.OnLongClickListener() {
			@Override
			public boolean onLongClick(View v) {
				exportSnapshot();
				return true;
			}
		});
		serviceStateView.setOnLongClickListener(new View.OnLongClickListener() {
			@Override
			public boolean onLongClick(View v) {
				exportSnapshot();
				return true;         //consuming the event
			}
		});

	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		int id = item.getItemId();
		if (id == android.R.id.home) {
			this.finish();
		}

		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onPause() {
		super.onPause();
		// Stops the polling loop; onResume starts a fresh one with a new handler.
		if (handler != null) {
			handler.removeCallbacks(refreshTask);
		}
	}

	@Override
	public void onResume() {
		super.onResume();

		// A new handler on each resume; the first refresh comes after 700 ms, so the previous text
		// stays until then.
		handler = new Handler();
		handler.postDelayed(refreshTask, 700);

		androidInfoView.setText("Android "+ Build.VERSION.RELEASE +", "+ Build.BRAND +" "+ Build.MODEL +", "+ Build.BOARD);
	}

	@Override
	public void onStart() {
		super.onStart();
	}

	/**
	 * Writes only when cellInfoDump has text, adding the service-state block only when present.
	 * Success shows the relative file name in a snackbar; failure shows a toast with the exception
	 * message.
	 */
	public void exportSnapshot() {
		if (Service_Radio.cellInfoDump != null && Service_Radio.cellInfoDump.length() > 0) {
			String path = getExternalFilesDir(null).getAbsolutePath();	// /Android/data/.../files
			long nMillis = System.currentTimeMillis();
			Date dMillis = new Date(nMillis);
			SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd_HH'h'mm'm'ss's'");
			// The Snapshots folder has to exist already, since only the file itself is opened
			// here.
			String fileName = "/Snapshots/RadioData_"+ df.format(dMillis) +".txt";

			// Opened in append mode; the name has one-second resolution, so presses within the
			// same second add to the same file. The writer is closed even when a write fails.
			try (FileWriter fw = new FileWriter(path + fileName, true)) {
				fw.write("Signal Map "+ MainActivity.buildNumber +", Android "+ Build.VERSION.RELEASE +", "+ Build.BRAND +" "+ Build.MODEL +", "+ Build.BOARD);
				fw.write("\n\n"+ Service_Radio.cellInfoDump);
				if (Service_Radio.serviceStateText != null)
				{
					fw.write("\n\n"+ Service_Radio.serviceStateText);
				}
				fw.close();
				Snackbar.make(findViewById(android.R.id.content), "Exported to "+ fileName, Snackbar.LENGTH_LONG).show();
			} catch (IOException e) {
				e.printStackTrace();
				Toast.makeText(this, "Export failed: "+ e.getMessage(), Toast.LENGTH_LONG).show();
			}
		}
		else
		{
			Toast toast3 = Toast.makeText(this, "No data to save", Toast.LENGTH_LONG);
			toast3.show();
		}
	}
}
