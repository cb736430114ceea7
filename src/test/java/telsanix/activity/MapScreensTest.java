/*
 * Drives the osmdroid map screens under Robolectric against a local web server and a local
 * dispatch socket server, checking both what each screen draws and the protocol lines it sends
 * back. setUp points the app's web server and location lookup base URL at the web server before
 * any screen is built. Tests that need a live dispatch connection go through mainScreenOnline,
 * which opens the main screen, starts a DispatchServer and waits for login. waitFor pumps the main
 * looper between polls so work posted from socket threads reaches the views, and tap fires single
 * taps through the map's current projection. Assertions address overlays by index (1 for order
 * markers and 3 for the route on the map tab), so those positions are part of what the tests
 * check.
 */
package telsanix.activity;

import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Point;
import android.location.Address;
import android.location.Geocoder;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.osmdroid.util.GeoPoint;
import org.osmdroid.views.MapView;
import org.osmdroid.views.overlay.ItemizedIconOverlay;
import org.osmdroid.views.overlay.MapEventsOverlay;
import org.osmdroid.views.overlay.Overlay;
import org.osmdroid.views.overlay.OverlayItem;
import org.osmdroid.views.overlay.Polyline;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.function.BooleanSupplier;

import sidemenu.SidemenuSampleActivity;
import standin.DispatchServer;
import standin.WebServer;
import telsanix.driver.OsmandApplication;
import telsanix.mycityd.R;
import telsanix.spectehnika.MapMyLocationChangeActivityOSM;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The osmdroid map screens: map tab, order info map, "go home" zone, picking an order point. */
@RunWith(RobolectricTestRunner.class)
public class MapScreensTest {
    /**
     * Two addresses, each with coord_x as longitude and coord_y as latitude; the tests tap at
     * GeoPoint(42.87, 74.60) to hit the first one.
     */
    private static final String ADDRESSES = "[{\"coord_x\":74.60,\"coord_y\":42.87,\"side\":0,\"city\":\"Бишкек\",\"street\":\"Ленина\","
            + "\"number\":\"5\",\"entrance\":\"\",\"org_city\":\"\",\"org_name\":\"\",\"org_street\":\"\",\"org_number\":\"\",\"all_name\":\"\"},"
            + "{\"coord_x\":74.62,\"coord_y\":42.89,\"side\":1,\"city\":\"Бишкек\",\"street\":\"Абая\",\"number\":\"10\",\"entrance\":\"\","
            + "\"org_city\":\"\",\"org_name\":\"\",\"org_street\":\"\",\"org_number\":\"\",\"all_name\":\"\"}]";
    /**
     * The route arrives as strings of "[lon,lat]" text; the middle entry is expected back as
     * GeoPoint(42.88, 74.61), so each pair is read longitude first.
     */
    private static final String POINTS = "[\"[74.60,42.87]\",\"[74.61,42.88]\",\"[74.62,42.89]\"]";

    /**
     * One application object is shared by every screen a test builds, so prefs and fields set on
     * it carry into those activities.
     */
    private final OsmandApplication app = (OsmandApplication) RuntimeEnvironment.getApplication();
    private DispatchServer dispatch;
    private WebServer web;

    @Before
    public void setUp() throws Exception {
        // Port 0 lets the server pick a free port; the two vehicle lookups get empty arrays so
        // screens that call them find nothing to draw.
        web = new WebServer(0).reply("/getBortJSON.php", "[]").reply("/getBort.php", "[]");
        app.setPref("web_server", "127.0.0.1:" + web.port());
        app.setPref("yandex_lbs_base_url", "http://127.0.0.1:" + web.port());
        // Runs after both setPref calls, so the settings it applies already carry the server's
        // actual port.
        app.applySettings();
    }

    @After
    public void tearDown() throws Exception {
        // Socket threads are stopped before their server closes; dispatch stays null in tests that
        // never go online, hence the check.
        unnamed.SocketThreadTest.stopAll(app, java.util.Collections.emptyList());
        if (dispatch != null) dispatch.close();
        web.close();
    }

