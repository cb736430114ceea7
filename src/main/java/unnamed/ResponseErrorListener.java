/*
 * Undoes the loading state of the login screen in a fixed order: hide the spinner, mark the button
 * failed, log the error, then tell the user with a long snackbar on rootLayout.
 */
package unnamed;

import android.view.View;

import com.google.android.material.snackbar.Snackbar;

import telsanix.mycityd.R;
import telsanix.stepper.LoginFormActivity;

/**
 * Failed request of the login screen: the button shows the failure and a snackbar says so.
 */
public class ResponseErrorListener implements FormApiClient.ErrorListener {
    public final LoginFormActivity activity;

    public ResponseErrorListener(LoginFormActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onErrorResponse(Exception error) {
        // These are view calls, so the listener must be invoked on the main thread.
        activity.progressBar.setVisibility(View.GONE);
        activity.loadingButton.loadingFailed();
        activity.app.logError(error);
        Snackbar.make(activity.rootLayout, activity.app.getResString(R.string.server_response_error),
                Snackbar.LENGTH_LONG).show();
    }
}
