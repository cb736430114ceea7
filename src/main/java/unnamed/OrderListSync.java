/*
 * All the work happens in the constructor on the caller's thread: parse the payload, replace
 * app.orders, then post the list refresh to the main thread.
 */
package unnamed;

import org.json.JSONArray;

import telsanix.driver.OsmandApplication;
import telsanix.spectehnika.ListOrderActivity;

/**
 * Applies the "orders:" payload, a JSON array of orders (each an array: id, the "(1)A&(2)B&..."
 * points and info, further fields) followed by ";#" ("[];#" when there are none), to app.orders,
 * then refreshes the order list screen when it is open.
 */
public class OrderListSync {

    public OrderListSync(OsmandApplication app, String data) {
        try {
            int end = data.indexOf(";#");
            // Without ";#" the whole string is parsed. "[];#" gives an empty array, so app.orders
            // becomes a zero-length array rather than staying as it was.
            String json = end >= 0 ? data.substring(0, end) : data;
            JSONArray array = new JSONArray(json);
            String[][] orders = new String[array.length()][];
            for (int i = 0; i < array.length(); i++) {
                JSONArray order = array.getJSONArray(i);
                orders[i] = new String[order.length()];
                for (int j = 0; j < order.length(); j++) {
                    orders[i][j] = order.getString(j);
                }
            }
            // Assigned only after every order has parsed; a malformed element throws into the
            // catch and leaves the previous orders in place.
            app.orders = orders;
            if (ListOrderActivity.instance != null) {
                app.mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        // Checked again because the screen may close between posting and running.
                        if (ListOrderActivity.instance != null) {
                            ListOrderActivity.instance.loadOrderList();
                        }
                    }
                });
            }
        } catch (Exception e) {
            app.logError(e);
        }
    }
}
