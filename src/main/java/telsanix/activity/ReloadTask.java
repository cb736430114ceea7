/*
 * Timer task that posts a ReloadRunnable to the worksheet's handler on every run, so the
 * idle-timer update runs on the handler's thread.
 */
package telsanix.activity;

import java.util.TimerTask;

public class ReloadTask extends TimerTask {
    public final int idleSeconds;
    public final Worksheet worksheet;

    public ReloadTask(Worksheet worksheet, int idleSeconds) {
        this.worksheet = worksheet;
        this.idleSeconds = idleSeconds;
    }

    public void run() {
        worksheet.handler.post(new ReloadRunnable(this));
    }
}
