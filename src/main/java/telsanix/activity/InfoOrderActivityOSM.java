/*
 * Shows one order's details over an osmdroid map. onCreate parses the order JSON from the intent,
 * fills the text views with numbered addresses, options, bonus balance, tariff and length, then
 * passes the address coordinates to showRouteMarkers and the "points" string to drawRouteLine.
 * Both write to the map view, and the markers go into markerLayer, which is kept at index 0 of the
 * map's overlays. drawRouteLine also builds routeRunnable, which onResume posts 100 ms later to
 * zoom to the markers, so the zoom runs only after creation and a resume. moveCarMarker swaps the
 * car marker in the same layer, and finished follows the lifecycle.
 */
package telsanix.activity;

import android.app.Activity;
import android.content.SharedPreferences;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.os.Bundle;
import android.os.Handler;
import android.os.StrictMode;
import android.preference.PreferenceManager;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Menu;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.osmdroid.api.IGeoPoint;
import org.osmdroid.config.Configuration;
import org.osmdroid.util.GeoPoint;
import org.osmdroid.views.MapController;
import org.osmdroid.views.MapView;
import org.osmdroid.views.overlay.ItemizedIconOverlay;
import org.osmdroid.views.overlay.OverlayItem;
import org.osmdroid.views.overlay.Polyline;

import unnamed.TextBuilder;

import telsanix.driver.OsmandApplication;
import telsanix.mycityd.R;

public class InfoOrderActivityOSM extends Activity {

	public ScrollView scrollLayout;
	/**
	 * The car marker currently in the layer; kept so moveCarMarker can remove exactly this item
	 * before adding its replacement.
	 */
	public OverlayItem carMarker;
	/**
	 * Stays null unless drawRouteLine parses the points, and then onResume does not zoom.
	 */
	public Runnable routeRunnable;
	/**
	 * Built in onCreate over markerItems; showRouteMarkers replaces its contents and moveCarMarker
	 * edits them.
	 */
	public ItemizedIconOverlay<OverlayItem> markerLayer;
	public ArrayList<OverlayItem> markerItems = new ArrayList<OverlayItem>();
	/**
	 * Flipped by arrowOnClick on each call.
	 */
	public boolean panelCollapsed = true;
	public OsmandApplication app;
    public MapView mapView;
	/**
	 * Set false in onCreate and onResume, true on back, pause and destroy; nothing in this class
	 * reads it.
	 */
	public boolean finished = false;
	/**
	 * Holds the car marker, if there is one, followed by one marker per address in order.
	 */
	public ArrayList<OverlayItem> routeMarkers = new ArrayList<OverlayItem>();

	public InfoOrderActivityOSM() {
		new Handler();
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.view_order_activity_osm_scrool);
	    app = (OsmandApplication)getApplication();
        // Publishes this activity on the application object.
        app.currentActivity = this;

