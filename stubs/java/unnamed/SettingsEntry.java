// Declaration for the orphan SettingsMessage: stands in for its protobuf entry message.
package unnamed;

public class SettingsEntry {
}
