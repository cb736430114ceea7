/*
 * The constructor shows the dialog and schedules the first check; each check posts the next one a
 * second later through the activity's _handler for as long as the dialog is showing.
 */
package unnamed;

import android.app.ProgressDialog;

import sidemenu.SidemenuSampleActivity;

import telsanix.driver.OsmandApplication;
import telsanix.mycityd.R;

/**
 * "Connecting..." dialog shown while the connection is restored; it closes itself once the app
 * is logged in again (checked every second) or when the user cancels it.
 */
public class ConnectionDialog {
    public SidemenuSampleActivity activity;
    public OsmandApplication app;
    public ProgressDialog dialog;

    public ConnectionDialog(SidemenuSampleActivity activity) {
        this.activity = activity;
        this.app = activity.app;
        dialog = new ProgressDialog(activity);
        dialog.setMessage(app.getResString(R.string.connection) + "...");
        dialog.setCancelable(true);
        dialog.show();
        checkLater();
    }

    public void checkLater() {
        activity._handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                try {
                    // A dialog the user cancelled, or one closed elsewhere, stops the polling,
                    // because no further check is posted.
                    if (!dialog.isShowing()) {
                        return;
                    }
                    // While the app stays disconnected the check repeats every 1000 ms with no
                    // limit.
                    if (app.isConnected()) {
                        dialog.dismiss();
                    } else {
                        checkLater();
                    }
                } catch (Exception e) {
                    app.logError(e);
                }
            }
        }, 1000);
    }
}
