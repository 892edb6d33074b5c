/*
 * Shared start-up helpers, plus a test of the first page chosen by location permission. start
 * grants or denies the three location permissions on the shared application, then builds, sets up
 * and idles MainActivity. shownFragment reads whatever fragment fills the content container, and
 * other test classes import both helpers.
 */
package fr.welvaro.ea_signal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.Manifest;
import android.app.Application;
import android.view.View;

import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;

import app.map.PermissionsFragment;
import app.map.SignalFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /** Starts the launcher activity as the app starts, with or without location permission. */
    public static ActivityController<MainActivity> start(boolean locationGranted) {
        Application app = RuntimeEnvironment.getApplication();
        // Both branches set all three permissions because grants on the application persist across
        // starts within one test. Without the deny, start(false) after start(true) would still see
        // location granted.
        if (locationGranted) {
            Shadows.shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
                    Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_BACKGROUND_LOCATION);
        } else {
            Shadows.shadowOf(app).denyPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
                    Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_BACKGROUND_LOCATION);
        }
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        ShadowLooper.idleMainLooper();
        return controller;
    }

    public static Fragment shownFragment(MainActivity activity) {
        return activity.getSupportFragmentManager().findFragmentById(R.id.content_main);
    }

    @Test
    public void startsOnTheMonitorPageWithPermissionAndOnTheOnboardingWithout() {
        MainActivity granted = start(true).get();
        assertTrue(shownFragment(granted) instanceof SignalFragment);
        assertEquals(View.VISIBLE, MainActivity.tabLayout.getVisibility());
        assertEquals(2, MainActivity.tabLayout.getTabCount());

        // tabLayout and drawerLayout are static on MainActivity, so after this second start they
        // point at the denied activity's views, not at the first activity's.
        MainActivity denied = start(false).get();
        assertTrue(shownFragment(denied) instanceof PermissionsFragment);
        assertEquals(View.GONE, MainActivity.tabLayout.getVisibility());
        assertEquals(DrawerLayout.LOCK_MODE_LOCKED_CLOSED, MainActivity.drawerLayout.getDrawerLockMode(android.view.Gravity.START));
    }
}
