/*
 * Builds the activity under Robolectric, steps through its three tabs and then the widget, feeds
 * each the same pressure and saves a PNG of what is drawn. Each tab's fragment transactions run
 * before the reading is sent, so that the tab's view is attached when the reading arrives. The
 * widget's view is filled by the logger service that the widget's alarm starts.
 */
package zentario.android.antiquebarometer;

import static org.robolectric.Shadows.shadowOf;

import android.app.ActionBar;
import android.app.AlarmManager;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAppWidgetManager;

/**
 * The start command: runs the app under Robolectric with the sensor shadow as its pressure sensor
 * and writes what each tab and the home-screen widget show to target/screens/.
 * Run as: mvn test -Dtest=AppLauncher -Dpressure=1008.5
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp")
public class AppLauncher
{
	static void save(View view, String name) throws Exception
	{
		// A view that was never laid out, such as the widget's, has zero width; it is measured and
		// laid out at 400 × 400 pixels so that createBitmap gets a non-zero size.
		if (view.getWidth() == 0)
		{
			view.measure(View.MeasureSpec.makeMeasureSpec(400, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(400, View.MeasureSpec.EXACTLY));
			view.layout(0, 0, 400, 400);
		}
		Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
		view.draw(new Canvas(bitmap));
		File file = new File("target/screens", name + ".png");
		file.getParentFile().mkdirs();
		try (FileOutputStream out = new FileOutputStream(file))
		{
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println(file.getAbsolutePath());
	}

	@Test
	public void launch() throws Exception
	{
		// The pressure comes from -Dpressure in mbar; without it the standard 1013.25 is used.
		float pressure = Float.parseFloat(System.getProperty("pressure", "1013.25"));
		PressureSensor.install();
		AntiqueBarometerActivity activity = Robolectric.buildActivity(AntiqueBarometerActivity.class).setup().get();
		ActionBar actionBar = activity.getActionBar();
		String[] names = {"barometer", "altimeter", "settings"};
		for (int tab = 0; tab < names.length; tab++)
		{
			actionBar.selectTab(actionBar.getTabAt(tab));
			activity.getFragmentManager().executePendingTransactions();
			PressureSensor.send(pressure);
			// Runs queued main-thread work so the redraw caused by the reading happens before the
			// capture.
			shadowOf(android.os.Looper.getMainLooper()).idle();
			save(activity.getWindow().getDecorView(), names[tab]);
		}

		Context context = RuntimeEnvironment.getApplication();
		ShadowAppWidgetManager widgets = shadowOf(AppWidgetManager.getInstance(context));
		int widgetId = widgets.createWidget(BarometerAppWidgetProvider.class, R.layout.widgetlayout);
		AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
		// The service is started with the intent that the widget's alarm holds, and only then gets
		// the reading.
		Intent alarmIntent = shadowOf(shadowOf(alarmManager).getNextScheduledAlarm().operation).getSavedIntent();
		Robolectric.buildService(BaroLoggerService.class, alarmIntent).create().startCommand(0, 1);
		PressureSensor.send(pressure);
		save(widgets.getViewFor(widgetId), "widget");
	}
}
