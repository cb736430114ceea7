/*
 * touch is called from the reading thread while run reads lastTime on this one, so the field is
 * volatile. run polls every 5 s and closes the connection at most once.
 */
package unnamed;

import java.util.Date;

/**
 * Watchdog of one connection: every line from the server touches it. When nothing has come for
 * SILENCE_MS the connection is closed, so SocketThread connects and logs in again. It ends with
 * its ServerMessageHandler.
 */
public class ShiftTimer extends Thread {
    public static final long SILENCE_MS = 90 * 1000;
    public ServerMessageHandler handler;
    public volatile long lastTime;

    public ShiftTimer(ServerMessageHandler handler) {
        this.handler = handler;
        // Starts the clock at creation, so a connection that never sends a line is still closed
        // after the silence limit.
        lastTime = System.currentTimeMillis();
        setDaemon(true);
        start();
    }

    public void touch(Date date) {
        lastTime = date.getTime();
    }

    public boolean isCurrent() {
        return handler.running && handler.connection.reader == handler && !handler.connection.isClosed();
    }

    @Override
    public void run() {
        try {
            while (isCurrent()) {
                Thread.sleep(5000);
                // With 5 s polling, silence is noticed 90 to 95 s after the last line. With the
                // last line at 0 s, the check at 90 s sees 90000, not more than the limit, and the
                // check at 95 s closes.
                if (isCurrent() && System.currentTimeMillis() - lastTime > SILENCE_MS) {
                    handler.connection.app.log("no line from the server for " + SILENCE_MS + " ms, reconnecting");
                    // Closing the socket ends the blocked read; SocketThread then tears down and retries.
                    handler.connection.closeSocket();
                    // Leaves the loop so the socket is closed only once.
                    break;
                }
            }
        } catch (Exception e) {
            handler.connection.app.logError(e);
        }
    }
}
