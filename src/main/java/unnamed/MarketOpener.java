package unnamed;

import android.content.Context;
import android.content.Intent;

import telsanix.activity.WebViewActivity;
import telsanix.driver.OsmandApplication;

/**
 * Opens the firm's market page (driverService2/driver/market.php) in WebViewActivity, like the
 * balance and rating pages.
 */
public class MarketOpener {

    public MarketOpener(OsmandApplication app) {
        try {
            Context context = app.mainActivity != null ? app.mainActivity : app;
            Intent intent = new Intent(context, WebViewActivity.class);
            intent.putExtra("action", "market");
            if (app.mainActivity == null) {
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            }
            context.startActivity(intent);
        } catch (Exception e) {
            app.logError(e);
        }
    }
}
