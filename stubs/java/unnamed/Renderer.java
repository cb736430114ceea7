// Declaration for the orphan TransactionalBatchTask: stands in for datatransport's SynchronizationGuard (its CriticalSection).
package unnamed;

public interface Renderer {

    interface Task {
        Object execute();
    }
}
