/*
 * Shows stored signal measurements as osmdroid markers around the map centre, and adds live
 * markers from broadcasts while the fragment is resumed. A MeteringLoadTask queries the database
 * in the background for a box around centerLat/centerLon, a single LAC or CI key, or the box
 * limited to a date range. It sorts the resulting markers into lists by technology and band group,
 * and on the UI thread adds the lists whose layer flags are set. Loads start from onStart, the
 * refresh button, the range menu item and finger lifts on the map; a lift reloads only after the
 * centre moves past refetchDistance or the zoom changes tier. The task and the UI thread share the
 * fragment's fields (icons, radius, lists, counters), and statusUpdater polls Service_Radio every
 * 1.5 s between onResume and onPause when the service was running.
 */
package app.map;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.location.Location;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.android.material.tabs.TabLayout;

import fr.welvaro.ea_signal.MainActivity;
import fr.welvaro.ea_signal.R;
import fr.welvaro.ea_signal.Service_Radio;

import java.util.ArrayList;
import java.util.Objects;

import org.osmdroid.api.IGeoPoint;
import org.osmdroid.api.IMapController;
import org.osmdroid.config.Configuration;
import org.osmdroid.tileprovider.tilesource.TileSourceFactory;
import org.osmdroid.util.GeoPoint;
import org.osmdroid.views.CustomZoomButtonsController;
import org.osmdroid.views.MapController;
import org.osmdroid.views.MapView;
import org.osmdroid.views.overlay.Marker;
import org.osmdroid.views.overlay.ScaleBarOverlay;

/** Carte principale : affiche les mesures enregistrées par calques, suit la position de Service_Radio. */
public class MapFragment extends Fragment {

	public MapView mapView;
	public MeteringDatabase dbHelper;
	public MapController mapController;
	public MeteringLoadTask loadTask;
	public Handler handler;
	/**
	 * Map centre for the next load, kept in degrees rounded to five decimals by saveMapCenter;
	 * zoomLevel starts at 14.5, the lower bound of tier 1.
	 */
	public double centerLat, centerLon, zoomLevel = 14.5;
	/**
	 * Centre at the start of the last load; a finger lift measures the distance from here to the
	 * new centre to decide whether to reload.
	 */
	public double lastLat, lastLon;
	/**
	 * Position of the last row the load task read; in search mode the map is centred there once
	 * the results are shown.
	 */
	public double recordLat, recordLon;
	/**
	 * Half side of the query box in degrees, reset with refetchDistance (metres) at each load from
	 * the zoom tier: 0.03/2500, 0.09/5000 or 0.2/8000.
	 */
	public double searchRadius = 0.2;
	/**
	 * Tier of the last load: 0 below zoom 14.5, 1 from 14.5 to 16.5, 2 above 16.5;
	 * isZoomTierChanged compares the current zoom against it.
	 */
	public int zoomTier = 1;
	public int refetchDistance = 5000;
	/**
	 * Lists rebuilt on every load. The 3G, 4G and 5G lists are split by the band group derived
	 * from the ARFCN (1, 2 or 3), not by signal strength; unknownMarkers takes group 0 and
	 * unrecognised types.
	 */
	public ArrayList<Marker> unknownMarkers;
	public ArrayList<Marker> markers3gLevel1;
	public ArrayList<Marker> markers3gLevel2;
	public ArrayList<Marker> markers4gLevel1;
	public ArrayList<Marker> markers4gLevel2;
	public ArrayList<Marker> markers4gLevel3;
	public ArrayList<Marker> markers5gLevel1;
	public ArrayList<Marker> markers5gLevel2;
	public ArrayList<Marker> markers5gLevel3;
	public TextView resultText;
	public TextView displayText;
	public TextView minLabel, maxLabel, minTitle, maxTitle;
	public FloatingActionButton refreshFab;
	public FloatingActionButton rotateFab;
	public ProgressBar progressBar;
	public SeekBar minSeekBar;
	public SeekBar maxSeekBar;
	public BroadcastReceiver updateReceiver;
	/**
	 * Key that a zoom-tier reload passes to the load task in search mode; useLac decides whether
	 * it is matched against the LAC or the CI column.
	 */
	public int cellId;
	/**
	 * searchMode restricts loads to one key and stops box reloads and live markers; searchPending
	 * is set when a zoom change reloads the search, so the map is not re-centred on the result.
	 */
	public boolean searchMode;
	public boolean searchPending;
	public boolean useLac;
	/**
	 * True while the date sliders are shown; box loads then also filter on
	 * selectedMin..selectedMax.
	 */
	public boolean rangeMode;
	public boolean refreshSpinning;
	/**
	 * Set in onPreExecute and cleared in onPostExecute; while it is true the refresh button only
	 * shows a toast.
	 */
	public boolean loading;
	/**
	 * Oldest and newest values read by toggleRangeMode, and the range currently chosen on the two
	 * sliders.
	 */
	public int minValue, maxValue, selectedMin, selectedMax;
	/**
	 * Markers on the map: reset when a load starts, raised by each list added in onPostExecute and
	 * by one for each live marker.
	 */
	public int pointCount;
	/**
	 * Flags 1 to 3 select the 3G, 4G and 5G lists; flags 4 to 6 select band groups 1, 2 and 3. The
	 * 3G group-2 list follows flag 6.
	 */
	public boolean showLayer1 = true, showLayer2 = true, showLayer3 = true,
			showLayer4 = true, showLayer5 = true, showLayer6 = true;
	public CountDownTimer debounceTimer;

	/**
	 * Icon set for the current zoom tier, replaced by the load task: unprefixed names above 16.5,
	 * m_ names in tier 1 and s_ names below 14.5.
	 */
	public int defaultIcon = R.drawable.niv0;
	public int icon3gLevel1 = R.drawable.niv31;
	public int icon3gLevel2 = R.drawable.niv32;
	public int icon3gLevel3 = R.drawable.niv33;
	public int icon3gLevel4 = R.drawable.niv34;
	public int icon4gLevel1 = R.drawable.niv41;
	public int icon4gLevel2 = R.drawable.niv42;
	public int icon4gLevel3 = R.drawable.niv43;
	public int icon4gLevel4 = R.drawable.niv44;
	public int icon5gLevel1 = R.drawable.niv51;
	public int icon5gLevel2 = R.drawable.niv52;
	public int icon5gLevel3 = R.drawable.niv53;
	public int icon5gLevel4 = R.drawable.niv54;

	/**
	 * Serves as the "no key" argument of the load task, the no-record latitude and band group 0.
	 */
	public static final int ZERO_VALUE = 0;

	public String logTag = "[EA Signal] Fragment_Carte";

	public MapFragment() {
		searchMode = false; searchPending = false;
		useLac = false; rangeMode = false;
		refreshSpinning = false; loading = false;
	}

	/** Charge les mesures de la base et construit les marqueurs par calque. */
	public class MeteringLoadTask extends AsyncTask<Void, String, Void> {
		/**
		 * A cellKey above zero switches the query from the map box to a single LAC or CI;
		 * startedAt times the load for the debug log.
		 */
		private int cellKey;
		private long startedAt;

