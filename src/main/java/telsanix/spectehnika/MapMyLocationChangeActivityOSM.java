/*
 * Shows an osmdroid map on which the user picks a point by long-pressing or by locating
 * themselves, draws that point's marker and passes its coordinates with the `direction` extra to
 * `OrderSender`. While the activity is resumed, a `Timer` reloads a JSON list of vehicles every 10
 * seconds on its own thread and posts their redraw to the main-thread `handler`. The map's
 * overlays keep fixed slots: 0 takes gestures, 1 holds vehicle markers and 2 holds the chosen
 * point. `onCreate` must fill slots 0 and 1 before `addOverlayMarker` can use slot 2. The ready
 * button compares the address saved under `"tochka" + direction` with the edited text and saves
 * the text when they differ.
 */
package telsanix.spectehnika;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONObject;
import org.osmdroid.api.IMapController;
import org.osmdroid.events.MapEventsReceiver;
import org.osmdroid.util.GeoPoint;
import org.osmdroid.views.MapController;
import org.osmdroid.views.MapView;
import org.osmdroid.views.overlay.ItemizedIconOverlay;
import org.osmdroid.views.overlay.MapEventsOverlay;
import org.osmdroid.views.overlay.OverlayItem;

import unnamed.RequestParam;
import unnamed.TextBuilder;
import unnamed.OrderSender;

import telsanix.activity.AdressActivity;
import telsanix.activity.HistoryActivity;
import telsanix.driver.OsmandApplication;
import telsanix.mycityd.R;

public class MapMyLocationChangeActivityOSM extends Activity implements MapEventsReceiver {

	/**
	 * Last created activity; background runnables, tap handlers and the dialog builder reach the
	 * views and the `isFinishing` check through it.
	 */
	public static MapMyLocationChangeActivityOSM instance;

	/**
	 * Created during activity construction on the main thread, so runnables posted here can touch
	 * views.
	 */
	public Handler handler = new Handler();
	public OsmandApplication app;
	/**
	 * Taken from the `"hu"` extra; `"1"` picks the red point marker and `"2"` picks the second
	 * header string.
	 */
	public String direction;

	public Timer timer;
	public TimerTask timerTask;

	public MapView mapView;
	public EditText addressEditText;
	public Button orderButton;
	public int defaultZoom = 17;

	public AlertDialog mapTypeDialog;

	/**
	 * Shared by the vehicle overlay and its tap handler; the handler looks snippets up by index in
	 * this same list.
	 */
	public ArrayList<OverlayItem> markers = new ArrayList<OverlayItem>();

	public JSONArray bortList;

	/**
	 * Puts a one-item overlay in slot 2, so each new point replaces the old one. With slots 0 and
	 * 1 filled the size is 2, so it adds; after that the size is 3, so it replaces.
	 */
	public void addOverlayMarker(final GeoPoint gPt, int imageId) {
		try {

			ArrayList<OverlayItem> markers = new ArrayList<OverlayItem>();
			OverlayItem item = new OverlayItem("", "", gPt);
			item.setMarker(getResources().getDrawable(imageId));
			markers.add(item);

			Drawable marker = getResources().getDrawable(imageId);
			ItemizedIconOverlay<OverlayItem> markerItemOverlay = new ItemizedIconOverlay<OverlayItem>(markers, marker, new ItemizedIconOverlay.OnItemGestureListener<OverlayItem>() {
				@Override
				public boolean onItemSingleTapUp(int index, OverlayItem item) {
					return false;
				}

				@Override
				public boolean onItemLongPress(int index, OverlayItem item) {
					return false;
				}
			}, getApplicationContext());

			if (mapView.getOverlays().size() > 2) {
				mapView.getOverlays().set(2, markerItemOverlay);
			} else {
				mapView.getOverlays().add(2, markerItemOverlay);
			}

			mapView.invalidate();
		} catch (Exception e) {
			app.logError(e);
		}
	}

