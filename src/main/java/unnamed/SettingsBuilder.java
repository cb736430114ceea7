/*
 * Builder for SettingsPayload messages; both constructors start from the payload's shared default
 * instance, and the marker argument changes nothing.
 */
package unnamed;

public final class SettingsBuilder extends LiteBuilder<SettingsPayload, SettingsBuilder> implements MessageLike {
    public SettingsBuilder() {
        super(SettingsPayload.DEFAULT_INSTANCE);
    }

    public SettingsBuilder(AccessMarker marker) {
        super(SettingsPayload.DEFAULT_INSTANCE);
    }
}
