/*
 * Static helpers: getStatus reports whether a package is exempt from battery optimisation, and
 * createRequestIntent builds the intent that asks for the exemption. The MAPS.ME helpers check
 * whether that app is installed and open a point in it. Below Android M, which has no such
 * exemption, the status is UNKNOWN and the request falls back to the settings screen.
 */
package unnamed;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.PowerManager;
import android.provider.Settings;

/**
 * Battery optimisation status and request for a package, and the hand-over of a point to the
 * MAPS.ME app.
 */
public class BatteryOptimization {

    public static final String MAPS_ME_PACKAGE = "com.mapswithme.maps.pro";

    public static BatteryStatus getStatus(Context context, String packageName) {
        // isIgnoringBatteryOptimizations exists only from API 23, so older systems report UNKNOWN
        // rather than a guess.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            return BatteryStatus.UNKNOWN;
        }
        PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
        if (pm == null) {
            return BatteryStatus.UNKNOWN;
        }
        return pm.isIgnoringBatteryOptimizations(packageName) ? BatteryStatus.WHITE_LISTED : BatteryStatus.NOT_WHITE_LISTED;
    }

    /**
     * The request to exempt the package, or the battery optimisation settings screen when
     * openSettings is true. Never null.
     */
    public static Intent createRequestIntent(Context context, String packageName, boolean openSettings) {
        // The settings screen lists all apps; the direct request names the package through a
        // "package:" URI and shows a system yes/no dialog.
        if (openSettings || Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            return new Intent(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS);
        }
        Intent intent = new Intent(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS);
        intent.setData(Uri.parse("package:" + packageName));
        return intent;
    }

    public static boolean isMapsMeInstalled(Context context) {
        try {
            // Only the package's existence matters; flags 0 asks for no extra package info.
            context.getPackageManager().getPackageInfo(MAPS_ME_PACKAGE, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    /**
     * Shows the point in MAPS.ME through its "mapsme://map?ll=lat,lon&n=name" link.
     */
    public static void showOnMap(Activity activity, double lat, double lon, String name) {
        // Coordinates use Java's default double formatting, so 55.75 and 37.6 give
        // "ll=55.75,37.6"; the name is URI-encoded so that spaces and ampersands keep the query
        // intact.
        String url = "mapsme://map?ll=" + lat + "," + lon + "&n=" + Uri.encode(name);
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        // Pinning the package keeps other apps from handling the link; without MAPS.ME,
        // startActivity throws and a WarningDialog is shown instead.
        intent.setPackage(MAPS_ME_PACKAGE);
        try {
            activity.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            new WarningDialog(activity).show();
        }
    }
}
