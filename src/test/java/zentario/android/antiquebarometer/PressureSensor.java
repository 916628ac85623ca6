package zentario.android.antiquebarometer;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.view.View;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;

/** Test helper: Robolectric's sensor shadow as the device's pressure sensor, and dial pixels. */
final class PressureSensor
{
	static SensorManager manager()
	{
		return (SensorManager) RuntimeEnvironment.getApplication().getSystemService(Context.SENSOR_SERVICE);
	}

	static void install()
	{
		// Without an added sensor, getDefaultSensor(TYPE_PRESSURE) would find none.
		shadowOf(manager()).addSensor(ShadowSensor.newInstance(Sensor.TYPE_PRESSURE));
	}

	static void send(float mbar)
	{
		Sensor sensor = manager().getDefaultSensor(Sensor.TYPE_PRESSURE);
		// The value travels in values[0], where a real pressure sensor puts it.
		shadowOf(manager()).sendSensorEventToListeners(SensorEventBuilder.newBuilder(sensor, new float[] {mbar}).setTimestamp(1).build());
	}

	static Bitmap draw(View view)
	{
		// A fixed 200×200 keeps pixel positions independent of the test screen.
		view.measure(View.MeasureSpec.makeMeasureSpec(200, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(200, View.MeasureSpec.EXACTLY));
		view.layout(0, 0, 200, 200);
		Bitmap bitmap = Bitmap.createBitmap(200, 200, Bitmap.Config.ARGB_8888);
		view.draw(new Canvas(bitmap));
		return bitmap;
	}

	/** The pixel of a square bitmap at an angle (0 up, clockwise) and a fraction of the radius from its centre. */
	static int pixel(Bitmap bitmap, double degrees, double radius)
	{
		// e.g. radius 0.5 on a 200 px bitmap gives r = 50 around c = 100, so 90° samples (150,
		// 100).
		double r = radius * bitmap.getWidth() / 2, c = bitmap.getWidth() / 2.0;
		return bitmap.getPixel((int) (c + r * Math.sin(Math.toRadians(degrees))), (int) (c - r * Math.cos(Math.toRadians(degrees))));
	}
}
