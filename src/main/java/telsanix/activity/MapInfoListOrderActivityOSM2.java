/*
 * Shows a driver's map screen with the current location, markers for open orders, or the detail
 * view of one order with its numbered addresses, route, price, distance and take/cancel controls.
 * onCreate stacks overlays in a fixed order (location at 0, addresses at 1, orders at 2), and
 * later code swaps overlays by those indices. Launching with an info_order_json extra, or any
 * later call to showOrderInfo, puts the screen in order-info mode, tracked by showingOrderInfo
 * together with finishOnExit and actionDone. A decision from createButtons or createSliderControls
 * sends a command through the app object, wakes its notify thread and may close the activity. The
 * button path then calls resetOrderState and refreshOrdersIfIdle to go back to the order markers,
 * while resumeAction, set by showOrderInfo, is posted from onResume to frame the route.
 */
package telsanix.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.os.Bundle;
import android.os.Handler;
import android.os.StrictMode;
import android.preference.PreferenceManager;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.ContextMenu;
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
import org.osmdroid.config.Configuration;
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

public class MapInfoListOrderActivityOSM2 extends Activity {

	public MyLocationNewOverlay locationOverlay;// оверлей моего положения
	/**
	 * Set in onCreate to the most recently created instance; the button and slider handlers pass
	 * it to app.showAlert and app.showProgress as the owning activity.
	 */
	public static MapInfoListOrderActivityOSM2 activeInstance;
	public OsmandApplication app;
	public ImageButton centerMapButton;
	public ImageButton menuModeButton;
	/**
	 * Wraps addressMarkers; showAddressMarkers adds items through it and resetOrderState removes
	 * them all.
	 */
	public ItemizedIconOverlay<OverlayItem> addressOverlay;

	public MapView mapView;
	public RelativeLayout descriptionContainer;
	public Handler uiHandler = new Handler();

	/**
	 * Backs both the order overlay made in onCreate and the one made in showOrderMarkers;
	 * showOrderMarkers and showOrderInfo clear it before use.
	 */
	public ArrayList<OverlayItem> orderMarkers = new ArrayList<OverlayItem>();
	public ArrayList<OverlayItem> addressMarkers = new ArrayList<OverlayItem>();
	public Timer countdownTimer;
	public Timer timeoutTimer;
	public TimerTask countdownTask;
	public Button selectedButton;
	public Button[] optionButtons;
	/**
	 * Countdown length in seconds; startCountdown starts no timers unless this is above 0.
	 */
	public int timeoutSeconds;
	/**
	 * Set once a decision has been handled and by stopTimers; the slider ignores further swipes
	 * while it is true, but the buttons do not check it.
	 */
	public boolean actionDone = false;
	/**
	 * Label of the button whose action matched btnSelectable in createButtons; the countdown text
	 * is built from it.
	 */
	public String selectedLabel = "";

	/**
	 * Reset to 0 by stopTimers; while it is 0 a cancel swipe on the slider sends no command to the
	 * server.
	 */
	public int responseState = 0;
	/**
	 * Tick counter of the countdown; the remaining seconds shown are timeoutSeconds minus this
	 * value.
	 */
	public int elapsedSeconds = 0;

	public boolean driverStarted;
	/**
	 * Zoom task built by showOrderInfo; onResume posts it 100 ms after every resume, so the route
	 * is reframed each time the screen comes back.
	 */
	public Runnable resumeAction;

	/**
	 * When true, a decision or the back key closes this activity; when false, back calls
	 * app.goBack() instead. It is true when the screen opens with order JSON and false after an
	 * order marker is tapped.
	 */
	public boolean finishOnExit = false;
	/**
	 * Text size in sp, read from a string preference with default "20"; a non-numeric value makes
	 * Integer.valueOf throw and aborts onCreate.
	 */
	public Integer fontSize;
	/**
	 * While true, onResume does not re-enable my-location and refreshOrdersIfIdle does not redraw
	 * order markers.
	 */
	public boolean showingOrderInfo = false; // true если отображаем инфу о заказе и не учитываем показ  маркеров заказов

	/**
	 * Builds the map and its three overlays in a fixed order, then, if the launching intent
	 * carries a non-empty info_order_json extra, shows the header and renders that order.
	 */
	@SuppressLint("NewApi")
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Window features must be requested before setContentView, otherwise Android throws.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		elapsedSeconds = 0;
		setContentView(R.layout.car_map_activity2);
		activeInstance = this;
		app = (OsmandApplication) getApplication();
		// Installs a VM policy with no detections, so no VM-wide StrictMode checks remain active
		// for the process.
		StrictMode.setVmPolicy(new StrictMode.VmPolicy.Builder().build());

		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(this);
		fontSize = Integer.valueOf(sp.getString(getString(R.string.pref_fontOrderDialog), "20"));
		// Получить intent, который вызвал это активное окно
		
		String message = getIntent().getStringExtra("info_order_json");
		// The header stays hidden unless order JSON arrives with the intent.
		LinearLayout headerLayout = (LinearLayout) findViewById(R.id.headerLayout);
		headerLayout.setVisibility(View.GONE);
		// osmdroid sends this user agent with its tile requests.
		Configuration.getInstance().setUserAgentValue("telsanix.mycityd");
		mapView = (MapView) this.findViewById(R.id.mapview);
		mapView.setUseDataConnection(true);
		mapView.setBuiltInZoomControls(false);
		mapView.setMultiTouchControls(true);
		mapView.setTilesScaledToDpi(true);

		// The same call is repeated in onContextItemSelected after the saved map type changes.
		mapView.setTileSource(app.mapHelper.getTileSource());

		// The description panel stays hidden until showOrderInfo makes it visible.
		descriptionContainer = (RelativeLayout) findViewById(R.id.relLayout2);
		descriptionContainer.setVisibility(View.GONE);

		centerMapButton = (ImageButton) findViewById(R.id.ic_center_map);
		menuModeButton = (ImageButton) findViewById(R.id.ic_menu_mapmode);

