/*
 * Drives the driver's current-order screen: server strings reach processMessage, createButtons and
 * handleOrderMessage, which fill the message log, build the status-button row and open order
 * dialogs, and presses go back out through app.sendCommand as "01:", "02:" or "05:" commands.
 * Order, price and taximeter state is read from and written to the shared OsmandApplication
 * object, while this activity keeps views, timers and the osmdroid map with its markers. onCreate
 * picks a layout, resumes saved timers, builds the map and replays the last dialog; onResume
 * replays screen text and buttons and starts location and compass input, which onPause stops.
 * Timer tasks post view changes through handler.
 */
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
import org.osmdroid.api.IMapController;
import org.osmdroid.config.Configuration;
import org.osmdroid.config.IConfigurationProvider;
import org.osmdroid.util.GeoPoint;
import org.osmdroid.views.MapController;
import org.osmdroid.views.overlay.Marker;
import org.osmdroid.views.overlay.TilesOverlay;
import org.osmdroid.views.overlay.OverlayManager;
import org.osmdroid.views.overlay.compass.CompassOverlay;
import org.osmdroid.views.overlay.compass.IOrientationConsumer;
import org.osmdroid.views.overlay.compass.IOrientationProvider;
import org.osmdroid.views.overlay.compass.InternalCompassOrientationProvider;
import org.osmdroid.views.overlay.mylocation.GpsMyLocationProvider;
import org.osmdroid.views.overlay.mylocation.MyLocationNewOverlay;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.graphics.Color;
import android.hardware.GeomagneticField;
import android.os.Environment;
import android.os.StatFs;
import android.widget.TableLayout;
import android.widget.Toast;
import java.util.ArrayList;
import org.json.JSONObject;
import android.graphics.Typeface;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import org.json.JSONArray;
import android.content.res.Resources;
import android.os.Build;
import android.view.KeyEvent;
import android.view.MotionEvent;
import java.io.ByteArrayOutputStream;
import org.json.JSONException;
import unnamed.ListDialogTimer;
import unnamed.NotifyThread;
import phasedseekbar.PhasedInteractionListener;
import phasedseekbar.SimplePhasedAdapter;
import android.provider.MediaStore;
import android.view.Display;
import unnamed.CallClientClickListener;
import unnamed.DialogPhoneClickListener;
import unnamed.OrderAlarmTimer;
import unnamed.OrderButtonClickListener;
import unnamed.OrderDialogKeyListener;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.IntentFilter;
import android.telephony.SmsManager;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.Date;
import android.speech.RecognizerIntent;
import android.util.Base64;
import android.util.Log;
import android.view.MenuItem;
import unnamed.MessagesLoader;
import android.content.pm.ActivityInfo;
import android.graphics.ColorFilter;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.StrictMode;
import android.preference.PreferenceManager;
import android.text.format.DateFormat;
import android.text.method.ScrollingMovementMethod;
import android.view.ContextMenu;
import android.view.Surface;
import android.view.WindowManager;
import android.widget.DatePicker;
import android.widget.TimePicker;
import java.util.TimeZone;
import androidx.core.content.ContextCompat;

import phasedseekbar.PhasedSeekBar;
import unnamed.TextBuilder;

import telsanix.driver.OsmandApplication;
import telsanix.mycityd.R;

/**
 * Screen for the driver's current order. It builds the status buttons from a server string, shows
 * order messages and the client call button, and hosts the map: car and client markers, status
 * and timer texts, order dialogs, the taximeter summary, photo capture and sending, and the context
 * menu of order actions. It also receives date and time picks and location updates. Most handlers
 * catch every exception and pass it to app.logError, so a failure never leaves the method.
 */
public class Worksheet extends Activity implements DatePickerDialog.OnDateSetListener, TimePickerDialog.OnTimeSetListener, LocationListener, IOrientationConsumer
{
    /**
     * Set in onCreate to the activity just created. Dialog and alert code passes
     * Worksheet.instance as the owning activity, and dismissAlertDialog asks it whether it is
     * finishing, so it must be set before any of those run.
     */
    public static Worksheet instance;
    /**
     * The application object, taken from getApplication in onCreate. Nearly every method reads and
     * writes order, price, connection and preference state through it, so it is null, and those
     * methods fail, until onCreate has run.
     */
    public OsmandApplication app;
    /**
     * Created with the activity, so it posts to the thread that builds the activity. The Timer
     * tasks and the photo-sending thread hand every view change to it, because views may only be
     * touched on that thread.
     */
    public Handler handler = new Handler();
    /**
     * Holds the screen height in pixels, not a count. onCreate and createButtons fill it from the
     * display metrics, and buttonHeight is derived from it.
     */
    public int counter = 0;
    /**
     * Screen width in pixels. createButtons shares it among the status buttons, and setupSlider
     * treats a quarter of it as the minimum swipe distance.
     */
    public int screenWidth = 0;
    /**
     * Text view for the running timer; initViews picks one of two layout variants for it and for
     * statusView, depending on the chat_s_klientom setting.
     */
    public TextView timeView;
    public TextView statusView;
    /**
     * Panel holding timeView and statusView. initViews hides the current one before rebinding, and
     * updateLayouts shows it only while status buttons exist and the driver status is 2 or 3.
     */
    public LinearLayout debugLayout;
    /**
     * Created in onCreate and kept for the life of the activity; startIdleTimer schedules the
     * downtime ReloadTask on it, and onDestroy cancels it.
     */
    public Timer timer;
    /**
     * Runs clockTask, the waiting countdown from startPreOrderTimer. A cancelled java.util.Timer
     * cannot schedule again, so each start cancels the old one and makes a new Timer.
     */
    public Timer clockTimer;
    /**
     * Runs refreshTask, the elapsed-time display from startDriverTimer; it is replaced on each
     * start for the same reason as clockTimer.
     */
    public Timer driveTimer;
    /**
     * Cancelled by cancelMapTimers when it is set; onDestroy calls that.
     */
    public Timer mapTimer;
    /**
     * Set true when the downtime dialog is closed with its dismiss button while downtime keeps
     * running. startDowntime then re-shows that dialog instead of starting a new downtime, and
     * stopIdle sets it back to false.
     */
    public boolean active = false;
    /**
     * Set true in onCreate when the landscape layout is chosen. updateLayouts shows the
     * set-address panel and the total view during a running taximeter only when it is true.
     */
    public boolean cancelled = false;
    /**
     * Items of the list dialog from showListDialog, each "label:command"; the item click handler
     * takes the command part of the entry at the clicked index.
     */
    public String[] commands;
    /**
     * The label parts of commands, at the same indexes, shown as the list items.
     */
    public String[] labels;
    public TimerTask clockTask;
    public TimerTask shiftTask;
    /**
     * Height in pixels of each status button, 15% of the screen height; createButtons also
     * reserves it as the bottom margin of the content panel.
     */
    public int buttonHeight;
    /**
     * Buttons of the current order dialog. showDialog and showOrderDialog fill it, and
     * buildButtonGrid reads it to lay the buttons out in rows.
     */
    public Button[] buttons;
    /**
     * Status buttons built by createButtons. clearExtraButtons can remove only the buttons still
     * listed here, so it runs before the array is replaced.
     */
    public Button[] altButtons;
    /**
     * showOrderDialog sets it to false before building the dialog and calls app.startAlarm after
     * showing the dialog only when it is true.
     */
    public boolean alertShown = false;
    /**
     * "input" when the order dialog uses one of the digit or character input layouts, ""
     * otherwise; both dialog builders reset it first.
     */
    public String inputMode;
    /**
     * Only its time zone is used: showDatePicker and the date picker's OK handler build fresh
     * calendars in that zone.
     */
    public Calendar calendar;
    /**
     * onTimeSet reads the year, month and day from this picker, so it must exist before a time is
     * set.
     */
    public DatePickerDialog datePicker;
    public TimePickerDialog timePicker;
    /**
     * The single tracked alert. showListDialog and the black-list showConfirmDialog replace it,
     * and dismissAlertDialog closes it on order reset and in onDestroy.
     */
    public AlertDialog alertDialog = null;
    /**
     * Created on first use by showProgress and reused afterwards; finishPhotoSend dismisses it
     * when a photo upload ends.
     */
    public ProgressDialog progressDialog;
    /**
     * Main scrolling message area; processMessage and setMessageText replace its text and
     * appendLog adds to it.
     */
    public TextView logView;
    /**
     * Text handed to app.openOnMap by openMap before commands are sent; onCreate sets it to the
     * waiting-for-server text.
     */
    public String lastMessage = "";
    /**
     * createButtons measures the screen again while this is 0.
     */
    public int state = 0;
    /**
     * The osmdroid map, found in initMap and set to null in onDestroy; the map methods return
     * early when it is null, so late callbacks do nothing after destruction.
     */
    public MapView mapView;
    /**
     * Cancelled by cancelMapTimers when set.
     */
    public TimerTask lastRefreshTask;
    /**
     * Client call button in callLayout; processMessage sets its text and click action from the
     * phone segment of each message.
     */
    public Button actionButton;
    /**
     * Taximeter price button; setFittedPriceText writes the price to it and shrinks the text until
     * it fits one line.
     */
    public Button actionButton2;
    /**
     * Panel with the call button, also shown by the timers while they display a time;
     * processMessage hides it at the start of each message.
     */
    public RelativeLayout callLayout;
    /**
     * Taximeter panel, shown by updateLayouts only while the taximeter is calculating during
     * status 4 with status buttons present.
     */
    public RelativeLayout mapLayout;
    /**
     * Default shared preferences; the order-dialog font size is read from them each time text is
     * shown.
     */
    public SharedPreferences preferences;
    /**
     * Despite its name, holds the photo directory path: checkStorageSpace writes it and takePhoto
     * creates the image file inside it, so takePhoto must call checkStorageSpace first.
     */
    public String lastText = "";
    /**
     * Value of the mapType setting when initMap ran; updateMapSource compares it with the current
     * setting to decide whether to reload the tile source.
     */
    public String mapType;
    /**
     * Loaded from the "orient" preference and toggled by onClickOrient. Compass and location
     * updates still compute a direction when it is false but only rotate the map when it is true.
     */
    public boolean orientEnabled;
    /**
     * Request code for the camera intent; onActivityResult matches it to start encoding and
     * sending the photo.
     */
    public int photoRequestCode = 1888;
    /**
     * Reset to 0 by startPhotoTimer.
     */
    public int photoTimerCount;
    public TimerTask refreshTask;
    /**
     * Speed in metres per second from the last location fix. Below 0.01 the compass turns the map;
     * from 0.01 up, the GPS bearing does.
     */
    public float currentSpeed;
    public String currentText = "";
    /**
     * Location overlay made in initOverlays. onResume adds it to the map's overlays and onPause
     * removes it, and createButtons switches its location following on and off.
     */
    public MyLocationNewOverlay routeOverlay;
    public int columns = 2;
    public Button extraButton;
    /**
     * The downtime dialog from showDowntimeDialog; updateIdleTimer and updateSummary find their
     * text views inside it.
     */
    public Dialog dialog;
    /**
     * Car marker built by addCarMarker; zoomToFitOrders includes it in the bounds.
     */
    public Marker carMarker;
    /**
     * Client or pickup-address marker; initMarkers creates it, and setPositionMarker and
     * showPositionOnMap move it and switch its icon.
     */
    public Marker clientMarker;
    /**
     * false from onResume until onPause sets it true, so it is true while the activity is paused.
     */
    public boolean isLoaded = false;
    /**
     * true between a touch down and up on the map. The recentering code skips animateTo while it
     * is set so the map is not pulled away under the finger. It is volatile because it is written
     * by touch events and read by other methods.
     */
    public volatile boolean mapStopped = false;

    /**
     * Position, altitude and time of the last fix from onLocationChanged; onOrientationChanged
     * feeds them to GeomagneticField. Until the first fix they are all zero.
     */
    public float latitude = 0.0f;
    public float longitude = 0.0f;
    public float bearing;
    public float altitude = 0.0f;
    public long fixTime = 0L;

    /**
     * Display rotation in degrees (0, 90, 180 or 270), set in onResume and subtracted from
     * headings so the map turns correctly in every screen rotation.
     */
    public int headingOffset = 0;
    /**
     * Despite its name, a compass orientation provider: onResume creates it if missing and starts
     * it with this activity as consumer, and onPause stops it.
     */
    public IOrientationProvider locationController = null;

    /**
     * Declination-corrected compass heading in degrees, written by onOrientationChanged.
     */
    public Float heading = 0.0f;
    /**
     * Slider in the order dialog when the slider preference is chosen; setupSlider wires its swipe
     * handling.
     */
    public PhasedSeekBar seekBar;
    /**
     * Runs once on the map 100 ms after onResume, then is cleared. initMap sets it to initMarkers;
     * setPositionMarker replaces it with a re-fit of the markers.
     */
    public Runnable pendingAction;
	public RelativeLayout panelLayout;
    /**
     * Start-taximeter button; updateStartButton shows it only when that param is 1, it is asked to
     * run and no taximeter order exists.
     */
    public Button startButton;
    public Button mainButton;
    public Button auxButton;
    public String statusText;
    public TextView titleView;
    public TextView subtitleView;
    public int stepCount;
    /**
     * startShift sets it to false.
     */
    public boolean timerActive = false;
    public boolean paused = false;
    public int attempts = 0;
    /**
     * First phrase from speech recognition; onActivityResult writes it into the order dialog's
     * input field.
     */
    public String speechResult = "";
    /**
     * Compass provider used by initMap for the compass overlay and map rotation; onDestroy stops
     * it.
     */
    public IOrientationProvider orientationProvider = null;
    public TimerTask updateTask;
    public TextView infoView;
    public int currentIndex = 0;
    public Timer refreshTimer;


    /**
     * Reads the whole file at path s into memory and decodes it with BitmapFactory, printing the
     * time taken. The file is opened in "rws" mode, so it must be writable; a missing file throws
     * FileNotFoundException, and content BitmapFactory cannot decode gives null. encodePhoto is
     * the caller.
     */
    public static Bitmap loadBitmap(String s) throws IOException {
        File value = new File(s);
        FileChannel channel = new RandomAccessFile(value, "rws").getChannel();
        // The channel size is cast to int, and both arrays are allocated at that size, so the
        // whole file is held in memory twice.
        int n = (int) channel.size();
        byte[] b = new byte[n];
        ByteBuffer buffer = ByteBuffer.allocate(n);
        // array is the buffer's backing array, so after the read it already holds the file bytes;
        // the decode below reads from it.
        byte[] array = buffer.array();
        channel.position(0L);
        channel.read(buffer);
        ((Buffer) buffer).flip();
        // After the flip above, the buffer is read from position 0; get throws
        // BufferUnderflowException if fewer than n bytes were read, and that is not caught here.
        buffer.get(b);
        final long currentTimeMillis2 = System.currentTimeMillis();
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inDither = false;
        options.inPurgeable = true;
        options.inInputShareable = true;
        // A 32 KB scratch buffer for the decoder.
        options.inTempStorage = new byte[32768];
        // Sample size 1 decodes at full resolution; encodePhoto scales the result down afterwards.
        options.inSampleSize = 1;
        Bitmap bitmap = BitmapFactory.decodeByteArray(array, 0, array.length, options);
        long n3 = System.currentTimeMillis();
        System.out.println(TextBuilder.of("Time taken to load: ").append(n3 - currentTimeMillis2).append("ms").toString());
        return bitmap;
    }

