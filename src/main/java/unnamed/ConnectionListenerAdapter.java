/*
 * Forwards each ApiClient connection callback unchanged to the wrapped ConnectionHandler, so the
 * handler receives the connected Bundle and the suspension cause exactly as passed.
 */
package unnamed;

import android.os.Bundle;

public final class ConnectionListenerAdapter
        implements ApiClient.ConnectionListener {
    public final ConnectionHandler handler;

    public ConnectionListenerAdapter(ConnectionHandler connectionHandler) {
        handler = connectionHandler;
    }

    @Override
    public final void onConnected(Bundle bundle) {
        handler.onConnected(bundle);
    }

    @Override
    public final void onConnectionSuspended(int cause) {
        handler.onConnectionSuspended(cause);
    }
}
