/*
 * Dispatches each reply of the login screen's requests to the matching LoginFormActivity handler,
 * chosen by its method_name value.
 */
package unnamed;

import android.view.View;

import org.json.JSONObject;

import telsanix.stepper.LoginFormActivity;

/**
 * Reply of the login screen's requests; the server names the request in "method_name".
 */
public class ResponseListener implements FormApiClient.Listener {
    public final LoginFormActivity activity;

    public ResponseListener(LoginFormActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onResponse(JSONObject response) {
        // The spinner is hidden first, for every reply, before any branch can throw.
        activity.progressBar.setVisibility(View.GONE);
        try {
            // optString gives "" when the key is missing. Such a reply falls to the last branch
            // and shows its body, which is also "" when absent.
            String method = response.optString("method_name");
            if (method.equals("get_driver")) {
                activity.handleInitResponse(response);
            } else if (method.equals("get_driver_pass")) {
                activity.handleLoginResponse(response);
            } else if (method.equals("get_driver_registration")) {
                activity.openStepper(response);
            } else if (method.equals("init_service")) {
                // getJSONObject throws when body is missing or is not an object; the catch logs it
                // and nothing is applied.
                LoginFormActivity.applyServerConfig(activity.app, response.getJSONObject("body"), activity);
            } else {
                activity.showMessageDialog(response.optString("body"));
            }
        } catch (Exception e) {
            activity.app.logError(e);
        }
    }
}
