// Declaration for the orphan SettingsMessage: stands in for its protobuf config message.
package unnamed;

public class ChannelConfig {

    public static final ChannelConfig DEFAULT_INSTANCE = new ChannelConfig();
}
