// Declaration for the orphans StringListMessage and SettingsMessage: stands in for protobuf-lite's RawMessageInfo.
package unnamed;

public class MessageSchemaInfo {

    /**
     * Keeps nothing; protobuf-lite's RawMessageInfo holds these and reads the schema from the info
     * string.
     */
    public MessageSchemaInfo(Object defaultInstance, String info, Object[] objects) {
    }
}
