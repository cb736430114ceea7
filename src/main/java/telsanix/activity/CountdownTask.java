/*
 * Runs a photo countdown. Each tick posts one UI action to the worksheet's handler and then
 * increments the worksheet's shared photoTimerCount.
 */
package telsanix.activity;

import java.util.Timer;
import java.util.TimerTask;

public class CountdownTask extends TimerTask {
    public final int seconds;
    public final Timer timer;
    public final Worksheet s;

    public CountdownTask(Worksheet s, int seconds, Timer timer) {
        this.s = s;
        this.seconds = seconds;
        this.timer = timer;
    }

    public void run() {
        // With seconds 3, ticks at count 0, 1 and 2 post the label update, and the tick at count 3
        // hides the photo and cancels the timer.
        if (seconds - s.photoTimerCount > 0) {
            s.handler.post(new CountdownTextRunnable(this));
        } else if (seconds - s.photoTimerCount <= 0) {
            s.handler.post(new HidePhotoRunnable(this));
            timer.cancel();
        }
        s.photoTimerCount++;
    }
}
