// Declaration for the orphans SettingsBuilder, StringListMessage and SettingsMessage: stands in for protobuf-lite's MessageLiteOrBuilder.
package unnamed;

public interface MessageLike {
}
