/*
 * Shows the orders read from the app's order repository in a list and turns the user's choices
 * into command strings passed to app.sendCommand. onCreate binds the layout and calls loadOrders,
 * which wraps the repository cursor in an OrderCursorAdapter. A row tap goes through runItemMenu
 * to showItemMenu, which builds a ContextMenuDialog; the chosen item reaches performMenuAction. A
 * long press instead offers a single delete item, handled in onContextItemSelected. Each action
 * rereads the record by its row id and puts its column 4 value into the command as the firm.
 */
package telsanix.activity;

import android.app.Activity;
import android.app.Dialog;
import android.content.res.Resources;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Parcelable;
import android.view.ContextMenu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.SimpleCursorAdapter;
import android.widget.TextView;

import unnamed.ContextMenuDialog;
import unnamed.OrderCursorAdapter;
import unnamed.OrderRepository;

import telsanix.driver.OsmandApplication;
import telsanix.mycityd.R;

public class myPredzakazActivity extends Activity {
    /**
     * Set to this in onCreate and handed to the adapter and to each ContextMenuDialog, so it
     * refers to the most recently created instance.
     */
    public static myPredzakazActivity instance;
    public OsmandApplication app;
    public ListView listView ;
    public TextView emptyView;
    public OrderRepository db;
    public ContextMenuDialog contextMenu = null;
    public Cursor cursor=null;
    /**
     * Raised by one before each menu so showDialog gets an id it has not used yet. Managed dialogs
     * are cached per id, so reusing an id would show the old menu instead of calling
     * onCreateDialog again.
     */
    public int dialogId=100;
    @Override
        public void onCreate(Bundle savedInstanceState) {	super.onCreate(savedInstanceState);

    app=(OsmandApplication)getApplication();
    app.initActivity();
    setContentView(R.layout.basket_layout);

    listView = (ListView) findViewById(R.id.listPredz);
    // The list stays hidden and the empty text visible until loadOrders finds at least one row.
    listView.setVisibility(View.GONE);

        instance=this;
    try {
        db = app.getOrderRepository();

            emptyView = (TextView) findViewById(R.id.emptyPredz);
            emptyView.setVisibility(View.VISIBLE);
            loadOrders();


        } catch (Exception e) { app.logError(e); }


    }
    public void loadOrders() {

        try {
            if (db != null) {


                cursor=db.readAll();
                // Managing the cursor ties its lifecycle to the activity's, so it is not closed
                // here.
                startManagingCursor(cursor);
                String[] from = new String[] { "messanger", "date", "description"};
                int[] to = new int[]{R.id.hystorytext1, R.id.hystorytext2, R.id.hystorytext3};

                // создаем адаптер, передаем в него курсор
                SimpleCursorAdapter adapter = new OrderCursorAdapter(this, R.layout.my_predz_item, cursor, from, to,app,instance);
                // An empty result switches nothing back, so whatever visibility the list and empty
                // text already have is kept.
                if (!adapter.isEmpty()&&emptyView!=null) {emptyView.setVisibility(View.GONE);listView.setVisibility(View.VISIBLE);}

                listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> parent, View view, int position, long indx) {
                        myPredzakazActivity.runItemMenu(myPredzakazActivity.this,position,indx);
                    }
                });

                // Blocking descendant focus keeps focusable views inside a row from taking the
                // click, so onItemClick still fires for the whole row.
                listView.setDescendantFocusability(ViewGroup.FOCUS_BLOCK_DESCENDANTS);
                // The list state is saved before the adapter is replaced and restored after, so a
                // reload keeps the scroll position.
                Parcelable state = listView.onSaveInstanceState();
                listView.setAdapter(adapter);
                listView.onRestoreInstanceState(state);
            }
        } catch (Exception e) { app.logError(e); }
    }

    @Override
        public boolean onOptionsItemSelected(MenuItem item) {

        app.handleMenuItem(item);
        // Returning false after delegating lets the item continue to the normal menu handling.
        return false;
    }
