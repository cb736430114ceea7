/*
 * Sends at construction; the object keeps no state.
 */
package unnamed;

import telsanix.driver.OsmandApplication;

/**
 * Sends the action (e.g. "Cancel") for one of the driver's created orders to the dispatch server:
 * "05:<action>=<orderId>", with ";<reason>" when a reason was picked.
 */
public class CancelOrderRequest {

    public CancelOrderRequest(OsmandApplication app, String action, int orderId, boolean notify) {
        // The shorter form sends with no reason.
        this(app, action, orderId, notify, null);
    }

    public CancelOrderRequest(OsmandApplication app, String action, int orderId, boolean notify, String reason) {
        // With action "Cancel", id 17 and reason "late" this sends "05:Cancel=17;late"; a null
        // reason drops the ";" part.
        app.sendCommand("05:" + action + "=" + orderId + (reason == null ? "" : ";" + reason));
    }
}
