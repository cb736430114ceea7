/*
 * Lists the rows of the local "debug" table and lets the user delete them. fillData reads a cursor
 * from the application's DbHelper and binds its messanger, date and description columns to three
 * text views. It then registers the list for a context menu. onContextItemSelected deletes one row
 * or all rows and requeries the same cursor to refresh the list.
 */
package telsanix.activity;

import android.app.Activity;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Parcelable;
import android.view.ContextMenu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.SimpleCursorAdapter;
import android.widget.TextView;

import unnamed.DbHelper;

import telsanix.driver.OsmandApplication;
import telsanix.mycityd.R;

public class DebugActivity extends Activity {
    public OsmandApplication osmandApp;
    public DbHelper dbHelper;
    public TextView emptyView;
    public Cursor cursor=null;

    @Override
    public boolean onContextItemSelected(MenuItem item) { // button on context menu
        // Item 2 deletes the long-pressed row by its _id, and item -1, added in
        // onCreateContextMenu, clears the table. Any other item goes to the default handler
        // without a requery.
        if (item.getItemId() == 2) {
            AdapterView.AdapterContextMenuInfo acmi = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
            dbHelper.database.delete("debug", "_id=" + acmi.id, null);
        } else if (item.getItemId() == -1){
            dbHelper.deleteAllDebug();
        } else {
            return super.onContextItemSelected(item);
        }
        cursor.requery();
        return true;
    }

    public void fillData() {
        try {
            if (dbHelper != null) {
                cursor = dbHelper.getDebugCursor();
                if (cursor != null) {
                    // startManagingCursor ties the cursor to this activity's lifecycle, so the
                    // activity requeries and closes it along with its own state changes.
                    startManagingCursor(cursor);
                    String[] from = new String[] { "messanger", "date" , "description"};
                    int[] to = new int[] { R.id.debugtext1, R.id.debugtext2 ,R.id.debugtext3 };
                    // create an adapter and sets it to list
                    SimpleCursorAdapter adapter = new SimpleCursorAdapter(this, R.layout.debugitem, cursor, from, to);
                    ListView lvMain = (ListView) findViewById(R.id.listDebug);
                    // The scroll position is saved before the new adapter is set and restored
                    // after, so refilling does not jump back to the top.
                    Parcelable mListState = lvMain.onSaveInstanceState();

                    if (!adapter.isEmpty() && emptyView != null) {
                        emptyView.setText("");
                    }

                    lvMain.setAdapter(adapter);
                    registerForContextMenu(lvMain);

                    lvMain.onRestoreInstanceState(mListState);
                }
            }
        } catch (Exception e) {
            String log = "Exception fillData " + e;
        }

    }

    /**
     * Hands back navigation to the application's goBack without calling the default handling.
     */
    @Override
    public void onBackPressed() {
        osmandApp.goBack();
        return;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.debuglayout);

        osmandApp = (OsmandApplication) getApplication();
        dbHelper = osmandApp.getDbHelper();

        // dbHelper is fetched before fillData, which does nothing when it is null.
        osmandApp.initActivity();

        emptyView = (TextView) findViewById(R.id.emptyDebug);
        fillData();


    }

    @Override
    public void onResume() {
        super.onResume();

    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override  // context menu
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);
        menu.add(0, -1, 0, R.string.menu_deleteAll);

    }


}
