/*
 * Drives the photo upload chain after the registration form is sent. A null bortId marks the first
 * reply: its id and message are stored and photo 0 is sent. Each later reply calls sendPhoto with
 * the progress dialog's current progress value.
 */
package unnamed;

import org.json.JSONObject;

import telsanix.stepper.StepperActivity;

/**
 * Reply of the registration form: the first reply ("driver_form") carries the new driver's id and
 * message, each later one acknowledges a photo; then the next photo is sent.
 */
public class FormSuccessListener implements FormApiClient.Listener {
    public final StepperActivity activity;

    public FormSuccessListener(StepperActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onResponse(JSONObject response) {
        try {
            if (activity.bortId == null) {
                JSONObject body = response.getJSONObject("body");
                activity.bortId = body.getString("id_bort");
                activity.successMessage = body.optString("message");
                activity.sendPhoto(0, false);
            } else {
                activity.sendPhoto(activity.progressDialog.getProgress(), false);
            }
        } catch (Exception e) {
            activity.progressDialog.dismiss();
            activity.showMessageDialog("error", String.valueOf(e.getMessage()));
        }
    }
}
