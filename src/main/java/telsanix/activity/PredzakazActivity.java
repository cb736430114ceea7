/*
 * Lists preorders from the application's preorder database through a cursor-backed adapter. A long
 * press on a row offers one command, which sends "05:get:" plus the row id to the server and then
 * requeries the list. A static field keeps the last created instance so that the adapter can refer
 * back to it. Back does not close the screen; it switches the main tab host to its first tab.
 */
package telsanix.activity;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.view.ContextMenu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.SimpleCursorAdapter;
import android.widget.TextView;

import sidemenu.SidemenuSampleActivity;

import unnamed.PreorderDatabase;
import unnamed.PreorderCursorAdapter;
import unnamed.TextBuilder;

import telsanix.driver.OsmandApplication;
import telsanix.mycityd.R;

public class PredzakazActivity extends Activity {

	public OsmandApplication	osmandApp;
	public Cursor				cursor				= null;
	public TextView	emptyView;
	/**
	 * Set in onCreate and passed to the adapter, so it points at the most recently created screen.
	 */
	public static PredzakazActivity	instance;
	public PreorderDatabase			cursorSource;

	/**
	 * Called when the activity is first created.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.predzakazlayout);
		instance = this;
		osmandApp = (OsmandApplication) getApplication();
		cursorSource = osmandApp.getPreorderDatabase();
		// Runs before the list is built, so the app has finished its per-screen setup when
		// loadHistory queries the database.
		osmandApp.initActivity();
		emptyView = (TextView) findViewById(R.id.emptyPredz);
		emptyView.setVisibility(View.VISIBLE);

		loadHistory();
	}

	/**
	 * Does nothing when the app has no preorder database, and the list then stays without an
	 * adapter.
	 */
	public void loadHistory() {
		if (cursorSource != null) {
			cursor = cursorSource.fetchAll();
			// The activity manages the cursor's lifecycle, which keeps it valid for the requery in
			// onContextItemSelected.
			startManagingCursor(cursor);
			// Each column maps to the view at the same index, so "messanger" fills hystorytext1,
			// "date" fills hystorytext2 and "description" fills hystorytext3.
			String[] from = new String[]{"messanger", "date", "description"};
			int[] to = new int[]{R.id.hystorytext1, R.id.hystorytext2, R.id.hystorytext3};
			SimpleCursorAdapter adapter = new PreorderCursorAdapter(this, R.layout.historyitem, cursor, from,
					to, osmandApp, instance);

			ListView list = (ListView) findViewById(R.id.listPredz);

			// now set the adapter of the list showing items from DB.
			if (!adapter.isEmpty() && (emptyView != null)) {
				// The empty view stays visible but loses its text once there is at least one row.
				emptyView.setText("");
			}
			emptyView.setVisibility(View.VISIBLE);
			list.setAdapter(adapter);
			registerForContextMenu(list);
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);
		// Item id 2 is checked in onContextItemSelected.
		menu.add(0, 2, 0, R.string.menu_getcurrent);

	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		if (item.getItemId() == 2) {
			AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item
					.getMenuInfo();
			// info.id is the cursor row id of the pressed item; for row 7 the command is
			// "05:get:7".
			osmandApp.sendCommand(TextBuilder.start("05:get:").append(info.id).toString());
			// Requeries right after sending, so the list shows the data as it is in the database
			// at that moment.
			cursor.requery();

			return true;
		}
		return super.onContextItemSelected(item);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			case 99:
				Intent settingsIntent = new Intent();
				settingsIntent.setClass(this, myPreferencesActivity.class);
				startActivity(settingsIntent);
				break;
		}
		// Returns false even after opening settings.
		return false;
	}

	@Override
	public void onBackPressed() {

		// Back is not passed on to the superclass, so this screen stays in place and only the main
		// screen's tab changes.
		SidemenuSampleActivity sActivity = osmandApp.mainActivity;
		if (sActivity != null && sActivity.tabHost != null) {
			osmandApp.mainActivity.tabHost.setCurrentTab(0);
		}
	}

}
