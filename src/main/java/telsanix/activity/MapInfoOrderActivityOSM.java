/*
 * Shows an osmdroid map with markers for other vehicles fetched from the server, the driver's own
 * position arrow and a compass. onCreate adds the overlays in a fixed order: vehicle markers at
 * index 0, extra markers at 1, the location overlay at 2, and the compass last. onResume enables
 * location, centers the map and starts a Timer. On each tick the Timer's background thread runs
 * refreshMarkers, which fetches JSON through loadBorts and posts showBortMarkers to the
 * main-thread handler. showBortMarkers then replaces overlay 0, and onPause stops both the polling
 * and the location updates.
 */
package telsanix.activity;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONObject;
import org.osmdroid.api.IMapController;
import org.osmdroid.config.Configuration;
import org.osmdroid.config.IConfigurationProvider;
import org.osmdroid.util.GeoPoint;
import org.osmdroid.views.MapController;
import org.osmdroid.views.MapView;
import org.osmdroid.views.overlay.ItemizedIconOverlay;
import org.osmdroid.views.overlay.OverlayItem;
import org.osmdroid.views.overlay.compass.CompassOverlay;
import org.osmdroid.views.overlay.mylocation.GpsMyLocationProvider;
import org.osmdroid.views.overlay.mylocation.MyLocationNewOverlay;


import telsanix.driver.OsmandApplication;
import telsanix.mycityd.R;

/**
 * showBortMarkers replaces the overlay at index 0 of this map, so it relies on onCreate having
 * added the vehicle overlay first.
 */
public class MapInfoOrderActivityOSM extends Activity {	public MapView mapView;
    public OsmandApplication osmandApp;
    /**
     * A new Timer and task are created on every startRefresh and cancelled in stopRefresh.
     */
    public Timer refreshTimer;
    public TimerTask refreshTask;
    public Handler handler = new Handler();
    /**
     * Holds the last server reply. It is null until the first load and set to an empty array on
     * error replies. It is written on the Timer thread and read on the main thread by
     * showBortMarkers.
     */
    public JSONArray bortArray;
    public ArrayList<OverlayItem> extraMarkers = new ArrayList<OverlayItem>();
    /**
     * The same list object backs the overlay built in onCreate and every overlay rebuilt in
     * showBortMarkers. Clearing it therefore also empties the overlay still on screen until the
     * replacement is set.
     */
    public ArrayList<OverlayItem> bortMarkers = new ArrayList<OverlayItem>();
    public int zoomLevel = 15;
    public MyLocationNewOverlay locationOverlay;
    /**
     * Rebuilds the vehicle overlay from bortArray. It touches views, so it must run on the main
     * thread; refreshMarkers posts it through the handler.
     */
    public void showBortMarkers(){
        try{
            bortMarkers.clear();

            for (int j=0;j<bortArray.length();j++) {
                JSONObject bort=bortArray.getJSONObject(j);
                // "p" is a text like "(30.5,50.4)": the brackets are stripped and it is split on
                // the comma. The first part is the longitude and the second the latitude, so here
                // lat 50.4 and lon 30.5.
                String stcord = bort.getString("p");
                String number ="";
                // Without "pozivnoi" the title stays empty, and tapping that marker shows no
                // toast.
                try{
                    number = bort.getString("pozivnoi");
                }catch (Exception e) {
                    e.printStackTrace();
                }
                if(stcord.trim().length()>0){
                    stcord=stcord.replace("(","");
                    stcord=stcord.replace(")","");
                    String[] cooords = stcord.split(",");
                    // Entries that do not split into exactly two parts are skipped. A part that is
                    // not a number throws, and the outer catch then abandons the whole rebuild,
                    // including the overlay swap.
                    if(cooords.length==2){
                        double lat = Double.parseDouble(cooords[1]);
                        double lon =Double.parseDouble(cooords[0]);
                        GeoPoint placeLoc = new GeoPoint(lat,lon);
                        Drawable icon;
                        String buserid = bort.getString("id");
                        // Reserved vehicles get icon r and the others icon g. In both branches the
                        // entry whose id equals the driver's own id gets no marker.
                        if(osmandApp.getJsonBoolean(bort, "rezerv")){
                            if(buserid.equals(osmandApp.getDriverId())){

                            }else {
                                icon = getResources().getDrawable(R.drawable.r);
                                OverlayItem marker = new OverlayItem(number, "", placeLoc);
                                marker.setMarker(icon);
                                bortMarkers.add(marker);
                            }
                        }else{	icon = getResources().getDrawable(R.drawable.g);
                            if(buserid.equals(osmandApp.getDriverId())){

                            }else {
                                OverlayItem marker = new OverlayItem(number, "", placeLoc);
                                marker.setMarker(icon);
                                bortMarkers.add(marker);
                            }
                        }

                    }
                }

            }
            // A single tap toasts the marker's title when it is not empty.
            ItemizedIconOverlay borts = new ItemizedIconOverlay<OverlayItem>(getApplicationContext(), bortMarkers,
                    new ItemizedIconOverlay.OnItemGestureListener()  {

                        @Override
                        public boolean onItemSingleTapUp(final int index, final Object item) {
                            String sms = ((OverlayItem) item).getTitle();
                            if(!sms.equals("")){
                                Toast t = Toast.makeText(getApplicationContext(),sms , Toast.LENGTH_SHORT);
                                t.show();
                            }
                            return false;
                        }
                        @Override
                        public boolean onItemLongPress(final int index, final Object item) {
                            return false;
                        }


                    });
            // set(0) swaps out the overlay at index 0 rather than adding one, so repeated
            // refreshes do not stack overlays.
            mapView.getOverlays().set(0,borts);
            mapView.invalidate();


        }catch(Exception e){
            e.printStackTrace();
        }
    }
    @Override

