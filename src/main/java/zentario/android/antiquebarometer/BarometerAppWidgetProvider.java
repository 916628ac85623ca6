/*
 * Keeps BaroLoggerService running on a schedule while widgets exist. onUpdate sets a repeating
 * fifteen-minute alarm anchored at the start of the current hour, and onDisabled cancels that
 * alarm when the last widget is removed.
 */
package zentario.android.antiquebarometer;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.content.Intent;

import java.util.Calendar;

public class BarometerAppWidgetProvider extends AppWidgetProvider
{
    private PendingIntent service = null;

    @Override
	public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds)
	{
    	AlarmManager alarmManager = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);

    	// Start at the beginning of the current hour
    	Calendar time = Calendar.getInstance();
    	
    	// The anchor is usually in the past, so the first alarm is due at once and later ones
    	// follow every fifteen minutes.
    	time.set(Calendar.MINUTE, 0);
    	time.set(Calendar.SECOND, 0);
    	time.set(Calendar.MILLISECOND, 0);
    	
    	Intent intent = new Intent(context, BaroLoggerService.class);
	    if (service == null) {
	      service = PendingIntent.getService(context, 0, intent,
	          PendingIntent.FLAG_CANCEL_CURRENT);
	    }

	    // Schedule the alarm!
	    alarmManager.setRepeating(AlarmManager.RTC, time.getTime().getTime(),
	                              AlarmManager.INTERVAL_FIFTEEN_MINUTES, service);
	}
	
	@Override
	public void onDisabled(Context context)
	{
	    AlarmManager alarmManager = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);

	    Intent intent = new Intent(context, BaroLoggerService.class);
	    // An equal intent with the same request code matches the alarm set in onUpdate, which is
	    // how cancel finds it.
	    PendingIntent serviceLauncher = PendingIntent.getService(context, 0, intent, PendingIntent.FLAG_CANCEL_CURRENT);
	    alarmManager.cancel(serviceLauncher);
	}
}
