// Declaration for the orphan SettingsMessage: stands in for protobuf-lite's AbstractProtobufList (its mutable flag).
package unnamed;

import java.util.ArrayList;

public abstract class AbstractProtoList<E> extends ArrayList<E> {

    /**
     * Nothing reads this flag here; protobuf-lite's list rejects changes once made immutable.
     */
    public boolean mutable;
}
