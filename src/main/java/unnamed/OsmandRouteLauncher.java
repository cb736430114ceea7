/*
 * Builds one OsmAnd navigate link per call and hands it to the system as ACTION_VIEW, expecting a
 * result.
 */
package unnamed;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

/**
 * Starts navigation in OsmAnd through its "osmand.api://navigate" link. A null start name means
 * the route starts at the current position.
 */
public class OsmandRouteLauncher {
    public Activity activity;
    public int requestCode;

    public OsmandRouteLauncher(Activity activity, int requestCode) {
        this.activity = activity;
        this.requestCode = requestCode;
    }

    public void navigate(String startName, double startLat, double startLon, String destName,
                         double destLat, double destLon, String profile, boolean force) {
        StringBuilder uri = new StringBuilder("osmand.api://navigate?");
        if (startName != null) {
            uri.append("start_name=").append(Uri.encode(startName))
                    .append("&start_lat=").append(startLat)
                    .append("&start_lon=").append(startLon).append("&");
        }
        if (destName != null) {
            uri.append("dest_name=").append(Uri.encode(destName)).append("&");
        }
        // Only the names go through Uri.encode; profile is appended as given, so it must already
        // be URL-safe.
        uri.append("dest_lat=").append(destLat)
                .append("&dest_lon=").append(destLon)
                .append("&profile=").append(profile)
                .append("&force=").append(force);
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(uri.toString()));
        // The result comes back to the activity's onActivityResult with requestCode. If no app
        // handles the link, ActivityNotFoundException reaches the caller.
        activity.startActivityForResult(intent, requestCode);
    }
}
