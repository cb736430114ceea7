/*
 * On the handler's thread, refreshes the worksheet's idle timer with the task's seconds, but only
 * while a dialog is set.
 */
package telsanix.activity;

public class ReloadRunnable implements Runnable {
    public final ReloadTask task;

    public ReloadRunnable(ReloadTask task) {
        this.task = task;
    }

    public void run() {
        if (task.worksheet.dialog != null) {
            task.worksheet.updateIdleTimer(task.idleSeconds);
        }
    }
}
