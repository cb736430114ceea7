// Declaration for the orphan SettingsBuilder: stands in for the marker parameter of a protobuf-generated builder constructor.
package unnamed;

public class AccessMarker {
}
