/*
 * Map screen for a polygon area that is sent to the server. onCreate stacks overlays at fixed
 * indexes: touch 0, icon items 1, drawing 2, polygon 3. It restores a saved polygon from the
 * go_home_pol setting, a JSON array of objects holding longitude as f1 and latitude as f2, then
 * redraws it and zooms to it. OK sends the polygon both as that JSON and as a bracketed coordinate
 * command. Cancel sends a cancel command and clears the overlays. Both server actions need a
 * connection, otherwise an alert is shown.
 */
package telsanix.activity;

import android.app.Activity;
import android.location.Location;
import android.os.Bundle;
import android.os.Handler;
import android.os.StrictMode;
import android.view.View;
import android.view.Window;
import android.widget.ImageButton;
import android.widget.LinearLayout;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.osmdroid.config.Configuration;
import org.osmdroid.events.MapEventsReceiver;
import org.osmdroid.util.BoundingBox;
import org.osmdroid.util.GeoPoint;
import org.osmdroid.views.MapController;
import org.osmdroid.views.MapView;
import org.osmdroid.views.overlay.ItemizedIconOverlay;
import org.osmdroid.views.overlay.MapEventsOverlay;
import org.osmdroid.views.overlay.OverlayItem;
import org.osmdroid.views.overlay.Polygon;

import unnamed.DrawingOverlay;

import telsanix.driver.OsmandApplication;
import telsanix.mycityd.R;

public class goHomeActivity extends Activity implements MapEventsReceiver {

    public OsmandApplication app;
    private Handler handler = new Handler();
    public ArrayList<OverlayItem> items = new ArrayList<OverlayItem>();
    /**
     * Set in onCreate to the most recently created instance, and passed to each new
     * DrawingOverlay.
     */
    public static goHomeActivity activeInstance;
    public LinearLayout textLayout;
    public LinearLayout statusLayout;
    public MapView mapView;
    public ImageButton editButton;

    public DrawingOverlay drawOverlay; // разрешаем рисовать путь
    /**
     * Null means no polygon is shown, which buttonOkOnClick reports as an error.
     */
    public Polygon polygonOverlay;
    public ArrayList<GeoPoint> points = new ArrayList<GeoPoint>();

    /**
     * Returns the screen to idle: turns drawing off, removes both editing overlays, empties the
     * saved setting and shows the text panel in place of the status panel.
     */
    public final void resetRoute() {

        if (drawOverlay != null) {
            if (drawOverlay.drawingEnabled) {
                drawOverlay.drawingEnabled = false;
            }
        }
        points = new ArrayList<GeoPoint>();
        mapView.getOverlays().remove(drawOverlay);
        mapView.getOverlays().remove(polygonOverlay);
        polygonOverlay = null;
        mapView.invalidate();
        editButton.setPressed(false);
        editButton.setPressed(false);
        editButton.invalidate();
        app.setPref("go_home_pol", "");
        textLayout.setVisibility(View.VISIBLE);
        statusLayout.setVisibility(View.GONE);
    }

