/*
 * One thread per ServerMessageHandler. It is a daemon, so it never holds the process open, and it
 * stops once isCurrent fails.
 */
package unnamed;

/**
 * Keep-alive of one connection: sends the plain line "1" (the same keep-alive the server sends)
 * every INTERVAL_MS while its ServerMessageHandler reads this connection.
 */
public class SessionKeeper extends Thread {
    public static final long INTERVAL_MS = 30 * 1000;
    public ServerMessageHandler handler;

    public SessionKeeper(ServerMessageHandler handler) {
        this.handler = handler;
        setDaemon(true);
        start();
    }

    /**
     * False once the handler stops, a newer handler becomes the connection's reader after
     * reconnecting, or the socket closes.
     */
    public boolean isCurrent() {
        return handler.running && handler.connection.reader == handler && !handler.connection.isClosed();
    }

    @Override
    public void run() {
        try {
            while (isCurrent()) {
                Thread.sleep(INTERVAL_MS);
                // Checked again after the 30 s sleep, because the connection may have changed in
                // the meantime.
                if (isCurrent()) {
                    handler.connection.send("1");
                }
            }
        } catch (Exception e) {
            handler.connection.app.logError(e);
        }
    }
}
