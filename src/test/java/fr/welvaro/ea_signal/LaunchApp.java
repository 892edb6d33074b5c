/*
 * Prints a text snapshot of the app's first screen from a host run. It grants location on the
 * shared application before the activity is built, so startup sees the permission. It then finds
 * the launcher activity through the package manager, builds it, lets the main looper drain, and
 * prints the title, each tab, and the visible texts under the content area.
 */
package fr.welvaro.ea_signal;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.google.android.material.tabs.TabLayout;

import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowLooper;

/**
 * The start: runs the app's launcher activity under Robolectric, the host standing in for Android, with
 * location permission granted, and prints what the page shows. Run by the README's start command only
 * (its name keeps it out of the plain test run).
 */
@RunWith(RobolectricTestRunner.class)
public class LaunchApp {

    @Test
    public void start() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Shadows.shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_BACKGROUND_LOCATION);
        // The launcher class is read from the launch intent's component and loaded by name, so a
        // change of launcher in the manifest is followed without editing this file.
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        Class<? extends Activity> launcher = Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
        Activity activity = Robolectric.buildActivity(launcher, launch).setup().get();
        // Runs work posted during setup, up to three seconds of looper time, so fragments and
        // delayed updates are on screen before anything prints.
        ShadowLooper.idleMainLooper(3, TimeUnit.SECONDS);

        System.out.println("== " + launch.getComponent().getClassName() + ": " + activity.getTitle());
        TabLayout tabs = activity.findViewById(R.id.tab_layout);
        for (int i = 0; i < tabs.getTabCount(); i++) {
            System.out.println("tab " + i + ": " + tabs.getTabAt(i).getText() + (tabs.getTabAt(i).isSelected() ? " (selected)" : ""));
        }
        print(activity.findViewById(R.id.content_main));
    }

    private static void print(View view) {
        // A view that is not visible is skipped together with its whole subtree, so children of a
        // hidden group never print.
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            // Line breaks become " | " so each text prints on one line; "a\nb" prints as "  a |
            // b".
            System.out.println("  " + ((TextView) view).getText().toString().replace("\n", " | "));
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) print(((ViewGroup) view).getChildAt(i));
        }
    }
}
