/*
 * Starts itself in the constructor, so the request, parsing and launch all run on this background
 * thread. The four arrays are filled completely, lined up by index, before any app field is set,
 * and the picker opens only after all four are set. A failure at any step is only logged: no
 * picker opens and the app fields keep their earlier values.
 */
package unnamed;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

import telsanix.activity.ChoiceOptionActivity;
import telsanix.driver.OsmandApplication;

/**
 * Loads the driver's options from the firm web server (driverService2/getOptions2.php, reply a
 * JSON array of {"id","name","cost","state"}, state "t" or "f") into app.optionIds, optionNames,
 * optionCosts and optionStates, then opens the option picker (ChoiceOptionActivity) from the given
 * activity, or from the application when there is none.
 */
public class OptionsDialog extends Thread {
    public OsmandApplication app;
    public Activity activity;

    public OptionsDialog(OsmandApplication app, Activity activity) {
        this.app = app;
        this.activity = activity;
        start();
    }

    @Override
    public void run() {
        try {
            String url = "http://" + app.getServerHost() + "/driverService2/getOptions2.php";
            ArrayList<RequestParam> params = new ArrayList<RequestParam>();
            params.add(new RequestParam("login", app.login));
            // Surrounding whitespace is trimmed before parsing; a reply that is not an array
            // throws into the catch below.
            JSONArray list = new JSONArray(app.sendRequest(url, params).trim());
            int[] ids = new int[list.length()];
            String[] names = new String[list.length()];
            String[] costs = new String[list.length()];
            String[] states = new String[list.length()];
            for (int i = 0; i < list.length(); i++) {
                JSONObject item = list.getJSONObject(i);
                // Missing fields become 0 for the id and "" for the strings, so all four arrays
                // stay the same length.
                ids[i] = item.optInt("id");
                names[i] = item.optString("name");
                costs[i] = item.optString("cost");
                states[i] = item.optString("state");
            }
            app.optionIds = ids;
            app.optionNames = names;
            app.optionCosts = costs;
            app.optionStates = states;
            // Starting from the activity keeps the picker in that activity's task. Only the
            // application context needs NEW_TASK, so the flag is added just in that case.
            Context context = activity != null ? activity : app;
            Intent intent = new Intent(context, ChoiceOptionActivity.class);
            if (activity == null) intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(intent);
        } catch (Exception e) {
            app.logError(e);
        }
    }
}
