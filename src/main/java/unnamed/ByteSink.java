/*
 * Declares a byte sink that is both an Okio sink and an NIO writable channel; every write method
 * returns the sink, so calls can be chained.
 */
package unnamed;

import java.nio.channels.WritableByteChannel;

import okio.Buffer;
import okio.Sink;

public interface ByteSink extends Sink, WritableByteChannel {

	Buffer buffer();
	
	ByteSink emit();
	
	@Override
	void flush();

	ByteSink write(byte[] source);
	ByteSink write(byte[] source, int offset, int byteCount);
	ByteSink writeByte(int b);
	ByteSink writeInt(int i);
	ByteSink writeShort(int s);
	ByteSink writeLong(long v);
	ByteSink writeString(String string);
	ByteSink writeSegment(Segment segment);

}
