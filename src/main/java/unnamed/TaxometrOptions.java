/*
 * Copies eleven meter options from the application's stored settings into the application's own
 * fields, each read under the name of the field it fills.
 */
package unnamed;

import telsanix.driver.OsmandApplication;

/**
 * Called after each tariff is applied: loads the meter options (downtime limits, jitter filter,
 * lost-time sending, time check, coordinate age, track detail and tags) from the settings that the
 * server's "settings:" line stores, each under its field's name.
 */
public class TaxometrOptions {

    /**
     * All the work happens in the constructor, so creating an instance is the whole effect and the
     * object holds nothing. The getter decides each field's type: int params, a long jitterTime, a
     * double jitterDistance and string taxStat and trackTag. Each new instance overwrites all
     * eleven fields again.
     */
    public TaxometrOptions(OsmandApplication app) {
        app.downtimeMinSec = app.getIntParam("downtimeMinSec");
        app.downtimeMaxDistance = app.getIntParam("downtimeMaxDistance");
        app.jitterFilter = app.getIntParam("jitterFilter");
        app.jitterTime = app.getLongSetting("jitterTime");
        app.jitterDistance = app.getDoubleSetting("jitterDistance");
        app.sendLostTime = app.getIntParam("sendLostTime");
        app.timeCheckMode = app.getIntParam("timeCheckMode");
        app.coordMaxAge = app.getIntParam("coordMaxAge");
        app.detailLevel = app.getIntParam("detailLevel");
        app.taxStat = app.getSetting("taxStat");
        app.trackTag = app.getSetting("trackTag");
    }
}