		MeteringLoadTask(int cellKey) {
			this.startedAt = System.currentTimeMillis();
			this.cellKey = cellKey;
		}

		/**
		 * Runs off the UI thread. It picks tier settings from zoomLevel, runs one of three queries
		 * and turns each row into a marker filed into one list. It writes fragment fields that the
		 * UI thread also reads, and onPostExecute is where those lists are put on the map.
		 */
		@Override
		protected Void doInBackground(Void... params) {
			Log.v(logTag, "Parse @ " + centerLat + ", " + centerLon +
							" zoom=" + zoomLevel + " eNB=" + cellKey + ", src=" + searchMode);

			// Example: zoomLevel 15.0 takes the middle branch, giving a radius of 0.09 degrees, a
			// refetch distance of 5000 m, tier 1 and the m_ icons. isZoomTierChanged uses the same
			// bounds, so the two must change together.
			if (zoomLevel > 16.5) {
				searchRadius = 0.03; refetchDistance = 2500; zoomTier = 2;
				defaultIcon = R.drawable.niv0;
				icon3gLevel1 = R.drawable.niv31; icon3gLevel2 = R.drawable.niv32;
				icon3gLevel3 = R.drawable.niv33; icon3gLevel4 = R.drawable.niv34;
				icon4gLevel1 = R.drawable.niv41; icon4gLevel2 = R.drawable.niv42;
				icon4gLevel3 = R.drawable.niv43; icon4gLevel4 = R.drawable.niv44;
				icon5gLevel1 = R.drawable.niv51; icon5gLevel2 = R.drawable.niv52;
				icon5gLevel3 = R.drawable.niv53; icon5gLevel4 = R.drawable.niv54;
			} else if (zoomLevel >= 14.5) {
				searchRadius = 0.09; refetchDistance = 5000; zoomTier = 1;
				defaultIcon = R.drawable.m_niv0;
				icon3gLevel1 = R.drawable.m_niv31; icon3gLevel2 = R.drawable.m_niv32;
				icon3gLevel3 = R.drawable.m_niv33; icon3gLevel4 = R.drawable.m_niv34;
				icon4gLevel1 = R.drawable.m_niv41; icon4gLevel2 = R.drawable.m_niv42;
				icon4gLevel3 = R.drawable.m_niv43; icon4gLevel4 = R.drawable.m_niv44;
				icon5gLevel1 = R.drawable.m_niv51; icon5gLevel2 = R.drawable.m_niv52;
				icon5gLevel3 = R.drawable.m_niv53; icon5gLevel4 = R.drawable.m_niv54;
			} else {
				searchRadius = 0.2; refetchDistance = 8000; zoomTier = 0;
				defaultIcon = R.drawable.s_niv0;
				icon3gLevel1 = R.drawable.s_niv31; icon3gLevel2 = R.drawable.s_niv32;
				icon3gLevel3 = R.drawable.s_niv33; icon3gLevel4 = R.drawable.s_niv34;
				icon4gLevel1 = R.drawable.s_niv41; icon4gLevel2 = R.drawable.s_niv42;
				icon4gLevel3 = R.drawable.s_niv43; icon4gLevel4 = R.drawable.s_niv44;
				icon5gLevel1 = R.drawable.s_niv51; icon5gLevel2 = R.drawable.s_niv52;
				icon5gLevel3 = R.drawable.s_niv53; icon5gLevel4 = R.drawable.s_niv54;
			}

			// Fresh lists on every load, so nothing from an earlier load is carried into this one.
			unknownMarkers = new ArrayList<>();
			markers3gLevel1 = new ArrayList<>();
			markers3gLevel2 = new ArrayList<>();
			markers4gLevel1 = new ArrayList<>();
			markers4gLevel2 = new ArrayList<>();
			markers4gLevel3 = new ArrayList<>();
			markers5gLevel1 = new ArrayList<>();
			markers5gLevel2 = new ArrayList<>();
			markers5gLevel3 = new ArrayList<>();

			// Records the load centre for the distance test and builds a square box. At centre
			// 48.853, 2.349 in tier 1 it spans latitudes 48.763 to 48.943 and longitudes 2.259 to
			// 2.439.
			lastLat = centerLat; lastLon = centerLon; pointCount = 0;
			double minLat = centerLat - searchRadius;
			double maxLat = centerLat + searchRadius;
			double minLon = centerLon - searchRadius;
			double maxLon = centerLon + searchRadius;

			Cursor cursor = null;
			// A key search ignores the box and sets no order. Range mode adds Date bounds to the
			// box, and otherwise only the box applies. Box queries sort by Type then Level, and
			// each list keeps that order, so within a list lower levels are added first.
			if (cellKey > 0) {
				if (useLac) cursor = dbHelper.getReadableDatabase().rawQuery(
						"SELECT * FROM Metering WHERE LAC = " + cellKey, null);
				else cursor = dbHelper.getReadableDatabase().rawQuery(
						"SELECT * FROM Metering WHERE CI = " + cellKey, null);
			} else if (rangeMode) {
				int min = selectedMin; int max = selectedMax;
				cursor = dbHelper.getReadableDatabase().rawQuery("SELECT * FROM Metering WHERE LAT BETWEEN " + minLat + " AND " +	maxLat +
								" AND LON BETWEEN " + minLon + " AND " + maxLon + " AND Date >= " +	min + " AND Date <= " + max +
								" ORDER BY Type ASC, Level ASC", null);
			} else {
				cursor = dbHelper.getReadableDatabase().rawQuery("SELECT * FROM Metering WHERE LAT BETWEEN " + minLat + " AND " +
								maxLat + " AND LON BETWEEN " + minLon + " AND " + maxLon + " ORDER BY Type ASC, Level ASC", null);
			}

			// An empty result leaves every list empty, so onPostExecute shows the no-record text.
			if (cursor.getCount() > 0) {
				while(cursor.moveToNext()) {
					// A cancel(true) from a newer load stops the loop at the next row; the lists
					// keep what was built up to then.
					if (isCancelled()) {
						Log.w(logTag, "isCancelled()"); break;
					}
					// Below zoom 14.5, rows whose first column holds an even value are skipped to
					// thin out the points.
					if (zoomLevel < 14.5) {
						if ((cursor.getInt(0) % 2) == 0) continue;
					}
					// Columns are read by position: 2 is the operator, 3 the type, 4 the LAC/TAC,
					// 5 the CI, 6 the part appended after ":" in non-3G labels, 7 the level, 8 and
					// 9 the position and 10 the ARFCN.
					String operator = cursor.getString(2);
					String type = cursor.getString(3);
					int level = cursor.getInt(7);
					String lacStr = cursor.getString(4);
					String ciStr = cursor.getString(5);
					String oidStr = cursor.getString(6);
					double lat = cursor.getDouble(8);
					double lon = cursor.getDouble(9);
					int arfcn = cursor.getInt(10);
					recordLat = lat; recordLon = lon;
					String eNbLac = ciStr;
					// Non-3G labels join columns 5 and 6 as "a:b"; 3G keeps column 5 alone.
					if (!type.equals("3G")) eNbLac = ciStr + ":" + oidStr;

					// The resource lookups below throw IllegalStateException once the fragment is
					// detached; that row is then logged and skipped, and the loop goes on.
					try {
						// 4G and 5G share the same dBm bands. For example, -100 falls in (-108,
						// -90] and gets the level-3 icon, while -44 or higher, or -125 or lower,
						// falls through to defaultIcon.
						if (type.equals("5G")) {
							int band = getBandIndex(arfcn);
							Marker markerX = new Marker(mapView);
							markerX.setPosition(new GeoPoint(lat, lon));
							if (level > -90 && level < -44)
								markerX.setIcon(getResources().getDrawable(icon5gLevel4, null));
							else if (level > -108 && level <= -90)
								markerX.setIcon(getResources().getDrawable(icon5gLevel3, null));
							else if (level > -118 && level <= -108)
								markerX.setIcon(getResources().getDrawable(icon5gLevel2, null));
							else if (level > -125 && level <= -118)
								markerX.setIcon(getResources().getDrawable(icon5gLevel1, null));
							else markerX.setIcon(getResources().getDrawable(defaultIcon, null));

							// A centred anchor puts the middle of the icon on the measured point.
							markerX.setAnchor(0.5F, 0.5F);
							markerX.setTitle("4G+5G  " + level + " dBm");
							markerX.setSnippet(operator + "<br>TAC " + lacStr + "<br>eNB " + eNbLac);

							// The band group from getBandIndex picks the list. Group 0 goes to
							// unknownMarkers, which onPostExecute shows only when all six layer
							// flags are on.
							if (band == 1) markers5gLevel1.add(markerX);
							else if (band == 2) markers5gLevel2.add(markerX);
							else if (band == 3) markers5gLevel3.add(markerX);
							else unknownMarkers.add(markerX);
							markerX.setOnMarkerClickListener(new Marker5gClickListener(MapFragment.this));
						} else if (type.equals("4G")) {
							int band = getBandIndex(arfcn);
							Marker markerX = new Marker(mapView);
							markerX.setPosition(new GeoPoint(lat, lon));
							if (level > -90 && level < -44)
								markerX.setIcon(getResources().getDrawable(icon4gLevel4, null));
							else if (level > -108 && level <= -90)
								markerX.setIcon(getResources().getDrawable(icon4gLevel3, null));
							else if (level > -118 && level <= -108)
								markerX.setIcon(getResources().getDrawable(icon4gLevel2, null));
							else if (level > -125 && level <= -118)
								markerX.setIcon(getResources().getDrawable(icon4gLevel1, null));
							else markerX.setIcon(getResources().getDrawable(defaultIcon, null));

							markerX.setAnchor(0.5F, 0.5F);
							markerX.setTitle("4G  " + level + " dBm");
							markerX.setSnippet(operator + "<br>TAC " + lacStr + "<br>eNB " + eNbLac);

							if (band == 1) markers4gLevel1.add(markerX);
							else if (band == 2) markers4gLevel2.add(markerX);
							else if (band == 3) markers4gLevel3.add(markerX);
							else unknownMarkers.add(markerX);
							markerX.setOnMarkerClickListener(new Marker4gClickListener(MapFragment.this));
						} else if (type.equals("3G")) {
							// 3G records whose UARFCN falls outside these ranges keep band 0. As
							// for 4G and 5G, they go to unknownMarkers.
							int band = ZERO_VALUE;

							// band 1 : 2100 MHz
							if ((arfcn >= 10562) && (arfcn <= 10838)) {
								band = 2;
							} else if ((arfcn >= 2937) && (arfcn <= 3088)) {
								band = 1;
							} else if ((arfcn >= 9662) && (arfcn <= 9938)) {
								band = 2;
							} else if ((arfcn >= 1162) && (arfcn <= 1513)) {
								band = 2;
							} else if ((arfcn >= 1537) && (arfcn <= 1738)) {
								band = 2;
							} else if ((arfcn >= 4357) && (arfcn <= 4458)) {
								band = 1;
							} else if ((arfcn >= 2237) && (arfcn <= 2563)) {
								band = 2;
							} else if ((arfcn >= 9237) && (arfcn <= 9387)) {
								band = 2;
							} else if ((arfcn >= 3112) && (arfcn <= 3388)) {
								band = 2;
							}

							Marker markerX = new Marker(mapView);
							markerX.setPosition(new GeoPoint(lat, lon));
							// 3G thresholds sit higher than those for 4G and 5G. For example, -90
							// lands in (-95, -78] and gets the 3G level-3 icon.
							if (level > -78 && level < -44)
								markerX.setIcon(getResources().getDrawable(icon3gLevel4, null));
							else if (level > -95 && level <= -78)
								markerX.setIcon(getResources().getDrawable(icon3gLevel3, null));
							else if (level > -105 && level <= -95)
								markerX.setIcon(getResources().getDrawable(icon3gLevel2, null));
							else if (level > -112 && level <= -105)
								markerX.setIcon(getResources().getDrawable(icon3gLevel1, null));
							else markerX.setIcon(getResources().getDrawable(defaultIcon, null));

							markerX.setAnchor(0.5F, 0.5F);
							markerX.setTitle("3G  " + level + " dBm");
							markerX.setSnippet(operator + "<br>LAC " + lacStr + "<br>CI " + eNbLac);

							// 3G has only groups 1 and 2, so band 0 from the table above joins
							// unknownMarkers.
							if (band == 1) markers3gLevel1.add(markerX);
							else if (band == 2) markers3gLevel2.add(markerX);
							else unknownMarkers.add(markerX);
							markerX.setOnMarkerClickListener(new Marker3gClickListener(MapFragment.this));
						} else {
							// Inconnu -> niv0
							Marker markerX = new Marker(mapView);
							markerX.setPosition(new GeoPoint(lat, lon));
							markerX.setIcon(getResources().getDrawable(defaultIcon, null));
							// Unknown types get no info window and no title, only the tier's
							// default icon.
							markerX.setInfoWindow(null);
							markerX.setAnchor(0.5F, 0.5F);
							unknownMarkers.add(markerX);
							markerX.setOnMarkerClickListener(new UnknownMarkerClickListener(MapFragment.this));
						}
					} catch (IllegalStateException e) {
						Log.e(logTag, "Catch IllegalStateException: Fragment not attached to a context");
					}
				}
			}
			cursor.close();
			return null;
		}

