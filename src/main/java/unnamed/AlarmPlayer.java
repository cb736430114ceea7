package unnamed;

import telsanix.driver.OsmandApplication;

/**
 * Plays the new-order alarm sound once.
 */
public class AlarmPlayer {

    public AlarmPlayer(OsmandApplication app) {
        try {
            app.playSound(app.getOrderSound());
        } catch (Exception e) {
            app.logError(e);
        }
    }
}
