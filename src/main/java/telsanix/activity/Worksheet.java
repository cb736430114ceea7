package telsanix.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.app.TimePickerDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.location.Location;
import android.location.LocationListener;
import android.net.Uri;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TableRow;
import android.widget.TextView;
import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.util.Calendar;
import java.util.Timer;
import java.util.TimerTask;
import org.osmdroid.views.MapView;

import phasedseekbar.PhasedSeekBar;
import unnamed.LocationOverlay;
import unnamed.MapMarker;
import unnamed.OrientationListener;
import unnamed.OrientationSource;
import unnamed.TextBuilder;

import telsanix.driver.OsmandApplication;
import telsanix.mycityd.R;

/**
 * Screen for the driver's current order. It builds the status buttons from a server string, shows
 * order messages and the client call button, and hosts the map.
 */
public class Worksheet extends Activity implements DatePickerDialog.OnDateSetListener, TimePickerDialog.OnTimeSetListener, LocationListener, OrientationListener
{
    /**
     * Static handle to the live screen. The dial path in createButtons passes it to
     * handleCallCommand.
     */
    public static Worksheet instance;
    public OsmandApplication app;
    public Handler handler = new Handler();
    public int counter = 0;
    public int screenWidth = 0;
    public TextView timeView;
    public TextView statusView;
    public LinearLayout debugLayout;
    public Timer timer;
    public Timer clockTimer;
    public Timer driveTimer;
    public Timer mapTimer;
    public boolean active = false;
    public boolean cancelled = false;
    public String[] commands;
    public String[] labels;
    public TimerTask clockTask;
    public TimerTask shiftTask;
    public int buttonHeight;
    public Button[] buttons;
    public Button[] altButtons;
    public boolean alertShown = false;
    public String inputMode;
    public Calendar calendar;
    public DatePickerDialog datePicker;
    public TimePickerDialog timePicker;
    public AlertDialog alertDialog = null;
    public ProgressDialog progressDialog;
    public TextView logView;
    public String lastMessage = "";
    public int state = 0;
    public MapView mapView;
    public TimerTask lastRefreshTask;
    public Button actionButton;
    public Button actionButton2;
    public RelativeLayout callLayout;
    public RelativeLayout mapLayout;
    public SharedPreferences preferences;
    public String lastText = "";
    public String mapType;
    public boolean orientEnabled;
    public int photoRequestCode = 1888;
    public int photoTimerCount;
    public TimerTask refreshTask;
    public float currentSpeed;
    public String currentText = "";
    public LocationOverlay routeOverlay;
    public int columns = 2;
    public Button extraButton;
    public Dialog dialog;
    public MapMarker carMarker;
    public MapMarker clientMarker;
    public boolean isLoaded = false;
    /**
     * Volatile so that a change made on one thread is seen by other threads without locking.
     */
    public volatile boolean mapStopped = false;

    public float latitude = 0.0f;
    public float longitude = 0.0f;
    public float bearing;
    public float altitude = 0.0f;
    public long fixTime = 0L;

    public int headingOffset = 0;
    public OrientationSource locationController = null;

    public Float heading = 0.0f;
    public PhasedSeekBar seekBar;
    public Runnable pendingAction;


    /**
     * Reads the whole file into memory and decodes it in one pass with inSampleSize 1, so the
     * bitmap keeps full resolution. BitmapFactory returns null when the bytes are not a decodable
     * image, and an unreadable path throws IOException.
     */
    public static Bitmap loadBitmap(String s) throws IOException {
        File value = new File(s);
        FileChannel channel = new RandomAccessFile(value, "rws").getChannel();
        // The size is cast to int, so files of 2 GB or more wrap and break the allocation.
        int n = (int) channel.size();
        byte[] b = new byte[n];
        ByteBuffer buffer = ByteBuffer.allocate(n);
        // Decoding uses the buffer's backing array. It holds the same bytes as b after the read,
        // because the buffer was allocated at exactly the file size.
        byte[] array = buffer.array();
        channel.position(0L);
        // The read leaves the position at the end. The flip resets it to zero with the limit at
        // the bytes read; without it get(b) throws BufferUnderflowException. The cast to Buffer
        // keeps the call linkable on runtimes older than Java 9, where ByteBuffer has no covariant
        // flip().
        channel.read(buffer);
        ((Buffer) buffer).flip();
        buffer.get(b);
        final long currentTimeMillis2 = System.currentTimeMillis();
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inDither = false;
        options.inPurgeable = true;
        options.inInputShareable = true;
        // Gives the decoder 32 KB of scratch space.
        options.inTempStorage = new byte[32768];
        options.inSampleSize = 1;
        Bitmap bitmap = BitmapFactory.decodeByteArray(array, 0, array.length, options);
        long n3 = System.currentTimeMillis();
        System.out.println(TextBuilder.of("Time taken to load: ").append(n3 - currentTimeMillis2).append("ms").toString());
        return bitmap;
    }

