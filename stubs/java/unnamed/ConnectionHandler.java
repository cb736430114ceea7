// Declaration for the orphan ConnectionListenerAdapter: stands in for play-services-base's BaseGmsClient.BaseConnectionCallbacks.
package unnamed;

import android.os.Bundle;

public interface ConnectionHandler {

    void onConnected(Bundle bundle);

    void onConnectionSuspended(int cause);
}
