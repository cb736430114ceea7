/*
 * Timer task that calls the rating activity's onTick on every run, at whatever period its Timer
 * schedules it.
 */
package unnamed;

import java.util.TimerTask;

import telsanix.activity.RatingStarActivity;

/**
 * One-second tick of the rating screen's countdown.
 */
public class TickTask extends TimerTask {
    public final RatingStarActivity activity;

    public TickTask(RatingStarActivity activity) {
        this.activity = activity;
    }

    /**
     * A java.util.Timer runs this on its own background thread, so onTick is never called on the
     * main thread from here.
     */
    @Override
    public void run() {
        activity.onTick();
    }
}
