package unnamed;

import telsanix.driver.OsmandApplication;

/**
 * Called after each tariff is applied. The meter options it loads (jitter filter, lost-time
 * sending, app blocking, time check, downtime limits, coordinate age, track detail) have no
 * source in the tree, so the app keeps its defaults, with those features off.
 */
public class TaxometrOptions {

    public TaxometrOptions(OsmandApplication app) {
    }
}
