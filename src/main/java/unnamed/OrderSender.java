/*
 * Each instance is one background lookup. The constructor sets the fields and starts the thread.
 * run makes the blocking Geocoder call off the main thread, saves the point, then posts the field
 * and button updates to the map screen's handler.
 */
package unnamed;

import android.location.Address;
import android.location.Geocoder;

import java.net.URLEncoder;
import java.util.List;
import java.util.Locale;

import org.json.JSONObject;

import telsanix.driver.OsmandApplication;
import telsanix.spectehnika.MapMyLocationChangeActivityOSM;

/**
 * Takes the point picked on the order map as pickup (hu "1") or destination (hu "2"). It starts
 * its own thread: the address of the point is looked up, saved as JSON {city, street, dom,
 * textpoint} (URL-encoded values) under "tochka" + hu, shown in the map screen's address field,
 * and the order button is enabled.
 */
public class OrderSender extends Thread {

    public OsmandApplication app;
    public double lon;
    public double lat;
    public String hu;

    public OrderSender(OsmandApplication app, double lon, double lat, String hu) {
        this.app = app;
        this.lon = lon;
        this.lat = lat;
        this.hu = hu;
        start();
    }

    @Override
    public void run() {
        String city = "";
        String street = "";
        String dom = "";
        try {
            // Geocoder takes latitude first, while textpoint below is written longitude first. Any
            // failure or empty result leaves city, street and dom empty, and the point is still
            // saved with its coordinates.
            List<Address> list = new Geocoder(app, Locale.getDefault()).getFromLocation(lat, lon, 1);
            if (list != null && list.size() > 0) {
                Address address = list.get(0);
                if (address.getLocality() != null) city = address.getLocality();
                if (address.getThoroughfare() != null) street = address.getThoroughfare();
                if (address.getSubThoroughfare() != null) dom = address.getSubThoroughfare();
            }
        } catch (Exception e) {
            app.logError(e);
        }
        try {
            String textpoint = "(" + lon + "," + lat + ")";
            JSONObject json = new JSONObject();
            // URLEncoder uses form encoding: a space becomes "+", and non-ASCII letters become %XX
            // UTF-8 bytes.
            json.put("city", URLEncoder.encode(city, "UTF-8"));
            json.put("street", URLEncoder.encode(street, "UTF-8"));
            json.put("dom", URLEncoder.encode(dom, "UTF-8"));
            json.put("textpoint", URLEncoder.encode(textpoint, "UTF-8"));
            app.saveJson("tochka" + hu, json);

            // the same "city, street, dom" text that buttonReadyOnClick rebuilds from the saved JSON
            String text = city;
            // Empty parts are skipped without stray commas: city "A", street "" and dom "5" give
            // "A, 5". If all are empty the text is "", and the order button is still enabled.
            if (!street.equals("")) text = text.equals("") ? street : text + ", " + street;
            if (!dom.equals("")) text = text.equals("") ? dom : text + ", " + dom;
            final String addressText = text;

            // The screen is read once here; the posted task uses that reference even if a newer
            // screen has replaced it by the time it runs.
            final MapMyLocationChangeActivityOSM screen = MapMyLocationChangeActivityOSM.instance;
            if (screen != null) {
                screen.handler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (screen.addressEditText != null) screen.addressEditText.setText(addressText);
                        if (screen.orderButton != null) screen.orderButton.setEnabled(true);
                    }
                });
            }
        } catch (Exception e) {
            app.logError(e);
        }
    }
}
