/*
 * Plays the hot-order sound once, at construction, from setting sounds_hot with "tone2" as second
 * argument; failures are only logged.
 */
package unnamed;

import telsanix.driver.OsmandApplication;

/**
 * Plays the hot-order alarm sound (setting sounds_hot) once.
 */
public class AlarmPlayer {

    public AlarmPlayer(OsmandApplication app) {
        try {
            app.playSound(app.getOrderSound("sounds_hot", "tone2"));
        } catch (Exception e) {
            app.logError(e);
        }
    }
}
