// Declaration for the orphan ByteSink: stands in for okio's Buffer.
package unnamed;

public class Buffer2 {
}
