/*
 * Shows the preference screen: the activity puts a PreferenceFragmentCompat built from
 * R.xml.preferences into its content area, with slide animations on entry and exit. The fragment
 * gives two list preferences custom summaries, one looked up from a string array by the stored
 * value and one naming the chosen SIM slot. MainActivity opens this screen for result and reloads
 * its preferences when it returns.
 */
package fr.welvaro.ea_signal;

import android.os.Bundle;
import android.view.MenuItem;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.preference.ListPreference;
import androidx.preference.Preference;
import androidx.preference.PreferenceFragmentCompat;

public class Settings extends AppCompatActivity {


	public static class SettingsFragment extends PreferenceFragmentCompat {

		@Override
		public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
			// Inflate the preferences from XML and set them as the root screen
			setPreferencesFromResource(R.xml.preferences, rootKey);

			// Will be used to display a summary under the list prefernce on the update interval
			Preference intPref = (ListPreference) findPreference("interval");

			if (intPref != null) {
				intPref.setSummaryProvider(new Preference.SummaryProvider() {
					@Override
					public CharSequence provideSummary(Preference preference) {
						String strValue = ((ListPreference) preference).getValue();
						CharSequence[] dbUpdate = getResources().getStringArray(R.array.listArray);

						// The stored value is used as an index into R.array.listArray, so each
						// entry value of the interval list must be a decimal index into that
						// array; for example "2" shows the third entry in brackets after the
						// description.
						return getResources().getString(R.string.settings_interval_descr) + "\n[" + dbUpdate[Integer.parseInt(strValue)] + " ]";
					}
				});
			}

			Preference simPref = (ListPreference) findPreference("simSlot");
			if (simPref != null) {
				simPref.setSummaryProvider(new Preference.SummaryProvider() {
					@Override
					public CharSequence provideSummary(Preference preference) {
						String strValue = ((ListPreference) preference).getValue();

						// Matches loadPreferences in MainActivity, which also treats "1" as the
						// second slot and any other value as the first.
						if( strValue.equals("1") ) {
							return "[SIM 2]";
						}
						else {
							return "[SIM 1]";
						}

					}
				});
			}
		}
	}
	
	@Override
	public void finish() {
		super.finish();
		// The exit animation is applied after super.finish, so it replaces the default transition
		// on every way out, including the Up button.
		overridePendingTransition(R.anim.slide_in_rignt, R.anim.slide_out_right);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        overridePendingTransition(R.anim.slide_in, R.anim.slide_out);
        
		// Display the fragment as the main content.
		FragmentManager mFragmentManager = getSupportFragmentManager();
        FragmentTransaction mFragmentTransaction = mFragmentManager.beginTransaction();
        mFragmentTransaction.replace(android.R.id.content,
                new SettingsFragment());
        mFragmentTransaction.commit();
       
		this.setTitle((CharSequence) getResources().getString(R.string.action_settings));
		
		// Up button at the top !!
		if (getSupportActionBar() != null) {
			getSupportActionBar().setDisplayHomeAsUpEnabled(true);
			getSupportActionBar().setHomeButtonEnabled(true);
		}

	}
	
	@Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        switch (id) 
        {
            // Up calls finish, then falls through to the superclass handler, which still receives
            // the item.
            case android.R.id.home:finish();
        }

        return super.onOptionsItemSelected(item);
    }
}
