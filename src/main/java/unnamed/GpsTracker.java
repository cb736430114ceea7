/*
 * start and stop only set the shared app.sendTrack flag and keep no state of their own. Repeating
 * a call changes nothing, and the last call wins.
 */
package unnamed;

import telsanix.driver.OsmandApplication;

/**
 * Track sending switched by the server ("t"/"f"): while started, AdditionService sends each track
 * segment to the server as "trek:..." (app.sendTrack); stopped, it keeps them locally.
 */
public class GpsTracker {
    public OsmandApplication app;

    public GpsTracker(OsmandApplication app) {
        this.app = app;
    }

    public void start() {
        app.sendTrack = true;
    }

    public void stop() {
        app.sendTrack = false;
    }
}
