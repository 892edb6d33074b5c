/*
 * Hosts the main screen: a toolbar, a two-tab bar and a navigation drawer that swap fragments into
 * one content container through showFragment. It also provides static helpers for dates, operator
 * names and radio channel bands. onCreate builds the views, reads preferences and permission
 * state, then shows the signal page or, without fine location, a permissions page. Lifecycle
 * methods work in pairs: onResume binds to the radio service if it is already running and
 * registers a close receiver, and onPause undoes both. Shared state lives in static fields for
 * binding, permissions and settings, and settings are reloaded when the settings screen returns
 * with request code 100.
 */
package fr.welvaro.ea_signal;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.ActivityManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.preference.PreferenceManager;

import app.map.DriveModeFragment;
import app.map.MapFragment;
import app.map.MeteringDatabase;
import app.map.PermissionsFragment;
import app.map.SignalFragment;

import com.google.android.material.navigation.NavigationView;
import com.google.android.material.tabs.TabLayout;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Objects;

public class MainActivity extends AppCompatActivity implements NavigationView.OnNavigationItemSelectedListener {

    public String logTag = "[EA Signal] Main_Activity ";

    /**
     * Recreated and registered in every onResume and unregistered in onPause, so it only listens
     * while the activity is in the foreground.
     */
    public BroadcastReceiver closeReceiver;

    // SQLite
    public MeteringDatabase dbHelper;

    /**
     * Held statically and assigned in onCreate; closed after each drawer selection.
     */
    public static DrawerLayout drawerLayout;
    public NavigationView navigationView;
    /**
     * Set from the package version code in onCreate before loadPreferences runs, which compares it
     * with the stored prefsBuild value.
     */
    public static int buildNumber;
    /**
     * Filled from Build.MODEL in onStart.
     */
    public static String deviceModel;

    // BIND TO SERVICE
    public static boolean isServiceBound;

    public static int rsrq;
    public static int snr = Integer.MAX_VALUE;

    public static int timingAdvance;
    /**
     * Empty by default, so operatorName() falls back to the network code lookup until a name is
     * stored here.
     */
    public static String operatorName = "";
    public static int count3g;

    public static int count4g;

    public static int count5g;

    public static boolean followGps = true;

    // SETTINGS

    public static boolean keepScreenOn;
    /**
     * Read from the "bip" preference in loadPreferences, defaulting to true.
     */
    public static boolean bipEnabled;
    public static boolean dualSim; // Support multi SIM
    /**
     * Only 0 or 1; loadPreferences maps the stored string "1" to 1 and any other number to 0.
     */
    public static int simSlot = 0; // SIM card selected in the multi SIM

    // PERMISSIONS

    public static boolean hasLocationPermission;
    /**
     * Written both by updatePermissionState and by the permission result callback.
     */
    public static boolean hasBackgroundLocation;
    /**
     * Request code matched in onRequestPermissionsResult; the background-location follow-up
     * request reuses it, so its answer is handled by the same branch.
     */
    public int permissionRequestCode = 101;

