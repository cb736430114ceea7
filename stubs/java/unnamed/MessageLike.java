// Declaration for the orphans SettingsBuilder and StringListMessage: stands in for protobuf-lite's MessageLiteOrBuilder.
package unnamed;

public interface MessageLike {
}
