package fr.welvaro.ea_signal;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.XmlResourceParser;
import android.os.Bundle;
import android.view.MenuItem;

import androidx.preference.ListPreference;
import androidx.preference.Preference;
import androidx.preference.PreferenceGroup;
import androidx.preference.PreferenceScreen;

import b.b.c.i;
import b.l.b.r;
import b.l.b.z;
import b.q.f;
import b.q.j;

/**
 * Settings screen that hosts SettingsFragment, with slide animations on open and close.
 */
public class Settings extends i {


	public static class SettingsFragment extends f {

		@Override
		public void C0(Bundle savedInstanceState, String rootKey) {
			// Inflate the preferences from XML and set them as the root screen
			j preferenceManager = W;
			// Throws when W is still null.
			if (preferenceManager == null) {
				throw new RuntimeException("This should be called after super.onCreate.");
			}
			Context context = k();
			preferenceManager.e = true;
			b.q.i inflater = new b.q.i(context, preferenceManager);
			XmlResourceParser xml = context.getResources().getXml(R.xml.preferences);
			Preference inflated;
			try {
				inflated = inflater.c(xml, null);
			} finally {
				// The XML parser is closed even when inflation throws.
				xml.close();
			}
			PreferenceScreen screen = (PreferenceScreen) inflated;
			Preference root = screen;
			root.o(preferenceManager);
			SharedPreferences.Editor editor = preferenceManager.d;
			if (editor != null) {
				editor.apply();
			}
			boolean screenChanged = false;
			preferenceManager.e = false;
			// When rootKey is given, the screen starts at that nested entry. A key that does not
			// resolve to a PreferenceScreen throws IllegalArgumentException.
			if (rootKey != null) {
				root = screen.G(rootKey);
				if (!(root instanceof PreferenceScreen)) {
					throw new IllegalArgumentException("Preference object with key " + rootKey
							+ " is not a PreferenceScreen");
				}
			}
			PreferenceScreen rootScreen = (PreferenceScreen) root;
			j manager = W;
			PreferenceGroup oldScreen = manager.g;
			if (rootScreen != oldScreen) {
				if (oldScreen != null) {
					oldScreen.s();
				}
				manager.g = rootScreen;
				screenChanged = true;
			}
			if (screenChanged && rootScreen != null) {
				Y = true;
				if (Z && !b0.hasMessages(1)) {
					b0.obtainMessage(1).sendToTarget();
				}
			}

			// Will be used to display a summary under the list prefernce on the update interval
			Preference intPref = (ListPreference) b("interval");

			if (intPref != null) {
				intPref.L = new Preference.SummaryProvider() {
					@Override
					public CharSequence provideSummary(Preference preference) {
						String strValue = ((ListPreference) preference).V;
						CharSequence[] dbUpdate = u().getStringArray(R.array.listArray);

						// strValue is used as an index into R.array.listArray, so the entry values
						// must be "0", "1" and so on, in step with that array. A non-numeric value
						// throws NumberFormatException, and an index past the end throws
						// ArrayIndexOutOfBoundsException.
						return u().getString(R.string.settings_interval_descr) + "\n[" + dbUpdate[Integer.parseInt(strValue)] + " ]";
					}
				};
				intPref.l();
			}

			Preference simPref = (ListPreference) b("simSlot");
			if (simPref != null) {
				simPref.L = new Preference.SummaryProvider() {
					@Override
					public CharSequence provideSummary(Preference preference) {
						String strValue = ((ListPreference) preference).V;

						// Only "1" shows SIM 2. This matches loadPreferences, which maps only 1 to
						// slot 1.
						if( strValue.equals("1") ) {
							return "[SIM 2]";
						}
						else {
							return "[SIM 1]";
						}

					}
				};
				simPref.l();
			}
		}
	}
	
	@Override
	public void finish() {
		super.finish();
		overridePendingTransition(R.anim.slide_in_rignt, R.anim.slide_out_right);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        overridePendingTransition(R.anim.slide_in, R.anim.slide_out);
        
		// Display the fragment as the main content.
		r mFragmentManager = l();
        z mFragmentTransaction = new b.l.b.a_2(mFragmentManager);
        mFragmentTransaction.e(android.R.id.content,
                new SettingsFragment());
        mFragmentTransaction.c();
       
		this.setTitle((CharSequence) getResources().getString(R.string.action_settings));
		
		// Up button at the top !!
		if (r() != null) {
			r().m(true);
			r().n(true);
		}

	}
	
	@Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        switch (id) 
        {
            case android.R.id.home:finish();
        }

        return super.onOptionsItemSelected(item);
    }
}
