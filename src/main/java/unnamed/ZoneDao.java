/*
 * Wraps the open database of the app's db helper for the zones table. find looks up a cached zone
 * by name and content hash, delete clears every row of a zone, and save inserts a new row.
 * Replacing a zone takes a delete followed by a save.
 */
package unnamed;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import telsanix.driver.OsmandApplication;

/** Cached price zones (table zones: _id, zone, md5, json), so unchanged zones are not fetched again. */
public class ZoneDao {
    public SQLiteDatabase db;

    public ZoneDao(OsmandApplication app) {
        db = app.getDbHelper().database;
    }

    /** Rows of the zone with this md5; column 3 is the json. */
    public Cursor find(String zone, String md5) {
        // Both zone and md5 must match, so an empty cursor means the cached copy is missing or out
        // of date. The caller owns the cursor and must close it.
        return db.query("zones", new String[] { "_id", "zone", "md5", "json" }, "zone = ? AND md5 = ?",
                new String[] { zone, md5 }, null, null, null);
    }

    public int delete(String zone) {
        // Removes rows of every md5 for this zone and returns how many rows went.
        return db.delete("zones", "zone = ?", new String[] { zone });
    }

    public long save(String zone, String md5, String json) {
        ContentValues values = new ContentValues();
        values.put("zone", zone);
        values.put("md5", md5);
        values.put("json", json);
        // Always inserts and never replaces, so saving a zone twice without a delete leaves two
        // rows. The result is the new row id, or -1 when SQLite rejects the insert.
        return db.insert("zones", null, values);
    }
}
