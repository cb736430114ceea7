// Declaration for the orphans StringListMessage and SettingsMessage: stands in for protobuf-lite's GeneratedMessageLite.
package unnamed;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public abstract class LiteMessage<M extends LiteMessage<M, B>, B> {

    public static final Map<Class<?>, LiteMessage<?, ?>> defaultInstances = new ConcurrentHashMap<Class<?>, LiteMessage<?, ?>>();

    public abstract Object dispatch(int method, Object arg0, Object arg1);

    /** Operation 5 of dispatch answers a new builder. */
    public final Object createBuilder() {
        return dispatch(5, null, null);
    }

    public static <E> ProtoList<E> mutableCopy(ProtoList<E> list) {
        ProtoArrayList<E> copy = new ProtoArrayList<E>();
        copy.addAll(list);
        copy.mutable = true;
        return copy;
    }
}
