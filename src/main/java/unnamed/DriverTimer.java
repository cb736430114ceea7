package unnamed;

import org.json.JSONObject;

import telsanix.driver.OsmandApplication;

/**
 * Time since the driver accepted the order. The start is "now", or, for "prinyat=<id>" when the
 * saved "beru_na_gorb" JSON has the same id_order, its timestart (the setting is cleared whenever
 * "prinyat" is seen). setStartTime shows the running time on the order screen when it is open.
 */
public class DriverTimer {
    public OsmandApplication app;

    public DriverTimer(OsmandApplication app) {
        this.app = app;
    }

    public long computeStartTime(String command, long time) {
        long start = time;
        try {
            String beru_na_gorb = app.getSetting("beru_na_gorb");
            if (command.contains("prinyat") && !beru_na_gorb.equals("")) {
                try {
                    String id_order = command.split("=")[1];
                    JSONObject json = new JSONObject(beru_na_gorb);
                    if (json.getString("id_order").equals(id_order)) {
                        start = json.getLong("timestart");
                    }
                } catch (Exception e) {
                    app.logError(e);
                }
                app.setPref("beru_na_gorb", "");
            }
        } catch (Exception e) {
            app.logError(e);
        }
        return start;
    }

    public void setStartTime(final long time) {
        if (app.workScreen != null) {
            app.workScreen.handler.post(new Runnable() {
                @Override
                public void run() {
                    if (app.workScreen != null) {
                        app.workScreen.startDriverTimer(time);
                    }
                }
            });
        }
    }

    public void start(long time) {
        setStartTime(time);
    }
}
