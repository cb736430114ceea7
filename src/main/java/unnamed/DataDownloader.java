package unnamed;

import java.util.HashMap;

import org.json.JSONObject;

import telsanix.activity.driverActivity;
import telsanix.activity.myPreferencesActivity;
import telsanix.driver.OsmandApplication;
import telsanix.mycityd.R;

/**
 * Downloads the firm info of app.firmNumber from the registration server (the same request as the
 * login screen's, FormApiClient) on its own thread and stores it like
 * LoginFormActivity.applyServerConfig: server addresses, firm name and id, the firm settings, and
 * the currency when the reply has one. Then, by constructor:
 * (app) / (app, SocketThread): nothing more (currency after a price, firm data on reconnect);
 * (app, boolean[, fragment]): the settings screens' firm number was changed: hide the progress
 * dialog and show the firm, or the error;
 * (app, String status): the registration screen goes on with its code request.
 */
public class DataDownloader implements Runnable {
    public OsmandApplication app;
    public boolean showResult;
    public DriverSettingsFragment fragment;
    public String status;

    public DataDownloader(OsmandApplication app) {
        this.app = app;
        new Thread(this).start();
    }

    public DataDownloader(OsmandApplication app, SocketThread socketThread) {
        this.app = app;
        new Thread(this).start();
    }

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
        boolean ok = false;
        try {
            HashMap<String, String> params = new HashMap<String, String>();
            params.put("firmId", app.firmNumber);
            JSONObject reply = new JSONObject(FormApiClient.post(app.getSetting(FormApiClient.URL_SETTING), params));
            applyFirmInfo(reply.getJSONObject("body"));
            ok = true;
        } catch (Exception e) {
            app.logError(e);
        }
        if (status != null) {
            if (driverActivity.instance != null) {
                driverActivity.instance.startCodeRequest(status);
            }
        } else if (showResult) {
            showResult(ok);
        }
    }

    public void applyFirmInfo(JSONObject body) {
        String serverJar = app.getJsonString(body, "serverjar");
        app.setPref("serverjar", serverJar);
        app.serverJar = serverJar;
        app.voiceServer = app.getJsonString(body, "voiceserver");
        app.dispatcherPhone = app.getJsonString(body, "phone_disp");
        app.setPref("phoneNumberCallBase", app.dispatcherPhone);
        app.dbName = app.getJsonString(body, "dbname");
        app.webServer = app.getJsonString(body, "web_server");
        app.port = app.getJsonString(body, "port");
        app.vpnIp = app.getJsonString(body, "ip_vpn");
        app.firmName = app.getJsonString(body, "name");
        app.firmNumber = app.getJsonString(body, "id");
        app.initServerConfig(app.dbName, app.firmNumber, app.serverJar, app.serverMode, app.webServer, app.port,
                app.vpnIp, app.firmName);
        app.setPref("mapType", app.getJsonString(body, "map_mobile"));
        app.setPref("locale", app.getJsonString(body, "locale"));
        app.setPref("region", app.getJsonString(body, "region2"));
        app.setPref("ver_map", app.getJsonString(body, "ver_map"));
        app.setPref("prevent_listen_password", app.getJsonString(body, "prevent_listen_password"));
        app.setPref("hide_sms_button", app.getJsonString(body, "hide_sms_button"));
        app.setPref("dial_and_say_pass", app.getJsonString(body, "dial_and_say_pass"));
        app.setPref("kod_strani", app.getJsonString(body, "kod_strani"));
        app.setPref("zakaz_na_karte", app.getJsonString(body, "zakaz_na_karte"));
        app.setPref("default_navi", app.getJsonString(body, "default_navi"));
        app.setPref("employment_phone", app.getJsonString(body, "employment_phone"));
        if (body.has("currency")) {
            app.currency = app.getJsonString(body, "currency");
        }
        app.applySettings();
    }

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
