/*
 * The constructor takes the application and does nothing with it, so creating one reads and writes
 * no setting.
 */
package unnamed;

import telsanix.driver.OsmandApplication;

/**
 * Called when an order starts, before AdditionService reads the setting "id_tarifa" and
 * "price_n" from "tax_data". The tariff id is stored straight under "id_tarifa" (saveTarifId);
 * nothing in the tree gives a value for "price_n", so it is left as it is.
 */
public class OrderTariffLoader {

    public OrderTariffLoader(OsmandApplication app) {
    }
}
