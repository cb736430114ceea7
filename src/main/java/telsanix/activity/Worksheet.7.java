package telsanix.activity;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.ProgressDialog;
import android.app.TimePickerDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.location.Location;
import android.location.LocationListener;
import android.net.Uri;
import android.os.Handler;
import android.speech.RecognizerIntent;
import android.util.Base64;
import android.util.Log;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TableLayout;
import android.widget.TextView;
import android.widget.Toast;
import java.util.ArrayList;
import java.util.Timer;
import org.osmdroid.views.MapView;
import unnamed.MessagesLoader;
import unnamed.e8;
import unnamed.ef2;
import unnamed.hg2;
import unnamed.hh2;
import unnamed.jh2;
import unnamed.kh2;
import unnamed.lh2;
import unnamed.mh2;
import unnamed.tc2;
import unnamed.th2;
import unnamed.wh2;
import unnamed.xc2;
import unnamed.yg2;

import telsanix.driver.OsmandApplication;
import telsanix.mycityd.R;

/**
 * Order worksheet screen: the map with client marker, the price button, photo capture and the
 * context menu of order actions. It also receives date and time picks and location updates.
 */
public class Worksheet
        extends Activity
        implements DatePickerDialog.OnDateSetListener, TimePickerDialog.OnTimeSetListener, LocationListener, kh2 {
    public int photoTimerTicks;
    public Button auxButton;
    public String statusText;
    public ProgressDialog progressDialog;
    public Button priceButton;
    public Button extraButton;
    public MapView mapView;
    public yg2 clientMarker;
    public wh2 locationOverlay;
    public String mapType;
    public boolean orientEnabled;
    public float mapHeading;
    public String[] listItems;
    public String[] listValues;
    public Runnable mapRunnable;
    public TextView titleView;
    public TextView subtitleView;
    public OsmandApplication app;
    public int stepCount;
    public Timer timer;
    /**
     * Created during construction, so posted work runs on the looper of the thread that built the
     * activity.
     */
    public Handler handler = new Handler();
    public boolean timerActive = false;
    public boolean paused = false;
    public int state = 0;
    public String lastMessage = "";
    public int attempts = 0;
    /**
     * Matched against the camera result in onActivityResult. Speech results use 3000.
     */
    public int cameraRequestCode = 1888;
    public String speechResult = "";
    /**
     * volatile because the map's touch listener writes it while other code reads it, possibly from
     * other threads.
     */
    public volatile boolean userTouchingMap = false;
    public lh2 orientationProvider = null;

    public void showPhotoLabel(final String photoName) {
        // View changes are posted to handler. An empty name hides the photo row; a null name
        // throws inside the runnable and is only logged.
        handler.post(new Runnable() {
            @Override
            public void run() {
                try {
                    RelativeLayout RelativeLayoutFoto = (RelativeLayout) findViewById(R.id.RelativeLayoutFoto);
                    if (!photoName.equals("")) {
                        RelativeLayoutFoto.setVisibility(View.VISIBLE);
                        Button buttonfoto = (Button) findViewById(R.id.buttonfoto);
                        buttonfoto.setText(photoName);
                    } else {
                        RelativeLayoutFoto.setVisibility(View.GONE);
                    }
                } catch (Exception e) {
                    app.logError(e);
                }
            }
        });
    }

    public void startShift() {
        try {
            stopDriverTimers();
            this.timerActive = false;
            String pre_order = app.getResString(R.string.pre_order);
            // Both the localized pre-order string and the literal "предв " must be present. Then
            // the shift clock is not started and only the display metrics are refreshed.
            if (app.orderText.contains(pre_order) && app.orderText.contains("предв ")) {
                updateDisplayMetrics();
            } else {
                // The start time goes both to tripState and to the "timeStartShift" setting.
                long timeStartShift = System.currentTimeMillis();
                startPreOrderTimer(timeStartShift, app.timeShiftFree);
                app.writeLog("endTimeDriver timeShiftFree:" + app.timeShiftFree + "timeStartShift:" + timeStartShift);
                app.tripState.timeStartShift = timeStartShift;
                app.putSetting("timeStartShift", String.valueOf(timeStartShift));
            }
            // "gettime" is sent on both branches.
            app.sendCommand("gettime");
        } catch (Exception e) {
            app.logError(e);
        }
    }

    public void setPositionMarker(String client_coord) {
        try {
            if (mapView == null) {
                return;
            }
            String lo = "setPositionMarkerClient client_coord:" + client_coord;

            // The marker is created once. Later calls move and relabel the same overlay instead of
            // adding another.
            if (clientMarker == null) {

                // Accepted forms are "(lat,lon)" and "lat,lon": parentheses are stripped, the
                // first field is latitude and the second longitude, e.g. "(55.75,37.62)". Empty,
                // "null" or comma-less input returns without touching the map. A bad number throws
                // and is only logged.
                if (client_coord.equals("") == false && client_coord.equals("null") == false && client_coord.contains(",")) {
                    client_coord = client_coord.replace("(", "");
                    client_coord = client_coord.replace(")", "");
                    String adata[] = client_coord.split(",");
                    double lon = Double.parseDouble(adata[1]);
                    double lat = Double.parseDouble(adata[0]);

                    // A zero in either coordinate counts as no position, and no marker is created.
                    if (lon != 0 && lat != 0) {


                        ef2 myPosition = new ef2(lon, lat);
                        clientMarker = new yg2(mapView);

                        clientMarker.a(getResources().getDrawable(R.mipmap.pass2));
                        clientMarker.a(myPosition);
                        clientMarker.a("Client");
                        clientMarker.a(0.5f, 1.0f);
                        mapView.getOverlays().add(clientMarker);
                        // the map is only recentered while the user is not dragging it
                        if (userTouchingMap == false) {
                            tc2 mapController = mapView.getController();
                            ((hg2) mapController).a(myPosition);
                            mapController = mapView.getController();
                            int x = mapView.getScrollX();
                            int y = mapView.getScrollY();
                            ((hg2) mapController).b(x, y);
                        }

                        // mapRunnable is replaced on each successful placement, so running it
                        // afterwards calls updateWorksheet instead of initMarkers.
                        mapRunnable = new Runnable() {
                            @Override
                            public void run() {
                                updateWorksheet(Worksheet.this);
                            }
                        };

                        mapView.postInvalidate();
                    }

                } else {
                    return;
                }
            } else {
                // At order stage 4 the existing marker becomes the red "Address" marker and the
                // coordinate is ignored, so it stays at its last position.
                if (app.orderStage == 4) {
                    clientMarker.a(getResources().getDrawable(R.mipmap.marker_red3));
                    clientMarker.a("Address");
                    mapView.postInvalidate();
                    return;
                }
                if (client_coord.equals("") == false && client_coord.equals("null") == false && client_coord.contains(",")) {
                    client_coord = client_coord.replace("(", "");
                    client_coord = client_coord.replace(")", "");
                    String adata[] = client_coord.split(",");
                    double lon = Double.parseDouble(adata[1]);
                    double lat = Double.parseDouble(adata[0]);

                    if (lon != 0 && lat != 0) {
                        ef2 myPosition = new ef2(lon, lat);
                        clientMarker.a(getResources().getDrawable(R.mipmap.pass2));
                        clientMarker.a(myPosition);
                        clientMarker.a("Client");

                        if (userTouchingMap == false) {
                            tc2 mapController = mapView.getController();
                            ((hg2) mapController).a(myPosition);


                            mapController = mapView.getController();
                            int x = mapView.getScrollX();
                            int y = mapView.getScrollY();


                            ((hg2) mapController).b(x, y);
                        }

                        mapRunnable = new Runnable() {
                            @Override
                            public void run() {
                                updateWorksheet(Worksheet.this);
                            }
                        };


                    } else {
                        return;
                    }
                } else {
                    return;
                }
                mapView.postInvalidate();
            }
        } catch (Exception e) {
            app.logError(e);
        }
    }

    /**
     * Reads the file behind app.photoUri. A missing URI or an unreadable file shows a toast and
     * returns, leaving photoBase64 unchanged.
     */
    public void encodePhoto() {
        Uri photoUri = app.photoUri;
        int photowidth = 0;
        int photoheight = 0;
        Bitmap thumbnail = null;
        try {
            thumbnail = loadBitmap(photoUri.getPath());
            photowidth = thumbnail.getWidth();
            photoheight = thumbnail.getHeight();
        } catch (Exception ex) {
            Toast.makeText(this, app.getResString(R.string.error_loading) + " " + ex.getMessage(), Toast.LENGTH_SHORT).show();
            Log.e("Camera", ex.toString());
            return;
        }


        // Example: 4000x3000 gives scale 3.90625 and a 1024x768 result. With equal sides neither
        // branch runs, so scale stays 1 at any size.
        float scale = 1;

        // the longer side is scaled down to at most 1024 pixels
        if (photowidth > photoheight) {
            if (photowidth > 1024) {
                double d = photowidth;
                d = (double) d / 1024;
                scale = (float) d;
            }
        } else {
            if (photoheight > photowidth) {
                if (photoheight > 1024) {
                    double d = photoheight;
                    d = (double) d / 1024;
                    scale = (float) d;
                }
            }
        }

        int newWidth = (int) (photowidth / scale);
        int newHeight = (int) (photoheight / scale);

        String encodedImage = "";
        String ThumbimageEncoded = "";
        try {
            Bitmap photo = Bitmap.createScaledBitmap(thumbnail, newWidth, newHeight, false);


            byte[] byteArray = toPngBytes(photo);

            int lezhach = 4;

            // The thumbnail is a quarter of each side, so 1024x768 becomes 256x192. A side under 4
            // pixels gives 0 here, and createScaledBitmap then throws. The catch below returns
            // before either app field is set.
            int newWidth1 = newWidth / lezhach;
            int newHeight1 = newHeight / lezhach;
            Bitmap photoUert = Bitmap.createScaledBitmap(photo, newWidth1, newHeight1, false);
            byte[] byteArrayUert = toPngBytes(photoUert);


            // Base64.DEFAULT inserts line breaks into the output.
            encodedImage = Base64.encodeToString(byteArray, Base64.DEFAULT);
            ThumbimageEncoded = Base64.encodeToString(byteArrayUert, Base64.DEFAULT);
        } catch (Exception ex) {
            Toast.makeText(this, app.getResString(R.string.error_loading) + " " + ex.getMessage(), Toast.LENGTH_SHORT).show();
            Log.e("Camera", ex.toString());
            return;
        }

        // Both fields are assigned together, only after every step has succeeded, so a failure
        // never leaves one new and one old.
        app.photoBase64 = encodedImage;
        app.photoThumbBase64 = ThumbimageEncoded;
    }

    public void setFittedPriceText(final String text1) {
        try {
            String text = text1;
            // "250.00" becomes "250" and "7.0" becomes "7". replace acts on every occurrence in
            // the text, not only on the ending.
            if (text.endsWith(".00") || text.endsWith(".0")) {
                text = text.replace(".00", "").replace(".0", "");
            }


            if (handler == null) {
                return;
            }

            final String fintext = text;
            handler.post(new Runnable() {
                @Override
                public void run() {
                    try {
                        // shrink the text until it fits on one line
                        if (priceButton.getLineCount() > 1) {
                            // getTextSize is in pixels, and setTextSize(0, ...) takes pixels, so
                            // each pass removes 20 px and posts another round. The loop ends only
                            // when getLineCount, taken from the previous layout, reports one line.
                            float textsize = priceButton.getTextSize();
                            textsize = textsize - 20;
                            priceButton.setTextSize(0, textsize);
                            priceButton.setText(fintext);
                            setFittedPriceText(fintext);
                        } else {
                            priceButton.setText(fintext);
                        }
                    } catch (Exception e) {
                        app.logError(e);
                    }

                }
            });
        } catch (Exception e) {
            app.logError(e);
        }
    }

    public void initOverlays() {
        try {
            if (mapView == null) {
                return;
            }

            th2 rp = new th2(Worksheet.this);

            this.locationOverlay = new wh2(rp, mapView);

            updateLocationIcon();

            if (locationOverlay != null) {
                locationOverlay.o();
                locationOverlay.n();
                mapView.postInvalidate();
            }
        } catch (Exception e) {
            app.logError(e);
        }

    }

    public void startPhotoTimer(String timephoto) {
        try {
            final Timer t = new Timer();
            this.photoTimerTicks = 0;
            // Only the part before the first ':' is read, as milliseconds. "90000:..." passes 90
            // to PhotoTimerTask, which runs every second after a one-second delay. A non-numeric
            // field throws before anything is stored and is only logged.
            String commandTime = timephoto.split(":")[0].toString();

            int timeMillis = Integer.parseInt(commandTime);
            int timephot1 = timeMillis / 1000;

            long timeFoto = System.currentTimeMillis();
            app.putValue("timeFoto", String.valueOf(timeFoto));
            app.putValue("timeFotoCommandTime", commandTime);

            // Integer division truncates toward zero, so first fields from -1000000 to -1000999
            // all give -1000 and start no timer. The start time and command time above are still
            // stored.
            if (timephot1 != -1000) {
                t.schedule(new PhotoTimerTask(this, timephot1, t), 1000, 1000);
            }
        } catch (Exception e) {
            app.logError(e);
        }
    }

    public void initMap() {
        try {
            xc2 cfg = (xc2) e8.a();

            cfg.a("telsanix.mycityd");

            mapView = (MapView) findViewById(R.id.mapview);
            mapView.setBuiltInZoomControls(false);
            mapView.setMultiTouchControls(true);
            mapView.setTilesScaledToDpi(true);
            mapView.setUseDataConnection(true);

            RelativeLayout RelativeLayout1 = (RelativeLayout) findViewById(R.id.RelativeLayout1);
            TableLayout TableLayout = (TableLayout) findViewById(R.id.TableLayout);
            RelativeLayout arrowLayout = (RelativeLayout) findViewById(R.id.arrowLayout);

            final RelativeLayout fRelativeLayout1 = RelativeLayout1;
            final TableLayout fTableLayout = TableLayout;
            final RelativeLayout farrowLayout = arrowLayout;

            // panels are hidden while the map is being touched
            mapView.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    // Returning false on every action passes the event on to the map, so panning
                    // and pinch zoom keep working while the panels are hidden.
                    switch (event.getActionMasked()) {

                        // Only DOWN and UP are handled. Any other action, a cancel included,
                        // leaves userTouchingMap and panel visibility as they were.
                        case MotionEvent.ACTION_DOWN:
                            fRelativeLayout1.setVisibility(View.GONE);
                            fTableLayout.setVisibility(View.GONE);
                            userTouchingMap = true;
                            return false;

                        case MotionEvent.ACTION_UP:
                            userTouchingMap = false;
                            // The panels come back only while arrowLayout is gone.
                            if (farrowLayout.getVisibility() == View.GONE) {
                                fRelativeLayout1.setVisibility(View.VISIBLE);
                                fTableLayout.setVisibility(View.VISIBLE);
                            }
                            return false;

                    }
                    return false;
                }
            });

            mapType = app.getSetting("mapType");
            mapView.setTileSource(app.tileSourceHolder.getTileSource());
            initOverlays();
            tc2 mapController = mapView.getController();
            ((hg2) mapController).a(15.0);

            Location loc = app.getLastLocation();
            if (loc != null) {
                mapController = mapView.getController();
                ef2 CurrentLoc = new ef2(loc.getLatitude(), loc.getLongitude());
                ((hg2) mapController).b(CurrentLoc);
                addCarMarker(loc.getLatitude(), loc.getLongitude());
            }

            mapRunnable = new Runnable() {
                @Override
                public void run() {
                    initMarkers();
                }
            };

            String map_view_mode = app.getSetting("map_view_mode");
            if (map_view_mode.equals("") || map_view_mode.equals("day_map")) {
                applyOverlayColors();
            } else {
                updateMapOverlay();
            }

            applyMapVisibility();

            // The provider is always created and handed to jh2, but this activity is registered on
            // it only when orientation is on.
            orientationProvider = new mh2(this);
            if (this.orientEnabled) {
                ((mh2) orientationProvider).a((kh2) this);
            }

            new jh2(this, orientationProvider, mapView).l();

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void handleTochkaPoint(String currentaddress) {
        try {
            if (app.getTableFlag("routeTarif", "tax_data")) {
                String Tochka_text_na_ekrane = app.getSetting("tochka_text_na_ekrane");
                // This runs once per point press: only while "tochka_najata" is true and the
                // current address differs from the text shown for the point. The flag is then
                // reset.
                if (app.getBooleanValue("tochka_najata")) {
                    if (currentaddress.equals(Tochka_text_na_ekrane) == false) {
                        String commandtext = app.getResString(R.string.clicked_point);
                        String str = commandtext + " " + currentaddress + " lat=" + app.getDoubleValue("tochka_lat") + " lon=" + app.getDoubleValue("tochka_lon");
                        // Route price, pickup price and zones are frozen at this moment, both in
                        // memory and in the tax_data table.
                        app.pointPriceFixed = true;
                        app.savedRoutePrice = app.routePrice;
                        app.savedPickupPrice = app.calcPickupPrice();
                        app.savedZoneIds = app.currentZoneIds;
                        app.putTableValue("tmp_id_cur_zones", app.savedZoneIds, "tax_data");
                        app.putTableValue("tmp_price_podacha", String.valueOf(app.savedPickupPrice), "tax_data");
                        app.putTableValue("tmp_price_route", String.valueOf(app.savedRoutePrice), "tax_data");
                        app.putValue("calcPriceTochka", "true");
                        app.writeLog(str);
                        app.putValue("tochka_najata", "false");
                    }
                }
            } else {

                String Tochka_text_na_ekrane = app.getSetting("tochka_text_na_ekrane");
                if (app.getBooleanValue("tochka_najata")) {
                    if (currentaddress.equals(Tochka_text_na_ekrane) == false) {
                        // The flag is cleared before the distance check, so a press made too far
                        // from the point is used up without adding its price.
                        app.putValue("tochka_najata", "false");
                        if (app.tripState.isFarFromPoint()) {
                            Double dist_no_dop_adres = app.getDoubleValue("dist_no_dop_adres");
                            String tochka_lon = app.getValue("tochka_lon");
                            String tochka_lat = app.getValue("tochka_lat");

                            app.writeLog("не прибавили " + app.pointPrice + " за промежуточный адрес потому что более " + dist_no_dop_adres + "м от адреса tochka_lon=" + tochka_lon + " tochka_lat=" + tochka_lat);
                        } else {

                            app.writeLog("прибавили " + app.pointPrice + " за промежуточный адрес при нажатии завершить точку");

                            // pointPrice is added once per press, and the running total is stored
                            // as "pricePN".
                            app.pointsPrice = app.pointsPrice + app.pointPrice;

                            app.putSetting("pricePN", String.valueOf(app.pointsPrice));
                        }
                    }
                }
            }
        } catch (Exception e) {
            app.logError(e);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Cleared for every result, whatever the request code.
        app.waitingForResult = false;


        // 3000 is the speech request. Only the first recognition result is used, and an empty list
        // throws and shows a toast.
        if (requestCode == 3000 && resultCode == RESULT_OK) {
            try {
                ArrayList<String> results = data.getStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS);
                speechResult = results.get(0);
                if (app.inputDialog != null) {
                    app.inputDialog.show();
                    TextView editInput1 = (TextView) app.inputDialog.findViewById(R.id.editInput);
                    editInput1.setText(speechResult);
                }
            } catch (Exception e) {
                Toast.makeText(getApplicationContext(), "Exception", Toast.LENGTH_SHORT).show();
                app.logError(e);
            }
        }

        try {
            if (requestCode == cameraRequestCode) {
                Toast.makeText(getApplicationContext(), "onActivityResult", Toast.LENGTH_SHORT).show();
                if (resultCode == RESULT_OK) {
                    Toast.makeText(getApplicationContext(), "RESULT_OK", Toast.LENGTH_SHORT).show();
                    // Both values are written by startPhotoTimer. timeFoto is the wall-clock start
                    // in ms and timeFotoCommandTime is the raw first field of the command, so both
                    // sides of the comparison below are in ms.
                    long timeFoto = app.getLongValue("timeFoto");
                    long timeFotoCommandTime = app.getLongValue("timeFotoCommandTime");

                    // the photo is refused once the allotted time has passed and no photo was set
                    if ((System.currentTimeMillis() - timeFoto) > timeFotoCommandTime) {
                        if (app.getSetting("photoset").equals("")) {
                            String Preduprezhdenie = app.getResString(R.string.attention);
                            String error = app.getResString(R.string.you_do_not_have_time_to_send_photos_in_the_allotted_time);
                            showAlert(Preduprezhdenie, error);
                            return;
                        }
                    }

                    // encodePhoto reports failure only through a toast, so the send still starts
                    // with whatever photoBase64 and photoThumbBase64 held before.
                    encodePhoto();
                    String text_shift = app.getResString(R.string.sending_photos) + "...";

                    showProgress(text_shift);

                    // sendPhoto runs on a new thread so the UI thread is not held while it works.
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                sendPhoto();

                            } catch (Exception e) {
                                app.logError(e);
                            }
                        }
                    }).start();

                }
            }


        } catch (Exception e) {
            Toast.makeText(getApplicationContext(), "Exception", Toast.LENGTH_SHORT).show();
            app.logError(e);
        }
    }

    @Override
    public void onBackPressed() {
        try {
            // An open menu is closed first. Back goes to the app only when no menu is open.
            if (app.mainScreen.isMenuOpen()) {
                app.mainScreen.closeMenu();
            } else {
                app.handleBack();
            }
        } catch (Exception e) {
            app.logError(e);
        }
    }

    public void onClickOrient(View v) {
        ImageButton ic_menu_orient = (ImageButton) findViewById(R.id.ic_menu_orient);
        if (orientEnabled == false) {
            orientEnabled = true;
            app.putSetting("orient", "true");
            ic_menu_orient.setColorFilter(null);
            ic_menu_orient.setImageResource(R.drawable.compass1);
        } else {
            // Turning orientation off puts the map back to rotation 0. The night tint applies only
            // to the off icon, and switching on clears it.
            orientEnabled = false;
            app.putSetting("orient", "false");

            ic_menu_orient.setImageResource(R.drawable.compass2);

            String map_view_mode = app.getSetting("map_view_mode");
            if (map_view_mode.equals("night_map")) {
                ic_menu_orient.setColorFilter(hh2.u);
            }

            mapView.setMapOrientation(0);
        }

        String str = "onClickOrient orient:" + orientEnabled;
    }

    public void onClickTaxometrPrice(View v) {
        try {
            Intent intentTaxometrActivity = new Intent(this, TaxometrActivity.class);
            intentTaxometrActivity.putExtra("back", true);
            startActivity(intentTaxometrActivity);

        } catch (Exception e) {
            app.logError(e);
        }
    }

    @Override
    public boolean onContextItemSelected(final MenuItem item) {
        try {
            if (item.getItemId() == 1) {
                openAddressScreen();
            } else if (item.getItemId() == 2) {
                app.toggleOnline();
            } else if (item.getItemId() == 3) {
                showDatePicker();
            } else if (item.getItemId() == 4) {
                String text_shift = app.getResString(R.string.download_the_list_of_messages);
                app.showMessage(text_shift, app.mainScreen);
                new MessagesLoader(app);
            } else if (item.getItemId() == 5) {
                // A pause starts only with an active order and pauseState 0. With an active order,
                // any other state resets to 0. Without one, the item does nothing.
                if (app.tripState.pauseState == 0 && !app.activeOrder.equals("")) {
                    app.tripState.pauseStartTime = System.currentTimeMillis();
                    app.tripState.pauseState = 1;
                    item.setTitle(app.getResString(R.string.pause_str));
                } else {
                    if (!app.activeOrder.equals("")) {
                        item.setTitle(app.getResString(R.string.next));
                        app.tripState.pauseState = 0;
                    }
                }
            } else if (item.getItemId() == 6) {

                // Order info is requested only when write-storage permission is held.
                if (app.hasPermission(app.currentActivity, "android.permission.WRITE_EXTERNAL_STORAGE")) {
                    String id = app.getStringValue("id_order_tek");
                    String lo = "get_info_order:" + id;
                    app.sendRequest(lo);
                }


            } else if (item.getItemId() == 7) {
                String Preduprezhdenie = app.getResString(R.string.attention);
                String error = app.getResString(R.string.are_you_sure);
                showConfirmDialog(Preduprezhdenie, error);

            } else if (item.getItemId() == 8) {
                app.openScreen(app.orderScreen, true);
            } else if (item.getItemId() == 9) {
                String map_view_mode = app.getSetting("map_view_mode");
                // An unset mode counts as day, so the first use switches to night.
                if (map_view_mode.equals("") || map_view_mode.equals("day_map")) {
                    updateMapOverlay();
                    app.putSetting("map_view_mode", "night_map");
                } else {
                    applyOverlayColors();
                    app.putSetting("map_view_mode", "day_map");
                }
                updateLocationIcon();
            } else if (item.getItemId() == 10) {
                String map_view_visible = app.getSetting("map_view_visible");
                String lo = "map_view_visible:" + map_view_visible;

                String hide_map = app.getResString(R.string.hide_map);
                String view_map = app.getResString(R.string.view_map);

                RelativeLayout arrowLayout1 = (RelativeLayout) findViewById(R.id.arrowLayout1);

                // An unset value counts as visible, so the first use hides the map.
                if (map_view_visible.equals("") || map_view_visible.equals("visible")) {
                    mapView.setVisibility(View.INVISIBLE);
                    arrowLayout1.setVisibility(View.INVISIBLE);
                    app.putSetting("map_view_visible", "hide");

                    mapView.postInvalidate();
                    ImageButton ic_menu_orient = (ImageButton) findViewById(R.id.ic_menu_orient);
                    ic_menu_orient.setVisibility(View.INVISIBLE);
                } else {
                    app.putSetting("map_view_visible", "visible");
                    mapView.setVisibility(View.VISIBLE);
                    arrowLayout1.setVisibility(View.VISIBLE);

                    ((ImageButton) findViewById(R.id.ic_menu_orient)).setVisibility(View.VISIBLE);
                    mapView.postInvalidate();
                }
            } else if (item.getItemId() == 11) {
                boolean test_connection = app.isConnected();
                // The command is sent only with a live connection. Otherwise an error dialog is
                // shown and nothing goes out.
                if (test_connection) {
                    app.sendCommand("klient_v_mashine_srazu");
                    String text_shift = app.getResString(R.string.pressed_button);

                    app.logButtonPress(text_shift, "klient_v_mashine_srazu");

                } else {
                    String error = app.getResString(R.string.error);
                    String test = app.getResString(R.string.first_establish_a_connection_with_the_server);
                    app.showErrorDialog(error, test, Worksheet.this);
                }
            }
        } catch (Exception e) {
            app.logError(e);
        }

        // false is returned for every item, handled or not.
        return false;
    }

}