//------------------------------------------------------
    public static void runItemMenu(myPredzakazActivity act, int position, long id) {act.showItemMenu(position,id);}
    public final void showItemMenu(int position, long id) {
        try {
            Resources re = getResources();

    // If the record cannot be read, both keep their initial values, which match neither test
    // below, so only the delete item is added.
    String firm = "", dostav = "";
    dialogId++;
    contextMenu = new ContextMenuDialog(instance, dialogId);
    try {
        Cursor cursor = app.getOrderRepository().readById(id);
        if (cursor != null) {
            firm = cursor.getString(4);
            dostav = cursor.getString(6);
            cursor.close();

        }
    } catch (Exception ex) {
        app.logError(ex);
    }
    String title = app.getResString(R.string.menu_delcurrent);
    // The codes passed here (200, 110, 111) come back as which in the listener and select the
    // branch in performMenuAction.
    contextMenu.addItem(re, title, R.drawable.ic_delete_forever_white_36dp, 200);
    // The map item appears only when column 4 is self, and the take-to-work item only when column
    // 6 is t.
    if (firm.equals("self")) {
        title = app.getResString(R.string.menu_see_on_map);
        contextMenu.addItem(re, title, R.drawable.ic_streetview_white_36dp, 110);
    }
    if (dostav.equals("t")) {
        title = app.getResString(R.string.take_to_work);
        contextMenu.addItem(re, title, R.drawable.ic_touch_app_white_36dp, 111);
    }

    contextMenu.listener = new ContextMenuDialog.ItemClickListener() {
        @Override
        public void onItemClick(int which) {
            myPredzakazActivity.this.performMenuAction(which, id);
        }
    };
    // onCreateDialog matches this id and returns contextMenu.createDialog().
    showDialog(dialogId);
}catch (Exception e) {app.logError(e);}
    }
    /**
     * id is the menu item code and indx the record's row id. The record is reread so the command
     * carries the current column 4 (firm) and column 5 values.
     */
    public void performMenuAction(int id, long indx) {
        try {
        String firm = "", most = "";
        Cursor cursor = app.getOrderRepository().readById(indx);

        if (cursor != null) {
            firm = cursor.getString(4);
            most = cursor.getString(5);
            cursor.close();
        }
        if (id == 200) {//удалить заказ
            // Column 5 decides the delete format. The value Мост gives a semicolon-separated
            // _del_mejgorod command, anything else a colon-separated del command; for row 42 and
            // firm 7 that is 05:del:42:7.
            if (most.equals("Мост")) {
                app.sendCommand("05:_del_mejgorod;" + indx + ";" + firm);
            } else {
                app.sendCommand("05:del:" + indx + ":" + firm);
            }
        } else if (id == 110) {//предварительные- показать на карте
            app.sendCommand("get_info_order_predz:" + indx + ":" + firm);
        } else if (id == 111) {//предварительные-взять на линию
            app.sendCommand("05:take_to_work;id_order=" + indx + ";firma=" + firm);
        }
    }catch (Exception e) {app.logError(e);}
    }

    //------------------------------------------------------
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        final AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
        // Item 101 is the only entry added in onCreateContextMenu. It sends the same delete
        // command as performMenuAction, then passes the item to app.handleContextItem, and returns
        // true even if this failed and was logged.
        if(item.getItemId() == 101) {
            try {
            Cursor cursor = app.getOrderRepository().readById(info.id);
                String firm = cursor.getString(4);
                String most = cursor.getString(5);
                cursor.close();
            if(most.equals("Мост")) { app.sendCommand("05:_del_mejgorod;" + info.id + ";"+firm); }
            else app.sendCommand("05:del:" + info.id + ":" + firm);

            app.handleContextItem(item);
        } catch (Exception e) { app.logError(e); }

        return true;
        }
        else return super.onContextItemSelected(item);
    }

    //------------------------------------------------------
    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);

        menu.add(0, 101, 0, R.string.menu_delcurrent);
    }
    @Override
    public void onBackPressed() {app.goBack();}
    @Override
    public void onDestroy() {super.onDestroy(); }
    @Override
    public void onPause() {
        super.onPause();
    }
    @Override
    public void onResume() {
        super.onResume();
    }
    @Override
    public Dialog onCreateDialog(int id) {
//----------------------------------------------------------
if (id == dialogId) {
    // Only the id of the latest menu gets the ContextMenuDialog; any other id goes to the default
    // handling.
    return contextMenu.createDialog();
}
else return super.onCreateDialog(id);
    }
}
