// Declaration for the orphan SettingsBuilder: stands in for protobuf-lite's GeneratedMessageLite.Builder.
package unnamed;

public abstract class LiteBuilder<M, B extends LiteBuilder<M, B>> {

    /**
     * Drops the default instance; protobuf-lite's builder keeps it and starts from a new copy.
     */
    public LiteBuilder(M defaultInstance) {
    }
}