    /**
     * Rebuilds the status-button row from s, a ";"-separated list of "label:command" entries. An
     * empty s instead hides the map, the set-address panel and the extra buttons and stops
     * location following. The method holds the same monitor as processMessage, so the two never
     * interleave; every exception is logged and the row is left as far as it got.
     */
    public void createButtons(final String s) {
        synchronized (this) {
            try {
                // Cleared first, so the flag stays false when s is empty or building fails; it is
                // set to true only after the screen is measured and the layout margin is placed.
                this.app.buttonsCreated = false;
                final RelativeLayout relativeLayout = (RelativeLayout) this.findViewById(R.id.TableLayoutSetAdress);
                this.updateLayouts();
                this.app.refreshStatus();
                // An empty button string means no active status buttons: the start-taximeter
                // button may be shown, previous buttons are removed and the map views are hidden
                // with GONE.
                if (s.equals("")) {
                    if (this.app.getIntParam("razreshit_ispolzovat_taxometr") == 1) {
                        this.updateStartButton(true);
                    }
                    this.clearExtraButtons();
                    if (relativeLayout != null) {
                        relativeLayout.setVisibility(View.GONE);
                    }
                    this.app.mainActivity.setGprsIcon("gprs");
                    if (this.mapView != null) {
                        this.mapView.setVisibility(View.GONE);
                        ((RelativeLayout) this.findViewById(R.id.arrowLayout1)).setVisibility(View.GONE);
                        ((ImageButton) this.findViewById(R.id.ic_menu_orient)).setVisibility(View.GONE);
                    }
                    // The location overlay is switched only when additionService exists; a failure
                    // to switch is logged without stopping the rest.
                    if (this.routeOverlay != null && this.app.additionService != null) {
                        try {
                            this.routeOverlay.disableFollowLocation();
                            this.routeOverlay.disableMyLocation();
                        } catch(Exception exTop) {
                            this.app.logError(exTop);
                            this.app.log("CreateButton disableMyLocation Exception="+exTop.getMessage());
                        }
                    }
                    return;
                }

                // Shows the map only when the map_view_visible setting is "" or "visible";
                // app.screenButton is non-empty on this path in the usual call from resumeOrder.
                this.applyMapVisibility();

                if (this.routeOverlay != null && this.app.additionService != null) {
                    try {
                        this.routeOverlay.enableMyLocation();
                        this.routeOverlay.enableFollowLocation();
                    } catch(Exception exTop) {
                        this.app.logError(exTop);
                        this.app.log("CreateButton enableMyLocation Exception="+exTop.getMessage());
                    }
                }

                // Order buttons are about to appear, so the start-taximeter button is hidden.
                this.updateStartButton(false);
                this.app.mainActivity.setGprsIcon("star");

                // Button height is 15% of the screen height, measured once
                if (this.state == 0) {
                    final DisplayMetrics displayMetrics = new DisplayMetrics();
                    this.getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
                    this.counter = displayMetrics.heightPixels;
                    this.screenWidth = displayMetrics.widthPixels;
                    // For a screen 1920 px high this gives 288 px per button.
                    this.buttonHeight = (int) (this.counter * 0.15);
                }

                this.app.buttonsCreated = true;
                final ViewGroup.MarginLayoutParams layoutParams = (ViewGroup.MarginLayoutParams) ((RelativeLayout) this.findViewById(R.id.RelativeLayout1)).getLayoutParams();
                // The content panel keeps a bottom margin as tall as one button so the button row
                // below does not cover it.
                layoutParams.bottomMargin = this.buttonHeight;
                this.findViewById(R.id.RelativeLayout1).setLayoutParams(layoutParams);
                // Old buttons must be removed while altButtons still lists them; the next line
                // replaces the array.
                this.clearExtraButtons();

                // Each entry is "label:command"
                final String[] parts = s.split(";");
                // For example "Arrived:tochka gdu;Go:klient v mashine na 1 tochke" gives two
                // entries and two buttons.
                this.altButtons = new Button[parts.length];

                final TableRow tableRow = (TableRow) this.findViewById(R.id.TableLayout_view);

                for (int index = 0; index < parts.length; ++index) {
                    final Button button = new Button(this);
                    // parts2[1] is read without a length check, so an entry without ":" throws,
                    // the outer catch logs it and the remaining entries get no buttons.
                    final String[] parts2 = parts[index].split(":");

                    button.setBackgroundResource(R.drawable.button_background);
                    // -1 is the colour int 0xFFFFFFFF, opaque white.
                    button.setTextColor(-1);

                    // A command containing "taxometr tochka" also makes the taximeter's point
                    // button visible.
                    if (parts2[1].contains("taxometr tochka")) {
                        if (this.app.taximeterControls != null) {
                            this.app.taximeterControls.setPointButtonVisible(true);
                        }
                    }

                    // A label starting with "+" is a dispatcher-call button, shown at 15 sp. With
                    // disp_button_mode 1 it shows the key_manager text; otherwise the "+" is
                    // removed, and a label holding several comma-separated numbers is replaced by
                    // the call_manager text.
                    if (parts2[0].startsWith("+")) {
                        String text;
                        if (this.app.getIntParam("disp_button_mode") == 1) {
                            text = this.app.getResString(R.string.key_manager);
                        } else {
                            text = parts2[0].replace("+", "");
                            if (text.contains(",")) {
                                text = this.app.getResString(R.string.call_manager);
                            }
                        }
                        button.setText(text);
                        button.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15.0f);
                    } else {
                        button.setText(parts2[0]);
                        button.setTextSize(TypedValue.COMPLEX_UNIT_SP, 17.0f);
                    }

                    button.setHeight(this.buttonHeight);

                    // Unit 1 is TypedValue.COMPLEX_UNIT_DIP, so this is 8 dp in pixels; at density
                    // 3.0 that is 24 px.
                    final int n = Math.round(TypedValue.applyDimension(1, 8.0f, this.getResources().getDisplayMetrics()));
                    // Each button gets an equal share of the width less the margin: 1080 px shared
                    // by 3 buttons at density 3.0 gives 360 - 24 = 336 px.
                    button.setWidth(this.screenWidth / parts.length - n);
                    button.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(final View view) {
                            // A "dial" button calls the dispatcher. The call text is the
                            // call_manager word plus the label with the key_manager word removed;
                            // in disp_button_mode 1 it goes to the main activity as a request,
                            // otherwise handleCallCommand shows a number chooser or dials.
                            if (parts2[1].equals("dial")) {
                                try {
                                    final String d = Worksheet.this.app.getResString(R.string.pressed_button);
                                    Worksheet.this.app.logAction(d, parts2[0]);
                                    final String d2 = Worksheet.this.app.getResString(R.string.key_manager);
                                    final String string = Worksheet.this.app.getResString(R.string.call_manager) + " " + parts2[0].replace(d2, "").trim();
                                    if (Worksheet.this.app.getIntParam("disp_button_mode") == 1) {
                                        Worksheet.this.app.mainActivity.sendDispatcherRequest(string);
                                    } else {
                                        Worksheet.this.handleCallCommand(string, Worksheet.instance);
                                    }
                                } catch (Exception ex) {
                                    Worksheet.this.app.logError(ex);
                                }
                            } else if (!Worksheet.this.app.isConnected()) {
                                if (parts2[1].contains("taxometr tochka")) {
                                    final String string2 = parts2[1];
                                    final String d3 = Worksheet.this.app.getResString(R.string.attention);
                                    final String d4 = Worksheet.this.app.getResString(R.string.complete_the_order_and_calculate_the_cost);
                                    // The current order id is kept as id_order_last before the
                                    // confirm dialog, in both the offline and online paths.
                                    Worksheet.this.app.setPref("id_order_last", Worksheet.this.app.getSetting("id_order_tek"));
                                    // The offline dialog stores the finishing command in the
                                    // command_buffer preference instead of sending it.
                                    Worksheet.this.showConfirmDialog2(d3, d4, string2);
                                } else if (parts2[1].contains("gdu klienta temp") || parts2[1].contains("gdu klienta taxometr temp")) {
                                    Worksheet.this.startDowntime(parts2[1]);
                                } else {
                                    Worksheet.this.showAlert(Worksheet.this.app.getResString(R.string.error), Worksheet.this.app.getResString(R.string.last_action_failed_the_connection_to_the_server_is_lost));
                                }
                            } else {
                                try {
                                    // The connection state is read again here; if it dropped since
                                    // the check above, the user gets the connection alert and
                                    // nothing is sent.
                                    if (!Worksheet.this.app.isConnected()) {
                                        Worksheet.this.showAlert(Worksheet.this.app.getResString(R.string.error), Worksheet.this.app.getResString(R.string.connection_to_the_server_check_your_internet_connection));
                                        return;
                                    }
                                    if (parts2[1].contains("taxometr tochka")) {
                                        final String string3 = parts2[1];
                                        final String d5 = Worksheet.this.app.getResString(R.string.attention);
                                        final String d6 = Worksheet.this.app.getResString(R.string.complete_the_order_and_calculate_the_cost);
                                        Worksheet.this.app.setPref("id_order_last", Worksheet.this.app.getSetting("id_order_tek"));
                                        // Online, the confirm dialog sends the price summary as
                                        // soon as the driver answers yes.
                                        Worksheet.this.showConfirmDialog(d5, d6, string3);
                                    } else {
                                        Worksheet.this.openMap();
                                        // Any other command is sent as
                                        // "01:<command>;<coordinates>" after openMap.
                                        Worksheet.this.app.sendCommand("01:" + parts2[1] + ";" + Worksheet.this.app.myLocation.getCoordinates());
                                    }
                                    // After sending, some commands also change local state.
                                    // "klient v mashine na 1 tochke" starts the trip in
                                    // additionService, stops both timers and stores the current
                                    // position.
                                    if (parts2[1].equals("klient v mashine na 1 tochke")) {

                                        Worksheet.this.app.additionService.startTrip();

                                        Worksheet.this.stopShiftTimers();
                                        Worksheet.this.stopDriverTimers();
                                        Worksheet.this.updateDisplayMetrics();

                                        Worksheet.this.app.setPref("klient_v_mashine_lat", Worksheet.this.app.myLocation.latitude);
                                        Worksheet.this.app.setPref("klient_v_mashine_lon", Worksheet.this.app.myLocation.longitude);
                                    }else if (parts2[1].equals("tochka gdu")) {
                                        Worksheet.this.app.log("tochka gdu");
                                        // "tochka gdu" marks arrival, resets the second taximeter
                                        // counter, starts waiting and stores the last known
                                        // location when one exists.
                                        Worksheet.this.app.markArrival();
                                        Worksheet.this.app.additionService.resetTaxometr2();
                                        Worksheet.this.app.additionService.startWaiting();

                                        final Location d7 = Worksheet.this.app.myLocation.getLastLocation();
                                        if (d7 != null) {
                                            Worksheet.this.app.setPref("tochka_gdu_lat", String.valueOf(d7.getLatitude()));
                                            Worksheet.this.app.setPref("tochka_gdu_lon", String.valueOf(d7.getLongitude()));
                                        }
                                    } else if (parts2[1].equals("tochka")) {
                                        // "tochka" stores the position, the current screen text
                                        // and tochka_najata "true"; handleTochkaPoint compares
                                        // later screen texts with the stored one to apply the
                                        // point price once.
                                        Worksheet.this.app.setPref("tochka_lat", Worksheet.this.app.myLocation.latitude);
                                        Worksheet.this.app.setPref("tochka_lon", Worksheet.this.app.myLocation.longitude);

                                        if (Worksheet.this.app.readBoolean("routeTarif", "tax_data")) {
                                            Worksheet.this.app.setPref("tochka_text_na_ekrane", Worksheet.this.app.screenText);
                                        }else {
                                            Worksheet.this.app.setPref("tochka_text_na_ekrane", Worksheet.this.app.screenText);
                                        }
                                        Worksheet.this.app.setPref("tochka_najata", "true");
                                    } else if (parts2[1].contains("gdu klienta temp") || parts2[1].contains("gdu klienta taxometr temp")) {
                                        // Downtime commands start local downtime after the command
                                        // was sent.
                                        Worksheet.this.startDowntime(parts2[1]);
                                    }
                                } catch (Exception ex2) {
                                    // A failure to send is appended to the message area and the
                                    // log instead of showing an alert.
                                    final String d8 = Worksheet.this.app.getResString(R.string.failed_to_send_status);
                                    Worksheet.this.logView.append(TextBuilder.of(d8, " ").append(ex2.getMessage()).toString());
                                    Worksheet.this.app.log(TextBuilder.of(d8, " ").append(ex2.getMessage()).toString());
                                }
                            }
                        }
                    });
                    // Kept in altButtons so clearExtraButtons can remove it on the next rebuild.
                    this.altButtons[index] = button;
                    tableRow.addView((View) button);
                }
                if (tableRow.getLayoutParams() instanceof ViewGroup.MarginLayoutParams) {
                    ((ViewGroup.MarginLayoutParams) tableRow.getLayoutParams()).setMargins(8, 8, 8, 8);
                    tableRow.requestLayout();
                }
                tableRow.invalidate();
            } catch (Exception ex) {
                this.app.logError(ex);
                this.app.log("CreateButton Exception="+ex.getMessage());
            }
        }
    }

    /**
     * Starts the platform speech recognizer with request code 3000 in free-form mode;
     * onActivityResult puts the first result into the order dialog's input field.
     */
    public void buttonRecordOnClick(final View view) {
        final Intent intent = new Intent("android.speech.action.RECOGNIZE_SPEECH");
        intent.putExtra("android.speech.extra.LANGUAGE_MODEL", "free_form");
        this.startActivityForResult(intent, 3000);
        this.app.speechRecognitionStarted = true;
    }

    /**
     * Shows server text s, where "&" separates segments: the first replaces the message area,
     * middle segments are appended with a newline, and the last is appended unless it holds the
     * phone marker, in which case it becomes the call button instead. For "A&B&C" without a marker
     * the area reads "A\nB\nC". Every exception is logged.
     */
    public synchronized void processMessage(String s) {
        try {
            // Runs before the text is shown, so a screen text that changed after a "tochka" press
            // applies the point price first.
            this.handleTochkaPoint(s);

            if (!s.trim().equals("") && this.app.mainActivity != null) {
                // Any non-blank text brings the main activity to its "GPRS" tab.
                this.app.mainActivity.tabHost.setCurrentTabByTag("GPRS");
            }

            final String[] split = s.split("&");
            // Hidden at the start of every message; only a last segment with the phone marker
            // shows it again.
            this.callLayout.setVisibility(View.GONE);

            if (split.length > 1) {
                for (int i = 0; i < split.length; ++i) {

                    if (i == 0) {
                        this.setMessageText(split[i] + "\n");
                    } else {
                        String line;
                        if (i == split.length - 1) {
                            // The last segment may carry the client's phone after a marker
                            final String keyword = this.app.getPhoneMarker(split[i]);
                            // The marker comes from app.getPhoneMarker for this segment; without
                            // it the segment is handled as plain text below.
                            if (split[i].contains(keyword)) {
                                final ImageButton imageButton = (ImageButton) this.findViewById(R.id.ordersound2);
                                final String u = this.app.getSetting("sound_url");
                                // The order-sound button is visible only when sound_url is set and
                                // is neither "null" nor empty.
                                if (u != null && !u.equals("null") && !u.equals("")) {
                                    imageButton.setVisibility(View.VISIBLE);
                                } else {
                                    imageButton.setVisibility(View.GONE);
                                }

                                this.callLayout.setVisibility(View.VISIBLE);

                                String keyword2 = "показать";
                                // The marker is removed; what remains is either a show-number
                                // request or the phone number itself. Three keywords are tried in
                                // turn: the literal first, then "show", then the key_show
                                // resource.
                                final String replace = split[i].replace(keyword, "");
                                if (!replace.contains(keyword2)) {
                                    keyword2 = "show";
                                    if (!replace.contains(keyword2)) {
                                        keyword2 = this.app.getResString(R.string.key_show);
                                    }
                                }

                                if (replace.contains(keyword2)) {
                                    // A show request: the button shows the request text, and
                                    // pressing it asks the server with "05:tel_klienta".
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
                                    // The button text above needs at least five characters; a
                                    // shorter remainder throws, the outer catch logs it and the
                                    // later handling of this message is skipped. For
                                    // "+79001234567" the button reads "+7900......".
                                    this.app.clientPhone = replace;

                                    this.actionButton.setOnClickListener(
                                        new View.OnClickListener() {
                                            @Override
                                            public void onClick(final View view) {
                                                // Offline, the number is dialled directly with
                                                // ACTION_CALL, but only when CALL_PHONE is granted;
                                                // online, the server is asked with "05:dial_client"
                                                // instead.
                                                if (!Worksheet.this.app.isConnected()) {
                                                    if (Worksheet.this.app.hasPermission(Worksheet.this.app.mainActivity, "android.permission.CALL_PHONE")) {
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
                                // The phone segment is never appended to the message area.
                                continue;
                            }
                            // Empty segments are skipped, so "A&&B" shows "A" and "B" only.
                            if (split[i].length() <= 0) {
                                continue;
                            }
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
                // Text without "&" replaces the message area as a whole.
                this.setMessageText(s);
            }

            // The sprashivat_pro_vstrechn preference is set to "1" only once: when the text
            // contains the key_on_taximetr word, the sprashivat_vtoruyou_tochku param is 1 and the
            // preference is still empty.
            if (s.contains(this.app.getResString(R.string.key_on_taximetr)) && this.app.getIntParam("sprashivat_vtoruyou_tochku") == 1 && this.app.getSetting("sprashivat_pro_vstrechn").equals("")) {
                this.app.setPref("sprashivat_pro_vstrechn", "1");
            }
        } catch (Exception ex) {
            this.app.logError(ex);
        }
    }

    /**
     * Static entry point used by the Runnables stored in pendingAction to re-fit the map to the
     * markers.
     */
    public static void updateWorksheet(Worksheet worksheet) {
        worksheet.zoomToFitOrders();
    }

    /**
     * Picks the timer and status views of one of two layouts by the chat_s_klientom setting and
     * makes debugLayout the panel holding them; the old panel is hidden first so switching does
     * not leave both visible.
     */
    public void initViews() {
        if (this.debugLayout != null) { this.debugLayout.setVisibility(View.GONE); }
        int messageLayout;

        if (this.app.getBooleanSetting("chat_s_klientom")) {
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

    /**
     * Reloads the tile source only when the mapType setting differs from the value kept at
     * initMap, the map is visible by setting and a map provider is configured.
     */
    public void updateMapSource() {
        if (this.mapView != null && this.app.mapHelper != null && !this.mapType.equals(this.app.getSetting("mapType"))) {
            final String n = this.app.getSetting("map_view_visible");
            if ((n.equals("") || n.equals("visible")) && !this.app.mapProvider.equals("")) {
                this.mapView.setTileSource(this.app.mapHelper.getTileSource());
                this.mapView.postInvalidate();
            }
        }
    }

    /**
     * Uses the white navigation icon in night mode and the black one otherwise, as both direction
     * arrow and person icon. routeOverlay and mapView must be set; nothing here catches a failure.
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
            this.app.logError(ex);
        }
    }

	/**
	 * Fits the map to the car and client markers. With one marker it centres on it at zoom 15;
	 * with none it sets zoom 15 at the current centre. With two it zooms to their bounding box and
	 * animates to the midpoint, e.g. car (55.75, 37.60) and client (55.76, 37.62) give spans 0.01
	 * and 0.02 and centre (55.755, 37.61). Exceptions are logged.
	 */
	public final void  zoomToFitOrders () {
		IMapController ctrl = null;
		try {
			if(mapView==null) return;
			String zoom = "start setZoomSpan:" + mapView.getZoomLevelDouble();
			ArrayList markers = new ArrayList();
			if (clientMarker != null)markers.add(clientMarker);
			if (carMarker != null)markers.add (carMarker);
			if (markers.size () == 1) {
				String z = "size=1 setZoomSpan:" + mapView.getZoomLevelDouble();
				ctrl = mapView.getController ();
				((MapController) ctrl).setZoom (15.0);
				ctrl = mapView.getController ();
				GeoPoint p2 = ((Marker) markers.get (0)).getPosition ();
				((MapController) ctrl).setCenter (p2);
				return;
			} else if (markers.size () == 0) {
				String z = "size==0 setZoomSpan:" + mapView.getZoomLevelDouble();
				ctrl = mapView.getController ();
				((MapController) ctrl).setZoom (15.0);
				return;
			}
			// Bounds start at the opposite extremes so the first marker sets all four.
			double maxGeofenceLat = -Double.MAX_VALUE;
			double maxGeofenceLon = -Double.MAX_VALUE;
			double minGeofenceLat = Double.MAX_VALUE;
			double minGeofenceLon = Double.MAX_VALUE;
			for (int i = 0; i < markers.size (); i++) {
				GeoPoint p = ((Marker) markers.get (i)).getPosition ();
				double lat = p.getLatitude ();
				double lon = p.getLongitude ();
				maxGeofenceLat = Math.max (lat, maxGeofenceLat);
				maxGeofenceLon = Math.max (lon, maxGeofenceLon);
				minGeofenceLat = Math.min (lat, minGeofenceLat);
				minGeofenceLon = Math.min (lon, minGeofenceLon);
			}
			double dlat = Math.abs (maxGeofenceLat - minGeofenceLat);
			double dlon = Math.abs (maxGeofenceLon - minGeofenceLon);
			// When both markers share a latitude or longitude, one span is zero and there is no
			// box for zoomToSpan to fit, so the map only steps out one zoom level and centres on
			// the midpoint.
			if (dlon == 0 || dlat == 0) {
				ctrl = mapView.getController ();
				((MapController) ctrl).setZoom (mapView.getZoomLevelDouble() - 1.0);
				ctrl = mapView.getController ();
				((MapController) ctrl).animateTo (new GeoPoint ((maxGeofenceLat + minGeofenceLat)
						/ 2, (maxGeofenceLon + minGeofenceLon) / 2));
			} else {
				ctrl = mapView.getController ();
				((MapController) ctrl).zoomToSpan (dlat, dlon);
				ctrl = mapView.getController ();
				((MapController) ctrl).zoomToSpan (dlat, dlon);
				ctrl = mapView.getController ();
				((MapController) ctrl).animateTo (new GeoPoint ((maxGeofenceLat + minGeofenceLat)
						/ 2, (maxGeofenceLon + minGeofenceLon) / 2));
				// Ends one level out from the fitted zoom so markers do not sit at the edges,
				// capped at 18: a fit at 17.4 ends at 16.4, a fit at 19.5 ends at 18.
				double zoom_ = mapView.getZoomLevelDouble() - 1;
				if (zoom_ > 18) {
					zoom_ = 18;
				}
				ctrl = mapView.getController ();
				((MapController) ctrl).setZoom (zoom_);
			}
			mapView.postInvalidate ();
      System.currentTimeMillis();
			String	zoom_ = "end setZoomSpan:" + mapView.getZoomLevelDouble();
		}catch(Exception e) {
      app.logError (e);
		}
	}
  /**
   * Returns true when the chosen storage has more than 10 MiB free. The storage root is used when
   * it is mounted writable, the public DCIM folder otherwise, and the path is left in lastText for
   * takePhoto. When space is short, an alert with the missing megabytes is posted and false
   * returned.
   */
  public boolean checkStorageSpace () {
    boolean Result = false;
    try {
      String state = Environment.getExternalStorageState ();
      boolean mExternalStorageAvailable = false;
      boolean mExternalStorageWriteable = false;
      if (Environment.MEDIA_MOUNTED.equals (state)) {
        mExternalStorageAvailable = mExternalStorageWriteable = true;
      } else if (Environment.MEDIA_MOUNTED_READ_ONLY.equals (state)) {
        //считать хотя бы можно
        mExternalStorageAvailable = true;
        mExternalStorageWriteable = false;
      } else {
        //что-то другое
      }
      StatFs statf;
      if (mExternalStorageAvailable && mExternalStorageWriteable) {
        lastText = Environment.getExternalStorageDirectory ().getPath ();
        statf = new StatFs (lastText);
      } else {
        lastText =
          Environment.getExternalStoragePublicDirectory (Environment.DIRECTORY_DCIM).getPath ();
        statf = new StatFs (lastText);
      }
      // Both factors are widened to long before multiplying, so large volumes do not overflow int
      // arithmetic.
      long Free = ((long) statf.getBlockSize () * (long) statf.getAvailableBlocks ());
      long needSize = 10 * 1024 * 1024;//10 mb
      if (Free > needSize) {
        Result = true;
      } else {
        // Integer division rounds down: with 4 MiB free the alert says 6, with 9.5 MiB free it
        // says 0.
        final long available = (needSize - Free) / 1024 / 1024;//сколько не хватает
        final boolean ext = mExternalStorageAvailable ;
        final boolean writable = mExternalStorageWriteable;
        handler.post (new Runnable () {
          @Override
          public void run () {
            if (ext && writable) {
              String addledSpaceFlashCard = app.getResString (R.string.error);
              String alertMessage =
                app.getResString (R.string.on_the_flash_card_does_not_have_enough_free_space);
              String alertMessage2 = app.getResString (R.string.by_removing_unnecessary_files);
              app.showAlert (addledSpaceFlashCard,
                alertMessage+ " " + String.valueOf (available) + " " + alertMessage2, Worksheet.instance);
            } else {
              String addledSpacePhone = app.getResString (R.string.error);
              String alertMessage =
                app.getResString (R.string.phone_does_not_have_enough_free_space);
              String alertMessage2 = app.getResString (R.string.by_removing_unnecessary_files);
              app.showAlert (addledSpacePhone,
                alertMessage+ " " + String.valueOf (available) + " " + alertMessage2, Worksheet.instance);
            }
          }
        });
      }
    } catch (ActivityNotFoundException anfe) {
      Toast toast =
        Toast.makeText (this, app.getResString (R.string.your_device_does_not_support_shooting),
          Toast.LENGTH_SHORT);
      toast.show ();
    }
    return Result;
  }

  public void openAddressActivity () {
    // The extra "hu" = "driver" is passed to AdressActivity.
    Intent intent = new Intent (this, AdressActivity.class);
    intent.putExtra ("hu", "driver");
    startActivity (intent);
  }

  /**
   * Starts the taximeter on a new thread when no order is active; during an active order it only
   * shows an alert asking to stop the order first.
   */
  public void startCalculation () {
    if (!app.orderActive) {
      new Thread () {
        @Override
        public void run () {
          app.startTaxometer ();
        }
      }.start ();
      app.log ("нажал кнопку меню на вкладке таксометра Старт расчёт");
    } else {
      String title = app.getResString (R.string.attention);
      String message = app.getResString (R.string.first_stop_the_order);
      app.showAlert (title, message, this);
    }
  }

  /**
   * Turns the map by the compass only while standing (speed below 0.01 m/s); when moving,
   * onLocationChanged turns it by GPS bearing. The magnetic heading plus declination at the last
   * fix gives true north. Example: heading 350 and declination 12 give 362, wrapped to 2; with
   * offset 0 the direction is 358, rounded down to 355.
   */
  @Override
  public void  onOrientationChanged(float Heading, IOrientationProvider source){
    if (currentSpeed < 0.01){
      GeomagneticField
        f = new GeomagneticField (latitude, longitude, altitude, fixTime);
      heading = f.getDeclination () + Heading;
      synchronized (heading) {
        // Only one wrap is applied. A negative heading stays negative, and the direction then
        // comes out above 360 and is wrapped below: heading -5 gives 365, then 5.
        if (heading > 360) {
          heading = heading - 360;
        }
        float direction = 360 - heading - headingOffset;
        if (direction < 0) {
          direction = direction + 360;
        }
        if (direction > 360) {
          direction = direction - 360;
        }
        // round down to a multiple of 5 degrees
        direction = (int) ((int) direction / 5f) * 5f;
        // The direction is computed either way, but the map turns only when orientation is
        // switched on.
        if (orientEnabled) {
          mapView.setMapOrientation (direction);
        }
      }
    }
  }

  /**
   * Forwards the status code to the application.
   */
  public  void  handleStatus(int status){
    app.handleStatus (status);
  }
	/**
	 * Shows the time since startTime as mm:ss every second while a taximeter order exists and the
	 * driver status is 2, in red once minutes exceed 15. Each tick also calls app.onTimerTick. Any
	 * running waiting countdown is stopped, since clockTask is cancelled and clockTimer replaced
	 * without a new task.
	 */
	public void startDriverTimer (final long startTime)
	{
		try {
      clearStatusViews ();
			initViews ();
			if (clockTimer != null) {
				clockTimer.cancel ();
			}
      clockTimer = new Timer ();
			if (clockTask != null) {
				clockTask.cancel ();
			}
      if(driveTimer!=null){
        driveTimer.cancel ();
      }
      driveTimer =new Timer ();
			if (refreshTask != null) {
				refreshTask.cancel ();
			}
      refreshTask = new TimerTask () {
        @Override
        public void run () {
          try {
            // The difference is cast to int, and 125000 ms gives 125 seconds, 2 minutes and
            // "02:05"; past 99 minutes the minutes show three digits.
            int deltatime = (int) (System.currentTimeMillis () - startTime);
            final int seconds = deltatime / 1000;          // elapsed seconds
            final int minutes = deltatime / 1000 / 60;    // elapsed minutes
            // Only minutes are made positive; a startTime in the future still gives negative
            // seconds.
            int minutes_s = Math.abs (minutes);
            int seconds_s = seconds - (minutes * 60);
            String msg = "";
            String minutes_s_ = String.valueOf (minutes_s);
            String seconds_s_ = String.valueOf (seconds_s);
            if (minutes_s_.length () == 0) {
              minutes_s_ = "00";
            } else if (minutes_s_.length () == 1) {
              minutes_s_ = "0" + minutes_s_;
            }
            if (seconds_s_.length () == 0) {
              seconds_s_ = "00";
            } else if (seconds_s_.length () == 1) {
              seconds_s_ = "0" + seconds_s_;
            }
            msg = minutes_s_ + ":" + seconds_s_;
            final String text = msg;
            // The order id is checked on the timer thread to skip posting and again inside the
            // Runnable, because the state can change before the posted code runs on the main
            // thread.
            if (app.taxometerOrderId.length () > 0) {
              handler.post (new Runnable () {
									@Override
									public void run () {
										try {
											if (app.taxometerOrderId.length () > 0 &&
												app.driverStatus == 2) {
												timeView.setText (
													text);
												// The time turns red (-65536 is 0xFFFF0000) from
												// 16:00 on, since minutes must be above 15.
												if (minutes > 15) {
													timeView.setTextColor (-65536);
												} else {
													timeView.setTextColor (
														Color.parseColor (
															"#b0b0ff"));
												}
												String alertMessage =
													app.getResString (telsanix.mycityd.R.string.time_delivery);
												statusView
													.setText (alertMessage +
														":");
												callLayout.setVisibility (
													View.VISIBLE);
											} else {
												timeView.setText ("");
												statusView.setText ("");
												callLayout
													.setVisibility (View.GONE);
											}
										} catch (Exception e) {
                      app.logError (e);
                    }
									}
								}
              );
            }
            // Called on every tick, whether or not a time was shown.
            app.onTimerTick ();
          } catch (Exception e) {
            app.logError (e);
          }
        }
      };
      // First run immediately, then every 1000 ms.
      driveTimer.schedule (refreshTask , 0, 1000);
    } catch (Exception e) {
      app.logError (e);
		}
	}

  /**
   * Counts down from timeLimit ms since startTime and, after it runs out, counts up in red. With
   * timeLimit 600000: at 0 ms it shows "10:00", at 61000 ms "08:59", at 600000 ms "00:00" in red
   * and at 605000 ms "00:05" in red. The driver timer is left running.
   */
  public void startPreOrderTimer (final long startTime, final int timeLimit)
	{
		try {
			initViews ();
			updateLayouts ();
			if (clockTimer != null) {
				clockTimer.cancel ();
			}
      clockTimer = new Timer ();
			if (clockTask != null) {
				clockTask.cancel ();
			}
      clockTask = new TimerTask () {
        @Override
        public void run () {
          try {
            int deltatime = (int) (System.currentTimeMillis () - startTime);
            final int seconds = deltatime / 1000;          // elapsed seconds
            final int minutes = deltatime / 1000 / 60;    // elapsed minutes
            // One minute is taken off here and the seconds counted down from 60, so whole minutes
            // come out as 60 seconds, which the next line turns back into one more minute and 0
            // seconds.
            int minutes_s = timeLimit / 60000 - 1 - minutes;
            int seconds_s = 60 - (seconds - minutes * 60);
            if (seconds_s == 60 && minutes_s >= 0) { seconds_s = 0; minutes_s++; }
            final int remaining = minutes_s;
            minutes_s=Math.abs (minutes_s);
            String minutes_s_;
            String seconds_s_;
            if (remaining>=0) {
              minutes_s_ = String.valueOf (minutes_s);
              seconds_s_ = String.valueOf (seconds_s);
            }else {
              // Overtime shows minutes past the limit and the seconds part of the elapsed time: at
              // 605000 ms minutes_s is -1, its absolute value minus one is 0, and the seconds are
              // 605 - 600 = 5.
              minutes_s_ = String.valueOf (minutes_s-1);
              seconds_s_ = String.valueOf (seconds - minutes * 60);

            }
            if (minutes_s_.length () == 0) {
              minutes_s_ = "00";
            } else if (minutes_s_.length () == 1) {
              minutes_s_ = "0" + minutes_s_;
            }
            if (seconds_s_.length () == 0) {
              seconds_s_ = "00";
            } else if (seconds_s_.length () == 1) {
              seconds_s_ = "0" + seconds_s_;
            }
            String msg = minutes_s_ + ":" + seconds_s_;
            app.getResString (telsanix.mycityd.R.string.pre_order);
            final String text = msg;
            // The text is updated only while the waiting timer is enabled, an order is active, the
            // server is connected and a taximeter order id exists; otherwise the tick only calls
            // app.onTimerTick.
            if (app.waitingTimerEnabled && app.orderActive && app.isConnected () &&
              app.taxometerOrderId.length () > 0) {
              handler.post (new Runnable () {
                @Override
                public void run () {
                  try {
										if (app.orderActive
											&& !app.taxometerOrderId.equals ("")) {
											timeView.setText (text);
											if (remaining<0) {
												timeView.setTextColor (
													-65536);
											} else {
												timeView.setTextColor (
													Color.parseColor (
														"#b0b0ff"));
											}
											callLayout
												.setVisibility (View.VISIBLE);
											String alertMessage =
												app.getResString (telsanix.mycityd.R.string.time_waiting);
											statusView.setText (
												alertMessage);
										} else {
											timeView.setText ("");
											statusView.setText ("");
											callLayout.setVisibility (
												View.GONE);
										}
									} catch (Exception e) {
                    app.logError (e);
                  }
                }
              });
            }
            app.onTimerTick ();
          } catch (Exception e) {
            app.logError (e);
          }
        }
      };
      clockTimer.schedule (clockTask , 0, 1000);
    } catch (Exception e) {
      app.logError (e);
		}
	}

  /**
   * Answers an order dialog button. findOrderStatus picks the command; refusal commands return at
   * once and leave the dialog open. Otherwise, when a command was found or there are exactly three
   * answers, the command is sent ("02:close_dialog" for three answers), the notify thread is
   * cleared and woken, and the dialog is dismissed. No command with another answer count leaves
   * the dialog open.
   */
  public void onOrderDialogButton (DialogInterface dialog, String message, String[] answers) {
    try{
      String buttonAnswer = findOrderStatus(message, answers);
      if(buttonAnswer.contains("otkaz") || buttonAnswer.contains("ne_beru") || buttonAnswer.contains("ne beru")) {
        return;
      }
      if(buttonAnswer.length()>0 || answers.length==3){
        try
        {
          openMap();
          if(answers.length==3){
            app.sendCommand("02:close_dialog");
          }else{
            app.sendCommand("02:" + buttonAnswer);
          }
        } catch (Exception e)
        {
          logView.append ("encrypt" + e.getMessage ());
          app.logError (e);
        }
        if(app.notifyThread!=null){
          // notify may only be called while holding the thread object's monitor, hence the
          // synchronized block.
          synchronized (app.notifyThread){
            app.notifyThread.pendingData="";
            app.notifyThread.interrupt ();
            app.notifyThread.notify ();
          }
        }
        dialog.dismiss ();
      }
    }catch(Exception e){
      app.logError (e);}
  }

  /**
   * Lays the order-dialog buttons out in rows when Orientation is "RxC". Portrait uses R rows of C
   * columns; landscape doubles the columns and halves the rows. For "4x2" with 6 buttons, portrait
   * gives rows of 2, 2, 2 and one empty row; landscape gives 2 rows of 4 with 4 and 2 buttons. A
   * string without "x" adds nothing.
   */
  public final void buildButtonGrid(String Orientation, int width, int height){
    try{
      if(Orientation.contains("x")) {
        LinearLayout b = (LinearLayout) app.orderDialog.findViewById (telsanix.mycityd.R.id.buttonLayout);
        b.setOrientation (LinearLayout.VERTICAL);
        int Count = buttons.length;
        int X_;
        int Y_;
        String[] lparams = Orientation.split ("x");
        if (width < height) {//portrait
          X_ = Integer.parseInt (lparams[1]);
          Y_ = Integer.parseInt (lparams[0]);
        } else {
          X_ = Integer.parseInt (lparams[1]) * 2;
          // Integer halving drops buttons: "3x2" in landscape gives 1 row of 4, so 2 of 6 buttons
          // are never added.
          Y_ = Integer.parseInt (lparams[0]) / 2;
        }
        for (int i = 0; i < Y_; i++) {                //rows
          LinearLayout layout = new LinearLayout (this);
          layout.setOrientation (LinearLayout.HORIZONTAL);
          layout.setLayoutParams (new RelativeLayout.LayoutParams (LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
          // Each button has weight 1 against a weight sum equal to the column count, so buttons in
          // a row share its width equally, and the last, shorter row keeps empty space.
          layout.setWeightSum (X_);
          for (int j = 0; j < X_; j++) {            //columns
            if (Count > i * X_ + j) {
              buttons[i * X_ + j].setLayoutParams (new TableLayout.LayoutParams (TableLayout.LayoutParams.MATCH_PARENT, TableLayout.LayoutParams.MATCH_PARENT, 1.0f));
              layout.addView (buttons[i * X_ + j]);
            } else break;//это... выйти из цикла
          }
          b.addView (layout);
        }
      }
    }catch(Exception e){
      app.logError (e);}
  }
	/**
	 * A message with commas is a list of numbers and opens app.showPhoneChooser with the call word
	 * removed. A single number is dialled only with CALL_PHONE granted, after telling the server
	 * with "05:ring_to_disp" when connected; without the permission nothing happens.
	 */
	public void  handleCallCommand(String message,Activity activity){
		String callWord = app.getResString(telsanix.mycityd.R.string.call_manager);
		if(message.contains (",")){
			message = message.replace(callWord,"");
			message = message.trim();
			String[] phoneNumbers = message.split(",");
			app.showPhoneChooser(callWord,phoneNumbers,activity);
			return;
		}
		if(app.hasPermission (activity,"android.permission.CALL_PHONE")) {
			if(app.isConnected())
				app.sendCommand ("05:ring_to_disp");
			message = message.replace (callWord, "");
			message = message.trim ();
			Intent intent = new Intent (Intent.ACTION_CALL);
			intent.setData (Uri.parse ("tel:" + message));
			startActivity (intent);
		}
	}
  /**
   * Cancels the map refresh task and timer when they are set; called from onDestroy.
   */
  public void cancelMapTimers () {
    if (lastRefreshTask != null){
      lastRefreshTask.cancel ();
    }
    if(mapTimer!=null){
      mapTimer.cancel ();
    }
  }
	/**
	 * Stops the elapsed-time display. timeStartDriver is reset to "0" first so onCreate will not
	 * restart it, and the views are cleared on the main thread.
	 */
	public void stopDriverTimers () {
    try {
      app.setPref ("timeStartDriver", "0");
      if(driveTimer!=null) {
        driveTimer.cancel ();
      }
      if (refreshTask!= null) {
        refreshTask.cancel ();
      }
      clearStatusViews ();
    } catch (Exception e) {
      app.logError (e);
    }
	}

  /**
   * Stops the waiting countdown the same way, resetting timeStartShift to "0" so onCreate does not
   * restart it.
   */
  public void stopShiftTimers () {
    try {
      app.setPref ("timeStartShift", "0");
      if(clockTimer!=null) {
        clockTimer.cancel ();
      }
      if (clockTask!= null) {
        clockTask.cancel ();
      }
      clearStatusViews ();
    } catch (Exception e) {
      app.logError (e);
    }
  }

  /**
   * Called by takePhoto before the camera starts; it requests the current Configuration
   * orientation on app.currentActivity, and onPause sets the request back to unspecified.
   */
  public void lockOrientation () {
    try{
      int currentOrientation = getResources().getConfiguration().orientation;
      app.currentActivity.setRequestedOrientation (currentOrientation);
    }catch (Exception e){
      app.logError (e);
    }
  }

  /**
   * Returns the saved acceptance time when message contains "prinyat" and the beru_na_gorb
   * preference holds JSON whose id_order equals the text after "=": "prinyat=77" with
   * {"id_order":"77","timestart":123456} returns 123456. Otherwise timeStart comes back unchanged.
   * The preference is cleared whenever the message has "prinyat" and the preference was set.
   */
  public long getAcceptedTime (String message, long timeStart) {
    long timeStart_ = timeStart;
    try {
      String beru_na_gorb = "";
      beru_na_gorb = app.getSetting("beru_na_gorb");
      if (message.contains ("prinyat") && !beru_na_gorb.equals("")) {
        try {
          // A message without "=" throws here; the inner catch logs it and the preference is still
          // cleared.
          String id_order = message.split ("=")[1];
          JSONObject json = new JSONObject (beru_na_gorb);
          if (json.getString ("id_order").equals (id_order)) {
            timeStart = json.getLong ("timestart");
            timeStart_ = timeStart;
          }
        } catch (Exception e) {
          app.logError (e);
        }
        app.setPref("beru_na_gorb", "");
      }
    } catch (Exception e) {
      app.logError (e);
    }
    return timeStart_;
  }

  /**
   * Returns the command of the answer matching the status after ":" in message, or of an answer
   * containing "otkaz". Later answers overwrite earlier ones, so with status "prinyat" and answers
   * ["Take:prinyat", "No:otkaz"] the result is "otkaz". A message without exactly one ":" matches
   * only "otkaz" answers, and an answer without a command part throws, returning what was found so
   * far.
   */
  public String findOrderStatus (String message, String[] answers) {
    String currentStatus="";
    try {
      String[] parts = message.split (":");
      String status = "";
      if (parts.length == 2) {
        status = parts[1];
      }
      for (int i = 0; i < answers.length; i++) {
        if (answers[i].split (":")[1].equals (status)) {
          currentStatus = answers[i].split (":")[1];
        } else if (answers[i].split (":")[1].contains ("otkaz")) {
          currentStatus = answers[i].split (":")[1];
        }
      }
    } catch (Exception e) {
        app.logError (e);
    }
    return currentStatus;
  }
	/**
	 * Creates the car marker anchored at its bottom centre but does not add it to the map
	 * overlays; zoomToFitOrders uses it for the bounds.
	 */
	public void addCarMarker (final double lat, final double lon) {
		try {
			if(mapView==null) return;
			GeoPoint point = new GeoPoint (lat, lon);
			carMarker = new Marker (mapView);
			carMarker.setIcon (getResources ().getDrawable (R.drawable.car));
			carMarker.setPosition (point);
			carMarker.setTitle ("I'am");
			carMarker.setAnchor (0.5f, 1.0f);
		} catch (Exception e) {
      app.logError (e);
		}
	}
  /**
   * Closes the tracked alert, resets the order in the application, updates its state and clears
   * orderPending.
   */
  public void resetOrder () {
    dismissAlertDialog ();
    app.resetOrder ();
    app.updateOrderState ();
    app.orderPending=false;
  }

    /**
     * Shows the text in the given view. Blocks written as {<...>} are split out into separate
     * text views; a block of the form "s=..,cf=..,ct=..,b,i,text=..." sets the size, background
     * colour, text colour, bold or italic of its text.
     */
    public final void setStyledText(String text, TextView view) {
        // The font size preference defaults to "20"; a non-number throws, the outer catch logs it
        // and the view is left unchanged.
        try {
            int fontSize = Integer.valueOf(preferences.getString(getString(R.string.pref_fontOrderDialog), "20"));
            ArrayList<String> blocks = new ArrayList<>();
            Pattern pattern = Pattern.compile("\\{<(.*?)>\\}");
            String plainText = text;
            Matcher matcher = pattern.matcher(text);
            while (matcher.find()) {
                blocks.add(matcher.group(1));
                // Each block is replaced by a "[tv]" placeholder so the plain text can be split at
                // the block positions. "Hello {<s=24,text=Sum>} bye" gives block "s=24,text=Sum"
                // and plain text "Hello [tv] bye".
                plainText = plainText.replace(matcher.group(), "[tv]");
            }
            int blockCount = blocks.size();
            if (blockCount == 0) {
                view.setTextSize(TypedValue.COMPLEX_UNIT_SP, fontSize);
                view.setText(plainText);
                return;
            }
            String[] parts = plainText.split("\\[tv\\]");
            ArrayList<String> items = new ArrayList<>();
            int partIndex = 0;
            int blockIndex = 0;
            boolean blocksDone = false;
            boolean partsDone = false;
            // plain text parts and styled blocks alternate
            do {
                // One plain part, then one block, per pass, until both lists run out; blank parts
                // are dropped. The example gives "Hello", "s=24,text=Sum", "bye".
                if (partIndex < parts.length) {
                    String part = parts[partIndex];
                    if (part != null && !part.trim().equals("")) {
                        items.add(part.trim());
                    }
                    partIndex++;
                } else {
                    partsDone = true;
                }
                if (blockIndex < blockCount) {
                    items.add(blocks.get(blockIndex).trim());
                    blockIndex++;
                } else {
                    blocksDone = true;
                }
            } while (!partsDone || !blocksDone);
            // The items go into a panel of app.orderDialog, so this path needs the order dialog's
            // layout to be set; the original view is hidden.
            LinearLayout layout = (LinearLayout) app.orderDialog.findViewById(R.id.contentPanelMultyTextView);
            view.setVisibility(View.GONE);
            RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
            params.bottomMargin = 0;
            params.topMargin = 0;
            params.leftMargin = 0;
            params.rightMargin = 0;
            for (int i = 0; i < items.size(); i++) {
                String item = items.get(i);
                TextView itemView = new TextView(this);
                itemView.setTextSize(TypedValue.COMPLEX_UNIT_SP, fontSize);
                itemView.setTextColor(Color.parseColor("#000000"));
                // An item without ",text=" is shown as is, so plain parts and blocks lacking text=
                // both appear as black text at the preference size.
                if (!item.contains(",text=")) {
                    itemView.setText(item);
                } else {
                    try {
                        String[] styleAndText = item.split(",text=");
                        String[] styles = styleAndText[0].split(",");
                        String itemText = styleAndText[1];
                        int itemSize = fontSize;
                        // A token is handled by the first test it passes, so "ct=..." is a text
                        // colour before the bold test sees its letters. With both "b" and "i"
                        // tokens the later call wins: "b,i,text=x" ends italic only.
                        for (int j = 0; j < styles.length; j++) {
                            if (styles[j].contains("s=")) {
                                itemSize = Integer.valueOf(styles[j].split("=")[1]);
                            } else if (styles[j].contains("cf=")) {
                                // The value is read as a hex colour after "#"; an invalid colour
                                // throws, the item keeps its defaults, and it is still added
                                // below.
                                itemView.setBackgroundColor(Color.parseColor("#" + styles[j].split("=")[1]));
                            } else if (styles[j].contains("ct=")) {
                                itemView.setTextColor(Color.parseColor("#" + styles[j].split("=")[1]));
                            } else if (styles[j].contains("b")) {
                                itemView.setTypeface(null, Typeface.BOLD);
                            } else if (styles[j].contains("i")) {
                                itemView.setTypeface(null, Typeface.ITALIC);
                            }
                        }
                        // The size is applied after the loop, once every token is read.
                        itemView.setTextSize(TypedValue.COMPLEX_UNIT_SP, itemSize);
                        itemView.setText(itemText);
                    } catch (Exception ex) {
                        app.logError(ex);
                    }
                }
                layout.addView(itemView);
            }
        } catch (Exception ex) {
            app.logError(ex);
        }
    }

    /**
     * Shows a non-cancelable alert with one button. When title is the error resource text, the
     * message is logged as an action, and the button press is logged too; the button closes the
     * dialog.
     */
    public void showAlert(String title, String message) {

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        final String positive = app.getResString(R.string.yes);
        String error = app.getResString(R.string.error);

        if (title.equals(error)) {
            app.logAction(error,message);
        }

        builder.setTitle(title)
                .setMessage(message)
                .setCancelable(false)
                .setPositiveButton(positive, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        String pb = app.getResString(R.string.pressed_button);
                        app.logAction(pb, positive);
                    }
                });


        builder.setInverseBackgroundForced(true);

        AlertDialog dialog = builder.create();
        dialog.show();
    }

    /**
     * Asks to finish the order at a taximeter point. On yes, during an active order, running
     * downtime is ended first, then the server gets "01:<action>=<price>" with distance, time,
     * price parts, order id and query in tariff mode 0, or only action, downtime price and the
     * last query in mode 1; other modes send nothing. The timer views are then cleared.
     */
    public void showConfirmDialog(String message, String additional, final String action) {
        try {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            String yes = app.getResString(R.string.yes);
            String no = app.getResString(R.string.no);

            builder.setTitle(message)
                    .setMessage(additional)
                    .setCancelable(false)
                    .setPositiveButton(yes, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int id) {
                            try {
                                if (app.hasActiveOrder()) {
                                    if (app.additionService.downtimeStart != 0) {
                                        int min = app.getIntParam("prostoi_t_free");
                                        app.additionService.finishDowntime(true, min);
                                    }
                                    if (app.tariffMode == 0) {
                                        // t_ is timeSum in seconds, rounded; r is the rounding
                                        // difference roundMoney(price) - price, rounded to a whole
                                        // number; time_t divides elapsedTime by 1000.
                                        String zapros = "01:" + action + "=" + app.getPrice(false, true) +
                                                ";S_=" + Math.round(app.distanceSum) + ";t_=" + Math.round(app.additionService.timeSum / 1000.0) +
                                                ";ps=" + Math.round(app.priceDistance) +
                                                ";pt=" + Math.round(app.priceTime) + ";pp=" + Math.round(app.downtimePriceSum) +
                                                ";p_sms=" + String.valueOf(app.smsPrice) + ";pn=" + Math.round(app.pricePN) + ";r=" + Math.round(app.roundMoney(app.getPrice(false, true)) - app.getPrice(false, true)) + ";s_mg=" + Math.round(app.additionService.cityDistanceSum) +
                                                ";za_zonu=" + Math.round(app.zonePriceSum) +
                                                ";id_order=" + app.getSetting("id_order_tek") +
                                                ";cena_s_uchetom_bespl=" + app.getPrice(true, true) +
                                                ";time_t=" + app.additionService.elapsedTime / 1000 +
                                                ";" + app.orderParams.buildQuery();

                                        app.sendCommand(zapros);
                                    } else if (app.tariffMode == 1) {
                                        app.getPrice(false, true);
                                        String zapros = "01:" + action +
                                                ";pp=" + Math.round(app.downtimePriceSum) +
                                                ";" + app.orderParams.lastQuery;

                                        app.sendCommand(zapros);
                                    }
                                }
                                statusView.setText("");
                                timeView.setText("");
                                timeView.setTextColor(-1);
                                debugLayout.setVisibility(View.GONE);

                            } catch (Exception ex) {
                                app.logError(ex);
                            }
                        }
                    })
                    .setNegativeButton(no, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int id) {

                        }
                    });

            builder.setInverseBackgroundForced(true);

            AlertDialog dialog = builder.create();
            dialog.show();
        }catch (Exception ex) {
            app.logError(ex);
        }
    }

    /**
     * Entry point for a server order message: executor is the dialog text, order the ";"-separated
     * "label:command" buttons or a JSON object, action the timer command. Accepted-address and
     * cancel messages update timers first; then an empty executor resets the order, and any other
     * text is parsed and shown as a rating screen, list dialog or order dialog. Exceptions are
     * logged.
     */
    public synchronized void handleOrderMessage(String executor, String order, String action, String mess_id, String sound_type) {
        try {
            String adress_accepted = app.getResString(R.string.key_adress_accepted);
            String order_cancel = app.getResString(R.string.key_order_cancel);
            String key_order_cancel = app.getResString(R.string.key_order_cancel);

            // Accepted address: the taximeter is reset and the waiting countdown started. With
            // show_po_adresu_prinyato 0 a toast replaces the dialog, each accepted entry is
            // answered automatically with "02:<command>", and the order is reset.
            if (executor.contains(adress_accepted) || order.contains("po_adresu_prinyato")) {
                resetTaxometr();
                startShift();
                if (app.getIntParam("show_po_adresu_prinyato") == 0) {
                    showToast(executor);
                    try {
                        String[] order_messages = order.split(";");
                        // The loop stops one short of the end, so the last entry is never answered
                        // here.
                        for (int i = 0; i < order_messages.length - 1; i++) {
                            if (order_messages[i].contains(adress_accepted) || order_messages[i].contains("po_adresu_prinyato")) {
                                String[] accepted_message = order_messages[i].split(":");
                                String zapros = "02:" + accepted_message[1];

                                app.sendCommand(zapros);
                            }
                        }
                        resetOrder();
                    } catch (Exception ex) {
                        app.logError(ex);
                    }
                    return;
                }
            } else if (executor.contains(order_cancel) || executor.contains(key_order_cancel)
                        || order.contains("ok snyat") || order.contains("ok otmenen")) {
                // An empty message id switches to the "GPRS" tab. "ok otmenen" also stops the
                // waiting countdown and turns the order notifier off.
                if ("".equals(mess_id)) {
                    app.mainActivity.setCurrentTab("GPRS");
                }
                stopDriverTimers();
                if (order.contains("ok otmenen")) {
                    stopShiftTimers();
                    if (app.orderNotifier != null) {
                        app.orderNotifier.setActive(false);
                    }
                }
            }


            String[] order_messages = order.split(";");
            if (executor.equals("")) {
                resetOrder();
            } else {
                app.prepareForOrder();
                String num = "";
                // A "razmer=<layout>" entry is removed from the button list and its value kept in
                // num, which becomes the button grid layout: "Yes:da;No:net;razmer=2x1" leaves two
                // buttons and num "2x1".
                if (order.contains("razmer")) {
                    String[] new_array = new String[order_messages.length - 1];
                    int j = 0;
                    for (int i = 0; i < order_messages.length; i++) {
                        if (!order_messages[i].contains("razmer")) {
                            new_array[j] = order_messages[i];
                            j++;
                        } else {
                            String[] razmer = order_messages[i].split("=");
                            num = razmer[1];
                        }
                    }
                    order_messages = new_array;

                }

                int sound_index = 999;
                String message_type = "";
                String order_id = "";
                String[] buttons = null;
                // JSON form: "buttons" and "buttons_stars" arrays, "type", "id_order" and "sound".
                // The star entries replace the button list, and entries without ":" stay null. A
                // parse failure is only printed, and the split of the raw text remains the list.
                if (order.startsWith("{")) {
                    try {
                        JSONObject jObject = new JSONObject(order);
                        JSONArray jBtsStars = jObject.getJSONArray("buttons_stars");
                        JSONArray jBtsArray = jObject.getJSONArray("buttons");
                        buttons = new String[jBtsArray.length()];
                        boolean result;
                        for (int i = 0; i < jBtsArray.length(); i++) {
                            String zapisStars = jBtsArray.getString(i);
                            result = zapisStars.contains(":");
                            if (result) {
                                buttons[i] = zapisStars;
                            }
                        }

                        String[] stars = new String[jBtsStars.length()];
                        for (int i = 0; i < jBtsStars.length(); i++) {
                            String zapisStars = jBtsStars.getString(i);
                            result = zapisStars.contains(":");
                            if (result) {
                                stars[i] = zapisStars;
                            }
                        }
                        order_messages = stars;

                        message_type = jObject.getString("type");
                        order_id = jObject.getString("id_order");
                        sound_index = jObject.getInt("sound");

                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                }

                // With more than one entry, a last entry "sound:N" sets the sound index and is
                // dropped: "Yes:da;No:net;sound:2" gives sound 2 and two buttons; without it the
                // index stays 999.
                String sound_key_last = order_messages[order_messages.length-1];
                if (order_messages.length>1 && sound_key_last.contains("sound:")) {
                    sound_index = Integer.parseInt(sound_key_last.split(":")[1]);
                    String[] new_array = new String[order_messages.length - 1];
                    for (int i = 0; i < order_messages.length - 1; i++) {
                        new_array[i] = order_messages[i];
                    }
                    order_messages = new String[new_array.length];
                    order_messages = new_array;
                }
                String po_adr = app.getSetting("p");
                String[] splitVarAction = executor.split(";");
                // Type "stars" opens the rating screen, passing the star entries as button texts,
                // the JSON buttons as commands, action as time and the order id.
                if (message_type.equals("stars")) {
                    startRatingActivity(executor, order_messages, buttons, action, sound_index, order_id);
                } else if (splitVarAction.length > 1 && order_messages.length == 1) {
                    // An executor with ";" and a single button opens a list dialog: the executor
                    // parts become title and items, the single button the positive button, and
                    // action the timer command.
                    showListDialog(splitVarAction, order_messages[0], action, sound_index);
                } else if (app.navigationEnabled && !po_adr.equals("")
                        && (order_messages[0].contains("prinyat") || order_messages[0].contains("beru_predv") || order_messages[0].contains("dau=") || order_messages[0].contains("dau_gorb="))) {
                    app.routeTarget = "";
                    // The saved point "p" is stripped of brackets and split on commas; anything
                    // but two parts falls back to showDialog.
                    String[] arr_coords = app.getSetting("p").replace("(", "").replace(")", "").split(",");
                    if (null == arr_coords || 2 != arr_coords.length) {
                        app.announce(executor);
                        showDialog(executor, order_messages, action, sound_index, mess_id, sound_type, num);
                    } else {
                        app.showOrderDialog(this, executor, order_messages, action, sound_index, "", "", num);
                    }
                } else if (order_messages.length == 2 && (order_messages[0].contains("prinyat") || order_messages[0].contains("beru_predv"))) {
                    app.announce(executor);
                    // Arguments map to showDialog as text, buttons, timer command, sound index,
                    // message id, sound type and grid layout string num.
                    showDialog(executor, order_messages, action, sound_index, mess_id, sound_type, num);

                } else if (order_messages.length == 2) {
                    showOrderDialog(executor, order_messages, action, sound_index, mess_id, sound_type, num);
                } else if (order_messages.length == 3) {
                    showOrderDialog(executor, order_messages, action, sound_index, mess_id, sound_type, num);
                } else if (order_messages.length == 1) {
                    showOrderDialog(executor, order_messages, action, sound_index, mess_id, sound_type, num);
                } else if (order_messages.length > 3) {
                    app.announce(executor);
                    if (num.equals("")) {
                        showOrderDialog(executor, order_messages, action, sound_index, mess_id, sound_type, num);
                    } else {
                        showOrderDialog(executor, order_messages, action, sound_index, mess_id, sound_type, num);
                    }
                }
            }

        } catch (Exception ex) {
            app.logError(ex);
        }
    }

    /**
     * Builds and, depending on the timer, shows app.orderDialog. message may start with "=random",
     * carry "id_foto=ID@" for a photo request or an input prefix; "inputsms=phone;text;key" only
     * sends an SMS and returns. timerCommand is "value:command", with empty or "-1" meaning no
     * countdown; shouldSound is the grid layout from handleOrderMessage's num. Exceptions are
     * logged.
     */
    public void showDialog(String message, String[] buttons, String timerCommand, int timerInterval, String idOrder, String countPlaySound, String shouldSound) {
        try {
            app.prepareOrderDialog();
            if (message.contains("=random")) {
                // Only the text after the first marker is kept; nothing after it throws and no
                // dialog is shown.
                message = message.split("=random")[1];
            }
            DisplayMetrics displayMetrics = new DisplayMetrics();
            this.getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
            int screenWidth = displayMetrics.widthPixels;
            int screenHeight = displayMetrics.heightPixels;
            String[] timerParts = timerCommand.split(":");
            String timerSeconds = "";
            String timerAction = "";
            if (timerParts.length > 1) {
                timerSeconds = timerParts[0];
                timerAction = timerParts[1];
            }
            if (!timerSeconds.equals("") && !timerSeconds.equals("-1")) {
                // A running notify thread is kept; a new one is made only when none exists or the
                // old one has ended.
                if (app.notifyThread == null) {
                    System.out.println("sl=null");
                    app.notifyThread = new NotifyThread(timerCommand, app);
                } else if (!app.notifyThread.isAlive()) {
                    app.notifyThread = new NotifyThread(timerCommand, app);
                }
            }
            String title = app.getResString(R.string.message);
            app.orderDialog = new Dialog(this);
            inputMode = "";
            if (message.contains("id_foto=")) {
                String[] fotoParts = message.split("@");
                // The ID is stored as id_foto for sendPhoto, the photo panel is shown, and
                // startPhotoTimer is given the same timer command.
                String fotoId = fotoParts[0].split("=")[1];
                app.setPref("id_foto", fotoId);
                message = fotoParts[1];
                RelativeLayout rl = (RelativeLayout) findViewById(R.id.RelativeLayoutFoto);
                rl.setVisibility(View.VISIBLE);
                app.mainActivity.setCurrentTab("GPRS");
                startPhotoTimer(timerCommand);
            }
            if (message.contains("inputdigit=")) {
                message = message.replace("inputdigit=", "");
                app.orderDialog.setContentView(R.layout.customdialog3);
                inputMode = "input";
            } else if (message.contains("inputchar=")) {
                message = message.replace("inputchar=", "");
                app.orderDialog.setContentView(R.layout.customdialog4);
                inputMode = "input";
            } else if (message.contains("inputsms=")) {
                String[] smsParts = message.replace("inputsms=", "").split(";");
                // Only an exact "phone;text;key" triple is sent; any other form returns without a
                // dialog.
                if (smsParts != null && smsParts.length == 3) {
                    sendSms(smsParts[0], smsParts[1], smsParts[2]);
                }
                return;
            } else {
                app.orderDialog.setContentView(R.layout.customdialog2);
            }
            app.orderDialog.setTitle(title);
            String formatted = app.formatOrderText(message);
            LinearLayout mainLayout = (LinearLayout) app.orderDialog.findViewById(R.id.mainLayout);
            LinearLayout contentPanel2 = (LinearLayout) app.orderDialog.findViewById(R.id.contentPanel2);
            ViewGroup.LayoutParams layoutParams = mainLayout.getLayoutParams();
            int dialogWidth;
            // Dialog width is 98% of a landscape screen, else 96% from API 23 and 90% below: 1080
            // px portrait on API 23 gives 1036 px, 2340 px landscape gives 2293 px.
            if (screenWidth > screenHeight)
                dialogWidth = screenWidth * 98 / 100;
            else if (Build.VERSION.SDK_INT >= 23)
                dialogWidth = screenWidth * 96 / 100;
            else
                dialogWidth = screenWidth * 90 / 100;
            layoutParams.width = dialogWidth;
            String belief = app.getResString(R.string.podacha);
            // The text is split at the podacha word; exactly two parts show the second in the
            // distance panel, sized by the whole text's length: under 150 characters 20 sp, under
            // 255 17 sp, under 500 12 sp, longer 8 sp.
            String[] parts = formatted.split(belief);
            boolean belief1 = parts.length == 2;
            float PodachaDisctance = 17f;
            // the pickup distance is shown in its own panel, smaller for longer texts
            if (belief1) {
                contentPanel2.setVisibility(View.VISIBLE);
                TextView distance = (TextView) app.orderDialog.findViewById(R.id.distance);
                distance.setText(belief + " " + parts[1].trim());
                if (formatted.length() < 150) {
                    PodachaDisctance = 20;
                } else if (formatted.length() < 255) {
                    PodachaDisctance = 17;
                } else if (formatted.length() < 500) {
                    PodachaDisctance = 12;
                } else {
                    PodachaDisctance = 8;
                }
                distance.setTextSize(TypedValue.COMPLEX_UNIT_SP, PodachaDisctance);
                distance.setWidth(dialogWidth);
            } else {
                contentPanel2.setVisibility(View.GONE);
            }
            TextView textView = (TextView) app.orderDialog.findViewById(R.id.text);
            // The text after the phone marker becomes a call button; only the part between the
            // first and second marker is used.
            String telStr = app.getPhoneMarker(parts[0]);
            if (!parts[0].contains(telStr)) {
                setStyledText(parts[0].trim(), textView);
            } else {
                // a phone number in the text gets its own call button
                try {
                    String[] textTelephon = parts[0].split(telStr);
                    LinearLayout layouttel = (LinearLayout) app.orderDialog.findViewById(R.id.TableLayouttelDialog);
                    Button buttonTel = (Button)app.orderDialog.findViewById(R.id.buttontelDialog);
                    layouttel.setVisibility(View.VISIBLE);
                    String tel = textTelephon[1];
                    buttonTel.setText(textTelephon[1]);
                    buttonTel.setTextSize(22);
                    buttonTel.setOnClickListener(new DialogPhoneClickListener(this, tel));
                    textView.setText(textTelephon[0].replace(telStr, "").trim());
                } catch (Exception e) {
                    app.logError(e);
                }
            }
            // Set after setStyledText, so the main text view ends at 20 sp whatever font
            // preference it applied.
            textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, (float)20);
            textView.setWidth(dialogWidth);
            String s_button = app.getResString(R.string.buttons);
            String s_slider = app.getResString(R.string.slider);
            String beru = preferences.getString("pref_beru", s_button);
            int cnt = buttons.length;
            Button altButton = null;
            // In slider mode the first two entries drive the slider and no button array is built,
            // so buildButtonGrid is not called.
            if (beru.equals(s_slider)) {
                setupSlider(buttons, app.orderDialog);
            } else {
                this.buttons = new Button[cnt];
                for (int i = 0; i < cnt; i++) {
                    final String[] activButtonData = buttons[i].split(":");
                    final String buttonText = activButtonData[0];
                    final String action = activButtonData[1];
                    // A timerCommand without ":" throws here, and the outer catch drops the whole
                    // dialog.
                    final String commandTimerSet = timerCommand.split(":")[1].toString();
                    final Button mButton = new Button(this);
                    mButton.setText(buttonText);
                    mButton.setBackgroundResource(R.drawable.button_background);
                    mButton.setTextColor(Color.WHITE);
                    // set height
                    int pxHeight = (int) TypedValue.applyDimension(
                            TypedValue.COMPLEX_UNIT_SP,
                            80,
                            getResources().getDisplayMetrics()
                    );
                    mButton.setHeight(pxHeight);
                    // the button the timer presses when it runs out
                    if (action.contains(commandTimerSet) || action.contains("otkaz=")) {
                        altButton = mButton;
                    }
                    RelativeLayout.LayoutParams layout = new RelativeLayout.LayoutParams(
                            ViewGroup.LayoutParams.WRAP_CONTENT,
                            ViewGroup.LayoutParams.WRAP_CONTENT);
                    int widthMargin = (int) TypedValue.applyDimension(
                            TypedValue.COMPLEX_UNIT_DIP,
                            2,
                            getResources().getDisplayMetrics()
                    );
                    if (cnt > 1) {
                        int widthButton;
                        // With 3 buttons in a 1036 px dialog at density 3.0 (6 px margin) each
                        // button is 339 px wide; labels over 20 characters drop to 13 sp.
                        widthButton = (dialogWidth / cnt) - widthMargin;
                        mButton.setWidth(widthButton);
                        if (buttonText.length() > 20) {
                            mButton.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13);
                        } else {
                            mButton.setTextSize(TypedValue.COMPLEX_UNIT_SP, 20);
                        }
                    } else {
                        mButton.setWidth(dialogWidth);
                        mButton.setTextSize(TypedValue.COMPLEX_UNIT_SP, 20);
                    }
                    mButton.setOnClickListener(new OrderButtonClickListener(this, action, buttonText));
                    try {
                        this.buttons[i] = mButton;
                        // With an empty layout string the buttons go straight into the button row;
                        // otherwise buildButtonGrid places them in rows.
                        if (shouldSound.equals("")) {
                            LinearLayout mView = (LinearLayout) app.orderDialog.findViewById(R.id.buttonLayout);
                            mView.addView(mButton);
                            mView.invalidate();
                        }
                    } catch (Exception rpe) {
                        app.logError(rpe);
                    }
                }
                this.buildButtonGrid(shouldSound, screenWidth, screenHeight);
            }
            app.orderDialog.setOnKeyListener(new OrderDialogKeyListener(this, "", timerCommand, buttons));
            app.orderDialog.setCancelable(false);
            OrderAlarmTimer mt = null;
            // With a countdown, an alarm already running returns before the dialog is shown or a
            // timer created; otherwise the alarm starts and an OrderAlarmTimer gets the value and,
            // outside slider mode, the expiry button.
            if (!timerSeconds.equals("") && !timerSeconds.equals("-1")) {
                int sec = Integer.parseInt(timerCommand.split(":")[0].toString());
                if (app.alarmActive) {
                    return;
                } else {
                    String alarmState = "myTimerAlarmStart=" + String.valueOf(app.alarmActive);
                    app.startAlarm();
                    app.alarmActive = true;
                }
                if (!beru.equals(s_slider)) {
                    mt = new OrderAlarmTimer(app, altButton, sec, title, timerInterval, idOrder, countPlaySound, message);
                } else {
                    mt = new OrderAlarmTimer(app, null, sec, title, timerInterval, idOrder, countPlaySound, message);
                }
            } else {
                // Only an empty timer value reaches the show below; "-1" instead starts the alarm
                // with an OrderAlarmTimer of -1 and no button.
                if (!timerSeconds.equals("-1")) {
                    app.orderDialog.show();
                    return;
                } else {
                    if (app.alarmActive) {
                        return;
                    } else {
                        String alarmState = "myTimerAlarmStart=" + String.valueOf(app.alarmActive);
                        app.startAlarm();
                        app.alarmActive = true;
                    }
                    mt = new OrderAlarmTimer(app, null, -1, title, timerInterval, idOrder, countPlaySound, message);
                }
            }
            app.alarmTimer = mt;
        } catch (Exception e) {
            app.logError(e);
        }
    }

    /**
     * Shows a list dialog from arr, whose first entry is the title and the rest "label:command".
     * action is the positive button's "label:command", also sent on back. Every answer sends
     * "02:<command>", clears and wakes the notify thread and dismisses. A timerCommand of "null"
     * means no countdown; otherwise a new notify thread replaces the old one.
     */
    public void showListDialog(String[] arr, String action, String timerCommand, int showTime) {
        try {
            // the first entry is the title, the rest are "label:command" items
            String[] strArr = new String[arr.length - 1];
            String title = arr[0];
            for (int i = 1; i < arr.length; i++) {
                strArr[i - 1] = arr[i];
            }
            commands = strArr;
            // Cloned so labels has the same length; the label parts overwrite the copies below.
            labels = commands.clone();
            for (int j = 0; j < commands.length; j++) {
                String[] actionArr = commands[j].split(":");
                labels[j] = actionArr[0];
            }
            if (!timerCommand.equals("null")) {
                app.notifyThread = new NotifyThread(timerCommand, app);
            }
            AlertDialog.Builder bld = new AlertDialog.Builder(this);
            bld.setTitle(title);
            bld.setCancelable(false);
            bld.setItems(labels, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // finish only asks the activity to close; the command is still attempted
                    // below.
                    if (!app.isConnected()) {
                        finish();
                    }
                    try {
                        openMap();
                        app.sendCommand("02:" + commands[which].split(":")[1]);
                    } catch (Exception e) {
                        logView.append(TextBuilder.begin("encrypt").append(e.getMessage()).toString());
                        app.logError(e);
                    }
                    NotifyThread notifyThread = app.notifyThread;
                    if (notifyThread != null) {
                        synchronized (notifyThread) {
                            app.notifyThread.command = "";
                            app.notifyThread.interrupt();
                            app.notifyThread.notify();
                        }
                    }
                    dialog.dismiss();
                }
            });
            final String[] actionsArray = action.split(":");
            bld.setOnKeyListener(new DialogInterface.OnKeyListener() {
                @Override
                public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                    if (keyCode == KeyEvent.KEYCODE_BACK) {
                        if (!app.isConnected()) {
                            finish();
                        }
                        try {
                            openMap();
                            app.sendCommand("02:" + actionsArray[1]);
                        } catch (Exception e) {
                            logView.append(TextBuilder.begin("encrypt").append(e.getMessage()).toString());
                            app.logError(e);
                        }
                        NotifyThread notifyThread = app.notifyThread;
                        if (notifyThread != null) {
                            synchronized (notifyThread) {
                                app.notifyThread.command = "";
                                app.notifyThread.interrupt();
                                app.notifyThread.notify();
                            }
                        }
                        dialog.dismiss();
                        return true;
                    } else {
                        return false;
                    }
                }
            });
            bld.setPositiveButton(actionsArray[0], new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    if (!app.isConnected()) {
                        finish();
                    }
                    try {
                        openMap();
                        app.sendCommand("02:" + actionsArray[1]);
                    } catch (Exception e) {
                        logView.append(TextBuilder.begin("encrypt").append(e.getMessage()).toString());
                        app.logError(e);
                    }
                    NotifyThread notifyThread = app.notifyThread;
                    if (notifyThread != null) {
                        synchronized (notifyThread) {
                            app.notifyThread.command = "";
                            app.notifyThread.interrupt();
                            app.notifyThread.notify();
                        }
                    }
                    dialog.dismiss();
                }
            });
            // The previous alert is closed before alertDialog is replaced, because only one
            // reference is kept.
            dismissAlertDialog();
            alertDialog = bld.create();
            alertDialog.show();
            if (!timerCommand.equals("null")) {
                int sec = Integer.parseInt(timerCommand.split(":")[0]);
                // The timer gets the shown dialog, the parsed value and the title; nothing here
                // keeps a reference to it.
                ListDialogTimer mt = new ListDialogTimer(instance, alertDialog, -1, sec, title, title, showTime);
            }
        } catch (Exception e) {
            app.logError(e);
        }
    }

    /**
     * PNG is lossless, so the quality argument 0 does not reduce quality.
     */
    public byte[] toPngBytes(Bitmap b) {
        final ByteArrayOutputStream bos = new ByteArrayOutputStream();
        b.compress(Bitmap.CompressFormat.PNG, 0, bos);
        byte[] buf = bos.toByteArray();
        return buf;
    }

    /**
     * Starts the star rating screen. The extras take the parameters by position: text, time,
     * countPlaySound, dialog_id_order, textbutton and buttons_command.
     */
    public final void startRatingActivity(String word, String[] buttons, String[] command, String id, int countPlaySound, String shouldSound) {
        Intent myIntentRating = new Intent(instance, RatingStarActivity.class);
        myIntentRating.putExtra("text", word);
        myIntentRating.putExtra("time", id);
        myIntentRating.putExtra("countPlaySound", countPlaySound);
        myIntentRating.putExtra("dialog_id_order", shouldSound);
        myIntentRating.putExtra("textbutton", buttons);
        myIntentRating.putExtra("buttons_command", command);
        startActivity(myIntentRating);
    }

    /**
     * Reads the message at index 3, takes the text inside the last pair of brackets as "lon,lat"
     * coordinates, and offers navigate or cancel through app.showOrderDialog with the
     * "30000:cancel" timer. A message without bracketed coordinates throws while parsing, and the
     * failure is logged with no dialog.
     */
    public void showNavigationPrompt(JSONArray arrJSON) {
        try {
            String message = arrJSON.get(3).toString();
            String navigate = app.getResString(R.string.navigation);
            String cancel = app.getResString(R.string.cancel);
            String buttons = navigate + ":navigate;" + cancel + ":cancel";
            String[] buttonsArray = buttons.split(";");
            // the coordinates come in brackets at the end of the message
            Pattern pattern = Pattern.compile("\\((.*?)\\)");
            Matcher matcher = pattern.matcher(message);
            String coord = "";
            while (matcher.find()) {
                coord = matcher.group(1);
            }
            String word = message.replace("(" + coord + ")", "");
            String[] coordArr = coord.split(",");
            final double lat = Double.parseDouble(coordArr[1]);
            final double lng = Double.parseDouble(coordArr[0]);
            app.showOrderDialog(this, word, buttonsArray, "30000:cancel", 0, "", "", "");
        } catch (JSONException jse) {
            app.logError(jse);
        } catch (Exception e) {
            app.logError(e);
        }
    }

    /**
     * Only acts when the button exists and show_start_taxometr_na_pervoi_vkladke is 1; visible
     * only when asked and no taximeter order is active.
     */
    public void updateStartButton(boolean startButtonRuning) {
        if (startButton != null && app.getIntParam("show_start_taxometr_na_pervoi_vkladke") == 1) {
            if (startButtonRuning && app.taxometerOrderId.equals("")) {
                startButton.setVisibility(View.VISIBLE);
            } else {
                startButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Turns the order dialog into a three-phase slider: sliderData[0] belongs to the left end and
     * sliderData[1] to the right, each "label:command". Despite the names, the *Command strings
     * hold the labels, which are logged, and the *Parameter strings the commands sent.
     */
    public void setupSlider(String[] sliderData, final Dialog dialog) {
        try {
            Resources res = getResources();
            LinearLayout sliderLayout = (LinearLayout) dialog.findViewById(R.id.sliderLayout);
            LinearLayout buttonLayout = (LinearLayout) dialog.findViewById(R.id.buttonLayout);
            sliderLayout.setVisibility(View.VISIBLE);
            buttonLayout.setVisibility(View.GONE);
            seekBar = (PhasedSeekBar) dialog.findViewById(R.id.psb_hor);
            seekBar.setAdapter(new SimplePhasedAdapter(
                    res,
                    new int[] { R.drawable.btn_like_selector, R.drawable.btn_triangle_selector, R.drawable.btn_unlike_selector }
            ));
            String[] leftData = sliderData[0].split(":");
            final String leftCommand = leftData[0];
            final String leftParameter = leftData[1];
            String[] rightData = sliderData[1].split(":");
            final String rightCommand = rightData[0];
            final String rightParameter = rightData[1];
            seekBar.setInteractionListener(new PhasedInteractionListener() {

                public int moveCount = 0;

                public int downPos = 0;

                public int lastPos = 0;

                public boolean failed = false;

                @Override
                public void onInteracted(int position, int phase, int flags, MotionEvent event) {
                    if (event.getAction() == MotionEvent.ACTION_DOWN) {
                        // A touch down starts a new gesture: the move count, start position and
                        // failure flag are reset.
                        failed = false;
                        moveCount = 0;
                        downPos = position;
                    } else if (event.getAction() == MotionEvent.ACTION_MOVE) {
                        moveCount++;
                        lastPos = position;
                    }
                    int delta = Math.abs(lastPos - downPos);
                    // a long enough swipe to the left or right end triggers that end's action
                    if ((flags == 0 || flags == 2) && moveCount > 4 && delta > screenWidth / 4) {
                        // Acts only while the alarm is active; after a failed send, failed blocks
                        // repeats until the next touch down.
                        if (app.alarmActive && !failed) {
                            String parameter = "";
                            String command = "";
                            if (flags == 0) {
                                parameter = leftParameter;
                                command = leftCommand;
                                long timeLong = System.currentTimeMillis();
                                long timeStart = getAcceptedTime(parameter, timeLong);
                                // The left end also starts the driver timer from the accepted time
                                // and stores it, before the connection is checked.
                                startDriverTimer(timeStart);
                                app.setPref("timeStartDriver", String.valueOf(timeStart));
                            } else if (flags == 2) {
                                parameter = rightParameter;
                                command = rightCommand;
                            }
                            if (app.isConnected()) {
                                String button = app.getResString(R.string.pressed_button);
                                app.logAction(button, command);
                                try {
                                    openMap();
                                    app.sendCommand("02:" + parameter);
                                } catch (Exception e) {
                                    app.logError(e);
                                }
                                NotifyThread notifyThread = app.notifyThread;
                                if (notifyThread != null) {
                                    synchronized (notifyThread) {
                                        app.notifyThread.command = "";
                                        app.notifyThread.interrupt();
                                        app.notifyThread.notify();
                                    }
                                }
                                // Clearing alarmActive stops the same swipe from acting again
                                // before the dialog goes away.
                                app.alarmActive = false;
                                dialog.dismiss();
                                return;
                            }
                            String error = app.getResString(R.string.error);
                            String errorText = app.getResString(R.string.last_action_failed_the_connection_to_the_server_is_lost);
                            failed = true;
                            showAlert(error, errorText);
                            return;
                        }
                        return;
                    }
                    if (event.getAction() == MotionEvent.ACTION_UP) {
                        // Released without completing a swipe, the slider returns to the middle
                        // position 1.
                        seekBar.setPosition(1);
                    }
                }

            });
        } catch (Exception e) {
            app.logError(e);
        }

    }

    /**
     * Shows the content and button panels and hides the arrow; the map's touch listener restores
     * panels after a touch only while the arrow is hidden.
     */
    public void arrowOnClick(View view) {
        RelativeLayout relativeLayout = (RelativeLayout) findViewById(R.id.RelativeLayout1);
        TableLayout tableLayout = (TableLayout) findViewById(R.id.TableLayout);
        RelativeLayout arrowLayout = (RelativeLayout) findViewById(R.id.arrowLayout);
        relativeLayout.setVisibility(View.VISIBLE);
        arrowLayout.setVisibility(View.GONE);
        tableLayout.setVisibility(View.VISIBLE);
    }

    public void arrowOnClickUp(View view) {
        RelativeLayout relativeLayout = (RelativeLayout) findViewById(R.id.RelativeLayout1);
        TableLayout tableLayout = (TableLayout) findViewById(R.id.TableLayout);
        RelativeLayout arrowLayout = (RelativeLayout) findViewById(R.id.arrowLayout);
        relativeLayout.setVisibility(View.GONE);
        arrowLayout.setVisibility(View.VISIBLE);
        tableLayout.setVisibility(View.GONE);
    }

    /**
     * Uploads the photo with a blocking request, so it runs on a background thread. The request
     * carries the phone, the photo id, both Base64 images and database fields. A response
     * containing "ok" clears the stored images; every outcome ends in finishPhotoSend, which shows
     * the result on the main thread.
     */
    public void sendPhoto() {
        try {
            String title;
            String text;
            if (app.getServerHost() != null) {
                String url = "http://" + app.getServerHost() + "/driverService2/sendFoto2.php";
                String fotoId = app.getSetting("id_foto");
                Uri.Builder builder = new Uri.Builder();
                builder.appendQueryParameter("phone", app.phone);
                builder.appendQueryParameter("id", fotoId);
                builder.appendQueryParameter("scan", app.photoScan);
                builder.appendQueryParameter("scanMini", app.photoScanMini);
                builder.appendQueryParameter("REMOTE_ADDR", app.remoteAddr);
                builder.appendQueryParameter("DB_PORT", String.valueOf(app.dbPort));
                builder.appendQueryParameter("DBNAME", app.dbName);
                String response = app.sendRequest(url, builder);
                String error = app.getResString(R.string.error);
                if (!response.contains("ok")) {
                    String errorText;
                    // "connectionerror" also contains "error", so it is checked first
                    if (response.contains("connectionerror")) {
                        errorText = app.getResString(R.string.connection_error_check_the_internet);
                    } else if (response.contains("error") || response.contains("norecord")) {
                        errorText = app.getResString(R.string.database_error_when_sending);
                    } else {
                        // Any other response is shown after the error word.
                        errorText = error + " " + response;
                    }
                    finishPhotoSend(error, errorText);
                    return;
                }
                app.photoScan = "";
                app.photoScanMini = "";
                title = app.getResString(R.string.message);
                text = app.getResString(R.string.key_photo_sent);
            } else {
                title = app.getResString(R.string.error);
                text = app.getResString(R.string.select_a_company_in_the_settings);
            }
            finishPhotoSend(title, text);
        } catch (Exception e) {
            app.logError(e);
        }
    }


	/**
	 * Moves the client marker and re-fits the map. Without a marker, initMarkers builds one and
	 * the method returns without positioning. Status 4 shows the address icon; otherwise valid
	 * client_coord "(a,b)" moves the marker to latitude b, longitude a with the client icon. The
	 * map follows only while not being touched.
	 */
	public void showPositionOnMap(final double  lat, final double  lon) {
		try {
			if (mapView == null)
				return;
			GeoPoint clientLocation = null;
			String s = "setPositionMarkerAdress lat:" + lat + "loc:" + lon;
			if (clientMarker == null){
				initMarkers();
				return;
			}
			clientLocation = new GeoPoint(lat, lon);
			String client_coord = app.getSetting("client_coord");
			// A non-zero lat gives the address icon; client_coord may still replace it below.
			if (lat != 0) {
				clientMarker.setIcon(getResources().getDrawable(R.mipmap.marker_red3));
				clientMarker.setTitle("Address");
			}
			if (app.driverStatus == 4){
				clientMarker.setIcon(getResources().getDrawable(R.mipmap.marker_red3));
				clientMarker.setTitle("Address");
			} else if (!client_coord.equals("") && !client_coord.equals("null") && client_coord.contains(",")){
				String[] coord = client_coord.replace("(", "").replace(")", "").split(",");
				double cl_lat = Double.parseDouble(coord[1]);
				double cl_lon = Double.parseDouble(coord[0]);
				if (cl_lat != 0 && cl_lon != 0){
					clientLocation = new GeoPoint( cl_lat, cl_lon);
					clientMarker.setIcon(getResources().getDrawable(R.mipmap.pass2));
					clientMarker.setTitle("Client");
				}		
			}
			clientMarker.setPosition(clientLocation);
			if (!mapStopped) {
				((MapController)mapView.getController()).animateTo(clientLocation);
				((MapController)mapView.getController()).scrollBy(mapView.getScrollX(), mapView.getScrollY());
			}
			zoomToFitOrders();
			mapView.postInvalidate();
		} catch (Exception ex) {
			app.logError(ex);
		}
	}

	/**
	 * Shows downtime from app.downtimeCurrent ms as mm:ss and its price. 95000 ms gives "01:35".
	 * Price is minutes times downtimePrice, rounded to one decimal, and the total adds it to
	 * getPrice(true, false). Returns at once when no downtime dialog exists.
	 */
	public void updateIdleTimer(int v) {
		try {			
			if (dialog == null)
				return;
			double taxometerToutoj = 0;
			TextView textProstoi = (TextView) dialog.findViewById(R.id.textTimeProstoi);
			int Tip = app.downtimeCurrent;
			int min = (int) Tip / 60000;
			int sec = (int) Tip / 1000;
			min = Math.round(min);
			sec = Math.round(sec);
			String se = String.valueOf(sec - 60 * min);
			String mi = String.valueOf(min);
			if (mi.length() == 0)
				mi = "00";
			else if (mi.length() == 1)
				mi = "0" + mi;
			if (se.length() == 0)
				se = "00";
			else if (se.length() == 1)
				se = "0" + se;
			textProstoi.setText(mi + ":" + se);
			TextView textSummProstoi = (TextView) dialog.findViewById(R.id.textSummProstoi);
			TextView textSummItogo = (TextView) dialog.findViewById(R.id.textSummItogo);
			// With v 0 or the idle tariff off, the first downtimeMinSec seconds are free. During them
			// the time is red and the total has no idle part.
			if (v == 0 || app.idleTariffOn == 0) {
				// Example: with 120 free seconds and 90 seconds elapsed the time is red and the
				// total has no idle part.
				if (sec < app.downtimeMinSec) {
					textProstoi.setTextColor(Color.RED);
					
					textSummItogo.setText(String.valueOf(app.round(app.getPrice(true,false), 1)));
					return;
				}
				if (app.idleFreeMode == 1){
					// In free mode 1 only the time past the free window is charged: 300 s with 120
					// free leaves 180 s, 3 minutes, 30.0 at 10 per minute; in other modes the full
					// 300 s are charged. The mm:ss text above still shows the full time.
					sec = sec - app.downtimeMinSec;
				}
				taxometerToutoj =  (double) (sec/60.0) * app.downtimePrice;
				taxometerToutoj = app.round(taxometerToutoj, 1);
				textSummProstoi.setText(String.valueOf(taxometerToutoj));
				textSummItogo.setText(String.valueOf(app.round(app.getPrice(true,false)+ taxometerToutoj,1)));
			}else{
				taxometerToutoj =  (double) (sec/60.0) * app.downtimePrice;
				taxometerToutoj = app.round(taxometerToutoj, 1);
				textSummProstoi.setText(String.valueOf(taxometerToutoj));
				textSummItogo.setText(String.valueOf(app.round(app.getPrice(true,false)+ taxometerToutoj,1)));
			}
			// Past the free window the time turns black.
			textProstoi.setTextColor(Color.BLACK);
		} catch (Exception ex) {
			app.logError(ex);
		}
	}

	/**
	 * Reuses one progress dialog. It is not cancelable by touch, but the key listener cancels it
	 * on back.
	 */
	public void showProgress(String text) {
		try {
			if (progressDialog == null)
				progressDialog = new ProgressDialog(this);
			progressDialog.setMessage(text);
			progressDialog.setCancelable(false);
			progressDialog.onBackPressed();
			progressDialog.setOnKeyListener(new DialogInterface.OnKeyListener() {  
				@Override  
				public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {  
					if (keyCode == KeyEvent.KEYCODE_BACK) {  
						dialog.cancel();    // User pressed back key  
						return true;  
					}  
					return false;  
				}  
			}); 
			progressDialog.show();
		} catch (Exception ex) {
			app.logError(ex);
		}

	}

	/**
	 * Posts to the main thread because sendPhoto calls it from a background thread; the photo
	 * panel is hidden only when message is the photo-sent text.
	 */
	public final void finishPhotoSend(final String s,final String message) {
		handler.post(new Runnable() {
			@Override
			public void run() {
				try {
					if (progressDialog != null)
						progressDialog.dismiss();
					String photo_sent = app.getResString(R.string.key_photo_sent);
					if (message.equals(photo_sent)) {
						RelativeLayout rl_foto = (RelativeLayout) findViewById(R.id.RelativeLayoutFoto);
						rl_foto.setVisibility(View.GONE);
					}
					app.showAlert(s, message, instance);

				} catch (Exception e) {
					TextBuilder.report(e, TextBuilder.of(" "), "toast");
				}
			}
		});
	}

	/**
	 * Offline counterpart of showConfirmDialog: on yes the finishing command is built but stored
	 * in the command_buffer preference instead of sent, taxometr_tochka is set to "true", and the
	 * total goes to app.showLcdMessage. Running downtime is ended first, and the timer views are
	 * cleared.
	 */
	public void showConfirmDialog2(String messageHead, String messageBody,	final String xStatus) {
		try {
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			final String TEXT_OK = app.getResString(R.string.yes);
			final String TEXT_CANCEL = app.getResString(R.string.no);
			builder.setTitle(messageHead).setMessage(messageBody)				
			.setCancelable(false)
			.setPositiveButton(TEXT_OK, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton) {
					try{
						if (app.additionService.downtimeStart != 0) {
							int TIP_PROSTOA_FREE = app.getIntParam("prostoi_t_free");
							app.additionService.finishDowntime(true, TIP_PROSTOA_FREE);
						}
						if (app.tariffMode == 0) {	

							// Here the price sent is rounded with roundMoney, where the online
							// dialog sends getPrice unrounded.
							String taxo_msg=String.valueOf(app.roundMoney(app.getPrice(false, true)));
							String tmp_str_dizmacro = "01:" + xStatus + "=" + taxo_msg +
									";S_=" + Math.round(app.distanceSum)
									+ ";t_=" + Math.round(app.additionService.timeSum / 1000.0)
									+ ";ps=" + Math.round(app.priceDistance)
									+ ";pt=" + Math.round(app.priceTime)
									+ ";pp=" + Math.round(app.downtimePriceSum)
									+ ";p_sms=" + String.valueOf(app.smsPrice)
									+ ";pn=" + Math.round(app.pricePN)
									+ ";r=" + Math .round(app.roundMoney(app.getPrice(false, true)) - app.getPrice(false, true))
									+ ";s_mg=" + Math.round(app.additionService.cityDistanceSum)
									+ ";za_zonu=" + Math.round(app.zonePriceSum)
									+ ";id_order=" + app.getSetting("id_order_tek")
									+ ";cena_s_uchetom_bespl=" + app
									.getPrice(true, true)
									+ ";time_t=" + app.additionService.elapsedTime / 1000
									+ ";" + app.commandInfo.buildTail();

							app.setPref("command_buffer", tmp_str_dizmacro);
							String msg_lcd = "итого: "
									+ taxo_msg
									+ "#OK:next zakaz;sound:0#60000:next zakaz";

							app.setPref("taxometr_tochka",	"true");
							// With a total of "350" the split gives "итого: 350", "OK:next
							// zakaz;sound:0" and "60000:next zakaz".
							app.showLcdMessage(taxo_msg, msg_lcd.split("#"));
						}
						else if (app.tariffMode == 1) {
							app.getPrice(false, true);
							String tmp_str_macro = "01:" + xStatus + ";pp="	+ Math.round(app.downtimePriceSum)
									+ ";" + app.commandInfo.tail;
							app.setPref("command_buffer", tmp_str_macro);
							// A fixPrice of 0 means none was set, and the order price is shown
							// instead.
							double taxo_msg2 = app.fixPrice == 0 ? app.orderPrice : app.fixPrice;
							String msg_lcd2 = "итого: "
									+ Math.round(taxo_msg2)
									+ "#OK:next zakaz;sound:0#60000:next zakaz";

							app.setPref("taxometr_tochka", "true");
							app.showLcdMessage(String.valueOf(taxo_msg2), msg_lcd2.split("#"));
						}
						statusView.setText("");
						timeView.setText("");
						timeView.setTextColor(Color.WHITE);
						debugLayout.setVisibility(View.GONE);
					}catch (Exception ex){
						app.logError(ex);
					}
				}
			})
			.setNegativeButton(TEXT_CANCEL,	new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
				}
			});
			builder.setInverseBackgroundForced(true);
			builder.create().show();
		} catch (Exception ex) {
			app.logError(ex);
		}
	}

	/**
	 * Variant of showDialog called by handleOrderMessage with text, button list, timer status
	 * "value:command", sound index as timeout, message id as config, sound type as text2 and grid
	 * layout. It also pulls a "+digits" number after the key_pozvonite word into a call button,
	 * shows the distance panel only with two or more buttons and matches the expiry button
	 * exactly.
	 */
	public void showOrderDialog(String text, String[] actions, String status,
			int timeout, String config, final String text2, String displaylayout) {
		try {
			app.prepareOrderDialog();
			if (text.contains("=random"))
				text = text.split("=random")[1];
			Display display = getWindowManager().getDefaultDisplay();
			DisplayMetrics outMetrics = new DisplayMetrics();
			display.getMetrics(outMetrics);
			int width = outMetrics.widthPixels;
			int height = outMetrics.heightPixels;
			TextView textView = null;
			String[] sl_status = status.split(":");
			// A status without ":" leaves both parts empty, which shows the dialog without a
			// countdown; the loop below still reads status's second part and then throws.
			final String sl_status_id = (sl_status.length > 1) ? sl_status[0] : "";
			final String sl_status_value = (sl_status.length > 1) ? sl_status[1] : "";
			if (!sl_status_id.equals("") && !sl_status_id.equals("-1")) {
				if (app.notifyThread == null) {
					System.out.println("sl=null");
					app.notifyThread = new NotifyThread(status, app);
				} else if (!app.notifyThread.isAlive())
					app.notifyThread = new NotifyThread(status, app);
			}

			String tmp = app.getResString(R.string.message);
			final String title=tmp;	
			
			app.orderDialog= new Dialog(this); 
			
			inputMode = "";
			if (text.contains("id_foto=")) {		
				String[] sl1 = text.split("@");
				String id_foto = sl1[0].split("=")[1];
				app.setPref("id_foto", id_foto);
				text = sl1[1];
				RelativeLayout rl = (RelativeLayout) findViewById(R.id.RelativeLayoutFoto);
				rl.setVisibility(View.VISIBLE);
				app.mainActivity.setCurrentTab("GPRS");
				startPhotoTimer(status);
			} 			
			
			if (text.contains("inputdigit=")) {
				text = text.replace("inputdigit=", "");
				app.orderDialog.setContentView(R.layout.customdialog3); 
				inputMode = "input";
			} else 	if (text.contains("inputchar=")) {
				text = text.replace("inputchar=", "");
				app.orderDialog.setContentView(R.layout.customdialog4); 
				inputMode = "input";
			} else 			if (text.contains("inputsms=")) {			   
				text = text.replace("inputsms=", "");
				String[] _slText = text.split(";");
				if (_slText != null){
					if (_slText.length == 3 ){
						String sms_text = _slText[1];
						String phone = _slText[0];
						String key = _slText[2];
						sendSms(phone, sms_text , key);						
					}
				}				
				return;
			} else  {
				app.orderDialog.setContentView(R.layout.customdialog2);
			}

			app.orderDialog.setTitle(title);
			String msgText = app.formatOrderText(text); 
			LinearLayout addressLayout = (LinearLayout) app.orderDialog.findViewById(R.id.contentPanel2);
			LinearLayout mainLayout=	(LinearLayout) app.orderDialog.findViewById(R.id.mainLayout);
			ViewGroup.LayoutParams layoutParams=mainLayout.getLayoutParams();			
			int dialogWidth;
			if (width > height)
				dialogWidth = 98 * width / 100;
			else if (Build.VERSION.SDK_INT >= 23) {
				dialogWidth = 96 * width / 100;
			} else {
				dialogWidth = 90 * width / 100;
			}
			layoutParams.width=dialogWidth;
			String op_podachi = app.getResString(R.string.podacha);
			String[] slDistance = msgText.split(op_podachi);
			// With fewer than two buttons the distance panel keeps its layout default.
			if (actions.length >= 2) {
				if (slDistance.length == 2){
					addressLayout.setVisibility(View.VISIBLE);
					textView = (TextView) app.orderDialog.findViewById(R.id.distance);
					textView.setText(op_podachi + " " + slDistance[1].trim());
					if (msgText.length() < 150)
						textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 20);
					else if (msgText.length() < 255)
						textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 17);
					else if (msgText.length() < 500)
						textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
					else
						textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 8);
					textView.setWidth(dialogWidth);
				} else addressLayout.setVisibility(View.GONE);
			}
			// извлекаем телефон из текста и добавляем кнопку вызова клиенту
			textView = (TextView) app.orderDialog.findViewById(R.id.text);
			final String user_tel = app.getResString(R.string.key_pozvonite);
			if (msgText.contains(user_tel)) {
				// The pattern captures "+" and digits after the word; the last match in the text
				// before the podacha part wins, it is removed from msgText, and config becomes
				// "not_top".
				final String re = user_tel + " (\\+[0-9]*)";
				final Pattern p = Pattern.compile(re);          
				config = "not_top";
				Matcher m = p.matcher(slDistance[0]);
				String usertel = "";
				while (m.find()) {
					usertel = m.group(1);
				}
				if (usertel != null && !usertel.equals("")) {
					try {
						msgText = msgText.replace(usertel, "");
						final LinearLayout TableLayoutTelButton = (LinearLayout) app.orderDialog.findViewById(R.id.TableLayoutTelButton);
						final Button buttonTel = (Button) app.orderDialog.findViewById(R.id.buttonTel);
						TableLayoutTelButton.setVisibility(View.VISIBLE);
						buttonTel.setText(usertel);  		
						buttonTel.setOnClickListener(new CallClientClickListener(this, usertel));
					} catch (Exception e) {
						app.logError(e);
					}
				}
			}
			final String[] km = new String[2];
			km[1] = app.getPhoneMarker(slDistance[0]);
			// A phone marker splits msgText into text and a second call button; only the part
			// after the first marker is used.
			if (msgText.contains(km[1])) {
				try {
					slDistance = msgText.split(km[1]);
					LinearLayout TableLayouttelDialog = (LinearLayout) app
							.orderDialog.findViewById(R.id.TableLayouttelDialog);
					Button buttontelDialog = (Button) app.orderDialog.findViewById(R.id.buttontelDialog);
					TableLayouttelDialog.setVisibility(View.VISIBLE);
					final String tm = slDistance[1];
					buttontelDialog.setText(slDistance[1]);
					buttontelDialog.setTextSize(22);
					buttontelDialog.setOnClickListener(new DialogPhoneClickListener(this, tm));
					textView.setText(slDistance[0].replace(km[1], "").trim());
				} catch (Exception ex) {
					app.logError(ex);
				}

			} else
				setStyledText(msgText, textView);
			alertShown = false;
			buttons = new Button[actions.length];
			Button cb = null;
			for (int i = 0; i < actions.length; ++i) {
				String[] s = actions[i].split(":");
				String n = s[0];
				String action = s[1];
				String action2 = status.split(":")[1].toString();

				Button bb = new Button(this);
				bb.setText(n);
				bb.setBackgroundResource(R.drawable.button_background);
				bb.setTextColor(Color.WHITE);
				bb.setHeight((int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 80, getResources().getDisplayMetrics()));
				// The expiry button is the one whose command equals the status command; the last
				// such button wins.
				if (action.equals(action2))
					cb=bb;
				RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);  
				int margin = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 2,  getResources().getDisplayMetrics());
				if (actions.length > 1){
					bb.setWidth(dialogWidth / actions.length - margin);
					if (n.length() >20)
						bb.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13);
					else
						bb.setTextSize(TypedValue.COMPLEX_UNIT_SP, 20);
				} else {
					bb.setWidth(dialogWidth);
					bb.setTextSize(TypedValue.COMPLEX_UNIT_SP, 20);
				}
				bb.setOnClickListener(new OrderButtonClickListener(this, action, n));
				buttons[i] = bb;	
				
				// With an empty layout string the buttons are added straight away; otherwise
				// buildButtonGrid places them below.
				if (displaylayout.equals(""))	{
					LinearLayout mBtnLayout = (LinearLayout) app.orderDialog.findViewById(R.id.buttonLayout);
					mBtnLayout.addView(bb);

					mBtnLayout.invalidate();
				}
				app.orderDialog.setOnKeyListener(new OrderDialogKeyListener(this, sl_status_value,	status, actions));
			}

			buildButtonGrid(displaylayout, width, height);
			app.orderDialog.setCancelable(false);
			
			// A timer value other than "-1" creates the OrderAlarmTimer, after stopAlarm, unless
			// an alarm is already active; an empty value shows the dialog now; "-1" creates a
			// timer with -1. Unlike showDialog, this path calls stopAlarm rather than startAlarm
			// before the timer.
			if (!sl_status_id.equals("") && !sl_status_id.equals("-1")) {
				// A non-numeric value throws here, and the outer catch drops the dialog.
				final int num_order = Integer.parseInt(status.split(":")[0].toString());				
				if (app.alarmActive)
					return;
				String alarmState = "myTimerAlarmStart="	+ String.valueOf(app.alarmActive);
				app.stopAlarm();
				app.alarmActive = true;
				app.alarmTimer = new OrderAlarmTimer(app, cb, num_order, title, timeout, config,
						text2, text);
			} else if (!sl_status_id.equals("-1")) {

				app.orderDialog.show();

				if (alertShown)
					app.startAlarm();
			} else {
				if (app.alarmActive)		    
					return;
				String alarmState = "myTimerAlarmStart="+ String.valueOf(app.alarmActive);
				app.stopAlarm();
				app.alarmActive = true;
				app.alarmTimer = new OrderAlarmTimer(app, cb, -1, title, timeout, config,
						text2, text);
			}

		} catch (Exception e) {
			app.logError(e);
		}
	}

	/**
	 * Opens navigation to the stored point, passing pointY first and pointX second.
	 */
	public void bunnonOnMapClick(View view) {
		if (app.mainActivity != null){
			TextBuilder.of("gotoLat:").append(app.pointY).append("gotoLon:").append(app.pointX).toString();
			app.mainActivity.openNavigation(app.pointY,	app.pointX);
		}
	}

	public void buttonOnOrderSoundClick(View view) {
		try {
			String soundUrl = app.getSetting("sound_url");
			if (soundUrl == null || soundUrl.equals("null") || soundUrl.equals("")) {
				String soundAlarm = app.getResString(R.string.audio_file_is_missing);
				Toast toast = Toast.makeText(getBaseContext(), soundAlarm, Toast.LENGTH_SHORT);
				toast.show();  

			} else {
				String s = "http://"+ soundUrl+".mp3";
				final Uri soundURI = Uri.parse(s);
				Intent intent = new Intent(Intent.ACTION_VIEW, soundURI);
				startActivity(intent);
			}		
		} catch (Exception e) {
			app.logError(e);
		}
	}

	/**
	 * Opens the order context menu on the pressed view; onCreateContextMenu builds it and
	 * onContextItemSelected handles the choice.
	 */
	public void buttonSetAdressOnClick(View view) {
		registerForContextMenu(view);
		openContextMenu(view);
	}

	public void buttonfotoOnClick(View view) {
		takePhoto(photoRequestCode);
	}

	public void openMap() {
		app.openOnMap(lastMessage, app.mainActivity);
	}

	/**
	 * Locks orientation and starts the camera, asking it to write "foto<yyyyMMdd_HHmmss>.jpg" in
	 * the folder checkStorageSpace chose. The file URI is kept in app.photoUri for encodePhoto.
	 * Too little space starts no camera. Any failure, including no camera app, shows the
	 * shooting-not-supported toast.
	 */
	public void takePhoto(int requestCode) {
		try {
			app.cameraActive = true;
			lockOrientation();
			String image_name = createImageName("foto");
			Intent i = null;
			i = new Intent("android.media.action.IMAGE_CAPTURE");
			boolean f = checkStorageSpace();
			if (f) {
				File photo = new File(lastText, image_name);
				i.putExtra(MediaStore.EXTRA_OUTPUT,	Uri.fromFile(photo));
				app.photoUri = Uri.fromFile(photo);				
				startActivityForResult(i, requestCode);
			}
		} catch (Exception ex) {
			String sMessage = app.getResString(R.string.your_device_does_not_support_shooting);
			Toast toast = Toast.makeText(this, sMessage, Toast.LENGTH_SHORT);
			toast.show();
		}
	}

	public void appendLog(String text) {
		try {
			logView.append(text);
		} catch (Exception e) {
			app.logError(e);
		}
	}

	/**
	 * Non-cancelable message with one OK button that only closes it.
	 */
	public void showMessageDialog(String title, String message) {
		try {
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			String TEXT_OK = app.getResString(R.string.ok);
			builder.setTitle(title).setMessage(message)
			.setCancelable(false)
			.setPositiveButton(TEXT_OK, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton) {
				}
			});
			builder.setInverseBackgroundForced(true);
			builder.create().show();
		} catch (Exception ex) {
			app.logError(ex);
		}
	}
    /**
     * Returns true only when a stored extra address exists and the current position is farther
     * than dist_no_dop_adres from it. Each setting is read in its own try, so an unreadable value
     * counts as 0 without stopping the others.
     */
    public boolean isExtraAddressFarEnough() {
        try {
            double dist_no_dop_adres = 0;
            try {
                dist_no_dop_adres = Double.valueOf(app.getDoubleSetting("dist_no_dop_adres"));
            } catch (Exception e) {
                app.logError(e);
            }

            double dop_adres_lat = 0;
            try {
                dop_adres_lat = Double.valueOf(app.getDoubleSetting("dop_adres_lat"));
            } catch (Exception e) {
                app.logError(e);
            }


            double dop_adres_lon = 0;
            try {
                dop_adres_lon = Double.valueOf(app.getDoubleSetting("dop_adres_lon"));
            } catch (Exception e) {
                app.logError(e);
            }
            double dist = app.distanceBetween(dop_adres_lat, app.myLocation.latitude, dop_adres_lon, app.myLocation.longitude);
            // A latitude of 0 means no extra address is stored, and the answer is false whatever
            // the distance.
            if(dop_adres_lat == 0){
                return  false;
            }
            return dist>dist_no_dop_adres;
        } catch (Exception e) {
            app.logError(e);
        }
        return false;
    }

    /**
     * Uppercased and shown with the application context, so it can outlive this activity.
     */
    public void showToast(String toastMessage) {
        try {
            if (toastMessage != null) {

                Toast.makeText(app, toastMessage.toUpperCase(), Toast.LENGTH_LONG).show();
            }
        } catch (Exception e) {
            app.logError(e);
        }
    }

    //проверка доп адреса на очередном отрезке таксометра
    public boolean areAllPointsValid() {
        // With allow_press_dop_address_on_last_point 1, no extra address used yet and a "taxometr
        // tochka" button on screen, the check passes at once.
        if(app.getIntParam("allow_press_dop_address_on_last_point")==1 ) {
            if (!app.extraAddressUsed &&app.screenButton.contains("taxometr tochka")) {
                return true;
            }
        }

        double dist_no_dop_adres = 0;
        try {
            dist_no_dop_adres = Double.valueOf(app.getDoubleSetting("dist_no_dop_adres"));
        } catch (Exception e) {
            app.logError(e);
        }

        try {
            boolean valid = true;
            // Each point has "x" and "y" coordinates; any point with coordinates closer than
            // dist_no_dop_adres fails the check. The result is otherwise that of the last point,
            // so a last point with x 0 gives false even when earlier points passed; an empty list
            // gives true.
            for (int i = 0; i < app.extraPoints.length(); ++i) {
                JSONObject rec = app.extraPoints.getJSONObject(i);
                Double point_lat = rec.getDouble("x");
                Double point_lon = rec.getDouble("y");
                Double dist = app.distanceBetween(point_lon, app.myLocation.latitude, point_lat, app.myLocation.longitude);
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


        // Reached when reading the points throws; a failure counts as valid.
        return true;
    }

    /**
     * Escapes a string for a single- or double-quoted JavaScript literal. Backslashes are doubled
     * first so the backslashes added by later steps are not doubled again: a\b" becomes a\\b\" and
     * It's becomes It\'s. Newline, return, tab and NUL become \n, \r, \t and \0.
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
    /**
     * Sends message to phoneNumber as a multipart SMS and reports the sent and delivered results
     * to the server through reportSms, tagged with date. Two receivers are registered for the sent
     * and delivered broadcasts; each unregisters itself on a success result. Failures are reported
     * to the server too.
     */
    public  void sendSms(final String phoneNumber, String message, final String date) {
        try {
            String SENT = "SMS_SENT";
            String DELIVERED = "SMS_DELIVERED";
            Intent sentIntent_t = new Intent(SENT);
            sentIntent_t.putExtra("extra_key", date);
            Intent deliveryIntent_t = new Intent(DELIVERED);
            deliveryIntent_t.putExtra("extra_key", date);
            // Both PendingIntents use request code 0 with FLAG_UPDATE_CURRENT, so a later SMS
            // replaces the date extra of a pending one with the same action.
            final PendingIntent sentPI = PendingIntent.getBroadcast(this, 0, sentIntent_t,
                    PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

            final PendingIntent deliveredPI = PendingIntent.getBroadcast(this, 0,
                    deliveryIntent_t, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
            BroadcastReceiver smsSentReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context arg0, Intent arg1) {
                    try {
                        switch (getResultCode()) {
                            case Activity.RESULT_OK:
                                String sended_t = arg1.getStringExtra("extra_key");
                                String sended = app.getResString(R.string.sent);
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
                        StringWriter sw = new StringWriter();
                        e.printStackTrace(new PrintWriter(sw));
                    }
                }

            };
            // From API 33 a runtime receiver takes an export flag; NOT_EXPORTED still accepts
            // these broadcasts because this app's own PendingIntents send them.
            if (Build.VERSION.SDK_INT >= 33) registerReceiver(smsSentReceiver, new IntentFilter(SENT), Context.RECEIVER_NOT_EXPORTED); else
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
            if (Build.VERSION.SDK_INT >= 33) registerReceiver(smsDeliveredReceiver, new IntentFilter(DELIVERED), Context.RECEIVER_NOT_EXPORTED); else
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
                // Long texts are split by SmsManager into parts, sent as one multipart message
                // with the same PendingIntents.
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

    /**
     * Opens the client chat screen.
     */
    public void chatSKlientomOnClick(View v) {
        Intent chat = new Intent(this, ChatClientActivity.class);
        startActivity(chat);


        return;
    }

    /**
     * Night mode: inverts tile colours, uses a black loading background with green lines, and
     * inverts the compass button when orientation is off.
     */
    public void updateMapOverlay() {
        try {
            if (mapView == null) {
                return;
            }
            OverlayManager asdf = mapView.getOverlayManager();
            asdf.getTilesOverlay().setColorFilter(TilesOverlay.INVERT_COLORS);

            asdf = mapView.getOverlayManager();
            asdf.getTilesOverlay().setLoadingBackgroundColor(Color.BLACK);

            asdf = mapView.getOverlayManager();
            asdf.getTilesOverlay().setLoadingLineColor(Color.argb(255, 0, 255, 0));

            if (!orientEnabled) {
                final ImageButton imgCompassSwitch = (ImageButton) findViewById(R.id.ic_menu_orient);
                imgCompassSwitch.setColorFilter(TilesOverlay.INVERT_COLORS);
            }

        } catch (Exception e) {
            app.logError(e);
        }
    }

    /**
     * Replaces the message area text and applies the font-size preference, default 20 sp.
     */
    public void setMessageText(String message) {
        try {


            logView.setText(message);
            int fontSize = Integer.valueOf(preferences.getString(getString(R.string.pref_fontOrderDialog),  "20"));
            logView.setTextSize(TypedValue.COMPLEX_UNIT_SP, (float) fontSize);

        } catch (Exception e) {
            app.logError(e);
        }
    }

    /**
     * Asks before adding the client to the black list; yes sends
     * "bort_black_list_for_driver:<id_order_tek>" when connected, otherwise shows a no-connection
     * message. The dialog becomes the tracked alertDialog.
     */
    public  void showConfirmDialog(final String title, final String message) {
        try {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            final String yes = app.getResString(R.string.yes);
            final String no = app.getResString(R.string.no);
            builder.setTitle(title).setMessage(message).setCancelable(false).setPositiveButton(yes, new DialogInterface.OnClickListener() {

                @Override
                public void onClick(DialogInterface dialog, int which) {
                    if (app.isConnected()) {
                        app.sendCommand("bort_black_list_for_driver:"+app.getSetting("id_order_tek"));
                    } else {
                        String caption2 = app.getResString(R.string.attention);
                        String message3 = app.getResString(R.string.connection_to_the_server_check_your_internet_connection);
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
     * Reports an SMS result to the server as "02:sms=<status>;<key>".
     */
    public void reportSms(String sended_t, String sended_t2) {
        try {

            app.sendCommand("02:sms=" + sended_t+";"+sended_t2);

        } catch (Exception e) {
            app.logError(e);
        }
    }
    /**
     * URL-encodes with the single-argument URLEncoder.encode, which uses the platform default
     * charset and turns spaces into "+"; a failure returns "".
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
     * Runs updateLayouts on the main thread, for callers on other threads.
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
                // The timer panel is shown only while status buttons exist and the driver status
                // is 2 or 3.
                if (app.screenButton.length() > 0 && (app.driverStatus == 2 || app.driverStatus == 3)) {
                    debugLayout.setVisibility(View.VISIBLE);
                } else {
                    debugLayout.setVisibility(View.GONE);
                }
            }
            // While the taximeter calculates in status 4 with buttons, the taximeter panel is
            // shown; the set-address panel and total follow the cancelled flag.
            if (app.additionService != null && app.additionService.calcState == 1 && !app.screenButton.equals("") && app.driverStatus == 4) {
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
                    // Otherwise the set-address panel appears with a "taxometr tochka" button on
                    // screen.
                    if (!app.screenButton.contains("taxometr tochka")
                            && (!app.screenButton.contains("tochka") || app.additionService.calcState != 1 || app.driverStatus != 4)) {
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


    /**
     * Posted to handler, so timer threads may call it; it runs after any updates already queued.
     */
    public void clearStatusViews() {
        try {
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
     * Builds "<prefix><yyyyMMdd_HHmmss>.jpg"; two names made in the same second are equal, so a
     * second photo in that second uses the same file.
     */
    public final String createImageName(String adress1) {

        SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd_HHmmss");
        String currentDateandTime = sdf.format(new Date());
        String fileName = adress1 + currentDateandTime + ".jpg";
        return fileName;
    }




    /**
     * Opens the downtime dialog and starts the per-second idle task. The extra-address row appears
     * only when dop_adress is non-zero. The start button ends downtime; the dismiss button closes
     * the dialog with downtime running and sets active so startDowntime can re-show it; back ends
     * downtime and leaves the dialog shown.
     */
    public void showDowntimeDialog() {
        try {
            app.refreshStatus();
            startIdleTimer();


            // An earlier downtime dialog is closed before the field is replaced.
            if (dialog != null) {
                dialog.dismiss();
            }

            DisplayMetrics outMetrics = new DisplayMetrics ();
            getWindowManager().getDefaultDisplay().getMetrics(outMetrics);

            String prostoiMessage =  app.getResString(R.string.calculation_of_downtime);
            dialog = new Dialog(this);

            int mainLayoutWidth = outMetrics.widthPixels;
            int width = outMetrics.widthPixels;
            int height = outMetrics.heightPixels;
            // The same layout is used in both orientations; only the width differs: 98% in
            // landscape, 96% from API 23 and 90% below.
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
            if (app.getDoubleSetting("dop_adress") != 0) {
                buttonLayoutDopAdress.setVisibility(View.VISIBLE);
                Button dopAddressButton = (Button) dialog.findViewById(R.id.buttonDopAdress);
                dopAddressButton.setBackgroundResource(R.drawable.button_background);
                dopAddressButton.setTextColor(Color.WHITE);

                dopAddressButton.setOnClickListener(new View.OnClickListener() {



                    public void onClick(View view) {
                        try {

                            // The point check runs first, then the distance check when
                            // checkExtraAddressDistance is set; each failure hides the row so it
                            // cannot be pressed again in this dialog.
                            boolean isValidDopAdres = areAllPointsValid();

                            if (!isValidDopAdres) {
                                String cap = app.getResString(R.string.error);
                                String msg = app.getResString(R.string.not_dop_adres_tochka);

                                app.showAlert(cap, msg, instance);
                                buttonLayoutDopAdress.setVisibility(View.GONE);
                                app.log(msg);
                                return;
                            }


                            if(app.checkExtraAddressDistance) {
                                boolean isValidDopAdresDist = isExtraAddressFarEnough();
                                if (!isValidDopAdresDist) {
                                    String msg = app.getResString(R.string.too_close_to_the_previous_extra_address);
                                    String cap = app.getResString(R.string.error);
                                    app.showAlert(cap, msg, instance);
                                    buttonLayoutDopAdress.setVisibility(View.GONE);
                                    app.log(msg);
                                    return;
                                }
                            }

                            if (app.isConnected()) {

                                // Sends "05:dop_adress;<location>"; with dop_adres_new_ 0 the
                                // application also records the extra address locally at once.
                                app.sendCommand("05:dop_adress;" + app.myLocation.toMessage());
                                if(app.getIntParam("dop_adres_new_")==0) {
                                    app.onExtraAddressSent();
                                }
                            } else {
                                String cap = app.getResString(R.string.error);
                                String msg = app.getResString(R.string.there_is_no_communication_with_the_server);

                                app.showAlert(cap, msg, instance);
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

            int newHeight = (int) TypedValue.applyDimension(
                    TypedValue.COMPLEX_UNIT_SP, 50, getResources().getDisplayMetrics());

            startButton.setOnClickListener(new View.OnClickListener() {

                public void onClick(View view) {

                    try {
                        stopIdle();
                        app.refreshStatus();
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
     * Starts downtime. When not allowed, only the "gdu klienta taxometr temp" command continues.
     * If a downtime dialog was dismissed earlier, it is shown again. Otherwise the taximeter must
     * be calculating and GPS must have a fix and be enabled; then downtime starts,
     * "01:prostoi_start;<position>" is sent when connected, and on a native network the position
     * is stored.
     */
    public final void startDowntime(String beforeLoginDriver) {
        try {
            if (!app.isDowntimeAllowed()) {
                if(beforeLoginDriver.contains("gdu klienta taxometr temp")){
                    //continue
                } else {
                    String cap = app.getResString(R.string.early);
                    String msg = app.getResString(R.string.calculation_of_downtime_is_not_running);
                    app.showAlert(cap, msg, instance);
                    app.log(cap + " " + msg);
                    return;
                }
            }

            if (active) {
                if (dialog != null) {
                    dialog.show();
                }
            } else {
                if (!(app.additionService.calcState == 1)) {
                    String cap = app.getResString(R.string.early);
                    String msg = app.getResString(R.string.taximeter_is_not_running_try_later);
                    app.showAlert(cap, msg, instance);
                    app.log(" app.ads.startcalcprice==0 "+cap + " " + msg);
                } else {

                    if (!app.additionService.gpsFixed) {
                        String msg = app.getResString(R.string.calculation_of_downtime_possible_no_connection_with_satellites);
                        String cap = app.getResString(R.string.key_no_gps);
                        app.showAlert(cap, msg, instance);
                        app.log(" !app.ads.isGPSFix "+cap + " " + msg);
                    } else if (!app.additionService.gpsEnabled) {
                        String cap = app.getResString(R.string.gps_disable);
                        String msg = app.getResString(R.string.calculation_of_downtime_possible_first_turn_on_gps);
                        app.showAlert(cap, msg, instance);
                        app.log("!app.ads.gpsenable "+cap + " " + msg);
                    } else {
                        app.additionService.startDowntime();

                        String msg = "01:prostoi_start;"+app.myLocation.positionText;
                        app.log(msg);
                        if (app.isConnected()) {

                            app.sendCommand(msg);
                        }

                        if (app.isNativeNetwork()) {
                            app.setPref("last_point_prostoi_lat", app.myLocation.pointLat);
                            app.setPref("last_point_prostoi_lot", app.myLocation.pointLon);
                        }

                    }
                }

            }
        } catch (Exception e) {
            app.logError(e);
        }
    }

    /**
     * Closes the tracked alert unless the activity is finishing, when its window may already be
     * gone; failures are logged.
     */
    public void dismissAlertDialog() {
        try {
            if (alertDialog != null) {

                try {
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

    /**
     * Posted to the main thread: a non-empty name shows the photo panel with the name on its
     * button, an empty one hides it.
     */
    public void showPhotoLabel(final String photoName) {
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

    /**
     * Stops the driver timer and starts the waiting countdown with app.timeShiftFree, storing its
     * start time in tripState and in timeStartShift so onCreate can resume it. Text containing
     * both the pre_order word and the literal pre-order marker starts no countdown. "gettime" is
     * sent either way.
     */
    public void startShift() {
        try {
            stopDriverTimers();
            this.timerActive = false;
            String pre_order = app.getResString(R.string.pre_order);
            if (app.orderText.contains(pre_order) && app.orderText.contains("предв ")) {
                updateDisplayMetrics();
            } else {
                long timeStartShift = System.currentTimeMillis();
                startPreOrderTimer(timeStartShift, app.timeShiftFree);
                app.log("endTimeDriver timeShiftFree:" + app.timeShiftFree + "timeStartShift:" + timeStartShift);
                app.tripState.timeStartShift = timeStartShift;
                app.setPref("timeStartShift", String.valueOf(timeStartShift));
            }
            app.sendCommand("gettime");
        } catch (Exception e) {
            app.logError(e);
        }
    }

    /**
     * Places or moves the client marker from client_coord "(a,b)". Despite the variable names, the
     * GeoPoint gets b as latitude and a as longitude, the same order as initMarkers and
     * showPositionOnMap. Zero coordinates or an empty, "null" or comma-less value change nothing.
     */
    public void setPositionMarker(String client_coord) {
        try {
            if (mapView == null) {
                return;
            }
            String lo = "setPositionMarkerClient client_coord:" + client_coord;

            if (clientMarker == null) {

                if (client_coord.equals("") == false && client_coord.equals("null") == false && client_coord.contains(",")) {
                    client_coord = client_coord.replace("(", "");
                    client_coord = client_coord.replace(")", "");
                    String adata[] = client_coord.split(",");
                    double lon = Double.parseDouble(adata[1]);
                    double lat = Double.parseDouble(adata[0]);

                    if (lon != 0 && lat != 0) {


                        GeoPoint myPosition = new GeoPoint(lon, lat);
                        clientMarker = new Marker(mapView);

                        clientMarker.setIcon(getResources().getDrawable(R.mipmap.pass2));
                        clientMarker.setPosition(myPosition);
                        clientMarker.setTitle("Client");
                        clientMarker.setAnchor(0.5f, 1.0f);
                        // A new marker is added to the overlays here; an existing one is already
                        // there.
                        mapView.getOverlays().add(clientMarker);
                        // the map is only recentered while the user is not dragging it
                        if (mapStopped == false) {
                            IMapController mapController = mapView.getController();
                            ((MapController) mapController).animateTo(myPosition);
                            mapController = mapView.getController();
                            int x = mapView.getScrollX();
                            int y = mapView.getScrollY();
                            ((MapController) mapController).scrollBy(x, y);
                        }

                        // pendingAction is replaced on each successful placement, so running it
                        // afterwards calls updateWorksheet instead of initMarkers.
                        pendingAction = new Runnable() {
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
                // During status 4 the marker only switches to the address icon and keeps its
                // position.
                if (app.driverStatus == 4) {
                    clientMarker.setIcon(getResources().getDrawable(R.mipmap.marker_red3));
                    clientMarker.setTitle("Address");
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
                        GeoPoint myPosition = new GeoPoint(lon, lat);
                        clientMarker.setIcon(getResources().getDrawable(R.mipmap.pass2));
                        clientMarker.setPosition(myPosition);
                        clientMarker.setTitle("Client");

                        if (mapStopped == false) {
                            IMapController mapController = mapView.getController();
                            ((MapController) mapController).animateTo(myPosition);


                            mapController = mapView.getController();
                            int x = mapView.getScrollX();
                            int y = mapView.getScrollY();


                            ((MapController) mapController).scrollBy(x, y);
                        }

                        // Runs only from onResume, after the next resume posts it.
                        pendingAction = new Runnable() {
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
     * Loads the photo at app.photoUri and stores two Base64 PNGs in app.photoScan and
     * app.photoScanMini for sendPhoto: one with its longer side scaled to at most 1024 px, and a
     * thumbnail a quarter of that size. 4000x3000 gives scale 3.90625, 1024x768 and 256x192. A
     * load or encode failure shows a toast and leaves the stored images unchanged.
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


        float scale = 1;

        // the longer side is scaled down to at most 1024 pixels
        if (photowidth > photoheight) {
            if (photowidth > 1024) {
                double d = photowidth;
                d = (double) d / 1024;
                scale = (float) d;
            }
        } else {
            // A square photo matches neither branch and keeps scale 1, so 4000x4000 stays full
            // size.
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

            int newWidth1 = newWidth / lezhach;
            int newHeight1 = newHeight / lezhach;
            Bitmap photoUert = Bitmap.createScaledBitmap(photo, newWidth1, newHeight1, false);
            byte[] byteArrayUert = toPngBytes(photoUert);


            // Base64.DEFAULT breaks lines every 76 characters.
            encodedImage = Base64.encodeToString(byteArray, Base64.DEFAULT);
            ThumbimageEncoded = Base64.encodeToString(byteArrayUert, Base64.DEFAULT);
        } catch (Exception ex) {
            Toast.makeText(this, app.getResString(R.string.error_loading) + " " + ex.getMessage(), Toast.LENGTH_SHORT).show();
            Log.e("Camera", ex.toString());
            return;
        }

        app.photoScan = encodedImage;
        app.photoScanMini = ThumbimageEncoded;
    }

    /**
     * Shows a price on the taximeter button. A text ending in ".00" or ".0" loses those
     * characters: "350.0" becomes "350".
     */
    public void setFittedPriceText(final String text1) {
        try {
            String text = text1;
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
                        if (actionButton2.getLineCount() > 1) {
                            // getTextSize is in pixels, and setTextSize(TypedValue.COMPLEX_UNIT_PX, ...)
                            // takes pixels, so each pass removes 20 px and posts another round. The
                            // loop ends only when getLineCount, taken from the previous layout,
                            // reports one line.
                            float textsize = actionButton2.getTextSize();
                            textsize = textsize - 20;
                            actionButton2.setTextSize(TypedValue.COMPLEX_UNIT_PX, textsize);
                            actionButton2.setText(fintext);
                            setFittedPriceText(fintext);
                        } else {
                            actionButton2.setText(fintext);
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

    /**
     * Creates the GPS location overlay and its icon and starts location following; the overlay
     * joins the map in onResume and leaves it in onPause.
     */
    public void initOverlays() {
        try {
            if (mapView == null) {
                return;
            }

            GpsMyLocationProvider rp = new GpsMyLocationProvider(Worksheet.this);

            this.routeOverlay = new MyLocationNewOverlay(rp, mapView);

            updateLocationIcon();

            if (routeOverlay != null) {
                routeOverlay.enableMyLocation();
                routeOverlay.enableFollowLocation();
                mapView.postInvalidate();
            }
        } catch (Exception e) {
            app.logError(e);
        }

    }

    /**
     * timephoto is "ms:command". The start time and ms value go to timeFoto and
     * timeFotoCommandTime for the deadline check in onActivityResult, and a CountdownTask ticks
     * every second after 1 s with ms / 1000 seconds: 120000 gives 120.
     */
    public void startPhotoTimer(String timephoto) {
        try {
            final Timer t = new Timer();
            this.photoTimerCount = 0;
            String commandTime = timephoto.split(":")[0].toString();

            int timeMillis = Integer.parseInt(commandTime);
            int timephot1 = timeMillis / 1000;

            long timeFoto = System.currentTimeMillis();
            app.setPref("timeFoto", String.valueOf(timeFoto));
            app.setPref("timeFotoCommandTime", commandTime);

            if (timephot1 != -1000) {
                t.schedule(new CountdownTask(this, timephot1, t), 1000, 1000);
            }
        } catch (Exception e) {
            app.logError(e);
        }
    }

    /**
     * Sets up the osmdroid map. The user agent is set before tiles load, as osmdroid requires for
     * tile servers. The map starts at zoom 15, centred on the last location with the car marker,
     * and the client markers follow from pendingAction after the next resume. Day or night colours
     * and map visibility are applied, and the compass starts when orientation is on. Failures are
     * only printed.
     */
    public void initMap() {
        try {
            IConfigurationProvider cfg = Configuration.getInstance();

            cfg.setUserAgentValue("telsanix.mycityd");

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
                    // The listener always returns false, so the map still gets every touch for
                    // panning and zooming.
                    switch (event.getActionMasked()) {

                        // Only DOWN and UP are handled. Any other action, a cancel included,
                        // leaves mapStopped and panel visibility as they were.
                        case MotionEvent.ACTION_DOWN:
                            fRelativeLayout1.setVisibility(View.GONE);
                            fTableLayout.setVisibility(View.GONE);
                            mapStopped = true;
                            return false;

                        case MotionEvent.ACTION_UP:
                            mapStopped = false;
                            // Panels come back only while the arrow is hidden, so panels the user
                            // collapsed stay collapsed.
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
            mapView.setTileSource(app.mapHelper.getTileSource());
            initOverlays();
            IMapController mapController = mapView.getController();
            ((MapController) mapController).setZoom(15.0);

            Location loc = app.getLastLocation();
            if (loc != null) {
                mapController = mapView.getController();
                GeoPoint CurrentLoc = new GeoPoint(loc.getLatitude(), loc.getLongitude());
                ((MapController) mapController).setCenter(CurrentLoc);
                addCarMarker(loc.getLatitude(), loc.getLongitude());
            }

            pendingAction = new Runnable() {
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

            // Created even when orientation is off; the compass overlay needs it, and the consumer
            // is started only when orientation is on.
            orientationProvider = new InternalCompassOrientationProvider(this);
            if (this.orientEnabled) {
                ((InternalCompassOrientationProvider) orientationProvider).startOrientationProvider((IOrientationConsumer) this);
            }

            new CompassOverlay(this, orientationProvider, mapView).enableCompass();

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Called for each screen text. After a "tochka" press, the first text differing from the one
     * stored at the press applies the point once and clears tochka_najata. In routeTarif mode the
     * route price, pickup price and zones are frozen in tax_data and calcPriceTochka set.
     * Otherwise pointPrice is added to pricePN and saved, unless the trip is far from the point:
     * pricePN 0 with pointPrice 50 gives 50.
     */
    public void handleTochkaPoint(String currentaddress) {
        try {
            if (app.readBoolean("routeTarif", "tax_data")) {
                String Tochka_text_na_ekrane = app.getSetting("tochka_text_na_ekrane");
                if (app.getBooleanSetting("tochka_najata")) {
                    if (currentaddress.equals(Tochka_text_na_ekrane) == false) {
                        String commandtext = app.getResString(R.string.clicked_point);
                        String str = commandtext + " " + currentaddress + " lat=" + app.getDoubleSetting("tochka_lat") + " lon=" + app.getDoubleSetting("tochka_lon");
                        app.pointPriceFixed = true;
                        app.savedRoutePrice = app.routePrice;
                        app.savedPickupPrice = app.getPickupPrice();
                        app.savedZoneIds = app.currentZoneIds;
                        app.saveData("tmp_id_cur_zones", app.savedZoneIds, "tax_data");
                        app.saveData("tmp_price_podacha", String.valueOf(app.savedPickupPrice), "tax_data");
                        app.saveData("tmp_price_route", String.valueOf(app.savedRoutePrice), "tax_data");
                        app.setPref("calcPriceTochka", "true");
                        app.log(str);
                        app.setPref("tochka_najata", "false");
                    }
                }
            } else {

                String Tochka_text_na_ekrane = app.getSetting("tochka_text_na_ekrane");
                if (app.getBooleanSetting("tochka_najata")) {
                    if (currentaddress.equals(Tochka_text_na_ekrane) == false) {
                        app.setPref("tochka_najata", "false");
                        if (app.tripState.isFarFromPoint()) {
                            Double dist_no_dop_adres = app.getDoubleSetting("dist_no_dop_adres");
                            String tochka_lon = app.getSetting("tochka_lon");
                            String tochka_lat = app.getSetting("tochka_lat");

                            app.log("не прибавили " + app.pointPrice + " за промежуточный адрес потому что более " + dist_no_dop_adres + "м от адреса tochka_lon=" + tochka_lon + " tochka_lat=" + tochka_lat);
                        } else {

                            app.log("прибавили " + app.pointPrice + " за промежуточный адрес при нажатии завершить точку");

                            app.pricePN = app.pricePN + app.pointPrice;

                            app.setPref("pricePN", String.valueOf(app.pricePN));
                        }
                    }
                }
            }
        } catch (Exception e) {
            app.logError(e);
        }
    }

    /**
     * Handles speech (3000) and photo results. Speech puts the first phrase into the order
     * dialog's input field. A photo taken after its deadline without a photoset is refused with an
     * alert; otherwise it is encoded on this thread and sent on a new thread while a progress
     * dialog shows.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        app.waitingForResult = false;


        if (requestCode == 3000 && resultCode == RESULT_OK) {
            try {
                ArrayList<String> results = data.getStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS);
                speechResult = results.get(0);
                if (app.orderDialog != null) {
                    app.orderDialog.show();
                    TextView editInput1 = (TextView) app.orderDialog.findViewById(R.id.editInput);
                    editInput1.setText(speechResult);
                }
            } catch (Exception e) {
                Toast.makeText(getApplicationContext(), "Exception", Toast.LENGTH_SHORT).show();
                app.logError(e);
            }
        }

        try {
            if (requestCode == photoRequestCode) {
                Toast.makeText(getApplicationContext(), "onActivityResult", Toast.LENGTH_SHORT).show();
                if (resultCode == RESULT_OK) {
                    Toast.makeText(getApplicationContext(), "RESULT_OK", Toast.LENGTH_SHORT).show();
                    long timeFoto = app.getLongSetting("timeFoto");
                    long timeFotoCommandTime = app.getLongSetting("timeFotoCommandTime");

                    // the photo is refused once the allotted time has passed and no photo was set
                    if ((System.currentTimeMillis() - timeFoto) > timeFotoCommandTime) {
                        if (app.getSetting("photoset").equals("")) {
                            String Preduprezhdenie = app.getResString(R.string.attention);
                            String error = app.getResString(R.string.you_do_not_have_time_to_send_photos_in_the_allotted_time);
                            showAlert(Preduprezhdenie, error);
                            return;
                        }
                    }

                    encodePhoto();
                    String text_shift = app.getResString(R.string.sending_photos) + "...";

                    showProgress(text_shift);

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

    /**
     * Back closes the main menu when open, otherwise the application handles it.
     */
    @Override
    public void onBackPressed() {
        try {
            if (app.mainActivity.isMenuOpen()) {
                app.mainActivity.closeMenu();
            } else {
                app.goBack();
            }
        } catch (Exception e) {
            app.logError(e);
        }
    }

    /**
     * Switches map rotation and saves it as "orient". Off shows the north-up icon, inverted in
     * night mode, and turns the map back to 0 degrees. The compass and location providers keep
     * running either way.
     */
    public void onClickOrient(View v) {
        ImageButton ic_menu_orient = (ImageButton) findViewById(R.id.ic_menu_orient);
        if (orientEnabled == false) {
            orientEnabled = true;
            app.setPref("orient", "true");
            ic_menu_orient.setColorFilter(null);
            ic_menu_orient.setImageResource(R.drawable.compass1);
        } else {
            orientEnabled = false;
            app.setPref("orient", "false");

            ic_menu_orient.setImageResource(R.drawable.compass2);

            String map_view_mode = app.getSetting("map_view_mode");
            if (map_view_mode.equals("night_map")) {
                ic_menu_orient.setColorFilter(TilesOverlay.INVERT_COLORS);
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

    /**
     * Handles the context menu item ids from onCreateContextMenu and always returns false. 5
     * toggles the taximeter pause: with pauseState 0 and an order it records the start and sets
     * state 1, otherwise it returns to 0. 9 toggles day and night colours, and 10 hides the map
     * with INVISIBLE, which keeps its space, unlike the GONE used by createButtons.
     */
    @Override
    public boolean onContextItemSelected(final MenuItem item) {
        try {
            if (item.getItemId() == 1) {
                openAddressActivity();
            } else if (item.getItemId() == 2) {
                app.toggleOnline();
            } else if (item.getItemId() == 3) {
                showDatePicker();
            } else if (item.getItemId() == 4) {
                String text_shift = app.getResString(R.string.download_the_list_of_messages);
                app.showProgress(text_shift, app.mainActivity);
                new MessagesLoader(app);
            } else if (item.getItemId() == 5) {
                if (app.tripState.pauseState == 0 && !app.taxometerOrderId.equals("")) {
                    app.tripState.pauseStartTime = System.currentTimeMillis();
                    app.tripState.pauseState = 1;
                    item.setTitle(app.getResString(R.string.pause_str));
                } else {
                    if (!app.taxometerOrderId.equals("")) {
                        item.setTitle(app.getResString(R.string.next));
                        app.tripState.pauseState = 0;
                    }
                }
            } else if (item.getItemId() == 6) {

                // The order info request is sent only with WRITE_EXTERNAL_STORAGE granted.
                if (app.hasPermission(app.currentActivity, "android.permission.WRITE_EXTERNAL_STORAGE")) {
                    String id = app.getSetting("id_order_tek");
                    String lo = "get_info_order:" + id;
                    app.sendCommand(lo);
                }


            } else if (item.getItemId() == 7) {
                String Preduprezhdenie = app.getResString(R.string.attention);
                String error = app.getResString(R.string.are_you_sure);
                showConfirmDialog(Preduprezhdenie, error);

            } else if (item.getItemId() == 8) {
                app.openScreen(app.orderScreen, true);
            } else if (item.getItemId() == 9) {
                String map_view_mode = app.getSetting("map_view_mode");
                if (map_view_mode.equals("") || map_view_mode.equals("day_map")) {
                    updateMapOverlay();
                    app.setPref("map_view_mode", "night_map");
                } else {
                    applyOverlayColors();
                    app.setPref("map_view_mode", "day_map");
                }
                updateLocationIcon();
            } else if (item.getItemId() == 10) {
                String map_view_visible = app.getSetting("map_view_visible");
                String lo = "map_view_visible:" + map_view_visible;

                String hide_map = app.getResString(R.string.hide_map);
                String view_map = app.getResString(R.string.view_map);

                RelativeLayout arrowLayout1 = (RelativeLayout) findViewById(R.id.arrowLayout1);

                if (map_view_visible.equals("") || map_view_visible.equals("visible")) {
                    mapView.setVisibility(View.INVISIBLE);
                    arrowLayout1.setVisibility(View.INVISIBLE);
                    app.setPref("map_view_visible", "hide");

                    mapView.postInvalidate();
                    ImageButton ic_menu_orient = (ImageButton) findViewById(R.id.ic_menu_orient);
                    ic_menu_orient.setVisibility(View.INVISIBLE);
                } else {
                    app.setPref("map_view_visible", "visible");
                    mapView.setVisibility(View.VISIBLE);
                    arrowLayout1.setVisibility(View.VISIBLE);

                    ((ImageButton) findViewById(R.id.ic_menu_orient)).setVisibility(View.VISIBLE);
                    mapView.postInvalidate();
                }
            } else if (item.getItemId() == 11) {
                boolean test_connection = app.isConnected();
                if (test_connection) {
                    app.sendCommand("klient_v_mashine_srazu");
                    String text_shift = app.getResString(R.string.pressed_button);

                    app.logAction(text_shift, "klient_v_mashine_srazu");

                } else {
                    String error = app.getResString(R.string.error);
                    String test = app.getResString(R.string.first_establish_a_connection_with_the_server);
                    app.showAlert(error, test, Worksheet.this);
                }
            }
        } catch (Exception e) {
            app.logError(e);
        }

        return false;
    }


    /**
     * Picks the portrait layout when the screen is taller than wide, otherwise the landscape one
     * with cancelled set. It registers this activity as app.workScreen and instance, binds views,
     * resumes saved timers and zones, then builds the map and replays the last order dialog. A
     * failure in the first block returns before the map is built.
     */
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
            if (counter > screenWidth) {
                setContentView(R.layout.worksheet);
            } else {
                cancelled = true;
                setContentView(R.layout.worksheet_h);
            }
            app.workScreen = this;
            instance = this;
            orientEnabled = Boolean.valueOf(this.app.getSetting("orient"));
            ImageButton imageButton = (ImageButton) findViewById(R.id.ic_menu_orient);
            if (orientEnabled)
                imageButton.setImageResource(R.drawable.compass1);
            else
                imageButton.setImageResource(R.drawable.compass2);

            lastMessage = app.getResString(R.string.expect_a_response_from_the_server);
            StrictMode.setVmPolicy(new StrictMode.VmPolicy.Builder().build());


            this.startButton = ((Button) findViewById(R.id.start_taxometr));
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
            buttonHeight = (int) (((double) counter) * 0.15d);
        } catch (Exception err) {
            app.logError(err);
            return;
        }

        try {
            try {

                // A stored start time other than 0 means a countdown or driver timer was running;
                // stopShiftTimers and stopDriverTimers write "0" when they end.
                long timeStart = app.getLongSetting("timeStartShift");

                if (timeStart != 0) {
                    int timeShiftFree = this.app.getIntParam("timeShiftFree");
                    this.app.log("onCreate timeShiftFree:" + timeShiftFree + " timeStartShift:" + timeStart);
                    startPreOrderTimer(timeStart, timeShiftFree);
                }

                timeStart = app.getLongSetting("timeStartDriver");

                if (timeStart != 0) {
                    this.app.log("onCreate timeStartDriver:" + String.valueOf(timeStart));
                    startDriverTimer(timeStart);
                }

                String zones = app.getSetting("zones");

                if (zones.length() > 0) app.setZones(zones);

                zones = app.getSetting("zonesMg");

                if (zones.length() > 0) app.setPriceZonesMg(zones);

            } catch (Exception err) {
                app.logError(err);
            }
            initMap();
            restoreOrderState();
        } catch (Exception err) {
            app.logError(err);
        }

    }

    /**
     * Reloads the tile source if it changed, re-adds the location overlay, replays order state
     * through resumeOrder and runs pendingAction once 100 ms later. headingOffset follows the
     * display rotation, e.g. ROTATION_90 gives 90; on Android-x86 it keeps its old value. Location
     * updates start with either location permission; without one the method returns before the
     * compass starts.
     */
    @Override
    public void onResume() {
        super.onResume();
        isLoaded = false;
        try {
            updateMapSource();
            if (routeOverlay != null)
                mapView.getOverlays().add(routeOverlay);
            resumeOrder();
            if (mapView != null) {
                if (pendingAction != null) {
                    mapView.postDelayed(pendingAction, 100);
                    pendingAction = null;
                }

            }

        } catch (Exception err) {
            app.logError(err);

        }
        if (!"Android-x86".equalsIgnoreCase(Build.BRAND)) {
            int orientation = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay().getRotation();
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
            if (ContextCompat.checkSelfPermission(this, "android.permission.ACCESS_FINE_LOCATION") != 0 && ContextCompat.checkSelfPermission(this, "android.permission.ACCESS_COARSE_LOCATION") != 0)
                return;
            // Minimum time and distance 0 ask for every fix; the network provider is added only
            // when enabled.
            service.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0, 0, this);
            if (service.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) {
                service.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 0, 0, this);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        if (locationController == null) {
            locationController = new InternalCompassOrientationProvider(this);
        }
        locationController.startOrientationProvider(this);
    }

    /**
     * Undoes onResume: stops the compass and location updates, removes the location overlay and
     * releases any orientation lock from takePhoto.
     */
    @Override
    public void onPause() {
        super.onPause();
        isLoaded = true;
        // The provider is only created once location permission is granted
        if (locationController != null)
            locationController.stopOrientationProvider();
        ((LocationManager) getSystemService(Context.LOCATION_SERVICE)).removeUpdates(this);
        if (this.routeOverlay != null)
            mapView.getOverlays().remove(routeOverlay);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
    }

    /**
     * Cancels all timers and the compass; the map references are cleared so late callbacks return
     * early.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        dismissAlertDialog();
        this.app.releaseResources();
        cancelMapTimers();
        if (timer != null)
            timer.cancel();
        if (clockTimer != null)
            clockTimer.cancel();
        if (driveTimer != null)
            driveTimer.cancel();
        if (orientationProvider != null)
            orientationProvider.stopOrientationProvider();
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

    /**
     * The application handles the item, and false lets normal menu processing continue.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        this.app.handleOptionsItem(item);
        return false;
    }

    /**
     * Builds the order menu; item ids match onContextItemSelected. The third argument sets display
     * order, so the operator message (order 2) appears before the listen item (order 3). Items
     * appear only under their settings: address edit in status 4, pause in status 4 with the
     * taximeter allowed, "client in car" only in status 2.
     */
    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        try {
            String actionOrder = this.app.getResString(R.string.action_order);
            String nigthMode = this.app.getResString(R.string.nigth_map);
            String dayMode = this.app.getResString(R.string.day_map);
            String hideMap = this.app.getResString(R.string.hide_map);
            String visibleMap = this.app.getResString(R.string.view_map);
            String dangerZone = this.app.getResString(R.string.change_the_time);
            String editAdress = this.app.getResString(R.string.edit_adress);
            String clientViewZones = this.app.getResString(R.string.menu_listen_to_the_order);
            String messageOperator = this.app.getResString(R.string.message_operator);
            this.app.getResString(R.string.pause_taxometr);
            String AddBlackList = this.app.getResString(R.string.add_client_to_black_list);
            String InviteWhatsapp = this.app.getResString(R.string.invite_client_whatsapp);
            menu.setHeaderTitle(actionOrder);


            if (this.app.driverStatus == 4) {
                menu.add(0, 1, 1, editAdress);
            }
            if ((this.app.getIntParam("proslushivat_zakaz") == 1) && !this.app.getSetting("fname").equals("") && !app.screenButton.equals(""))
                menu.add(0, 2, 3, clientViewZones);
            if (this.app.getIntParam("show_button_change_time") == 1) {
                menu.add(0, 3, 4, dangerZone);
            }
            menu.add(0, 4, 2, messageOperator);
            if ((this.app.driverStatus == 4) && this.app.getIntParam("razreshit_ispolzovat_taxometr") == 1) {

                if (app.additionService != null && app.additionService.calcState == 0 && !app.screenButton.equals(""))
                    menu.add(0, 5, 5, this.app.getResString(R.string.next));
                else if (!app.screenButton.equals(""))
                    menu.add(0, 5, 5, this.app.getResString(R.string.menu_pause_taxometr));
            }
            if (this.app.getBooleanSetting("show_button_info_order"))
                menu.add(0, 6, 6, this.app.getResString(R.string.info_order));

            if (this.app.getBooleanSetting("show_button_black_list"))
                menu.add(0, 7, 7, AddBlackList);

            if (app.clientPhone.length() > 8 && this.app.getBooleanSetting("otpravlyat_tel_klienta_driveru"))
                menu.add(0, 8, 8, InviteWhatsapp);

            String mapView = app.getSetting("map_view_mode");

            if (mapView.equals("") || mapView.equals("day_map"))
                menu.add(0, 9, 9, nigthMode);
            else
                menu.add(0, 9, 9, dayMode);

            mapView = app.getSetting("map_view_visible");
            if (mapView.equals("") || mapView.equals("visible")) {
                menu.add(0, 10, 10, hideMap);
            } else {
                menu.add(0, 10, 10, visibleMap);
            }
            if (app.driverStatus == 2)
                menu.add(0, 11, 11, "Клиент уже в машине");
        } catch (Exception err) {
            app.logError(err);
        }
    }

    /**
     * Runs ReloadTask every second with the free downtime param; the previous task is cancelled
     * first, so only one runs.
     */
    public void startIdleTimer() {
        try {
            if (this.shiftTask != null) {
                this.shiftTask.cancel();
            }
            int freeTime = app.getIntParam("prostoi_t_free");
            this.shiftTask = new ReloadTask(this, freeTime);
            this.timer.schedule(this.shiftTask, 0, 1000);
        } catch (Exception err) {
            app.logError(err);
        }
    }


    /**
     * Joins the date picker's date with the picked time and sends
     * "05:order_to_preorder=<id_order_tek>;dt_pre_order=<yyyy-MM-dd HH:mm>". The picker month is
     * 0-based, so 2 becomes "03".
     */
    @Override
    public void onTimeSet(TimePicker paramTimePicker, int hrs, int mm) {
        try {
            int month = this.datePicker.getDatePicker().getMonth() + 1;
            int day = this.datePicker.getDatePicker().getDayOfMonth();
            String dt_pre_order = String.format("%d-%02d-%02d %02d:%02d", this.datePicker.getDatePicker().getYear(), month, day, hrs, mm);

            this.app.sendCommand("05:order_to_preorder=" + app.getSetting("id_order_tek") + ";dt_pre_order=" + dt_pre_order);
        } catch (Exception err) {
            err.printStackTrace();
        }
    }

    /**
     * Empty, because onTimeSet reads the date from the picker.
     */
    @Override
    public void onDateSet(DatePicker picker, int year, int month, int dayOfMonth) {}

    /**
     * Stores the fix for the compass declination and, while moving at 0.01 m/s or more with
     * orientation on, turns the map by bearing: 360 - bearing - headingOffset, wrapped into range
     * and rounded down to 5 degrees. Bearing 100 with offset 90 gives 170; bearing 0 with offset
     * 270 gives 90.
     */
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

        float visualBearing = 360 - bearing - headingOffset;
        if (visualBearing < 0f) {
            visualBearing += 360f;
        }
        if (visualBearing > 360.0f) {
            visualBearing -= 360.0f;
        }

        // Snap the map rotation to 5-degree steps
        int i = (int) visualBearing;
        visualBearing = ((i / 5) * 5);

        if (currentSpeed >= 0.01 && orientEnabled) {
            mapView.setMapOrientation(visualBearing);
        }
    }

    /**
     * Builds the client marker: the pickup address at pointY, pointX when pointY is non-zero,
     * replaced by the client position from client_coord "(lon,lat)" unless the status is 4. The
     * marker is anchored at its bottom centre, added to the overlays and fitted with the car
     * marker.
     */
    public void initMarkers() {
        String client_coord = "";
        try {
            if (mapView == null)
                return;

            client_coord = this.app.getSetting("client_coord");
            if (app.pointY != 0.0) {

                GeoPoint position2 = new GeoPoint(app.pointY, app.pointX);
                if (mapView != null && mapView.getRepository() != null) {

                    clientMarker = new Marker(mapView);
                    clientMarker.setIcon(getResources().getDrawable(R.mipmap.marker_red3));
                    clientMarker.setPosition(position2);
                    clientMarker.setTitle("Address");
                }

            }


            if (app.driverStatus != 4 && !client_coord.equals("") && !client_coord.equals("null") && client_coord.contains(",")) {
                client_coord = client_coord.replace("(", "").replace(")", "");
                String[] p = client_coord.split(",");
                double lat = Double.parseDouble(p[1]);
                double lon = Double.parseDouble(p[0]);
                if (lat != 0.0 && lon != 0.0) {

                    GeoPoint position = new GeoPoint(lat, lon);


                    clientMarker = new Marker(mapView);
                    clientMarker.setIcon(getResources().getDrawable(R.mipmap.pass2));
                    clientMarker.setTitle("Client");
                    clientMarker.setPosition(position);
                }
            }

            if (clientMarker != null) {
                clientMarker.setAnchor(0.5f, 1.0f);
                mapView.getOverlays().add(clientMarker);
                zoomToFitOrders();
                mapView.postInvalidate();
            }
        } catch (Exception ex) {
            app.logError(ex);
        }
    }

    @Override
    public void onProviderEnabled(String provider) {}

    @Override
    public void onProviderDisabled(String provider) {}

    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {}

    /**
     * Opens a date picker for today with cancel, clear and OK buttons; clear only closes it. OK
     * opens a time picker at the current time unless one is already showing, and onTimeSet sends
     * the chosen moment.
     */
    public void showDatePicker() {
        Calendar calendar = Calendar.getInstance(this.calendar.getTimeZone());
        int datePickerYear = calendar.get(Calendar.YEAR);
        int datePickerMonth = calendar.get(Calendar.MONTH);
        int datePickerDay = calendar.get(Calendar.DATE);
        String btnCancel = app.getResources().getString(R.string.cancel);
        String btnClear = app.getResources().getString(R.string.clear);
        String btnDone = app.getResources().getString(R.string.ok);
        this.datePicker = new DatePickerDialog(this, 5, this, datePickerYear, datePickerMonth, datePickerDay);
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
                        // Fields 11 and 12 are Calendar.HOUR_OF_DAY and Calendar.MINUTE.
                        int hour = calendar.get(11);
                        int min = calendar.get(12);
                        if (timePicker == null || !timePicker.isShowing()) {
                            timePicker = new TimePickerDialog(app.workScreen, 5, app.workScreen, hour, min, DateFormat.is24HourFormat(app.workScreen));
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

    /**
     * Hides the extra-address row and shows the total without the idle part; the downtime dialog
     * must exist.
     */
    public void updateSummary() {


        final LinearLayout buttonLayoutInfoAdress = (LinearLayout) dialog.findViewById(R.id.buttonLayoutDopAdress);
        buttonLayoutInfoAdress.setVisibility(View.GONE);

        TextView textSummItogo = (TextView) dialog.findViewById(R.id.textSummItogo);
        textSummItogo.setText(String.valueOf(app.getPrice(true, false)));
    }

    /**
     * The map and its controls are visible only when the map_view_visible setting is "" or
     * "visible" and status buttons exist; otherwise they are INVISIBLE, keeping their space.
     */
    public void applyMapVisibility() {
        if (mapView != null) {
            String mapSource = app.getSetting("map_view_visible");
            int visibility = ((mapSource.equals("") || mapSource.equals("visible")) && !app.screenButton.equals("")) ? View.VISIBLE : View.INVISIBLE;
            mapView.setVisibility(visibility);
            ((RelativeLayout) findViewById(R.id.arrowLayout1)).setVisibility(visibility);
            ((ImageButton) findViewById(R.id.ic_menu_orient)).setVisibility(visibility);
        }
    }

    /**
     * Day mode: tile colours unfiltered, a grey loading background with green lines, and the
     * compass button uncoloured.
     */
    public void applyOverlayColors() {
        try {
            if (mapView == null)
                return;
            this.mapView.getOverlayManager().getTilesOverlay().setColorFilter((ColorFilter) null);
            this.mapView.getOverlayManager().getTilesOverlay().setLoadingBackgroundColor(getResources().getColor(android.R.color.darker_gray));
            this.mapView.getOverlayManager().getTilesOverlay().setLoadingLineColor(Color.argb(255, 0, 255, 0));
            ((ImageButton) findViewById(R.id.ic_menu_orient)).setColorFilter(null);
        } catch (Exception e) {
            app.logError(e);
        }
    }

    /**
     * Restores the screen after a resume. Layouts come first, then the price when the taximeter is
     * calculating, the last screen text through processMessage and any pending data through
     * handleData. Then the status buttons are rebuilt, or the start button shown, and the status
     * refreshed.
     */
    public void resumeOrder() {
        try {
            updateLayouts();
            if (app.additionService != null && app.additionService.calcState == 1)
                setFittedPriceText(String.valueOf(app.roundMoney(app.getPrice(true, false))));

            if (this.app.screenText.length() > 0) {
                try {
                    processMessage(this.app.screenText);
                } catch (Exception err) {
                    app.logError(err);
                }
            }
            if (this.app.pendingData.length() > 0) {
                try {
                    this.app.handleData(this.app.pendingData);
                } catch (Exception err2) {
                    app.logError(err2);
                }
            }
            System.out.println(String.valueOf("app.buttonNaEkrane.length" + this.app.screenButton.length()));
            if (this.app.screenButton.length() > 0) {
                try {
                    if (app.notifyThread != null) {
                        app.notifyThread.signal("star");
                        updateStartButton(false);
                    }
                } catch (Exception err) {
                    app.logError(err);
                }
                try {
                    createButtons(this.app.screenButton);
                } catch (Exception err2) {
                    app.logError(err2);
                }
            } else {
                updateStartButton(true);
            }
            app.refreshStatus();
        } catch (Exception err) {
            app.logError(err);
        }
    }

    /**
     * Replays the application's last order dialog through handleOrderMessage with empty message id
     * and sound type, re-opens the downtime dialog when downtime is running, and shows the pending
     * photo set when connected; otherwise the photo panel is hidden.
     */
    public void restoreOrderState() {
        try {
            if (this.app.dialogTitle.length() > 0) {

                try {
                    // Order buttons and taximeter state restore from the server's last order
                    // dialog kept in the application object.
                    handleOrderMessage(this.app.dialogTitle, this.app.dialogButtons, this.app.dialogTime, "", "");
                } catch (Exception err) {
                    app.logError(err);
                }
            }
            if (app.additionService != null && app.additionService.downtimeStart != 0)
                this.showDowntimeDialog();

            String photoset = app.getSetting("photoset");

            if (!photoset.equals("") && app.isConnected()) {

                JSONObject photoJson = new JSONObject(photoset);
                app.showPhotoSet(photoJson);
            } else {

                RelativeLayout fotolayout = (RelativeLayout) findViewById(R.id.RelativeLayoutFoto);
                fotolayout.setVisibility(View.GONE);
            }
        } catch (Exception err) {
            app.logError(err);
        }
    }

    public void startCalculationOnClick(View view) {
        startCalculation();
    }

    /**
     * Sends the pickup distance as "05:dist_pod=", clears the taximeter point flag, stores the
     * current time as time_client_v_mashine and zeroes the stored downtime point.
     */
    public void resetTaxometr() {
        try {

            app.log("05:dist_pod=" + app.driveDistance);
            app.sendCommand("05:dist_pod=" + app.driveDistance);
            app.setPref("taxometr_tochka", "false");
            String timestamp = String.valueOf(System.currentTimeMillis());
            app.setPref("time_client_v_mashine", timestamp);

            app.setPref("last_point_prostoi_lat", "0");
            app.setPref("last_point_prostoi_lot", "0");
        } catch (Exception e) {
            app.logError(e);
        }
    }

    /**
     * Ends downtime with the free-time param, clears active so startDowntime starts a new downtime
     * next time, and sends "01:prostoi_stop;<state code>" when connected.
     */
    public void stopIdle() {
        try {
            int idleCounter_permitted = app.getIntParam("prostoi_t_free");

            app.additionService.finishDowntime(true, idleCounter_permitted);
            this.active = false;
            String idleMessage = "01:prostoi_stop;" + app.driverState.code();
            app.log(idleMessage);
            if (app.isConnected())
                app.sendCommand(idleMessage);
        } catch (Exception err2) {
            app.logError(err2);
        }
    }

    /**
     * Removes each listed status button from the row and clears its slot; the array keeps its
     * length until createButtons replaces it.
     */
    public void clearExtraButtons() {
        try {
            TableRow dynamicView = (TableRow) findViewById(R.id.TableLayout_view);
            if (this.altButtons != null) {
                for (int i = 0; i < this.altButtons.length; i++) {
                    if (this.altButtons[i] != null) {
                        dynamicView.removeView(this.altButtons[i]);
                        this.altButtons[i] = null;
                    }
                }
            }
        } catch (Exception err) {
            this.app.logError(err);
        }
    }
}
