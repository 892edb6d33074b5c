/*
 * Shows an information screen with the app version, an about text, a tappable disclaimer link and
 * a block of notes. onCreate inflates the layout, binds the five text views and turns on the
 * action bar's up button. onResume fills those views each time the screen comes back to the
 * foreground. The home button and finish() together give the screen its own slide-out animation.
 */
package fr.welvaro.ea_signal;

import android.os.Bundle;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.view.MenuItem;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

public class Activity_Info extends AppCompatActivity {

    public TextView titleText;
    public TextView importantText;
    public TextView aboutText;
    public TextView disclaimerText;
    public TextView versionText;

    @Override
    public void finish() {
        super.finish();
        // Calling this after super.finish() makes the exit slide replace the default close
        // animation.
        overridePendingTransition(R.anim.slide_in_rignt, R.anim.slide_out_right);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        overridePendingTransition(R.anim.slide_in, R.anim.slide_out);

        setContentView(R.layout.activity_info);

        setTitle(getResources().getString(R.string.nav_menu_info));

        // The generic layout ids map to fields by position, not by name, so versionText is
        // textView and disclaimerText is textView2d.
        versionText = (TextView) findViewById(R.id.textView);
        aboutText = (TextView) findViewById(R.id.textView2);
        titleText = (TextView) findViewById(R.id.textView3);
        importantText = (TextView) findViewById(R.id.textView4);
        disclaimerText = (TextView) findViewById( R.id.textView2d);

        // getSupportActionBar() can return null, so both calls are guarded.
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setHomeButtonEnabled(true);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The action bar's home button closes this screen
        switch (item.getItemId()) {
            case android.R.id.home:
                // finish() is overridden above, so leaving by the home button also plays the exit
                // slide.
                finish();
                break;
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

        String appVersionName = MainActivity.getAppPackageInfo(getApplicationContext()).versionName;

        // With a version name of 2.1 the line ends in "  v2.1".
        versionText.setText(getResources().getString(R.string.action_about)+" "+getResources().getString(R.string.app_name)+"  v"+appVersionName);
       String aboutString =  getResources().getString(R.string.main_about)+"\n\n"+"Twitter: @appmaker\n"+"Mail: contact@maker.example\n"+"www.maker.example" ;
       aboutText.setText(aboutString);

        disclaimerText.setClickable(true);
        // Without LinkMovementMethod the anchor below would show as a link but ignore taps.
        disclaimerText.setMovementMethod(LinkMovementMethod.getInstance());
       String textlink = "<a href='http://www.maker.example/files/apps/disclaimer_signal_map.html'>"+getResources().getString(R.string.main_info_disclaimer)+"</a>";
       disclaimerText.setText(Html.fromHtml(textlink, Html.FROM_HTML_MODE_COMPACT));

        titleText.setText(getResources().getString(R.string.nav_menu_info));

        // setText first replaces any earlier text, so the appends below do not pile up when
        // onResume runs again.
        importantText.setText("Important :");
        importantText.append("\n" + getResources().getString(R.string.main_info_p1));

        importantText.append("\n\n" + getResources().getString(R.string.main_info_p2));
        importantText.append("\n\n" + getResources().getString(R.string.main_info_p3));

        importantText.append("\n\n");
    }

    @Override
    public void onStart() {
        super.onStart();
    }
}