		/**
		 * Runs on the UI thread and only when the task was not cancelled. It adds the enabled
		 * lists in the order unknown, 3G, 4G, 5G and sums their sizes. Example: with only flags 1
		 * and 4 on, markers3gLevel1 alone is shown and pointCount equals its size.
		 */
		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
			if (showLayer1 && showLayer2 && showLayer3 && showLayer4 && showLayer5 && showLayer6) {
				addOverlays(unknownMarkers); pointCount += unknownMarkers.size();
			}
			if (showLayer1) {
				if (showLayer4) { addOverlays(markers3gLevel1); pointCount += markers3gLevel1.size(); }
				if (showLayer6) { addOverlays(markers3gLevel2); pointCount += markers3gLevel2.size(); }
			}
			if (showLayer2) {
				if (showLayer4) { addOverlays(markers4gLevel1); pointCount += markers4gLevel1.size(); }
				if (showLayer5) { addOverlays(markers4gLevel2); pointCount += markers4gLevel2.size(); }
				if (showLayer6) { addOverlays(markers4gLevel3); pointCount += markers4gLevel3.size(); }
			}
			if (showLayer3) {
				if (showLayer4) { addOverlays(markers5gLevel1); pointCount += markers5gLevel1.size(); }
				if (showLayer5) { addOverlays(markers5gLevel2); pointCount += markers5gLevel2.size(); }
				if (showLayer6) { addOverlays(markers5gLevel3); pointCount += markers5gLevel3.size(); }
			}
			// onPreExecute removed every overlay, including the scale bar from onViewCreated, so a
			// new one is added after the markers.
			ScaleBarOverlay overlay = new ScaleBarOverlay(mapView);
			mapView.getOverlays().add(overlay);

