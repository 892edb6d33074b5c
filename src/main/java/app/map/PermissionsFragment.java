/*
 * Onboarding screen. While it is started, it hides MainActivity's tab bar, locks the navigation
 * drawer closed and shows a tappable disclaimer link. The first button restores the tabs and
 * drawer and switches to a new SignalFragment. It then asks only for whichever of coarse and fine
 * location permission is not yet granted. The second button finishes the host activity. It depends
 * on static views on MainActivity and casts its context to MainActivity, so it must be hosted by
 * one.
 */
package app.map;

import android.Manifest;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;

import fr.welvaro.ea_signal.MainActivity;
import fr.welvaro.ea_signal.R;

import java.util.ArrayList;

public class PermissionsFragment extends Fragment {


    public PermissionsFragment() {
        // Required empty public constructor
    }

    /**
     * Bound in onViewCreated and filled in onStart, which runs after the view exists.
     */
    public TextView infoText;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment

        return inflater.inflate(R.layout.fragment_permissions, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        infoText = requireView().findViewById(R.id.display6);
        Button actionButton1 = requireView().findViewById(R.id.onboard_button1);
        actionButton1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Undo the hiding and locking applied in onStart before leaving this screen.
                MainActivity.tabLayout.setVisibility(View.VISIBLE);
                MainActivity.drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED);
                ((MainActivity) requireContext()).showFragment(new SignalFragment());
                // The cast throws ClassCastException if the fragment is hosted by any other
                // activity.
                MainActivity activity = (MainActivity) requireContext();
                // request only the location permissions not granted yet
                String[] permissions = {Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION};
                // Collect the permissions still denied; for example, coarse granted but fine
                // denied gives a list holding only fine.
                ArrayList<String> missing = new ArrayList<>();
                for (int i = 0; i < permissions.length; i++) {
                    String permission = permissions[i];
                    if (ContextCompat.checkSelfPermission(activity, permission) != PackageManager.PERMISSION_GRANTED) {
                        missing.add(permission);
                    }
                }
                // When both permissions are already granted, no request is made and no system
                // dialog appears.
                if (!missing.isEmpty()) {
                    String[] request = missing.toArray(new String[0]);
                    // The activity checks its own request code before use, and the same code goes
                    // into the request so the activity's result callback can match it.
                    int requestCode = activity.permissionRequestCode;
                    activity.validateRequestPermissionsRequestCode(requestCode);
                    activity.requestPermissions(request, requestCode);
                }
            }
        });

        Button actionButton2 = requireView().findViewById(R.id.onboard_button2);
        actionButton2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // This closes the whole host activity, not just this fragment.
                requireActivity().finish();
            }
        });
    }
    @Override
    public void onStart() {
        super.onStart();
        // Done on every start, so tabs and drawer stay unavailable until the first button reverses
        // both.
        MainActivity.tabLayout.setVisibility(View.GONE);
        MainActivity.drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);

        infoText.setClickable(true);
        // LinkMovementMethod makes the anchor respond to taps; without it the link would render
        // but do nothing.
        infoText.setMovementMethod(LinkMovementMethod.getInstance());
        String text = "<a href='http://www.maker.example/files/apps/disclaimer.html'>"
                + getResources().getString(R.string.main_info_disclaimer) + "</a>";
        // Html.fromHtml with a flags argument needs API 24 or later.
        infoText.setText(Html.fromHtml(text, Html.FROM_HTML_MODE_COMPACT));
    }
    @Override
    public void onStop() {
        super.onStop();
    }
}
