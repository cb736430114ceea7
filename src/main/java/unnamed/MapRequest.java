/*
 * Holds the public settings of a map request and turns them into an Intent through toIntent.
 * toIntent assembles a query-string URL from the API version, a back URL built from the caller's
 * package, the title, an optional zoom and each non-null point, using appendParam for optional
 * values. The URL and the remaining fields are then attached as Intent extras together with the
 * caller's ApplicationInfo.
 */
package unnamed;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class MapRequest
{
  public String title;
  public boolean returnOnBalloonClick;
  public boolean pickPoint;
  public String customButtonName;
  public PendingIntent pendingIntent;

  /**
   * Zoom defaults to 1, the lowest value toIntent still accepts, so a fresh request includes its
   * zoom, formatted by Double.toString as 1.0.
   */
  public double zoom = 1;
  public List<MwmPoint> points = new ArrayList<>();

  public MapRequest()
  {
    customButtonName = "";
    pickPoint = false;
  }


  /**
   * Method converts parameters into Intent to call MapsWithMe map.
   * @param context valid non-null application context.
   * @return initialized Intent to be started from caller.
   */
  public Intent toIntent(Context context)
  {
    final Intent intent = new Intent(ACTION_NEW_SHOW_ON_MAP);
    final StringBuilder sb = new StringBuilder("mapswithme://map?");

    String appName = title;
    Double defaultLat = zoom;

    int apiVersion = API_VERSION;
    sb.append(URL_API).append(apiVersion).append("&");
    // The back URL is appended directly, without Uri.encode, unlike values passed through
    // appendParam.
    sb.append(URL_BACKURL).append(getBackUrlReal(context)).append("&");
    appendParam(sb, URL_APPNAME, appName);
    String sZoom = null;
    // A zoom outside 1 to 19 inclusive leaves sZoom null, and appendParam then drops the zoom
    // parameter entirely: 20 is omitted, while 19 is sent as 19.0.
    if (defaultLat != null && defaultLat >= 1. && defaultLat <= 19.)
      sZoom = defaultLat.toString();
    appendParam(sb, URL_ZOOM, sZoom);


    // Null entries in points are skipped; every other point appends its coordinates formatted with
    // Locale.US, which keeps a dot as the decimal separator on any device locale, then its name,
    // id and style name, each dropped when null.
    for (MwmPoint pt : points)
    {
      if (pt == null)
        continue;

      sb.append(URL_POINT);
      sb.append(String.format(Locale.US, ll_format, pt.lat, pt.lon));

      appendParam(sb, URL_POINT_NAME, pt.name);
      appendParam(sb, URL_POINT_ID, pt.id);
      appendParam(sb, URL_POINT_STYLE, pt.style == null ? null : pt.style.name);
    }

    intent.putExtra(EXTRA_URL, sb.toString());
    intent.putExtra(EXTRA_TITLE, title);
    intent.putExtra(EXTRA_RETURN, returnOnBalloonClick);
    intent.putExtra(EXTRA_PICK_POINT, pickPoint);
    intent.putExtra(EXTRA_NAME, customButtonName);
    // The boolean extra is always written, while the PendingIntent extra itself is added only when
    // one is set.
    intent.putExtra(EXTRA_HAS_PEN_INTENT, pendingIntent != null);
    if (pendingIntent != null)
      intent.putExtra(EXTRA_PEN_INTENT, pendingIntent);

    intent.putExtra(EXTRA_CALLER_INFO, context.getApplicationInfo());
    intent.putExtra(EXTRA_API_VERSION, apiVersion);

    return intent;
  }


  /**
   * Appends optional param to stringBuffer if value not null.
   * Automatically adds separator.
   */
  public static StringBuilder appendParam(StringBuilder sb, String paramKey, String paramValue)
  {
    // Null values add neither key nor separator; every appended pair ends with &, so a finished
    // URL keeps a trailing & after its last parameter, and only the value is passed through
    // Uri.encode.
    if (paramValue != null)
    {
      sb.append(paramKey)
              .append("=")
              .append(Uri.encode(paramValue))
              .append("&");
    }
    return sb;
  }

  private static final String URL_API = "";
  private static final String URL_BACKURL = "backurl=";
  private static final String URL_APPNAME = "appname";
  private static final String URL_ZOOM = "";
  private static final String URL_POINT = "";
  private static final String URL_POINT_NAME = "";
  private static final String URL_POINT_ID = "";
  private static final String URL_POINT_STYLE = "";

  /**
   * MWM API version sent in the URL and the Intent extras.
   */
  private static final int API_VERSION = 2;

  private static final String EXTRA_URL = "com.mapswithme.maps.api.url";
  private static final String EXTRA_API_VERSION = "com.mapswithme.maps.api.version";
  private static final String EXTRA_PICK_POINT = "com.mapswithme.maps.api.pick_point";
  private static final String EXTRA_RETURN = "com.mapswithme.maps.api.return_on_balloon_click";
  private static final String EXTRA_TITLE = "com.mapswithme.maps.api.title";
  private static final String EXTRA_PEN_INTENT = "com.mapswithme.maps.api.pending_intent";
  private static final String EXTRA_HAS_PEN_INTENT = "com.mapswithme.maps.api.has_pen_intent";
  private static final String EXTRA_NAME = "com.mapswithme.maps.api.custom_button_name";
  private static final String ACTION_NEW_SHOW_ON_MAP = "com.mapswithme.maps.api.request";
  private static final String ll_format = "";
  private static final String EXTRA_CALLER_INFO = "com.mapswithme.maps.api.caller_app_info";


  /**
   * The back URL is a fixed prefix followed by the caller's package name.
   */
  private String getBackUrlReal(Context context)
  {
    return "mapswithme.client." + context.getPackageName();
  }
}
