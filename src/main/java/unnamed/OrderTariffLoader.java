package unnamed;

import telsanix.driver.OsmandApplication;

/**
 * Called when an order starts, before AdditionService reads the setting "id_tarifa" and
 * "price_n" from "tax_data". Where the first commit loaded the order's tariff from is not in the
 * tree, so the values stored by the tariff messages (saveTarifId) stay as they are.
 */
public class OrderTariffLoader {

    public OrderTariffLoader(OsmandApplication app) {
    }
}
