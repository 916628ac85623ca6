/*
 * Shows the barometer layout in a tab and adds a menu whose item arms the BarometerView's
 * reference hand, so the view's next sensor reading becomes the reference that the red hand shows.
 */
package zentario.android.antiquebarometer;

import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

public class BarometerFragment extends Fragment
{
	@Override
	public void onCreate(Bundle savedInstanceState) 
	{
	    super.onCreate(savedInstanceState);
	
	    // Without this the fragment's onCreateOptionsMenu is never called and the menu item does
	    // not appear.
	    setHasOptionsMenu(true);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) 
	{
	    return inflater.inflate(R.layout.barometer, container, false);
	}
	
	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) 
	{
		inflater.inflate(R.menu.barometer_menu, menu);
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) 
	{
	    switch (item.getItemId()) 
	    {
	        case R.id.barometer_menu:
	        	// Looked up through the activity, so this needs the barometer layout attached.
	        	BarometerView barometer = (BarometerView) getActivity().findViewById(R.id.barometer);
	        	barometer.setReferenceHandBoolean(true);
	        	return false;
	        default:
	            return super.onOptionsItemSelected(item);
	    }
	}
}
