/*
 * Puts one fragment in the shared container when its tab is selected; the action bar commits the
 * transaction.
 */
package zentario.android.antiquebarometer;

import android.app.ActionBar;
import android.app.Fragment;
import android.app.FragmentTransaction;

/**
 * Shows its tab's fragment in R.id.fragment_container while the tab is selected.
 */
public class MyTabsListener implements ActionBar.TabListener
{
	Fragment fragment;

	public MyTabsListener(Fragment fragment)
	{
		this.fragment = fragment;
	}

	@Override
	public void onTabSelected(ActionBar.Tab tab, FragmentTransaction ft)
	{
		// Replace removes the previous tab's fragment, so unselect and reselect need no work.
		ft.replace(R.id.fragment_container, fragment);
	}

	@Override
	public void onTabUnselected(ActionBar.Tab tab, FragmentTransaction ft) {}

	@Override
	public void onTabReselected(ActionBar.Tab tab, FragmentTransaction ft) {}
}
