// Declaration for the orphan AnalyticsEventForwarder: stands in for AppMeasurement's event hooks (OnEventListener).
package unnamed;

import android.os.Bundle;

public class EventHooks {

    public interface Listener {
        void onEvent(String origin, String name, Bundle params, long timeStampMillis);
    }
}
