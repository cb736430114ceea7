// Declaration for the orphans StringListMessage and SettingsMessage: stands in for protobuf-lite's ProtobufArrayList (its EMPTY list).
package unnamed;

public class ProtoArrayList<E> extends AbstractProtoList<E> implements ProtoList<E> {

    /**
     * Never made immutable here, so it can be changed; protobuf-lite's empty list rejects changes.
     */
    public static final ProtoArrayList<Object> EMPTY = new ProtoArrayList<Object>();
}
