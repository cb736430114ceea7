// Stand-in for an analytics event logger (Facebook AppEventsLogger, reached as EventLogger.newLogger(ctx).impl.logEvent): records nothing.
package unnamed;

import android.content.Context;
import android.os.Bundle;

public class EventLogger {

    public static class Impl {
        public void logEvent(String eventName, Bundle parameters) {
        }
    }

    public final Impl impl = new Impl();

    public static EventLogger newLogger(Context context) {
        return new EventLogger();
    }
}
