/*
 * Records the result of a backend upload for a batch of events and schedules any follow-up work. A
 * transient error marks the events failed and reschedules the same context with retryCount + 1.
 * Any other status marks them succeeded, stores the next allowed call time when the status is OK,
 * and schedules a fresh attempt numbered 1 if events are still pending.
 */
package unnamed;

import android.database.sqlite.SQLiteDatabase;

/**
 * A transaction task that records the outcome of a backend call.
 */
public final class TransactionTask implements SynchronizationGuard.CriticalSection {
  public final Uploader owner;
  public final BackendResponse result;
  public final Iterable events;
  public final TransportContext eventRecord;
  public final int retryCount;

  public TransactionTask(
      Uploader owner,
      BackendResponse result,
      Iterable events,
      TransportContext eventRecord,
      int retryCount) {
    this.owner = owner;
    this.result = result;
    this.events = events;
    this.eventRecord = eventRecord;
    this.retryCount = retryCount;
  }

  @Override
  public Object execute() {
    BackendResponseImpl response = (BackendResponseImpl) result;
    if (response.status == BackendResponse.Status.TRANSIENT_ERROR) {
      ((SQLiteEventStore) owner.eventStore).recordFailure(events);
      owner.workScheduler.schedule(eventRecord, retryCount + 1);
    } else {
      ((SQLiteEventStore) owner.eventStore).recordSuccess(events);
      if (response.status == BackendResponse.Status.OK) {
        EventStore eventStore = owner.eventStore;
        long now = owner.clock.getTime();
        // The stored value is an absolute time: a wait of 30000 ms returned at time 1000 stores
        // 31000.
        long nextCallTime = result.getNextRequestWaitMillis() + now;
        SQLiteDatabase database = ((SQLiteEventStore) eventStore).getDb();
        database.beginTransaction();
        try {
          SQLiteEventStore.recordNextCallTime(nextCallTime, eventRecord, database);
          database.setTransactionSuccessful();
        } finally {
          database.endTransaction();
        }
      }
      SQLiteEventStore store = (SQLiteEventStore) owner.eventStore;
      SQLiteDatabase database = store.getDb();
      database.beginTransaction();
      Boolean hasPendingEvents;
      try {
        // Each database step runs in its own transaction; endTransaction in the finally block
        // commits only when setTransactionSuccessful was reached and rolls back if the query
        // threw.
        hasPendingEvents = SQLiteEventStore.hasPendingEvents(store, eventRecord, database);
        database.setTransactionSuccessful();
      } finally {
        database.endTransaction();
      }
      if (hasPendingEvents) {
        owner.workScheduler.schedule(eventRecord, 1);
      }
    }
    return null;
  }
}
