/*
 * Success callback for the firm info request, run on the main thread. The progress bar is hidden
 * before parsing, so it goes away even when the reply is bad.
 */
package unnamed;

import android.view.View;

import org.json.JSONObject;

import telsanix.stepper.LoginFormActivity;

/**
 * Firm info reply of the login screen: hides the second progress bar and applies the "body"
 * object.
 */
public class FirmInfoListener implements FormApiClient.Listener {
    public final LoginFormActivity activity;

    public FirmInfoListener(LoginFormActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onResponse(JSONObject response) {
        LoginFormActivity.getSecondProgressBar(activity).setVisibility(View.GONE);
        // A missing "body" object, or any failure inside applyServerConfig, is only logged. The
        // user sees no message.
        try {
            LoginFormActivity.applyServerConfig(activity.app, response.getJSONObject("body"), activity);
        } catch (Exception e) {
            activity.app.logError(e);
        }
    }
}
