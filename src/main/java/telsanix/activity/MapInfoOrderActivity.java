/*
 * Shows a map layer with markers for the "borts" entries fetched from the server, refreshed while
 * the screen is visible. onResume starts a Timer whose thread calls refreshBorts every 10 seconds;
 * fetchBorts fills the shared bortsJson field, and if it has entries, the main-thread handler runs
 * buildBortOverlayItems and then updateBortOverlay to redraw busOverlay. onPause cancels the
 * timer. onCreate applies the saved "maptype" setting, and the options menu changes and saves it.
 */
package telsanix.activity;

import android.app.Activity;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.os.Bundle;
import android.os.Handler;
import android.view.Menu;
import android.view.MenuItem;
import android.view.SubMenu;

import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONObject;

import ru.yandex.yandexmapkit.MapController;
import ru.yandex.yandexmapkit.MapView;
import ru.yandex.yandexmapkit.OverlayManager;
import ru.yandex.yandexmapkit.map.MapLayer;
import ru.yandex.yandexmapkit.overlay.Overlay;
import ru.yandex.yandexmapkit.overlay.OverlayItem;
import ru.yandex.yandexmapkit.utils.GeoPoint;

import telsanix.driver.OsmandApplication;
import telsanix.mycityd.R;

public class MapInfoOrderActivity extends Activity {
	
	public MapView mapView;
	public MapController mapController;
	public OverlayManager overlayManager;
	public OsmandApplication app;
	
	public Timer refreshTimer;
	public TimerTask refreshTask;
	/**
	 * Written on the timer thread by fetchBorts and read on the main thread by
	 * buildBortOverlayItems.
	 */
	public JSONArray bortsJson;
	/**
	 * Created while the activity is constructed on the main thread, so the runnables posted to it
	 * run there.
	 */
	public Handler handler = new Handler();
	public ArrayList<OverlayItem> overlayItems = new ArrayList<OverlayItem>();
	public Overlay busOverlay;
	/**
	 * Cleared by the first update; nothing in this class reads it.
	 */
	public boolean firstLoad = true;
	public static MapInfoOrderActivity instance;
	
	public String mapType;
	
	/**
	 * Runs on the timer thread; a null or empty result posts nothing, so the markers already shown
	 * stay.
	 */
	public void refreshBorts(){
		fetchBorts();
		 if (bortsJson != null && bortsJson.length() > 0) {

			 handler.post(new Runnable() {
				 @Override
				 public void run() {
					 buildBortOverlayItems();
				 }
			 });
		 }
	}

	public void fetchBorts(){
		 try {
			// With an empty host, no request is made and bortsJson keeps its previous value, which
			// is null before the first fetch.
			if(!app.getServerHost().equals("")) {
				String result = app.httpGet("http://" + app.getServerHost() + "/driverService2/getBort.php");
				if (result.equals("connectionerror") || result.equals("error") || result.equals("norecord")) {
					bortsJson = new JSONArray();
				} else {
					bortsJson = new JSONArray(result);
				}
			}
		 } catch (Exception e) {e.printStackTrace();}
		
	}
	
	public void startRefresh() {
		refreshTimer = new Timer();
		refreshTask = new TimerTask() { @Override public void run() { refreshBorts(); } };
		// The first run starts with no delay. startRefresh creates a new Timer each time, because
		// a cancelled Timer cannot be scheduled again.
		refreshTimer.schedule(refreshTask, 0, 10000); // Опрос каждые 10 секунд
	}

	public void buildBortOverlayItems() {
		try {
			overlayItems.clear();
			
			// Each entry's "p" is text like "(50.45,30.52)"; the parentheses are removed and the
			// rest is split on the comma.
			for (int i=0;i<bortsJson.length();i++) {
				JSONObject b = bortsJson.getJSONObject(i);
				String ps = b.getString("p");
				if(ps.trim().length() > 0){
					ps = ps.replace("(","");
					ps = ps.replace(")","");
									
					String [] ss = ps.split(",");
					
					// Entries that do not split into exactly two values are skipped. A parse error
					// or a missing key jumps to the catch, so updateBortOverlay is skipped and
					// overlayItems stays partly rebuilt.
					if(ss.length == 2){
						final double longitude  = Double.parseDouble(ss[1]);
						final double latitude  = Double.parseDouble(ss[0]);

						// The GeoPoint gets ss[1] first and ss[0] second, so "(50.45,30.52)" gives
						// GeoPoint(30.52, 50.45).
						GeoPoint point = new GeoPoint(longitude, latitude);
						Drawable drawable;
						if (b.getBoolean("rezerv")) {
						    drawable = getResources().getDrawable(R.drawable.r);
						} else {
						    drawable = getResources().getDrawable(R.drawable.g);
						}
						// Offsets are in dp, scaled by the density: at a density of 2, the Y
						// offset is 64 px and X stays 0.
						final float X_METKA = 0 * getResources().getDisplayMetrics().density;
					 	final float Y_METKA = 32f * getResources().getDisplayMetrics().density;
						OverlayItem overlayItem = new OverlayItem(point, drawable);
						overlayItem.setOffsetX((int)X_METKA);
						overlayItem.setOffsetY((int)Y_METKA);
						overlayItems.add(overlayItem);
					}
				}
			}
			updateBortOverlay();
		} catch (Exception e) {e.printStackTrace();}
		
	}
	