	/**
	 * Draws the marker later on the map view's queue, but builds the `OrderSender` at once with
	 * longitude before latitude. The object is not kept, so only its constructor's work counts.
	 */
	public void selectPoint(final GeoPoint gPt) {
		try {

			mapView.post(new Runnable() {
				@Override
				public void run() {
					showPointMarker(gPt);
				}
			});

			try {
				OrderSender orderSender = new OrderSender(app, gPt.getLongitude(), gPt.getLatitude(), direction);
			} catch (Exception e) {
				app.logError(e);
			}

		} catch (Exception e) {
			app.logError(e);
		}
	}

	/**
	 * Runs on the main thread. It rebuilds `markers` from `bortList`, using `"y"` as latitude and
	 * `"x"` as longitude, and replaces slot 1 with a new overlay over that list.
	 */
	public void showBortMarkers() {
		try {

			markers.clear();

			for (int i = 0; i < bortList.length(); i++) {

				JSONObject bortObj = bortList.getJSONObject(i);
				GeoPoint gPt = new GeoPoint(bortObj.getDouble("y"), bortObj.getDouble("x"));
				Drawable marker = null;
				// Vehicles whose `"rezerv"` is exactly `"t"` get drawable `r`; every other value
				// gets `g`.
				if (bortObj.getString("rezerv").equals("t")) {
					marker = getResources().getDrawable(R.drawable.r);
				} else {
					marker = getResources().getDrawable(R.drawable.g);
				}

				// The whole vehicle object goes in the snippet, so a tap can rebuild it without
				// another request.
				OverlayItem item = new OverlayItem("", bortObj.toString(), gPt);
				item.setMarker(marker);
				markers.add(item);
			}

			ItemizedIconOverlay<OverlayItem> markerItemOverlay = new ItemizedIconOverlay<OverlayItem>(getApplicationContext(),
					markers, new ItemizedIconOverlay.OnItemGestureListener() {
						@Override
						@SuppressLint("NewApi")
						public boolean onItemSingleTapUp(final int index, final Object item) {
							OverlayItem mItem = (OverlayItem) item;

							try {

								String message = markers.get(index).getSnippet();
								// Only snippets that look like a JSON object are parsed; the tap
								// is reported as handled in every case.
								if (message.startsWith("{")) {
									JSONObject jsonObject = new JSONObject(message);
									app.openPoint(jsonObject, instance);
								}
							} catch (Exception e) {
								app.logError(e);
							}

							return true;
						}

						@Override
						public boolean onItemLongPress(final int index, final Object item) {
							OverlayItem mItem = (OverlayItem) item;
							return false;
						}
					});

			// Uses `set`, not `add`, because `onCreate` has already filled slot 1.
			mapView.getOverlays().set(1, markerItemOverlay);
			mapView.invalidate();

		} catch (Exception e) {
			app.logError(e);
		}
	}

	/**
	 * Called from the timer thread. The network load runs here, and only drawing is posted to the
	 * main thread. An empty list posts nothing, so the last drawn markers stay. An exception here
	 * is logged, and no redraw is posted.
	 */
	public void refreshBorts() {
		try {

			loadBortList();

			if (bortList.length() > 0) {

				handler.post(new Runnable() {
					@Override
					public void run() {
						showBortMarkers();
					}
				});

			}

		} catch (Exception e) {
			app.logError(e);
		}
	}

	/**
	 * Safe to call from any thread because the dialog is built inside a posted runnable. A
	 * still-open earlier dialog is dismissed before the new one replaces it.
	 */
	public void showItemsDialog(final String title, final String[] items) {
		try {

			handler.post(new Runnable() { // Show dialog for other threads

						@Override
						public void run() {
							AlertDialog.Builder builder = new AlertDialog.Builder(instance);
							builder.setTitle(title);
							builder.setCancelable(false);
							builder.setItems(items,
									new DialogInterface.OnClickListener() {
										@Override
										public void onClick(DialogInterface dialog, int n) {
											try {
												String item = items[n];
												// Stores the chosen label under `"mapType"` before
												// the tile source is rebuilt.
												app.setPref("mapType", item);
												applyMapSource();
											} catch (Exception e) {
												app.logError(e);
											}

											dialog.dismiss();
										}
									});

							if (mapTypeDialog != null) {
								mapTypeDialog.dismiss();
							}
							mapTypeDialog = builder.create();
							mapTypeDialog.show();
						}
					});

		} catch (Exception e) {
			app.logError(e);
		}
	}

