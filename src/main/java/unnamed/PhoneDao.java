/*
 * Works on the single phone row through the application's shared database. query returns every row
 * and column, buildValues maps fifteen strings to their columns, and update writes them all to the
 * row with the given _id.
 */
package unnamed;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import telsanix.driver.OsmandApplication;

/**
 * The one phone-button record (table phone): the six values of the server's "knopka_phone:" line
 * and the driver's car and park data.
 */
public class PhoneDao {
    public SQLiteDatabase db;

    public PhoneDao(OsmandApplication app) {
        db = app.getDbHelper().database;
    }

    public Cursor query() {
        // Returns all columns of all rows; the caller moves and closes the cursor.
        return db.query("phone", null, null, null, null, null, null);
    }

    public ContentValues buildValues(String knopka1, String knopka2, String knopka3, String knopka4, String knopka5,
            String knopka6, String carBrand, String carColor, String carNumber, String driverName, String driverPhone,
            String carYear, String carClass, String parkName, String taxometrStatus) {
        // Every column is put even when its argument is null, which writes SQL NULL. All
        // parameters are Strings, so swapped arguments still compile and land in the wrong column.
        ContentValues values = new ContentValues();
        values.put("knopka1", knopka1);
        values.put("knopka2", knopka2);
        values.put("knopka3", knopka3);
        values.put("knopka4", knopka4);
        values.put("knopka5", knopka5);
        values.put("knopka6", knopka6);
        values.put("car_brand", carBrand);
        values.put("car_color", carColor);
        values.put("car_number", carNumber);
        values.put("driver_name", driverName);
        values.put("driver_phone", driverPhone);
        values.put("car_year", carYear);
        values.put("car_class", carClass);
        values.put("park_name", parkName);
        values.put("taxometr_status", taxometrStatus);
        return values;
    }

    public int update(long id, String knopka1, String knopka2, String knopka3, String knopka4, String knopka5,
            String knopka6, String carBrand, String carColor, String carNumber, String driverName, String driverPhone,
            String carYear, String carClass, String parkName, String taxometrStatus) {
        ContentValues values = buildValues(knopka1, knopka2, knopka3, knopka4, knopka5, knopka6, carBrand, carColor,
                carNumber, driverName, driverPhone, carYear, carClass, parkName, taxometrStatus);
        // Returns the number of rows changed; an id with no row gives 0 and inserts nothing.
        return db.update("phone", values, "_id = ?", new String[] { String.valueOf(id) });
    }
}
