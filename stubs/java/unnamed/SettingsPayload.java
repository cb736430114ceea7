// Declaration for the orphan SettingsBuilder: stands in for the protobuf message it builds (not in the tree).
package unnamed;

public class SettingsPayload {

    public static final SettingsPayload DEFAULT_INSTANCE = new SettingsPayload();
}
