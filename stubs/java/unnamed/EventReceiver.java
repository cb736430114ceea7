// Declaration for the orphan AnalyticsEventForwarder: stands in for the analytics connector's AnalyticsConnectorListener.
package unnamed;

import android.os.Bundle;

public interface EventReceiver {

    void send(int type, Bundle extras);
}