    /**
     * Polls every 20 ms for up to 15 s, idling the main looper on each pass so posted runnables
     * run before the check. A last check after the deadline still counts a condition that turned
     * true during the final sleep; a timeout returns false for the caller's assertTrue to report.
     */
    private static boolean waitFor(BooleanSupplier condition) throws InterruptedException {
        for (long end = System.currentTimeMillis() + 15000; System.currentTimeMillis() < end; Thread.sleep(20)) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) return true;
        }
        return condition.getAsBoolean();
    }

    /** The main screen (which starts and hosts the map screens) and a logged-in dispatch connection. */
    private SidemenuSampleActivity mainScreenOnline() throws Exception {
        // Set before the main screen is created so that it builds the "map" tab the first test
        // reads.
        app.setPref("show_tab_map_orders", "1");
        SidemenuSampleActivity main = Robolectric.buildActivity(SidemenuSampleActivity.class).create().get();
        // The dispatch server and its address are set after the screen exists; connect then logs
        // in, and the wait fails the test if login never completes.
        dispatch = new DispatchServer(0);
        app.setPref("serverjar", "127.0.0.1");
        app.setPref("port", String.valueOf(dispatch.port()));
        app.applySettings();
        app.connect();
        assertTrue("logged in", waitFor(app::isConnected));
        return main;
    }

    private static void tap(Overlay overlay, MapView map, GeoPoint at) {
        // The pixel depends on the zoom and centre the caller set just before, so those must come
        // first.
        Point p = map.getProjection().toPixels(at, null);
        long t = SystemClock.uptimeMillis();
        // item hotspots sit at the bottom centre of the icon: tap just above the point
        MotionEvent e = MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, p.x, p.y - 5, 0);
        // Asserting that the overlay consumed the tap makes a missed marker fail here instead of
        // at a later await timing out.
        assertTrue("tap hits the marker", overlay.onSingleTapConfirmed(e, map));
    }

    @Test
    public void mapTabShowsHeldOrdersAndTakesTheTappedOne() throws Exception {
        SidemenuSampleActivity main = mainScreenOnline();
        // Reuses the intent the main screen's tab would start, so the map screen gets the same
        // extras as in the app.
        Intent tab = shadowOf(shadowOf(main.tabHost).getSpecByTag("map")).getContentAsIntent();
        MapInfoListOrderActivityOSM map = Robolectric.buildActivity(MapInfoListOrderActivityOSM.class, tab).setup().get();

        // Order 502 has zero coordinates; the assertions below expect it to be neither drawn nor
        // kept in listOrders, leaving one marker and one entry.
        dispatch.send("list_orders:[{\"command\":\"new\",\"id_order\":\"501\",\"firma\":\"7\",\"addresses\":" + ADDRESSES + "},"
                + "{\"command\":\"new\",\"id_order\":\"502\",\"firma\":\"7\",\"addresses\":[{\"coord_x\":\"0\",\"coord_y\":\"0\"}]}]");
        assertTrue("the held order becomes a marker", waitFor(() -> map.mapView.getOverlays().get(1) instanceof ItemizedIconOverlay
                && ((ItemizedIconOverlay<?>) map.mapView.getOverlays().get(1)).size() == 1));
        assertEquals(1, app.listOrders.size());

        map.mapView.getController().setZoom(15.0);
        map.mapView.getController().setCenter(new GeoPoint(42.87, 74.60));
        tap(map.mapView.getOverlays().get(1), map.mapView, new GeoPoint(42.87, 74.60));
        // Tapping the marker asks for the order's details as get_info_order2:<order>:<firma>.
        assertEquals("get_info_order2:501:7", dispatch.await("get_info_order2:", 15000));

        // Here addresses, points and options are JSON text quoted inside the reply, not nested
        // arrays, so the screen must parse them a second time.
        dispatch.send("info_order2:{\"order_id\":\"501\",\"firma\":\"7\",\"tariff\":\"300\",\"order_length\":\"5 км\",\"options\":\"[\\\"Кондиционер\\\"]\","
                + "\"addresses\":" + JSONObject.quote(ADDRESSES) + ",\"points\":" + JSONObject.quote(POINTS) + "}");
        TextView price = map.findViewById(R.id.price);
        assertTrue("the order's details are shown", waitFor(() -> price.getText().toString().contains("300")));
        String description = ((TextView) map.findViewById(R.id.info_order_description)).getText().toString();
        assertTrue(description, description.contains("\u278a Бишкек, Ленина, 5") && description.contains("\u278b Бишкек, Абая, 10"));
        assertTrue(description, description.contains("\u2705Кондиционер"));
        // With the details shown, overlay 1 holds one marker per address and overlay 3 a polyline
        // through the three route points.
        assertEquals(2, ((ItemizedIconOverlay<?>) map.mapView.getOverlays().get(1)).size());
        assertEquals(3, ((Polyline) map.mapView.getOverlays().get(3)).getActualPoints().size());

        LinearLayout buttons = map.findViewById(R.id.buttonLayout);
        assertEquals(app.getResString(R.string.take_the_order), ((Button) buttons.getChildAt(0)).getText().toString());
        // The take button sends 05:get;<order>;<firma>;<tariff>, then the screen returns to the
        // list and empties the route polyline.
        buttons.getChildAt(0).performClick();
        assertEquals("05:get;501;7;300", dispatch.await("05:", 15000));
        assertFalse("back to the list", map.orderInfoShown);
        assertEquals(0, ((Polyline) map.mapView.getOverlays().get(3)).getActualPoints().size());
    }

    /** The slider takes each order it is shown for, with the take button's command, with no work screen created. */
    @Test
    public void mapTabSliderTakesEachShownOrder() throws Exception {
        mainScreenOnline();
        // Committed before the activity is built, so the screen starts in slider mode rather than
        // with a take button.
        android.preference.PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putString("pref_beru", app.getResString(R.string.slider)).commit();
        MapInfoListOrderActivityOSM map = Robolectric.buildActivity(MapInfoListOrderActivityOSM.class).setup().get();
        android.view.View slider = map.findViewById(R.id.psb_hor);
        // The second pass succeeds only if the slider is shown and draggable again after the first
        // take.
        for (String id : new String[]{"501", "502"}) {
            dispatch.send("info_order2:{\"order_id\":\"" + id + "\",\"firma\":\"7\",\"tariff\":\"300\",\"addresses\":"
                    + JSONObject.quote(ADDRESSES) + "}");
            assertTrue("the slider is shown", waitFor(slider::isShown));
            long t = SystemClock.uptimeMillis();
            // The drag starts at the right edge and moves left in sixths down to 0; for a width of
            // 600, x is 599 and the moves go 500, 400, ... 0.
            int x = slider.getWidth() - 1;
            slider.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, 5, 0));
            for (int i = 1; i <= 6; i++)
                slider.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_MOVE, x - x * i / 6, 5, 0));
            assertEquals("05:get;" + id + ";7;300", dispatch.await("05:get", 15000));
        }
    }

    /** With show_square=1 only a driver in the "ready" status may look at an order on the map. */
    @Test
    public void mapTabOrderNeedsReadyStatusWhenSquaresAreShown() throws Exception {
        // The order is placed in listOrders before the screen is built, so it is drawn at creation
        // with no server; here addresses are stored as a string.
        app.setPref("show_square", "1");
        app.listOrders.put("501", new JSONObject().put("command", "new").put("id_order", "501").put("firma", "7")
                .put("addresses", ADDRESSES).put("dt_pre_order", ""));
        MapInfoListOrderActivityOSM map = Robolectric.buildActivity(MapInfoListOrderActivityOSM.class).setup().get();
        Overlay orders = map.mapView.getOverlays().get(1);
        assertEquals(1, ((ItemizedIconOverlay<?>) orders).size());
        map.mapView.getController().setZoom(15.0);
        map.mapView.getController().setCenter(new GeoPoint(42.87, 74.60));

        // The two taps differ only in the status text, so the refusal depends on that text alone.
        app.currentStatus = "Занят:FF0000:1";
        tap(orders, map.mapView, new GeoPoint(42.87, 74.60));
        assertFalse("busy driver is refused", map.orderInfoShown);

        app.currentStatus = "Готов:00FF00:1";
        tap(orders, map.mapView, new GeoPoint(42.87, 74.60));
        assertTrue("ready driver asks for the order", map.orderInfoShown);
    }

    @Test
    public void orderInfoMapShowsAddressesAndRoute() {
        // The screen takes everything from the info_order_json extra and needs no connection.
        Intent intent = new Intent(app, InfoOrderActivityOSM.class).putExtra("info_order_json",
                "{\"tariff\":\"250\",\"order_length\":\"4 км\",\"options\":\"[\\\"Багаж\\\"]\",\"balance\":\"40\","
                        + "\"addresses\":" + JSONObject.quote(ADDRESSES) + ",\"points\":" + JSONObject.quote(POINTS) + "}");
        InfoOrderActivityOSM info = Robolectric.buildActivity(InfoOrderActivityOSM.class, intent).setup().get();

        // The expected texts keep their trailing separators, ", " after the first point and ","
        // after the second, so those are part of the format.
        assertEquals("\u278a Бишкек, Ленина, 5, ", ((TextView) info.findViewById(R.id.tochka1)).getText().toString());
        assertEquals("\u278b Бишкек, Абая, 10,", ((TextView) info.findViewById(R.id.tochka2)).getText().toString());
        assertEquals("\u2705Багаж\n", ((TextView) info.findViewById(R.id.info_order_description)).getText().toString());
        assertTrue(((TextView) info.findViewById(R.id.bonus_info)).getText().toString().endsWith("40"));
        assertTrue(((TextView) info.findViewById(R.id.price)).getText().toString().endsWith("250"));

        ItemizedIconOverlay<?> markers = (ItemizedIconOverlay<?>) info.mapView.getOverlays().get(0);
        assertEquals("pickup and finish markers (no car without a fix)", 2, markers.size());
        Polyline route = null;
        // The route is found by type, and the last polyline in the overlay list is kept.
        for (Overlay o : info.mapView.getOverlays()) if (o instanceof Polyline) route = (Polyline) o;
        assertNotNull(route);
        assertEquals(new GeoPoint(42.88, 74.61), route.getActualPoints().get(1));

        // Fitting the view to the markers runs after a delay, so the looper is advanced 200 ms
        // first. The expected centre is the midpoint of the two addresses: (42.87 + 42.89) / 2 =
        // 42.88 and (74.60 + 74.62) / 2 = 74.61.
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(200));
        GeoPoint centre = (GeoPoint) info.mapView.getMapCenter();
        assertEquals("fitted to the markers", 42.88, centre.getLatitude(), 0.01);
        assertEquals(74.61, centre.getLongitude(), 0.01);
    }

    /** info_order3: the order on its own map screen; addresses without entrance or org keys. */
    @Test(timeout = 60000)
    public void orderMapFitsRouteAndShowsShortAddresses() {
        // These addresses lack the entrance and org keys, and the description must still be built
        // from city, street and number.
        String addresses = "[{\"coord_x\":74.60,\"coord_y\":42.87,\"side\":0,\"city\":\"Бишкек\",\"street\":\"Ленина\",\"number\":\"5\"},"
                + "{\"coord_x\":74.62,\"coord_y\":42.89,\"side\":1,\"city\":\"Бишкек\",\"street\":\"Абая\",\"number\":\"10\"}]";
        Intent intent = new Intent(app, MapInfoListOrderActivityOSM2.class).putExtra("info_order_json", "{\"order_id\":\"501\",\"firma\":\"7\","
                + "\"tariff\":\"300\",\"options\":\"[]\",\"addresses\":" + JSONObject.quote(addresses) + ",\"points\":" + JSONObject.quote(POINTS) + "}");
        MapInfoListOrderActivityOSM2 map = Robolectric.buildActivity(MapInfoListOrderActivityOSM2.class, intent).setup().get();
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(200));
        // A zoom above 10 is the only sign checked that the view was fitted to the route.
        assertTrue("fitted to the route", map.mapView.getZoomLevelDouble() > 10);
        String description = ((TextView) map.findViewById(R.id.info_order_description)).getText().toString();
        assertTrue(description, description.contains("\u278a Бишкек, Ленина, 5") && description.contains("\u278b Бишкек, Абая, 10"));
    }

    @Test
    public void goHomeZoneFromServerIsRedrawnAndSent() throws Exception {
        SidemenuSampleActivity main = mainScreenOnline();
        dispatch.send("pol_hochu_domoi:[{\"f1\":74.5,\"f2\":42.8},{\"f1\":74.7,\"f2\":42.8},{\"f1\":74.6,\"f2\":42.9}]");
        Intent[] started = new Intent[1];
        // Started intents are drained until one for goHomeActivity turns up, since the main screen
        // may start other activities first.
        assertTrue("the go-home screen is opened", waitFor(() -> {
            Intent next = shadowOf(main).getNextStartedActivity();
            if (next != null && next.getComponent() != null && goHomeActivity.class.getName().equals(next.getComponent().getClassName())) started[0] = next;
            return started[0] != null;
        }));
        // Built from the captured intent, so the screen shows the zone the server sent: three
        // vertices.
        goHomeActivity home = Robolectric.buildActivity(goHomeActivity.class, started[0]).setup().get();
        assertNotNull("the server's zone is shown", home.polygonOverlay);
        assertEquals(3, home.points.size());

        // Edit, then draw a new zone with the finger
        home.onClickEdit(null);
        MapView map = home.mapView;
        long t = SystemClock.uptimeMillis();
        // DOWN, two MOVEs and UP, 10 ms apart; each event adds a vertex, so the drawn zone
        // replaces the server's three with four.
        int[][] path = {{50, 50}, {200, 60}, {150, 200}, {60, 180}};
        for (int i = 0; i < path.length; i++) {
            int action = i == 0 ? MotionEvent.ACTION_DOWN : i == path.length - 1 ? MotionEvent.ACTION_UP : MotionEvent.ACTION_MOVE;
            map.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 10, action, path[i][0], path[i][1], 0));
        }
        assertEquals("the drawn zone", 4, home.points.size());

        // OK sends 05;hochu_domoi_pol= followed by the vertices as parenthesised pairs joined by
        // "),(", so the split count equals the polygon's point count.
        home.buttonOkOnClick(null);
        String sent = dispatch.await("05;hochu_domoi_pol=", 15000);
        assertNotNull(sent);
        assertEquals(sent, home.polygonOverlay.getActualPoints().size(), sent.split("\\),\\(").length);
        assertTrue(home.isFinishing());

        // the zone just sent is what the screen shows when opened again
        JSONArray saved = new JSONArray(app.getSetting("go_home_pol"));
        assertEquals(home.polygonOverlay.getActualPoints().size(), saved.length());
        goHomeActivity again = Robolectric.buildActivity(goHomeActivity.class).setup().get();
        assertNotNull(again.polygonOverlay);
        assertEquals(saved.length(), again.points.size());
    }

    @Test
    public void goHomeOkNeedsConnectionAndZone() {
        // With no stored zone and no connection, OK must show the refusal dialog and leave the
        // screen open.
        app.setPref("go_home_pol", "");
        goHomeActivity home = Robolectric.buildActivity(goHomeActivity.class).setup().get();
        home.buttonOkOnClick(null);
        shadowOf(Looper.getMainLooper()).idle();
        String refusal = app.getResString(R.string.first_establish_a_connection_with_the_server);
        assertTrue(refusal, org.robolectric.shadows.ShadowDialog.getShownDialogs().stream().anyMatch(d -> d instanceof AlertDialog
                && refusal.equals(String.valueOf(shadowOf((AlertDialog) d).getMessage()))));
        assertFalse(home.isFinishing());
        // Child 1 of textLayout is the edit control; clicking it shows the row with OK and turns
        // drawing on.
        home.textLayout.getChildAt(1).performClick();   // Edit: the drawing row with OK shows
        assertEquals(android.view.View.VISIBLE, home.statusLayout.getVisibility());
        assertTrue(home.drawOverlay.drawingEnabled);
    }

    /** The device geocoder's answer for the picked point. */
    @Implements(Geocoder.class)
    public static class FixedGeocoder {
        /**
         * Ignores the coordinates and max and always returns one address, so the picked point's
         * text comes out as "Бишкек, Ленина, 5".
         */
        @Implementation
        protected List<Address> getFromLocation(double lat, double lon, int max) {
            Address a = new Address(Locale.getDefault());
            a.setLocality("Бишкек");
            a.setThoroughfare("Ленина");
            a.setSubThoroughfare("5");
            return Collections.singletonList(a);
        }
    }

    @Test
    @Config(shadows = FixedGeocoder.class)
    public void pickingAPointStoresTheAddressPoint() throws Exception {
        // tochka1 is cleared first, so the stored point checked later can only come from this
        // pick.
        app.saveJson("tochka1", new JSONObject());
        Intent intent = new Intent(app, MapMyLocationChangeActivityOSM.class).putExtra("hu", "1");
        org.robolectric.android.controller.ActivityController<MapMyLocationChangeActivityOSM> screen =
                Robolectric.buildActivity(MapMyLocationChangeActivityOSM.class, intent).setup();
        MapMyLocationChangeActivityOSM pick = screen.get();
        // The order button stays disabled until an address has been resolved.
        assertFalse(pick.orderButton.isEnabled());

        MapView map = pick.mapView;
        map.getController().setCenter(new GeoPoint(42.87, 74.60));
        Point p = map.getProjection().toPixels(new GeoPoint(42.87, 74.60), null);
        // A long press on overlay 0 at the projected pixel of the centre picks that point; the
        // address lookup then runs asynchronously.
        long t = SystemClock.uptimeMillis();
        ((MapEventsOverlay) map.getOverlays().get(0)).onLongPress(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, p.x, p.y, 0), map);

        assertTrue("the address comes back", waitFor(() -> pick.orderButton.isEnabled()));
        assertEquals("Бишкек, Ленина, 5", pick.addressEditText.getText().toString());
        JSONObject point = app.getJson("tochka1");
        // street and textpoint are stored URL-encoded, and textpoint holds "(lon,lat)", so the
        // brackets are stripped before the split.
        assertEquals("Ленина", java.net.URLDecoder.decode(point.getString("street"), "UTF-8"));
        String textpoint = java.net.URLDecoder.decode(point.getString("textpoint"), "UTF-8");
        String[] lonLat = textpoint.replace("(", "").replace(")", "").split(",");
        assertEquals(74.60, Double.parseDouble(lonLat[0]), 0.001);
        assertEquals(42.87, Double.parseDouble(lonLat[1]), 0.001);
        assertEquals(1, ((ItemizedIconOverlay<?>) map.getOverlays().get(2)).size());

        // Ready finishes the screen and leaves the stored point exactly as the pick saved it.
        pick.buttonReadyOnClick(null);
        assertTrue(pick.isFinishing());
        assertEquals(point.toString(), app.getJson("tochka1").toString());
        screen.pause().stop().destroy(); // as the finish does: its polling timer stops
    }
}
