/*
 * The constructor opens the writable database, which runs onCreate on first use, and keeps it in
 * database for the object's whole life. The DAO classes and the debug helpers below all work
 * through that one handle.
 */
package unnamed;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * The app's one local database file. Tables: debug (the local log shown by DebugActivity),
 * predzakaz (preorders), my_predzakaz (the driver's own preorders), taxometr, zones (cached price
 * zones) and phone (the phone-button record). The DAO classes use its database.
 */
public class DbHelper extends SQLiteOpenHelper {
    public static final String DB_NAME = "driver.db";
    /**
     * SQLiteOpenHelper runs onCreate only when the file does not exist yet, and compares this
     * version with the stored one on every open.
     */
    public static final int DB_VERSION = 1;

    public SQLiteDatabase database;

    public DbHelper(Context context) {
        super(context, DB_NAME, null, DB_VERSION);
        // getWritableDatabase creates or opens the file synchronously, so constructing the helper
        // does disk work on the calling thread.
        database = getWritableDatabase();
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE debug (_id INTEGER PRIMARY KEY AUTOINCREMENT, messanger TEXT, date TEXT, description TEXT)");
        // predzakaz and my_predzakaz use a plain INTEGER PRIMARY KEY, so rows can carry a given
        // id, and a second insert with the same id fails on the key.
        db.execSQL("CREATE TABLE predzakaz (_id INTEGER PRIMARY KEY, messanger TEXT, date TEXT, description TEXT)");
        db.execSQL("CREATE TABLE my_predzakaz (_id INTEGER PRIMARY KEY, messanger TEXT, date TEXT, description TEXT,"
                + " firm TEXT, most TEXT, dostav TEXT, color TEXT, time TEXT)");
        db.execSQL("CREATE TABLE taxometr (_id INTEGER PRIMARY KEY AUTOINCREMENT, order_id TEXT, data TEXT)");
        db.execSQL("CREATE TABLE zones (_id INTEGER PRIMARY KEY AUTOINCREMENT, zone TEXT, md5 TEXT, json TEXT)");
        db.execSQL("CREATE TABLE phone (_id INTEGER PRIMARY KEY AUTOINCREMENT, knopka1 TEXT, knopka2 TEXT, knopka3 TEXT,"
                + " knopka4 TEXT, knopka5 TEXT, knopka6 TEXT, car_brand TEXT, car_color TEXT, car_number TEXT,"
                + " driver_name TEXT, driver_phone TEXT, car_year TEXT, car_class TEXT, park_name TEXT,"
                + " taxometr_status TEXT)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    public Cursor getDebugCursor() {
        // All columns, newest first by descending _id.
        return database.query("debug", null, null, null, null, null, "_id DESC");
    }

    public void deleteAllDebug() {
        // A null where clause deletes every row of debug.
        database.delete("debug", null, null);
    }
}
