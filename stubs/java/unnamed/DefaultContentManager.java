// Declaration for the orphan ExecutorHolder: stands in for datatransport's EventStore.
package unnamed;

public class DefaultContentManager {
}
