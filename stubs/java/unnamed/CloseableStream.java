// Declaration for the orphan ByteSink: stands in for okio's Sink (flushable, closeable).
package unnamed;

public interface CloseableStream {

    void flush();
}
