/*
 * Each constructor sets which follow-up to take and starts run on a new thread at once. run posts
 * firmId to the URL in the FormApiClient.URL_SETTING setting and reads the reply's "body" object,
 * which goes to applyServerConfig unless currencyOnly is set. A "currency" field then sets
 * app.currency. The follow-up runs whether or not the download worked: a set status continues the
 * registration screen, and otherwise showResult may report on the main thread. Errors are only
 * logged, and ok stays false.
 */
package unnamed;

import java.util.HashMap;

import org.json.JSONObject;

import telsanix.activity.driverActivity;
import telsanix.activity.myPreferencesActivity;
import telsanix.driver.OsmandApplication;
import telsanix.stepper.LoginFormActivity;
import telsanix.mycityd.R;

/**
 * Downloads the firm info of app.firmNumber from the registration server (the same request as the
 * login screen's, FormApiClient) on its own thread, applies it with
 * LoginFormActivity.applyServerConfig and takes the currency when the reply has one. By constructor:
 * (app): the currency alone (a price came while it was empty);
 * (app, SocketThread): nothing more (firm data on reconnect);
 * (app, boolean[, fragment]): the settings screens' firm number was changed: hide the progress
 * dialog and show the firm, or the error;
 * (app, String status): the registration screen goes on with its code request.
 */
public class DataDownloader implements Runnable {
    public OsmandApplication app;
    public boolean showResult;
    public DriverSettingsFragment fragment;
    public String status;
    public boolean currencyOnly;

    public DataDownloader(OsmandApplication app) {
        this.app = app;
        this.currencyOnly = true;
        new Thread(this).start();
    }

    /**
     * Leaves every flag at its default, so the full config is applied and no result is shown.
     */
    public DataDownloader(OsmandApplication app, SocketThread socketThread) {
        this.app = app;
        new Thread(this).start();
    }

    /**
     * With showResult false nothing is shown after the download.
     */
    public DataDownloader(OsmandApplication app, boolean showResult) {
        this.app = app;
        this.showResult = showResult;
        new Thread(this).start();
    }

    public DataDownloader(OsmandApplication app, boolean showResult, DriverSettingsFragment fragment) {
        this.app = app;
        this.showResult = showResult;
        this.fragment = fragment;
        new Thread(this).start();
    }

    public DataDownloader(OsmandApplication app, String status) {
        this.app = app;
        this.status = status;
        new Thread(this).start();
    }

    @Override
    public void run() {
        // ok turns true only after the reply parsed and every step above succeeded.
        boolean ok = false;
        try {
            HashMap<String, String> params = new HashMap<String, String>();
            params.put("firmId", app.firmNumber);
            // getJSONObject throws when the reply has no "body" object, and that counts as a
            // failure.
            JSONObject body = new JSONObject(FormApiClient.post(app.getSetting(FormApiClient.URL_SETTING), params))
                    .getJSONObject("body");
            // The currency-only path skips applyServerConfig but still reads "currency" below.
            if (!currencyOnly) {
                LoginFormActivity.applyServerConfig(app, body, null);
            }
            if (body.has("currency")) {
                app.currency = app.getJsonString(body, "currency");
            }
            ok = true;
        } catch (Exception e) {
            app.logError(e);
        }
        // status takes precedence over showResult: startCodeRequest gets the status even after a
        // failed download, and it is skipped when driverActivity.instance is null.
        if (status != null) {
            if (driverActivity.instance != null) {
                driverActivity.instance.startCodeRequest(status);
            }
        } else if (showResult) {
            showResult(ok);
        }
    }

    /**
     * With a fragment, a success posts to the main handler, which hides the progress and shows
     * app.firmName; a failure goes through the fragment's showAlertOnUiThread. Without a fragment,
     * the progress is always hidden, and the settings activity that is current at run time, if
     * any, gets the update or the alert.
     */
    public void showResult(final boolean ok) {
        final String error = app.getResString(R.string.error);
        final String message = app.getResString(R.string.server_response_error);
        if (fragment != null) {
            if (ok) {
                app.mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        app.hideProgress();
                        fragment.updateCityAndFirmSummary(app.firmName);
                    }
                });
            } else {
                fragment.showAlertOnUiThread(error, message);
            }
            return;
        }
        app.mainHandler.post(new Runnable() {
            @Override
            public void run() {
                app.hideProgress();
                myPreferencesActivity activity = myPreferencesActivity.activityInstance;
                if (activity == null) {
                    return;
                }
                if (ok) {
                    activity.updateCityAndFirm(app.firmName);
                } else {
                    app.showAlert(error, message, activity);
                }
            }
        });
    }
}
