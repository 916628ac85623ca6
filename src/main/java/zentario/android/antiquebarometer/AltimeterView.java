package zentario.android.antiquebarometer;

import android.content.Context;
import android.graphics.Canvas;
import android.hardware.SensorManager;
import android.util.AttributeSet;

/**
 * The dial of the altimeter tab: the altitude from the pressure by the standard atmosphere, plus
 * an offset in metres that the calibrate dialog sets. One turn of a hand is 1000 of the unit
 * chosen in the settings.
 */
public class AltimeterView extends BarometerView
{
	/**
	 * Typed feet become metres on input and metres become feet on display, so the stored offset
	 * and the stored reference are always in metres.
	 */
	static final float METRES_PER_FOOT = 0.3048f;

	public AltimeterView(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		// The red hand's reference has its own key, so setting it here does not move the
		// barometer's reference.
		referenceKey = "reference_altitude";
	}

	/** Applies a pending calibration from the dialog, once, and returns the altitude in metres. */
	@Override
	float valueFromReading(float raw)
	{
		float altitude = SensorManager.getAltitude(SensorManager.PRESSURE_STANDARD_ATMOSPHERE, raw);
		if (prefs.getBoolean("altitude_boolean", false))
		{
			try
			{
				float known = Float.parseFloat(prefs.getString("current_altitude", ""));
				// Offset is the typed altitude in metres minus the uncalibrated one, e.g. 250
				// typed while 1000 mbar gives about 111 m stores about 139.
				prefs.edit().putFloat("altitude_offset", (feet() ? known * METRES_PER_FOOT : known) - altitude).commit();
			}
			catch (NumberFormatException e)
			{
				// Empty or not a number: the offset stays
			}
			// Cleared even when parsing failed, so a bad entry is applied at most once.
			prefs.edit().putBoolean("altitude_boolean", false).commit();
		}
		return altitude + prefs.getFloat("altitude_offset", 0);
	}

	boolean feet()
	{
		return settings.getString(SettingsFragment.KEY_PREF_SYNC_ALT, "Metres").equals("Feet");
	}

	float inUnit(float metres)
	{
		return feet() ? metres / METRES_PER_FOOT : metres;
	}

	@Override
	String readingText()
	{
		return Math.round(inUnit(value)) + (feet() ? " ft" : " m");
	}

	@Override
	protected void onDraw(Canvas canvas)
	{
		// 0.36° per unit puts 1000 units at one full turn, e.g. 250 m at 90°.
		drawDial(canvas, R.drawable.altimeter, inUnit(prefs.getFloat(referenceKey, value)) * 0.36f, inUnit(value) * 0.36f);
	}
}
