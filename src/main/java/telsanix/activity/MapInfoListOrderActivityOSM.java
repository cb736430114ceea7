/*
 * Shows delivery orders on an osmdroid map and lets the driver open one order and take or decline
 * it. onCreate stacks a location overlay, an address overlay and an order-marker overlay in
 * overlay slots 0, 1 and 2. loadOrderMarkers fills slot 1 with one pin per order in
 * app.listOrders; tapping a pin asks the server for details. showOrderInfo later renders those
 * details as numbered address markers, a description panel and either buttons or a slider. A
 * choice sends a command through app, wakes app.notifyThread and resets the view through
 * clearOrderView. orderInfoShown and finishOnExit carry the current mode between these methods.
 */
package telsanix.activity;

import android.app.Activity;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.os.Bundle;
import android.os.Handler;
import android.os.StrictMode;
import android.preference.PreferenceManager;
import android.text.method.ScrollingMovementMethod;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TableLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONObject;
import org.osmdroid.api.IMapController;
import org.osmdroid.util.GeoPoint;
import org.osmdroid.views.MapController;
import org.osmdroid.views.MapView;
import org.osmdroid.views.overlay.ItemizedIconOverlay;
import org.osmdroid.views.overlay.OverlayItem;
import org.osmdroid.views.overlay.Polyline;
import org.osmdroid.views.overlay.mylocation.GpsMyLocationProvider;
import org.osmdroid.views.overlay.mylocation.MyLocationNewOverlay;

import phasedseekbar.PhasedInteractionListener;
import phasedseekbar.PhasedSeekBar;
import phasedseekbar.SimplePhasedAdapter;

import unnamed.NotifyThread;

import telsanix.driver.AdditionService;
import telsanix.driver.OsmandApplication;
import telsanix.mycityd.R;

/**
 * Single-screen activity that switches between an overview of all orders and the detail view of
 * one order, keeping that mode in orderInfoShown.
 */
