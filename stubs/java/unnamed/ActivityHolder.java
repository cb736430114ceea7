// Declaration for the orphan ActivityRunnable (origin unidentified): holds the activity it refreshes.
package unnamed;

public class ActivityHolder {

    public interface Refreshable {
        void refresh();
    }

    public Refreshable activity;
}
