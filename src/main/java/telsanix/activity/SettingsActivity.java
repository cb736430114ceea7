package telsanix.activity;

import android.os.Bundle;
import android.view.MenuItem;

import androidx.appcompat.app.ActionBar;

import unnamed.BaseActivity;
import unnamed.DriverSettingsFragment;
import unnamed.PaneTransaction;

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

		PaneTransaction ft = getSupportFragmentManager().beginTransaction();
		ft.add(R.id.my_settings, settingsFragment);
		ft.commit();

		ActionBar bar = getSupportActionBar();

		if (bar != null)
		{
			bar.c(true);
			bar.a(R.string.settings);
		}
	}

	/**
	 * The Up button goes through goBack, the same as Back, so settings are always saved on
	 * leaving.
	 */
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
	 * Saves first, then starts online mode when the app is neither online nor connected, and
	 * refreshes the main screen. The screen closes even if any step throws.
	 */
	public void goBack()
	{
		try
		{
			app.saveSettings();
			if (!app.isOnline(false))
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
				app.mainActivity.updateState();
			}
		}
		catch (Exception ex)
		{
			app.logError(ex);
		}
		super.onBackPressed();
	}
}