    // Mise en place d'un adaptateur pour se lier au service radio
    public ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            Service_Radio.LocalBinder binder = (Service_Radio.LocalBinder) service;
            // Only the connection callbacks and the two unbind paths write this static flag;
            // onPause and stopRadioService check it so unbindService is called only while a
            // binding is held.
            isServiceBound = true;
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Called when the service's connection is lost, not on a normal unbind, so the flag is
            // also cleared explicitly after each unbindService.
            isServiceBound = false;
        }
    };



    // Format date and time
    public static String formatDateShort(long time) {
        // The argument is in seconds, so it is scaled to milliseconds; the pattern uses the
        // default locale and time zone and gives a two-digit year.
        Date date = new Date(time * 1000);
        SimpleDateFormat sdf = new SimpleDateFormat("dd.MM.yy");
        return sdf.format(date);
    }

    public static String formatDateLong(long time) {
        Date date = new Date(time * 1000);
        // Same as formatDateShort but with a four-digit year.
        SimpleDateFormat sdf = new SimpleDateFormat("dd.MM.yyyy");
        return sdf.format(date);
    }

    // Time functions
    public static int endOfDay(int time) {
        // Multiplying by 1000L widens to long before the product, so large second counts do not
        // overflow int arithmetic.
        Date date = new Date(time * 1000L);
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);
        // Moves the calendar to 23:59:59.000 of the same local day, in the default time zone given
        // by Calendar.getInstance().
        calendar.set(java.util.Calendar.HOUR_OF_DAY, 23);
        calendar.set(java.util.Calendar.MINUTE, 59);
        calendar.set(java.util.Calendar.SECOND, 59);
        calendar.set(java.util.Calendar.MILLISECOND, 0);
        Log.i("Time", calendar.getTime().toString());
        // Converted back to whole seconds, the same int unit used by startOfDay and
        // currentTimeSeconds.
        return (int) (calendar.getTimeInMillis() / 1000);
    }

    // Operator name from the MCC/MNC code, unless a name is already known
    public static String operatorName() {
        // A stored name of two or more characters wins; a null, empty or one-character value falls
        // back to the code lookup below.
        if (operatorName != null && operatorName.length() > 1) {
            return operatorName;
        } else {
            // The code is compared by exact string match, so a code with other digits or padding
            // gets no label.
            String plmn = Service_Radio.plmn;
            if (plmn.equals("20801")) {
                return "Orange F";
            } else if (plmn.equals("20810")) {
                return "F SFR";
            } else if (plmn.equals("20815")) {
                return "Free";
            } else if (plmn.equals("20820")) {
                return "F Bouygues";
            } else if (plmn.equals("34001")) {
                return "Orange Caraïbe";
            } else if (plmn.equals("34002")) {
                return "Outremer Tel.";
            } else if (plmn.equals("34004") || plmn.equals("34009") || plmn.equals("74204")) {
                return "Free Caraïbe";
            } else if (plmn.equals("34008")) {
                return "Dauphin Tel.";
            } else if (plmn.equals("34010")) {
                return "GTPM";
            } else if (plmn.equals("34011")) {
                return "GYPM";
            } else if (plmn.equals("34012")) {
                return "MTPM";
            } else if (plmn.equals("34020")) {
                return "Digicel";
            } else if (plmn.equals("64700")) {
                return "Orange";
            } else if (plmn.equals("64701")) {
                return "Maore mobile";
            } else if (plmn.equals("64702") || plmn.equals("64703")) {
                return "Telco OI";
            } else if (plmn.equals("64704")) {
                return "Zeop";
            } else if (plmn.equals("64710")) {
                return "SRR";
            } else if (plmn.equals("26001")) {
                return "Plus";
            } else if (plmn.equals("26002")) {
                return "T-Mobile";
            } else if (plmn.equals("26003")) {
                return "Orange";
            } else if (plmn.equals("26006")) {
                return "Play";
            } else if (plmn.equals("302220")) {
                return "Telus";
            } else if (plmn.equals("302720")) {
                return "Rogers";
            } else if (plmn.equals("-2")) {
                return "MCC/MNC fail";
            } else {
                // Any unknown code is returned unchanged, so the caller still shows the raw code.
                return plmn;
            }
        }
    }
    // End of func operatorName

    public static TabLayout tabLayout;


    /**
     * Handles the toolbar menu inflated in onCreateOptionsMenu; items not listed go to the
     * superclass.
     */
    @SuppressLint("NonConstantResourceId")
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {

            case R.id.action_info:

                startActivity(new Intent(this, Activity_Info.class));

                return true;

            case R.id.action_telephony:

                startActivity(new Intent(this, Activity_RadioData.class));

                return true;

            case R.id.action_quit:

                // The service's static running flag is cleared first, and the stop happens only if
                // the system still lists the service as running.
                Service_Radio.serviceRunning = false;

                if (isServiceRunning(MainActivity.this)) {
                    stopRadioService();
                }

                // finish closes only this activity; onPause then unregisters the close receiver
                // and drops any remaining binding.
                finish();

                return true;

        }

        return super.onOptionsItemSelected(item);

    }

    @Override
    public void onPause() {
        super.onPause();

        // Balances the registerReceiver in onResume; since each resume registers a fresh receiver,
        // each pause unregisters the last one.
        unregisterReceiver(closeReceiver);

        if (isServiceBound) {
            // unbindService throws IllegalArgumentException when the connection is not registered;
            // the error is only logged and the flag is cleared anyway.
            try {
                unbindService(serviceConnection);
            } catch (IllegalArgumentException e) {
                Log.e(logTag, "IllegalArgumentException unbindService");
            }
            isServiceBound = false;//Set the service state to false
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        // Se relie au service radio s'il tourne déjà
        if (isServiceRunning(MainActivity.this) && !isServiceBound) {
            // Binds only to a service that is already running and only once; starting the service
            // itself is left to startRadioService.
            bindService(new Intent(this, Service_Radio.class), serviceConnection, Context.BIND_AUTO_CREATE);
        }

        /* Closes the main activity when the ACTION_CLOSE_LTE broadcast is received. */
        IntentFilter iff = new IntentFilter();
        iff.addAction("ACTION_CLOSE_LTE");

        // A new anonymous receiver on each resume; it finishes this activity when an intent with
        // the action ACTION_CLOSE_LTE is broadcast.
        closeReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                MainActivity.this.finish();
            }
        };

        registerReceiver(closeReceiver, iff);
    }

    /* ////////////// PERMISSIONS REQUEST STAFF /////////////// */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        // Only results for permissionRequestCode are handled; permissions and grantResults are
        // parallel arrays walked by index.
        if (requestCode == permissionRequestCode) {

            // Compare permissions & given answers
            for (int i = 0; i < permissions.length; i++) {

                // BACKGROUND_LOCATION
                if (permissions[i].equalsIgnoreCase(Manifest.permission.ACCESS_BACKGROUND_LOCATION)) {
                    // PERMISSION_GRANTED is 0 and PERMISSION_DENIED is -1, so any non-negative
                    // result counts as granted.
                    if (grantResults[i] >= 0) {
                        // GRANTED
                        hasBackgroundLocation = true;
                        Log.d(logTag, "RESULT BACKGROUND_LOCATION -> OK");
                    } else {
                        // Nope!
                        hasBackgroundLocation = false;
                        Log.w(logTag, "RESULT BACKGROUND_LOCATION -> Niet");
                    }
                }

                // LOCATION
                if (permissions[i].equals(Manifest.permission.ACCESS_FINE_LOCATION)) {

                    // The fine-location answer is not read from grantResults; the state is re-read
                    // from the system, which also refreshes hasBackgroundLocation.
                    updatePermissionState();

                    // Then ask for the background location
                    if (Build.VERSION.SDK_INT >= 29) {
                        // From API 29 background location is asked for in a separate request after
                        // the fine-location answer, whatever that answer was; its result comes
                        // back through this same method and sets hasBackgroundLocation in the
                        // first branch.
                        String[] permission = new String[]{Manifest.permission.ACCESS_BACKGROUND_LOCATION};

                        int permissionRequestCode = MainActivity.this.permissionRequestCode;
                        validateRequestPermissionsRequestCode(permissionRequestCode);
                        // Request permission
                        requestPermissions(permission, permissionRequestCode);
                    }
                }

            }

        }


    }

    /* /////////////// Fct onCreate() ///////////////// */

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        ///////////////// TAB LAYOUT
        tabLayout = findViewById(R.id.tab_layout);

        // Both tabs are added before the listener is attached, so adding them swaps no fragment;
        // the first page is chosen at the end of onCreate.
        TabLayout.Tab tabMonit = tabLayout.newTab();
        tabMonit.setText(R.string.nav_menu_monit);
        tabLayout.addTab(tabMonit);

        TabLayout.Tab tabMap = tabLayout.newTab();
        tabMap.setText(R.string.nav_menu_map);
        tabLayout.addTab(tabMap);

        // Navigation drawer
        drawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);

        // The toggle ties the toolbar's drawer button to drawerLayout; syncState below aligns its
        // icon with the drawer's open state.
        ActionBarDrawerToggle toggle = new ActionBarDrawerToggle(this, drawerLayout, toolbar, R.string.navigation_drawer_open,
                R.string.navigation_drawer_close
        );

        // Register the toggle as a drawer listener
        drawerLayout.addDrawerListener(toggle);

        // Sync the toggle indicator with the drawer state
        toggle.syncState();

        navigationView = (NavigationView) findViewById(R.id.nav_view);
        // Drawer selections come back to onNavigationItemSelected on this activity.
        navigationView.setNavigationItemSelectedListener(this);

        // Database

        dbHelper = new MeteringDatabase(this);

        // Must run before loadPreferences, which compares this version code with the stored one.
        buildNumber = getAppPackageInfo(this).versionCode;

        /////////////// NAVIGATION MENU
        // Define & fill the menu's header
        View hView = navigationView.getHeaderView(0);
        // These views belong to header view 0 of the navigation view, not to the activity layout,
        // so they are looked up from hView.
        TextView header = hView.findViewById(R.id.tv_nav_header);
        TextView tvRel = hView.findViewById(R.id.tv_nav_rel);

        header.setText(getResources().getString(R.string.app_name) + "  " + MainActivity.getAppPackageInfo(this).versionName);
        tvRel.setText("REL");

        // Get the default settings
        loadPreferences();

        // Selection and reselection both replace the content with a new fragment instance and
        // check the matching drawer item, so tapping the current tab reloads its page; positions
        // other than 0 and 1 do nothing.
        TabLayout.OnTabSelectedListener tabListener = new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tabSelected) {
                int position = tabSelected.getPosition();
                if (position == 0) {
                    // switch to monitoring mode
                    navigationView.getMenu().getItem(0).setChecked(true);
                    showFragment(new SignalFragment());
                } else if (position == 1) {
                    // Show map stuff
                    navigationView.getMenu().getItem(1).setChecked(true);
                    showFragment(new MapFragment());
                }
            }

            @Override
            public void onTabReselected(TabLayout.Tab tab) {
                int position = tab.getPosition();
                if (position == 0) {
                    // switch to monitoring mode
                    navigationView.getMenu().getItem(0).setChecked(true);
                    showFragment(new SignalFragment());
                } else if (position == 1) {
                    // Show map stuff
                    navigationView.getMenu().getItem(1).setChecked(true);
                    showFragment(new MapFragment());
                }
            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {

            }
        };
        tabLayout.addOnTabSelectedListener(tabListener);

        ////////////////// GET PHONE STATUS
        updatePermissionState();

        //  LOAD FRAGMENT AT FIRST RUN
        if (savedInstanceState == null) {


            // Only on a fresh start: after recreation the fragment manager restores the previous
            // fragment itself, and replacing it here would discard it. Without fine location no
            // drawer item is checked.
            if (hasLocationPermission) {
//              Fragment SIGNAL as default view
                showFragment(new SignalFragment());
                navigationView.getMenu().getItem(0).setChecked(true);
            } else {
                // No location. Change the fragment to tell the user why the app can't be used
                showFragment(new PermissionsFragment());
            }
        }

    }

    /**
     * Drawer items: 0 and 1 are the two tabs' pages, the others open drive mode or another screen.
     * Settings are started for result so that onActivityResult reloads them.
     */
    @SuppressLint("NonConstantResourceId")
    @Override
    public boolean onNavigationItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.nav_monit:
                // Selecting a tab fires the tab listener or its reselection callback, which shows
                // the page and checks the drawer item, so this case only moves the tab.
                tabLayout.selectTab(tabLayout.getTabAt(0));
                break;
            case R.id.nav_map:
                tabLayout.selectTab(tabLayout.getTabAt(1));
                break;
            // Drive mode has no tab; its fragment replaces the content while the tab bar keeps its
            // current selection.
            case R.id.nav_drive:
                showFragment(new DriveModeFragment());
                break;
            case R.id.nav_export:
                startActivity(new Intent(this, Activity_Export.class));
                break;
            case R.id.nav_compress:
                startActivity(new Intent(this, Activity_Process.class));
                break;
            case R.id.nav_settings:
                startActivityForResult(new Intent(this, Settings.class), 100);
                break;
            case R.id.nav_info:
                startActivity(new Intent(this, Activity_Info.class));
                break;
        }
        // Every item closes the drawer and returns true, marking the item as handled even for ids
        // not listed.
        drawerLayout.closeDrawer(GravityCompat.START);
        return true;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.main, menu);
        return true;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Removes the keep-awake flag that loadPreferences may have added, then closes the
        // database helper opened in onCreate.
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        dbHelper.close();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    public static boolean isServiceRunning(Context context) {
        ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        // Walks every running service the system reports and matches the fully qualified class
        // name of Service_Radio; returns false when none matches.
        for (ActivityManager.RunningServiceInfo service : manager
                .getRunningServices(Integer.MAX_VALUE))
            if ("fr.welvaro.ea_signal.Service_Radio".equals(service.service.getClassName()))
                return true;

        return false;
    }

    public void updatePermissionState() {
        /* Instead of getting a callback when permission is changed, we simply check the
         * permissions right now and save them as a state. */

        int SDKversion = Build.VERSION.SDK_INT;

        // LOCATION !!
        hasLocationPermission = (checkCallingOrSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED);

        // Background location is a separate permission only from API 29; at 28 and below it is
        // treated as granted.
        if (SDKversion > 28) {
            // Checks if app already has this permission !
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_BACKGROUND_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                Log.v(logTag, "BACKGROUND_LOCATION -> OK");
                hasBackgroundLocation = true;
            } else {
                hasBackgroundLocation = false;
            }

        } else {
            hasBackgroundLocation = true;
        }
    }

    /**
     * Current time in whole seconds, truncated, in the same int unit as startOfDay, endOfDay and
     * the date formatters.
     */
    public static int currentTimeSeconds() {
        return (int) (System.currentTimeMillis() / 1000);
    }

    /**
     * Returns local midnight of the day containing time, in seconds. Together with endOfDay,
     * a day without a clock change spans 86399 seconds from start to end.
     */
    public static int startOfDay(int time) {
        // 1000L keeps the multiplication in long, as in endOfDay.
        Date date = new Date(time * 1000L);
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);
        calendar.set(java.util.Calendar.HOUR_OF_DAY, 0);
        calendar.set(java.util.Calendar.MINUTE, 0);
        calendar.set(java.util.Calendar.SECOND, 0);
        calendar.set(java.util.Calendar.MILLISECOND, 0);
        return (int) (calendar.getTimeInMillis() / 1000);
    }

    public static PackageInfo getAppPackageInfo(Context context) {
        PackageInfo pi = null;
        try {
            // Looks up this app's own package; on NameNotFoundException the error is logged and
            // null is returned instead of throwing.
            pi = context.getPackageManager().getPackageInfo(context.getPackageName(), PackageManager.GET_ACTIVITIES);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
            Log.e("[Main]_acy", Objects.requireNonNull(e.getMessage()));
        }
        return pi;
    }

    /**
     * Shows the signal page directly and only moves the tab indicator with setScrollPosition,
     * which does not select the tab, so the tab listener does not run and no second fragment is
     * created.
     */
    public void showMonitorPage() {
        showFragment(new SignalFragment());

        navigationView.getMenu().getItem(0).setChecked(true);
        tabLayout.setScrollPosition(0, 0f, true, true);
    }

    public void showFragment(Fragment fragment) {

        // Every page change goes through here: the fragment in R.id.content_main is replaced and
        // no back-stack entry is added, so Back does not return to the previous page.
        FragmentManager fragmentManager = getSupportFragmentManager();
        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();

        // Replace the current fragment
        fragmentTransaction.replace(R.id.content_main, fragment);
        fragmentTransaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);

        // Commit the transaction
        fragmentTransaction.commit();
    }

    public void startRadioService() {
        Intent serviceIntent = new Intent(this, Service_Radio.class);
        // Binding with BIND_AUTO_CREATE creates the service and sets isServiceBound through
        // serviceConnection; starting it as well keeps it alive after onPause unbinds.
        bindService(serviceIntent, serviceConnection, Context.BIND_AUTO_CREATE);

        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            // Before Oreo
            startService(serviceIntent);

        } else {
            // From API 26 (O) the start must be a foreground-service start, and the service then
            // has to call startForeground itself shortly after.
            startForegroundService(serviceIntent);
        }


    }

    public void stopRadioService() {
        if (MainActivity.isServiceBound) {
            try {
                unbindService(serviceConnection);
            } catch (IllegalArgumentException e) {
                Log.e(logTag, "catch IllegalArgumentException unbindService Radio");
            }

            //Set the service state to false
            MainActivity.isServiceBound = false;

        }

        Intent intent = new Intent(this, Service_Radio.class);
        // A service that is both bound and started is destroyed only once it is unbound and
        // stopped, so the binding is dropped first and stopService follows.
        stopService(intent);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        Log.d(logTag, "onActivityResult > RequestCode = " + requestCode);

        // Only request code 100, used for the settings screen, triggers a reload; the result code
        // is not checked, so leaving settings by Back still reloads.
        switch (requestCode) {
            case 100:
                loadPreferences();
                break;
            default:
                break;
        }

    }

    @Override
    public void onBackPressed() {
        // Back first closes an open drawer and only otherwise performs the default back action.
        DrawerLayout drawer = (DrawerLayout) findViewById(R.id.drawer_layout);
        if (drawer.isDrawerOpen(GravityCompat.START)) {
            drawer.closeDrawer(GravityCompat.START);
        } else {
            // Default back handling
            super.onBackPressed();
        }
    }

    @Override
    public void onStart() {
        super.onStart();

        String androidVersion = android.os.Build.VERSION.RELEASE;
        deviceModel = Build.MODEL;
        Log.i(logTag, "Android " + androidVersion + " - Model " + deviceModel);

        // The three folders are checked on every start, so one removed while the app was stopped
        // is created again.
        createAppDirectory("Exports");
        createAppDirectory("Backup");
        createAppDirectory("Snapshots");
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    // Loads preferences from the xml settings file and updates the current values
    public void loadPreferences() {
        // Get the default settings
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getBaseContext());

        // Defaults apply when a key was never saved: keep-awake off and beep on.
        keepScreenOn = prefs.getBoolean("noStandBy", false);
        bipEnabled = prefs.getBoolean("bip", true);

        // The window flag follows the setting both ways, so turning it off in settings clears a
        // flag set earlier.
        if (keepScreenOn) {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        } else {
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }

        // Multi sim
        dualSim = prefs.getBoolean("dualSim", false);
        // The list preference stores the slot as a string, so it is parsed; 1 selects the second
        // slot and any other number the first, matching the summary shown in Settings.
        if (Integer.parseInt(prefs.getString("simSlot", "0")) == 1) {
            simSlot = 1;
        } else {
            simSlot = 0;
        }

		/*
		 * Compare the stored SharedPrefs build with the current build number
		 * and store the current one if it is newer.
		 */

        final int thisDate = prefs.getInt("prefsBuild", 0);

        // With the default 0 for a missing key, a first run with a positive version code logs an
        // update and stores the current build; later runs write only when the version code grows.
        if (thisDate < buildNumber) {
            Log.i(logTag, "Update from build " + thisDate + " -> " + buildNumber + " !");

            // Write the build number to the sharedpreferoences editor
            SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(MainActivity.this).edit();
            editor.putInt("prefsBuild", buildNumber);
            // apply writes asynchronously, so the new value is visible in memory at once but may
            // reach disk later.
            editor.apply();
        }
    }

    /**
     * Checks if a directory is present and tries to create it
     *
     * @param dirName The name of the directory
     */
    public void createAppDirectory(String dirName) {
        // The folder lives in the app-specific external files directory; mkdir creates only this
        // last level, and a failure is reported with a toast and a log line.
        File myDir = new File(getExternalFilesDir(null) + File.separator + dirName);
        // An existing folder is left as it is.
        if (!myDir.exists()) {
            if (!myDir.mkdir()) {
                Toast.makeText(this, "Error while creating directory", Toast.LENGTH_LONG).show();
                Log.e(logTag, "Error while creating the directory " + dirName);
            }
        }
    }

    /**
     * Get the band in MHz from a UARFCN value
     *
     * @param uarfcn The UARFCN value as an integer
     * @return The frequency band as a String
     */
    public static String bandFromUarfcn(int uarfcn) {
        // Zero and negative channel numbers return an empty string, unlike unmatched positive
        // values, which return "-".
        if (uarfcn <= 0) {
            return "";
        }

        // UARFCN

        if (uarfcn >= 10562 && uarfcn <= 10838) {
            // Ranges are tested in order and the first match wins; for example 10700 lies within
            // 10562 to 10838 and gives "2100 MHz", while 3100 falls between ranges and gives "-".
            return "2100 MHz";

        } else if (uarfcn >= 2937 && uarfcn <= 3088) {
            return "900 MHz";

        } else if (uarfcn >= 9662 && uarfcn <= 9938) {
            return "1900 MHz";

        } else if (uarfcn >= 1162 && uarfcn <= 1513) {
            return "1800 MHz";

        } else if (uarfcn >= 1537 && uarfcn <= 1738) {
            return "2100 MHz";

        } else if (uarfcn >= 4357 && uarfcn <= 4458) {
            return "880 MHz";

        } else if (uarfcn >= 2237 && uarfcn <= 2563) {
            return "2600 MHz";

        } else if (uarfcn >= 9237 && uarfcn <= 9387) {
            return "1850 MHz";
        } else if (uarfcn >= 3112 && uarfcn <= 3388) {
            return "2100 MHz";
        } else {
            return "-";
        }

    }
    // End of function band from UARFCN

    /**
     * Get the band in MHz from a EARFCN value
     *
     * @param earfcn The EARFCN value as an integer
     * @return The frequency band as a String
     */
    public static String bandFromEarfcn(int earfcn) {
        // Non-positive input is not guarded here, so 0 and negatives fail every range and return
        // "-"; 6300 lies within 5850 to 6449 and gives "800 MHz", and gap values such as 5000 give
        // "-".
        if (earfcn > 0 && earfcn <= 599) {
            return "2100 MHz";
        } else if (earfcn >= 600 && earfcn <= 1199) {
            return "1900 MHz";
        } else if (earfcn >= 1200 && earfcn <= 1949) {
            return "1800 MHz";
        } else if (earfcn >= 1950 && earfcn <= 2399) {
            return "2100 MHz";
        } else if (earfcn >= 2400 && earfcn <= 2749) {
            return "850 MHz";
        } else if (earfcn >= 2750 && earfcn <= 3449) {
            return "2600 MHz";
        } else if (earfcn >= 3450 && earfcn <= 3799) {
            return "900 MHz";
        } else if (earfcn >= 3800 && earfcn <= 4149) {
            return "1800 MHz";
        } else if (earfcn >= 4150 && earfcn <= 4749) {
            return "2100 MHz";
        } else if (earfcn >= 4750 && earfcn <= 4949) {
            return "1500 MHz";
        } else if (earfcn >= 5010 && earfcn <= 5849) {
            return "700 MHz";
        } else if (earfcn >= 5850 && earfcn <= 6449) {
            return "800 MHz";
        } else if (earfcn >= 6450 && earfcn <= 6599) {
            return "1500 MHz";
        } else if (earfcn >= 9210 && earfcn <= 9799) {
            return "700 MHz";
        } else if (earfcn >= 68586 && earfcn <= 68935) {
            return "600 MHz";
        } else if (earfcn >= 69036 && earfcn <= 69465) {
            return "1400 MHz";
        } else {
            return "-";
        }
    } // End of function getting LTE band

}
// End of class MainActivity
