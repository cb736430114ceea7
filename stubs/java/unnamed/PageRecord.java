// Declaration for the orphan TransactionalBatchTask: stands in for datatransport's TransportContext.
package unnamed;

public class PageRecord {
}
