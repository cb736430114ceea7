// Declaration for the orphan ReferrerTracker: stands in for play-services-basement's DefaultClock.
package unnamed;

public class DefaultClock {

    public long currentTimeMillis() {
        return System.currentTimeMillis();
    }
}
