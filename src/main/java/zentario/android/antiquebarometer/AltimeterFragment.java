/*
 * Runs the altimeter tab: it inflates the altimeter layout and adds an options menu with two
 * actions. Calibrate opens a dialog built in code, whose buttons write an altitude string and a
 * set flag into the app's named preferences file and then close the dialog. Reference looks up the
 * altimeter view in the activity's view tree and turns on its reference hand. Nothing is read back
 * here, so whatever reads current_altitude and altitude_boolean sees the new values only after the
 * commits.
 */
package zentario.android.antiquebarometer;

import android.app.Dialog;
import android.app.Fragment;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.InputType;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

public class AltimeterFragment extends Fragment
{
	@Override
	public void onCreate(Bundle savedInstanceState) 
	{
	    super.onCreate(savedInstanceState);
	
	    // Without this call the framework never calls onCreateOptionsMenu, so the calibrate and
	    // reference items would not appear.
	    setHasOptionsMenu(true);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) 
	{
	    return inflater.inflate(R.layout.altimeter, container, false);
	}
	
	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) 
	{
		inflater.inflate(R.menu.altimeter_menu, menu);
	}
	
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) 
	{
	    switch (item.getItemId()) 
	    {
	        case R.id.altimeter_calibrate:
	        	showCalibrateDialog(getActivity());
	        	return false;
	        case R.id.altimeter_reference:
	        	// The view is looked up in the activity, not in this fragment's own view, so this
	        	// works only while the altimeter layout is attached, and the cast assumes the id
	        	// belongs to an AltimeterView.
	        	AltimeterView altimeter = (AltimeterView) getActivity().findViewById(R.id.altimeter);
	        	altimeter.setReferenceHandBoolean(true);
	        	return false;
	        default:
	            return super.onOptionsItemSelected(item);
	    }
	}
	
	public void showCalibrateDialog(Context mContext)
	{
		// The dialog is final so the button listeners below can dismiss it after saving.
		final Dialog dialog = new Dialog(mContext);
		dialog.setTitle("Calibrate");
		
		LinearLayout linearLayout = new LinearLayout(mContext);
		linearLayout.setOrientation(LinearLayout.VERTICAL);
		
		TextView textView = new TextView(mContext);
		textView.setText("Use known altitude or set current position as zero height");
		textView.setWidth(240);
		textView.setPadding(4, 0, 4, 10);
		linearLayout.addView(textView);
		
		final EditText altitudeEdit = new EditText(mContext);
		altitudeEdit.setHint("Enter Altitude");
		// The number input class brings up a digit keypad, but the text is stored as typed, so an
		// empty field saves an empty string.
		altitudeEdit.setRawInputType(InputType.TYPE_CLASS_NUMBER);
		altitudeEdit.setOnClickListener(new android.view.View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				
			}
		});
		
		linearLayout.addView(altitudeEdit);
		
		Button button = new Button(mContext);
		button.setText("Submit");
		button.setOnClickListener(new android.view.View.OnClickListener() 
		{
			@Override
			public void onClick(View arg0) 
			{
				SharedPreferences prefs = getActivity().getSharedPreferences("zentario.android.antiquebarometer", Context.MODE_PRIVATE);
				// The value and the flag are written by two separate commits, so the value is
				// stored first and the flag second.
				prefs.edit().putString("current_altitude", altitudeEdit.getText().toString()).commit();
				prefs.edit().putBoolean("altitude_boolean", true).commit();
				dialog.dismiss();
			}
		});
		
		linearLayout.addView(button);
		
		Button zeroButton = new Button(mContext);
		zeroButton.setText("Set current height as zero");
		zeroButton.setOnClickListener(new android.view.View.OnClickListener() 
		{
			@Override
			public void onClick(View arg0) 
			{
				SharedPreferences prefs = getActivity().getSharedPreferences("zentario.android.antiquebarometer", Context.MODE_PRIVATE);
				// This uses the same keys as Submit, but a literal zero replaces the typed value,
				// which makes the current position the zero height.
				prefs.edit().putString("current_altitude", "0").commit();
				prefs.edit().putBoolean("altitude_boolean", true).commit();
				dialog.dismiss();
			}
		});
		
		linearLayout.addView(zeroButton);
		
		dialog.setContentView(linearLayout);
		dialog.show();
	}
}
