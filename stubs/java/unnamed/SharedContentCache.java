// Declaration for the orphan ExecutorHolder: stands in for datatransport's SynchronizationGuard.
package unnamed;

public class SharedContentCache {
}
