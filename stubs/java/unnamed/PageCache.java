// Declaration for the orphan ExecutorHolder: stands in for datatransport's WorkScheduler.
package unnamed;

public class PageCache {
}
