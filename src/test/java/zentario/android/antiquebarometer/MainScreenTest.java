/*
 * Checks the activity's tab navigation and the settings screen: which fragment fills the container
 * for each tab, that recreating the activity keeps the selected tab, and that the settings buttons
 * leave the flags that BarometerView reads on its next reading.
 */
package zentario.android.antiquebarometer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.ActionBar;
import android.content.SharedPreferences;
import android.preference.ListPreference;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class MainScreenTest
{
	static Object shown(AntiqueBarometerActivity activity)
	{
		// The fragment that is now in the container the tab listener fills.
		return activity.getFragmentManager().findFragmentById(R.id.fragment_container);
	}

	@Test
	public void eachTabShowsItsFragmentAndRecreationKeepsTheTab()
	{
		ActivityController<AntiqueBarometerActivity> controller = Robolectric.buildActivity(AntiqueBarometerActivity.class).setup();
		AntiqueBarometerActivity activity = controller.get();
		ActionBar actionBar = activity.getActionBar();
		assertTrue(shown(activity) instanceof BarometerFragment);
		assertTrue(activity.findViewById(R.id.barometer) instanceof BarometerView);

		actionBar.selectTab(actionBar.getTabAt(2));
		// Tab changes are committed as transactions; running them here lets the check see the new
		// fragment.
		activity.getFragmentManager().executePendingTransactions();
		assertTrue(shown(activity) instanceof SettingsFragment);

		actionBar.selectTab(actionBar.getTabAt(1));
		activity.getFragmentManager().executePendingTransactions();
		assertTrue(shown(activity) instanceof AltimeterFragment);

		// Recreation builds a new activity, so the tab, fragment and view are looked up again on
		// it.
		activity = controller.recreate().get();
		assertEquals(1, activity.getActionBar().getSelectedNavigationIndex());
		assertTrue(shown(activity) instanceof AltimeterFragment);
		assertTrue(activity.findViewById(R.id.altimeter) instanceof AltimeterView);
	}

	@Test
	public void settingsShowChosenUnitsAndSetTheButtonsFlags()
	{
		AntiqueBarometerActivity activity = Robolectric.buildActivity(AntiqueBarometerActivity.class).setup().get();
		activity.getActionBar().selectTab(activity.getActionBar().getTabAt(2));
		activity.getFragmentManager().executePendingTransactions();
		SettingsFragment settings = (SettingsFragment) shown(activity);

		ListPreference unit = (ListPreference) settings.findPreference(SettingsFragment.KEY_PREF_SYNC_UNIT);
		// Each list preference shows its chosen value as the summary, updated as soon as the value
		// is set.
		assertEquals("mbar", unit.getSummary());
		unit.setValue("inHg");
		assertEquals("inHg", unit.getSummary());
		ListPreference altitudeUnit = (ListPreference) settings.findPreference(SettingsFragment.KEY_PREF_SYNC_ALT);
		altitudeUnit.setValue("Feet");
		assertEquals("Feet", altitudeUnit.getSummary());

		// Clicking the two preferences only sets flags in the app's private preferences file; the
		// calibration and the dial change at the view's next reading.
		settings.findPreference("resetcalib").performClick(settings.getPreferenceScreen());
		settings.findPreference("rescale").performClick(settings.getPreferenceScreen());
		SharedPreferences prefs = activity.getSharedPreferences("zentario.android.antiquebarometer", 0);
		assertTrue(prefs.getBoolean("reset_calib", false));
		assertTrue(prefs.getBoolean("rescale", false));
	}
}
