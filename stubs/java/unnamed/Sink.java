// Declaration for the orphan SinkBase: stands in for okio's Sink.
package unnamed;

public interface Sink {
}