    public boolean onContextItemSelected(MenuItem item) {
        int id = item.getItemId();
        osmandApp.setPref("mapType", osmandApp.mapHelper.names[id]);
        mapView.setTileSource(osmandApp.mapHelper.getTileSource());
        mapView.postInvalidate();
        return true;
    }
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.car_map_activity2);
        osmandApp=(OsmandApplication) getApplication();

        IConfigurationProvider conf = Configuration.getInstance();
        // The user agent is set before any tile is requested by the map below.
        conf.setUserAgentValue("telsanix.mycityd");
        String title = getResources().getString(R.string.map_s_voditelem);
        TextView header = (TextView) findViewById(R.id.headerTextView);
        header.setText(title);

        mapView = (MapView) findViewById(R.id.mapview);
        mapView.setUseDataConnection(true);
        mapView.setBuiltInZoomControls(true);
        mapView.setMultiTouchControls(true);
        mapView.setTilesScaledToDpi(true);
        mapView.setTileSource(osmandApp.mapHelper.getTileSource());
        ImageButton centerMapBtn = (ImageButton) findViewById(R.id.ic_center_map);
        ImageButton mapModeBtn = (ImageButton) findViewById(R.id.ic_menu_mapmode);
        centerMapBtn.setVisibility(View.VISIBLE);
        mapModeBtn.setVisibility(View.VISIBLE);
        centerMapBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Log.i("TAG","centerMap clicked ");
                Location loc = osmandApp.getLastLocation();
                if(loc !=null) {
                    Log.i("TAG","centerMap2 clicked ");
                    GeoPoint g = new GeoPoint(loc.getLatitude(), loc.getLongitude());
                    ((MapController) mapView.getController()).setCenter(g);
                    mapView.postInvalidate();
                }
            }
        });
        mapModeBtn.setOnCreateContextMenuListener(this);
        registerForContextMenu(mapModeBtn);
        mapModeBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Log.i("TAG","ic_menu_mapmode clicked ");
                v.showContextMenu();
            }
        });

        // Starts with the still-empty bortMarkers list, so index 0 is taken before the first
        // refresh replaces it.
        ItemizedIconOverlay borts = new ItemizedIconOverlay<OverlayItem>(getApplicationContext(), bortMarkers,
                new ItemizedIconOverlay.OnItemGestureListener()  {

                    @Override
                    public boolean onItemSingleTapUp(final int index, final Object item) {
                        String sms = ((OverlayItem) item).getTitle();
                        if(!sms.equals("")){
                            Toast t = Toast.makeText(getApplicationContext(),sms , Toast.LENGTH_SHORT);
                            t.show();
                        }
                        return true;
                    }
                    @Override
                    public boolean onItemLongPress(final int index, final Object item) {
                        return false;
                    }


                });
        // The add calls fix the indexes at 0, 1 and 2, and the compass is appended after them.
        mapView.getOverlays().add(0, borts);
        ItemizedIconOverlay extra = new ItemizedIconOverlay<OverlayItem>(getApplicationContext(), extraMarkers,
                new ItemizedIconOverlay.OnItemGestureListener()  {

                    @Override
                    public boolean onItemSingleTapUp(final int index, final Object item) {
                        String sms = ((OverlayItem) item).getTitle();
                        if(!sms.equals("")){
                            Toast t = Toast.makeText(getApplicationContext(),sms , Toast.LENGTH_SHORT);
                            t.show();
                        }
                        return true;
                    }
                    @Override
                    public boolean onItemLongPress(final int index, final Object item) {
                        return false;
                    }


                });
        mapView.getOverlays().add(1, extra);
        // The provider reads from osmandApp.locationSource. The overlay stays inactive until
        // onResume calls enableMyLocation.
        GpsMyLocationProvider myLocation = new GpsMyLocationProvider(osmandApp.locationSource);
        locationOverlay = new MyLocationNewOverlay(myLocation, mapView);
        // One bitmap is used for both direction arrow slots and for the person icon.
        Bitmap NAVIGATION_BITMAP = ((BitmapDrawable)mapView.getContext().getResources().getDrawable(R.drawable.twotone_navigation_black_48)).getBitmap();
        locationOverlay.setDirectionArrow(NAVIGATION_BITMAP,NAVIGATION_BITMAP);
        locationOverlay.setPersonIcon(NAVIGATION_BITMAP);
        mapView.getOverlays().add(2, locationOverlay);
        CompassOverlay compassOverlay = new CompassOverlay(this, mapView);
        compassOverlay.setEnabled(true);
        compassOverlay.enableCompass();
        mapView.getOverlays().add(compassOverlay);
    }
    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        menu.setHeaderTitle(osmandApp.getResString(R.string.selecting_map));
        String[] list = osmandApp.mapHelper.names;
        for (int i = 0; i < list.length; i++) {
            // Each item's id is its index i in names, which onContextItemSelected uses to look the
            // name up again.
            menu.add(Menu.NONE, i, Menu.NONE, list[i]);
        }
    }
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        return true;
    }
    /**
     * The zoom is set first. With no known location yet, only the zoom changes.
     */
    public void centerOnLocation (){
        IMapController mapController = mapView.getController();
        ((MapController)mapController).setZoom(zoomLevel);
        Location loc = osmandApp.getLastLocation();
        if(loc != null) {
            osmandApp.centerMap(loc.getLatitude(), loc.getLongitude(), true, 0.0, mapView, zoomLevel);
        }
    }
    /**
     * Runs on the Timer thread, so the network fetch stays off the main thread. A null or empty
     * array skips the redraw, which leaves the markers from the previous successful load on the
     * map.
     */
    public void refreshMarkers() {
        loadBorts();
        if(bortArray!=null && bortArray.length()>0){
            handler.post(new Runnable() { public void run() {
                showBortMarkers();
            } });
        }
    }
    /**
     * Collapses the order details panel and shows the arrow used to reopen it; arrowOnClickShow
     * reverses this.
     */
    public void arrowOnClickHide(View v){
        LinearLayout orderLayout=(LinearLayout)findViewById(R.id.info_order_description_layout);
        RelativeLayout arrowLayoutShow=(RelativeLayout)findViewById(R.id.arrowLayoutShow);
        orderLayout.setVisibility(View.GONE);
        arrowLayoutShow.setVisibility(View.VISIBLE);
    }
    public void arrowOnClickShow(View v){
        LinearLayout orderLayout=(LinearLayout)findViewById(R.id.info_order_description_layout);
        RelativeLayout arrowLayoutShow=(RelativeLayout)findViewById(R.id.arrowLayoutShow);
        orderLayout.setVisibility(View.VISIBLE);
        arrowLayoutShow.setVisibility(View.GONE);
    }
    public void loadBorts(){
        try{
            // With an empty host nothing is fetched, and bortArray keeps its previous value.
            if(!osmandApp.getServerHost().equals("")){
                String UP_URL = "http://" + osmandApp.getServerHost() + "/driverService2/getBort.php";
                String s =osmandApp.httpGet(UP_URL);
                // The three fixed replies become an empty array. Any other reply is parsed as a
                // JSON array; if parsing fails, the catch leaves bortArray unchanged.
                if(s.equals("connectionerror") || s.equals("error") ||s.equals("norecord")){
                    bortArray = new JSONArray();

                }else{
                    bortArray = new JSONArray(s);

                }

            }
        }catch(Exception e){
            e.printStackTrace();
        }
    }
    public void backOnClick(View v) {
        super.onBackPressed();
        osmandApp.onScreenClosed();
    }
    /**
     * Runs immediately (delay 0) and then every 10000 ms. A cancelled Timer cannot be scheduled
     * again, so each start builds a new one.
     */
    public void startRefresh() {
        refreshTimer = new Timer( );
        refreshTask = new TimerTask() {
            public void run() {
                refreshMarkers();
            }
        };
        refreshTimer.schedule(refreshTask, 0, 10000);
    }
    public void stopRefresh() {
        // refreshTask is null only before the first startRefresh; cancelling both the task and the
        // timer stops pending and future runs.
        if(refreshTask!=null){
            refreshTask.cancel();
            refreshTimer.cancel();
        }
    }
    @Override
    public void onBackPressed() {
        super.onBackPressed();
        osmandApp.onScreenClosed();
    }
    @Override
    public void onPause() {
        // onResume undoes this in the order: enable location, center, start polling.
        super.onPause();
        stopRefresh();
        locationOverlay.disableMyLocation();
    }
    @Override
    public void onResume() {
        super.onResume();
        locationOverlay.enableMyLocation();
        centerOnLocation();
        startRefresh();
    }
}
