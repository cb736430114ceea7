// Declaration for the orphan TransactionalBatchTask: stands in for datatransport's SQLiteEventStore (its
// database and its query of the contexts that hold events, which is the library's logic and not written here).
package unnamed;

import android.database.sqlite.SQLiteDatabase;

public abstract class DatabaseHelper extends DefaultContentManager {

    public abstract SQLiteDatabase openDatabase();

    public static Iterable<PageRecord> loadPageRecords(SQLiteDatabase db) {
        throw new UnsupportedOperationException("the event store's query is datatransport's own");
    }
}
