// Declaration for the orphan SettingsMessage: stands in for its protobuf-generated Builder.
package unnamed;

public class SettingsBuilderInner {

    public SettingsBuilderInner(AccessMarker marker) {
    }
}
