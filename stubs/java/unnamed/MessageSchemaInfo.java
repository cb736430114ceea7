// Declaration for the orphan StringListMessage: stands in for protobuf-lite's RawMessageInfo.
package unnamed;

public class MessageSchemaInfo {

    public MessageSchemaInfo(Object defaultInstance, String info, Object[] objects) {
    }
}
