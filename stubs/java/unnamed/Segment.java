// Declaration for the orphan ByteSink: stands in for okio's Segment.
package unnamed;

public class Segment {
}
