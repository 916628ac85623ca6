/*
 * Drives the altimeter tab through its calibrate dialog and menu with readings from the sensor
 * shadow, and checks the text and hand pixels that AltimeterView draws. The sensor is installed
 * before the activity is built, so the view finds a pressure sensor when it attaches.
 */
package zentario.android.antiquebarometer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.graphics.Color;
import android.preference.PreferenceManager;
import android.view.ViewGroup;
import android.widget.EditText;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class AltimeterViewTest
{
	AntiqueBarometerActivity activity;
	AltimeterView altimeter;

	@Before
	public void openAltimeterTab()
	{
		PressureSensor.install();
		activity = Robolectric.buildActivity(AntiqueBarometerActivity.class).setup().get();
		activity.getActionBar().selectTab(activity.getActionBar().getTabAt(1));
		activity.getFragmentManager().executePendingTransactions();
		altimeter = (AltimeterView) activity.findViewById(R.id.altimeter);
	}

	static final int SUBMIT = 2, ZERO = 3;

	/** Opens the calibrate dialog from the menu, types the altitude and presses a button. */
	void calibrate(String altitude, int button)
	{
		shadowOf(activity).clickMenuItem(R.id.altimeter_calibrate);
		Dialog dialog = ShadowDialog.getLatestDialog();
		ViewGroup content = (ViewGroup) ((ViewGroup) dialog.findViewById(android.R.id.content)).getChildAt(0);
		((EditText) content.getChildAt(1)).setText(altitude);
		content.getChildAt(button).performClick();
	}

	@Test
	public void dialogCalibratesTheAltitudeAtTheNextReading()
	{
		calibrate("250", SUBMIT);
		PressureSensor.send(1000);
		// The offset is set so that 1000 mbar reads 250 m; one turn is 1000 m, so the black hand
		// stands at 250 × 0.36 = 90 degrees.
		assertEquals("250 m", altimeter.readingText());
		assertEquals(Color.BLACK, PressureSensor.pixel(PressureSensor.draw(altimeter), 90, 0.5));

		calibrate("", ZERO);
		PressureSensor.send(990);
		assertEquals("0 m", altimeter.readingText());

		// A text that is not a number keeps the offset set at 990 mbar, so 990 still reads 0 m,
		// and the pending flag is cleared all the same.
		calibrate("abc", SUBMIT);
		PressureSensor.send(990);
		assertEquals("0 m", altimeter.readingText());
		assertFalse(activity.getSharedPreferences("zentario.android.antiquebarometer", 0).getBoolean("altitude_boolean", true));
	}

	@Test
	public void feetAreReadAndShownInFeet()
	{
		PreferenceManager.getDefaultSharedPreferences(activity).edit().putString(SettingsFragment.KEY_PREF_SYNC_ALT, "Feet").commit();
		calibrate("820", SUBMIT);
		PressureSensor.send(1000);
		// 820 ft becomes 820 × 0.3048 = 249.936 m before the offset is taken, and is divided back
		// to 820 ft for display.
		assertEquals("820 ft", altimeter.readingText());
	}

	@Test
	public void menuItemSetsTheReferenceHand()
	{
		calibrate("", ZERO);
		PressureSensor.send(1000);
		shadowOf(activity).clickMenuItem(R.id.altimeter_reference);
		PressureSensor.send(1000);
		PressureSensor.send(1020);
		// The reference is taken at 1000 mbar, which reads 0 m, so the red hand stays at 0 degrees
		// after the reading moves to 1020.
		assertEquals(Color.rgb(0xD0, 0x10, 0x10), PressureSensor.pixel(PressureSensor.draw(altimeter), 0, 0.5));
	}
}
