// Declaration for the orphan StringListMessage: stands in for its protobuf item message.
package unnamed;

public class StringListItem {
}
