/*
 * Adds the home-screen widget and checks the alarm it schedules, the readings that each alarm run
 * of BaroLoggerService logs to a serialized map file, and the hand images set on the widget. The
 * expected angles put 1000 mbar at the top and turn 3.6 degrees per mbar.
 */
package zentario.android.antiquebarometer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.widget.ImageView;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;
import java.util.TreeMap;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAppWidgetManager;

@RunWith(RobolectricTestRunner.class)
public class WidgetTest
{
	static final int RED = Color.rgb(0xD0, 0x10, 0x10);

	Context context;
	ShadowAppWidgetManager widgets;
	ShadowAlarmManager alarms;
	int widgetId;

	@Before
	public void addWidget()
	{
		PressureSensor.install();
		context = RuntimeEnvironment.getApplication();
		widgets = shadowOf(AppWidgetManager.getInstance(context));
		alarms = shadowOf((AlarmManager) context.getSystemService(Context.ALARM_SERVICE));
		widgetId = widgets.createWidget(BarometerAppWidgetProvider.class, R.layout.widgetlayout);
	}

	/** Fires the widget's alarm: the service starts and gets a reading. */
	void alarm(float mbar)
	{
		// Peeking leaves the repeating alarm scheduled, so each call fires the same intent again.
		Intent intent = shadowOf(alarms.peekNextScheduledAlarm().operation).getSavedIntent();
		// The reading is sent only after the service has started.
		Robolectric.buildService(BaroLoggerService.class, intent).create().startCommand(0, 1);
		PressureSensor.send(mbar);
	}

	Bitmap hand(int id)
	{
		// The hand images are read back from the ImageViews of the widget's view.
		return ((BitmapDrawable) ((ImageView) widgets.getViewFor(widgetId).findViewById(id)).getDrawable()).getBitmap();
	}

	File mapFile()
	{
		return new File(context.getDir("data", Context.MODE_PRIVATE), "map");
	}

	@SuppressWarnings("unchecked")
	TreeMap<Long, Float> loggedReadings() throws Exception
	{
		try (ObjectInputStream in = new ObjectInputStream(new FileInputStream(mapFile())))
		{
			// The file holds a map from a time in milliseconds to mbar; copying it into a TreeMap
			// orders its values by time.
			return new TreeMap<Long, Float>((Map<Long, Float>) in.readObject());
		}
	}

	@Test
	public void addingSchedulesTheLoggerEveryQuarterHourAndDisablingCancelsIt()
	{
		ShadowAlarmManager.ScheduledAlarm alarm = alarms.peekNextScheduledAlarm();
		assertEquals(AlarmManager.INTERVAL_FIFTEEN_MINUTES, alarm.interval);
		Calendar start = Calendar.getInstance();
		start.setTimeInMillis(alarm.triggerAtTime);
		// Minute, second and millisecond are each non-negative, so a zero sum means the first
		// trigger falls on a whole hour.
		assertEquals(0, start.get(Calendar.MINUTE) + start.get(Calendar.SECOND) + start.get(Calendar.MILLISECOND));
		assertEquals(BaroLoggerService.class.getName(), shadowOf(alarm.operation).getSavedIntent().getComponent().getClassName());

		widgets.getAppWidgetProviderFor(widgetId).onReceive(context, new Intent(AppWidgetManager.ACTION_APPWIDGET_DISABLED));
		// The disabled broadcast cancels the alarm, leaving none scheduled.
		assertNull(alarms.peekNextScheduledAlarm());
	}

	@Test
	public void loggerKeepsAnHourOfReadingsAndSetsTheHands() throws Exception
	{
		alarm(1030);
		alarm(1010);
		assertEquals("[1030.0, 1010.0]", loggedReadings().values().toString());
		assertEquals(Color.BLACK, PressureSensor.pixel(hand(R.id.main_hand), 36, 0.5));
		// The black hand at 36 degrees is 1010 mbar, and the red one at 108 degrees is 1030 mbar.
		assertEquals(RED, PressureSensor.pixel(hand(R.id.ref_hand), 108, 0.5));

		// Two hours pass for the 1030 reading: it leaves the map and the average.
		TreeMap<Long, Float> readings = loggedReadings();
		// The oldest entry keeps its value but gets a key 7,200,000 ms (two hours) earlier, and
		// the map is written back over the file.
		readings.put(readings.firstKey() - 7200000L, readings.remove(readings.firstKey()));
		try (ObjectOutputStream out = new ObjectOutputStream(new FileOutputStream(mapFile())))
		{
			out.writeObject(new HashMap<Long, Float>(readings));
		}
		alarm(1000);
		assertEquals("[1010.0, 1000.0]", loggedReadings().values().toString());
		// After 1000 is logged, the aged 1030 is gone, the red hand at 36 degrees shows 1010 and
		// the black hand at 0 shows 1000.
		assertEquals(RED, PressureSensor.pixel(hand(R.id.ref_hand), 36, 0.5));
		assertEquals(Color.BLACK, PressureSensor.pixel(hand(R.id.main_hand), 0, 0.5));

		widgets.getViewFor(widgetId).performClick();
		// Tapping the widget starts the main activity.
		assertEquals(AntiqueBarometerActivity.class.getName(), shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getComponent().getClassName());
	}
}
