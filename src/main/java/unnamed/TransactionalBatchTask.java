/*
 * Loads page records inside one database transaction, then evicts each from the page cache after
 * the transaction ends. The context's dispatcher must be a DatabaseHelper or the cast throws.
 */
package unnamed;

import android.database.sqlite.SQLiteDatabase;

public final class TransactionalBatchTask implements Renderer.Task
{
    public final ExecutorHolder context;

    public TransactionalBatchTask(final ExecutorHolder context)
    {
        this.context = context;
    }

    @Override
    public Object execute()
    {
        final DatabaseHelper dbHelper = (DatabaseHelper)context.dispatcher;
        final SQLiteDatabase db = dbHelper.openDatabase();
        Iterable loadedRecords;

        db.beginTransaction();
        try
        {
            loadedRecords = DatabaseHelper.loadPageRecords(db);
            db.setTransactionSuccessful();
        }
        finally
        {
            // Runs even when loading throws; the transaction is then rolled back and the exception
            // skips eviction.
            db.endTransaction();
        }

        for (final PageRecord record : (Iterable<PageRecord>) loadedRecords)
            context.pageCache.evict(record, 1);
        return null;
    }
}