	/**
	 * Refills busOverlay with the current items and calls addOverlay once per item; with no items
	 * the overlay is cleared and addOverlay is not called. A repaint follows in both branches.
	 */
	public final void updateBortOverlay() {																		
		if (busOverlay != null) {
				busOverlay.clearOverlayItems();
				
				for(int i=0; i<overlayItems.size(); i++) {
					busOverlay.addOverlayItem(overlayItems.get(i));
					overlayManager.addOverlay(busOverlay);// добавление оверлея на карту
				}
				if(firstLoad)
					firstLoad = false;
		}
		else{
			busOverlay = new Overlay(mapController);
			for(int i=0; i<overlayItems.size(); i++) {	
				busOverlay.addOverlayItem(overlayItems.get(i));
				overlayManager.addOverlay(busOverlay);// добавление оверлея на карту
			}			
		}
		mapView.getMapController().notifyRepaint();	
	}
	
	/**
	 * The saved value is compared with localized resource names; a value matching neither,
	 * including an empty one, falls back to the scheme layer and saves that name, so the next call
	 * matches it.
	 */
	public void applyMapType() {

    	mapType = app.getSetting("maptype");
    	
		String mapTypeSAT =app.getResString(R.string.satellite);
		String mapTypePED =app.getResString(R.string.people);
    	MapLayer mapLayer;

    	if (mapType.equals(mapTypeSAT)) {
        	mapLayer = mapController.getMapLayerByLayerRequestName("sat");
        	mapController.setCurrentMapLayer(mapLayer);
    	}
    	else if(mapType.equals(mapTypePED)) {
    		mapLayer = mapController.getMapLayerByLayerRequestName("pmap");
    		mapController.setCurrentMapLayer(mapLayer);
    	}		
    	else {
    		mapType =app.getResString(R.string.scheme);
    		app.setPref("maptype", mapType);
    		
    		mapLayer = mapController.getMapLayerByLayerRequestName("map");
    		mapController.setCurrentMapLayer(mapLayer);
    	}				
	}
	
	/**
	 * Does nothing before the first startRefresh, while refreshTask is still null.
	 */
	public void stopRefresh() {
		if (refreshTask != null) {
			refreshTask.cancel();
			refreshTimer.cancel();
		}
	}
	
	@Override
	public void onBackPressed()
	{
		// Back closes the whole app through app.exitApp() instead of only this screen.
		app.exitApp();
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.car_map_activity);
		
		instance = this;
			
		mapView = (MapView)findViewById(R.id.map);
		mapView.showBuiltInScreenButtons(true);
			
		app = (OsmandApplication)getApplication();
			
		mapController = mapView.getMapController();
		overlayManager = mapController.getOverlayManager();	
		mapController.setZoomCurrent(15f);
		// Определяем последнюю позицию
		Location location = app.getLastLocation();
		// Двигаем карту к последней позиции
		if(location != null)
			mapController.setPositionNoAnimationTo(new GeoPoint(location.getLatitude(), location.getLongitude()));
	
		mapView.getMapController().showJamsButton(false);
		mapView.getMapController().showScaleView(false);
			
		applyMapType();

		// Created here, before onResume starts any refresh, so updateBortOverlay takes its
		// non-null branch.
		busOverlay = new Overlay(mapController);
	}
	
	@Override
    public boolean onCreateOptionsMenu(Menu menu) {

        SubMenu subMenu = menu.addSubMenu(app.getResString(R.string.select_the_type_of_map));
        // The item ids 1 to 3 are the cases onOptionsItemSelected switches on; the ids choose the
        // layer, whatever the titles say.
        subMenu.add(1,  1, 0, app.mapTypeNames[0]);
        subMenu.add(2,  2, 0, app.mapTypeNames[1]);
        subMenu.add(3,  3, 0, app.mapTypeNames[2]);
        
        return true;
    }

	/**
	 * Switches the layer and saves its localized name under "maptype", the same key applyMapType
	 * reads, so the choice is restored on the next create.
	 */
	@Override
    public boolean onOptionsItemSelected(MenuItem item) {

        MapLayer mapLayer;

        switch (item.getItemId()) {
        case 1:
        	mapLayer = mapController.getMapLayerByLayerRequestName("map");
        	mapController.setCurrentMapLayer(mapLayer);
        	mapType = app.getResString(R.string.scheme);
        	app.setPref("maptype", mapType);
        	break;
        case 2:
			mapLayer = mapController.getMapLayerByLayerRequestName("sat");
			mapController.setCurrentMapLayer(mapLayer);
			mapType = app.getResString(R.string.satellite);
			app.setPref("maptype", mapType);
        	break;
        case 3:
        	mapLayer = mapController.getMapLayerByLayerRequestName("pmap");
        	mapController.setCurrentMapLayer(mapLayer);
        	mapType = app.getResString(R.string.people);
        	app.setPref("maptype", mapType);
        	break;        	
            default:
            return super.onOptionsItemSelected(item);
        }
        return true;
    }
	
	@Override
	public void onPause() {
		super.onPause();
		stopRefresh();
	}
	
	@Override
	public void onResume() {
		super.onResume();
		// Определяем последнюю позицию
		Location location = app.getLastLocation();
		// Двигаем карту к последней позиции
		if(location != null)
			mapController.setPositionNoAnimationTo(new GeoPoint(location.getLatitude(), location.getLongitude()));
		
		// Pairs with stopRefresh in onPause, so only one timer runs while the screen is visible.
		startRefresh();
	}
}