	/**
	 * Any of the three marker strings gives an empty list. If parsing or the request throws,
	 * `bortList` keeps its previous value.
	 */
	public void loadBortList() {
		try {

			String responce = app.httpGet("http://" + app.getServerHost()
					+ "/clientService/getBortJSON.php");
			if (!responce.equals("connectionerror") && !responce.equals("error") && !responce.equals("norecord")) {

				bortList = new JSONArray(responce); 

			} else {

				bortList = new JSONArray();
			}

		} catch (Exception e) {
			app.logError(e);
		}
	}

	/**
	 * Builds the request body on the calling thread and sends it on a new thread. It reads
	 * `position.latitude`, `longitude` and `precision` from a response that begins with `{`. It
	 * posts the result only if the activity still exists and is not finishing. When `isSelect` is
	 * true, it also selects the found point.
	 */
	public void locateByNetwork(final boolean isSelect) {
		String json = app.buildLocationJson(app).toString();

		final ArrayList<RequestParam> params = new ArrayList<RequestParam>();
		params.add(new RequestParam("json", json));

		Thread thread = new Thread() {
			@Override
			public void run() {

				try {

					// An empty setting falls back to the built-in base URL, and `/geolocation` is
					// appended in both cases.
					String url = app.getSetting("yandex_lbs_base_url");
					if (url.equals(""))
						url = "https://api.lbs.yandex.net";
					url = url + "/geolocation";
					String response = app.sendRequest(url, params);

					if (response != null && response.startsWith("{")) {

						JSONObject responseObj = new JSONObject(response);
						JSONObject positionObj = responseObj.getJSONObject("position");
						final double latitude = positionObj.getDouble("latitude");
						final double longitude = positionObj.getDouble("longitude");
						final double precision = positionObj.getDouble("precision");

						if (instance != null && !instance.isFinishing()) {
							handler
									.post(new Runnable() {
										@Override
										public void run() {
											try {
												app.centerMap(latitude, longitude,
														isSelect, precision,
														instance.mapView,
														instance.defaultZoom);
												
												if (isSelect) {
													instance.selectPoint(new GeoPoint(
															latitude,
															longitude));
												}
												
											} catch (Exception e) {
												app.logError(e);
											}
										}
									});
						}

					}

				} catch (Exception e) {

					app.logError(e);
				}

			}
		};
		thread.start();
	}

