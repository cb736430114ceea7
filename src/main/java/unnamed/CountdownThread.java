/*
 * The loop tests its exit conditions only between one-minute sleeps, while stop() interrupts the
 * sleep so the thread ends at once.
 */
package unnamed;

import telsanix.driver.OsmandApplication;

/**
 * Counts down the minutes to the pickup time ("time_podachi:"). It starts itself and ends when the
 * time is up, when stop() is called or when app.countdownStopped is set. ServerMessageHandler may
 * reset elapsed and minutes while it runs.
 */
public class CountdownThread implements Runnable {
    public OsmandApplication app;
    public int minutes;
    public int elapsed;
    public boolean stopped;
    public Thread thread;

    public CountdownThread(int minutes, OsmandApplication app) {
        this.minutes = minutes;
        this.app = app;
        thread = new Thread(this);
        thread.start();
    }

    public boolean isAlive() {
        return thread.isAlive();
    }

    public void stop() {
        // stopped is set before the interrupt so that a loop check made after the interrupt also
        // sees it.
        stopped = true;
        thread.interrupt();
    }

    @Override
    public void run() {
        try {
            // elapsed counts whole minutes already waited; with minutes 5 the loop sleeps five
            // times, about five minutes, unless stopped.
            while (!stopped && !app.countdownStopped && elapsed < minutes) {
                // A change to app.countdownStopped is only noticed after the current minute's
                // sleep.
                Thread.sleep(60000L);
                elapsed++;
            }
        } catch (InterruptedException e) {
            // stopped
        }
    }
}
