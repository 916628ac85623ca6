/*
 * Counts launches in a private preferences file and shows a rate dialog on each launch from the
 * fifth on. Either dialog button sets the dontshowagain flag, which app_launched checks before
 * counting, so an answer stops both the count and the dialog.
 */
package zentario.android.antiquebarometer;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;

/**
 * Counts launches and, from the fifth on, asks the user to rate the app until either button is
 * pressed.
 */
public class AppRater
{
	static final int LAUNCHES_UNTIL_PROMPT = 5;

	public static void app_launched(Context context)
	{
		final SharedPreferences prefs = context.getSharedPreferences("apprater", Context.MODE_PRIVATE);
		if (prefs.getBoolean("dontshowagain", false))
		{
			return;
		}
		// The count is stored before the check, so the fifth launch stores 5 and prompts;
		// cancelling the dialog leaves the flag unset, so every later launch prompts again.
		long launchCount = prefs.getLong("launch_count", 0) + 1;
		prefs.edit().putLong("launch_count", launchCount).commit();
		if (launchCount >= LAUNCHES_UNTIL_PROMPT)
		{
			showRateDialog(context, prefs);
		}
	}

	private static void showRateDialog(final Context context, final SharedPreferences prefs)
	{
		new AlertDialog.Builder(context)
			.setTitle("Rate " + context.getString(R.string.app_name))
			.setPositiveButton("Rate", new DialogInterface.OnClickListener()
			{
				public void onClick(DialogInterface dialog, int which)
				{
					prefs.edit().putBoolean("dontshowagain", true).commit();
					context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + context.getPackageName())));
				}
			})
			.setNegativeButton("No thanks", new DialogInterface.OnClickListener()
			{
				public void onClick(DialogInterface dialog, int which)
				{
					prefs.edit().putBoolean("dontshowagain", true).commit();
				}
			})
			.show();
	}
}