		centerMapButton.setVisibility(View.VISIBLE);
		menuModeButton.setVisibility(View.VISIBLE);

		centerMapButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Log.i("TAG", "centerMap clicked ");
				// With no last known location the tap does nothing.
				Location myLocation = app.getLastLocation();
				if (myLocation != null) {
					Log.i("TAG", "centerMap2 clicked ");
					GeoPoint myLocation2 = new GeoPoint(myLocation.getLatitude(), myLocation.getLongitude());
					((MapController) mapView.getController()).animateTo(myLocation2);
					mapView.postInvalidate();
				}
			}
		});

		// Registering the context menu lets the plain click below open it at once, not only on
		// long press.
		menuModeButton.setOnCreateContextMenuListener(this);
		registerForContextMenu(menuModeButton);
		menuModeButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Log.i("TAG", "ic_menu_mapmode clicked ");
				v.showContextMenu();
			}
		});

		// новый маркер твоего положения
		AdditionService service = app.additionService;
		// The location overlay is always created (through the service when it runs, else through
		// this activity), so the address overlay insert at index 1 finds it in the list.
		{
			// The provider uses the running service as its context when there is one, else this
			// activity.
			GpsMyLocationProvider locationProvider = new GpsMyLocationProvider(service != null ? service : this);
			this.locationOverlay = new MyLocationNewOverlay(locationProvider, this.mapView);

			BitmapDrawable bd = (BitmapDrawable) mapView.getContext().getResources().getDrawable(R.drawable.twotone_navigation_black_48);
			Bitmap navIcon = bd.getBitmap();
			// The same bitmap serves as the direction arrow and the person icon.
			locationOverlay.setDirectionArrow(navIcon, navIcon);
			locationOverlay.setPersonIcon(navIcon);

			// Added first so it sits at index 0 and the insert at index 1 below has a valid
			// position.
			mapView.getOverlays().add(locationOverlay);

		}

		// Tapping an address marker toasts its title when it is not empty and consumes the tap;
		// long press is left unhandled.
		addressOverlay = new ItemizedIconOverlay<OverlayItem>(getApplicationContext(), addressMarkers,
				new ItemizedIconOverlay.OnItemGestureListener() {
					@Override
					public boolean onItemSingleTapUp(final int index, final Object o) {
						String oId = ((OverlayItem) o).getTitle();
						if (!oId.equals("")) {
							Toast.makeText(getApplicationContext(), oId, Toast.LENGTH_SHORT)
									.show();
						}
						return true;
					}

					@Override
					public boolean onItemLongPress(final int pIndex, final Object pItem) {
						return false;
					}
				});

		// Overlay slots from here on are 0 location, 1 addresses, 2 orders; showOrderMarkers and
		// showAddressMarkers replace slot 1, and resetOrderState writes slot 3.
		mapView.getOverlays().add(1, addressOverlay);
		// Tapping a marker on this overlay only toasts its title; the overlay built in
		// showOrderMarkers requests order details instead.
		ItemizedIconOverlay<OverlayItem> orderOverlay = new ItemizedIconOverlay<OverlayItem>(getApplicationContext(),
				orderMarkers, new ItemizedIconOverlay.OnItemGestureListener() {
					@Override
					public boolean onItemSingleTapUp(final int index, final Object o) {
						String tapedMarker = ((OverlayItem) o).getTitle();
						if (!tapedMarker.equals("")) {
							Toast.makeText(getApplicationContext(), tapedMarker, Toast.LENGTH_SHORT)
									.show();
						}
						return true;
					}

					@Override
					public boolean onItemLongPress(final int pIndex, final Object pItem) {
						return false;
					}

				});

		mapView.getOverlays().add(2, orderOverlay);

		// finishOnExit is set so that taking or cancelling this order closes the screen.
		if (message != null && !message.equals("")) {
			TextView headerText = (TextView) findViewById(R.id.headerTextView);
			headerText.setText(app.getResString(R.string.info_about_order));
			headerLayout.setVisibility(View.VISIBLE);

			showingOrderInfo = true;
			finishOnExit = true;
			showOrderInfo(message);
		}

	}

	// _________________________ОТРИСОВКА МАРКЕРОВ ЗАКАЗОВ

	public void showOrderMarkers() // рисуем все заказы которые поступили и не взяты
	{
		// Rebuilds order markers from app.listOrders, one per order at its first address, with the
		// firm as title and the order id as snippet. Any exception inside one order skips only
		// that order; exceptions elsewhere are printed and end the rebuild.
		try {

			orderMarkers.clear(); // основной массив
			addressMarkers.clear(); // массив маркеров
			descriptionContainer.setVisibility(View.GONE);
			// Starts at 0 so the counter shows 0 when no order yields a marker; it is raised after
			// each marker is added.
			app.orderCounter.setCount(0);

			for (Map.Entry<String, JSONObject> order : app.listOrders.entrySet())
			{
				try {
					JSONObject obj = order.getValue();
					// A missing key throws JSONException into the per-order catch, which prints
					// the stack trace.
					obj.getString("command"); // заказ без поля command пропускаем
					// The addresses value is a JSON array stored as a string; an empty array
					// throws and the order is skipped.
					JSONArray array2 = new JSONArray(obj.getString("addresses"));
					JSONObject entity = array2.getJSONObject(0);
					String coord_x = entity.getString("coord_x");
					String coord_y = entity.getString("coord_y");
					String id_order = obj.getString("id_order");

					String firma = obj.getString("firma");

					// dt_pre_order is optional; without it the value stays "" and the order gets
					// the regular icon.
					String date_preorder = "";
					try {
						date_preorder = obj.getString("dt_pre_order");
					} catch (Exception e2) {

					}

					// Only coord_y is tested, against "", "0" and "0.0"; a non-numeric coordinate
					// still throws in parseDouble and skips the order.
					if (coord_y.equals("") || coord_y.equals("0") || coord_y.equals("0.0")) {
						continue;
					}

					// coord_y is the latitude and coord_x the longitude.
					double latitude = Double.parseDouble(coord_y);
					double longitude = Double.parseDouble(coord_x);
					GeoPoint geopoint = new GeoPoint(latitude, longitude);

					Drawable pass_pre;
					if (date_preorder != null && !date_preorder.equals("")) {
						pass_pre = getResources().getDrawable(R.drawable.pass_pre);
					}
					else {
						pass_pre = getResources().getDrawable(R.drawable.pass);
					}
					// создаём маркер
					OverlayItem marker = new OverlayItem(firma, id_order, geopoint);
					marker.setMarker(pass_pre); // задаем иконку для маркера

					orderMarkers.add(marker);

					app.orderCounter.setCount(orderMarkers.size());

				} catch (Exception e) {
					e.printStackTrace();
				}
			}

			// With no markers the overlay in slot 1 is left as it was, though both marker lists
			// were cleared above.
			if (orderMarkers.size() > 0) {

				ItemizedIconOverlay<OverlayItem> orderOverlay = new ItemizedIconOverlay<OverlayItem>(getApplicationContext(),
						orderMarkers, new ItemizedIconOverlay.OnItemGestureListener() {
							@Override
							public boolean onItemSingleTapUp(final int index, final Object o) {
								// Requests details as get_info_order2:<id>:<firm>; setting
								// showingOrderInfo stops marker refreshes and location
								// re-enabling, and clearing finishOnExit keeps the screen open
								// after the decision.
								String tapedMarker = ((OverlayItem) o).getTitle();
								String idOrder = ((OverlayItem) o).getSnippet();
								showingOrderInfo = true;
								finishOnExit = false;
								String msg = app.getResString(R.string.expect_a_response_from_the_server);
								app.showProgress(msg, MapInfoListOrderActivityOSM2.this);

								app.sendCommand("get_info_order2:" + idOrder + ":" + tapedMarker);
								return true;
							}

							@Override
							public boolean onItemLongPress(final int pIndex, final Object pItem) {
								return false;
							}
						});

				// Puts this overlay into slot 1, the address slot from onCreate;
				// showAddressMarkers later puts addressOverlay back there.
				mapView.getOverlays().set(1, orderOverlay);
				mapView.invalidate();
			}

		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	//_________________________ОТРИСОВКА МАРКЕРОВ АДРЕСОВ ЗАКАЗА

	public void showAddressMarkers(ArrayList<? extends GeoPoint> markerPointList, ArrayList<String> titleList, ArrayList<Boolean> pre_orderList) {
		// Draws one marker per point: the first uses pass_pre or pass depending on
		// pre_orderList.get(0), middle ones a plain marker, and the last, if there is more than
		// one point, a finish flag. Example: three points give pass, marker, flag; one point gives
		// only the pass icon. titleList must be at least as long as the points, otherwise the
		// exception is caught and drawing stops.
		try {

			addressMarkers.clear();
			boolean darkTheme = false;
			float density = getResources().getDisplayMetrics().density;
			String type = app.getSetting("mapType").toUpperCase();
			// The setting is upper-cased, so the white variants are chosen for these two types in
			// any letter case.
			if (type.equals("GOOGLE-SAT") || type.equals("GOOGLE-HYBRID")) {
				darkTheme = true;
			}
			for (int i = 0; i < markerPointList.size(); i++) {
				String title = titleList.get(i);
				OverlayItem mar = new OverlayItem(title, "", markerPointList.get(i));
				// создаём маркер
				Drawable markerDrawable = null;
				if (i == 0) {
					boolean pre_order = pre_orderList.get(i);
					if (pre_order) {
						Drawable passDrawable = getResources().getDrawable(R.drawable.pass_pre);
						markerDrawable = passDrawable;
					}
					else {
						Drawable passDrawable = getResources().getDrawable(R.drawable.pass);
						markerDrawable = passDrawable;
					}
				}
				else {

					if (darkTheme == true) markerDrawable = getResources().getDrawable(R.drawable.marker_white);
					else markerDrawable = getResources().getDrawable(R.drawable.marker_black);
				}

				if (i != 0 && i == markerPointList.size() - 1) // последнему маркеру меняем иконку
				{
					if (darkTheme == true) markerDrawable = getResources().getDrawable(R.drawable.finish_flag_white);
					else markerDrawable = getResources().getDrawable(R.drawable.finish_flag);
				}
				mar.setMarker(markerDrawable); // задаем иконку для маркера
				// Adding through the overlay rather than into addressMarkers directly keeps the
				// overlay's item set current.
				addressOverlay.addItem(mar);
			}

			// Restores addressOverlay to slot 1, replacing any order overlay showOrderMarkers put
			// there.
			mapView.getOverlays().set(1, addressOverlay);
			mapView.invalidate();

		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	//______________________КОНТЕКСТНОЕ МЕНЮ ПЕРЕКЛЮЧЕНИЯ ВИДА КАРТЫ
	@Override
	public void onCreateContextMenu(ContextMenu menu, View v,
			ContextMenu.ContextMenuInfo menuInfo) {
		// Each item id is its index in mapTypes, which onContextItemSelected uses to look up the
		// chosen type.
		menu.setHeaderTitle(app.getResString(R.string.selecting_map));
		String[] arrayOfString = app.mapHelper.mapTypes;
		for (int i = 0; i < arrayOfString.length; i++) {
			menu.add(0, i, 0, arrayOfString[i]);
		}

	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		int id = item.getItemId();

		// Saves the chosen type under "mapType", then reloads the tile source.
		app.setPref("mapType", app.mapHelper.mapTypes[id]);
		mapView.setTileSource(app.mapHelper.getTileSource());
		mapView.postInvalidate();
		return true;
	}


	//_______________________ПОКАЗ ИНФОРМАЦИИ О ЗАКАЗЕ
	@SuppressLint("ResourceAsColor")
	public void showOrderInfo(String resultOrderMess) { // Показ данных выбранного заказа
		// Renders one order from its JSON: description text, price and distance, numbered address
		// markers, route, decision controls, and a resumeAction that frames the route. Any
		// exception ends rendering at that step and is only printed.
		try {
			
			// The alarm is stopped even when the reply turns out to be empty.
			app.stopAlarm(); //остановка оповещательного сигнала
				
			if (resultOrderMess.equals("{}") || resultOrderMess.equals(""))
			{	
				showingOrderInfo = false;
				finishOnExit = true;
				Toast.makeText(getApplicationContext(),"С сервера не пришла информация о заказе", Toast.LENGTH_SHORT).show();
				return;
			}

			// Location tracking is turned off so the map does not follow the driver away from the
			// order; onResume leaves it off while showingOrderInfo is true.
			locationOverlay.disableMyLocation();
			locationOverlay.disableFollowLocation();

			orderMarkers.clear(); // основной массив
			addressMarkers.clear(); // массив маркеров
			descriptionContainer.setVisibility(View.VISIBLE);

			TextView infOrderDescription = (TextView) findViewById(R.id.info_order_description);
			infOrderDescription.setText("");

			// Invalid JSON throws into the outer catch, leaving the panel visible with empty text.
			JSONObject obj = new JSONObject(resultOrderMess);

			String id_order = app.getJsonString(obj, "order_id");
			String price = app.getJsonString(obj, "tariff");
			String order_length = app.getJsonString(obj, "order_length");
			String jAddresses1 = app.getJsonString(obj, "addresses");
			String jOptions = app.getJsonString(obj, "options");
			String firma = app.getJsonString(obj, "firma");
			String date_preorder = app.getJsonString(obj, "date_preorder");
			// Yields "" when date_preorder is empty or cannot be parsed.
			String pre_order_time = formatOrderDate(date_preorder);

			JSONArray array2 = new JSONArray(jAddresses1);
			ArrayList<GeoPoint> markerPointList = new ArrayList<GeoPoint>();
			ArrayList<String> fullAddressList = new ArrayList<String>();
			ArrayList<Boolean> pre_orderList = new ArrayList<Boolean>();

			String adresTitle = "";
			String adres_i = "";

			// номера адресов обозначаются цифрами в кружках
			String indicator = Character.toString((char) 10122);
			// stCode holds the code point that indicator was last built from; indicator is the
			// label for the next drawn address.
			int stCode = 10122;

			final Polyline circle = new Polyline();
			double finish_dlon = 0;
			double finish_dlat = 0;
			// Each address with both coordinates non-zero becomes a point and a labelled title;
			// the address with side 1 sets the destination passed to formatDestination, even when
			// its coordinates are zero.
			for (int i = 0; i < array2.length(); i++) {
				// coord_x is longitude and coord_y is latitude; GeoPoint takes latitude first.
				double coord_x = array2.getJSONObject(i).getDouble("coord_x");
				double coord_y = array2.getJSONObject(i).getDouble("coord_y");

				// A missing side key throws and aborts the whole rendering.
				int side = array2.getJSONObject(i).getInt("side");
				if (side == 1) {
					finish_dlon = coord_x;
					finish_dlat = coord_y;
				}

				// A skipped address does not advance the label, because the update below comes
				// after this continue.
				if (coord_x == 0 || coord_y == 0)
					continue;

				adresTitle = indicator + " " + app.mapHelper.formatAddress(array2.getJSONObject(i));

				// The label advances by one code point while i is below 10, then becomes "(i+1)".
				// Trace with twelve drawn addresses: indices 0 to 10 take eleven consecutive codes
				// starting at 10122, and index 11 gets "(11)", built when i was 10.
				if (i < 10) {
					stCode = stCode + 1;
					indicator = Character.toString((char) stCode);
				}
				else
					indicator = "(" + (i + 1) + ")";

				GeoPoint myAddresPoint2 = new GeoPoint(
						coord_y, coord_x);
				markerPointList.add(myAddresPoint2);
				fullAddressList.add(adresTitle);
			}

			// This polyline is not added to the map; it only supplies the points for the zoom
			// fallback when the route is empty.
			circle.setPoints(markerPointList);

			for (int i = 0; i < fullAddressList.size(); i++) {
				adres_i += fullAddressList.get(i).trim() + "\n";
			}

			// pre_orderList always gets exactly one entry, which showAddressMarkers reads for the
			// first marker.
			if (!pre_order_time.equals("")) {
				pre_order_time =  "⏰" + pre_order_time + "\n";
				pre_orderList.add(true);
			}
			else pre_orderList.add(false);

			String paramStr = "";
			// Quotes and square brackets are stripped and the rest is split on commas. Example:
			// ["A","B"] becomes "✅A\n✅B\n"; empty pieces are dropped.
			if (!jOptions.equals("")) {

				jOptions = jOptions.replaceAll("\"", "");
				jOptions = jOptions.replace("[", "");
				jOptions = jOptions.replace("]", "");

				String[] options_arr = jOptions.split(",");

				for (int i = 0; i < options_arr.length; i++) {
					if (!options_arr[i].trim().equals("")) {
						paramStr += "✅" + options_arr[i].trim()
								+ "\n";
					}
				}
			}


			// Without a side-1 address, 0 and 0 are passed.
			paramStr += app.mapHelper.formatDestination(finish_dlon, finish_dlat);

			infOrderDescription.setTextSize(TypedValue.COMPLEX_UNIT_SP,
					fontSize);
			infOrderDescription.setVisibility(View.VISIBLE);
			// The text order is the preorder line, the address lines, the options, then the
			// destination.
			infOrderDescription.setText(pre_order_time + adres_i + paramStr);

			TextView priceTextView = (TextView) findViewById(R.id.price);
			priceTextView.setTextSize(TypedValue.COMPLEX_UNIT_SP,
					fontSize);
			priceTextView.setText("💰" + price);
			// Selecting the view lets a marquee-ellipsized TextView scroll.
			priceTextView.setSelected(true);
			TextView distanceTextView = (TextView) findViewById(R.id.distance);
			distanceTextView.setTextSize(TypedValue.COMPLEX_UNIT_SP,
					fontSize);
			String distance = "";
			// A length beginning with "0.0 " is hidden; any other value is shown after the ruler
			// sign.
			if (!order_length.startsWith("0.0 ")) distance = "📏" + order_length;
			distanceTextView.setText(distance);
			distanceTextView.setSelected(true);


			showAddressMarkers(markerPointList, fullAddressList, pre_orderList);


			String points_str = app.getJsonString(obj, "points");

			final Polyline route = app.mapHelper.drawRoute(points_str, mapView);

			String btn_name3 = app.getResString(R.string.cancel);

			// Specs have the form label:action, and createButtons and createSliderControls keep
			// only the first two colon-separated parts, so a ':' in firm or price cuts the action
			// short.
			String ordServerStr = app.getResString(R.string.take_the_order) + ":get;" + id_order + ";" + firma + ";" + price;

			String[] pickup_buttons = { ordServerStr, btn_name3 + ":ok" };

			DisplayMetrics metrics = new DisplayMetrics();
			getWindowManager().getDefaultDisplay().getMetrics(metrics);
			// These values are in pixels; createButtons only compares them to detect portrait or
			// landscape.
			int dpWidth = metrics.widthPixels;
			int dpHeight = metrics.heightPixels;

			try {
				int count = pickup_buttons.length;
				SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(this);
				String buttonsMode = app.getResString(R.string.buttons);
				String sliderMode = app.getResString(R.string.slider);
				// слайдер используется только при двух кнопках
				if (sp.getString("pref_beru", buttonsMode).equals(sliderMode) && count == 2) {
					createSliderControls(pickup_buttons);
				} else {
					// Neither action, "get;..." or "ok", occurs in "time_dialoga:60000", so no
					// button is preselected here and the countdown ticks find no button to
					// relabel.
					createButtons(pickup_buttons, "time_dialoga:60000", dpWidth, dpHeight, "");
				}
			} catch (Exception e) {
				e.printStackTrace();
			}

			// Frames the drawn route when it has points, otherwise the address points.
			if (route.getActualPoints().size() > 0) {
				resumeAction = new Runnable() {
					@Override
					public void run()
					{
						zoomToRoute(route);
					}
				};
			}
			else {
				resumeAction = new Runnable() {
					@Override
					public void run()
					{
						zoomToRoute(circle);
					}
				};
			}

		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	/**
	 * Parses with the first pattern and reformats as day, month name and time in the default
	 * locale; an empty input, or any parse failure, which is logged, returns "".
	 */
	public String formatOrderDate(String dateOrder) {
		String result = "";
		try {
			if (dateOrder != null && !dateOrder.equals("")) {
				String DATE_FORMAT = "yyyy-MM-dd HH:mm:ss'+'ss";
				String jDate = dateOrder;
				SimpleDateFormat sdf = new SimpleDateFormat(DATE_FORMAT);
				Date date;

				date = sdf.parse(jDate);

				sdf = new SimpleDateFormat("dd MMMM, HH:mm");
				result = sdf.format(date);
			}
		} catch (Exception e) {
			app.logError(e);
		}

		return result;
	}


	/**
	 * Fits the map to the polyline's points: none does nothing, one centres at zoom 15, a zero
	 * span centres one level out from the current zoom, and otherwise the map zooms to the
	 * bounding box, centres on its middle and steps one level out, capped at 18. Example: points
	 * (10, 20) and (11, 22) give spans 1 and 2 and the centre (10.5, 21).
	 */
	public final void zoomToRoute(Polyline view) {

		List fPoints = view.getActualPoints();

		int pointCount = fPoints.size();
		if (pointCount == 1) {
			((MapController) mapView.getController()).setZoom(15d);
			GeoPoint ll = (GeoPoint) fPoints.get(0);
			((MapController) mapView.getController())
			.setCenter(ll);
			return;
		} else if (pointCount == 0) {
			return;
		}

		double minLat = Double.MAX_VALUE;
		// Starting the maxima at -Double.MAX_VALUE, not Double.MIN_VALUE, which is the smallest
		// positive double, lets negative coordinates win the comparisons.
		double maxLat = -Double.MAX_VALUE;
		double minLon = Double.MAX_VALUE;
		double maxLon = -Double.MAX_VALUE;
		for (int i = 0; i < pointCount; i++) {

			double lon = ((GeoPoint) fPoints.get(i)).getLongitude();
			double lat = ((GeoPoint) fPoints.get(i)).getLatitude();

			maxLon = Math.max(lon, maxLon);
			minLon = Math.min(lon, minLon);
			maxLat = Math.max(lat, maxLat);
			minLat = Math.min(lat, minLat);
		}

		double latitudeSpan = Math.abs(maxLat - minLat);
		double longitudeSpan = Math.abs(maxLon - minLon);

		// Points sharing a latitude or a longitude skip zoomToSpan and only centre one level out.
		if (latitudeSpan == 0 || longitudeSpan == 0) {
			((MapController) mapView.getController())
					.setZoom(((double) mapView.getZoomLevelDouble()) - 1);
			((MapController) mapView.getController())
					.setCenter(new GeoPoint((maxLat + minLat) / 2, (maxLon + minLon) / 2));
			mapView.postInvalidate();
			return;
		}
		((MapController) mapView.getController()).zoomToSpan(latitudeSpan, longitudeSpan);
		((MapController) mapView.getController()).zoomToSpan(latitudeSpan, longitudeSpan);

		((MapController) mapView.getController()).setCenter(new GeoPoint((maxLat + minLat) / 2, (maxLon + minLon) / 2));
		// Stepping one level out leaves a margin around the box; 18 is the upper bound.
		double tZoom = ((double) mapView.getZoomLevelDouble()) - 1;
		if (tZoom > 18) tZoom = 18;
		((MapController) mapView.getController()).setZoom(tZoom);

		mapView.postInvalidate();
	}

	//____________________КНОПКИ ВЫБОРА РЕШЕНИЯ ПО МАРКЕРУ
	public final void createButtons(String[] pickup_buttons, final String btnSelectable, int screenWidth, int screenHeight, String mode) {
		// Builds one Button per label:action spec into buttonLayout and marks as selected the
		// button whose action key occurs in btnSelectable. Mode "" stacks the buttons, a mode
		// containing x arranges them in a grid, and any other mode creates them without adding
		// them. It then starts the countdown.
		int count = pickup_buttons.length;
		selectedButton = null;
		optionButtons = new Button[count];//хранит все кнопки

		LinearLayout parentLayout = (LinearLayout) findViewById(R.id.buttonLayout);
		// Clears buttons left by an earlier call.
		parentLayout.removeAllViewsInLayout();

		for (int i = 0; i < count; i++)
		{
			// A spec without ':' throws ArrayIndexOutOfBoundsException, which leaves this method
			// and is caught by the caller's catch.
			final String[] buttonData = pickup_buttons[i].split(":"); //надпись на кнопке и действие
			final String label = buttonData[0]; //надпись на кнопке
			final String action = buttonData[1];

			Button pickBtn = new Button(this);
			pickBtn.setText(label);

			pickBtn.setBackgroundResource(R.drawable.button_background); //фон кнопок
			pickBtn.setTextColor(Color.WHITE); //цвет текста кнопок

			int h = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP,
					80, getResources().getDisplayMetrics());
			pickBtn.setLayoutParams(
					new TableLayout.LayoutParams(
							TableLayout.LayoutParams.MATCH_PARENT,
							TableLayout.LayoutParams.MATCH_PARENT, 1.0f));
			pickBtn.setMinHeight(h);
			
			// The key is the text before the first '='; for example "abc=1" gives "abc".
			final String param = action.split("=")[0]; // действие
			if (btnSelectable.contains(param)) {
				selectedButton = pickBtn;
				selectedLabel = label;
			}

			RelativeLayout.LayoutParams linearParams = new RelativeLayout.LayoutParams(
					RelativeLayout.LayoutParams.WRAP_CONTENT,
					RelativeLayout.LayoutParams.WRAP_CONTENT);
			float margin = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP,
					2, getResources().getDisplayMetrics());
			// This local shadows the fontSize field. Labels get 20 sp, or 13 sp when there are
			// several buttons and the label is longer than 20 characters.
			float fontSize = 20;
			if (count > 1) fontSize = (label.length() > 20) ?  13 : 20;
			pickBtn.setTextSize(TypedValue.COMPLEX_UNIT_SP, fontSize); //размер текста

			pickBtn.setOnClickListener(new View.OnClickListener()
					{
				@Override
				public void onClick(View v)
				{
					// Without a connection every action except "ok" is refused with an alert.
					// Otherwise actions containing "get" go out as "05:" with '&' replaced by ';',
					// and all others as "02:".
					try {
						System.out
								.println(action);

						String msg = app.getResString(R.string.pressed_button);
						app.logAction(msg, label);
						boolean connectionExist = app.isConnected();
						if (!connectionExist && !action.equals("ok"))
						{
							String title = app.getResString(R.string.error);
							String message = app.getResString(R.string.last_action_failed_the_connection_to_the_server_is_lost);
							app.showAlert(title,
									message,
									activeInstance);
							return;
						}

						if ((action.contains("get"))) { // принятие заказа
							app.sendCommand("05:" + action.replaceAll(
									"&", ";"));

						} else {
							app.sendCommand("02:" + action);
						}
						
						// resetOrderState clears showingOrderInfo, so the refresh that follows
						// always redraws the order markers.
						resetOrderState(); //сбросим таймеры если заказ обработан
						refreshOrdersIfIdle();

						// The accept time is saved even when workScreen is null; only the
						// adjustment is skipped then.
						if (action.contains("prinyat=") || action.contains("beru predv") || action.contains("dau=")) {
							long curTime = System.currentTimeMillis();							
							if (app.workScreen != null) {
								curTime = app.workScreen.getAcceptedTime(action, curTime);
								app.workScreen.startDriverTimer(curTime);
							}
							app.setPref("timeStartDriver",  String.valueOf(curTime));
						} //метим время принятия заказа
						
						
					} catch (Exception e) {
						app.logError(e);
					}

					// notify requires holding the thread object's monitor, otherwise
					// IllegalMonitorStateException is thrown; the message is cleared before the
					// thread is woken.
					NotifyThread notifyElement = app.notifyThread;
					if (notifyElement != null) {
						synchronized (notifyElement) {
							app.notifyThread.message = "";
							app.notifyThread.interrupt();
							app.notifyThread.notify();
						}
					}
					// Reached even when sending threw, but not after the no-connection return
					// above.
					app.orderWindowOpen = false;
					actionDone = true;
					
					if (finishOnExit ) finish(); // закрываем окно заданий
				}
			});
			
			// Kept so that grid mode can move the buttons into rows.
			optionButtons[i] = pickBtn;

			if (mode.equals("")) { // случай когда все кнопки расположены в столбик (стандартный случай)
				parentLayout.addView(pickBtn);
				parentLayout.invalidate();
			}
		}

		try {

			// Portrait (width below height) uses R rows and C columns from "RxC"; landscape
			// doubles the columns and halves the rows with integer division. Example: "3x2" gives
			// 3x2 in portrait and 1 row of 4 in landscape, and buttons beyond rows times columns
			// are not placed.
			if (mode.contains("x")) { // размещение кнопок сеткой "строкиxстолбцы"

				LinearLayout buttonContainer = (LinearLayout) findViewById(R.id.buttonLayout);
				buttonContainer.setOrientation(LinearLayout.VERTICAL);

				int btnCount = optionButtons.length;
				int columnCount = 3;
				int rowCount = 1;
				String[] rowColumnsStr = mode.split("x");
				if (screenWidth < screenHeight) {
					columnCount = Integer.parseInt(rowColumnsStr[1]);
					rowCount = Integer.parseInt(rowColumnsStr[0]);
				} else { // в альбомной ориентации столбцов вдвое больше
					columnCount = Integer.parseInt(rowColumnsStr[1]) * 2;
					rowCount = Integer.parseInt(rowColumnsStr[0]) / 2;
				}

				for (int r = 0; r < rowCount; r++) {

					LinearLayout container = new LinearLayout(this);
					container.setOrientation(LinearLayout.HORIZONTAL);

					RelativeLayout.LayoutParams containerParams = new RelativeLayout.LayoutParams(
							LinearLayout.LayoutParams.MATCH_PARENT,
							LinearLayout.LayoutParams.WRAP_CONTENT);
					container.setLayoutParams(containerParams);

					// A weight sum equal to the column count makes each weight-1 button take one
					// column's share of the width.
					container.setWeightSum(columnCount);

					for (int c = 0; c < columnCount; c++) {
						int cur = r * columnCount + c;

						// The last row may be partly filled.
						if (btnCount <= cur)
							break;

						optionButtons[cur]
								.setLayoutParams(new TableLayout.LayoutParams(
										TableLayout.LayoutParams.MATCH_PARENT,
										TableLayout.LayoutParams.MATCH_PARENT,
										1.0f));

						container.addView(optionButtons[cur]);

					}

					buttonContainer.addView(container);

				}

			}

		} catch (Exception e) {
			e.printStackTrace();
		}

		// selectedButton may be null, in which case the countdown only runs its timers.
		startCountdown(selectedButton, selectedLabel); // запускаем таймеры

	}

	public void startCountdown(final Button countdownButton, final String defaultButtonName) {
		// When timeoutSeconds is above 0, a tick after 1 s and every second after it shows the
		// label with the remaining seconds, and a second timer cancels the ticking after
		// timeoutSeconds; nothing else happens at timeout. Example: with 60, the first tick shows
		// "(59)" and raises elapsedSeconds to 2.
		try {

			if (timeoutSeconds > 0) {
				countdownTimer = new Timer();
				timeoutTimer = new Timer();

				elapsedSeconds = 1;

				TimerTask countdownTick = new TimerTask() {
					@Override
					public void run() {
						// интерфейс меняем только из главного потока
						if (countdownButton != null)
							uiHandler.post(new Runnable() {
								public void run() {
									countdownButton.setText(defaultButtonName
											+ " (" + (timeoutSeconds - elapsedSeconds) + ")");

									// Incremented inside the posted runnable, so after start only
									// the main thread writes it.
									elapsedSeconds++;
								}
							});

					}
				};
				// второй аргумент - задержка первого запуска и третий -
				// интервал между всеми запусками
				countdownTimer.schedule(countdownTick, 1000, 1000);

				TimerTask timeoutTask = new TimerTask() {
					@Override
					public void run() {
						countdownTimer.cancel();
					}
				};

				// The delay is in milliseconds.
				timeoutTimer.schedule(timeoutTask, Integer.valueOf(timeoutSeconds * 1000));
			}
		} catch (Exception e) {
			app.logError(e);
		}

	}

	//_____________________ЦВЕТОВЫЕ БЕГАЮЩИЕ КНОПКИ
	public void createSliderControls(String[] pickup_buttons) {
		// Replaces the buttons with a three-position PhasedSeekBar: position 0 triggers the first
		// spec (take), position 2 the second (cancel), and 1 is neutral. Expects at least two
		// specs; fewer throw into the catch and get logged.
		try {

			DisplayMetrics metrics = new DisplayMetrics();
			getWindowManager().getDefaultDisplay().getMetrics(metrics);
			// Screen width in pixels; a quarter of it is the minimum swipe displacement, for
			// example more than 270 on a 1080-pixel-wide screen.
			final int sCorbSliderWidth = metrics.widthPixels;

			final Resources res = getResources();

			LinearLayout slider_parent = (LinearLayout) findViewById(R.id.sliderLayout);
			LinearLayout button_parent = (LinearLayout) findViewById(R.id.buttonLayout);

			slider_parent.setVisibility(View.VISIBLE);
			button_parent.setVisibility(View.GONE);

			final PhasedSeekBar seekBar = (PhasedSeekBar) findViewById(R.id.psb_hor);
			SimplePhasedAdapter sc_adapter = new SimplePhasedAdapter(res, new int[] { R.drawable.btn_like_selector,
					R.drawable.btn_triangle_selector, R.drawable.btn_unlike_selector });
			seekBar.setAdapter(sc_adapter);

			String[] firstButton = pickup_buttons[0].split(":"); // приём заказа
			final String btn1_name = firstButton[0];
			final String ordServerStr = firstButton[1];
			String[] secondButton = pickup_buttons[1].split(":"); // отказ
			final String btn3_name = secondButton[0];
			final String cancelStr = secondButton[1];

			seekBar.setInteractionListener(new PhasedInteractionListener() {
				// Per-gesture state, reset on each ACTION_DOWN.
				int swipeCount = 0;
				int startPos = 0;
				int lastPos = 0;
				boolean failed = false;

				@Override
				public void onInteracted(int half, int index, int selectedIndex, MotionEvent motionEvent) {

					if (motionEvent.getAction() == MotionEvent.ACTION_DOWN) {
						failed = false;
						swipeCount = 0;
						startPos = half;
					} else if (motionEvent.getAction() == MotionEvent.ACTION_MOVE) {
						swipeCount++;
						lastPos = half;
					}

					// Distance between the first and the latest half value reported by the bar
					// during this gesture.
					int displ = Math.abs(lastPos - startPos);

					// A swipe counts only at an end position, after more than four move events and
					// beyond a quarter of the screen width.
					if ((selectedIndex == 0 || selectedIndex == 2) && (swipeCount > 4) && displ > (sCorbSliderWidth / 4)) { // если это свайпы в крайние положения

						// actionDone makes the decision one-shot; failed blocks retries within the
						// same gesture after a connection error, until the next ACTION_DOWN.
						if (!actionDone && !failed)
						{

							String curStr = "";
							String button_name = "";
							if (selectedIndex == 0) {
								curStr = ordServerStr; // приём заказа
								button_name = btn1_name;
								
								// The accept time is saved before the connection check, so it is
								// stored even when sending is then refused.
								long curTime = System.currentTimeMillis();							
								if (app.workScreen != null) {
									curTime = app.workScreen.getAcceptedTime(curStr, curTime);
									app.workScreen.startDriverTimer(curTime);
								}
								app.setPref("timeStartDriver",  String.valueOf(curTime));
								driverStarted = true;
							}
							else if (selectedIndex == 2) 
								{ 										
								curStr = cancelStr;
								button_name = btn3_name;
								}

							String msg = app.getResString(R.string.pressed_button);
							app.logAction(msg, button_name);
							boolean connectionExist = app.isConnected();
							if (!connectionExist)
							{
								failed = true;
								String title = app.getResString(R.string.error);
								String message = app.getResString(R.string.last_action_failed_the_connection_to_the_server_is_lost);
								app.showAlert(title,
										message,
										activeInstance);
								return;
							}

							try {

								// A cancel swipe while responseState is 0 sends nothing, but the
								// steps below still run and mark the decision as done.
								if (!(selectedIndex == 2 && responseState == 0)) {

									String sendMsg = app.getResString(R.string.expect_a_response_from_the_server);
									app.showProgress(sendMsg,
											activeInstance);

									if (curStr.contains("get")) app.sendCommand("05:" + curStr.replaceAll("&", ";"));
									else app.sendCommand("02:" + curStr);
								}

							} catch (Exception e) {
								app.logError(e);
							}

							NotifyThread notifyElement = app.notifyThread;
							if (notifyElement != null) {
								synchronized (notifyElement) {
									app.notifyThread.message = "";
									app.notifyThread.interrupt();
									app.notifyThread.notify();
								}
							}
							
							app.orderWindowOpen = false;
							actionDone = true;

							if (finishOnExit) finish(); // закрываем окно заданий

						}

					} else {

						// Releasing without a qualifying swipe snaps the bar back to the neutral
						// middle position.
						if (motionEvent.getAction() == MotionEvent.ACTION_UP) {
							seekBar.setPosition(1);
						}

					}

				}
			});

		} catch (Exception e) {
			app.logError(e);
		}

	}

	/**
	 * Hides the description and its container and swaps the arrow layouts; arrowOnClickShow
	 * reverses each step.
	 */
	public void arrowOnClickHide(View v) // спрятать описание заказа
	{
		((LinearLayout) findViewById(R.id.info_order_description_layout)).setVisibility(View.GONE);
		descriptionContainer.setVisibility(View.GONE);
		((RelativeLayout) findViewById(R.id.arrowLayoutShow)).setVisibility(View.VISIBLE);
		((RelativeLayout) findViewById(R.id.arrowLayoutHide)).setVisibility(View.GONE);
	}

	public void arrowOnClickShow(View v) // показать описание заказа
	{
		((LinearLayout) findViewById(R.id.info_order_description_layout)).setVisibility(View.VISIBLE);
		descriptionContainer.setVisibility(View.VISIBLE);
		((RelativeLayout) findViewById(R.id.arrowLayoutShow)).setVisibility(View.GONE);
		((RelativeLayout) findViewById(R.id.arrowLayoutHide)).setVisibility(View.VISIBLE);
	}

	public void backOnClick(View v) //для хэдера
	{
		// super.onBackPressed() bypasses this class's override, so the header back always closes
		// the screen regardless of finishOnExit.
		super.onBackPressed();
		this.finish();
	}

	@Override
	public void onBackPressed() //для кнопки назад на андроиде
	{
		// With finishOnExit false, the activity is not finished here; app.goBack() decides what
		// happens.
		if (!finishOnExit) app.goBack();
		else 
			this.finish();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Every options item is consumed with no action.
		return true;
	}

	@Override
	public void onResume() {
		super.onResume();

		// Re-runs the zoom on every resume because resumeAction is kept.
		if (mapView != null && resumeAction != null) {
			mapView.postDelayed(resumeAction, 100);
		}

		if (!showingOrderInfo)
		{
			locationOverlay.enableMyLocation();
		}

	}

	/**
	 * Cancels both timers, then sets responseState to 0 and actionDone to true, so the slider
	 * ignores later swipes.
	 */
	public void stopTimers() {
		if (countdownTask != null) {
			countdownTask.cancel();
			countdownTimer.cancel();
		}

		if (countdownTimer != null) countdownTimer.cancel();
		if (countdownTimer != null) timeoutTimer.cancel();

		responseState = 0;
		actionDone = true;
	}

	/**
	 * Redraws order markers only outside order-info mode; errors are printed.
	 */
	public void refreshOrdersIfIdle() {
		try {
			if (!showingOrderInfo) showOrderMarkers();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public void resetOrderState()
	{//сбрасываем режим показа информации о заказе
		// Cleared first so that refreshOrdersIfIdle, called right after this method, redraws the
		// markers.
		showingOrderInfo = false;
	
		try {
			addressOverlay.removeAllItems();
			optionButtons = null;
			stopTimers();
			Polyline blankRoute = new Polyline();
			// Replaces slot 3 with an empty Polyline. If the list holds fewer than four overlays,
			// set throws and the catch skips enableMyLocation below.
			mapView.getOverlays().set(3, blankRoute);
			locationOverlay.enableMyLocation();
			
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public void onPause() {
		super.onPause();
		// Location updates stop while the screen is not visible; onResume re-enables them only
		// outside order-info mode.
		locationOverlay.disableMyLocation();
		locationOverlay.disableFollowLocation();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();

		locationOverlay = null;
	}

}
