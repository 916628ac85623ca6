/*
 * Sends readings to the barometer tab and checks the calibration, rescale and reference requests
 * that valueFromReading applies, and the dial drawn for them. The expected angles put 1000 mbar at
 * the top before any rescale and turn 3.6 degrees per mbar.
 */
package zentario.android.antiquebarometer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.preference.PreferenceManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class BarometerViewTest
{
	AntiqueBarometerActivity activity;
	BarometerView barometer;
	SharedPreferences prefs;
	SharedPreferences settings;

	@Before
	public void launch()
	{
		PressureSensor.install();
		activity = Robolectric.buildActivity(AntiqueBarometerActivity.class).setup().get();
		barometer = (BarometerView) activity.findViewById(R.id.barometer);
		prefs = activity.getSharedPreferences("zentario.android.antiquebarometer", 0);
		settings = PreferenceManager.getDefaultSharedPreferences(activity);
	}

	@Test
	public void readingTurnsTheBlackHand()
	{
		PressureSensor.send(1010);
		Bitmap dial = PressureSensor.draw(barometer);
		// 1010 mbar is 10 × 3.6 = 36 degrees clockwise from 1000 at the top.
		assertEquals(Color.BLACK, PressureSensor.pixel(dial, 36, 0.5));
		assertEquals("1010.0 mbar", barometer.readingText());
	}

	@Test
	public void knownPressureCalibratesOnceAndResetClearsIt()
	{
		settings.edit().putString(SettingsFragment.KEY_PREF_SYNC_CALI, "1015").commit();
		PressureSensor.send(1005);
		// A known 1015 at raw 1005 stores a calibration of +10, so the later raw 1000 reads 1010;
		// the key is removed once used.
		assertEquals("1015.0 mbar", barometer.readingText());
		assertFalse(settings.contains(SettingsFragment.KEY_PREF_SYNC_CALI));
		PressureSensor.send(1000);
		assertEquals("1010.0 mbar", barometer.readingText());

		settings.edit().putString(SettingsFragment.KEY_PREF_SYNC_CALI, "abc").commit();
		// An unparsable value is removed without changing the +10 calibration.
		PressureSensor.send(1000);
		assertEquals("1010.0 mbar", barometer.readingText());
		assertNull(settings.getString(SettingsFragment.KEY_PREF_SYNC_CALI, null));

		prefs.edit().putBoolean("reset_calib", true).commit();
		PressureSensor.send(1000);
		// The reset zeroes the calibration before the reading is applied, so raw 1000 reads 1000.
		assertEquals("1000.0 mbar", barometer.readingText());
		assertFalse(prefs.getBoolean("reset_calib", true));
	}

	@Test
	public void rescaleCentresTheDialOnTheReading()
	{
		prefs.edit().putBoolean("rescale", true).commit();
		PressureSensor.send(975);
		assertEquals(975f, prefs.getFloat("mbar", 0), 0);
		assertFalse(prefs.getBoolean("rescale", true));
		Bitmap dial = PressureSensor.draw(barometer);
		int face980 = BitmapFactory.decodeResource(activity.getResources(), R.drawable.face980).getPixel(64, 64);
		// 975 picks the face980 image, sampled here at a point that no hand covers; the black hand
		// stands at (975 − 980) × 3.6 = −18 degrees.
		assertEquals(face980, PressureSensor.pixel(dial, 180, 0.5));
		assertEquals(Color.BLACK, PressureSensor.pixel(dial, -18, 0.5));
	}

	@Test
	public void menuItemSetsTheReferenceHand()
	{
		shadowOf(activity).clickMenuItem(R.id.barometer_menu);
		PressureSensor.send(1010);
		PressureSensor.send(1000);
		Bitmap dial = PressureSensor.draw(barometer);
		assertEquals(Color.BLACK, PressureSensor.pixel(dial, 0, 0.5));
		// The first reading after the menu click, 1010, becomes the red reference at 36 degrees,
		// and the next one, 1000, puts the black hand at 0.
		assertEquals(Color.rgb(0xD0, 0x10, 0x10), PressureSensor.pixel(dial, 36, 0.5));
	}

	@Test
	public void readingIsShownInTheChosenUnit()
	{
		settings.edit().putString(SettingsFragment.KEY_PREF_SYNC_UNIT, "inHg").commit();
		PressureSensor.send(1013);
		// 1013 × 0.02953 = 29.91 inHg and 1013 × 0.750062 = 759.8 mmHg; the unit is read on each
		// call, so no new reading is needed after switching.
		assertEquals("29.91 inHg", barometer.readingText());
		settings.edit().putString(SettingsFragment.KEY_PREF_SYNC_UNIT, "mmHg").commit();
		assertEquals("759.8 mmHg", barometer.readingText());
	}
}
