/*
 * A Runnable that, each time it runs, calls refresh() on whatever activity its ActivityHolder
 * holds at that moment.
 */
package unnamed;

public class ActivityRunnable
        implements Runnable {
    public final ActivityHolder holder;

    public ActivityRunnable(ActivityHolder activityHolder) {
        holder = activityHolder;
    }

    @Override
    public void run() {
        holder.activity.refresh();
    }
}
