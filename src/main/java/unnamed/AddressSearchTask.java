/*
 * Fetches addresses matching a query on a thread that the constructor starts, then posts the
 * result to the handler of whichever AdressActivity is current, where it is cached and filtered by
 * the typed text. A failed request, an error reply or no current screen leaves the screen
 * unchanged.
 */
package unnamed;

import android.widget.SimpleAdapter;

import java.net.URLEncoder;
import java.util.ArrayList;

import org.json.JSONArray;

import telsanix.activity.AdressActivity;
import telsanix.driver.OsmandApplication;

/**
 * Loads the addresses matching the typed text from the firm web server (search.php, as the order
 * address screen does) on a background thread, keeps them in AdressActivity.current.cachedAddresses
 * and shows them filtered by the typed text.
 */
public class AddressSearchTask implements Runnable {
    public final OsmandApplication app;
    public final String query;
    public final CharSequence typed;

    public AddressSearchTask(OsmandApplication app, String query, SimpleAdapter adapter, CharSequence typed) {
        this.app = app;
        this.query = query;
        // toString takes a snapshot of the typed text, so later edits in the caller's field do not
        // change what the result is filtered by.
        this.typed = typed.toString();
        new Thread(this).start();
    }

    @Override
    public void run() {
        try {
            String uri = "http://" + app.getServerHost() + "/driverService2/search.php";
            ArrayList<RequestParam> kv = new ArrayList<RequestParam>();
            kv.add(new RequestParam("text", URLEncoder.encode(query, "UTF-8")));
            String reply = app.sendRequest(uri, kv);
            // A reply containing "error" anywhere, or not starting with "[", counts as no result.
            if (reply.contains("error") || !reply.startsWith("[")) return;
            final JSONArray addresses = new JSONArray(reply);
            final AdressActivity activity = AdressActivity.current;
            // AdressActivity.current is read after the network call, so the result goes to the
            // screen that is current when the reply arrives.
            if (activity == null) return;
            activity.handler.post(new Runnable() {
                @Override
                public void run() {
                    // Cache and filter both run on the activity's handler, not on the download
                    // thread.
                    activity.cachedAddresses = addresses;
                    activity.filterAddresses(addresses, typed);
                }
            });
        } catch (Exception e) {
            app.logError(e);
        }
    }
}
