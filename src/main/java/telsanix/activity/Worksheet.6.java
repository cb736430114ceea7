package telsanix.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.app.TimePickerDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.location.LocationListener;
import android.os.Build;
import android.os.Handler;
import android.telephony.SmsManager;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import org.json.JSONObject;
import org.osmdroid.views.MapView;
import unnamed.MapOverlayManager;
import unnamed.Palette;
import unnamed.PositionListener;

import telsanix.driver.OsmandApplication;
import telsanix.mycityd.R;

public class Worksheet extends Activity implements DatePickerDialog.OnDateSetListener,
        TimePickerDialog.OnTimeSetListener, LocationListener, PositionListener {
    /**
     * Last created activity, used as the parent for app.showMessage dialogs.
     */
    public static Worksheet instance = null;


    public MapView mapView = null;

    public ProgressDialog progressDialog;

    public OsmandApplication app;

    public SharedPreferences preferences;

    public Dialog dialog;

    public Button extraButton;

    public String inputMode;

    public Button[] altButtons;
    public RelativeLayout mapLayout;

    public String lastMessage = "";

    public Button actionButton;

    public TimePickerDialog timePicker;
    public int state = 0;

    public boolean active = false;



    public Handler handler = new Handler();

    public boolean cancelled = false;

    public TextView logView;

    public LinearLayout debugLayout;

    public int counter = 0;

    public boolean alertShown = false;

    public AlertDialog alertDialog = null;

    public TextView statusView;;

    public Button[] buttons;

    public boolean orientEnabled;

    public int screenWidth = 0;

    public TextView timeView;
    /**
     * Used only when checkExtraAddressDistance is set: reports whether the current location is
     * farther than dist_no_dop_adres from the stored extra address.
     */
    public boolean isExtraAddressFarEnough() {
        try {
            // Each parameter is read separately, so one failed read leaves only that value at 0
            // and the others are still used.
            double dist_no_dop_adres = 0;
            try {
                dist_no_dop_adres = Double.valueOf(app.getDoubleParam("dist_no_dop_adres"));
            } catch (Exception e) {
                app.logError(e);
            }

            double dop_adres_lat = 0;
            try {
                dop_adres_lat = Double.valueOf(app.getDoubleParam("dop_adres_lat"));
            } catch (Exception e) {
                app.logError(e);
            }


            double dop_adres_lon = 0;
            try {
                dop_adres_lon = Double.valueOf(app.getDoubleParam("dop_adres_lon"));
            } catch (Exception e) {
                app.logError(e);
            }
            double dist = app.distance(dop_adres_lat, app.location.latitude, dop_adres_lon, app.location.longitude);
            // A zero latitude gives false, including one left at 0 by a failed read. Otherwise the
            // result is true only when the distance is strictly greater than dist_no_dop_adres.
            // Any exception also gives false.
            if(dop_adres_lat == 0){
                return  false;
            }
            return dist>dist_no_dop_adres;
        } catch (Exception e) {
            app.logError(e);
        }
        return false;
    }

    public void showToast(String toastMessage) {
        try {
            if (toastMessage != null) {

                // Null messages are skipped; the text is shown in upper case.
                Toast.makeText(app, toastMessage.toUpperCase(), Toast.LENGTH_LONG).show();
            }
        } catch (Exception e) {
            app.logError(e);
        }
    }

    //проверка доп адреса на очередном отрезке таксометра
    public boolean areAllPointsValid() {
        // When allow_press_dop_address_on_last_point is 1, the extra address has not been used and
        // the state contains "taxometr tochka", the distance checks are skipped.
        if(app.getIntParam("allow_press_dop_address_on_last_point")==1 ) {
            if (!app.extraAddressUsed &&app.orderState.contains("taxometr tochka")) {
                return true;
            }
        }

        double dist_no_dop_adres = 0;
        try {
            dist_no_dop_adres = Double.valueOf(app.getDoubleParam("dist_no_dop_adres"));
        } catch (Exception e) {
            app.logError(e);
        }

        try {
            boolean valid = true;
            for (int i = 0; i < app.extraPoints.length(); ++i) {
                JSONObject rec = app.extraPoints.getJSONObject(i);
                Double point_lat = rec.getDouble("x");
                Double point_lon = rec.getDouble("y");
                // The result of this loop is decided by the last point: a point with non-zero x
                // sets it to true and a zero x sets it to false. Any point with non-zero x closer
                // than dist_no_dop_adres returns false at once. An empty list gives true, and so
                // does any exception.
                Double dist = app.distance(point_lon, app.location.latitude, point_lat, app.location.longitude);
                if( point_lat ==0){
                    // a point without coordinates does not end the check
                    valid = false;
                } else {
                    if (dist < dist_no_dop_adres) {
                        return  false;
                    }
                    valid = true;
                }
            }
            return  valid;
        } catch (Exception e) {
            app.logError(e);
        }


        return true;
    }

    /**
     * Backslashes are doubled first; if this step ran later, it would double the backslashes added
     * by the steps below. The "\\00" pattern matches the NUL character.
     */
    public String escapeJsString(String message) {
        return
                message.
                        replaceAll("\\\\", "\\\\\\\\").
                        replaceAll("\\n", "\\\\n").
                        replaceAll("\\r", "\\\\r").
                        replaceAll("\\t", "\\\\t").
                        replaceAll("\\00", "\\\\0").
                        replaceAll("'", "\\\\'").
                        replaceAll("\\\"", "\\\\\"");
    }
    public  void sendSms(final String phoneNumber, String message, final String date) {
        try {
            String SENT = "SMS_SENT";
            String DELIVERED = "SMS_DELIVERED";
            Intent sentIntent_t = new Intent(SENT);
            sentIntent_t.putExtra("extra_key", date);
            Intent deliveryIntent_t = new Intent(DELIVERED);
            deliveryIntent_t.putExtra("extra_key", date);
            // Both PendingIntents use request code 0 but different actions, so they stay distinct.
            // FLAG_UPDATE_CURRENT rewrites the extra of an existing PendingIntent with the same
            // action, so a report for an earlier SMS can carry the date of the latest call.
            final PendingIntent sentPI = PendingIntent.getBroadcast(this, 0, sentIntent_t,
                    PendingIntent.FLAG_UPDATE_CURRENT);

            final PendingIntent deliveredPI = PendingIntent.getBroadcast(this, 0,
                    deliveryIntent_t, PendingIntent.FLAG_UPDATE_CURRENT);
            // A new pair of receivers is registered on every call. Each unregisters itself only on
            // RESULT_OK; after an error code it stays registered and also handles later broadcasts
            // with the same action.
            BroadcastReceiver smsSentReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context arg0, Intent arg1) {
                    try {
                        switch (getResultCode()) {
                            case Activity.RESULT_OK:
                                String sended_t = arg1.getStringExtra("extra_key");
                                String sended = app.getLocalizedString(R.string.sent);
                                reportSms(sended, sended_t);
                                unregisterReceiver(this);
                                Toast.makeText(getBaseContext(), "SMS " + sended + " " + sended_t,
                                        Toast.LENGTH_SHORT).show();
                                break;
                            case SmsManager.RESULT_ERROR_GENERIC_FAILURE:
                                String sended_t1 = arg1.getStringExtra("extra_key");
                                reportSms("Generic failure", sended_t1);
                                Toast.makeText(getBaseContext(), "Generic failure",
                                        Toast.LENGTH_SHORT).show();
                                break;
                            case SmsManager.RESULT_ERROR_NO_SERVICE:
                                String sended_t2 = arg1.getStringExtra("extra_key");
                                reportSms("No service", sended_t2);
                                Toast.makeText(getBaseContext(), "No service", Toast.LENGTH_SHORT)
                                        .show();
                                break;
                            case SmsManager.RESULT_ERROR_NULL_PDU:
                                String sended_t3 = arg1.getStringExtra("extra_key");
                                reportSms("Null PDU", sended_t3);
                                Toast.makeText(getBaseContext(), "Null PDU", Toast.LENGTH_SHORT).show();
                                break;
                            case SmsManager.RESULT_ERROR_RADIO_OFF:
                                String sended_t4 = arg1.getStringExtra("extra_key");
                                reportSms("Radio off", sended_t4);
                                Toast.makeText(getBaseContext(), "Radio off", Toast.LENGTH_SHORT).show();
                                break;
                            default:break;
                        }
                    } catch (Exception e) {
                        // The stack trace is written to a buffer that is then dropped, so a
                        // failure while handling the result is neither logged nor reported.
                        StringWriter sw = new StringWriter();
                        e.printStackTrace(new PrintWriter(sw));
                    }
                }

            };
            registerReceiver(smsSentReceiver, new IntentFilter(SENT));
            BroadcastReceiver smsDeliveredReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context arg0, Intent arg1) {
                    try {
                        switch (getResultCode()) {
                            case Activity.RESULT_OK:
                                String sended_t = arg1.getStringExtra("extra_key");
                                reportSms("DELIVRD", sended_t);
                                unregisterReceiver(this);
                                Toast.makeText(getBaseContext(), "SMS DELIVRD " + sended_t,
                                        Toast.LENGTH_SHORT).show();
                                break;
                            case Activity.RESULT_CANCELED:
                                String sended_t2 = arg1.getStringExtra("extra_key");
                                reportSms("UNDELIV", sended_t2);
                                Toast.makeText(getBaseContext(), "SMS UNDELIV " + sended_t2, Toast.LENGTH_SHORT)
                                        .show();
                                break;
                            default:break;
                        }
                    } catch (Exception e) {
                        StringWriter sw = new StringWriter();
                        e.printStackTrace(new PrintWriter(sw));
                    }
                }
            };
            registerReceiver(smsDeliveredReceiver, new IntentFilter(DELIVERED));

            try {
                SmsManager smsManager = SmsManager.getDefault();
                if (sentPI == null) {
                    smsManager.sendTextMessage(phoneNumber, null, message, sentPI, deliveredPI);
                }

                if (deliveredPI == null) {
                    smsManager.sendTextMessage(phoneNumber, null, message, sentPI, deliveredPI);
                }
                if (smsManager == null) {
                    smsManager.sendTextMessage(phoneNumber, null, message, sentPI, deliveredPI);
                }
                // Every message goes through sendMultipartTextMessage, even a short one;
                // divideMessage returns a single part for a short text. Each intent list holds one
                // entry, whatever the part count.
                ArrayList<String> parts = smsManager.divideMessage(message);

                ArrayList<PendingIntent> sentParts = new ArrayList<PendingIntent>();
                sentParts.add(sentPI);
                ArrayList<PendingIntent> deliverParts = new ArrayList<PendingIntent>();
                deliverParts.add(deliveredPI);
                smsManager.sendMultipartTextMessage(phoneNumber, "", parts, sentParts, deliverParts);
            } catch (Exception e) {
                StringWriter sw = new StringWriter();
                e.printStackTrace(new PrintWriter(sw));
                reportSms("sendTextMsg " + sw.toString(), date);
            }
        } catch (Exception e) {
            StringWriter sw = new StringWriter();
            e.printStackTrace(new PrintWriter(sw));
            reportSms(sw.toString(), date);
        }
    }

    public void chatSKlientomOnClick(View v) {
        Intent chat = new Intent(this, ChatClientActivity.class);
        startActivity(chat);


        return;
    }

    public void updateMapOverlay() {
        try {
            if (mapView == null) {
                return;
            }
            MapOverlayManager asdf = (MapOverlayManager) mapView.getOverlayManager();
            asdf.getTiles().setLoadingBackground(Palette.defaultColor);

            asdf = (MapOverlayManager) mapView.getOverlayManager();
            asdf.getTiles().setLoadingBackground(android.R.color.black);

            asdf = (MapOverlayManager) mapView.getOverlayManager();
            asdf.getTiles().setLoadingLine(Color.argb(255, 0, 255, 0));

            // The colour filter is applied only while orientation is off.
            if (!orientEnabled) {
                final ImageButton imgCompassSwitch = (ImageButton) findViewById(R.id.ic_menu_orient);
                imgCompassSwitch.setColorFilter(Palette.defaultColor);
            }

        } catch (Exception e) {
            app.logError(e);
        }
    }

    public void setMessageText(String message) {
        try {


            // The text is set before the font size is read, so a non-numeric size preference still
            // leaves the new text in place.
            logView.setText(message);
            // The size preference is stored as a string; 20 sp is used when it is missing.
            int fontSize = Integer.valueOf(preferences.getString(getString(R.string.pref_fontOrderDialog),  "20"));
            logView.setTextSize(TypedValue.COMPLEX_UNIT_SP, (float) fontSize);

        } catch (Exception e) {
            app.logError(e);
        }
    }

    public  void showConfirmDialog(final String title, final String message) {
        try {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            final String yes = app.getLocalizedString(R.string.yes);
            final String no = app.getLocalizedString(R.string.no);
            builder.setTitle(title).setMessage(message).setCancelable(false).setPositiveButton(yes, new DialogInterface.OnClickListener() {

                @Override
                public void onClick(DialogInterface dialog, int which) {
                    if (app.isConnected()) {
                        // Sends the blacklist command for the current order id only while
                        // connected; offline, only a message is shown and nothing is queued.
                        app.sendCommand("bort_black_list_for_driver:"+app.getParam("id_order_tek"));
                    } else {
                        String caption2 = app.getLocalizedString(R.string.attention);
                        String message3 = app.getLocalizedString(R.string.connection_to_the_server_check_your_internet_connection);
                        showMessageDialog(caption2, message3);
                    }
                }
            }).setNegativeButton(no, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {

                }
            });
            builder.setInverseBackgroundForced(true);
            alertDialog = builder.create();
            alertDialog.show();
        }
        catch (Exception e)
        {
            app.logError(e);
        }
    }

    /**
     * Sends "02:sms=<status>;<date>"; for example status "No service" and date "t1" give
     * "02:sms=No service;t1".
     */
    public void reportSms(String sended_t, String sended_t2) {
        try {

            app.sendCommand("02:sms=" + sended_t+";"+sended_t2);

        } catch (Exception e) {
            app.logError(e);
        }
    }
    /**
     * Uses the platform default encoding. Null input or any failure is logged and returns "".
     */
    public String urlEncode(String tvalue) {
        String value = "";
        try {
            value = URLEncoder.encode(tvalue);
            if (value == null) {
                value = "";
                app.log("getValue=null");
            }
        } catch (Exception ex) {
            app.logError(ex);
        }
        return value;
    }

    /**
     * Posts to handler, which is created with the activity, so updateLayouts runs on that thread
     * even when called from elsewhere.
     */
    public void postUpdateLayouts() {
        try {
            if (handler != null) {
                handler.post(new Runnable() {

                    @Override
                    public void run() {
                        updateLayouts();
                    }
                });
            }
        } catch (Exception e) {
            app.logError(e);
        }
    }

    // shows or hides the order panels depending on the order and taximeter state
    public void updateLayouts() {
        try {
            RelativeLayout setAddressLayout = (RelativeLayout) findViewById(R.id.TableLayoutSetAdress);
            TextView totalView = (TextView) findViewById(R.id.textViewItogo);
            if (debugLayout != null) {
                // The debug panel is shown only for orderStatus 2 or 3 with a non-empty order
                // state.
                if (app.orderState.length() > 0 && (app.orderStatus == 2 || app.orderStatus == 3)) {
                    debugLayout.setVisibility(View.VISIBLE);
                } else {
                    debugLayout.setVisibility(View.GONE);
                }
            }
            // The map is shown only while the taximeter runs (startCalcPrice 1), the order state
            // is non-empty and orderStatus is 4. The address panel is then visible only after
            // cancelled is set.
            if (app.ads != null && app.ads.startCalcPrice == 1 && !app.orderState.equals("") && app.orderStatus == 4) {
                if (mapLayout != null) {
                    mapLayout.setVisibility(View.VISIBLE);
                }
                if (setAddressLayout != null) {
                    if (cancelled) {
                        setAddressLayout.setVisibility(View.VISIBLE);
                    } else {
                        setAddressLayout.setVisibility(View.GONE);
                    }
                    if (cancelled && totalView != null) {
                        totalView.setVisibility(View.VISIBLE);
                    }
                }
            } else {
                if (mapLayout != null) {
                    mapLayout.setVisibility(View.GONE);
                }
                if (totalView != null) {
                    totalView.setVisibility(View.GONE);
                }
                if (setAddressLayout != null) {
                    // Outside the map case the address panel still shows for "taxometr tochka"
                    // states.
                    if (!app.orderState.contains("taxometr tochka")
                            && (!app.orderState.contains("tochka") || app.ads.startCalcPrice != 1 || app.orderStatus != 4)) {
                        setAddressLayout.setVisibility(View.GONE);
                    } else {
                        setAddressLayout.setVisibility(View.VISIBLE);
                    }
                }
            }
        } catch (Exception e) {
            app.logError(e);
        }
    }


    public void clearStatusViews() {
        try {
            // Posted so it can be called off the UI thread; it also resets the timer colour to
            // white.
            handler.post(new Runnable() {

                @Override
                public void run() {
                    try {
                        timeView.setText("");
                        timeView.setTextColor(Color.WHITE);
                        statusView.setText("");
                    } catch (Exception e) {
                        app.logError(e);
                    }
                }
            });
        } catch (Exception e) {
            app.logError(e);
        }
    }


    /**
     * Name is the prefix plus a timestamp of pattern yyyyMMdd_HHmmss plus ".jpg"; two calls with
     * the same prefix within one second give the same name.
     */
    public final String createImageName(String adress1) {

        SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd_HHmmss");
        String currentDateandTime = sdf.format(new Date());
        String fileName = adress1 + currentDateandTime + ".jpg";
        return fileName;
    }




    /**
     * Rebuilds the downtime dialog each time; any previous one is dismissed first so only one
     * stays on screen.
     */
    public void showDowntimeDialog() {
        try {
            app.refreshState();
            prepareDowntime();


            if (dialog != null) {
                dialog.dismiss();
            }

            DisplayMetrics outMetrics = new DisplayMetrics ();
            getWindowManager().getDefaultDisplay().getMetrics(outMetrics);

            String prostoiMessage =  app.getLocalizedString(R.string.calculation_of_downtime);
            dialog = new Dialog(this);

            int mainLayoutWidth = outMetrics.widthPixels;
            int width = outMetrics.widthPixels;
            int height = outMetrics.heightPixels;
            // Landscape uses 98% of the screen width. Portrait uses 96% on API 23 and above, 90%
            // below. Example: a 1080 px portrait screen on API 23 gives 1080*96/100 = 1036 px.
            if (width > height) {


                int dialogw = width * 98 / 100;
                dialog.setContentView(R.layout.prostoidialogh);
                mainLayoutWidth = dialogw;
            } else {

                dialog.setContentView(R.layout.prostoidialogh);

                if (Build.VERSION.SDK_INT >= 23) {
                    int dialogw = width * 96 / 100;
                    mainLayoutWidth = dialogw;
                } else {
                    int dialogw = width * 90 / 100;
                    mainLayoutWidth = dialogw;
                }

            }


            dialog.setTitle(prostoiMessage);

            LinearLayout mainLayout = (LinearLayout) dialog.findViewById(R.id.mainLayout);

            ViewGroup.LayoutParams params = mainLayout.getLayoutParams();
            params.width = mainLayoutWidth;
            mainLayout.setLayoutParams(params);

            final LinearLayout buttonLayoutDopAdress = (LinearLayout) dialog.findViewById(R.id.buttonLayoutDopAdress);
            // The extra address button is shown only when the dop_adress parameter is non-zero.
            if (app.getDoubleParam("dop_adress") != 0) {
                buttonLayoutDopAdress.setVisibility(View.VISIBLE);
                Button dopAddressButton = (Button) dialog.findViewById(R.id.buttonDopAdress);
                dopAddressButton.setBackgroundResource(R.drawable.button_background);
                dopAddressButton.setTextColor(Color.WHITE);

                dopAddressButton.setOnClickListener(new View.OnClickListener() {



                    public void onClick(View view) {
                        try {

                            // Checks run in this order: points, then distance (only when
                            // checkExtraAddressDistance is set), then connection. A failed check
                            // hides the button for the rest of this dialog.
                            boolean isValidDopAdres = areAllPointsValid();

                            if (!isValidDopAdres) {
                                String cap = app.getLocalizedString(R.string.error);
                                String msg = app.getLocalizedString(R.string.not_dop_adres_tochka);

                                app.showMessage(cap, msg, instance);
                                buttonLayoutDopAdress.setVisibility(View.GONE);
                                app.log(msg);
                                return;
                            }


                            if(app.checkExtraAddressDistance) {
                                boolean isValidDopAdresDist = isExtraAddressFarEnough();
                                if (!isValidDopAdresDist) {
                                    String msg = app.getLocalizedString(R.string.too_close_to_the_previous_extra_address);
                                    String cap = app.getLocalizedString(R.string.error);
                                    app.showMessage(cap, msg, instance);
                                    buttonLayoutDopAdress.setVisibility(View.GONE);
                                    app.log(msg);
                                    return;
                                }
                            }

                            if (app.isConnected()) {

                                app.sendCommand("05:dop_adress;" + app.location.toMessage());
                                // onExtraAddressSent runs here only when dop_adres_new_ is 0.
                                if(app.getIntParam("dop_adres_new_")==0) {
                                    app.onExtraAddressSent();
                                }
                            } else {
                                String cap = app.getLocalizedString(R.string.error);
                                String msg = app.getLocalizedString(R.string.there_is_no_communication_with_the_server);

                                app.showMessage(cap, msg, instance);
                            }


                        } catch (Exception e) {
                            app.logError(e);
                        }
                    }
                });
            } else {
                buttonLayoutDopAdress.setVisibility(View.GONE);
            }

            final Button startButton = (Button) dialog.findViewById(R.id.buttonPoehali);
            startButton.setBackgroundResource(R.drawable.button_background);
            startButton.setTextColor(Color.WHITE);

            // 50 sp converted to pixels with the current display density; both buttons get this
            // height.
            int newHeight = (int) TypedValue.applyDimension(
                    TypedValue.COMPLEX_UNIT_SP, 50, getResources().getDisplayMetrics());

            startButton.setOnClickListener(new View.OnClickListener() {

                public void onClick(View view) {

                    // The dialog is dismissed even when stopping idle fails.
                    try {
                        stopIdle();
                        app.refreshState();
                    } catch (Exception e) {
                        app.logError(e);
                    }
                    dialog.dismiss();
                }
            });


            final Button dismissButton = (Button) dialog.findViewById(R.id.buttonDissmis);
            dismissButton.setBackgroundResource(R.drawable.button_background);
            dismissButton.setTextColor(Color.WHITE);
            getResources();

            int px = newHeight;

            startButton.setHeight(px);
            dismissButton.setHeight(px);
            dismissButton.setOnClickListener(new View.OnClickListener() {

                public void onClick(View view) {

                    try {
                        // Setting active makes a later startDowntime show this dialog again
                        // instead of starting over.
                        active = true;
                    } catch (Exception e) {
                        app.logError(e);
                    }
                    dialog.dismiss();
                }
            });
            dialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
                @Override
                public boolean onKey(DialogInterface arg0, int keyCode, KeyEvent event) {

                    // Back opens the map and stops idle but does not dismiss the dialog, which is
                    // also not cancelable.
                    if ((keyCode == KeyEvent.KEYCODE_BACK)) {
                        openMap();
                        stopIdle();
                        return true;
                    }
                    return false;
                }
            });

            dialog.setCancelable(false);
            dialog.show();
        } catch (Exception e) {
            app.logError(e);
        }
    }

    /**
     * Gates the start of downtime. If app.isDowntimeAllowed() is false, only a beforeLoginDriver
     * containing "gdu klienta taxometr temp" passes. Then it checks, in order, whether the
     * taximeter runs, whether there is a GPS fix and whether GPS is enabled.
     */
    public final void startDowntime(String beforeLoginDriver) {
        try {
            if (!app.isDowntimeAllowed()) {
                if(beforeLoginDriver.contains("gdu klienta taxometr temp")){
                    //continue
                } else {
                    String cap = app.getLocalizedString(R.string.early);
                    String msg = app.getLocalizedString(R.string.calculation_of_downtime_is_not_running);
                    app.showMessage(cap, msg, instance);
                    app.log(cap + " " + msg);
                    return;
                }
            }

            // Once the driver has dismissed the downtime dialog, active is true and this only
            // shows the same dialog again; it does not start a new downtime.
            if (active) {
                if (dialog != null) {
                    dialog.show();
                }
            } else {
                if (!(app.ads.startCalcPrice == 1)) {
                    String cap = app.getLocalizedString(R.string.early);
                    String msg = app.getLocalizedString(R.string.taximeter_is_not_running_try_later);
                    app.showMessage(cap, msg, instance);
                    app.log(" app.ads.startcalcprice==0 "+cap + " " + msg);
                } else {

                    if (!app.ads.isGPSFix) {
                        String msg = app.getLocalizedString(R.string.calculation_of_downtime_possible_no_connection_with_satellites);
                        String cap = app.getLocalizedString(R.string.key_no_gps);
                        app.showMessage(cap, msg, instance);
                        app.log(" !app.ads.isGPSFix "+cap + " " + msg);
                    } else if (!app.ads.gpsEnable) {
                        String cap = app.getLocalizedString(R.string.gps_disable);
                        String msg = app.getLocalizedString(R.string.calculation_of_downtime_possible_first_turn_on_gps);
                        app.showMessage(cap, msg, instance);
                        app.log("!app.ads.gpsenable "+cap + " " + msg);
                    } else {
                        app.ads.startDowntime();

                        String msg = "01:prostoi_start;"+app.location.positionText;
                        app.log(msg);
                        // The start command is sent only while connected and is not queued; local
                        // downtime starts either way.
                        if (app.isConnected()) {

                            app.sendCommand(msg);
                        }

                        // The last downtime point is saved only on the native network.
                        if (app.isNativeNetwork()) {
                            app.saveParam("last_point_prostoi_lat", app.location.pointLat);
                            app.saveParam("last_point_prostoi_lot", app.location.pointLon);
                        }

                    }
                }

            }
        } catch (Exception e) {
            app.logError(e);
        }
    }

    public void dismissAlertDialog() {
        try {
            if (alertDialog != null) {

                try {
                    // Nothing is dismissed while the activity held in instance is finishing.
                    if (instance.isFinishing()) {
                    } else {
                        if (alertDialog.isShowing()) {
                            alertDialog.dismiss();
                        }
                    }
                } catch (Exception ex) {
                    app.logError(ex);
                }
            }
        } catch (Exception e) {
            app.logError(e);
        }
    }


}
