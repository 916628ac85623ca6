/*
 * Hosts three fragments behind action-bar tabs and keeps them when the activity is recreated. On
 * save it stores each added fragment under its class name, plus the index of the visible one. On
 * create it restores those fragments, builds fresh ones for any not found, and selects the tab
 * whose index was saved. Each tab gets a listener bound to its own fragment, so the tab positions
 * and the indexes 0, 1 and 2 must match in both methods.
 */
package zentario.android.antiquebarometer;

import android.app.ActionBar;
import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.os.Bundle;
import android.preference.PreferenceManager;

public class AntiqueBarometerActivity extends Activity {

	public static Context appContext;
	
	Fragment barometerFragment;
	Fragment altimeterFragment;
	Fragment settingsFragment;
	
	int currentFragmentIndex;
	
	@Override
	protected void onSaveInstanceState(Bundle outState) 
	{
		
		super.onSaveInstanceState(outState);
		
		
		// A fragment that was never added is not stored, so getFragment returns null for it on
		// restore, and onCreate then builds a new instance.
		if(barometerFragment.isAdded())
		{
			getFragmentManager().putFragment(outState, BarometerFragment.class.getName(), barometerFragment);
			if(barometerFragment.isVisible())
			{
				// If no fragment is visible, currentFragment is never written, and getInt later
				// falls back to 0, the barometer tab.
				outState.putInt("currentFragment", 0);
			}
		}
		if(altimeterFragment.isAdded())
		{
			getFragmentManager().putFragment(outState, AltimeterFragment.class.getName(), altimeterFragment);
			if(altimeterFragment.isVisible())
			{
				outState.putInt("currentFragment", 1);
			}
		}
		if(settingsFragment.isAdded())
		{
			getFragmentManager().putFragment(outState, SettingsFragment.class.getName(), settingsFragment);
			if(settingsFragment.isVisible())
			{
				outState.putInt("currentFragment", 2);
			}
		}
	} 
	
	@Override
	public void onCreate(Bundle savedInstanceState) 
	{
        super.onCreate(savedInstanceState);
        setContentView(R.layout.main);
        
        final ActionBar actionBar = getActionBar();
        actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_TABS);
        actionBar.setDisplayShowHomeEnabled(false);
        actionBar.setDisplayShowTitleEnabled(false);
        
        ActionBar.Tab barometerTab = actionBar.newTab().setIcon(R.drawable.time);
        ActionBar.Tab altimeterTab = actionBar.newTab().setIcon(R.drawable.altimeter);
        ActionBar.Tab settingsTab = actionBar.newTab().setIcon(R.drawable.settings);
        
        
        
        if(savedInstanceState != null)
        {
			barometerFragment = getFragmentManager().getFragment(savedInstanceState, BarometerFragment.class.getName());
			altimeterFragment = getFragmentManager().getFragment(savedInstanceState, AltimeterFragment.class.getName());
			settingsFragment = getFragmentManager().getFragment(savedInstanceState, SettingsFragment.class.getName());
			currentFragmentIndex = savedInstanceState.getInt("currentFragment");
        }
        
        else
        {
        	currentFragmentIndex = 0;
        }
		
		
		// On a fresh start, or when a fragment is absent from the bundle, it is created here so
		// that every tab listener gets a non-null fragment.
		if(barometerFragment == null)
		{
			barometerFragment = new BarometerFragment();
		}
		if(altimeterFragment == null)
		{
			altimeterFragment = new AltimeterFragment();
		}
		if(settingsFragment == null)
		{
			settingsFragment = new SettingsFragment();
		}
        barometerTab.setTabListener(new MyTabsListener(barometerFragment));
        altimeterTab.setTabListener(new MyTabsListener(altimeterFragment));
        settingsTab.setTabListener(new MyTabsListener(settingsFragment));
        
        // The third argument selects the tab, so only the call whose position equals
        // currentFragmentIndex selects its tab.
        actionBar.addTab(barometerTab, 0, currentFragmentIndex == 0);
        actionBar.addTab(altimeterTab, 1, currentFragmentIndex == 1);
        actionBar.addTab(settingsTab, 2, currentFragmentIndex == 2);
        
        // With readAgain set to false, defaults from the preference XML are applied only on the
        // first run, so later launches keep the user's choices.
        PreferenceManager.setDefaultValues(this, R.layout.preferencefragment, false);
        
        AppRater.app_launched(this);
    }
}
