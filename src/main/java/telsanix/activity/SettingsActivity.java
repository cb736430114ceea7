/*
 * Hosts the driver settings fragment under an action bar with an up arrow, and registers itself on
 * the application as settingsActivity. Both the up arrow and the back key go through goBack.
 * goBack tells the application the screen closed, asks the main activity to start online mode when
 * there is neither a network nor a connection, refreshes the main status, and then closes.
 */
package telsanix.activity;

import android.os.Bundle;
import android.view.MenuItem;

import androidx.appcompat.app.ActionBar;
import androidx.fragment.app.FragmentTransaction;

import unnamed.BaseActivity;
import unnamed.DriverSettingsFragment;

import telsanix.driver.OsmandApplication;
import telsanix.mycityd.R;

public class SettingsActivity extends BaseActivity
{

	public OsmandApplication app;

	public DriverSettingsFragment settingsFragment;

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		app = (OsmandApplication) getApplication();
		app.settingsActivity = this;

		setContentView(R.layout.my_settings_activity);

		settingsFragment = new DriverSettingsFragment(app,this);

		FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
		ft.add(R.id.my_settings, settingsFragment);
		ft.commit();

		ActionBar bar = getSupportActionBar();

		if (bar != null)
		{
			bar.setDisplayHomeAsUpEnabled(true);
			bar.setTitle(R.string.settings);
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		switch (item.getItemId())
		{

			case android.R.id.home:
				goBack();
				return true;
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onBackPressed()
	{
		goBack();
	}


	/**
	 * The close runs after the try block, so a failure in the application calls is logged and the
	 * screen still closes.
	 */
	public void goBack()
	{
		try
		{
			app.onScreenClosed();
			if (!app.isNetworkAvailable(false))
			{
				if (!app.isConnected())
				{
					if (app.mainActivity != null)
					{

						app.mainActivity.startOnlineMode(3);
					}
				}
			}
			if (app.mainActivity != null)
			{
				app.mainActivity.refreshStatus();
			}
		}
		catch (Exception ex)
		{
			app.logError(ex);
		}
		super.onBackPressed();
	}
}