    /**
     * Rebuilds the bottom row of order buttons from s, a ";"-separated list of "label:command"
     * entries. An empty s means no active order: the row is cleared, the map is hidden and
     * location following is switched off. Synchronized so two status updates cannot build rows at
     * once. Any exception is logged and leaves the row partly built.
     */
    public void createButtons(final String s) {
        synchronized (this) {
            try {
                // Stays false if anything below throws before the flag is set again.
                this.app.buttonsCreated = false;
                final RelativeLayout relativeLayout = (RelativeLayout) this.findViewById(R.id.TableLayoutSetAdress);
                this.updateLayoutVisibility();
                this.app.refreshStatus();
                if (s.equals("")) {
                    if (this.app.getIntSetting("razreshit_ispolzovat_taxometr") == 1) {
                        this.updateStartButton(true);
                    }
                    this.clearExtraButtons();
                    if (relativeLayout != null) {
                        // In this class, 8 is View.GONE and 0 is View.VISIBLE.
                        relativeLayout.setVisibility(8);
                    }
                    this.app.tabActivity.setStatusIcon("gprs");
                    if (this.mapView != null) {
                        this.mapView.setVisibility(8);
                        ((RelativeLayout) this.findViewById(R.id.arrowLayout1)).setVisibility(8);
                        ((ImageButton) this.findViewById(R.id.ic_menu_orient)).setVisibility(8);
                    }
                    // Location tracking on the overlay is touched only while a taximeter exists.
                    // Failures are logged and do not stop the reset.
                    if (this.routeOverlay != null && this.app.taximeter != null) {
                        try {
                            this.routeOverlay.disableFollowLocation();
                            this.routeOverlay.disableMyLocation();
                        } catch(Exception exTop) {
                            this.app.logException(exTop);
                            this.app.log("CreateButton disableMyLocation Exception="+exTop.getMessage());
                        }
                    }
                    return;
                }

                this.applyMapVisibility();

                if (this.routeOverlay != null && this.app.taximeter != null) {
                    try {
                        this.routeOverlay.enableMyLocation();
                        this.routeOverlay.enableFollowLocation();
                    } catch(Exception exTop) {
                        this.app.logException(exTop);
                        this.app.log("CreateButton enableMyLocation Exception="+exTop.getMessage());
                    }
                }

                this.updateStartButton(false);
                this.app.tabActivity.setStatusIcon("star");

                // Button height is 15% of the screen height, measured once
                if (this.state == 0) {
                    final DisplayMetrics displayMetrics = new DisplayMetrics();
                    this.getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
                    this.counter = displayMetrics.heightPixels;
                    this.screenWidth = displayMetrics.widthPixels;
                    // Example: a screen 1920 px tall gives 288 px buttons. When state is not 0,
                    // the previous height is reused, which is 0 if it was never measured.
                    this.buttonHeight = (int) (this.counter * 0.15);
                }

                this.app.buttonsCreated = true;
                final ViewGroup.MarginLayoutParams layoutParams = (ViewGroup.MarginLayoutParams) ((RelativeLayout) this.findViewById(R.id.RelativeLayout1)).getLayoutParams();
                // The content area keeps a bottom margin equal to the button height, so the row
                // does not cover it.
                layoutParams.bottomMargin = this.buttonHeight;
                this.findViewById(R.id.RelativeLayout1).setLayoutParams(layoutParams);
                this.clearExtraButtons();

                // Each entry is "label:command"
                final String[] parts = s.split(";");
                // split drops trailing empty strings, so "a:b;" yields one button. An entry with
                // no ":" throws at parts2[1], and the outer catch abandons the remaining buttons.
                this.altButtons = new Button[parts.length];

                final TableRow tableRow = (TableRow) this.findViewById(R.id.TableLayout_view);

                for (int index = 0; index < parts.length; ++index) {
                    final Button button = new Button(this);
                    final String[] parts2 = parts[index].split(":");

                    button.setBackgroundResource(R.drawable.button_background);
                    button.setTextColor(-1);

                    // Any command containing "taxometr tochka" also reveals the taximeter's point
                    // button.
                    if (parts2[1].contains("taxometr tochka")) {
                        if (this.app.taximeterControls != null) {
                            this.app.taximeterControls.setPointButtonVisible(true);
                        }
                    }

                    // A label starting with "+" marks a dispatcher-call button. In
                    // disp_button_mode 1 it shows the localized manager key. Otherwise the "+" is
                    // stripped, and a label containing a comma is replaced by the generic call
                    // label.
                    if (parts2[0].startsWith("+")) {
                        String text;
                        if (this.app.getIntSetting("disp_button_mode") == 1) {
                            text = this.app.localize(R.string.key_manager);
                        } else {
                            text = parts2[0].replace("+", "");
                            if (text.contains(",")) {
                                text = this.app.localize(R.string.call_manager);
                            }
                        }
                        button.setText(text);
                        // Unit 2 is TypedValue.COMPLEX_UNIT_SP. Dispatcher labels are drawn 2 sp
                        // smaller.
                        button.setTextSize(2, 15.0f);
                    } else {
                        button.setText(parts2[0]);
                        button.setTextSize(2, 17.0f);
                    }

                    button.setHeight(this.buttonHeight);

                    // 8 dp in pixels (unit 1 is COMPLEX_UNIT_DIP), taken off each button's equal
                    // share of the width.
                    final int n = Math.round(TypedValue.applyDimension(1, 8.0f, this.getResources().getDisplayMetrics()));
                    // Example: 1080 px wide, 3 buttons, density 2.625 gives 1080 / 3 = 360, minus
                    // 21 px, so 339 px.
                    button.setWidth(this.screenWidth / parts.length - n);
                    button.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(final View view) {
                            // "dial" works online and offline. It strips the manager key from the
                            // label, then either sends a dispatcher request or places the call
                            // itself, depending on disp_button_mode.
                            if (parts2[1].equals("dial")) {
                                try {
                                    final String d = Worksheet.this.app.localize(R.string.pressed_button);
                                    Worksheet.this.app.logButtonPress(d, parts2[0]);
                                    final String d2 = Worksheet.this.app.localize(R.string.key_manager);
                                    final String string = Worksheet.this.app.localize(R.string.call_manager) + " " + parts2[0].replace(d2, "").trim();
                                    if (Worksheet.this.app.getIntSetting("disp_button_mode") == 1) {
                                        Worksheet.this.app.tabActivity.sendDispatcherRequest(string);
                                    } else {
                                        Worksheet.this.handleCallCommand(string, Worksheet.instance);
                                    }
                                } catch (Exception ex) {
                                    Worksheet.this.app.logException(ex);
                                }
                            } else if (!Worksheet.this.app.isConnected()) {
                                if (parts2[1].contains("taxometr tochka")) {
                                    final String string2 = parts2[1];
                                    final String d3 = Worksheet.this.app.localize(R.string.attention);
                                    final String d4 = Worksheet.this.app.localize(R.string.complete_the_order_and_calculate_the_cost);
                                    // The current order id is copied to id_order_last before the
                                    // confirm dialog, so the order can still be identified after
                                    // it is completed.
                                    Worksheet.this.app.putSetting("id_order_last", Worksheet.this.app.getSetting("id_order_tek"));
                                    Worksheet.this.showOfflineConfirmDialog(d3, d4, string2);
                                } else if (parts2[1].contains("gdu klienta temp") || parts2[1].contains("gdu klienta taxometr temp")) {
                                    Worksheet.this.startDowntime(parts2[1]);
                                } else {
                                    Worksheet.this.showAlert(Worksheet.this.app.localize(R.string.error), Worksheet.this.app.localize(R.string.last_action_failed_the_connection_to_the_server_is_lost));
                                }
                            } else {
                                try {
                                    // Checks the connection again in case it dropped since the
                                    // check above.
                                    if (!Worksheet.this.app.isConnected()) {
                                        Worksheet.this.showAlert(Worksheet.this.app.localize(R.string.error), Worksheet.this.app.localize(R.string.connection_to_the_server_check_your_internet_connection));
                                        return;
                                    }
                                    if (parts2[1].contains("taxometr tochka")) {
                                        final String string3 = parts2[1];
                                        final String d5 = Worksheet.this.app.localize(R.string.attention);
                                        final String d6 = Worksheet.this.app.localize(R.string.complete_the_order_and_calculate_the_cost);
                                        Worksheet.this.app.putSetting("id_order_last", Worksheet.this.app.getSetting("id_order_tek"));
                                        Worksheet.this.showConfirmDialog(d5, d6, string3);
                                    } else {
                                        Worksheet.this.openMap();
                                        // The status goes out as "01:" plus the command, ";" and
                                        // the current coordinates.
                                        Worksheet.this.app.sendCommand("01:" + parts2[1] + ";" + Worksheet.this.app.locationTracker.getCoordinates());
                                    }
                                    // These exact-match checks run after the command has been
                                    // handled above and bring the local taximeter state in line
                                    // with the new status.
                                    if (parts2[1].equals("klient v mashine na 1 tochke")) {

                                        Worksheet.this.app.taximeter.startTrip();

                                        // The trip has started, so the shift and driver timers
                                        // stop before the client's pickup position is stored.
                                        Worksheet.this.stopShiftTimers();
                                        Worksheet.this.stopDriverTimers();
                                        Worksheet.this.updateDisplayMetrics();

                                        Worksheet.this.app.putTripValue("klient_v_mashine_lat", Worksheet.this.app.locationTracker.latitude);
                                        Worksheet.this.app.putTripValue("klient_v_mashine_lon", Worksheet.this.app.locationTracker.longitude);
                                    }else if (parts2[1].equals("tochka gdu")) {
                                        Worksheet.this.app.log("tochka gdu");
                                        Worksheet.this.app.markArrival();
                                        // On arrival at the pickup, the taximeter is reset and
                                        // starts counting waiting time. The position is saved only
                                        // if a fix exists.
                                        Worksheet.this.app.taximeter.reset();
                                        Worksheet.this.app.taximeter.startWaiting();

                                        final Location d7 = Worksheet.this.app.locationTracker.getLastLocation();
                                        if (d7 != null) {
                                            Worksheet.this.app.putSetting("tochka_gdu_lat", String.valueOf(d7.getLatitude()));
                                            Worksheet.this.app.putSetting("tochka_gdu_lon", String.valueOf(d7.getLongitude()));
                                        }
                                    } else if (parts2[1].equals("tochka")) {
                                        Worksheet.this.app.putTripValue("tochka_lat", Worksheet.this.app.locationTracker.latitude);
                                        Worksheet.this.app.putTripValue("tochka_lon", Worksheet.this.app.locationTracker.longitude);

                                        if (Worksheet.this.app.hasValue("routeTarif", "tax_data")) {
                                            Worksheet.this.app.putTripValue("tochka_text_na_ekrane", Worksheet.this.app.pointText);
                                        }else {
                                            Worksheet.this.app.putTripValue("tochka_text_na_ekrane", Worksheet.this.app.pointText);
                                        }
                                        Worksheet.this.app.putTripValue("tochka_najata", "true");
                                    } else if (parts2[1].contains("gdu klienta temp") || parts2[1].contains("gdu klienta taxometr temp")) {
                                        Worksheet.this.startDowntime(parts2[1]);
                                    }
                                } catch (Exception ex2) {
                                    // Send failures go to the on-screen log as well as the app
                                    // log.
                                    final String d8 = Worksheet.this.app.localize(R.string.failed_to_send_status);
                                    Worksheet.this.logView.append(TextBuilder.of(d8, " ").append(ex2.getMessage()).toString());
                                    Worksheet.this.app.log(TextBuilder.of(d8, " ").append(ex2.getMessage()).toString());
                                }
                            }
                        }
                    });
                    this.altButtons[index] = button;
                    tableRow.addView((View) button);
                }
                // setMargins takes raw pixels, so these 8 px margins do not scale with density.
                if (tableRow.getLayoutParams() instanceof ViewGroup.MarginLayoutParams) {
                    ((ViewGroup.MarginLayoutParams) tableRow.getLayoutParams()).setMargins(8, 8, 8, 8);
                    tableRow.requestLayout();
                }
                tableRow.invalidate();
            } catch (Exception ex) {
                this.app.logException(ex);
                this.app.log("CreateButton Exception="+ex.getMessage());
            }
        }
    }

    public void buttonRecordOnClick(final View view) {
        // Starts free-form speech recognition. The result comes back with request code 3000.
        final Intent intent = new Intent("android.speech.action.RECOGNIZE_SPEECH");
        intent.putExtra("android.speech.extra.LANGUAGE_MODEL", "free_form");
        this.startActivityForResult(intent, 3000);
        this.app.speechRecognitionStarted = true;
    }

    /**
     * Shows a server message split on "&". The first segment replaces the message text, middle
     * ones are appended with a newline, and the last may carry the client's phone, which fills the
     * call button. A message with no "&" (or only a trailing one) replaces the text whole. Empty
     * segments are skipped.
     */
    public synchronized void processMessage(String s) {
        try {
            this.handleTochkaPoint(s);

            // Any non-blank message brings the GPRS tab to the front.
            if (!s.trim().equals("") && this.app.tabActivity != null) {
                this.app.tabActivity.tabHost.setCurrentTabByTag("GPRS");
            }

            final String[] split = s.split("&");
            // The call panel is hidden first and shown again only if the last segment carries a
            // phone.
            this.callLayout.setVisibility(8);

            if (split.length > 1) {
                for (int i = 0; i < split.length; ++i) {

                    if (i == 0) {
                        this.setMessageText(split[i] + "\n");
                    } else {
                        String line;
                        if (i == split.length - 1) {
                            // The last segment may carry the client's phone after a marker
                            final String keyword = this.app.getPhoneMarker(split[i]);
                            if (split[i].contains(keyword)) {
                                final ImageButton imageButton = (ImageButton) this.findViewById(R.id.ordersound2);
                                final String u = this.app.getOrderValue("sound_url");
                                // The sound button is shown only when the order has a sound URL.
                                // The literal "null" counts as missing.
                                if (u != null && !u.equals("null") && !u.equals("")) {
                                    imageButton.setVisibility(0);
                                } else {
                                    imageButton.setVisibility(8);
                                }

                                this.callLayout.setVisibility(0);

                                // The show word is looked for in Russian, then English, then the
                                // app language. If it is present, the number must be fetched from
                                // the server with "05:tel_klienta".
                                String keyword2 = "показать";
                                final String replace = split[i].replace(keyword, "");
                                if (!replace.contains(keyword2)) {
                                    keyword2 = "show";
                                    if (!replace.contains(keyword2)) {
                                        keyword2 = this.app.localize(R.string.key_show);
                                    }
                                }

                                // Otherwise the number is shown cut to five characters. A number
                                // shorter than five throws, which skips the rest of processing
                                // through the outer catch.
                                if (replace.contains(keyword2)) {
                                    this.actionButton.setText(replace);
                                    this.app.clientPhone = replace;

                                    this.actionButton.setOnClickListener(
                                        new View.OnClickListener() {
                                            @Override
                                            public void onClick(final View view) {
                                                Worksheet.this.openMap();
                                                Worksheet.this.app.sendCommand("05:tel_klienta");
                                            }
                                        }
                                    );
                                } else {
                                    // Only the first characters of the number are shown
                                    this.actionButton.setText(replace.substring(0, 5) + "......");
                                    this.app.clientPhone = replace;

                                    this.actionButton.setOnClickListener(
                                        new View.OnClickListener() {
                                            @Override
                                            public void onClick(final View view) {
                                                // Offline, the phone dials directly, and only if
                                                // CALL_PHONE is granted. Online, the server is asked
                                                // to connect the call.
                                                if (!Worksheet.this.app.isConnected()) {
                                                    if (Worksheet.this.app.hasPermission(Worksheet.this.app.tabActivity, "android.permission.CALL_PHONE")) {
                                                        final Intent intent = new Intent("android.intent.action.CALL");
                                                        intent.setData(Uri.parse(TextBuilder.of("tel:").append(Worksheet.this.app.clientPhone).toString()));
                                                        Worksheet.this.startActivity(intent);
                                                    }
                                                } else {
                                                    Worksheet.this.openMap();
                                                    Worksheet.this.app.sendCommand("05:dial_client");
                                                }
                                            }
                                        }
                                    );
                                }
                                continue;
                            }
                            if (split[i].length() <= 0) {
                                continue;
                            }
                            // The last segment is appended without a trailing newline.
                            line = split[i];
                        } else {
                            if (split[i].length() <= 0) {
                                continue;
                            }
                            line = split[i] + "\n";
                        }
                        this.appendLog(line);
                    }
                }
            } else {
                this.setMessageText(s);
            }

            // Set only once: while sprashivat_pro_vstrechn is unset, the first taximeter message
            // with sprashivat_vtoruyou_tochku on sets it to "1".
            if (s.contains(this.app.localize(R.string.key_on_taximetr)) && this.app.getIntSetting("sprashivat_vtoruyou_tochku") == 1 && this.app.getSetting("sprashivat_pro_vstrechn").equals("")) {
                this.app.putSetting("sprashivat_pro_vstrechn", "1");
            }
        } catch (Exception ex) {
            this.app.logException(ex);
        }
    }

    public static void updateWorksheet(Worksheet worksheet) {
        worksheet.zoomToFitOrders();
    }

    /**
     * Picks the message views for the chat or non-chat layout. The previously chosen layout is
     * hidden before being replaced; the new one keeps its current visibility.
     */
    public void initViews() {
        if (this.debugLayout != null) { this.debugLayout.setVisibility(8); }
        int messageLayout;

        if (this.app.isSettingEnabled("chat_s_klientom")) {
            this.statusView = (TextView) this.findViewById(R.id.textdebug2);
            this.timeView = (TextView) this.findViewById(R.id.texttime2);
            messageLayout = R.id.RelativeLayoutTime2;
        } else {
            this.statusView = (TextView) this.findViewById(R.id.textdebug);
            this.timeView = (TextView) this.findViewById(R.id.texttime);
            messageLayout = R.id.RelativeLayoutTime;
        }

        this.debugLayout = (LinearLayout) this.findViewById(messageLayout);
    }

    public void updateMapSource() {
        // Runs only when the saved mapType differs from the field. The field is not updated here,
        // so each call repeats the switch while they differ.
        if (this.mapView != null && this.app.mapSources != null && !this.mapType.equals(this.app.getSetting("mapType"))) {
            final String n = this.app.getSetting("map_view_visible");
            // An unset map_view_visible counts as visible.
            if ((n.equals("") || n.equals("visible")) && !this.app.mapProvider.equals("")) {
                this.mapView.setTileSource(this.app.mapSources.getTileSource());
                this.mapView.postInvalidate();
            }
        }
    }

    /**
     * Night map mode swaps in the white arrow. One bitmap serves as both direction arrows and the
     * person icon. Needs mapView and routeOverlay to be set.
     */
    public void updateLocationIcon() {
        Bitmap a = ((BitmapDrawable) this.mapView.getContext().getResources().getDrawable(R.drawable.twotone_navigation_black_48)).getBitmap();

        if (this.app.getSetting("map_view_mode").equals("night_map")) {
            a = ((BitmapDrawable) this.mapView.getContext().getResources().getDrawable(R.drawable.round_navigation_white_48)).getBitmap();
        }

        this.routeOverlay.setDirectionArrow(a, a);
        this.routeOverlay.setPersonIcon(a);
        this.mapView.postInvalidate();
    }

    public void updateDisplayMetrics() {
        try {
            final DisplayMetrics displayMetrics = new DisplayMetrics();
            this.getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
        } catch (Exception ex) {
            this.app.logException(ex);
        }
    }
}
