package unnamed;

import telsanix.driver.OsmandApplication;

/**
 * Plays the new-order alarm sound once.
 */
public class AlarmPlayer {
    public OsmandApplication app;

    public AlarmPlayer(OsmandApplication app) {
        this.app = app;
        try {
            app.playSound(app.getOrderSound());
        } catch (Exception e) {
            app.logError(e);
        }
    }
}
