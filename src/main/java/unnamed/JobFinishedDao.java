/*
 * Holds the application's database from construction on.
 */
package unnamed;

import android.database.sqlite.SQLiteDatabase;

import telsanix.driver.OsmandApplication;

/** Removes a finished or deleted preorder from the driver's own preorders (my_predzakaz). */
public class JobFinishedDao {
    public SQLiteDatabase db;

    public JobFinishedDao(OsmandApplication app) {
        db = app.getDbHelper().database;
    }

    /**
     * Returns the number of rows removed, which is 0 when no row has that _id.
     */
    public int delete(long id) {
        return db.delete("my_predzakaz", "_id = ?", new String[] { String.valueOf(id) });
    }
}
