package zentario.android.antiquebarometer;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.preference.PreferenceManager;
import android.util.AttributeSet;
import android.view.View;

/**
 * The dial of the barometer tab. While attached it reads the pressure sensor, acts on the
 * requests that the settings tab leaves in the preferences file, and draws the face, the red
 * reference hand, the black hand and the reading. The face and the hand angles follow the
 * widget's rules in BaroLoggerService. AltimeterView shares the sensor handling and the drawing.
 */
public class BarometerView extends View implements SensorEventListener
{
	/**
	 * Holds calibration, references, the stored scale and the one-shot flags; settings holds the
	 * settings tab's values.
	 */
	SharedPreferences prefs;
	SharedPreferences settings;
	String referenceKey = "reference_mbar";
	float value;
	boolean referenceHandBoolean;
	/**
	 * Index into BaroLoggerService.imageResIds; recomputed whenever a rescale is applied.
	 */
	int faceBucket;
	Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

	public BarometerView(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		prefs = context.getSharedPreferences("zentario.android.antiquebarometer", Context.MODE_PRIVATE);
		settings = PreferenceManager.getDefaultSharedPreferences(context);
		faceBucket = BaroLoggerService.rescaleBarometer(prefs);
		textPaint.setTextAlign(Paint.Align.CENTER);
	}

	/** With true, the next reading becomes the reference that the red hand shows. */
	public void setReferenceHandBoolean(boolean referenceHandBoolean)
	{
		this.referenceHandBoolean = referenceHandBoolean;
	}

	@Override
	protected void onAttachedToWindow()
	{
		super.onAttachedToWindow();
		SensorManager sensorManager = (SensorManager) getContext().getSystemService(Context.SENSOR_SERVICE);
		sensorManager.registerListener(this, sensorManager.getDefaultSensor(Sensor.TYPE_PRESSURE), SensorManager.SENSOR_DELAY_NORMAL);
	}

	@Override
	protected void onDetachedFromWindow()
	{
		((SensorManager) getContext().getSystemService(Context.SENSOR_SERVICE)).unregisterListener(this);
		super.onDetachedFromWindow();
	}

	@Override
	public void onAccuracyChanged(Sensor sensor, int accuracy) {}

	@Override
	public void onSensorChanged(SensorEvent event)
	{
		// For TYPE_PRESSURE, values[0] is the pressure in hPa, which equals mbar.
		value = valueFromReading(event.values[0]);
		if (referenceHandBoolean)
		{
			// Stored after calibration, so the red hand matches where the black hand stood.
			prefs.edit().putFloat(referenceKey, value).commit();
			referenceHandBoolean = false;
		}
		invalidate();
	}

	/**
	 * Applies a calibration reset, a known pressure from the settings and a rescale request, each
	 * once, and returns the calibrated pressure in mbar.
	 */
	float valueFromReading(float raw)
	{
		// The reset runs before the known pressure, so when both are pending the new known
		// calibration wins.
		if (prefs.getBoolean("reset_calib", false))
		{
			prefs.edit().putFloat("calibration", 0).putBoolean("reset_calib", false).commit();
		}
		String knownPressure = settings.getString(SettingsFragment.KEY_PREF_SYNC_CALI, null);
		if (knownPressure != null)
		{
			try
			{
				// Calibration is known minus raw, e.g. 1015 typed at a raw 1005 stores +10, and a
				// later raw 1000 shows 1010.
				prefs.edit().putFloat("calibration", Float.parseFloat(knownPressure) - raw).commit();
			}
			catch (NumberFormatException e)
			{
				// Not a number: dropped below without changing the calibration
			}
			// Removed even when unparsable, so each entry is applied at most once.
			settings.edit().remove(SettingsFragment.KEY_PREF_SYNC_CALI).commit();
		}
		float pressure = raw + prefs.getFloat("calibration", 0);
		if (prefs.getBoolean("rescale", false))
		{
			// Stores the calibrated pressure, so the new scale is centred on the value shown.
			prefs.edit().putFloat("mbar", pressure).putBoolean("rescale", false).commit();
			faceBucket = BaroLoggerService.rescaleBarometer(prefs);
		}
		return pressure;
	}

	String readingText()
	{
		String unit = settings.getString(SettingsFragment.KEY_PREF_SYNC_UNIT, "mbar");
		if (unit.equals("inHg"))
		{
			// e.g. 1013 mbar × 0.02953 = 29.91 inHg; the mmHg case gives 759.8.
			return String.format("%.2f inHg", value * 0.02953f);
		}
		if (unit.equals("mmHg"))
		{
			return String.format("%.1f mmHg", value * 0.750062f);
		}
		return String.format("%.1f mbar", value);
	}

	@Override
	protected void onDraw(Canvas canvas)
	{
		// Until a reference is stored, the red hand defaults to the current value and lies under
		// the black hand.
		drawDial(canvas, BaroLoggerService.imageResIds[faceBucket],
				BaroLoggerService.millibarToAngle(prefs, prefs.getFloat(referenceKey, value)),
				BaroLoggerService.millibarToAngle(prefs, value));
	}

	/** Draws the face square and centred, both hands turned about its centre, and the reading. */
	void drawDial(Canvas canvas, int faceId, float referenceAngle, float angle)
	{
		// The largest centred square, so the face is never stretched on a non-square view.
		int size = Math.min(getWidth(), getHeight());
		RectF dial = new RectF((getWidth() - size) / 2, (getHeight() - size) / 2, (getWidth() + size) / 2, (getHeight() + size) / 2);
		canvas.drawBitmap(BitmapFactory.decodeResource(getResources(), faceId), null, dial, null);
		drawHand(canvas, R.drawable.redhandnew322, referenceAngle, dial);
		drawHand(canvas, R.drawable.blackhandnew322, angle, dial);
		textPaint.setTextSize(size / 12f);
		// The reading sits at three quarters of the square's height, below the hands' centre.
		canvas.drawText(readingText(), dial.centerX(), dial.top + size * 0.75f, textPaint);
	}

	void drawHand(Canvas canvas, int handId, float angle, RectF dial)
	{
		// Save and restore keep the rotation from affecting later drawing.
		canvas.save();
		canvas.rotate(angle, dial.centerX(), dial.centerY());
		canvas.drawBitmap(BitmapFactory.decodeResource(getResources(), handId), null, dial, null);
		canvas.restore();
	}
}
