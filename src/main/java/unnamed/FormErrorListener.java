/*
 * Error callback for registration requests, run on the main thread. It closes the progress dialog
 * and shows the exception text in a dialog titled "error".
 */
package unnamed;

import telsanix.stepper.StepperActivity;

/**
 * Failed registration request: the progress closes and the error is shown.
 */
public class FormErrorListener implements FormApiClient.ErrorListener {
    public final StepperActivity activity;

    public FormErrorListener(StepperActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onErrorResponse(Exception error) {
        activity.progressDialog.dismiss();
        // A null message becomes the text "null" instead of throwing.
        activity.showMessageDialog("error", String.valueOf(error.getMessage()));
    }
}
