/*
 * Shows one order offer to the driver: the order text, price, distance, a map with car, passenger
 * and route markers, and the reply controls. onCreate reads the intent extras and lays out the
 * text through formatOrderText and fillTextBlock. It then builds either a row or grid of command
 * buttons or a two-way slider, and prepares the map. showRoute or showCarAndPassenger fills the
 * shared marker overlay and stores a zoomRunnable, which onResume posts to fit the view. A chosen
 * reply is sent through app.sendCommand; the code then wakes app.notifyThread, clears
 * app.orderWindowOpen and finishes. startCountdown runs two Timers that onDestroy and close
 * cancel.
 */
package telsanix.activity;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.Typeface;
import android.location.Location;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.StrictMode;
import android.preference.PreferenceManager;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TableLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.osmdroid.api.IGeoPoint;
import org.osmdroid.api.IMapController;
import org.osmdroid.util.GeoPoint;
import org.osmdroid.views.MapController;
import org.osmdroid.views.MapView;
import org.osmdroid.views.overlay.ItemizedIconOverlay;
import org.osmdroid.views.overlay.OverlayItem;
import org.osmdroid.views.overlay.Polyline;

import phasedseekbar.PhasedInteractionListener;
import phasedseekbar.PhasedSeekBar;
import phasedseekbar.SimplePhasedAdapter;

import unnamed.NotifyThread;

import telsanix.driver.OsmandApplication;
import telsanix.mycityd.R;

public class ViewOrderActivityOSM extends Activity {

    /**
     * Set to the running activity in onCreate and passed as the window for alerts and progress
     * dialogs raised from click and slider listeners.
     */
    public static ViewOrderActivityOSM instance;

    /**
     * Countdown length in seconds. It comes from the commandTime extra, or else from the first
     * ':'-separated field of the time extra divided by 1000.
     */
    public int commandSeconds;
    /**
     * Seconds already counted. startCountdown sets it to 1, and each tick increments it after
     * writing the label.
     */
    public int elapsedSeconds;
    public MapView mapView;

    /**
     * Passenger position parsed from the gotoLat/gotoLon extras; both stay 0 when the gotoLat
     * extra is empty.
     */
    public double gotoLat;
    public double gotoLon;
    /**
     * Single icon overlay kept at index 0 of the map's overlays. Both show methods add items to it
     * and reassign that slot.
     */
    public ItemizedIconOverlay<OverlayItem> markerOverlay;
    public Button[] buttons;
    /**
     * Button whose command prefix occurs in the time extra; startCountdown writes its remaining
     * seconds into its label.
     */
    public Button selectedButton;
    public OsmandApplication app;
    /**
     * Fires every second to update the countdown label; timeoutTimer cancels it once
     * commandSeconds have passed.
     */
    public Timer tickTimer;
    public Timer timeoutTimer;

    /**
     * Becomes true once a reply has been sent or resetTimers runs; the slider ignores further
     * gestures after that.
     */
    public boolean finishing = false;
    public String selectedLabel = "";
    /**
     * Initial item list handed to the overlay constructor in onCreate.
     */
    public ArrayList<OverlayItem> overlayItems = new ArrayList<>();

    /**
     * Created with the activity on the main thread. Timer tasks run on their own threads and post
     * label changes through it, because views may only be touched on the UI thread.
     */
    public Handler handler = new Handler();
    /**
     * Copied from the countPlaySound extra. A slider swipe to phase 2 sends its command only when
     * this is non-zero, and resetTimers sets it back to 0.
     */
    public int soundPlayCount = 0;

    public boolean panelVisible = true;

    /**
     * Last fit built by showRoute or showCarAndPassenger; onResume posts it, so the zoom happens
     * after the map is on screen rather than during onCreate.
     */
    public Runnable zoomRunnable;
    /**
     * Set when the slider's phase 0 is chosen, next to the stored driver start time.
     */
    public boolean startedByDriver;

    /**
     * Markers currently on the map; zoomToRoute adds their positions to the route points when it
     * fits the view.
     */
    public ArrayList<OverlayItem> routeItems = new ArrayList<>();

