// Declaration for the orphans ExecutorHolder and TransactionalBatchTask: stands in for datatransport's WorkScheduler.
package unnamed;

public interface PageCache {

    void evict(PageRecord record, int attempt);
}
