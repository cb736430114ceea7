/*
 * A plain SimpleCursorAdapter: the constructor passes the column-to-view mapping on and keeps
 * neither app nor activity.
 */
package unnamed;

import android.content.Context;
import android.database.Cursor;
import android.widget.SimpleCursorAdapter;

import telsanix.activity.myPredzakazActivity;
import telsanix.driver.OsmandApplication;

/**
 * Binds the rows of the driver's own preorders (messanger, date, description) to the
 * "my preorders" list.
 */
public class OrderCursorAdapter extends SimpleCursorAdapter {

    public OrderCursorAdapter(Context context, int layout, Cursor cursor, String[] from, int[] to,
                              OsmandApplication app, myPredzakazActivity activity) {
        // Flags 0 registers no content observer, so the list only changes when the owner swaps in
        // a new cursor.
        super(context, layout, cursor, from, to, 0);
    }
}