		// Any exception below, such as malformed JSON, a missing address field or a non-numeric
		// font preference, is only printed, so the screen stays filled up to the step that failed.
		try {

	    	// A builder with no detections enabled, so setVmPolicy replaces any VM policy set
	    	// earlier with one that checks nothing.
	    	StrictMode.VmPolicy.Builder builder = new StrictMode.VmPolicy.Builder(); 
			StrictMode.setVmPolicy(builder.build());
			
			String jsonInfoOrder = getIntent().getStringExtra("info_order_json");
	        
			DisplayMetrics metrics = new DisplayMetrics();
			getWindowManager().getDefaultDisplay().getMetrics(metrics);
			final int width = metrics.widthPixels;
			final int screenHeight = metrics.heightPixels;

			scrollLayout = findViewById(R.id.ScrolLayout);
			ImageView imv = (ImageView)findViewById(R.id.imageButton1);
			imv.setVisibility(View.VISIBLE);

			// The listener removes itself after the first layout pass, so the panel height is
			// capped once, from its first measured height.
			scrollLayout.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
				@Override
				public void onGlobalLayout() {
					int viewWidth = scrollLayout.getWidth();
					int viewHeight = scrollLayout.getHeight();
					adjustScrollHeight(width, screenHeight, viewHeight);
					scrollLayout.getViewTreeObserver().removeOnGlobalLayoutListener(this);
				}
			});

            // A single tap returns true, so the tap is consumed; a long press returns false and is
            // passed on.
            markerLayer = new ItemizedIconOverlay<OverlayItem>(getApplicationContext(), markerItems, new ItemizedIconOverlay.OnItemGestureListener() {
		        @Override
		        public boolean onItemSingleTapUp(int index, Object item) {
	            	return true;
		        }
		        @Override
		        public boolean onItemLongPress(int index, Object item) {
		            return false;
		        }
            });
            
            mapView = (MapView)findViewById(R.id.mapview);
            mapView.setBuiltInZoomControls(false);
            mapView.setMultiTouchControls(true);
            mapView.setTilesScaledToDpi(true);
            
            // Inserted at index 0 so showRouteMarkers can later replace it with set(0, ...).
            mapView.getOverlays().add(0, markerLayer);
			
			JSONObject jo = new JSONObject(jsonInfoOrder);
			String jsonInfoOrder2 = jo.toString();
			
			String tariff = app.getJsonString(jo, "tariff");
			String length = app.getJsonString(jo, "order_length");
			String options = app.getJsonString(jo, "options");
			String addresses = app.getJsonString(jo, "addresses");
			
	    	// "addresses" is itself a JSON array string; index 0 is the first point, and an empty
	    	// array makes getJSONObject(0) throw into the catch.
	    	JSONArray ja = new JSONArray(addresses);

			final ArrayList<GeoPoint> geoPoints = new ArrayList<GeoPoint>();

			// The first address line starts with this fixed code point; the loop below continues
			// counting from the same value.
			int ludUniCode = 0x278a;
			String point1 = Character.toString((char)(ludUniCode)) + " " + formatAddress(ja, 0);

			// coord_x holds the longitude and coord_y the latitude, while GeoPoint takes latitude
			// first.
			final double longitude = ja.getJSONObject(0).getDouble("coord_x"); 
			final double latitude = ja.getJSONObject(0).getDouble("coord_y");

			geoPoints.add(new GeoPoint(latitude, longitude));
			 
	        SharedPreferences p = PreferenceManager.getDefaultSharedPreferences(InfoOrderActivityOSM.this);
	        // The preference is stored as a string and parsed here; if it is unset, the size is 20
	        // sp.
	        Integer fontSize = Integer.valueOf(p.getString(getString(R.string.pref_fontOrderDialog), "20"));
			TextView textViewTochka1 = (TextView) findViewById(R.id.tochka1);
			textViewTochka1.setTextSize(TypedValue.COMPLEX_UNIT_SP, fontSize);
			textViewTochka1.setText(point1);
			
			TextView textViewTochka2 = (TextView) findViewById(R.id.tochka2);
			String sPoints2 = "";
			int location_number = 0x278a;
			// Indexes 1 to 9 get the next code point each time (the start value plus i); from
			// index 10 on, the label is plain text, e.g. index 10 gives "(11)". Each line ends
			// with a newline that trim removes before display.
			for (int i = 1; i < ja.length(); i++) {
				if(i<10){
					location_number++;
					sPoints2 += Character.toString((char)(location_number)) + " " + formatAddress(ja, i)+"\n";
				}else{
					sPoints2 += "("+(i+1)+")" + " " + formatAddress(ja, i)+"\n";
				}
				
				final double geo_longitude = ja.getJSONObject(i).getDouble("coord_x"); 
				final double geo_latitude = ja.getJSONObject(i).getDouble("coord_y");
				geoPoints.add(new GeoPoint(geo_latitude, geo_longitude));
			}

			// The second view stays hidden unless there is at least one address after the first.
			if(!sPoints2.equals("")){
				textViewTochka2.setTextSize(TypedValue.COMPLEX_UNIT_SP, fontSize);
				textViewTochka2.setText(sPoints2.trim());
				textViewTochka2.setVisibility(View.VISIBLE);
			}

			// For example, ["A","B"] loses its quotes and brackets to give A,B, which becomes two
			// lines, each prefixed with the code point; blank entries are dropped.
			if(!options.equals("")){
				options = options.replaceAll("\"", "");
				options = options.replace("[", "");
				options = options.replace("]", "");
				
				String [] arrOptions = options.split(",");
				String descrOptions = "";
				for(int i = 0; i < arrOptions.length; i++){
			     	if(!arrOptions[i].trim().equals("")){
				    	int code = 0x2705;

						descrOptions += Character.toString((char)(code)) + arrOptions[i].trim()+"\n";
			     	}
				}

				TextView textViewOptions = (TextView) findViewById(R.id.info_order_description);
				textViewOptions.setTextSize(TypedValue.COMPLEX_UNIT_SP, fontSize);
				textViewOptions.setVisibility(View.VISIBLE);
				textViewOptions.setText(descrOptions);
			}
			
			String balance = app.getJsonString(jo, "balance");

			if(!balance.equals("")){
				TextView textViewBonus = (TextView) findViewById(R.id.bonus_info);
				textViewBonus.setVisibility(View.VISIBLE);
				
		    	int code = 0x1F381;
				String bonus = app.getResString(R.string.bonus_balance_client);
				textViewBonus.setTextSize(TypedValue.COMPLEX_UNIT_SP, fontSize);
				// Character.toChars is used because code points above 0xFFFF need a surrogate
				// pair; the plain (char) casts above only work for values up to 0xFFFF.
				textViewBonus.setText(new String(Character.toChars(code)) + bonus + balance);
			}

	    	int code = 0x1F4B0;
			TextView textViewTariff = (TextView) findViewById(R.id.price);
			textViewTariff.setTextSize(TypedValue.COMPLEX_UNIT_SP, fontSize);
			textViewTariff.setText(new String(Character.toChars(code)) + tariff);
			
	    	code = 0x1F4CF;
			TextView textViewLength = (TextView) findViewById(R.id.distance);
			textViewLength.setTextSize(TypedValue.COMPLEX_UNIT_SP, fontSize);
			textViewLength.setText(new String(Character.toChars(code)) + length);

			TextView textViewHeader = (TextView) findViewById(R.id.headerTextView);
		    
	        mapView.setTileSource(app.mapHelper.getTileSource());

			Location location = app.getLastLocation();
			
			// Centers on the last known location at zoom 13, but only when one exists.
			if(location != null){
		    	app.centerMap(location.getLatitude(), location.getLongitude(), true, 0, mapView, 13);
			}
			if(location != null){
				showRouteMarkers(location.getLatitude(), location.getLongitude(), geoPoints);
			}else{
				// Latitude 0 is the "no location" signal: showRouteMarkers adds no car marker for
				// any latitude of exactly 0.
				showRouteMarkers(0, 0, geoPoints);
			}

			drawRouteLine(app.getJsonString(jo, "points"));

			// Sets the user agent that osmdroid sends with tile downloads;
			// setUseDataConnection(true) lets it fetch tiles over the network.
			Configuration.getInstance().setUserAgentValue("telsanix.mycityd");
			
			mapView.setUseDataConnection(true);

			// Empty hook, called once the markers and the route line are in place.
			onRouteLoaded();

			finished = false;
			
		} catch (Exception e) {
			e.printStackTrace();
		}

	}


    /**
     * Finds the bounding box of the markers and centers on its middle. For example, points at
     * (50.0, 30.0) and (50.2, 30.4) give the center (50.1, 30.2) and spans of 0.2 and 0.4.
     */
    public final void zoomToMarkers(ArrayList<OverlayItem> markers){
		double maxLatitude = -Double.MAX_VALUE;
		double minLatitude = Double.MAX_VALUE;
		double maxLongitude = -Double.MAX_VALUE;
		double minLongitude = Double.MAX_VALUE;

		for(int i = 0; i < markers.size(); i++) {
			IGeoPoint position = markers.get(i).getPoint();
			double latitude = ((GeoPoint) position).getLatitude();
			double longitude = ((GeoPoint) position).getLongitude();
			maxLatitude = Math.max(latitude, maxLatitude);
			minLatitude = Math.min(latitude, minLatitude);
			maxLongitude = Math.max(longitude, maxLongitude);
			minLongitude = Math.min(longitude, minLongitude);
		}

		//zoom to span (take the different between max and min)
		double middleLatitude = (maxLatitude + minLatitude) / 2;
		double middleLongitude = (maxLongitude + minLongitude) / 2;
		double latitudeSpan = Math.abs(maxLatitude - minLatitude);
		double longitudeSpan = Math.abs(maxLongitude - minLongitude);
		// A zero span means a single point, or points on one parallel or meridian; the map then
		// zooms out one level from its current zoom and centers.
		if(latitudeSpan == 0 || longitudeSpan == 0){
			((MapController) mapView.getController()).setZoom(mapView.getZoomLevelDouble() - 1);
			((MapController) mapView.getController()).setCenter(new GeoPoint(middleLatitude, middleLongitude));
		}else{
			((MapController) mapView.getController()).zoomToSpan(latitudeSpan, longitudeSpan);
			((MapController) mapView.getController()).zoomToSpan(latitudeSpan, longitudeSpan);
			((MapController) mapView.getController()).setCenter(new GeoPoint(middleLatitude, middleLongitude));
			String str2 = "ZoomLevel2:"+String.valueOf(mapView.getZoomLevelDouble());

			// After fitting the span, the zoom backs off one level and is capped at 18: 19.4
			// becomes 18.4 and then 18, while 14.2 becomes 13.2.
			double zoomLevel = mapView.getZoomLevelDouble() - 1;
			if(zoomLevel > 18.0d) {
				zoomLevel = 18.0d;
			}

			((MapController) mapView.getController()).setZoom(zoomLevel);
			String str3 = "ZoomLevel3:"+String.valueOf(mapView.getZoomLevelDouble());
		}
    }

	public void onRouteLoaded(){
	}

	/**
	 * Caps the panel's height at three quarters of the screen in portrait and two thirds in
	 * landscape. For example, 1080x1920 gives 1440 and 1920x1080 gives 720. A shorter panel keeps
	 * its params unchanged.
	 */
	public void adjustScrollHeight(int width, int screenHeight, int height) {
		ViewGroup.LayoutParams params = scrollLayout.getLayoutParams();

		if (screenHeight > width) {
			// Portrait orientation

			int maxHeight = screenHeight - (screenHeight / 4);
			if (height > maxHeight) {
				params.height = maxHeight;
			}
		} else {
			// Landscape orientation
			int maxHeight = screenHeight - (screenHeight / 3);
			if (height > maxHeight) {
				params.height = maxHeight;
			}
		}

		scrollLayout.setLayoutParams(params);
	}

	/**
	 * Builds routeMarkers from the car position and the address points, then loads them into
	 * markerLayer and redraws.
	 */
	public void showRouteMarkers(double latitude, double longitude, ArrayList<GeoPoint> points) {
		try {
			final float scale = getResources().getDisplayMetrics().density;

			if(latitude != 0) {
				GeoPoint currentLocationLce = new GeoPoint(latitude, longitude);
				OverlayItem currentLocationMarker = new OverlayItem("", "", currentLocationLce);
				currentLocationMarker.setMarker(getResources().getDrawable(R.drawable.car));
				this.carMarker = currentLocationMarker;
				routeMarkers.add(this.carMarker);
			}

			// Upper-cased so the comparisons below match whatever case the setting is stored in.
			String mapType = app.getSetting("mapType").toUpperCase();

			for (int i = 0; i < points.size(); i++) {
				OverlayItem loc = new OverlayItem("", "", points.get(i));

				Drawable drawable;

				// The first point always uses the pass icon; the later points use a white marker
				// on the two listed map types and a black one otherwise.
				if (i == 0) {
					drawable = getResources().getDrawable(R.drawable.pass);
				} else if (mapType.equals("GOOGLE-SAT") || mapType.equals("GOOGLE-HYBRID")) {
					drawable = getResources().getDrawable(R.drawable.marker_white);
				} else {
					drawable =  getResources().getDrawable(R.drawable.marker_black);
				}

				loc.setMarker(drawable);

				// The last point gets a finish flag instead, but only when there is more than one
				// point; a single point keeps the pass icon.
				if (i != 0 && i == points.size() - 1) {
					if (mapType.equals("GOOGLE-SAT") || mapType.equals("GOOGLE-HYBRID")) {
						drawable = getResources().getDrawable(R.drawable.finish_flag_white);
					} else {
						drawable = getResources().getDrawable(R.drawable.finish_flag);
					}
					loc.setMarker(drawable);
				}

				routeMarkers.add(loc);
			}

			markerLayer.removeAllItems(false);
			markerLayer.addItems(routeMarkers);
			// Assumes the layer still sits at index 0, where onCreate inserted it.
			mapView.getOverlays().set(0, markerLayer);
			mapView.invalidate();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Does nothing until markerLayer exists. It removes the previous car item before adding the
	 * new one, so at most one car marker from this method stays in the layer.
	 */
	public void moveCarMarker(double latitude, double longitude){
		try{
			if(markerLayer != null){

				if(carMarker != null) {
					markerLayer.removeItem(carMarker);
					mapView.invalidate();
				}

				GeoPoint carLocation = new GeoPoint(latitude, longitude);
				OverlayItem carMarker = new OverlayItem("", "", carLocation);
				carMarker.setMarker(getResources().getDrawable(R.drawable.car));
				this.carMarker = carMarker;
				markerLayer.addItem(this.carMarker);
				mapView.scrollBy(mapView.getScrollX(), mapView.getScrollY());
				mapView.invalidate();
			}
		} catch (Exception e) {
			app.logError(e);
		}
	}

	/**
	 * Each element reads as a string like "[30.52,50.45]", which is split on the comma with the
	 * brackets stripped, giving longitude 30.52 and latitude 50.45.
	 */
	public void drawRouteLine(String jsonPoints) {
		try {
			JSONArray ja = new JSONArray(jsonPoints);
			
			int count = ja.length();
			Polyline line = new Polyline();
			ArrayList<GeoPoint> geoPoints 	= new ArrayList<>();

			// Compared as stored, without the upper-casing that showRouteMarkers applies.
			String mapType = app.getSetting("mapType");

			if(mapType.equals("GOOGLE-SAT") || mapType.equals("GOOGLE-HYBRID")) {
				line.getPaint().setColor(getResources().getColor(R.color.white_color));
				line.getPaint().setStrokeWidth(4);
			}

			for(int i = 0; i < count; i++) {

				String []str = ja.getString(i).split(",");
				double longitude  = Double.parseDouble(str[0].replace("[", ""));
				double latitude  = Double.parseDouble(str[1].replace("]", ""));
				String coord = "lng:"+longitude+"lat:"+latitude;
				geoPoints.add(new GeoPoint(latitude, longitude));
			}
			line.setPoints(geoPoints);
			// Appended after the marker layer at index 0.
			mapView.getOverlays().add(line);

			// Only built here, not run; onResume posts it so the zoom happens after the screen
			// resumes.
			routeRunnable = new Runnable() {
				@Override
				public void run() {
					zoomToMarkers(markerItems);
				}
			};

			mapView.invalidate();
		} catch (JSONException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * When panelCollapsed is true, shows the arrow layout, hides the scroll panel and footer, then
	 * clears the flag; the next call reverses all three.
	 */
	public void arrowOnClick(View view) {
		RelativeLayout relLayoutFooter = (RelativeLayout) findViewById(R.id.relLayoutFooter);
		ScrollView scrollLayout = (ScrollView) findViewById(R.id.ScrolLayout);
		RelativeLayout arrowLayout = (RelativeLayout) findViewById(R.id.arrowLayout);
		if (panelCollapsed) {
			arrowLayout.setVisibility(View.VISIBLE);
			if(scrollLayout != null) {
				scrollLayout.setVisibility(View.GONE);
			}
			relLayoutFooter.setVisibility(View.GONE);
			panelCollapsed = false;
		} else {
			panelCollapsed = true;
			arrowLayout.setVisibility(View.GONE);
			relLayoutFooter.setVisibility(View.VISIBLE);
			if(scrollLayout != null) {
				scrollLayout.setVisibility(View.VISIBLE);
			}
		}
	}
	
	/**
	 * Android's org.json returns the text "null" from getString for a JSON null, so both the empty
	 * string and "null" give an empty part; other parts are passed with ", " to
	 * TextBuilder.concat.
	 */
	public final String formatAddressPart(String addressPart) {
		if(addressPart.equals("") || addressPart.equals("null"))
			return "";
		return TextBuilder.concat(addressPart, ", ").toString();		
	}
	
	/**
	 * All nine fields are read before anything is concatenated, so a missing key throws before
	 * adr2 is assigned; the error is logged and "" is returned.
	 */
	public final String formatAddress(JSONArray jsonArrayAddresses, int i) {
		String adr2 = "";
		try {
			JSONObject jsonObject = jsonArrayAddresses.getJSONObject(i);
			String city = jsonObject.getString("city"); 
			String street = jsonObject.getString("street"); 
			String number = jsonObject.getString("number"); 
			String porch = jsonObject.getString("entrance"); 

			String org_city = jsonObject.getString("org_city"); 
			String org_name = jsonObject.getString("org_name"); 
			String org_street = jsonObject.getString("org_street"); 
			String org_number= jsonObject.getString("org_number"); 

			String shortAddress = jsonObject.getString("all_name");

			adr2 = formatAddressPart(city)
					+ formatAddressPart(street)
					+ formatAddressPart(number)
					+ formatAddressPart(porch)
					
					+ formatAddressPart(org_city)
					+ formatAddressPart(org_name)
					+ formatAddressPart(org_street)
					+ formatAddressPart(org_number)
					+ formatAddressPart(shortAddress);
		} catch (Exception e) {
			app.logError(e);
		}
		return adr2;
	}

	/**
	 * Same steps as onBackPressed, for a button in the layout.
	 */
	public void backOnClick(View view) {
		super.onBackPressed();
		finished = true;
		finish();
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
		finished = true;
		finish();
	}
	    
    /**
     * Adds three items with ids 111, 222 and 333, titled by the first three app.mapTypeNames
     * entries.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        SubMenu subMenu = menu.addSubMenu(app.getResString(R.string.selecting_map));
        subMenu.add(0,  111, 0, app.mapTypeNames[0]);
        subMenu.add(0,  222, 0, app.mapTypeNames[1]);
        subMenu.add(0,  333, 0, app.mapTypeNames[2]);
        
        return true;
    }

	@Override
	public void onDestroy() {
		super.onDestroy();
		finished = true;
	}

	@Override
	public void onPause() {
		super.onPause();
		finished = true;
	}

	@Override
	public void onResume() {
		super.onResume();

		// Posted again on every resume once a route has been parsed, with a 100 ms delay.
		if (mapView != null && routeRunnable != null) {
			mapView.postDelayed(routeRunnable, 100);
		}

		finished = false;
	}
}
