/*
 * All the work happens in the constructor: creating an instance opens the page at once and keeps
 * no state.
 */
package unnamed;

import telsanix.driver.OsmandApplication;

/**
 * Opens the firm's market page (driverService2/driver/market.php) in WebViewActivity, like the
 * balance and rating pages.
 */
public class MarketOpener {

    public MarketOpener(OsmandApplication app) {
        app.openFirmPage("market");
    }
}
