/*
 * The constructor's caller, button handlers and run share state through this object's monitor. run
 * checks and waits under the lock, and signal and takeAnswer change the fields under the same
 * lock. sent records, still under the lock, that the command has been committed to go out.
 */
package unnamed;

import telsanix.driver.OsmandApplication;

/**
 * Dialog timer. Built with the dialog's timed command "ms:command" (e.g. "60000:ok"), it starts
 * itself and waits up to ms on its own monitor. Unless the command was cleared in the meantime
 * (a button set message / command / pendingData to "" and woke it), it then sends "02:command".
 * A time below 0 sends nothing.
 */
public class NotifyThread extends Thread {
    public OsmandApplication app;
    public String message;
    public String command;
    public String pendingData;
    public long delay;
    public boolean sent;

    public NotifyThread(String timerCommand, OsmandApplication app) {
        this.app = app;
        String[] parts = timerCommand.split(":");
        String action = "";
        // A text without ':' leaves delay 0 and all three fields empty, so run returns without
        // sending anything.
        if (parts.length > 1) {
            try {
                delay = Long.parseLong(parts[0].trim());
            } catch (NumberFormatException e) {
                // A non-numeric time becomes 0, which sends the command at once without waiting.
                delay = 0;
            }
            // Only the text up to any second ':' is kept, so "1000:go:x" gives the command "go".
            action = parts[1];
        }
        message = action;
        command = action;
        pendingData = action;
        start();
    }

    /** Clears the pending command and wakes the thread, so nothing is sent. */
    public synchronized void signal(String reason) {
        message = "";
        command = "";
        pendingData = "";
        // Either wake-up ends a wait in progress; run then sees the cleared fields and returns
        // without sending.
        interrupt();
        notify();
    }

    /** Clears the pending command for a dialog's own answer; false when it was sent already. */
    public synchronized boolean takeAnswer() {
        command = "";
        // Clearing command alone is enough for isCleared. A false result tells the caller the
        // timed command has already been committed.
        return !sent;
    }

    public boolean isCleared() {
        return message.equals("") || command.equals("") || pendingData.equals("");
    }

    @Override
    public void run() {
        synchronized (this) {
            try {
                // If a button cleared the fields before this point, the thread does not wait at
                // all.
                if (delay > 0 && !isCleared()) {
                    wait(delay);
                }
            } catch (InterruptedException e) {
                // woken by a button: the command was cleared
            }
            // The fields are checked again after waking, because wait also ends on timeout. A
            // negative delay never waits and never sends.
            if (delay < 0 || isCleared()) {
                return;
            }
            // Set inside the lock, so takeAnswer returns false from here on, even though the
            // actual send happens after the lock is released.
            sent = true;
        }
        try {
            app.sendCommand("02:" + command);
        } catch (Exception e) {
            app.logError(e);
        }
    }
}