			if (pointCount > 0) {
				resultText.setText(pointCount + " " + getResources().getString(R.string.acy_carte_points));
			} else resultText.setText(getResources().getString(R.string.acy_carte_no_record));

			// A search result centres the map on the last row read; a zoom-triggered reload of the
			// same search has searchPending set and keeps the current view.
			if (searchMode && !searchPending) {
				centerMapOn(recordLat, recordLon);
			}
			long durationMs = System.currentTimeMillis() - startedAt;

			Log.d(logTag, "traité en " + durationMs + " ms -> " + pointCount + " pts lus");
			progressBar.setVisibility(View.GONE);
			loading = false;
			mapView.invalidate();
		}

		/**
		 * Runs on the UI thread before the query. It marks the fragment as loading, shows the
		 * progress bar and removes every overlay, including live markers and the scale bar.
		 */
		@Override
		protected void onPreExecute() {
			loading = true;
			resultText.setText(getResources().getString(R.string.acy_carte_fetch));
			progressBar.setVisibility(View.VISIBLE);
			mapView.getOverlays().clear();
		}

		/**
		 * After cancel(true) this runs instead of onPostExecute, so loading, the progress bar and
		 * the overlays stay as onPreExecute left them.
		 */
		@Override
		protected void onCancelled() {}
	}

	// ---- Lifecycle ---------------------------------------------------

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// setRetainInstance keeps this instance, with its lists and flags, across configuration
		// changes; the helper created here stays open until onDestroy closes it.
		super.onCreate(savedInstanceState);
		this.setRetainInstance(true);
		this.setHasOptionsMenu(true);
		this.requireActivity().setTitle(this.getResources().getString(R.string.app_name));
		dbHelper = new MeteringDatabase(getContext());
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
	                        Bundle savedInstanceState) {
		return inflater.inflate(R.layout.fragment_carte, container, false);
	}

	/**
	 * Binds the views, sets up the map (zoom limits 6 to 17, the start centre and zoomLevel), then
	 * installs the back-key, touch, button and slider handlers.
	 */
	@SuppressLint("ClickableViewAccessibility")
	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		resultText = (TextView) requireView().findViewById(R.id.resultat);
		displayText = (TextView) requireView().findViewById(R.id.display2);
		refreshFab = (FloatingActionButton) requireView().findViewById(R.id.fab);
		rotateFab = (FloatingActionButton) requireView().findViewById(R.id.fab2);
		progressBar = (ProgressBar) requireView().findViewById(R.id.progressBar);
		minSeekBar = (SeekBar) requireView().findViewById(R.id.curseurMin);
		maxSeekBar = (SeekBar) requireView().findViewById(R.id.curseurMax);
		minLabel = (TextView) requireView().findViewById(R.id.tvSeekMin);
		maxLabel = (TextView) requireView().findViewById(R.id.tvSeekMax);
		minTitle = (TextView) requireView().findViewById(R.id.tvSeekLabelMin);
		maxTitle = (TextView) requireView().findViewById(R.id.tvSeekLabelMax);

		mapView = (MapView) requireView().findViewById(R.id.mapview);
		mapView.setTileSource(TileSourceFactory.MAPNIK);
		mapView.getZoomController().setVisibility(CustomZoomButtonsController.Visibility.NEVER);
		mapView.setMultiTouchControls(true);
		mapView.setMinZoomLevel(6d);
		mapView.setMaxZoomLevel(17d);
		// osmdroid sends this user agent with its tile requests.
		Configuration.getInstance().setUserAgentValue("org.osmdroid.library");
		IMapController controller = mapView.getController();
		controller.setZoom(zoomLevel);
		GeoPoint start = new GeoPoint(48.853, 2.349);
		controller.setCenter(start);
		ScaleBarOverlay locationOverlay = new ScaleBarOverlay(mapView);
		mapView.getOverlays().add(locationOverlay);

		// The root view must be focusable and focused to receive key events; back selects tab 0
		// and consumes the event, so it does not leave the activity.
		requireView().setFocusableInTouchMode(true);
		requireView().requestFocus();
		requireView().setOnKeyListener(new View.OnKeyListener() {
			@Override
			public boolean onKey(View v, int keyCode, KeyEvent event) {
				if ((event.getAction() == KeyEvent.ACTION_DOWN)
						&& (keyCode == KeyEvent.KEYCODE_BACK)) {
					TabLayout.Tab tabX = MainActivity.tabLayout.getTabAt(0);
					Objects.requireNonNull(tabX);
					tabX.select();
					return true;
				}
				return false;
			}
		});
		// On finger lift: save the centre, round the distance to the last load centre to whole
		// metres, and round zoom to one decimal. For example, 14.46 becomes 14.5, which is tier 1.
		// Returning false leaves the gesture to the map.
		mapView.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if (event.getAction() == MotionEvent.ACTION_UP) {
					saveMapCenter();
					Location locationA = new Location("point A");
					locationA.setLatitude(centerLat); locationA.setLongitude(centerLon);
					Location locationB = new Location("point B");
					locationB.setLatitude(lastLat); locationB.setLongitude(lastLon);
					int distance = (int) (locationA.distanceTo(locationB) + 0.5);
					zoomLevel = mapView.getZoomLevelDouble();
					zoomLevel = ((double) Math.round(zoomLevel * 10)) / 10;
					// Search mode reloads only on a tier change, reusing cellId. Otherwise a box
					// reload needs a move past refetchDistance or a tier change; in tier 1 a 5200
					// m move exceeds 5000 and reloads.
					if (searchMode && isZoomTierChanged(zoomLevel)) {
						searchPending = true;
						// As below, the previous load is cancelled first, so its UI step does not
						// run over the lists that this one rebuilds.
						if (null != loadTask) loadTask.cancel(true);
						loadTask = new MeteringLoadTask(cellId);
						loadTask.execute();
					} else {
						if (!searchMode && ((distance > refetchDistance) || isZoomTierChanged(zoomLevel))) {
							if (null != loadTask) loadTask.cancel(true);
							loadTask = new MeteringLoadTask(ZERO_VALUE);
							loadTask.execute();
						}
					}
				}
				return false;
			}
		});
		// While a load runs this only shows a toast. Otherwise it shows every layer, leaves search
		// and range modes, and reloads the box at the current centre.
		refreshFab.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (!loading) {
					showLayer1 = true;
					showLayer2 = true;
					showLayer3 = true;
					showLayer4 = true;
					showLayer5 = true;
					showLayer6 = true;
					refreshFab.setImageResource(R.drawable.ic_refresh_white);

					if (searchMode) {
						searchMode = false;
						searchPending = false;
						requireActivity().setTitle(R.string.app_name);
					}
					// Leaving range mode through toggleRangeMode also hides the sliders and resets
					// the button icon.
					if (rangeMode) toggleRangeMode();
					saveMapCenter();
					loadTask = new MeteringLoadTask(ZERO_VALUE);
					loadTask.execute();
					spinRefreshButton();
				} else Toast.makeText(getContext(), getResources().getString(R.string.map_toast_busy), Toast.LENGTH_SHORT).show();
			}
		});
		rotateFab.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// MainActivity.followGps controls whether statusUpdater keeps the map centred on the
				// service's position.
				MainActivity.followGps = !(MainActivity.followGps);
				// The sign of the angle sets the spin direction; GpsIconRunnable receives the
				// angle and runs when the animation ends.
				if (MainActivity.followGps) {
					rotateFabBy(360);
				} else rotateFabBy(-360);
			}
		});
		// Progress runs from 0 to maxValue (set in toggleRangeMode) and is mapped onto
		// minValue..maxValue. With minValue 1000, maxValue 3000 and progress 1500, selectedMin =
		// 1000 + 2000 × 0.5 = 2000, which MainActivity.startOfDay then adjusts.
		minSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
				minLabel.setVisibility(View.VISIBLE);
			}

			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {}

			@Override
			public void onProgressChanged(SeekBar seekBar, int ratio, boolean direct) {
				int delta = maxValue - minValue;
				selectedMin = (int) (minValue + (delta * (1f * ratio / maxValue)));
				selectedMin = MainActivity.startOfDay(selectedMin);
				displayText.setText(MainActivity.formatDateShort(selectedMin) + " --> " +
								MainActivity.formatDateShort(selectedMax));
				// The date label follows the left edge of the thumb.
				int left = seekBar.getThumb().getBounds().left;
				minLabel.setX(left);
				minLabel.setText(MainActivity.formatDateLong(selectedMin));
				// A crossed range turns this bar red and shows an error, and the debounce timer is
				// not restarted; only a valid range clears both backgrounds.
				if (selectedMax < selectedMin) {
					minSeekBar.setBackgroundColor(Color.RED);
					displayText.setText(getResources().getString(R.string.generic_error) + " : Min > Max !");
				}
				else {
					minSeekBar.setBackgroundColor(Color.TRANSPARENT);
					maxSeekBar.setBackgroundColor(Color.TRANSPARENT);
					restartDebounce();
				}
			}
		});

		// Same mapping as the min slider, except the value is passed through
		// MainActivity.endOfDay, and a crossed range turns this bar red instead.
		maxSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
				maxLabel.setVisibility(View.VISIBLE);
			}

			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {}

			@Override
			public void onProgressChanged(SeekBar seekBar, int ratio, boolean direct) {
				int delta = maxValue - minValue;
				selectedMax = (int) (minValue + (delta * (1f * ratio / maxValue)));
				selectedMax = MainActivity.endOfDay(selectedMax);
				displayText.setText(MainActivity.formatDateShort(selectedMin) + " --> "
						+ MainActivity.formatDateShort(selectedMax));
				int left = seekBar.getThumb().getBounds().left;
				maxLabel.setX(left);
				maxLabel.setText(MainActivity.formatDateLong(selectedMax));
				if (selectedMax < selectedMin) {
					maxSeekBar.setBackgroundColor(Color.RED);
					displayText.setText(getResources().getString(R.string.generic_error) + " : Min > Max !");
				}
				else {
					minSeekBar.setBackgroundColor(Color.TRANSPARENT);
					maxSeekBar.setBackgroundColor(Color.TRANSPARENT);
					restartDebounce();
				}
			}
		});
	}
	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		// Replaces whatever the menu already held with this fragment's items.
		menu.clear();
		inflater.inflate(R.menu.fra_carte, menu);
	}

	@Override
	@SuppressLint("NonConstantResourceId")
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			// Search by eNB or TAC
			case R.id.action_search:
				final View searchLayout = getLayoutInflater().inflate(R.layout.dialog_map_search, null, false);
				final EditText searchInput = (EditText) searchLayout.findViewById(R.id.editText);

				AlertDialog.Builder alertSearch = new AlertDialog.Builder(requireContext());
				alertSearch.setTitle(getResources().getString(R.string.menu_search));
				alertSearch.setMessage(getResources().getString(R.string.map_src_enb_text));
				alertSearch.setIcon(android.R.drawable.ic_menu_search);
				alertSearch.setView(searchLayout);
				// One text field feeds both buttons; each listener receives this fragment and that
				// field.
				alertSearch.setPositiveButton(getResources().getString(R.string.map_src_enb_src), new EnbInputListener(this, searchInput));
				alertSearch.setNegativeButton(getResources().getString(R.string.map_src_tac_src), new LacInputListener(this, searchInput));
				alertSearch.create().show();
				searchInput.requestFocus();
				InputMethodManager inputMethodManager =
						(InputMethodManager) requireContext().getSystemService(Context.INPUT_METHOD_SERVICE);
				// Forces the soft keyboard open as the dialog appears.
				inputMethodManager.toggleSoftInput(InputMethodManager.SHOW_FORCED, InputMethodManager.HIDE_IMPLICIT_ONLY);
				return true;

			// Map range mode
			case R.id.action_range:
				// Leaving range mode reloads the box without the date filter; entering it only
				// shows the sliders.
				if (rangeMode) {
					toggleRangeMode(); saveMapCenter();
					loadTask = new MeteringLoadTask(ZERO_VALUE);
					loadTask.execute();
				} else toggleRangeMode();
				return true;

			// Map layers selection
			case R.id.action_layers:
				final View layersLayout = getLayoutInflater().inflate(R.layout.dialog_map_layers, null, false);
				final CheckBox layer1 = (CheckBox) layersLayout.findViewById(R.id.checkBox1);
				final CheckBox layer2 = (CheckBox) layersLayout.findViewById(R.id.checkBox2);
				final CheckBox layer3 = (CheckBox) layersLayout.findViewById(R.id.checkBox6);
				final CheckBox layer4 = (CheckBox) layersLayout.findViewById(R.id.checkBox3);
				final CheckBox layer5 = (CheckBox) layersLayout.findViewById(R.id.checkBox4);
				final CheckBox layer6 = (CheckBox) layersLayout.findViewById(R.id.checkBox5);

				// Listeners are set before setChecked, so each one is called wherever the saved
				// flag differs from the layout's default. Layer 3 uses checkBox6, and layers 4 to
				// 6 use checkBox3 to checkBox5.
				layer1.setOnCheckedChangeListener(new FirstCheckBoxListener(this, layer1));
				layer2.setOnCheckedChangeListener(new SecondCheckBoxListener(this, layer2));
				layer3.setOnCheckedChangeListener(new CheckLayer3Listener(this, layer3));
				layer4.setOnCheckedChangeListener(new CheckLayer4Listener(this, layer4));
				layer5.setOnCheckedChangeListener(new CheckLayer5Listener(this, layer5));
				layer6.setOnCheckedChangeListener(new CheckLayer6Listener(this, layer6));
				layer1.setChecked(showLayer1);
				layer2.setChecked(showLayer2);
				layer3.setChecked(showLayer3);
				layer4.setChecked(showLayer4);
				layer5.setChecked(showLayer5);
				layer6.setChecked(showLayer6);

				AlertDialog.Builder alertLayers = new AlertDialog.Builder(requireActivity());
				alertLayers.setView(layersLayout);
				alertLayers.setTitle(getResources().getString(R.string.map_dialog_layers_title));
				alertLayers.setNegativeButton(getResources().getString(R.string.action_cancel), null);
				alertLayers.setPositiveButton(getResources().getString(R.string.action_select), new FilterApplyListener(this));
				alertLayers.show(); return true;

			// Delete confirmation
			case R.id.action_delete:
				AlertDialog.Builder alertDelete = new AlertDialog.Builder(requireContext());
				alertDelete.setTitle(getResources().getString(R.string.dialog_delete_title));
				alertDelete.setMessage(getResources().getString(R.string.dialog_delete_msg));
				alertDelete.setIcon(R.drawable.ic_priority_high);
				alertDelete.setPositiveButton(getResources().getString(R.string.action_delete), new ClearDataListener(this));
				alertDelete.setNegativeButton(getResources().getString(R.string.action_cancel), null);
				alertDelete.show();
				return true;
		}
		return false;
	}

	@Override
	public void onPrepareOptionsMenu(Menu menu) {
		// The quit item's title depends on Service_Radio.serviceRunning at the time the menu is
		// prepared.
		MenuItem item = menu.findItem(R.id.action_quit);
		if (Service_Radio.serviceRunning) {
			item.setTitle(this.getResources().getString(R.string.notification_button));
		} else item.setTitle(getResources().getString(R.string.action_quit));
	}

	/**
	 * Closes the helper opened in onCreate; with the instance retained, this happens only when the
	 * fragment is finally destroyed.
	 */
	@Override
	public void onDestroy() { super.onDestroy(); dbHelper.close(); }

	/**
	 * Registers the live-marker receiver, restores the button states, starts statusUpdater when
	 * the service runs, and always ends range mode.
	 */
	@Override
	public void onResume() {
		super.onResume();
		final IntentFilter filter = new IntentFilter();
		filter.addAction("UPDATE_MAP");
		// Outside search mode, each UPDATE_MAP broadcast adds one marker directly to the overlays
		// and to no list. The layer flags do not apply to it, and the next load clears it. Missing
		// extras default to 48.853, 2.349 and level 1, and level 1 gets defaultIcon.
		updateReceiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				if (!searchMode) {
					String operator = intent.getStringExtra("nPlmn");
					double lat = intent.getDoubleExtra("lat", 48.853);
					double lon = intent.getDoubleExtra("lon", 2.349);
					int level = intent.getIntExtra("level", 1);
					int arfcn = intent.getIntExtra("arfcn", ZERO_VALUE);
					String type = intent.getStringExtra("nType");
					String tac = intent.getStringExtra("tac");
					String enb = intent.getStringExtra("enbId");
					if (type.equals("5G")) {
						Marker markerX = new Marker(mapView);
						markerX.setPosition(new GeoPoint(lat, lon));
						if (level > -90 && level < -44)
							markerX.setIcon(getResources().getDrawable(icon5gLevel4, null));
						else if (level > -108 && level <= -90)
							markerX.setIcon(getResources().getDrawable(icon5gLevel3, null));
						else if (level > -118 && level <= -108)
							markerX.setIcon(getResources().getDrawable(icon5gLevel2, null));
						else if (level > -125 && level <= -118)
							markerX.setIcon(getResources().getDrawable(icon5gLevel1, null));
						else markerX.setIcon(getResources().getDrawable(defaultIcon, null));
						markerX.setAnchor(0.5F, 0.5F);
						markerX.setTitle("4G+5G  " + level + " dBm");
						markerX.setSnippet(operator + "<br>TAC " + tac + "<br>eNB " + enb);
						mapView.getOverlays().add(markerX);
						markerX.setOnMarkerClickListener(new LiveMarker5gClickListener(MapFragment.this));
					} else if (type.equals("4G")) {
						Marker markerX = new Marker(mapView);
						markerX.setPosition(new GeoPoint(lat, lon));
						if (level > -90 && level < -44)
							markerX.setIcon(getResources().getDrawable(icon4gLevel4, null));
						else if (level > -108 && level <= -90)
							markerX.setIcon(getResources().getDrawable(icon4gLevel3, null));
						else if (level > -118 && level <= -108)
							markerX.setIcon(getResources().getDrawable(icon4gLevel2, null));
						else if (level > -125 && level <= -118)
							markerX.setIcon(getResources().getDrawable(icon4gLevel1, null));
						else markerX.setIcon(getResources().getDrawable(defaultIcon, null));
						markerX.setAnchor(0.5F, 0.5F);
						markerX.setTitle("4G  " + level + " dBm");
						markerX.setSnippet(operator + "<br>TAC " + tac + "<br>eNB " + enb);
						mapView.getOverlays().add(markerX);
						markerX.setOnMarkerClickListener(new LiveMarker4gClickListener(MapFragment.this));
					} else if (type.equals("3G")) {
						Marker markerX = new Marker(mapView);
						markerX.setPosition(new GeoPoint(lat, lon));
						if (level > -78 && level < -44)
							markerX.setIcon(getResources().getDrawable(icon3gLevel4, null));
						else if (level > -95 && level <= -78)
							markerX.setIcon(getResources().getDrawable(icon3gLevel3, null));
						else if (level > -105 && level <= -95)
							markerX.setIcon(getResources().getDrawable(icon3gLevel2, null));
						else if (level > -112 && level <= -105)
							markerX.setIcon(getResources().getDrawable(icon3gLevel1, null));
						else markerX.setIcon(getResources().getDrawable(defaultIcon, null));
						markerX.setAnchor(0.5F, 0.5F);
						markerX.setTitle("3G  " + level + " dBm");
						markerX.setSnippet(operator + "<br>LAC " + tac + "<br>CI " + enb);
						mapView.getOverlays().add(markerX);
						markerX.setOnMarkerClickListener(new LiveMarker3gClickListener(MapFragment.this));
					} else {
						// Type inconnu
						Marker markerX = new Marker(mapView);
						markerX.setPosition(new GeoPoint(lat, lon));
						markerX.setIcon(getResources().getDrawable(defaultIcon, null));
						markerX.setInfoWindow(null);
						markerX.setAnchor(0.5F, 0.5F);
						mapView.getOverlays().add(markerX);
						markerX.setOnMarkerClickListener(new LiveUnknownMarkerClickListener(MapFragment.this));
					}
					mapView.invalidate(); pointCount++;
					resultText.setText(pointCount + " " + getResources().getString(R.string.acy_carte_points));
				}
			}
		};
		// Registered as not exported, so broadcasts from other apps do not reach it; onPause
		// unregisters it.
		ContextCompat.registerReceiver(requireActivity(), updateReceiver, filter,
				ContextCompat.RECEIVER_NOT_EXPORTED);

		if (refreshSpinning) resetRefreshButton();
		else spinRefreshButton();

		rotateFab.animate().rotationBy(360).setDuration(300).start();
		if (!MainActivity.followGps)
			rotateFab.setImageResource(R.drawable.ic_gps_off_white);

		// statusUpdater reposts itself every 1500 ms until onPause removes it; without a running
		// service, the status text and the GPS button are hidden.
		if (MainActivity.isServiceRunning(requireContext())) {
			handler = new Handler(); handler.postDelayed(statusUpdater, 1500);
		} else {
			displayText.setVisibility(View.GONE);
			rotateFab.setVisibility(View.GONE);
		}
		// Range mode always ends on resume. The bars use INVISIBLE, which keeps their layout
		// space, while the labels use GONE.
		rangeMode = false;
		minSeekBar.setVisibility(View.INVISIBLE); maxSeekBar.setVisibility(View.INVISIBLE);
		minLabel.setVisibility(View.GONE); maxLabel.setVisibility(View.GONE);
		minTitle.setVisibility(View.GONE); maxTitle.setVisibility(View.GONE);
		// If tab 0 is selected, the tab strip's scroll position and indicator move to tab 1.
		if (MainActivity.tabLayout.getSelectedTabPosition() == 0)
			MainActivity.tabLayout.setScrollPosition(1, 0f, true, true);
	}

	@Override
	public void onPause() {
		super.onPause();
		requireActivity().unregisterReceiver(updateReceiver);
		if (null != handler) handler.removeCallbacks(statusUpdater);
	}

	/**
	 * Centres the map on the row whose ID equals countRecords() and starts a box load. With no
	 * records the centre becomes 0, 0, which centerMapOn answers with zoom 6.
	 */
	@Override
	public void onStart() {
		super.onStart();
		int latestId = dbHelper.countRecords();
		if (latestId > 0) {
			SQLiteDatabase sqLiteDatabase = dbHelper.getReadableDatabase();
			Cursor cursor = sqLiteDatabase.query("Metering", null, "ID=" +
							latestId, null, null, null, null);
			Log.d("ContentValues", String.valueOf(cursor));
			if (cursor.moveToFirst()) {
				centerLat = cursor.getDouble(8); centerLon = cursor.getDouble(9);
			}
			cursor.close();
		} else {
			Toast.makeText(getActivity(), getResources().getString(R.string.acy_carte_no_record),	Toast.LENGTH_SHORT).show();
			centerLat = ZERO_VALUE; centerLon = ZERO_VALUE;
		}
		centerMapOn(centerLat, centerLon);
		loadTask = new MeteringLoadTask(ZERO_VALUE);
		loadTask.execute();
	}

	@Override
	public void onStop() {
		super.onStop();
		if (null != loadTask) {
			loadTask.cancel(true);
		}
		if (searchMode) {
			searchMode = false; searchPending = false;
			requireActivity().setTitle(R.string.app_name);
			refreshFab.setImageResource(R.drawable.ic_refresh_white);
		}
	}

	// ---- Runtime helpers ---------------------------------------------

	public final void centerMapOn(double lat, double lon) {
		// A latitude of exactly 0 counts as "no position" and zooms out to 6; any other value
		// keeps the current zoom.
		mapController = (MapController) mapView.getController();
		GeoPoint center = new GeoPoint(lat, lon);
		mapController.setCenter(center);
		if (lat == ZERO_VALUE) mapController.setZoom(6d);
	}

	/** True if the zoom crossed between tiers (0/1/2) since the last load. */
	public boolean isZoomTierChanged(double zoom) {
		// Uses the same bounds as doInBackground, so 16.5 is tier 1 and 16.6 is tier 2. Callers
		// pass the rounded zoom before the new load updates zoomTier.
		int prev = zoomTier;
		int current;
		if (zoom > 16.5) current = 2;
		else if (zoom >= 14.5) current = 1;
		else current = 0;
		return current != prev;
	}

	/** Restocke les overlays de cellule sur la carte. */
	public void addOverlays(ArrayList<Marker> overlays) {
		// Null or empty lists are ignored. Otherwise the markers are appended after the existing
		// overlays and the map is redrawn once.
		if ((null != overlays) && (overlays.size() > 0)) {
			for (Marker marker : overlays)
				mapView.getOverlays().add(marker);
			mapView.invalidate();
		}
	}

	public void removeOverlays(ArrayList<Marker> overlays) {
		// Counterpart of addOverlays: removes each listed marker from the overlays and redraws
		// once.
		if ((null != overlays) && (overlays.size() > 0)) {
			for (Marker markerX : overlays)
				mapView.getOverlays().remove(markerX);
			mapView.invalidate();
		}
	}

	public void closeKeyboard() {
		try {
			InputMethodManager inputMethodManager =
							(InputMethodManager) requireContext().getSystemService(Context.INPUT_METHOD_SERVICE);
			// toggleSoftInput flips the keyboard state, so this hides a keyboard that the search
			// dialog forced open.
			inputMethodManager.toggleSoftInput(InputMethodManager.SHOW_IMPLICIT, ZERO_VALUE);
		} catch (NullPointerException e) { Log.d(logTag, "catch NullPointerException @ closeKeyboard()"); }
	}

	public void restartDebounce() {
		// Each call cancels the pending timer and starts a new one of 1000 ms with 100 ms ticks,
		// so a run of slider changes leaves a single timer pending.
		if (null != debounceTimer) debounceTimer.cancel();
		debounceTimer = new RetryTimer(this, 1000L, 100L).start();
	}

	/** Toggle range mode: set the min/max seekbars from the DB start and end dates. */
	public final void toggleRangeMode() {
		// Turning range mode on is refused in search mode; turning it off always works. Both
		// directions re-read column 1 of the oldest and the newest row into minValue and maxValue
		// and reset the selection to that span. An empty table leaves both values as they were.
		if (!searchMode || rangeMode) {
			rangeMode = !rangeMode;
			Cursor cursor1 = dbHelper.getReadableDatabase().rawQuery(
					"SELECT * FROM Metering ORDER BY Date ASC LIMIT 1", null);
			if (cursor1.getCount() > 0) {
				while (cursor1.moveToNext()) {
					minValue = cursor1.getInt(1);
				}
			} cursor1.close();
			Cursor cursor2 = dbHelper.getReadableDatabase().rawQuery(
					"SELECT * FROM Metering ORDER BY Date DESC LIMIT 1", null);
			if (cursor2.getCount() > 0) {
				while (cursor2.moveToNext()) {
					maxValue = cursor2.getInt(1);
				}
			}
			cursor2.close();
			Log.d(logTag, "min=" + minValue + ", max=" + maxValue);
			selectedMin = minValue; selectedMax = maxValue;

			if (rangeMode) {
				// Both bars take maxValue as their max; the min bar at 0 and the max bar at full
				// map back to minValue and maxValue, which selects the whole span.
				minSeekBar.setMax(maxValue); minSeekBar.setProgress(ZERO_VALUE);
				maxSeekBar.setMax(maxValue); maxSeekBar.setProgress(maxValue);
				resetRefreshButton();

				displayText.setVisibility(View.VISIBLE);
				minSeekBar.setVisibility(View.VISIBLE); maxSeekBar.setVisibility(View.VISIBLE);
				minLabel.setVisibility(View.VISIBLE); maxLabel.setVisibility(View.VISIBLE);
				minTitle.setVisibility(View.VISIBLE); maxTitle.setVisibility(View.VISIBLE);

			} else {
				refreshFab.setImageResource(R.drawable.ic_refresh_white);
				displayText.setVisibility(View.GONE);
				minSeekBar.setVisibility(View.GONE); maxSeekBar.setVisibility(View.GONE);
				minLabel.setVisibility(View.GONE); maxLabel.setVisibility(View.GONE);
				minTitle.setVisibility(View.GONE); maxTitle.setVisibility(View.GONE);
			}
		}
	}

	public final void saveMapCenter() {
		// Rounds to five decimals: 48.8534567 × 100000 = 4885345.67, which rounds to 4885346 and
		// gives 48.85346.
		IGeoPoint geoPoint = mapView.getMapCenter();
		double lat = geoPoint.getLatitude();
		double lon = geoPoint.getLongitude();
		centerLat = (double) Math.round(lat * 100000) / 100000;
		centerLon = (double) Math.round(lon * 100000) / 100000;
	}

	/** Maps an EARFCN to a band group (1, 2 or 3; 0 if not listed). */
	public int getBandIndex(int earfcn) {
		// Ranges are checked in order. Zero and negatives, 4950–5009, 6600–9209, 9800–68585,
		// 68936–69035 and anything above 69465 give 0; for example, 1300 gives 2.
		if (earfcn > 0 && earfcn <= 599) return 3;
		else if (earfcn >= 600 && earfcn <= 1199) return 2;
		else if (earfcn >= 1200 && earfcn <= 1949) return 2;
		else if (earfcn >= 1950 && earfcn <= 2399) return 3;
		else if (earfcn >= 2400 && earfcn <= 2749) return 1;
		else if (earfcn >= 2750 && earfcn <= 3449) return 3;
		else if (earfcn >= 3450 && earfcn <= 3799) return 1;
		else if (earfcn >= 3800 && earfcn <= 4149) return 2;
		else if (earfcn >= 4150 && earfcn <= 4749) return 3;
		else if (earfcn >= 4750 && earfcn <= 4949) return 2;
		else if (earfcn >= 5010 && earfcn <= 5849) return 1;
		else if (earfcn >= 5850 && earfcn <= 6449) return 1;
		else if (earfcn >= 6450 && earfcn <= 6599) return 2;
		else if (earfcn >= 9210 && earfcn <= 9799) return 1;
		else if (earfcn >= 68586 && earfcn <= 68935) return 1;
		else if (earfcn >= 69036 && earfcn <= 69465) return 2;
		else return ZERO_VALUE;
	}

	public final void spinRefreshButton() {
		refreshFab.animate().rotationBy(360).setDuration(300).start();
	}

	public final void resetRefreshButton() {
		// Switches to the renew icon, spins once while growing to 1.1×, then scales back to 1 when
		// the spin ends.
		refreshFab.setImageResource(R.drawable.ic_renew_white);
		refreshFab.animate().rotationBy(360).setDuration(300).scaleX(1.1F)
				.scaleY(1.1F).withEndAction(new Runnable() {
			@Override
			public void run() { refreshFab.animate().scaleX(1f).scaleY(1f).start(); }
		}).start();
	}

	/** Rotates the GPS FAB, then updates its icon. */
	public void rotateFabBy(int angle) {
		// The 330 ms turn finishes before GpsIconRunnable runs.
		rotateFab.animate().rotationBy(angle).setDuration(330).withEndAction(
				new GpsIconRunnable(this, angle)).start();
	}

	/**
	 * Runs on the UI thread through handler. Outside range mode, it writes the service state into
	 * displayText, and each of the listed plmn codes has its own text. A 4G or 5G cellId is shown
	 * as cellId/256 and the remainder, so 1000 appears as 3:232.
	 */
	public final Runnable statusUpdater = new Runnable() { public void run() {
		if (!rangeMode) {
			if (Service_Radio.plmn.equals("-1") || Service_Radio.plmn.equals("-4")) {
				displayText.setText("");
			} else if (Service_Radio.plmn.equals("-2")) {
				displayText.setText(getResources().getString(R.string.plmn_no_network));
			} else if (Service_Radio.plmn.equals("-3")) {
				displayText.setText(getResources().getString(R.string.plmn_airplane));
			} else if (3 == Service_Radio.networkType) {
				displayText.setText("3G   " + Service_Radio.signalLevel + " dBm");
			} else if ((4 == Service_Radio.networkType) && (Service_Radio.cellId > ZERO_VALUE)) {
				int enbId = Service_Radio.cellId / 256;
				int lacId = Service_Radio.cellId - (enbId * 256);
				displayText.setText("4G  " + enbId + ":" + lacId + "  " +
								Service_Radio.signalLevel + " dBm");
			} else if ((5 == Service_Radio.networkType) && (Service_Radio.cellId > ZERO_VALUE)) {
				int enbId = Service_Radio.cellId / 256;
				int lacId = Service_Radio.cellId - (enbId * 256);
				displayText.setText("5G  " + enbId + ":" + lacId + "  " +
								Service_Radio.signalLevel + " dBm");
			} else displayText.setText(getResources().getString(R.string.plmn_no_network));
		}
		// Auto-centre sur la position de Service_Radio si le suivi GPS est actif
		if (MainActivity.followGps && (Service_Radio.latitude != 0)) centerMapOn(Service_Radio.latitude,
						Service_Radio.longitude);
		// Reposting keeps the loop alive; only removeCallbacks in onPause stops it.
		handler.postDelayed(this, 1500);
	}};

}