    /**
     * Draws the route polyline from the "points" setting, plus numbered address markers from
     * "address_points". Without address points it falls back to showCarAndPassenger. driverLat 0
     * means no known position, so no car marker is placed.
     */
    public void showRoute(double driverLat, double driverLon)
    {
        try
        {
            // The route is built before the address check, but it is only used by the zoom closure
            // below.
            final Polyline route = app.mapHelper.buildRoute(app.getSetting("points"), mapView);
            String addressPoints = app.getSetting("address_points");
            // An empty or "[]" setting means there are no stops, so only the car and the passenger
            // are shown.
            if (addressPoints.equals("") || addressPoints.equals("[]")) {
                showCarAndPassenger(driverLat, driverLon, gotoLat, gotoLon);
                return;
            }

            ArrayList<GeoPoint> points = new ArrayList<>();
            // A malformed JSON string throws here, and the outer catch skips the rest of the
            // method, so no markers or zoom are set.
            JSONArray array = new JSONArray(addressPoints);
            int length = array.length();
            for (int i = 0; i < length; i++) {
                try {
                    String coords = array.getJSONObject(i).getString("coords");
                    // Brackets are stripped before splitting; "(30.5,50.4)" gives ["30.5",
                    // "50.4"], so the point is latitude 50.4, longitude 30.5.
                    String[] latLon = coords.replace("(", "").replace(")", "").split(",");
                    if (latLon.length == 2) {
                        // coordinates come as "(lon,lat)"
                        GeoPoint point = new GeoPoint(Double.parseDouble(latLon[1]), Double.parseDouble(latLon[0]));
                        // num is 1-based and used as the list index, so entries must arrive in num
                        // order. For example, num 3 arriving while the list holds one point makes
                        // add throw IndexOutOfBoundsException; the catch below then skips that
                        // entry.
                        points.add(Integer.parseInt(array.getJSONObject(i).getString("num")) - 1, point);
                    } else {
                        // Any other number of parts, such as "(1,2,3)", is left out of the route.
                        String np = "coords:" + coords;
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            float density = getResources().getDisplayMetrics().density;

            // onCreate passes 0,0 when no last location is known, so a zero latitude means there
            // is no car marker.
            if (driverLat != 0) {
                GeoPoint driverPos = (new GeoPoint(driverLat, driverLon));
                OverlayItem dmarker = (new OverlayItem("", "", driverPos));
                dmarker.setMarker(getResources().getDrawable(R.drawable.car));
                routeItems.add(dmarker);
            }

            // Upper-casing lets the satellite and hybrid checks match regardless of how the
            // setting is cased.
            String mapType = app.getSetting("mapType").toUpperCase();
            for (int i = 0; i < points.size(); i++) {
                OverlayItem marker = new OverlayItem("", "", points.get(i));
                // The first stop gets the passenger icon. The other stops use black markers, or
                // white ones on GOOGLE-SAT and GOOGLE-HYBRID maps so they stay visible on imagery.
                if (i == 0)
                    marker.setMarker(getResources().getDrawable(R.drawable.pass));
                else if (!mapType.equals("GOOGLE-SAT") && !mapType.equals("GOOGLE-HYBRID"))
                    marker.setMarker(getResources().getDrawable(R.drawable.marker_black));
                else
                    marker.setMarker(getResources().getDrawable(R.drawable.marker_white));

                // Only the last of two or more stops becomes a finish flag; a single stop keeps
                // the passenger icon.
                if (i != 0 && i == points.size() - 1) {
                    if (!mapType.equals("GOOGLE-SAT") && !mapType.equals("GOOGLE-HYBRID"))
                        marker.setMarker(getResources().getDrawable(R.drawable.finish_flag));
                    else
                        marker.setMarker(getResources().getDrawable(R.drawable.finish_flag_white));
                }
                routeItems.add(marker);
            }

            markerOverlay.addItems(routeItems);
            // The overlay was inserted at index 0 in onCreate, so set(0, ...) replaces it in place
            // instead of stacking another copy.
            mapView.getOverlays().set(0, markerOverlay);
            // The fit is only stored here; onResume runs it 100 ms after the activity resumes.
            zoomRunnable = new Runnable() {
                @Override
                public void run() {
                    zoomToRoute(route);
                }
            };
            mapView.invalidate();
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    /**
     * Builds the whole screen from intent extras: text blocks, price and distance, an SOS call
     * row, reply controls and the map. Everything sits in one try. A missing text, cena, distance
     * or time extra throws NullPointerException, which stops the setup at that point and is only
     * printed.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        // A window feature must be requested before setContentView; Android rejects the request
        // once content has been added.
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        int orientation = getResources().getConfiguration().orientation;
        // Landscape and portrait use different layouts. arrowOnClick null-checks llmain because it
        // may be absent from one of them.
        if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
            setContentView(R.layout.view_order_activity_osm_horizontal);
        } else
            setContentView(R.layout.view_order_activity_osm_scrool2);

        app = (OsmandApplication)getApplication();

        instance = this;
        elapsedSeconds = 0;
        try
        {
            // Installs a VM policy with no checks enabled, replacing any policy set earlier in the
            // process.
            StrictMode.setVmPolicy(new StrictMode.VmPolicy.Builder().build());

            String text = getIntent().getStringExtra("text");
            String np = "string onCreate:"+text;
            String[] textButtons = getIntent().getStringArrayExtra("textbutton");
            String cena = getIntent().getStringExtra("cena");
            String distance = getIntent().getStringExtra("distance");
            String razmer = getIntent().getStringExtra("razmer");
            soundPlayCount=getIntent().getIntExtra("countPlaySound",0);
            DisplayMetrics displaymetrics = new DisplayMetrics();
            getWindowManager().getDefaultDisplay().getMetrics(displaymetrics);
            int displayWidth = displaymetrics.widthPixels;
            int displayHeight = displaymetrics.heightPixels;

            TextView textTochka;
            final TextView textHeaderOrder = (TextView)findViewById(R.id.headerTextView);

            ScrollView sl = (ScrollView)findViewById(R.id.ScrolLayout);

            // A fresh instance has null timers here; they are cancelled only if already set.
            if (tickTimer != null)
                tickTimer.cancel();
            if (timeoutTimer != null)
                timeoutTimer.cancel();

            // The last "+digits" run in the text wins. For example, "+111 ... +222" leaves
            // phoneForSos as "+222".
            Pattern regex4 = Pattern.compile("\\+[0-9]+");
            Matcher matches = regex4.matcher(text);

            String phoneForSos = "";

            while (matches.find()) {
                phoneForSos = matches.group();
            }


            String time = getIntent().getStringExtra("time");
            String stringCommandTimeEnd = getIntent().getStringExtra("commandTime");
            // commandTime takes priority. Otherwise a time of "45000:..." gives 45000 / 1000 = 45
            // seconds.
            if (stringCommandTimeEnd != null && stringCommandTimeEnd.equals("")==false)
                commandSeconds = Integer.parseInt(stringCommandTimeEnd);
            else {
                commandSeconds = Integer.parseInt(time.split(":")[0].toString());
                commandSeconds = commandSeconds / 1000;
            }

            textTochka = (TextView) findViewById(R.id.tochka1);
            TextView textCen = (TextView) findViewById(R.id.price);
            TextView textDistance = (TextView) findViewById(R.id.distance);

            // With no price, the price view is removed and the distance text is aligned left to
            // take its place.
            if (cena.equals("")== false ) {
                textCen.setText("\uD83D\uDCB0" + cena + " " + app.currency);
                textCen.setTextColor(Color.WHITE);
            }
            else
            {
                textCen.setText("");
                textCen.setVisibility(View.GONE);
                textDistance.setGravity(Gravity.LEFT);
            }

            String sText = app.formatOrderText(text);
            String np1 = "string PerenosStrokHtml:" + sText;
            String podacha = app.getResString(R.string.podacha);
            // The formatted text is split on the localized pickup word. With exactly two parts,
            // the part after it becomes the distance line and the part before it becomes the body.
            String[] t5 = sText.split(podacha);

            textDistance.setTextColor(Color.WHITE);

            if (t5.length == 2)
            {
                textDistance.setText("\uD83D\uDCCF" + podacha + " " + t5[1].trim());
                // Passing an empty string gives length 0, below the 150-character threshold, so
                // the distance keeps the user's base font size.
                adjustFontSize("", textDistance);
                adjustFontSize(t5[0].trim(), textTochka);
                sText = t5[0];
            }
            else
            {
                // When the text holds no pickup split, the separate distance extra is shown
                // instead, if it is not empty.
                if (distance.equals("")==false)
                {
                    textDistance.setText("\uD83D\uDCCF" + distance);
                    adjustFontSize("", textDistance);
                }
                adjustFontSize(sText.trim(), textTochka);

            }

            // fillTextBlock may hide textTochka and replace it with styled TextViews, overriding
            // the size set just above.
            fillTextBlock(sText, textTochka);

            // The call row replaces the price row only when the text mentions SOS and a phone
            // number was found.
            if (text.contains("SOS") && phoneForSos.length() > 0)
            {
                LinearLayout llCall = (LinearLayout)findViewById(R.id.LinearLayoutCall);
                llCall.setVisibility(View.VISIBLE);
                LinearLayout llPrice = (LinearLayout)findViewById(R.id.LinearLayoutPrice);
                llPrice.setVisibility(View.GONE);

                Button buttonCall = (Button) findViewById(R.id.dialogButtonCall);
                final String callNumber = phoneForSos;
                buttonCall.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        try {
                            // Without CALL_PHONE permission the click does nothing.
                            if (app.hasPermission(app.currentActivity,
                                    Manifest.permission.CALL_PHONE)) {
                                Intent intent = new Intent(Intent.ACTION_CALL);
                                intent.setData(Uri.parse("tel:" + callNumber));
                                startActivity(intent);
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                });
            }

            try {
                int length = textButtons.length;
                SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
                // The slider is used only when the preference names the slider and there are
                // exactly two replies. Any other count falls back to buttons, whatever the
                // preference says.
                if (preferences.getString("pref_beru", app.getResString(R.string.buttons)).equals(app.getResString(R.string.slider)) && length == 2) {
                    // A missing textbutton extra makes textButtons.length throw; that is caught
                    // here, so the map setup below still runs.
                    setupSlider(textButtons);
                } else {
                    createButtons(textButtons, time,displayWidth,displayHeight, razmer);
                }
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }

            mapView = (MapView) findViewById(R.id.mapview);
            mapView.setUseDataConnection(true);
            mapView.setBuiltInZoomControls(false);
            mapView.setMultiTouchControls(true);
            mapView.setTilesScaledToDpi(true);
            // The tile source comes from app.mapHelper, the same helper that builds the route
            // polyline.
            mapView.setTileSource(app.mapHelper.getTileSource());

            final Location l = app.getLastLocation();

            MapController mapController;

            try {
                mapController = (MapController)mapView.getController();
                // Starting zoom, used until the stored fit runs from onResume.
                mapController.setZoom(17.0);

                String sgotoLat = getIntent().getStringExtra("gotoLat");
                String sgotoLon = getIntent().getStringExtra("gotoLon");
                String nps = "sgotoLat=" + sgotoLat + " sgotoLon=" + sgotoLon;
                String npd = "gotoLat=" + gotoLat + " gotoLon=" + gotoLon;

                // A null gotoLat extra throws here and lands in the inner catch, which skips the
                // overlay and route setup.
                if (sgotoLat.equals("") == false) {
                    gotoLat = Double.valueOf(sgotoLat);
                    gotoLon = Double.valueOf(sgotoLon);
                }

                // A single tap on a marker returns true so the tap is consumed; long presses are
                // passed on.
                markerOverlay = new ItemizedIconOverlay<>(getApplicationContext(),overlayItems, new ItemizedIconOverlay.OnItemGestureListener() {

                    @Override
                    public boolean onItemSingleTapUp(int index, Object item) {
                        return true;
                    }

                    @Override
                    public boolean onItemLongPress(int index, Object item) {
                        return false;
                    }
                });


                // Index 0 is the slot that showRoute and showCarAndPassenger later overwrite with
                // set(0, ...).
                mapView.getOverlays().add(0, markerOverlay);

                // refreshOverlay has an empty body, so this call changes nothing.
                refreshOverlay();

                // With no last known location, 0,0 is passed, which the show methods read as "no
                // car marker".
                if (l != null)
                    showRoute(l.getLatitude(), l.getLongitude());
                else  showRoute(0, 0);

            }
            catch (Exception e)
                {
                    e.printStackTrace();
                }
        }
        catch(Exception e)
        {
            e.printStackTrace();
        }
    }

    /**
     * Replaces all markers with the car (only when latd is non-zero) and the passenger, then
     * stores a fit over them. The passenger marker is always added, so with gotoLat/gotoLon still
     * 0 it sits at latitude 0, longitude 0.
     */
    public void showCarAndPassenger(double latd, double lond, double latp, double lonp)
    {
        try
        {
            // Both the overlay and routeItems are emptied first, so repeated calls do not pile up
            // markers.
            markerOverlay.removeAllItems();
            routeItems.clear();
            float density = getResources().getDisplayMetrics().density;

            if (latd != 0) {
                String dp_s = "dp_lat:" + latd + " dp_lon:" + lond;
                GeoPoint driverPos = (new GeoPoint(latd, lond));
                OverlayItem dmarker = (new OverlayItem("", "", driverPos));
                dmarker.setMarker(getResources().getDrawable(R.drawable.car));
                routeItems.add(dmarker);
            }

            String cp_s = "cp_lat:" + latp + " cp_lon:" + lonp;
            GeoPoint pasPos = (new GeoPoint(latp, lonp));

            OverlayItem pmarker = (new OverlayItem("", "", pasPos));
            pmarker.setMarker(getResources().getDrawable(R.drawable.pass));

            routeItems.add(pmarker);
            markerOverlay.addItems(routeItems);
            mapView.getOverlays().set(0, markerOverlay);
            // Stored for onResume to run, like the route fit in showRoute.
            zoomRunnable = new Runnable() {
                @Override
                public void run() {
                    zoomToItems(routeItems);
                }
            };

            mapView.invalidate();
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    /**
     * Fits the map to the given markers. One marker is centred at zoom 15, and an empty list does
     * nothing. If the points share a latitude or a longitude, the map zooms out one level around
     * the midpoint. Otherwise it fits the span and then backs off two levels, capped at 18.
     */
    public final void zoomToItems(ArrayList<OverlayItem>points)
    {
        if (points.size() == 1)
        {
            String np = "setZoomSpan:"+mapView.getZoomLevelDouble();
            MapController mapController = (MapController) mapView.getController();
            mapController.setZoom(15.0);
            IMapController mapController1 = mapView.getController();
            IGeoPoint center = points.get(0).getPoint();
            mapController = (MapController) mapController1;
            mapController.setCenter(center);
            return;
        }

        if (points.size() == 0)
            return;

        // Starting from the extremes lets the first point set all four bounds.
        double dmaxY = -Double.MAX_VALUE;
        double dminY = Double.MAX_VALUE;
        double dmaxX = -Double.MAX_VALUE;
        double dminX = Double.MAX_VALUE;

        for (int i = 0; i < points.size(); i++) {
            IGeoPoint geoPoint = points.get(i).getPoint();
            double latitude = ((GeoPoint) geoPoint).getLatitude();
            double longitude = ((GeoPoint) geoPoint).getLongitude();
            dmaxY = Math.max(latitude, dmaxY);
            dminY = Math.min(latitude, dminY);
            dmaxX = Math.max(longitude, dmaxX);
            dminX = Math.min(longitude, dminX);
        }
        // deltaX holds the latitude span and deltaY the longitude span; they are passed to
        // zoomToSpan in that order.
        double deltaX = Math.abs(dmaxY - dminY);
        double deltaY = Math.abs(dmaxX - dminX);

        // A zero span in either axis, such as car and passenger at the same latitude, cannot be
        // fitted, so the map only zooms out one level around the midpoint.
        if (deltaX == 0 || deltaY == 0) {
            MapController mapController = (MapController)mapView.getController();
            mapController.setZoom(mapView.getZoomLevelDouble() - 1);
            IMapController mapController1 = mapView.getController();
            // Midpoint of the bounds; latitudes 50.40 and 50.46 give 50.43.
            double Y = (dminY + dmaxY) / 2.0;
            double X = (dminX + dmaxX) / 2.0;
            GeoPoint geoPoint = new GeoPoint(Y, X);
            mapController = (MapController) mapController1;
            mapController.setCenter(geoPoint);
        } else {
            String np = "ZoomLevel1:"+mapView.getZoomLevelDouble();
            ((MapController) mapView.getController()).zoomToSpan(deltaX, deltaY);
            IMapController mapController1 = mapView.getController();
            double Y = (dminY + dmaxY) / 2.0;
            double X = (dminX + dmaxX) / 2.0;

            GeoPoint geoPoint = new GeoPoint(Y, X);
            MapController mapController = (MapController)mapController1;
            mapController.setCenter(geoPoint);

            np = "ZoomLevel2:"+mapView.getZoomLevelDouble();

            // Backing off two levels leaves a margin around the markers. A fitted zoom of 16.5
            // becomes 14.5, and 21 becomes 19 and is capped to 18.
            double dZoom = mapView.getZoomLevelDouble() - 2;
            if (dZoom > 18)
                dZoom = 18;
            ((MapController) mapView.getController()).setZoom(dZoom);

            np = "ZoomLevel3:"+mapView.getZoomLevelDouble();

        }

        mapView.postInvalidate();
    }

    /**
     * Same fitting rules as zoomToItems, but over the polyline's points plus every marker in
     * routeItems, and with a back-off of one level instead of two.
     */
    public final void zoomToRoute(Polyline route)
    {
        // The marker positions are appended to a copy of the route's points, so the fit covers the
        // markers as well as the route, and the drawn route stays as it is.
        List routePoints = new ArrayList(route.getActualPoints());
        for (int i = 0; i < routeItems.size(); i++) {
            IGeoPoint geoPoint = routeItems.get(i).getPoint();
            routePoints.add(new GeoPoint(((GeoPoint) geoPoint).getLatitude(), ((GeoPoint) geoPoint).getLongitude()));
        }

        int size = routePoints.size();
        // A single point, such as a one-point route with no markers, is centred at zoom 15.
        if (size == 1)
        {
            String np = "setZoomSpan:"+mapView.getZoomLevelDouble();
            MapController mapController = (MapController) mapView.getController();
            mapController.setZoom(15.0);
            IMapController mapController1 = mapView.getController();
            IGeoPoint center = (IGeoPoint) routePoints.get(0);
            mapController = (MapController) mapController1;
            mapController.setCenter(center);
            return;
        }

        if (size == 0)
            return;

        double dmaxY = -Double.MAX_VALUE;
        double dminY = Double.MAX_VALUE;
        double dmaxX = -Double.MAX_VALUE;
        double dminX = Double.MAX_VALUE;

        for (int i = 0; i < size; i++) {
            double latitude = ((GeoPoint) routePoints.get(i)).getLatitude();
            double longitude = ((GeoPoint) routePoints.get(i)).getLongitude();
            dmaxY = Math.max(latitude, dmaxY);
            dminY = Math.min(latitude, dminY);
            dmaxX = Math.max(longitude, dmaxX);
            dminX = Math.min(longitude, dminX);
        }
        double deltaX = Math.abs(dmaxY - dminY);
        double deltaY = Math.abs(dmaxX - dminX);

        // A route lying along one parallel or meridian has zero span in one axis, so the map only
        // zooms out one level around the midpoint.
        if (deltaX == 0 || deltaY == 0) {
            String np = "setZoomSpan3:"+mapView.getZoomLevelDouble();
            MapController mapController = (MapController)mapView.getController();
            mapController.setZoom(mapView.getZoomLevelDouble() - 1);
            IMapController mapController1 = mapView.getController();
            double Y = (dminY + dmaxY) / 2.0;
            double X = (dminX + dmaxX) / 2.0;
            GeoPoint geoPoint = new GeoPoint(Y, X);
            mapController = (MapController) mapController1;
            mapController.setCenter(geoPoint);
        } else {
            String np = "ZoomLevel1:"+mapView.getZoomLevelDouble();
            ((MapController) mapView.getController()).zoomToSpan(deltaX, deltaY);
            IMapController mapController1 = mapView.getController();
            double Y = (dminY + dmaxY) / 2.0;
            double X = (dminX + dmaxX) / 2.0;

            GeoPoint geoPoint = new GeoPoint(Y, X);
            MapController mapController = (MapController)mapController1;
            mapController.setCenter(geoPoint);

            np = "ZoomLevel2:"+mapView.getZoomLevelDouble();

            // One level of margin here, compared with two in zoomToItems; a fitted 17.2 becomes
            // 16.2.
            double dZoom = mapView.getZoomLevelDouble() - 1;
            if (dZoom > 18)
                dZoom = 18;
            ((MapController) mapView.getController()).setZoom(dZoom);

            np = "ZoomLevel3:"+mapView.getZoomLevelDouble();

        }

        mapView.postInvalidate();
    }

    /**
     * Called once from onCreate after the overlay is added; it does nothing.
     */
    public void refreshOverlay()
    {
    }

    /**
     * Writes "label (n)" into the target button every second until commandSeconds have elapsed.
     * Nothing happens when commandSeconds is 0 or less. A null target still schedules both timers,
     * but the ticks do nothing.
     */
    public void startCountdown(final Button target, final String label){
        try
        {
            String np = "commandTimeEnd:"+commandSeconds;

            if (commandSeconds > 0) {
                tickTimer = new Timer();
                timeoutTimer = new Timer();
                // Starting at 1 makes the first tick, one second in, show commandSeconds - 1. With
                // 30 the label reads "(29)", then "(28)", and so on.
                elapsedSeconds = 1;

                TimerTask toastIntervalTask = new TimerTask() {
                    @Override
                    public void run() {
                        if (target != null) {
                            handler.post(new Runnable() {
                                public void run() {
                                    // The counter is read and incremented inside the posted
                                    // runnable, so it only changes on the UI thread.
                                    target.setText(label +" ("+(commandSeconds - elapsedSeconds)+")");
                                    String npd = "time:"+elapsedSeconds;
                                    elapsedSeconds++;
                                }
                            });
                        }
                    }
                };

                // First tick after 1000 ms, then every 1000 ms.
                tickTimer.schedule(toastIntervalTask, 1000, 1000);
                TimerTask toastEndTask = new TimerTask() {
                    @Override
                    public void run() {
                        // Only the ticking timer is stopped; the label keeps the last number it
                        // showed.
                        tickTimer.cancel();
                    }
                };
                // Fires once after commandSeconds * 1000 ms, for example 30000 ms for 30. A
                // product past Integer.MAX_VALUE turns negative, schedule rejects it with
                // IllegalArgumentException, and the catch logs it.
                timeoutTimer.schedule(toastEndTask, Integer.valueOf(commandSeconds * 1000));
            }
        }
        catch (Exception ex)
        {
            app.logError(ex);
        }
    }


    /**
     * Renders order text that may contain {<...>} styled fragments. Text without fragments goes
     * into textTochka as HTML. Otherwise textTochka is hidden, and one TextView per plain part or
     * fragment is added to tochkaLayout in their original order.
     */
    public final void fillTextBlock(String sText, TextView textTochka)
    {
        try {
            ArrayList<String> m1 = new ArrayList<String>();
            String s = sText;
            String np0 = "string0:"+sText;
            // The font size preference is stored as a string with "20" as the default; a
            // non-numeric value throws and is logged by the outer catch.
            int fontInt =  Integer.valueOf(PreferenceManager.getDefaultSharedPreferences(this).getString(getString(R.string.pref_fontOrderDialog), "20"));
            // styled fragments are written as {<...>}
            Pattern regex1 = Pattern.compile("\\{<(.*?)>\\}");
            Matcher matches = regex1.matcher(sText);
            // Each fragment's inner text is kept in order, and the fragment in s becomes a [tv]
            // marker for the split below.
            while (matches.find()) {
                m1.add(matches.group(1));
                s = s.replace(matches.group(), "[tv]");

            }

            int len1 = m1.size();
            // With no fragments, the whole text is shown at the preference size.
            if (len1 == 0) {
                textTochka.setTextSize(TypedValue.COMPLEX_UNIT_SP, fontInt);
                String np1 = "string1:"+s;
                textTochka.setText(OsmandApplication.fromHtml(s));
                return;
            }

            // split drops trailing empty strings, so "A[tv]" gives ["A"] and the loop below just
            // runs out of plain parts early.
            String[] ns = s.split("\\[tv\\]");

            int len2 = ns.length;

            ArrayList<String> textList = new ArrayList();

            int i = 0;
            int j = 0;

            boolean breakT = false;
            boolean breakN = false;

            // alternate plain text parts with styled fragments
            do {

                if (i < len2)
                {
                        if (ns[i] != null && ns[i].trim().equals("")==false)
                            {
                                textList.add(ns[i].trim());
                            }
                        i++;
                }
                else
                    breakN = true;

                if (j < len1)
                {
                    textList.add(m1.get(j).trim());
                    j++;
                }
                else
                    breakT = true;
            }  while (breakN == false || breakT == false);
            String npt = "textList:"+textList.toString();

            LinearLayout ll = (LinearLayout)findViewById(R.id.tochkaLayout);

            textTochka.setVisibility(View.GONE);
            String colorString = "#FFFFFF";
            // One params object is shared by every generated TextView: full width, wrapped height,
            // no margins.
            RelativeLayout.LayoutParams textViewLayoutParams =
                    new RelativeLayout.LayoutParams(
                            ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);

            textViewLayoutParams.bottomMargin = 0;
            textViewLayoutParams.topMargin = 0;
            textViewLayoutParams.leftMargin = 0;
            textViewLayoutParams.rightMargin = 0;
            for (int jj = 0; jj < textList.size(); jj++)
            {
                s = textList.get(jj);
                TextView tv = new TextView(this);
                tv.setTextSize(TypedValue.COMPLEX_UNIT_SP, fontInt);
                tv.setTextColor(Color.parseColor(colorString));

                tv.setLayoutParams(textViewLayoutParams);

                // Plain parts and fragments without ",text=" are shown as HTML in white at the
                // preference size.
                if (s.contains(",text=")==false) {

                    np0 = "string3:"+s+" jj:"+jj;

                    // At most one leading and one trailing "<br><br>" or "<br>" is removed, so
                    // that no blank lines appear at the block's edges.
                    if (s.startsWith("<br><br>"))
                        s = s.replaceFirst("<br><br>","");
                    else if (s.startsWith("<br>"))
                        s = s.replaceFirst("<br>","");
                    if (s.endsWith("<br><br>"))
                        s = s.substring(0, s.length() - 8);
                    else if (s.endsWith("<br>"))
                        s = s.substring(0, s.length() - 4);

                    // A part that is empty after trimming the breaks is still added, but hidden.
                    if (s.equals(""))
                        tv.setVisibility(View.GONE);

                    tv.setText(OsmandApplication.fromHtml(s));
                    tv.setGravity(Gravity.LEFT);


                } else {
                    // format: style,style,...,text=content
                    try
                    {
                        // For example, "s=24,ct=FF0000,b,text=Hello" gives 24sp red bold "Hello".
                        // A fragment with nothing after ",text=" makes s1[1] throw, which is
                        // logged, and the TextView is added without text.
                        String[] s1 = s.split(",text=");
                        String[] s2 = s1[0].split(",");
                        String s3 = s1[1];
                        int textSize = fontInt;

                        tv.setTextSize(TypedValue.COMPLEX_UNIT_SP, fontInt);
                        tv.setTextColor(Color.parseColor(colorString));
                        for (int jjj = 0; jjj < s2.length; jjj++) {
                            // The cf= and ct= checks come before the b and i checks, so a colour
                            // value that contains those letters does not set a typeface. Each
                            // setTypeface replaces the last one, so "b,i" ends up italic only.
                            if (s2[jjj].contains("s=")) {
                                textSize = Integer.valueOf(s2[jjj].split("=")[1]);
                            } else if (s2[jjj].contains("cf=")) {
                                tv.setBackgroundColor(Color.parseColor("#" + s2[jjj].split("=")[1]));
                            } else if (s2[jjj].contains("ct=")) {
                                tv.setTextColor(Color.parseColor("#" + s2[jjj].split("=")[1]));
                            } else if (s2[jjj].contains("b")) {
                                tv.setTypeface(null, Typeface.BOLD);
                            } else if (s2[jjj].contains("i")) {
                                tv.setTypeface(null, Typeface.ITALIC);
                            }
                        }
                        tv.setTextSize(TypedValue.COMPLEX_UNIT_SP, textSize);
                        np0 = "string2:"+s3+" jj:"+jj;

                        tv.setText(OsmandApplication.fromHtml(s3));
                    }
                    catch (Exception e)
                    {
                        app.logError(e);
                    }
                }

                ll.addView(tv);
            }
        }
        catch (Exception ex)
        {
            app.logError(ex);
        }

    }

    /**
     * Lays buttons out as a grid when razmer is "<rows>x<columns>". A razmer without "x" leaves
     * the layout untouched. Each row gets weightSum = columns and each button weight 1, so all
     * cells have equal width.
     */
    public final void layoutButtonGrid(String razmer, Button[] buttons) {

        try {
            // razmer is "<rows>x<columns>"
            if (razmer.contains("x")) {
                LinearLayout full = (LinearLayout) findViewById(R.id.buttonLayout);
                full.setOrientation(LinearLayout.VERTICAL);

                int countButtons = buttons.length;

                String[] razmers = razmer.split("x");
                int width = Integer.parseInt(razmers[1]);
                int height = Integer.parseInt(razmers[0]);

                // Rows fill left to right. "2x3" with 5 buttons puts indexes 0–2 in row 0 and
                // indexes 3–4 in row 1, leaving the last cell empty. Buttons beyond rows × columns
                // are never placed.
                for (int i = 0; i < height; i++) {

                    LinearLayout llVertical = new LinearLayout(this);
                    llVertical.setOrientation(LinearLayout.HORIZONTAL);
                    llVertical.setLayoutParams(new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
                    llVertical.setWeightSum(width);

                    for (int j = 0; j < width; j++) {
                        int index = (i * width) + j;
                        // Once the buttons run out, the remaining rows are still added, but empty.
                        if (countButtons <= index) break;

                        buttons[index].setLayoutParams(new TableLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT, 1.0f));

                        llVertical.addView(buttons[index]);
                    }
                    full.addView(llVertical);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Replaces the button row with a three-phase seek bar. Phase 1 is the resting middle, phase 0
     * sends the first reply and phase 2 sends the second. Each entry of textButtons is
     * "label:command"; an entry without ':' throws and is logged, which leaves the slider without
     * a listener.
     */
    public void setupSlider(String[] textButtons)
    {

        try {
            DisplayMetrics displaymetrics = new DisplayMetrics();
            getWindowManager().getDefaultDisplay().getMetrics(displaymetrics);

            final int displayWidth = displaymetrics.widthPixels;

            Resources res = this.getResources();
            LinearLayout sliderLayout = (LinearLayout) findViewById(R.id.sliderLayout);
            LinearLayout buttonLayout = (LinearLayout) findViewById(R.id.buttonLayout);
            sliderLayout.setVisibility(View.VISIBLE);
            buttonLayout.setVisibility(View.GONE);
            RelativeLayout relLayout2 = (RelativeLayout) findViewById(R.id.relLayout2);
            relLayout2.setVisibility(View.VISIBLE);
            final PhasedSeekBar slider_hor = (PhasedSeekBar) findViewById(R.id.psb_hor);
            slider_hor.setAdapter(new SimplePhasedAdapter(res,
                    new int[] {
                            R.drawable.btn_like_selector,
                            R.drawable.btn_triangle_selector,
                            R.drawable.btn_unlike_selector
                    }
            ));

            String[] s0 = textButtons[0].split(":");
            final String s01 = s0[0];
            final String b01 = s0[1];

            String[] s1 = textButtons[1].split(":");
            final String s11 = s1[0];
            final String b11 = s1[1];


            slider_hor.setInteractionListener(new PhasedInteractionListener() {
                // Per-gesture state. ACTION_DOWN resets it, and each ACTION_MOVE counts a step and
                // records the position.
                public int moveCount = 0;
                public int start = 0;
                public int end = 0;
                public boolean failed = false;

                @Override
                public void onInteracted(int position, int from, int to, MotionEvent event) {
                    if (event.getAction() == MotionEvent.ACTION_DOWN) {
                        failed = false;
                        moveCount = 0;
                        start = position;
                    }
                    else if (event.getAction() == MotionEvent.ACTION_MOVE) {
                        moveCount++;
                        end = position;
                    }

                    // The swipe length in positions must exceed a quarter of the screen width; on
                    // a 1080 px wide screen that means more than 270.
                    int swipe = Math.abs(end - start);
                    // a long enough swipe to an end phase counts as a choice
                    if ((to != 0 && to != 2) || moveCount <= 4 || swipe <= displayWidth/4) {
                        if (event.getAction() == MotionEvent.ACTION_UP)
                            slider_hor.setPosition(1);
                        return;
                    }
                    // After a reply has been sent, or after a failed send within the same gesture,
                    // further events are ignored.
                    if (finishing || failed)
                        return;

                    String command;
                    String pressed;
                    if (to == 0) {
                        command = b01;
                        pressed = s01;
                        // Choosing phase 0 records the driver start time, both in workScreen and
                        // in the stored settings.
                        long start_time = System.currentTimeMillis();
                        if (app.workScreen != null) {
                            start_time = app.workScreen.getAcceptedTime(command, start_time);
                            app.workScreen.startDriverTimer(start_time);
                        }
                        app.setPref("timeStartDriver",String.valueOf(start_time));
                        startedByDriver = true;
                    } else if (to == 2) {
                        command = b11;
                        pressed = s11;
                    } else {
                        pressed = "";
                        command = "";
                    }

                    String send = app.getResString(R.string.pressed_button);
                    app.logAction(send, pressed);

                    // When offline, the alert is shown and the activity stays open. failed blocks
                    // retries until the next ACTION_DOWN.
                    if (app.isConnected() == false) {
                        failed = true;
                        app.showAlert(app.getResString(R.string.error),app.getResString(R.string.last_action_failed_the_connection_to_the_server_is_lost), instance);
                        return;
                    }
                    try {
                        // Phase 0 always shows the progress dialog and sends "02:" plus the
                        // command; phase 2 does so only when soundPlayCount is non-zero.
                        if (to != 2 || soundPlayCount != 0) {
                            String waitServer = app.getResString(R.string.expect_a_response_from_the_server);
                            app.showProgress(waitServer, instance);
                            app.sendCommand("02:" + command);
                        }
                    } catch (Exception ex) {
                        app.logError(ex);
                    }

                    NotifyThread thread = app.notifyThread;
                    if (thread != null) {
                        // notify needs the monitor of the thread object, so it must run inside
                        // this synchronized block or it throws IllegalMonitorStateException.
                        synchronized (thread) {
                            app.notifyThread.message = "";
                            app.notifyThread.interrupt();
                            app.notifyThread.notify();
                        }
                    }
                    // From here on, the order window counts as closed and the activity finishes,
                    // whether or not the send succeeded.
                    app.orderWindowOpen = false;
                    finishing = true;
                    finish();
                }

            });
        } catch (Exception e) {
            app.logError(e);
        }
    }

    /**
     * Builds one button per "label:command" entry and places them either in buttonLayout or in a
     * grid. It then starts the countdown on the button whose command matches the time extra. There
     * is no try here, so an entry without ':' throws to the caller in onCreate.
     */
    public final void createButtons(String[] textButtons, String time, int displayWidth, int heightWidth, String razmer)
    {

        int length = textButtons.length;
        selectedButton = null;
        buttons = new Button[length];
        for (int i = 0; i < length; i++) {
            String[] textArray = textButtons[i].split(":");
            String text_b = textArray[0];
            final String btnCommand = textArray[1];
            Button button = new Button(this);
            button.setText(text_b);

            button.setBackgroundResource(R.drawable.button_background);
            button.setTextColor(Color.WHITE);
            int sizeInDP = 60;

            // The minimum height is 60dp converted to pixels; at density 2 that is 120 px.
            int dp = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, sizeInDP,
                    getResources().getDisplayMetrics());

            button.setLayoutParams(new TableLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT, 1.0f));
            button.setMinHeight(dp);


            // The command's part before '=' is looked for in the time extra; "prinyat=5" checks
            // for "prinyat". A later match overwrites an earlier one, so the last matching button
            // is selected.
            if (time.contains(btnCommand.split("=")[0]))
            {
                selectedButton = button;
                selectedLabel = text_b;
            }

            RelativeLayout.LayoutParams txtParams = new RelativeLayout.LayoutParams(
                    RelativeLayout.LayoutParams.WRAP_CONTENT,
                    RelativeLayout.LayoutParams.WRAP_CONTENT);

            int padding = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 2,
                    getResources().getDisplayMetrics());

            // Labels over 20 characters shrink to 13sp when there is more than one button; a
            // single button always uses 20sp.
            if (length > 1 && text_b.length() > 20)
                button.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13);
            else
                button.setTextSize(TypedValue.COMPLEX_UNIT_SP, 20);

            final String text1 = text_b;
            button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v)
                {
                    try {
                        System.out.println(btnCommand);
                        String send = app.getResString(R.string.pressed_button);
                        app.logAction(send, text1);
                        // When offline, only the "ok" command goes ahead. Any other command shows
                        // the alert and returns without closing the window.
                        if (app.isConnected() == false  && btnCommand.equals("ok")==false) {
                            app.showAlert(app.getResString(R.string.error),app.getResString(R.string.last_action_failed_the_connection_to_the_server_is_lost), instance);
                            return;
                        }
                        else {
                            // Commands containing "get" are sent with prefix "05:" and every '&'
                            // turned into ';'; all others are sent with prefix "02:".
                            if (btnCommand.contains("get"))
                                app.sendCommand("05:" + btnCommand.replaceAll("&", ";"));
                            else
                                app.sendCommand("02:" + btnCommand);

                            // Commands that take the order store a start time. If workScreen is
                            // null, the current time is stored unchanged.
                            if (btnCommand.contains("prinyat=") || btnCommand.contains("beru predv") || btnCommand.contains("dau=")) {
                                long start_time = System.currentTimeMillis();
                                if (app.workScreen != null) {
                                    start_time = app.workScreen.getAcceptedTime(btnCommand,start_time);
                                    app.workScreen.startDriverTimer(start_time);
                                }
                                app.setPref("timeStartDriver",String.valueOf(start_time));
                            }
                        }
                    } catch (Exception e) {
                        // A failed send is only logged; the code below still wakes notifyThread
                        // and closes the window.
                        app.logError(e);
                    }

                    NotifyThread thread = app.notifyThread;
                    if (thread != null) {
                        synchronized (thread) {
                            app.notifyThread.message = "";
                            app.notifyThread.interrupt();
                            app.notifyThread.notify();
                        }
                    }

                    app.orderWindowOpen = false;
                    finishing = true;
                    finish();
                }
            });

            buttons[i] = button;
            // With no razmer, buttons go straight into buttonLayout in order; otherwise
            // layoutButtonGrid places them after the loop.
            if (razmer.equals("")) {
                LinearLayout ll = (LinearLayout) findViewById(R.id.buttonLayout);
                ll.addView(button);
                ll.invalidate();
            }

            RelativeLayout relLayout2 = (RelativeLayout) findViewById(R.id.relLayout2);
            relLayout2.setVisibility(View.VISIBLE);
        }


        layoutButtonGrid(razmer, buttons);

        // Runs even when no button matched; in that case selectedButton is null and the ticks do
        // nothing.
        startCountdown(selectedButton, selectedLabel);

    }

    /**
     * Toggles between the full order panel and a collapsed view that shows only the arrow;
     * panelVisible records which one is showing.
     */
    public void arrowOnClick(View view) {
        LinearLayout ll = (LinearLayout)findViewById(R.id.llmain);
        RelativeLayout footerLayout = (RelativeLayout)findViewById(R.id.relLayoutFooter);
        ScrollView ls = (ScrollView)findViewById(R.id.ScrolLayout);
        RelativeLayout rll = (RelativeLayout)findViewById(R.id.arrowLayout);
        if (panelVisible == true) {
            if (ll != null)
                ll.setVisibility(View.GONE);
            rll.setVisibility(View.VISIBLE);
            ls.setVisibility(View.GONE);
            footerLayout.setVisibility(View.GONE);
            panelVisible = false;
        }
        else
        {
            panelVisible = true;
            if (ll != null)
                ll.setVisibility(View.VISIBLE);
            rll.setVisibility(View.GONE);
            footerLayout.setVisibility(View.VISIBLE);
            ls.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Stops the countdown, clears soundPlayCount so a later phase-2 swipe sends nothing, and sets
     * finishing so the slider stops reacting.
     */
    public void resetTimers() {

        if (tickTimer != null)
            tickTimer.cancel();
        if (tickTimer != null)
            timeoutTimer.cancel();
        soundPlayCount = 0;
        finishing = true;
    }

    /**
     * Shrinks the font for long text, starting from the preference size. For example, with a base
     * of 20, 200 characters give 18, 300 give 16 and 600 give 14; under 150 characters the base
     * size is kept.
     */
    public void adjustFontSize(String sText, TextView textTochka) {

        int fontInt =  Integer.valueOf(PreferenceManager.getDefaultSharedPreferences(this).getString(getString(R.string.pref_fontOrderDialog), "20"));
        int len = sText.length();
        if (len  >=150) {
            if (len >= 255 && len <500) {
                fontInt = fontInt - 4;
            } else if (len >= 500) {
                fontInt = fontInt - 6;
            } else {
                fontInt = fontInt - 2;
            }

        }
        // setTextSize with a plain number uses sp units, the same unit fillTextBlock sets
        // explicitly.
        textTochka.setTextSize(fontInt);
    }
    /**
     * Calls Activity's default back handling directly, since this class's own onBackPressed does
     * nothing. This is the only back path that closes the screen.
     */
    public void backOnClick(View view) {
        super.onBackPressed();
    }

    /**
     * The hardware back key is ignored, so the driver must answer through the reply controls.
     */
    @Override
    public void onBackPressed() {
    }

    public void cancelTimers() {
        if (tickTimer != null) tickTimer.cancel();
        if (tickTimer != null) timeoutTimer.cancel();
    }

    /**
     * Called when the server withdraws the order ("ok snyat"): stops the countdown and closes.
     */
    public void close() {
        cancelTimers();
        finish();
    }

    /**
     * Cancels the timers so that no ticks are posted after the activity is gone.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        cancelTimers();

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // The map-type submenu lists the first three entries of app.mapTypeNames, with item ids
        // 111, 222 and 333.
        SubMenu subMenu1 = menu.addSubMenu (app.getResString(R.string.selecting_map));
        subMenu1.add(0, 111, 0, app.mapTypeNames[0]);
        subMenu1.add(0, 222, 0, app.mapTypeNames[1]);
        subMenu1.add(0, 333, 0, app.mapTypeNames[2]);

        return true;
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onResume()
    {
        super.onResume();
        // Re-runs the stored fit 100 ms after every resume, so returning to the screen fits the
        // view again.
        if (mapView != null && zoomRunnable != null)
            mapView.postDelayed(zoomRunnable,100);
    }

 }
