/*
 * Abstract record exposing an offset, a length, an id and raw bytes; newBuilder hands out a
 * BinaryRecordImpl.Builder typed as the nested Builder.
 */
package unnamed;

public abstract class BinaryRecord {

    public abstract long getOffset();

    public abstract long getLength();

    public abstract long getId();

    public abstract byte[] getBytes();

    public static Builder newBuilder(){
        return new BinaryRecordImpl.Builder();
    }


    public abstract static class Builder {
    }
}
