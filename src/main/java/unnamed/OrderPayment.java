/*
 * Keeps only the time field it is given; the constructor stores nothing else, and the class has no
 * methods.
 */
package unnamed;

import telsanix.driver.OsmandApplication;

/**
 * Payment of a finished order: the final-price dialog's time field "ms:command". It sends nothing
 * of its own; PriceActivity answers the server.
 */
public class OrderPayment {
    public final String timeField;

    public OrderPayment(String timeField, OsmandApplication app, boolean flag) {
        this.timeField = timeField;
    }
}
