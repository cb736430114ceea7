// Declaration for the orphan StringListMessage: stands in for protobuf-lite's ProtobufArrayList (its EMPTY list).
package unnamed;

public class ProtoArrayList<E> implements ProtoList<E> {

    public static final ProtoArrayList<Object> EMPTY = new ProtoArrayList<Object>();
}
