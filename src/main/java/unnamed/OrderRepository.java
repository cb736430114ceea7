/*
 * A thin query and write layer over the application's shared database handle, which it takes from
 * the helper once and never closes.
 */
package unnamed;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import telsanix.driver.OsmandApplication;

/**
 * The driver's own preorders (table my_predzakaz): _id = order id, messanger, date, description,
 * firm ("self" = see on map), most ("Мост" = intercity), dostav ("t" = can be taken to work),
 * color ("red" marks the tab), time. Also clears the taximeter table.
 */
public class OrderRepository {
    public SQLiteDatabase db;

    public OrderRepository(OsmandApplication app) {
        db = app.getDbHelper().database;
    }

    public Cursor readAll() {
        // Rows come sorted by the time column, which the cursor itself does not carry; the caller
        // closes the cursor.
        return db.query("my_predzakaz", new String[] { "_id", "messanger", "date", "description", "firm", "most",
                "dostav" }, null, null, null, null, "time");
    }

    /** The row of the order, already positioned, or null when there is none. */
    public Cursor readById(long id) {
        Cursor cursor = db.query("my_predzakaz", new String[] { "_id", "messanger", "date", "description", "firm",
                "most", "dostav" }, "_id = ?", new String[] { String.valueOf(id) }, null, null, null);
        if (cursor.moveToFirst()) {
            return cursor;
        }
        // Closing here means a null result leaves the caller nothing to release.
        cursor.close();
        return null;
    }

    /** _id, messanger, color of every row (column 2 is the marker colour). */
    public Cursor queryAll() {
        return db.query("my_predzakaz", new String[] { "_id", "messanger", "color" }, null, null, null, null, null);
    }

    /** Adds the row, or replaces the one with the same _id. */
    public long save(ContentValues values) {
        // Replace deletes the old row and inserts the new one, so columns absent from values fall
        // back to their defaults. Returns the new row id, or -1 on failure.
        return db.insertWithOnConflict("my_predzakaz", null, values, SQLiteDatabase.CONFLICT_REPLACE);
    }

    public boolean deleteAllTaxometr() {
        // A null where clause deletes every row; the result is false when the table was already
        // empty.
        return db.delete("taxometr", null, null) > 0;
    }
}