    /**
     * Sends the polygon only when connected and when polygonOverlay exists; each missing condition
     * shows its own alert.
     */
    public void buttonOkOnClick(View view) {
        try {
            String errorText;
            String ErrorString;
            OsmandApplication s1;
            if (app.isConnected()) {
                if (polygonOverlay != null) {
                    String p = "";
                    // The vertices come from the overlay itself, not from the points field.
                    List<GeoPoint> geoPoints = polygonOverlay.getActualPoints();
                    int size = geoPoints.size();
                    JSONArray jsonarray = new JSONArray();
                    for (int i = 0; i < size; i++) {
                        JSONObject jsonobject = new JSONObject();
                        GeoPoint g = geoPoints.get(i);
                        double lat = g.getLatitude();
                        double lon = g.getLongitude();
                        jsonobject.put("f1", lon);
                        jsonobject.put("f2", lat);
                        jsonarray.put(jsonobject);
                        // The last pair gets no trailing comma. For two vertices p is
                        // (30.1,50.2),(30.3,50.4), and the command then wraps it in one more pair
                        // of parentheses.
                        if (i == size - 1)
                            p += "(" + lon + "," + lat + ")";
                        else
                            p += "(" + lon + "," + lat + "),";
                    }
                    String q = jsonarray.toString();
                    app.saveGoHomePolygon(q);
                    app.sendCommand("05;hochu_domoi_pol=(" + p + ")");
                    // Reached only after saving and sending; any exception before this is logged
                    // and the screen stays open.
                    finish();
                } else {
                    errorText = app.getResString(R.string.error);
                    ErrorString = app.getResString(R.string.go_point);
                    s1 = app;
                    s1.showAlert(errorText,ErrorString, this);
                }
            } else {
                errorText = app.getResString(R.string.error);
                ErrorString = app.getResString(R.string.first_establish_a_connection_with_the_server);
                s1 = app;
                s1.showAlert(errorText,ErrorString, this);
            }
        } catch (Exception e) {
            app.logError(e);
        }
    }

    /**
     * If drawing is already on, the route is reset first, so a second tap drops the current shape
     * before a fresh overlay is created.
     */
    public void onClickEdit(View view) {

        try {
            if(drawOverlay!=null) {
                if (drawOverlay.drawingEnabled) {
                    resetRoute();
                }
            }
            startEditing();
        } catch (Exception e) {
            app.logError(e);
        }
    }

    public void startEditing() {
        try {
            drawOverlay = new DrawingOverlay(this, this.activeInstance); // разрешаем рисовать путь
            drawOverlay.drawingEnabled = true;
            editButton.setPressed(true);
            editButton.setPressed(true);
            editButton.invalidate();
            editButton.invalidate();
            // Slot 2 is replaced when it is occupied, otherwise inserted. Inserting needs the two
            // overlays from onCreate to be in place.
            if (mapView.getOverlays().size() > 2) {
                mapView.getOverlays().set(2, drawOverlay);
            } else {
                mapView.getOverlays().add(2, drawOverlay);
            }
            this.mapView.invalidate();
            textLayout.setVisibility(View.GONE);
            statusLayout.setVisibility(View.VISIBLE);
            mapView.invalidate();
        } catch (Exception e) {
            app.logError(e);
        }
    }

    /**
     * Fits the map to the points by tracking their min and max latitude and longitude, zooming to
     * that span and centring on its midpoint.
     */
    public final void zoomToPolygon() {

        // Bounds start at opposite extremes, so the first point sets all four.
        double maxLat = -Double.MAX_VALUE;
        double minLat = Double.MAX_VALUE;
        double maxLon = -Double.MAX_VALUE;
        double minLon = Double.MAX_VALUE;

        for (int i = 0; i < points.size(); i++) {
            GeoPoint point = points.get(i);
            double lat = point.getLatitude();
            double lon = point.getLongitude();
            maxLat = Math.max(lat, maxLat);
            minLat = Math.min(lat, minLat);
            maxLon = Math.max(lon, maxLon);
            minLon = Math.min(lon, minLon);
        }

        // For points (50.0,30.0) and (50.2,30.4), the spans are 0.2 and 0.4 and the centre is
        // (50.1,30.2).
        BoundingBox box = new BoundingBox(maxLat, maxLon, minLat, minLon);

        ((MapController) this.mapView.getController()).zoomToSpan(maxLat - minLat, maxLon - minLon);

        ((MapController) this.mapView.getController()).zoomToSpan(box.getLatitudeSpan(), box.getLongitudeSpan());
        ((MapController) this.mapView.getController()).setCenter(
                new GeoPoint((box.getLatNorth() + box.getLatSouth()) / 2,
                        (box.getLonEast() + box.getLonWest()) / 2));
    }

