/*
 * Reads the preorder table through the application's shared database handle. fetchAll returns all
 * rows in ascending date order, as SQLite compares the stored values, and the caller closes the
 * cursor.
 */
package unnamed;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import telsanix.driver.OsmandApplication;

/** Preorders (table predzakaz): _id = order id, messanger, date, description. */
public class PreorderDatabase {
    public SQLiteDatabase db;

    public PreorderDatabase(OsmandApplication app) {
        db = app.getDbHelper().database;
    }

    public Cursor fetchAll() {
        return db.query("predzakaz", new String[] { "_id", "messanger", "date", "description" }, null, null, null,
                null, "date");
    }
}
