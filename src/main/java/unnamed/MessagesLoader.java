/*
 * Starts itself from the constructor, so the request, parsing and activity launch all run on this
 * background thread. Both arrays are filled completely before either app field is set, and
 * MessageActivity starts only after both are set. Afterwards, whether that succeeded or not, the
 * main activity's handler is asked to hide the progress indicator, if a main activity exists.
 */
package unnamed;

import android.content.Intent;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

import telsanix.activity.MessageActivity;
import telsanix.driver.OsmandApplication;

/**
 * Loads the list of ready-made messages to the operator from the firm web server
 * (driverService2/getMessages.php, reply a JSON array of {"name","index"}) into app.messageNames
 * and app.messageIndexes, then opens MessageActivity. dv, when given, asks to buy the list.
 */
public class MessagesLoader extends Thread {
    public OsmandApplication app;
    public String dv;

    public MessagesLoader(OsmandApplication app) {
        // The one-argument form sends an empty dv.
        this(app, "");
    }

    public MessagesLoader(OsmandApplication app, String dv) {
        this.app = app;
        this.dv = dv;
        start();
    }

    @Override
    public void run() {
        try {
            String url = "http://" + app.getServerHost() + "/driverService2/getMessages.php";
            ArrayList<RequestParam> params = new ArrayList<RequestParam>();
            params.add(new RequestParam("login", app.login));
            params.add(new RequestParam("dv", dv));
            String reply = app.sendRequest(url, params);
            // Surrounding whitespace is trimmed before parsing. A reply that is not an array
            // throws and skips the rest of this block, so no activity opens.
            JSONArray list = new JSONArray(reply.trim());
            String[] names = new String[list.length()];
            String[] indexes = new String[list.length()];
            for (int i = 0; i < list.length(); i++) {
                JSONObject item = list.getJSONObject(i);
                // Missing keys give empty strings, so names and indexes stay the same length and
                // line up by position.
                names[i] = item.optString("name");
                indexes[i] = item.optString("index");
            }
            app.messageNames = names;
            app.messageIndexes = indexes;
            Intent intent = new Intent(app, MessageActivity.class);
            // NEW_TASK is needed because the application context, not an activity, starts it.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            app.startActivity(intent);
        } catch (Exception e) {
            app.logError(e);
        }
        // A separate try ensures the progress is hidden after both success and failure.
        try {
            if (app.mainActivity != null) {
                app.mainActivity._handler.post(new Runnable() {
                    @Override
                    public void run() {
                        app.hideProgress();
                    }
                });
            }
        } catch (Exception e) {
            app.logError(e);
        }
    }
}
