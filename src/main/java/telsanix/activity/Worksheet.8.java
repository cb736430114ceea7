package telsanix.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.StrictMode;
import android.preference.PreferenceManager;
import android.text.format.DateFormat;
import android.text.method.ScrollingMovementMethod;
import android.util.DisplayMetrics;
import android.view.ContextMenu;
import android.view.MenuItem;
import android.view.Surface;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.TimePicker;
import java.util.Calendar;
import java.util.TimeZone;
import java.util.Timer;
import java.util.TimerTask;
import org.json.JSONObject;
import org.osmdroid.views.MapView;
import unnamed.CompassOrientationProvider;
import unnamed.GeoPosition;
import unnamed.MapMarker;
import unnamed.MapOverlayManager;
import unnamed.OrientationConsumer;
import unnamed.OrientationProvider;
import unnamed.PermissionHelper;
import unnamed.RouteLine;

import telsanix.driver.OsmandApplication;
import telsanix.mycityd.R;

public class Worksheet extends Activity
        implements DatePickerDialog.OnDateSetListener, TimePickerDialog.OnTimeSetListener, LocationListener, OrientationConsumer {
    public Button startTaxometrButton;
    public DatePickerDialog datePicker;
    public Timer timer;
    public TimerTask shiftTask;
    public TextView logView;
    public TimerTask refreshTask;
    public TimerTask updateTask;
    public Runnable pendingAction;
    public boolean active = false;
    public AlertDialog alertDialog = null;
    public String lastMessage = "";
    public String lastText = "";
    public TextView statusView;
    public TextView infoView;
    public String[] commands;
    public String[] labels;
    public OsmandApplication app;
    public static Worksheet instance;
    public SharedPreferences preferences;
    public Button actionButton;
    public RelativeLayout callLayout;
    public TimePickerDialog timePicker;
    public RelativeLayout mapLayout;
    public Calendar calendar;
    public Button[] buttons;
    public Button[] altButtons;
    public int buttonHeight;
    public float currentSpeed;
    public MapView mapView;
    public RouteLine routeOverlay;
    public Handler handler = new Handler();
    public boolean orientEnabled;
    public Button actionButton2;
    public int counter = 0;
    public boolean cancelled = false;
    public int screenWidth = 0;
    public int currentIndex = 0;
    public MapMarker clientMarker;
    public Dialog dialog;
    public Timer refreshTimer;


    @Override
    public void onCreate(Bundle i) {
        super.onCreate(i);
        DisplayMetrics displayMetrics;
        try {
            this.app = ((OsmandApplication) getApplication());
            app.initialize();

            displayMetrics = new DisplayMetrics();
            getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
            counter = displayMetrics.heightPixels;
            screenWidth = displayMetrics.widthPixels;
            // Height greater than width selects the portrait layout. Equal sizes or a wider screen
            // use the landscape layout and set cancelled.
            if (counter > screenWidth) {
                setContentView(R.layout.worksheet);
            } else {
                cancelled = true;
                setContentView(R.layout.worksheet_h);
            }
            app.activeWorksheet = this;
            instance = this;
            // Boolean.valueOf yields true only for "true" in any case. Any other setting value,
            // including null, disables orientation.
            orientEnabled = Boolean.valueOf(this.app.getSetting("orient"));
            ImageButton imageButton = (ImageButton) findViewById(R.id.ic_menu_orient);
            if (orientEnabled)
                imageButton.setImageResource(R.drawable.compass1);
            else
                imageButton.setImageResource(R.drawable.compass2);

            lastMessage = app.getLocalizedString(R.string.expect_a_response_from_the_server);
            // Installs a VM policy with no checks enabled, replacing whatever VM policy was set
            // before.
            StrictMode.setVmPolicy(new StrictMode.VmPolicy.Builder().build());


            this.startTaxometrButton = ((Button) findViewById(R.id.start_taxometr));
            timer = new Timer();
            this.logView = ((TextView) findViewById(R.id.textViewid2));
            this.actionButton2 = ((Button) findViewById(R.id.taxometrPrice));
            this.actionButton = ((Button) findViewById(R.id.buttontel2));
            this.callLayout = ((RelativeLayout) findViewById(R.id.TableLayouttel));

            initViews();
            this.mapLayout = ((RelativeLayout) findViewById(R.id.taxometrLayout));

            logView.setMovementMethod(new ScrollingMovementMethod());
            logView.setWidth(displayMetrics.widthPixels);
            logView.setVerticalScrollBarEnabled(true);


            preferences = PreferenceManager.getDefaultSharedPreferences(this);
            preferences.getString(getString(R.string.pr_login), "");
            preferences.getString(getString(R.string.pr_password), "");
            preferences.getString(getString(R.string.pr_server), "");
            preferences.getString(getString(R.string.pr_gnomer), "");
            preferences.getBoolean(getString(R.string.pr_debug), false);

            this.calendar = Calendar.getInstance(TimeZone.getDefault());

            counter = displayMetrics.heightPixels;
            screenWidth = displayMetrics.widthPixels;
            // Button height is 15% of screen height, e.g. 1920 px gives 288 px.
            buttonHeight = (int) (((double) counter) * 0.15d);
        } catch (Exception err) {
            app.handleError(err);
            return;
        }

        try {
            try {

                // A stored start time of 0 means no shift timer is running. A non-zero value
                // resumes the timer after the activity is recreated.
                long timeStart = app.getLongSetting("timeStartShift");

                if (timeStart != 0) {
                    int timeShiftFree = this.app.getIntSetting("timeShiftFree");
                    this.app.log("onCreate timeShiftFree:" + timeShiftFree + " timeStartShift:" + timeStart);
                    startPreOrderTimer(timeStart, timeShiftFree);
                }

                timeStart = app.getLongSetting("timeStartDriver");

                if (timeStart != 0) {
                    this.app.log("onCreate timeStartDriver:" + String.valueOf(timeStart));
                    startDriverTimer(timeStart);
                }

                String zones = app.getSetting("zones");

                // An empty zone setting skips loading, so no zones are parsed from an empty
                // string.
                if (zones.length() > 0) app.loadZones(zones);

                zones = app.getSetting("zonesMg");

                if (zones.length() > 0) app.loadZonesMg(zones);

            } catch (Exception err) {
                app.handleError(err);
            }
            initMap();
            restoreOrderState();
        } catch (Exception err) {
            app.handleError(err);
        }

    }

    @Override
    public void onResume() {
        super.onResume();
        // The flag is false while the activity is in the foreground and set to true again in
        // onPause.
        isLoaded = false;
        try {
            updateMapSource();
            // The route overlay is added here and removed in onPause, which keeps it from being
            // added twice.
            if (routeOverlay != null)
                mapView.getOverlays().add(routeOverlay);
            resumeOrder();
            if (mapView != null) {
                // A deferred action runs once, 100 ms after resume, and is cleared so a later
                // resume does not repeat it.
                if (pendingAction != null) {
                    mapView.postDelayed(pendingAction, 100);
                    pendingAction = null;
                }

            }

        } catch (Exception err) {
            app.handleError(err);

        }
        // On Android-x86 builds the display rotation is not read, and headingOffset keeps its
        // previous value (initially 0).
        if (!"Android-x86".equalsIgnoreCase(Build.BRAND)) {
            int orientation = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay().getRotation();
            // Display rotation becomes degrees for the bearing correction. Any unknown value is
            // treated as 270.
            switch (orientation) {
                case Surface.ROTATION_0: {
                    headingOffset = 0;
                    break;
                }
                case Surface.ROTATION_90: {
                    headingOffset = 90;
                    break;
                }
                case Surface.ROTATION_180: {
                    headingOffset = 180;
                    break;
                }
                case Surface.ROTATION_270:
                default: {
                    headingOffset = 270;
                    break;
                }
            }
        }

        LocationManager service = (LocationManager) getSystemService(Context.LOCATION_SERVICE);

        try {
            // A result of 0 means granted. With neither location permission the method returns
            // here, so location updates and the compass provider are not started.
            if (PermissionHelper.checkSelfPermission(this, "android.permission.ACCESS_FINE_LOCATION") != 0 && PermissionHelper.checkSelfPermission(this, "android.permission.ACCESS_COARSE_LOCATION") != 0)
                return;
            // Zero minimum time and distance deliver every GPS fix.
            service.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0, 0, this);
            // Network fixes are requested only when that provider is enabled.
            if (service.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) {
                service.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 0, 0, this);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        // The provider is created once and restarted on every resume.
        if (locationController == null) {
            locationController = new CompassOrientationProvider(this);
        }
        locationController.start(this);
    }

    @Override
    public void onPause() {
        super.onPause();
        isLoaded = true;
        // The provider is only created once location permission is granted
        if (locationController != null)
            locationController.stop();
        if (this.routeOverlay != null)
            mapView.getOverlays().remove(routeOverlay);
        // Releases any orientation lock so the activity can rotate freely while paused.
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        dismissAlertDialog();
        this.app.releaseResources();
        cancelMapTimers();
        // Clearing the map reference makes later location callbacks return early in
        // onLocationChanged.
        mapView = null;
        routeOverlay = null;
        locationController = null;
    }

    @Override
    public void onSaveInstanceState(Bundle paramBundle) {
        super.onSaveInstanceState(paramBundle);
    }

    @Override
    public void onRestoreInstanceState(Bundle paramBundle) {
        super.onRestoreInstanceState(paramBundle);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        this.app.handleOptionsItem(item);
        // Returning false lets the default menu handling continue after the application has
        // processed the item.
        return false;
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        try {
            String actionOrder = this.app.getLocalizedString(R.string.action_order);
            String nigthMode = this.app.getLocalizedString(R.string.nigth_map);
            String dayMode = this.app.getLocalizedString(R.string.day_map);
            String hideMap = this.app.getLocalizedString(R.string.hide_map);
            String visibleMap = this.app.getLocalizedString(R.string.view_map);
            String dangerZone = this.app.getLocalizedString(R.string.change_the_time);
            String editAdress = this.app.getLocalizedString(R.string.edit_adress);
            String clientViewZones = this.app.getLocalizedString(R.string.menu_listen_to_the_order);
            String messageOperator = this.app.getLocalizedString(R.string.message_operator);
            this.app.getLocalizedString(R.string.pause_taxometr);
            String AddBlackList = this.app.getLocalizedString(R.string.add_client_to_black_list);
            String InviteWhatsapp = this.app.getLocalizedString(R.string.invite_client_whatsapp);
            menu.setHeaderTitle(actionOrder);


            // Address editing is offered only while the order status is 4.
            if (this.app.orderStatus == 4) {
                menu.add(0, 1, 1, editAdress);
            }
            if ((this.app.getIntSetting("proslushivat_zakaz") == 1) && !this.app.getSetting("fname").equals("") && !app.buttonNaEkrane.equals(""))
                menu.add(0, 2, 3, clientViewZones);
            if (this.app.getIntSetting("show_button_change_time") == 1) {
                menu.add(0, 3, 4, dangerZone);
            }
            // The third argument is the display order, not the id. "Message operator" (order 2)
            // therefore appears between address editing (1) and listening (3), while item ids 1 to
            // 11 identify the action.
            menu.add(0, 4, 2, messageOperator);
            if ((this.app.orderStatus == 4) && this.app.getIntSetting("razreshit_ispolzovat_taxometr") == 1) {

                if (app.taximeter != null && app.taximeter.mode == 0 && !app.buttonNaEkrane.equals(""))
                    menu.add(0, 5, 5, this.app.getLocalizedString(R.string.next));
                else if (!app.buttonNaEkrane.equals(""))
                    menu.add(0, 5, 5, this.app.getLocalizedString(R.string.menu_pause_taxometr));
            }
            if (this.app.getBooleanSetting("show_button_info_order"))
                menu.add(0, 6, 6, this.app.getLocalizedString(R.string.info_order));

            if (this.app.getBooleanSetting("show_button_black_list"))
                menu.add(0, 7, 7, AddBlackList);

            // The invite item needs a client phone longer than 8 characters and the matching
            // setting.
            if (app.clientPhone.length() > 8 && this.app.getBooleanSetting("otpravlyat_tel_klienta_driveru"))
                menu.add(0, 8, 8, InviteWhatsapp);

            String mapView = app.getSetting("map_view_mode");

            // An empty map mode counts as day mode, so the item offers switching to night.
            if (mapView.equals("") || mapView.equals("day_map"))
                menu.add(0, 9, 9, nigthMode);
            else
                menu.add(0, 9, 9, dayMode);

            mapView = app.getSetting("map_view_visible");
            // An empty visibility setting counts as visible, so the item offers hiding the map.
            if (mapView.equals("") || mapView.equals("visible")) {
                menu.add(0, 10, 10, hideMap);
            } else {
                menu.add(0, 10, 10, visibleMap);
            }
            if (app.orderStatus == 2)
                menu.add(0, 11, 11, "Клиент уже в машине");
        } catch (Exception err) {
            app.handleError(err);
        }
    }

    public void startIdleTimer() {
        try {
            // The previous task is cancelled first so two idle counters never tick at once.
            if (this.shiftTask != null) {
                this.shiftTask.cancel();
            }
            int freeTime = app.getIntSetting("prostoi_t_free");
            this.shiftTask = new ReloadTask(this, freeTime);
            // The new task starts immediately and runs every second on the shared timer.
            this.timer.schedule(this.shiftTask, 0, 1000);
        } catch (Exception err) {
            app.handleError(err);
        }
    }


    @Override
    public void onTimeSet(TimePicker paramTimePicker, int hrs, int mm) {
        try {
            // DatePicker months are zero-based, so 1 is added. Month, day, hour and minute are
            // zero-padded; hour 9 and minute 5 become "09:05".
            int month = this.datePicker.getDatePicker().getMonth() + 1;
            int day = this.datePicker.getDatePicker().getDayOfMonth();
            String dt_pre_order = String.format("%d-%02d-%02d %02d:%02d", this.datePicker.getDatePicker().getYear(), month, day, hrs, mm);

            // The date comes from the date picker still held in datePicker, since onDateSet does
            // nothing.
            this.app.sendCommand("05:order_to_preorder=" + app.getSetting("id_order_tek") + ";dt_pre_order=" + dt_pre_order);
        } catch (Exception err) {
            err.printStackTrace();
        }
    }

    @Override
    public void onDateSet(DatePicker picker, int year, int month, int dayOfMonth) {}

    public Timer driveTimer;

    @Override
    public void onLocationChanged(Location location) {
        if (mapView == null) {
            return;
        }

        bearing = location.getBearing();
        currentSpeed = location.getSpeed();
        latitude = (float) location.getLatitude();
        longitude = (float) location.getLongitude();
        altitude = (float) location.getAltitude();
        fixTime = location.getTime();

        // Turns the GPS course into a map rotation that also allows for screen rotation. For
        // example, bearing 30 with offset 90 gives 240, and bearing 300 with offset 270 gives
        // -210, which wraps to 150.
        float visualBearing = 360 - bearing - headingOffset;
        if (visualBearing < 0f) {
            visualBearing += 360f;
        }
        if (visualBearing > 360.0f) {
            visualBearing -= 360.0f;
        }

        // Snap the map rotation to 5-degree steps
        int i = (int) visualBearing;
        // Integer division snaps the rotation down to a multiple of 5 degrees, so 247.8 becomes
        // 245. Small course changes then do not redraw the map.
        visualBearing = ((i / 5) * 5);

        // The map is rotated only while moving (at least 0.01 m/s) and only with orientation
        // enabled. A stationary fix keeps the last rotation.
        if (currentSpeed >= 0.01 && orientEnabled) {
            mapView.setMapOrientation(visualBearing);
        }
    }

    public long fixTime;
    public float altitude;
    public float bearing;
    public float latitude;
    public float longitude;
    public boolean isLoaded = false;
    public int headingOffset = 0;
    public OrientationProvider locationController = null;

    public void initMarkers() {
        String client_coord = "";
        try {
            if (mapView == null)
                return;

            client_coord = this.app.getSetting("client_coord");
            // A zero latitude means no destination point is set.
            if (app.gotoLat != 0.0) {

                GeoPosition position2 = new GeoPosition(app.gotoLat, app.gotoLon);
                if (mapView != null && mapView.getRepository() != null) {

                    clientMarker = new MapMarker(mapView);
                    clientMarker.setIcon(getResources().getDrawable(R.mipmap.marker_red3));
                    clientMarker.setPosition(position2);
                    clientMarker.setTitle("Address");
                }

            }


            // The stored client coordinate is "(lon,lat)", longitude first: "(37.6,55.7)" yields
            // lat 55.7 and lon 37.6. When this branch runs it replaces any destination marker
            // built above, so only one marker is ever added.
            if (app.orderStatus != 4 && !client_coord.equals("") && !client_coord.equals("null") && client_coord.contains(",")) {
                client_coord = client_coord.replace("(", "").replace(")", "");
                String[] p = client_coord.split(",");
                double lat = Double.parseDouble(p[1]);
                double lon = Double.parseDouble(p[0]);
                // A zero in either coordinate counts as "no position" and no client marker is
                // made.
                if (lat != 0.0 && lon != 0.0) {

                    GeoPosition position = new GeoPosition(lat, lon);


                    clientMarker = new MapMarker(mapView);
                    clientMarker.setIcon(getResources().getDrawable(R.mipmap.pass2));
                    clientMarker.setTitle("Client");
                    clientMarker.setPosition(position);
                }
            }

            if (clientMarker != null) {
                // Anchors the icon at its bottom centre so the pin's tip sits on the position.
                clientMarker.setAnchor(0.5f, 1.0f);
                mapView.getOverlays().add(clientMarker);
                zoomToFitOrders();
                mapView.postInvalidate();
            }
        } catch (Exception ex) {
            app.handleError(ex);
        }
    }

    @Override
    public void onProviderEnabled(String provider) {}

    @Override
    public void onProviderDisabled(String provider) {}

    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {}

    public void showDatePicker() {
        Calendar calendar = Calendar.getInstance(this.calendar.getTimeZone());
        int datePickerYear = calendar.get(Calendar.YEAR);
        int datePickerMonth = calendar.get(Calendar.MONTH);
        int datePickerDay = calendar.get(Calendar.DATE);
        String btnCancel = app.getResources().getString(R.string.cancel);
        String btnClear = app.getResources().getString(R.string.clear);
        String btnDone = app.getResources().getString(R.string.ok);
        this.datePicker = new DatePickerDialog(this, 5, this, datePickerYear, datePickerMonth, datePickerDay);
        // -2, -3 and -1 are DialogInterface.BUTTON_NEGATIVE, BUTTON_NEUTRAL and BUTTON_POSITIVE.
        this.datePicker.setButton(-2, btnCancel, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                if (which == -2) {
                    datePicker.cancel();
                }
            }
        });

        this.datePicker.setButton(-3, btnClear, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                if (which == -3) {
                    app.getResources().getString(R.string.now);
                    datePicker.cancel();
                }
            }
        });

        this.datePicker.setButton(-1, btnDone, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                if (which == -1) {
                    try {
                        Calendar calendar = Calendar.getInstance(Worksheet.this.calendar.getTimeZone());
                        // Fields 11 and 12 are Calendar.HOUR_OF_DAY and Calendar.MINUTE, so the
                        // time picker starts at the current time.
                        int hour = calendar.get(11);
                        int min = calendar.get(12);
                        // A second time picker is not opened while one is showing.
                        if (timePicker == null || !timePicker.isShowing()) {
                            timePicker = new TimePickerDialog(app.activeWorksheet, 5, app.activeWorksheet, hour, min, DateFormat.is24HourFormat(app.activeWorksheet));
                            timePicker.show();
                        }
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                }
            }
        });

        this.datePicker.show();
    }

    public void updateSummary() {


        final LinearLayout buttonLayoutInfoAdress = (LinearLayout) dialog.findViewById(R.id.buttonLayoutDopAdress);
        buttonLayoutInfoAdress.setVisibility(View.GONE);

        TextView textSummItogo = (TextView) dialog.findViewById(R.id.textSummItogo);
        // The total is shown unrounded here, while resumeOrder rounds it for the price button.
        textSummItogo.setText(String.valueOf(app.calculateTotal(true, false)));
    }

    public void applyMapVisibility() {
        if (mapView != null) {
            String mapSource = app.getSetting("map_view_visible");
            // The map is shown only if the visibility setting is empty or "visible" and the
            // on-screen button string is not empty.
            int visibility = ((mapSource.equals("") || mapSource.equals("visible")) && !app.buttonNaEkrane.equals("")) ? View.VISIBLE : View.INVISIBLE;
            mapView.setVisibility(visibility);
            ((RelativeLayout) findViewById(R.id.arrowLayout1)).setVisibility(visibility);
            ((ImageButton) findViewById(R.id.ic_menu_orient)).setVisibility(visibility);
        }
    }

    public void applyOverlayColors() {
        try {
            if (mapView == null)
                return;
            ((MapOverlayManager) this.mapView.getOverlayManager()).getTilesLayer().setColorFilter((ColorFilter) null);
            ((MapOverlayManager) this.mapView.getOverlayManager()).getTilesLayer().setLoadingBackgroundColor(android.R.color.darker_gray);
            ((MapOverlayManager) this.mapView.getOverlayManager()).getTilesLayer().setLoadingLineColor(Color.argb(255, 0, 255, 0));
            ((ImageButton) findViewById(R.id.ic_menu_orient)).setColorFilter(null);
        } catch (Exception e) {
            app.handleError(e);
        }
    }

    public void resumeOrder() {
        try {
            updateLayoutVisibility();
            // The price is refreshed only when the taximeter is in mode 1.
            if (app.taximeter != null && app.taximeter.mode == 1)
                setFittedPriceText(String.valueOf(app.roundPrice(app.calculateTotal(true, false))));

            // Each pending item is handled in its own try, so a failure in one still lets the
            // others run.
            if (this.app.pendingMessage.length() > 0) {
                try {
                    processMessage(this.app.pendingMessage);
                } catch (Exception err) {
                    app.handleError(err);
                }
            }
            if (this.app.pendingData.length() > 0) {
                try {
                    this.app.handleData(this.app.pendingData);
                } catch (Exception err2) {
                    app.handleError(err2);
                }
            }
            System.out.println(String.valueOf("app.buttonNaEkrane.length" + this.app.buttonNaEkrane.length()));
            // A non-empty button string rebuilds the order buttons and disables the start button.
            // An empty one re-enables it.
            if (this.app.buttonNaEkrane.length() > 0) {
                try {
                    if (app.notifier != null) {
                        app.notifier.signal("star");
                        updateStartButton(false);
                    }
                } catch (Exception err) {
                    app.handleError(err);
                }
                try {
                    createButtons(this.app.buttonNaEkrane);
                } catch (Exception err2) {
                    app.handleError(err2);
                }
            } else {
                updateStartButton(true);
            }
            app.refreshState();
        } catch (Exception err) {
            app.handleError(err);
        }
    }

    public void restoreOrderState() {
        try {
            if (this.app.orderMessage.length() > 0) {

                try {
                    // Order buttons and taximeter state restore from the order fields kept in the
                    // application object.
                    handleOrderMessage(this.app.orderMessage, this.app.orderData, this.app.orderExtra, "", "");
                } catch (Exception err) {
                    app.handleError(err);
                }
            }
            if (app.taximeter != null && app.taximeter.downtime != 0)
                this.showDowntimeDialog();

            String photoset = app.getSavedString("photoset");

            // Photos are restored only with a saved set and a connection. Otherwise the photo area
            // is hidden.
            if (!photoset.equals("") && app.isConnected()) {

                JSONObject photoJson = new JSONObject(photoset);
                app.showPhotoSet(photoJson);
            } else {

                RelativeLayout fotolayout = (RelativeLayout) findViewById(R.id.RelativeLayoutFoto);
                fotolayout.setVisibility(View.GONE);
            }
        } catch (Exception err) {
            app.handleError(err);
        }
    }

    public void startCalculationOnClick(View view) {
        onMenuPressed();
    }

    public void resetTaxometr() {
        try {

            app.log("05:dist_pod=" + app.distPod);
            app.sendCommand("05:dist_pod=" + app.distPod);
            // Settings are stored as strings, so the flag and coordinates are written as text.
            app.putSetting("taxometr_tochka", "false");
            String timestamp = String.valueOf(System.currentTimeMillis());
            app.putSetting("time_client_v_mashine", timestamp);

            app.putSetting("last_point_prostoi_lat", "0");
            app.putSetting("last_point_prostoi_lot", "0");
        } catch (Exception e) {
            app.handleError(e);
        }
    }

    public void stopIdle() {
        try {
            int idleCounter_permitted = app.getIntSetting("prostoi_t_free");

            app.taximeter.finishIdle(true, idleCounter_permitted);
            this.active = false;
            String idleMessage = "01:prostoi_stop;" + app.driverState.code();
            app.log(idleMessage);
            // The idle stop is always logged but sent only while connected.
            if (app.isConnected())
                app.sendCommand(idleMessage);
        } catch (Exception err2) {
            app.handleError(err2);
        }
    }

    public void clearExtraButtons() {
        try {
            TableRow dynamicView = (TableRow) findViewById(R.id.TableLayout_view);
            if (this.altButtons != null) {
                for (int i = 0; i < this.altButtons.length; i++) {
                    if (this.altButtons[i] != null) {
                        dynamicView.removeView(this.altButtons[i]);
                        // Removed entries are nulled so repeated calls skip them.
                        this.altButtons[i] = null;
                    }
                }
            }
        } catch (Exception err) {
            this.app.handleError(err);
        }
    }

}