	/**
	 * Prefers the last known location when coarse-location permission is held, and selects it
	 * right away. Otherwise it falls back to network lookup with selection on.
	 */
	public void locateMe () {
		try {

			Location location = null;
			if (app.hasPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION))
				location = app.getLastLocation();

			if (location != null) {
				double latitude = location.getLatitude();
				double longitude=  location.getLongitude();
				app.centerMap(latitude, longitude, true, 0, mapView, defaultZoom);
				selectPoint(new GeoPoint(latitude, longitude));

			} else {

				locateByNetwork(true);

			}

		} catch (Exception e) {
			app.logError(e);
		}

	}

	/**
	 * Any `direction` other than `"1"` gets the green marker.
	 */
	public void showPointMarker(GeoPoint gPt) {
		try {

			if (direction.equals("1")) {
				addOverlayMarker(gPt, R.drawable.marker_red);
			} else {
				addOverlayMarker(gPt, R.drawable.marker_green);
			}

		} catch (Exception e) {
			app.logError(e);
		}
	}

	public void startTimer() {
		try {

			timer = new Timer();
			timerTask = new TimerTask() {
				@Override
				public void run() {
					refreshBorts();
				}
			};
			// Delay 0 and period 10000 ms, so the first refresh runs as soon as the activity
			// resumes.
			timer.schedule(timerTask, 0, 10000);

		} catch (Exception e) {
			app.logError(e);
		}
	}

	/**
	 * Both objects are created together in `startTimer`, so checking one covers both. A cancelled
	 * `Timer` cannot be reused, which is why `startTimer` makes a new one.
	 */
	public void stopTimer() {
		if (timerTask != null) {
			timerTask.cancel();
			timer.cancel();
		}
	}

	@Override
	public boolean longPressHelper(final GeoPoint gPt) {

		mapView.post(new Runnable() {
			@Override
			public void run() {
				selectPoint(gPt);
			}
		});

		return true;
	}

	@Override
	public boolean singleTapConfirmedHelper(GeoPoint gPt) {
		return false;
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();

	}

	@Override
	public void onPause() {
		super.onPause();
		// Stops polling while the activity is hidden; `onResume` starts a fresh timer.
		stopTimer();
	}

	@Override
	public void onResume() {
		super.onResume();
		startTimer();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		try {

			setContentView(R.layout.otkuda_activity3);

			instance = this;
			app = (OsmandApplication) this.getApplication();
			mapView = (MapView) findViewById(R.id.mapview);
			mapView.setBuiltInZoomControls(false);
			mapView.setMultiTouchControls(true);
			mapView.setTilesScaledToDpi(true);
			// Runs before `direction` is read, so tile setup does not depend on it.
			applyMapSource();

			Bundle bundle = getIntent().getExtras();
			// A missing extras bundle throws here, and the catch skips the rest of the setup.
			direction = bundle.getString("hu");

			IMapController mapController = mapView.getController();
			MapController zoomableController = (MapController) mapController;
			zoomableController.setZoom(defaultZoom);

			Location location = null;
			if (app.hasPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION))
				location = app.getLastLocation();

			if (location != null) {
				app.centerMap(location.getLatitude(), location.getLongitude(),
						false, 0,mapView, defaultZoom);
			} else {
				// Only centers the map on first open; it does not select a point, unlike
				// `locateMe`.
				locateByNetwork(false);
			}

			addressEditText = (EditText) findViewById(R.id.searchTextView);

			orderButton = (Button) findViewById(R.id.buttonMakeOrder);
			orderButton.setEnabled(false);

			MapEventsOverlay locationOverlay = new MapEventsOverlay(this, this);
			// Slot 0, so the gesture overlay sits under the markers and gets long presses.
			mapView.getOverlays().add(0, locationOverlay);

			// Header
			TextView headerTextView = (TextView) findViewById(R.id.headerTextView);
			if (direction.equals("2")) {
				headerTextView.setText(getResources().getString(R.string.kuda));
			} else {
				headerTextView.setText(getResources().getString(R.string.otkuda));
			}

			//Markers
			ItemizedIconOverlay<OverlayItem> markerItemOverlay = new ItemizedIconOverlay<OverlayItem>(getApplicationContext(),
					markers, new ItemizedIconOverlay.OnItemGestureListener() {
						@Override
						public boolean onItemSingleTapUp(int index, Object item) {
							OverlayItem mItem = (OverlayItem) item;
							return true;
						}
						
						@Override
						public boolean onItemLongPress(int index, Object item) {
							OverlayItem mItem = (OverlayItem) item;
							return false;
						}
					});

			// Placeholder for slot 1, which `showBortMarkers` later replaces, so slot 2 can be
			// used.
			mapView.getOverlays().add(1, markerItemOverlay);

		} catch (Exception e) {
			app.logError(e);
		}

	}

	public void backOnClick(View view) {
		super.onBackPressed();
		finish();

	}

	/**
	 * Joins the saved city, street and house number with `", "` and skips empty parts. For
	 * example, `"A"`, `"B"`, `"5"` gives `"A, B, 5"`, and an empty city with `"B"`, `"5"` gives
	 * `"B, 5"`. If the field still matches, it just closes.
	 */
	public void buttonReadyOnClick(View view) {

		JSONObject addressObj = app.getJson("tochka" + direction);

		try {

			String city = URLDecoder.decode(app.getJsonString(addressObj, "city"));
			if (city.equals("")) {
				city = "";
			}

			String orderStr = URLDecoder.decode(app.getJsonString(addressObj, "street"));
			String street = orderStr;
			if (!street.equals("")) {
				if (!city.equals("")) {
					city = city + ", " + street;
				} else {
					city = city + street;
				}
			}

			String homeNum = URLDecoder.decode(app.getJsonString(addressObj, "dom"));

			if (!homeNum.equals("")) {
				if (!city.equals("")) {
					city = city + ", " + homeNum;
				} else {
					city = city + homeNum;
				}
			}

			String curText = "";
			curText = addressEditText.getText().toString();

			if (!curText.equals(city)) {

				// Edited text is accepted only when a map point was saved earlier; otherwise the
				// user is asked to pick one and the screen stays open.
				String textpoint = URLDecoder.decode(app.getJsonString(addressObj, "textpoint"));

				if (textpoint.equals("")) {
					app.showAlert("Внимание",
							"Укажите точку на карте",
							this);
					return;
				}

				// Free text goes whole into `street`, with `city` and `dom` left empty, so the
				// next comparison builds exactly that text.
				JSONObject textJsonObj = new JSONObject();
				textJsonObj.put("city", "");
				textJsonObj.put("street", curText);
				textJsonObj.put("dom", "");
				textJsonObj.put("textpoint", textpoint);

				app.saveJson("tochka" + direction, textJsonObj);
			}


			finish();

		} catch(Exception e) {
			TextBuilder.appendError(e, TextBuilder.newBuilder(" "), "toast");
		}
	}

	public void editOnClick(View view) {

		try {

			Intent intent = new Intent(MapMyLocationChangeActivityOSM.this, AdressActivity.class);
			intent.putExtra("hu", direction);
			startActivity(intent);

		} catch(Exception e) {
			app.logError(e);
		}
	}

	public void layerOnClick(View view) {

		showItemsDialog("Выбор карты", new String[] { "OSM", "Google", "Google-Hybrid",	"Google-Sat", "2Gis" });
		
	}

	public void applyMapSource() {
		mapView.setTileSource(app.mapHelper.createTileSource());
	}

	public void historyOnClick(View view) {

		try {

			Intent intent = new Intent(MapMyLocationChangeActivityOSM.this, HistoryActivity.class);
			startActivity(intent);

		} catch(Exception e) {
			app.logError(e);
		}

		// Runs even when starting the history screen throws.
		finish();
	}

	public void onClickFindMe(View view) {

		locateMe();
	}

	public void onClickButtonZoomOut(View view) {
		try {

			final int currentZoomLevel = mapView.getZoomLevel();

			// Zoom never goes below 0, and the next handler stops it at the map's maximum.
			if (currentZoomLevel <= 0)
				return;

			IMapController mapController = mapView.getController();
			MapController zoomableController = (MapController) mapController;
			zoomableController.setZoom(currentZoomLevel - 1);

		} catch (Exception e) {
			app.logError(e);
		}
	}

	public void onClickButtonZoomIn(View view) {
		try {

			final int currentZoomLevel = mapView.getZoomLevel();

			final int maxZoomLevel = (int) mapView.getMaxZoomLevel();

			if (currentZoomLevel >= maxZoomLevel)
				return;

			IMapController mapController = mapView.getController();
			MapController zoomableController = (MapController) mapController;
			zoomableController.setZoom(currentZoomLevel + 1);

		} catch (Exception e) {
			app.logError(e);
		}
	}
}
