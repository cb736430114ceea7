// Declaration for the orphans StringListMessage and SettingsMessage: stands in for protobuf-lite's Internal.ProtobufList.
package unnamed;

import java.util.List;

public interface ProtoList<E> extends List<E> {
}
