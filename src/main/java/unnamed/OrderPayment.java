package unnamed;

import telsanix.driver.OsmandApplication;

/**
 * Timer of the final-price dialog: built with the dialog's time field "ms:command", it sends
 * "02:command" when the time runs out unless the command was cleared first (see NotifyThread).
 */
public class OrderPayment extends NotifyThread {

    public OrderPayment(String timeField, OsmandApplication app, boolean flag) {
        super(timeField, app);
    }
}