    /**
     * Builds a polygon from points with an opaque green outline 4 wide and a fill colour taken
     * from resources, then puts it in slot 3 above the drawing overlay.
     */
    public void drawPolygon() {
        try {
            polygonOverlay = new Polygon(mapView);
            polygonOverlay.getOutlinePaint().setColor(0xFF00FF00);
            polygonOverlay.getOutlinePaint().setStrokeWidth(4);
            int fon = getResources().getColor(R.color.polygon_fon);
            polygonOverlay.getFillPaint().setColor(fon);
            polygonOverlay.setPoints(points);
            // Same replace-or-insert as slot 2. Inserting at 3 needs three overlays already
            // present, as after startEditing.
            if (mapView.getOverlays().size() > 3) {
                mapView.getOverlays().set(3, polygonOverlay);
            } else {
                mapView.getOverlays().add(3, polygonOverlay);
            }
            mapView.invalidate();
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Base zoom; centerMap lowers it by up to 4 as speed rises.
     */
    public int defaultZoom = 15;

    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.go_home_activity);
        app = (OsmandApplication) getApplication();
        activeInstance = this;
        try {
            // A builder with nothing enabled, so no StrictMode VM checks stay active.
            StrictMode.VmPolicy.Builder builder = new StrictMode.VmPolicy.Builder();
            StrictMode.setVmPolicy(builder.build());

            textLayout = (LinearLayout)findViewById(R.id.textLayout);
            statusLayout = (LinearLayout)findViewById(R.id.statusLayout);

            editButton = (ImageButton) findViewById(R.id.imageButton6);

            this.mapView = (MapView) findViewById(R.id.mapview);

            this.mapView.setBuiltInZoomControls(false);
            this.mapView.setMultiTouchControls(true);
            mapView.setTilesScaledToDpi(true);

            {
                // Routes map taps and long presses to singleTapConfirmedHelper and
                // longPressHelper.
                MapEventsOverlay touchOverlay = new MapEventsOverlay(this, this);
                this.mapView.getOverlays().add(0, touchOverlay);
            }
            {
                // Icon overlay over items: a single tap on an item is consumed, a long press is
                // not.
                ItemizedIconOverlay<OverlayItem> mOverlay = new ItemizedIconOverlay<OverlayItem>(
                        getApplicationContext(), items,
                        new ItemizedIconOverlay.OnItemGestureListener<OverlayItem>() {
                            @Override
                            public boolean onItemSingleTapUp(int i, OverlayItem item1) {
                                return true;
                            }

                            @Override
                            public boolean onItemLongPress(int i, OverlayItem item1) {
                                return false;
                            }
                        }
                );
                this.mapView.getOverlays().add(1, mOverlay);
            }
            String properties = app.getSetting("go_home_pol");
            // An empty string, the text null and an empty JSON array all mean that no polygon is
            // saved.
            if(!properties.equals("") && !(properties.equals("null") || (properties.equals("[]")))) {
                JSONArray jsonArray =  new JSONArray(properties);

                this.points.clear();
                for(int j=0; j<jsonArray.length(); j++) {
                    // GeoPoint takes latitude first, so f2 is passed before f1.
                    final double longitude = jsonArray.getJSONObject(j).getDouble("f1");
                    final double latitude = jsonArray.getJSONObject(j).getDouble("f2");
                    GeoPoint point = new GeoPoint(latitude, longitude);
                    this.points.add (point);
                }
                // The order matters: startEditing fills slot 2 so that drawPolygon can insert at
                // 3.
                startEditing();
                drawPolygon();
                zoomToPolygon();
            }else{
                textLayout.setVisibility(View.VISIBLE);
                statusLayout.setVisibility(View.GONE);
            }
            // These tile settings share the catch with the restore block, so a parse error above
            // skips them.
            Configuration.getInstance().setUserAgentValue("example.driverapp");
            mapView.setUseDataConnection(true);
            mapView.setTileSource(app.mapHelper.getTileSource());

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Zoom falls with speed: below 180 uses defaultZoom, below 360 one less, below 800 two less,
     * below 1600 three less, otherwise four less. With speed 500 and default 15 the zoom is 13.
     */
    public void centerMap(double latitude, double longitude, boolean animate, double speed, MapView mapView, int defaultZoom) {
        try {
            if (speed < 180){
                ((MapController)mapView.getController()).setZoom(defaultZoom);
            }else
            if (speed < 360){
                ((MapController)mapView.getController()).setZoom(defaultZoom -1);
            }else
            if (speed < 800){
                ((MapController)mapView.getController()).setZoom(defaultZoom -2);
            }else
            if (speed < 1600){
                ((MapController)mapView.getController()).setZoom(defaultZoom -3);
            }else
            {
                ((MapController)mapView.getController()).setZoom(defaultZoom -4);
            }
            if(animate){
                ((MapController)mapView.getController()).setCenter(new GeoPoint(latitude, longitude));
            } else {
                ((MapController)mapView.getController()).setCenter(new GeoPoint(latitude, longitude));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * On every resume, recentres on the last known location, if there is one, at defaultZoom with
     * speed 0.
     */
    @Override
    public void onResume() {
        super.onResume();
        Location location = app.getLastLocation();
        if (location != null) {
            double clat = location.getLatitude();
            double clon = location.getLongitude();
            ((MapController)this.mapView.getController()).setZoom(defaultZoom);
            app.centerMap(clat, clon, true, 0, mapView, defaultZoom);
        }

    }

    /**
     * When connected, sends the cancel command and resets the map. When offline, only an alert is
     * shown and the polygon stays.
     */
    public void cancelRoute() {
        try {
            if (app.isConnected()) {
                app.sendCommand("05;nehochu_domoi");
                app.setPref("go_home_pol", "");
                resetRoute();
            } else {
                String errorText = app.getResString(R.string.error);
                String ErrorString = app.getResString(R.string.first_establish_a_connection_with_the_server);
                app.showAlert(errorText,ErrorString, this);
            }
        } catch (Exception e) {
            app.logError(e);
        }
    }
    public void buttonCancelOnClick(View view) {
        cancelRoute();
    }

    public void onPointTapped(GeoPoint p) {
    }

    /**
     * Shows the tapped coordinates in a toast; returning false leaves the tap unconsumed.
     */
    @Override
    public boolean singleTapConfirmedHelper(GeoPoint p) {
        String lat = String.valueOf(p.getLatitude());
        String lon = String.valueOf(p.getLongitude());
        app.showToast("lat=" + lat + " lon=" + lon);
        return false;
    }

    @Override
    public boolean longPressHelper(GeoPoint p) {
        onPointTapped(p);
        return true;
    }

    public void backOnClick(View v) {
        super.onBackPressed();
    }

    /**
     * Steps the integer zoom down by one and stops at 0.
     */
    public void onClickButtonZoomOut(View view) {
        try {
            int zoom = this.mapView.getZoomLevel();
            if(zoom <=0){
                return;
            }
            zoom--;
            ((MapController) this.mapView.getController()).setZoom(zoom );
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Works on the fractional zoom, so 14.5 becomes 15.5; it steps only while below the map's
     * maximum.
     */
    public void onClickButtonZoomIn(View view) {
        try {
            double zoom = this.mapView.getZoomLevelDouble();
            if(!(zoom < this.mapView.getMaxZoomLevel() )){
                return;
            }
            zoom++;
            ((MapController) this.mapView.getController()).setZoom( zoom );
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void onClickClear(View view) {
        try {
            cancelRoute();

        } catch (Exception e) {
            app.logError(e);
        }
    }

    /**
     * Centres on the last known location at full defaultZoom; does nothing when no location is
     * known.
     */
    public void onClickFindMe(View view) {
        Location location = app.getLastLocation();
        if (location != null) {
            double lat = location.getLatitude();
            double lon = location.getLongitude();
            centerMap(lat, lon, true,0,mapView, defaultZoom);
            onPointTapped(new GeoPoint(lat, lon));
        }
    }
}