public class MapInfoListOrderActivityOSM extends Activity {
    /**
     * Set to the running activity in onCreate; the button and slider handlers pass it to
     * app.showAlert as the owner of error dialogs.
     */
    public static MapInfoListOrderActivityOSM instance;
    /**
     * Checked first by centerOnLocation before it falls back to app.getLastLocation(); onDestroy
     * clears it.
     */
    public Location lastLocation = null;
    public ImageButton centerButton;
    public ImageButton mapModeButton;
    /**
     * Resource text that app.currentStatus, lowercased, must contain before an order pin may be
     * opened while the show_square parameter is 1.
     */
    public String gotovKey;
    /**
     * True while one order's details are on screen; reloadOrdersIfIdle and onResume skip
     * rebuilding the overview and re-centering while it is set.
     */
    public boolean orderInfoShown = false;
    /**
     * Rebuilds the numbered route markers of one order from three parallel lists: points, titles
     * and a pre-order flag of which only index 0 is read. Index 0 gets the pass or pass_pre icon
     * depending on that flag, the last index gets a finish flag, and the rest get plain markers.
     * Three points give pass, marker, finish flag; a single point gets only the pass icon. Any
     * exception is printed and the map keeps its prior state.
     */
    public void showAddressMarkers(ArrayList<? extends GeoPoint> addrGeoPoints, ArrayList<String> adrStrArr, ArrayList<Boolean> preDate) {
        try {
            // Empties the list the address overlay was built over before items are added through
            // the overlay, so earlier orders do not leave markers behind.
            addressMarkers.clear();

            float density = getResources().getDisplayMetrics().density;
            int i = 0;
            Drawable passDrawable;
            // Satellite and hybrid map types use the white icon variants; every other type uses
            // the black ones. The value is uppercased first, so a lowercase setting matches too.
            String mapMode = app.getSetting("mapType").toUpperCase();
            for (GeoPoint geoPoint : addrGeoPoints) {

                OverlayItem addrMar = new OverlayItem(adrStrArr.get(i), "", geoPoint);
                // adrStrArr and preDate must be at least as long as the lists they are read
                // against; a shorter list throws into the outer catch and no markers are shown.
                if (i == 0) {
                    if (preDate.get(i)) {
                        passDrawable = getResources().getDrawable(R.drawable.pass_pre);
                    } else {
                        passDrawable = getResources().getDrawable(R.drawable.pass);
                    }


                }

                else {
                    if (mapMode.equals("GOOGLE-SAT") || mapMode.equals("GOOGLE-HYBRID")) {
                        passDrawable = getResources().getDrawable(R.drawable.marker_white);
                    } else {
                        passDrawable = getResources().getDrawable(R.drawable.marker_black);
                    }

                }
                // The finish flag overrides the marker picked above only for the last point, and
                // never for index 0, so a one-point route keeps its pass icon.
                if (i!=0) {
                    if (i==addrGeoPoints.size()-1) {
                        if (mapMode.equals("GOOGLE-SAT") || mapMode.equals("GOOGLE-HYBRID")) {
                            passDrawable = getResources().getDrawable(R.drawable.finish_flag_white);
                        } else {
                            passDrawable = getResources().getDrawable(R.drawable.finish_flag);
                        }
                    }
                }
                addrMar.setMarker(passDrawable);
                addressOverlay.addItem(addrMar);
                i++;
            }
            // Slot 1 may hold the order-pin overlay after loadOrderMarkers, so it is set back to
            // the address overlay here; set needs the list to already have at least two overlays.
            mapView.getOverlays().set(1, addressOverlay);

            mapView.invalidate();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * One marker is built per entry of app.listOrders, placed at that order's first address.
     * Entries whose coord_y is empty, "0" or "0.0" are skipped. A malformed entry is caught on its
     * own, so the other entries still get markers.
     */
    public void loadOrderMarkers() {
        Drawable passDrawable;
        String id_order;
        try {
            // Both marker lists are emptied and the detail panel and its hide arrow are hidden,
            // switching the screen back to the overview.
            orderMarkers.clear();
            addressMarkers.clear();
            descriptionLayout.setVisibility(View.GONE);
            RelativeLayout arrowLayoutHide = findViewById(R.id.arrowLayoutHide);
            arrowLayoutHide.setVisibility(View.GONE);
            // The counter starts at zero and is raised after each accepted order, so it ends at
            // the number of pins shown.
            app.orderCounter.setCount(0);

            for (Map.Entry<String, JSONObject> entry : app.listOrders.entrySet()) {
                try {
                    JSONObject mess = entry.getValue();
                    String command = "command:" + mess.getString("command");
                    JSONArray addrI = new JSONArray(mess.getString("addresses"));
                    JSONObject adr0 = addrI.getJSONObject(0);
                    String coord_x = adr0.getString("coord_x");
                    String coord_y = adr0.getString("coord_y");
                    id_order = mess.getString("id_order");
                    String firma = mess.getString("firma");
                    String id_order_str = "id_order:" + id_order;
                    String dt_pre_order = "";
                    try {
                        dt_pre_order = mess.getString("dt_pre_order");
                    }
                    catch (Exception ignored) {}
                    // A first address with a coord_y of "", "0" or "0.0" is treated as having no
                    // position. Other values go to Double.parseDouble, and one that does not parse
                    // drops only this entry.
                    if (!coord_y.equals("") && !coord_y.equals("0") && !coord_y.equals("0.0")) {
                        double lat = Double.parseDouble(coord_y);
                        double mLon = Double.parseDouble(coord_x);
                        GeoPoint cc = new GeoPoint(lat, mLon);

                        if (dt_pre_order == null || dt_pre_order.equals("")) {
                            passDrawable = getResources().getDrawable(R.drawable.pass);
                        } else {
                            passDrawable = getResources().getDrawable(R.drawable.pass_pre);
                        }
                        // The title holds the firma value and the snippet holds the order id; the
                        // tap handler below reads them in that layout.
                        OverlayItem m = new OverlayItem(firma, id_order, cc);
                        m.setMarker(passDrawable);
                        orderMarkers.add(m);
                        String add = "add " + id_order_str;
                        // Recounted inside the loop, so a later entry that fails does not lower a
                        // count already set.
                        app.orderCounter.setCount(orderMarkers.size());
                    }

                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            // With no valid orders, slot 1 keeps whatever overlay it already held.
            if (orderMarkers.size() > 0) {
                ItemizedIconOverlay<OverlayItem> markerOverlay = new ItemizedIconOverlay<>(getApplicationContext(), orderMarkers, new ItemizedIconOverlay.OnItemGestureListener<OverlayItem>() {
                    @Override public boolean onItemSingleTapUp(final int index, final OverlayItem item) {
                        // Despite the local names, the title here is the firma text and the
                        // snippet is the order id, so the request becomes "get_info_order2:" +
                        // order id + ":" + firma.
                        String id_order = item.getTitle();
                        String id_order_str = item.getSnippet();
                        // When the show_square parameter is 1, pins open only while the driver's
                        // status contains gotovKey; otherwise an alert is shown and the tap is
                        // consumed.
                        if (app.getIntParam("show_square") == 1) {
                            if (!app.currentStatus.toLowerCase().contains(gotovKey)) {
                                String att = app.getResString(R.string.attention);
                                String posle = app.getResString(R.string.to_view_orders_you_have_placed_in_the_status_ready);
                                app.showAlert(att, posle, app.currentActivity);
                                return true;
                            }
                        }

                        // Marks detail mode before the request, and finishOnExit false keeps the
                        // activity open after the driver acts on this order.
                        orderInfoShown = true;
                        finishOnExit = false;
                        String dai = app.getResString(R.string.expect_a_response_from_the_server);
                        app.showProgress(dai, MapInfoListOrderActivityOSM.this);
                        // The reply is not handled here; a progress dialog stays up until
                        // showOrderInfo runs and calls app.hideProgress().
                        app.sendCommand("get_info_order2:" + id_order_str + ":" + id_order);
                        return true;
                    }
                    @Override
                    public boolean onItemLongPress(final int index, final OverlayItem item) {
                        return false;
                    }
                });
                // The new pin overlay replaces slot 1, taking the place of the address overlay
                // until showAddressMarkers puts it back.
                mapView.getOverlays().set(1, markerOverlay);
                mapView.invalidate();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    /**
     * Each menu item's id is its index in mapHelper.mapTypeNames, as set in onCreateContextMenu.
     * Picking the third entry (id 2) stores mapTypeNames[2] as mapType and reloads the tile source
     * from it.
     */
    @Override
    public boolean onContextItemSelected(final MenuItem item) {

        int id = item.getItemId();
        app.setPref("mapType", app.mapHelper.mapTypeNames[id]);
        mapView.setTileSource(app.mapHelper.getTileSource());
        mapView.postInvalidate();
        return true;
    }

    /**
     * Lists every map type name as a menu item whose id equals its array index, which
     * onContextItemSelected relies on.
     */
    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {

        menu.setHeaderTitle(app.getResString(R.string.selecting_map));

        String[] menuItems = app.mapHelper.mapTypeNames;
        for (int i = 0; i < menuItems.length; i++) {
            menu.add(Menu.NONE, i, Menu.NONE, menuItems[i]);
        }
    }

    /**
     * Builds the map and its overlays in a fixed order, and opens an order at once when the
     * launching intent carries its JSON.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        elapsedSeconds = 0;
        // Landscape and portrait use different layouts, but both must supply the views looked up
        // below, or findViewById returns null and the later calls throw.
        int currentOrientation = getResources().getConfiguration().orientation;
        if (currentOrientation == Configuration.ORIENTATION_LANDSCAPE) {
            setContentView(R.layout.car_map_activity_horizontal);
        } else {
            setContentView(R.layout.car_map_activity2);
        }
        instance = this;
        app = (OsmandApplication)getApplication();
        gotovKey = app.getResString(R.string.key_gotov);

        // Replaces the VM policy with one built without any detection enabled.
        StrictMode.setVmPolicy(new StrictMode.VmPolicy.Builder().build());

        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
        // The font preference is stored as text and parsed with Integer.valueOf; a non-numeric
        // value throws and stops onCreate. It defaults to "20".
        fontSize = Integer.valueOf(preferences.getString(getString(R.string.pref_fontOrderDialog), "20"));

        String orderJsonStr = getIntent().getStringExtra("info_order_json");
        LinearLayout headerLayout = findViewById(R.id.headerLayout);
        headerLayout.setVisibility(View.GONE);
        // Sets the user agent osmdroid sends with tile requests.
        org.osmdroid.config.Configuration.getInstance().setUserAgentValue("telsanix.mycityd");
        mapView = findViewById(R.id.mapview);
        mapView.setUseDataConnection(true);
        // явно задаем маштабные кнопки
        mapView.setBuiltInZoomControls(false);

        //включаем мультитач
        mapView.setMultiTouchControls(true);

        // Tiles are scaled to screen density rather than drawn at raw pixel size.
        mapView.setTilesScaledToDpi(true);

        mapView.setTileSource(app.mapHelper.getTileSource());
        descriptionLayout = findViewById(R.id.relLayout2);
        descriptionLayout.setVisibility(View.GONE);
        centerButton = findViewById(R.id.ic_center_map);
        mapModeButton = findViewById(R.id.ic_menu_mapmode);
        centerButton.setVisibility(View.VISIBLE);
        mapModeButton.setVisibility(View.VISIBLE);
        centerButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Log.i("TAG", "centerMap clicked ");
                // Centers on app.getLastLocation() without changing zoom; when no fix exists the
                // tap does nothing.
                Location location = app.getLastLocation();
                if (location != null) {
                    Log.i("TAG", "centerMap2 clicked ");
                    final GeoPoint yourLocation = new GeoPoint(location.getLatitude(), location.getLongitude());
                    final MapController mapViewController = (MapController) mapView.getController();
                    mapViewController.setCenter(yourLocation);
                    mapView.postInvalidate();
                }
            }
        });
        // The map-mode button opens the map type context menu on a normal tap, not only on a long
        // press.
        mapModeButton.setOnCreateContextMenuListener(this);
        registerForContextMenu(mapModeButton);
        mapModeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Log.i("TAG", "ic_menu_mapmode clicked ");
                v.showContextMenu();
            }
        });
        // The location overlay is always created (through the service when it runs, else through
        // this activity), so it holds slot 0. showOrderInfo, clearOrderView, onPause and onResume
        // use locationOverlay without a null check.
        AdditionService service = app.additionService;
        {
            GpsMyLocationProvider provider = new GpsMyLocationProvider(service != null ? service : this);
            locationOverlay = new MyLocationNewOverlay(provider, this.mapView);
            BitmapDrawable drawable = (BitmapDrawable) this.mapView.getContext().getResources().getDrawable(R.drawable.twotone_navigation_black_48);
            Bitmap bm = drawable.getBitmap();
            locationOverlay.setDirectionArrow(bm, bm);
            locationOverlay.setDirectionIcon(bm);
            this.mapView.getOverlays().add(locationOverlay);
        }
        // Tapping an address marker shows its title, the numbered address text, as a short toast;
        // blank titles show nothing.
        addressOverlay = new ItemizedIconOverlay<>(getApplicationContext(), addressMarkers, new ItemizedIconOverlay.OnItemGestureListener<OverlayItem>() {
            @Override
            public boolean onItemSingleTapUp(final int index, final OverlayItem item) {
                String address = item.getTitle();
                if (!address.equals(""))
                    Toast.makeText(getApplicationContext(), address, Toast.LENGTH_SHORT).show();
                return true;
            }
            @Override
            public boolean onItemLongPress(final int index, final OverlayItem item) {
                return false;
            }
        });
        // Inserted at slot 1 after the location overlay, which is the slot showAddressMarkers and
        // loadOrderMarkers replace later.
        mapView.getOverlays().add(1, addressOverlay);


        // An initially empty order overlay at slot 2. It only toasts titles, unlike the overlay
        // loadOrderMarkers puts into slot 1.
        ItemizedIconOverlay<OverlayItem> markerOverlay = new ItemizedIconOverlay<>(getApplicationContext(), orderMarkers, new ItemizedIconOverlay.OnItemGestureListener<OverlayItem>() {
            @Override public boolean onItemSingleTapUp(final int index, final OverlayItem item) {
                String address = item.getTitle();
                if (!address.equals(""))
                    Toast.makeText(getApplicationContext(), address, Toast.LENGTH_SHORT).show();
                return true;
            }
            @Override
            public boolean onItemLongPress(final int index, final OverlayItem item) {
                return false;
            }
        });
        // After this, slots 0 to 2 hold location, address and order overlays; clearOrderView later
        // writes to slot 3, which must exist by then.
        mapView.getOverlays().add(2, markerOverlay);

        // An order passed in the intent opens in detail mode with finishOnExit true, so taking or
        // declining it closes the activity.
        if (orderJsonStr != null && !orderJsonStr.equals("")) {
            TextView t = findViewById(R.id.headerTextView);
            t.setText(app.getResString(R.string.info_about_order));
            headerLayout.setVisibility(View.VISIBLE);
            orderInfoShown = true;
            finishOnExit = true;
            showOrderInfo(orderJsonStr);
        }
    }
    /**
     * Fits the map to a route's points. One point zooms to level 15 and centers on it, no points
     * changes nothing, and otherwise the map zooms to the bounding box and then one level further
     * out.
     */
    public final void zoomRouteFor(Polyline route){
        List geoPoints = route.getActualPoints();
        int size = geoPoints.size();

        // A single point has no span to fit, so a fixed zoom of 15 is used.
        if (size == 1) {
            String z = "setZoomSpan:" + mapView.getZoomLevelDouble();
            ((MapController) mapView.getController()).zoomTo(15.0);
            IMapController controller = mapView.getController();
            GeoPoint firstPoint = (GeoPoint) geoPoints.get(0);
            ((MapController) controller).setCenter(firstPoint);
            return;
        } else if (size == 0) {
            return;
        }

        // Bounds start at the opposite extremes so the first point sets all four.
        double minLat = Double.MAX_VALUE;
        double maxLat = -Double.MAX_VALUE;
        double minLon = Double.MAX_VALUE;
        double maxLon = -Double.MAX_VALUE;
        // Every route point must be a GeoPoint for these casts to succeed.
        for (int i = 0; i < size; i++) {
            double lat = ((GeoPoint) geoPoints.get(i)).getLatitude();
            double lon = ((GeoPoint) geoPoints.get(i)).getLongitude();

            maxLat = java.lang.Math.max(lat, maxLat);
            minLat = java.lang.Math.min(lat, minLat);
            maxLon = java.lang.Math.max(lon, maxLon);
            minLon = java.lang.Math.min(lon, minLon);
        }
        double spanLat = Math.abs(maxLat - minLat);
        double spanLon = Math.abs(maxLon - minLon);

        // zoomToSpan needs a nonzero span on both axes. Points (lat 10, lon 20) and (lat 12, lon
        // 26) give spans 2 and 6 and a center of (11, 23).
        if ((spanLat != 0) && (spanLon != 0)) {
            ((MapController) mapView.getController()).zoomToSpan(spanLat, spanLon);

            IMapController controller = mapView.getController();
            GeoPoint center = new GeoPoint((maxLat + minLat) / 2, (maxLon + minLon) / 2);
            ((MapController) controller).setCenter(center);

            String z = "ZoomLevel2:" + mapView.getZoomLevelDouble();
            // Backs off one level for margin and caps the result at 18: a fitted zoom of 19.4
            // becomes 18.4, then 18.
            double mapZoom = mapView.getZoomLevelDouble() - 1.0;
            if (mapZoom > 18) mapZoom = 18;
            ((MapController) mapView.getController()).zoomTo(mapZoom);
            z = "ZoomLevel3:" + mapView.getZoomLevelDouble();

        } else {
            IMapController controller = mapView.getController();
            // When all points share a latitude or a longitude, the current zoom is only reduced by
            // one and the map centers on the midpoint of the box.
            double mapZoom = mapView.getZoomLevelDouble() - 1.0;
            ((MapController) controller).zoomTo(mapZoom);
            controller = mapView.getController();
            GeoPoint center = new GeoPoint((maxLat + minLat) / 2, (maxLon + minLon) / 2);
            ((MapController) controller).setCenter(center);
        }
    }
    /**
     * Renders one order from the server's JSON. It builds markers and a fallback polyline from the
     * addresses, fills the description, price and distance views, shows either a slider or
     * buttons, and stores a zoom runnable in pendingUpdate. A reply of "" or "{}" leaves overview
     * mode with a toast. Any parse error is printed and leaves the view partly updated.
     */
    public void showOrderInfo(String mess) {
        try {

            // Closes the progress dialog opened by the pin tap in loadOrderMarkers before anything
            // else, so it also closes on an empty reply.
            app.hideProgress();
            // Without order data the screen stays in overview mode and finishOnExit becomes true,
            // so Back closes the activity.
            if (mess.equals("{}") || mess.equals("")) {
                orderInfoShown = false;
                finishOnExit = true;
                String s = "\u0421 \u0441\u0435\u0440\u0432\u0435\u0440\u0430 \u043d\u0435 \u043f\u0440\u0438\u0448\u043b\u0430 \u0438\u043d\u0444\u043e\u0440\u043c\u0430\u0446\u0438\u044f \u043e \u0437\u0430\u043a\u0430\u0437\u0435";
                Toast.makeText(getApplicationContext(), s, Toast.LENGTH_SHORT).show();
                return;
            }

            // Location tracking and following stop so the map does not recenter away from the
            // order's route.
            locationOverlay.disableMyLocation();
            locationOverlay.disableFollowLocation();

            // Clears the overview pins; the address list is refilled through showAddressMarkers
            // below.
            orderMarkers.clear();
            addressMarkers.clear();
            descriptionLayout.setVisibility(View.VISIBLE);
            RelativeLayout arrowLayoutHide = findViewById(R.id.arrowLayoutHide);
            arrowLayoutHide.setVisibility(View.VISIBLE);
            final TextView descr = findViewById(R.id.info_order_description);
            descr.setText("");
            // Each text field is read through app.getJsonString; "addresses" must be a JSON array
            // string, or the constructor below throws and nothing further is drawn.
            JSONObject dataJSON = new JSONObject(mess);
            String order_id = app.getJsonString(dataJSON, "order_id");
            String tariff = app.getJsonString(dataJSON, "tariff");
            String order_length = app.getJsonString(dataJSON, "order_length");
            String addr = app.getJsonString(dataJSON, "addresses");
            String options = app.getJsonString(dataJSON, "options");
            String firma = app.getJsonString(dataJSON, "firma");
            String date_json = app.getJsonString(dataJSON, "date_preorder");
            String date_adr_str = "date_preorder json:" + date_json;

            date_adr_str = formatPreorderDate(date_json);
            String date_unix_str = "date_preorder func:" + date_adr_str;

            JSONArray addrI = new JSONArray(addr);
            ArrayList<GeoPoint> addrGeoPoints = new ArrayList<GeoPoint>();
            ArrayList<String> adrStrArr = new ArrayList<String>();
            ArrayList<Boolean> isPreDate = new ArrayList<Boolean>();


            // адреса нумеруются символами-цифрами в кружках, начиная с U+278A
            String id_addr = Character.toString((char) 10122);
            char idaddrChar = 10122;
            double sideLon = 0;
            double sideLat = 0;
            for (int i = 0; i < addrI.length(); i++) {
                // Every address needs numeric coord_x, coord_y and an integer side; a missing key
                // throws and aborts the whole order view.
                double x = addrI.getJSONObject(i).getDouble("coord_x");
                double y = addrI.getJSONObject(i).getDouble("coord_y");
                // The address with side 1 supplies the point given to describePoint; if several
                // have it the last one wins, and if none has it (0, 0) is used.
                int side = addrI.getJSONObject(i).getInt("side");
                if (side == 1) {
                    sideLon = x;
                    sideLat = y;
                }
                // An address with either coordinate at exactly 0.0 gets no marker, no label and no
                // line. The label counter advances only for kept addresses, while the branch below
                // tests the raw index.
                if (x != 0.0 && y != 0.0) {
                    String addr_i = id_addr + " " + app.mapHelper.formatAddress(addrI.getJSONObject(i));
                    String s = "addresTitle:" + addr_i;
                    // Up to index 9 the next label is the following numbered symbol; from index 10
                    // on it becomes the index plus one in parentheses.
                    if (i < 10) {
                        idaddrChar++;
                        id_addr = Character.toString(idaddrChar);
                    } else {
                        id_addr = "(" + (i + 1) + ")";
                    }
                    // GeoPoint takes latitude first, so coord_y goes before coord_x.
                    GeoPoint cc = new GeoPoint(y, x);
                    addrGeoPoints.add(cc);
                    adrStrArr.add(addr_i);
                }
            }
            // This polyline of the address points is only used to zoom the map when the server
            // sends no route points.
            final Polyline route = new Polyline();
            route.setPoints(addrGeoPoints);

            String adr_i = "";
            // Joins the trimmed address labels, one per line, in the order they were kept.
            for (int i = 0; i < adrStrArr.size(); i++) {
                adr_i += adrStrArr.get(i).trim() + "\n";
            }
            String as = "adr_i:" + adr_i;

            // A non-empty formatted pre-order date adds a clock-prefixed first line. It also sets
            // the single flag showAddressMarkers reads for the first marker's icon.
            if (!date_adr_str.equals("")) {
                date_adr_str = "\u23f0" + date_adr_str + "\n";
                isPreDate.add(true);
            } else {
                isPreDate.add(false);
            }


            // Options come as a JSON-like text list: quotes and brackets are stripped and the rest
            // is split on commas. ["A","B"] becomes two prefixed lines "A" and "B", and blank
            // parts are dropped.
            if (!options.equals("")) {
                String[] strArray = options.replaceAll("\"", "").replace("[", "").replace("]", "").split(",");

                options = "";
                for (int i = 0; i < strArray.length; i++) {
                    if (!strArray[i].trim().equals(""))
                        options += "\u2705" + strArray[i].trim() + "\n";
                }
            }
            // Text from describePoint for the side-1 point is appended last, after the date,
            // addresses and options.
            String to = app.mapHelper.describePoint(sideLon, sideLat);
            adr_i = date_adr_str + adr_i + options + to;

            final String adrDescription = adr_i;

            descr.setTextSize(TypedValue.COMPLEX_UNIT_SP, fontSize);
            descr.setVisibility(View.VISIBLE);
            descr.setText(adrDescription);
            descr.setMovementMethod(new ScrollingMovementMethod());
            final TextView pr = (TextView) findViewById(R.id.price);
            pr.setTextSize(TypedValue.COMPLEX_UNIT_SP, fontSize);
            pr.setText("\ud83d\udcb0" + tariff);
            pr.setSelected(true);

            final TextView at = (TextView) findViewById(R.id.distance);
            at.setTextSize(TypedValue.COMPLEX_UNIT_SP, fontSize);
            // A length starting with "0.0 " is shown as nothing; any other value gets a symbol
            // prefix.
            if (order_length.startsWith("0.0 ")) {
                order_length = "";
            } else {
                order_length = "\ud83d\udccf" + order_length;
            }
            at.setText(order_length);
            at.setSelected(true);

            // The address markers are drawn before the route is built, so they appear even if
            // buildRoute later throws.
            showAddressMarkers(addrGeoPoints, adrStrArr, isPreDate);

            String points = app.getJsonString(dataJSON, "points");
            // mapHelper.buildRoute gets the map view along with the server's points; the result is
            // only used here to choose what pendingUpdate zooms to.
            final Polyline pointsRoute = app.mapHelper.buildRoute(points, mapView);

            String otmena;
            otmena = app.getResString(R.string.cancel);

            String[] buttOptions;

            // Each option is "label:command". The take command packs order_id, firma and tariff
            // separated by ';', and cancel's command is "ok".
            buttOptions = new String[] {app.getResString(R.string.take_the_order)+":get;"+order_id+";"+firma+";"+tariff, otmena +":ok"};
            String time = "time_dialoga:60000";
            DisplayMetrics dm = new DisplayMetrics();
            getWindowManager().getDefaultDisplay().getMetrics(dm);
            int width = dm.widthPixels;
            int height = dm.heightPixels;

            String sliderShablon = "";
            try {
                int n = buttOptions.length;
                SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
                String defaultVal = app.getResString(R.string.buttons);

                String prefVal = app.getResString(R.string.slider);
                String beru = prefs.getString("pref_beru", defaultVal);
                // The slider is used only when the pref_beru preference equals the slider resource
                // text and there are exactly two options; otherwise buttons are built with an
                // empty template.
                if (beru.equals(prefVal) && n == 2) {
                    showSlider(buttOptions);
                }
                else buildButtons(buttOptions, time, width, height, sliderShablon);

            } catch (Exception e) {
                e.printStackTrace();
            }

            // Zooms to the server route when it has points, otherwise to the address polyline. The
            // runnable runs only when onResume posts it, 100 ms after resuming.
            pendingUpdate = pointsRoute.getActualPoints().size() > 0
                ? new Runnable() {
                    @Override
                    public void run() {
                        zoomToRoute(MapInfoListOrderActivityOSM.this, pointsRoute);
                    }
                }
                : new Runnable() {
                    @Override
                    public void run() {
                        zoomToRoute(MapInfoListOrderActivityOSM.this, route);
                    }
                };
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    /**
     * Reformats a pre-order timestamp for display; null or empty input returns "". A parse failure
     * is logged through app and also returns "".
     */
    public String formatPreorderDate(String date_in) {
        String date_out = "";
        SimpleDateFormat inFormat = null;
        try {
            if (date_in != null && !date_in.equals("")) {
                // The input pattern must match the server text exactly, including a literal '+'.
                // The output is day, full month name and 24-hour time in the device's default
                // locale.
                inFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss'+'ss");
                SimpleDateFormat outFormat = new SimpleDateFormat("dd MMMM, HH:mm");
                Date date = inFormat.parse(date_in);
                date_out = outFormat.format(date);
            }
        } catch (Exception e) {
            app.logError(e);
        }
        return date_out;
    }
    /**
     * Creates one button per "label:command" option and stacks them in buttonLayout, or arranges
     * them by a rows-x-columns template, then starts the countdown. The firm argument is only used
     * to choose which button the countdown labels.
     */
    public final void buildButtons(final String[] buttOptions, final String firm, int width, int height, String orientatProf) {
        final int n = buttOptions.length;
        this.selectedButton = null;
        this.buttons = new Button[n];
        final LinearLayout buttonLayout = findViewById(R.id.buttonLayout);
        // Old buttons are removed first so repeated calls do not pile up.
        buttonLayout.removeAllViewsInLayout();
        for (int i = 0; i < n; i++) {
            // Only the text up to the first colon is the label and only the next piece is the
            // command; an option without a colon throws here.
            String[] parameters = buttOptions[i].split(":");
            final String label = parameters[0];
            final String command = parameters[1];
            final Button button = new Button(this);
            button.setText(label);
            button.setBackgroundResource(R.drawable.button_background);
            button.setTextColor(-1);
            int h = 0;
            Resources r = getResources();
            int currentOrientation = getResources().getConfiguration().orientation;
            // Buttons are 40sp tall in landscape and 80sp in portrait. At a text scale of 2 the
            // portrait height becomes 160 px.
            if (currentOrientation == Configuration.ORIENTATION_LANDSCAPE) {
                h = 40;
            } else {
                h = 80;
            }
            int hh = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, h, r.getDisplayMetrics());
            button.setLayoutParams(new TableLayout.LayoutParams(
                    TableLayout.LayoutParams.MATCH_PARENT,
                    TableLayout.LayoutParams.MATCH_PARENT, 1.0f));
            button.setMinHeight(hh);
            // A button whose command, up to its first '=', appears inside firm becomes the
            // countdown target; if several match, the last one wins.
            if (firm.contains(command.split("=")[0])) {
                this.selectedButton = button;
                selectedButtonLabel = label;
            }
            RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT,
                    RelativeLayout.LayoutParams.WRAP_CONTENT);
            int padding = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 2, this.getResources().getDisplayMetrics());
            int size = 20;
            // Long labels shrink to 13sp only when there are several buttons, so a lone button
            // keeps 20sp.
            if (n > 1 && label.length() > 20) size = 13;
            button.setTextSize(TypedValue.COMPLEX_UNIT_SP, size);
            button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    try {

                        System.out.println(command);
                        String str = app.getResString(R.string.pressed_button);
                        app.logAction(str, label);
                        // The "ok" command is allowed offline; any other command needs
                        // app.isConnected(), or an alert is shown and the handler returns early.
                        // The notify thread and finish steps are then skipped.
                        if (app.isConnected() || command.equals("ok")) {
                            // Commands containing "get" go out as "05:" with every '&' turned into
                            // ';'; all others go as "02:" + command.
                            if (command.contains("get")) {
                                app.sendCommand("05:" + command.replaceAll("&", ";"));
                            } else {
                                app.sendCommand("02:" + command);
                            }
                            // clearOrderView sets orderInfoShown false, so the following
                            // reloadOrdersIfIdle call always reloads the order pins.
                            clearOrderView();
                            reloadOrdersIfIdle();

                            // Commands that accept an order record the driver's start time in
                            // milliseconds, adjusted by workScreen when it exists.
                            if (command.contains("prinyat=") || command.contains("beru predv") || command.contains("dau=")) {

                                long data = System.currentTimeMillis();

                                // workScreen may adjust the start time for this command and starts
                                // its driver timer; without it the current clock time is stored
                                // unchanged.
                                if (app.workScreen != null) {
                                    data = app.workScreen.getAcceptedTime(command, data);
                                    app.workScreen.startDriverTimer(data);
                                }

                                app.setPref("timeStartDriver", String.valueOf(data));
                            }
                        } else {
                            String title = app.getResString(R.string.error);
                            String body = app.getResString(R.string.last_action_failed_the_connection_to_the_server_is_lost);
                            app.showAlert(title, body, instance);
                            return;
                        }

                    } catch (Exception ex) {
                        app.logError(ex);
                    }
                    // Clears the notify thread's message and wakes it by interrupt and notify.
                    // notify must run while holding the thread object's monitor, hence the
                    // synchronized block.
                    NotifyThread notifyThread = app.notifyThread;
                    if (notifyThread != null) {
                        synchronized (notifyThread) {
                            app.notifyThread.message = "";
                            app.notifyThread.interrupt();
                            app.notifyThread.notify();
                        }
                    }
                    // Marks the order window closed and the action done. The activity finishes
                    // only when it was opened for a single order.
                    app.orderWindowOpen = false;
                    actionCompleted = true;
                    if (finishOnExit) finish();
                }
            });

            this.buttons[i] = button;

            // With an empty template, buttons go straight into buttonLayout; with a template they
            // are only placed by the loop below.
            if (orientatProf.equals("")) {
                buttonLayout.addView(button);
                buttonLayout.invalidate();
            }
        }
        final Button[] buttons = this.buttons;

        // раскладка кнопок по строкам по шаблону «строки x кнопок в строке»
        try {
            // For a template such as "4x2", portrait gives 4 rows of 2 buttons. Landscape doubles
            // the buttons per row and halves the rows, giving 2 rows of 4. Buttons beyond the grid
            // stay unplaced, and a non-numeric part is caught and printed.
            if (orientatProf.contains("x")) {
                LinearLayout buttonLayout2 = findViewById(R.id.buttonLayout);
                buttonLayout2.setOrientation(LinearLayout.VERTICAL);
                int n2 = buttons.length;
                String[] s = orientatProf.split("x");
                int perline = 0;
                int lines = 0;
                LinearLayout screenRoot = buttonLayout2;
                if (width < height) {
                    perline = Integer.parseInt(s[1]);
                    lines = Integer.parseInt(s[0]);
                } else {
                    perline = Integer.parseInt(s[1]) * 2;
                    lines = Integer.parseInt(s[0]) / 2;
                }
                for (int iii = 0; iii < lines; iii++) {
                    LinearLayout line = new LinearLayout(this);
                    line.setOrientation(LinearLayout.HORIZONTAL);
                    line.setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT));
                    line.setWeightSum(perline);
                    for (int ii = 0; ii < perline; ii++) {

                        // Row-major index into the button array; the inner loop stops once every
                        // button is placed.
                        int kk = iii * perline + ii;
                        if (n2 <= kk) break;
                        buttons[kk].setLayoutParams(new TableLayout.LayoutParams(
                                TableLayout.LayoutParams.MATCH_PARENT,
                                TableLayout.LayoutParams.MATCH_PARENT, 1.0f));
                        line.addView(buttons[kk]);
                    }
                    screenRoot.addView(line);
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        // Runs after layout so selectedButton is known; nothing counts down unless timeoutSeconds
        // is above zero.
        startCountdown(selectedButton, selectedButtonLabel);
    }
    /**
     * Created with the no-argument constructor, so it posts to the looper of the thread that
     * constructs the activity, the main thread for Android activities.
     */
    public Handler uiHandler = new Handler();
    public MapView mapView;
    public Button[] buttons;
    public Button selectedButton;
    public ItemizedIconOverlay<OverlayItem> addressOverlay;
    /**
     * Backs the pins loadOrderMarkers builds; cleared in loadOrderMarkers and in showOrderInfo.
     */
    public ArrayList<OverlayItem> orderMarkers = new ArrayList<>();
    /**
     * The list addressOverlay was built over in onCreate; showAddressMarkers clears it before
     * adding new markers.
     */
    public ArrayList<OverlayItem> addressMarkers = new ArrayList<>();
    public MyLocationNewOverlay locationOverlay;
    public RelativeLayout descriptionLayout;
    public boolean driverStarted;
    public boolean actionCompleted = false;
    /**
     * Zero by default, which makes startCountdown a no-op.
     */
    public int timeoutSeconds;
    public String selectedButtonLabel = "";
    /**
     * countdownTimer ticks once a second and expiryTimer cancels it after timeoutSeconds;
     * cancelTimers stops both.
     */
    public Timer countdownTimer;
    public Timer expiryTimer;
    public TimerTask countdownTask;
    /**
     * Reset to 0 by cancelTimers; while it is 0, a slider swipe to the second option sends no
     * command.
     */
    public int sliderStep = 0;
    public int elapsedSeconds = 0;
    /**
     * True when the activity exists for a single order (from the intent, or after an empty reply).
     * Taking an action or pressing Back then finishes it rather than returning through
     * app.goBack().
     */
    public boolean finishOnExit = false;
    public OsmandApplication app;
    /**
     * Text size in sp for the description, price and distance views, read from preferences in
     * onCreate.
     */
    public Integer fontSize;
    public int defaultZoom = 15;
    /**
     * Set true in onPause and false at the end of onResume.
     */
    public volatile boolean paused = false;
    /**
     * Holds the zoom runnable built by showOrderInfo; onResume posts it to the map each time the
     * activity resumes.
     */
    public Runnable pendingUpdate;

    /**
     * Takes a View so it can serve as a click handler. It calls the framework's back handling,
     * skipping this class's override, and then finishes.
     */
    public void backOnClick(View view) {
        super.onBackPressed();
        finish();
    }
    /**
     * Rebuilds the overview pins only when no order detail is shown; errors are printed rather
     * than thrown.
     */
    public void reloadOrdersIfIdle() {
        try {
            if (!orderInfoShown) {
                loadOrderMarkers();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    /**
     * Sets the default zoom first, so the zoom changes even when no location exists and centering
     * is skipped. The stored lastLocation is preferred over the app's.
     */
    public void centerOnLocation() {
        IMapController c = mapView.getController();
        ((MapController) c).zoomTo(defaultZoom);
        Location location = lastLocation;
        if (location == null) {
            location = app.getLastLocation();
            if (location == null) {
                return;
            }
        }
        app.centerMap(location.getLatitude(), location.getLongitude(), true, 0.0, mapView, defaultZoom);
    }
    /**
     * Static wrapper the pendingUpdate runnables use to reach zoomRouteFor on the given activity.
     */
    public static void zoomToRoute(MapInfoListOrderActivityOSM act, Polyline route) {
        act.zoomRouteFor(route);
    }
    /**
     * Shows the order description panels and swaps the show arrow for the hide arrow;
     * arrowOnClickHide reverses every step.
     */
    public void arrowOnClickShow(View view) {
        LinearLayout llInfoOrder = findViewById(R.id.info_order_description_layout);
        llInfoOrder.setVisibility(View.VISIBLE);
        descriptionLayout.setVisibility(View.VISIBLE);
        RelativeLayout arrowLayoutShow = findViewById(R.id.arrowLayoutShow);
        arrowLayoutShow.setVisibility(View.GONE);
        RelativeLayout arrowLayoutHide = findViewById(R.id.arrowLayoutHide);
        arrowLayoutHide.setVisibility(View.VISIBLE);
    }

    public void arrowOnClickHide(View view) {
        LinearLayout llInfoOrder = findViewById(R.id.info_order_description_layout);
        llInfoOrder.setVisibility(View.GONE);
        descriptionLayout.setVisibility(View.GONE);
        RelativeLayout arrowLayoutShow = findViewById(R.id.arrowLayoutShow);
        arrowLayoutShow.setVisibility(View.VISIBLE);
        RelativeLayout arrowLayoutHide = findViewById(R.id.arrowLayoutHide);
        arrowLayoutHide.setVisibility(View.GONE);

    }
    /**
     * Replaces the buttons with a three-phase seek bar for exactly two options: a swipe to phase 0
     * chooses the first option and a swipe to phase 2 the second. A parse or lookup error is
     * logged through app.
     */
    public void showSlider(String[] buttOptions) {
        try {
            DisplayMetrics dm = new DisplayMetrics();

            getWindowManager().getDefaultDisplay().getMetrics(dm);
            final int width = dm.widthPixels;

            Resources res = getResources();
            // получить экземпляр linearlayout
            LinearLayout sliderLayout = (LinearLayout) findViewById(R.id.sliderLayout);
            LinearLayout buttonLayout = (LinearLayout) findViewById(R.id.buttonLayout);

            // initialization resource
            int[] imageResources = new int[3];
            imageResources[0] = R.drawable.btn_like_selector;
            imageResources[1] = R.drawable.btn_triangle_selector;
            imageResources[2] = R.drawable.btn_unlike_selector;

            // Only one of the slider and the button row is visible at a time.
            sliderLayout.setVisibility(View.VISIBLE);
            buttonLayout.setVisibility(View.GONE);

            final PhasedSeekBar seekBar = findViewById(R.id.psb_hor);


            seekBar.setAdapter(new SimplePhasedAdapter(res, imageResources));
            // Cleared so this slider can fire once; cancelTimers and a completed swipe set it back
            // to true.
            actionCompleted = false;

            // Splits both options on ':' like buildButtons. The first is the take command and the
            // second the cancel command built in showOrderInfo.
            String[] parameters = buttOptions[0].split(":");
            final String label = parameters[0];
            final String command = parameters[1];
            String[] parameters2 = buttOptions[1].split(":");
            final String label2 = parameters2[0];
            final String command2 = parameters2[1];

            seekBar.setInteractionListener(new PhasedInteractionListener() {
                // Per-gesture state kept on the listener: move count, start and current positions,
                // and a failure flag that blocks further triggers until the next press.
                public int moveCount = 0;
                public int startX = 0;
                public int currentX = 0;
                public boolean failed = false;

                @Override
                public void onInteracted(int position, int progress, int dest, MotionEvent event) {
                    String pressedLabel = "";
                    String pressedCommand = "";
                    // A press resets the gesture; each move counts and records the latest
                    // position.
                    if (event.getAction() == MotionEvent.ACTION_DOWN) {
                        failed = false;
                        moveCount = 0;
                        startX = position;
                    } else if (event.getAction() == MotionEvent.ACTION_MOVE) {
                        moveCount++;
                        currentX = position;
                    }
                    // Travel is measured from the press position to the latest move position,
                    // whatever direction it went.
                    int l = Math.abs(currentX - startX);
                    // Fires only at an end phase, after more than four move events and travel
                    // beyond a quarter of the screen width. On a 1080 px wide screen that means
                    // more than 270 px.
                    if ((dest == 0 || dest == 2) && moveCount > 4 && l > width / 4) {
                        if (!actionCompleted && !failed) {
                            if (dest == 0) {
                                pressedLabel = label;
                                pressedCommand = command;
                                // The start time is recorded and driverStarted set before the
                                // connection check below, so a take swipe done offline still
                                // stores them.
                                long data = System.currentTimeMillis();
                                if (app.workScreen != null) {
                                    data = app.workScreen.getAcceptedTime(pressedCommand, data);
                                    app.workScreen.startDriverTimer(data);
                                }
                                app.setPref("timeStartDriver", String.valueOf(data));
                                driverStarted = true;
                            } else if (dest == 2) {
                                pressedLabel = label2;
                                pressedCommand = command2;
                            }
                            String str = app.getResString(R.string.pressed_button);
                            app.logAction(str, pressedLabel);
                            // Offline, the swipe fails, an alert appears and the gesture is
                            // blocked; no command is sent and the window stays open.
                            if (!app.isConnected()) {
                                failed = true;
                                String title = app.getResString(R.string.error);
                                String body = app.getResString(R.string.last_action_failed_the_connection_to_the_server_is_lost);
                                app.showAlert(title, body, instance);
                                return;
                            }
                            try {
                                // A swipe to the second option sends nothing while sliderStep is
                                // 0; every other accepted swipe shows progress and sends the
                                // command with the same "05:" or "02:" prefix rules as the
                                // buttons.
                                if (dest != 2 || sliderStep != 0) {
                                    String str5 = app.getResString(R.string.expect_a_response_from_the_server);
                                    app.showProgress(str5, instance);
                                    if (pressedCommand.contains("get")) {
                                        app.sendCommand("05:" + pressedCommand.replaceAll("&", ";"));
                                    } else {
                                        app.sendCommand("02:" + pressedCommand);
                                    }
                                }
                            } catch (Exception ex) {
                                app.logError(ex);
                            }

                            // Wakes the notify thread under its monitor as the buttons do, then
                            // closes the window and finishes when finishOnExit is set.
                            NotifyThread notifyThread = app.notifyThread;
                            if (notifyThread != null) {
                                synchronized (notifyThread) {
                                    app.notifyThread.message = "";
                                    app.notifyThread.interrupt();
                                    app.notifyThread.notify();
                                }
                            }
                            app.orderWindowOpen = false;
                            actionCompleted = true;
                            if (finishOnExit) finish();
                        }
                    } else if (event.getAction() == MotionEvent.ACTION_UP) {
                        // Releasing a press that did not trigger snaps the bar back to the middle
                        // phase.
                        seekBar.setPosition(1);
                    }

                }

            });
        } catch (Exception ex) {
            app.logError(ex);
        }

    }
    /**
     * Appends a countdown to the given button's label once a second, starting one second in, and
     * stops ticking after timeoutSeconds. With 30 seconds, the first tick shows "label (29)". A
     * null button leaves the label unchanged.
     */
    public void startCountdown(final Button button, final String label) {
        try {
            String s = "commandTimeEnd:"+ timeoutSeconds;
            if (timeoutSeconds > 0) {
                countdownTimer = new Timer();
                expiryTimer = new Timer();
                // Starts at 1 so the first tick already shows one second elapsed; the count is
                // changed on the UI thread in the posted runnable.
                elapsedSeconds = 1;
                TimerTask countdownTick = new TimerTask() {
                    public void run() {
                        if (button != null) {

                            uiHandler.post(new Runnable() {
                                public void run() {
                                    button.setText(label + " (" + (timeoutSeconds - elapsedSeconds) + ")");
                                    String time = "time:"+elapsedSeconds;
                                    elapsedSeconds++;

                                }
                            });
                        }
                    }
                };
                // Timer threads cannot touch views, so each tick posts its text update through
                // uiHandler.
                countdownTimer.schedule(countdownTick, 1000, 1000);
                TimerTask expiryTask = new TimerTask() {
                    public void run() {
                        countdownTimer.cancel();
                    }
                };
                // The expiry task only cancels the tick timer; it does not press the button or
                // send any command.
                expiryTimer.schedule(expiryTask, Integer.valueOf(timeoutSeconds * 1000));
            }
        } catch (Exception e) {
            app.logError(e);
        }
    }
    /**
     * Leaves detail mode: removes address markers, drops the buttons, stops the timers, blanks the
     * route slot and resumes tracking and centering. Any exception is printed, skipping the
     * remaining steps.
     */
    public void clearOrderView() {
        orderInfoShown = false;
        try {
            addressOverlay.removeAllItems();
            // Clearing the field leaves the views themselves in the layout until buildButtons
            // removes them.
            buttons = null;
            cancelTimers();

            Polyline route = new Polyline();
            // List.set needs an overlay at index 3; if there is none it throws, and location
            // tracking is not re-enabled.
            mapView.getOverlays().set(3, route);

            // Restarts the location tracking that showOrderInfo disabled, then recenters at the
            // default zoom.
            locationOverlay.enableMyLocation();
            centerOnLocation();
        } catch (Exception ex) {
            ex.printStackTrace();
        }

    }
    /**
     * Stops any countdown that exists, resets sliderStep and sets actionCompleted, so an open
     * slider ignores later swipes.
     */
    public void cancelTimers() {
        TimerTask timerTask = countdownTask;
        if (timerTask != null) {
            timerTask.cancel();
            countdownTimer.cancel();
        }
        Timer timerSet = countdownTimer;
        if (timerSet != null) {
            timerSet.cancel();
        }
        Timer expiryTimer2 = countdownTimer;
        if (expiryTimer2 != null) {
            expiryTimer.cancel();
        }
        sliderStep = 0;
        actionCompleted = true;
    }

    /**
     * In detail mode opened from the overview, Back is handed to app.goBack(); otherwise the
     * activity simply finishes.
     */
    @Override
    public void onBackPressed() {
        if (!finishOnExit) {
            app.goBack();
        } else finish();
    }
    /**
     * Drops the location references after teardown; onPause and onResume use locationOverlay
     * without a null check, so they must not run after this.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        lastLocation = null;
        locationOverlay = null;
    }
    /**
     * Reports every options item as handled without acting on it.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        return true;
    }

    /**
     * Turns off location updates and following while the activity is not visible.
     */
    @Override
    public void onPause() {
        super.onPause();
        paused = true;
        locationOverlay.disableMyLocation();
        locationOverlay.disableFollowLocation();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Re-posts the latest zoom runnable 100 ms after each resume, so the map returns to the
        // shown order's route.
        if (mapView != null && pendingUpdate != null) {
            mapView.postDelayed(pendingUpdate, 100);
        }
        // In overview mode, tracking restarts and the map recenters; detail mode keeps the route
        // view.
        if (!orderInfoShown) {
            locationOverlay.enableMyLocation();
            centerOnLocation();
        }
        paused = false;
        // Rebuilds the order pins from app.listOrders on every resume in overview mode, picking up
        // changes made while paused.
        reloadOrdersIfIdle();
    }

}
