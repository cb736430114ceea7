// Declaration for the orphan StringListMessage: stands in for protobuf-lite's Internal.ProtobufList.
package unnamed;

public interface ProtoList<E> {
}
