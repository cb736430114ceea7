// Declaration for the orphan ConnectionListenerAdapter: stands in for play-services-base's GoogleApiClient (ConnectionCallbacks).
package unnamed;

import android.os.Bundle;

public class ApiClient {

    public interface ConnectionListener {
        void onConnected(Bundle bundle);

        void onConnectionSuspended(int cause);
    }
}
