/*
 * Error callback for the firm info request, run on the main thread. It hides the progress bar,
 * logs the exception and shows a long snackbar on the activity's root layout.
 */
package unnamed;

import android.view.View;

import com.google.android.material.snackbar.Snackbar;

import telsanix.mycityd.R;
import telsanix.stepper.LoginFormActivity;

/**
 * Failed firm info request: hides the second progress bar and says so.
 */
public class FirmInfoErrorListener implements FormApiClient.ErrorListener {
    public final LoginFormActivity activity;

    public FirmInfoErrorListener(LoginFormActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onErrorResponse(Exception error) {
        LoginFormActivity.getSecondProgressBar(activity).setVisibility(View.GONE);
        activity.app.logError(error);
        // The user sees the generic server error text, not the exception's own message.
        Snackbar.make(activity.rootLayout, activity.app.getResString(R.string.server_response_error),
                Snackbar.LENGTH_LONG).show();
    }
}
