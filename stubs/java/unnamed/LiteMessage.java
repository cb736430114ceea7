// Declaration for the orphan StringListMessage: stands in for protobuf-lite's GeneratedMessageLite.
package unnamed;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public abstract class LiteMessage<M extends LiteMessage<M, B>, B> {

    public static final Map<Class<?>, LiteMessage<?, ?>> defaultInstances = new ConcurrentHashMap<Class<?>, LiteMessage<?, ?>>();

    public abstract Object dispatch(int method, Object arg0, Object arg1);
}
