/*
 * Settings screen built from the preferences XML resource. initPreferences finds four checkboxes
 * and one list by their key strings, sets each checkbox from the default shared preferences and
 * attaches a single shared change listener to all five. The listener writes each new value to the
 * default shared preferences, commits, and then asks the application to apply its app-wide
 * settings. The window is registered with the application on create and removed on destroy.
 */
package nc.zimme;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;
import android.util.Log;

public class Preferences extends PreferenceActivity{
	
	SharedPreferences mPrefs;
	CheckBoxPreference cb_headsetAutoStop;
	CheckBoxPreference cb_headsetAutoResume;
	CheckBoxPreference cb_callAutoResume;
	CheckBoxPreference cb_fullScreen;
	ListPreference list_screenTimeout;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		addPreferencesFromResource(R.xml.preferences);
		// Must follow addPreferencesFromResource, since findPreference only finds entries that
		// have been inflated.
		initPreferences();
		((ZimlyApp) getApplication()).addWindow(getWindow());
	}
	
	@Override
	public void onResume(){
		super.onResume();
		// Logs the stored screen-timeout value prefixed with "1", for example "130" when the value
		// is "30".
		Log.d("tag","1"+list_screenTimeout.getValue());
	}
	
	@Override
	public void onDestroy(){
		super.onDestroy();
		((ZimlyApp) getApplication()).removeWindow(getWindow());
	}
	
	
    /**
     * Inits the preferences from the PreferenceManager. Provides the
     * onPreferenceChangeListener to Update the preference as soon as it got
     * changed.
     */
	private void initPreferences() {
		mPrefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());

		// Headset auto stop pref
		cb_headsetAutoStop = (CheckBoxPreference) findPreference(getString(R.string.prefs_key_headset_auto_stop));
		// Defaults to checked when the key has never been saved.
		cb_headsetAutoStop.setChecked(mPrefs.getBoolean(
			getString(R.string.prefs_key_headset_auto_stop), true));
		cb_headsetAutoStop.setOnPreferenceChangeListener(onPreferenceChangeListener);

		// Headset auto resume pref
		cb_headsetAutoResume = (CheckBoxPreference) findPreference(getString(R.string.prefs_key_headset_auto_resume));
		cb_headsetAutoResume.setChecked(mPrefs.getBoolean(
			getString(R.string.prefs_key_headset_auto_resume), true));
		cb_headsetAutoResume.setOnPreferenceChangeListener(onPreferenceChangeListener);
		
		// Headset auto resume after call ends pref
		cb_callAutoResume = (CheckBoxPreference) findPreference(getString(R.string.prefs_key_call_auto_resume));
		cb_callAutoResume.setChecked(mPrefs.getBoolean(
			getString(R.string.prefs_key_call_auto_resume), true));
		cb_callAutoResume.setOnPreferenceChangeListener(onPreferenceChangeListener);
		
		// Album full screen
		cb_fullScreen = (CheckBoxPreference) findPreference(getString(R.string.prefs_display_key_full_screen));
		// Unlike the three headset and call options, full screen defaults to unchecked.
		cb_fullScreen.setChecked(mPrefs.getBoolean(
			getString(R.string.prefs_display_key_full_screen), false));
		cb_fullScreen.setOnPreferenceChangeListener(onPreferenceChangeListener);
		
		// Screen timeout
		list_screenTimeout = (ListPreference) findPreference(getString(R.string.prefs_display_key_screen_timeout));
		// No value is set here; the list shows whatever the framework loaded for its key.
		list_screenTimeout.setOnPreferenceChangeListener(onPreferenceChangeListener);		
	}
	
	
	private Preference.OnPreferenceChangeListener onPreferenceChangeListener = new Preference.OnPreferenceChangeListener() {
		public boolean onPreferenceChange(Preference preference, Object newValue) {
			SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(
			getApplicationContext()).edit();
				// Checkboxes deliver a Boolean and the timeout list a String; any other type
				// writes nothing, but commit and the app-wide apply still run.
				if (newValue.getClass().equals(Boolean.class)) {
					((CheckBoxPreference) preference).setChecked(((Boolean) newValue)
							.booleanValue());
					editor.putBoolean(preference.getKey(), ((Boolean) newValue).booleanValue());
				} else if (newValue.getClass().equals(String.class)) {
					editor.putString(preference.getKey(), (String) newValue);
				}
				// Committing first means applyApplicationWidePrefs reads the new value; returning
				// true lets the preference keep the change.
				editor.commit();
				((ZimlyApp) getApplication()).applyApplicationWidePrefs();
				return true;
		}
	};
	
}
