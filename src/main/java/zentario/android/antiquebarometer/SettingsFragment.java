/*
 * Shows the settings screen built from the preference XML, with the chosen pressure and altitude
 * units as summaries. The two unit summaries are filled once in onCreate and then refreshed by the
 * change listener, which is registered only between onResume and onPause. The reset and rescale
 * entries change nothing on this screen; instead they write request flags into the app's separate
 * named preferences file.
 */
package zentario.android.antiquebarometer;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceFragment;

public class SettingsFragment extends PreferenceFragment implements SharedPreferences.OnSharedPreferenceChangeListener 
{
	static final String tag = "BAROMETER_FRAGMENT";
	
	// Preference keys
	public static final String KEY_PREF_SYNC_UNIT = "unit_preference";
	public static final String KEY_PREF_SYNC_ALT = "alt_unit_preference";
	public static final String KEY_PREF_SYNC_CALI = "calibrate_preference";
	
	@Override
	public void onCreate(Bundle savedInstanceState) 
	{
	    super.onCreate(savedInstanceState);
	    
	    addPreferencesFromResource(R.layout.preferencefragment);
	    // show the current values of the unit list preferences as their summaries
	    SharedPreferences sp = getPreferenceScreen().getSharedPreferences();
	    ListPreference unitPreference = (ListPreference) findPreference(KEY_PREF_SYNC_UNIT);
	    // The listener fires only on changes, so the summaries for values already stored are
	    // filled here.
	    unitPreference.setSummary(sp.getString(KEY_PREF_SYNC_UNIT, "mbar"));
	    ListPreference altiUnitPreference = (ListPreference) findPreference(KEY_PREF_SYNC_ALT);
	    altiUnitPreference.setSummary(sp.getString(KEY_PREF_SYNC_ALT, "Metres"));
	    
	    Preference calibButton = findPreference("resetcalib");
	    calibButton.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() 
	    {
	        public boolean onPreferenceClick(Preference preference) 
	        {
	        	SharedPreferences prefs = getActivity().getSharedPreferences("zentario.android.antiquebarometer", Context.MODE_PRIVATE);
	        	// This named file is not the store the screen uses, so onSharedPreferenceChanged
	        	// never sees these flags.
	        	prefs.edit().putBoolean("reset_calib", true).commit(); //Request calibration reset
	            return true;
	        }
	     });
	    
	    Preference rescaleButton = findPreference("rescale");
	    rescaleButton.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() 
	    {
	        public boolean onPreferenceClick(Preference preference) 
	        {
	        	SharedPreferences prefs = getActivity().getSharedPreferences("zentario.android.antiquebarometer", Context.MODE_PRIVATE);
	        	prefs.edit().putBoolean("rescale", true).commit(); //Request rescale
	            return true;
	        }
	     });
	}
	
	@Override
	public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) 
	{
		// Only the two unit lists get summaries; other keys, such as calibrate_preference, are
		// ignored.
		if (key.equals(KEY_PREF_SYNC_UNIT) || key.equals(KEY_PREF_SYNC_ALT)) 
		{
			Preference connectionPref = findPreference(key);
			// Set summary to be the user-description for the selected value
			connectionPref.setSummary(sharedPreferences.getString(key, ""));
		} 
	}
	
	@Override
	public void onResume() 
	{
	    super.onResume();
	    // Registering on resume and unregistering on pause means summaries update only while the
	    // screen is in the foreground.
	    getPreferenceScreen().getSharedPreferences().registerOnSharedPreferenceChangeListener(this);
	}
	
	@Override
	public void onPause() 
	{
	    super.onPause();
	    getPreferenceScreen().getSharedPreferences().unregisterOnSharedPreferenceChangeListener(this);
	}
}
