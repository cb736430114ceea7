/*
 * Passes the mapping to SimpleCursorAdapter and keeps neither app nor activity. Flags 0 means it
 * does not refresh when the table changes, so the owner supplies new cursors.
 */
package unnamed;

import android.content.Context;
import android.database.Cursor;
import android.widget.SimpleCursorAdapter;

import telsanix.activity.PredzakazActivity;
import telsanix.driver.OsmandApplication;

/**
 * Binds the preorder rows (messanger, date, description) to the preorder list.
 */
public class PreorderCursorAdapter extends SimpleCursorAdapter {

    public PreorderCursorAdapter(Context context, int layout, Cursor cursor, String[] from, int[] to,
                                 OsmandApplication app, PredzakazActivity activity) {
        super(context, layout, cursor, from, to, 0);
    }
}
