/*
 * Launches the activity repeatedly within one test, so the launch count in preferences carries
 * over. Checks that the rate dialog first shows at the fifth launch, shows again after a cancel,
 * and stops after the Rate button.
 */
package zentario.android.antiquebarometer;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class AppRaterTest
{
	static AntiqueBarometerActivity launch()
	{
		return Robolectric.buildActivity(AntiqueBarometerActivity.class).setup().get();
	}

	@Test
	public void asksFromTheFifthLaunchUntilAnswered()
	{
		for (int launch = 1; launch <= 4; launch++)
		{
			launch();
		}
		assertEquals(0, ShadowDialog.getShownDialogs().size());

		launch();
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		assertEquals("Rate Barometer", shadowOf(dialog).getTitle().toString());
		// Cancelling presses neither button, so the flag stays unset and the sixth launch asks
		// again, giving two shown dialogs.
		dialog.cancel();

		AntiqueBarometerActivity activity = launch();
		assertEquals(2, ShadowDialog.getShownDialogs().size());
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Lets the click run before the started activity is read.
		shadowOf(Looper.getMainLooper()).idle();
		Intent rate = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, rate.getAction());
		assertEquals("market://details?id=zentario.android.antiquebarometer", rate.getDataString());

		launch();
		assertEquals(2, ShadowDialog.getShownDialogs().size());
	}
}
