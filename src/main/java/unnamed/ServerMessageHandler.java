/*
 * Reads lines from the server socket on the connection's thread and turns each into app state, UI
 * updates or replies. readLoop answers plain-text control lines directly, decrypts everything
 * else, completes the login handshake, sends a one-time device report and hands each decrypted
 * message to dispatchMessage, which routes it by prefix to one handler per message type. Order
 * squares live in parallel lists on the application object (names, rows, counts, totals, entry
 * maps, mute flags) that share one index, and the add, update and notify methods must keep them
 * aligned. Work that touches views is always posted to a handler of the relevant screen, because
 * this code runs off the main thread.
 */
package unnamed;

import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.location.Location;
import android.os.Looper;
import android.widget.Toast;

import java.io.IOException;
import java.net.SocketTimeoutException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import sidemenu.SidemenuSampleActivity;

import telsanix.activity.ChatClientActivity;
import telsanix.activity.InfoOrderActivityOSM;
import telsanix.activity.MapInfoListOrderActivityOSM;
import telsanix.activity.MapInfoListOrderActivityOSM2;
import telsanix.activity.PriceActivity;
import telsanix.activity.ViewOrderActivityOSM;
import telsanix.activity.goHomeActivity;
import telsanix.activity.myPredzakazActivity;
import telsanix.driver.OsmandApplication;
import telsanix.mycityd.R;

/**
 * All state lives on the application object reached through connection.app, so this handler reads
 * and writes the same fields as the activities and the other connections.
 */
public class ServerMessageHandler {
    /**
     * Socket wrapper this handler reads from and replies through; it also gives access to the
     * application object.
     */
    public SocketThread connection;
    /**
     * Loop flag checked before every read; cleared on unexpected exceptions and always false once
     * readLoop returns.
     */
    public boolean running;
    /**
     * Created on the first message after login and touched on every line received, so it always
     * sees when the server last sent anything.
     */
    public ShiftTimer shiftTimer;
    /**
     * True until the first decrypted message arrives while connected; that message triggers shift
     * start, services and removal of the other connections exactly once.
     */
    public boolean firstShiftPending = true;
    /**
     * The previous dialog id and timestamp, sent back with the next four-part dialog so the server
     * can pair consecutive dialogs.
     */
    public JSONObject lastDialogInfo = null;
    /**
     * Reset at the start of each hotorders batch and set after the first alarm, so one batch plays
     * the alarm sound at most once.
     */
    public boolean alarmSounded = false;
    /**
     * Set by loadZones from an "osmzone@md5" message and read by setPriceZones to key the saved
     * zone JSON; stays null until a zone-hash message arrives.
     */
    public String[] zoneParams;

    /**
     * Only stores the connection and arms the loop; reading starts when readLoop is called.
     */
    public ServerMessageHandler(SocketThread c) {
        this.connection = c;
        running = true;
    }

    /**
     * Blocks on readLine until the stream ends, the handler is stopped, the socket closes, the
     * network drops or an exception escapes. Plain-text control lines are matched first on the raw
     * line; anything else is decrypted and run through the login, first-message and device-report
     * steps before it is dispatched.
     */
    public void readLoop() {
        String str = null;
        while (true) {
            try {
                // Checked before each blocking read, so a stop or a lost network is only noticed
                // once the previous line has been handled.
                if (!running || connection.isClosed() || !connection.app.isNetworkAvailable()) {
                    break;
                }
                // A null line means the server closed the stream; str stays null so the trace
                // after the loop can tell this exit apart.
                str = connection.bufferedReader.readLine();
                if (str == null) {
                    break;
                }
                // Every line, including heartbeats and control lines, counts as activity for the
                // shift timer.
                if (shiftTimer != null) {
                    shiftTimer.touch(new Date());
                }
                if (str.equals("1")) {
                    if (shiftTimer != null) {
                        shiftTimer.touch(new Date());
                    }
                } else if (str.equals("tc") && connection.app.isConnected()) {
                    connection.send("tc");
                } else if (str.startsWith("token_ws:")) {
                    String input = str.replace("token_ws:", "");
                    if (connection.app.getIntParam("disable_coord_parser") == 0) {
                        try {
                            connection.app.coordParser.parse(input);
                        } catch (Throwable e) {
                            e.printStackTrace();
                        }
                    }
                } else if (str.startsWith("error:")) {
                    showLastActionFailed(str);
                } else if (str.startsWith("hotorders:")) {
                    String in = str.replaceFirst("hotorders:", "");
                    processMessageBatch(in);
                } else if (str.contains("nonumber: ")) {
                    connection.app.removeConnection(connection);
                    setDialogVisible(false);
                    connection.app.setConnected(false);
                    connection.app.setConnected(false);
                    connection.app.loginFailed = true;
                    String logStr = "nonumber " + str;
                    connection.app.trace();
                    // The configured login is put into the localized message through its format
                    // placeholder.
                    showError(String.format(connection.app.getResString(R.string.login_is_incorrect_or_not_found), connection.app.login));
                    connection.disconnect();
                    connection.stopReconnecting();
                } else if (str.contains("db_connect_error: ")) {
                    connection.app.removeConnection(connection);
                    setDialogVisible(false);
                    connection.app.setConnected(false);
                    connection.app.setConnected(false);
                    connection.app.loginFailed = true;
                    String logStr = "db_connect_error " + str;
                    connection.app.trace();
                    showError("ошибка при подключении к базе данных");
                    connection.disconnect();
                    connection.stopReconnecting();
                } else if (str.contains("wrong l: ")) {
                    connection.app.removeConnection(connection);
                    setDialogVisible(false);
                    connection.app.setConnected(false);
                    connection.app.setConnected(false);
                    connection.app.loginFailed = true;
                    String logStr = "error login" + str;
                    connection.app.trace();
                    showError(connection.app.getResString(R.string.credentials_are_not_valid_change_the_settings));
                    connection.stopReconnecting();
                } else if (str.contains("double")) {
                    connection.app.removeConnection(connection);
                    setDialogVisible(false);
                    connection.app.setConnected(false);
                    connection.app.setConnected(false);
                    connection.app.loginFailed = true;
                    String logStr = "error double" + str;
                    connection.app.trace();
                    connection.stopReconnecting();
                    showError(connection.app.getResString(R.string.user_with_this_login_already_connected_to_the_server));
                } else if (str.contains("eboshit")) {
                    String logStr = "eboshit " + String.valueOf(connection.startDelay);
                    connection.app.trace();
                } else if (str.contains("umri gondon")) {
                    String logStr = "umri gondon" + String.valueOf(connection.startDelay);
                    connection.app.trace();
                } else {
                    // Decryption failures come back as an empty string, which matches no login
                    // echo and no dispatch prefix, so such a line changes nothing further.
                    String in = decryptMessage(str);
                    boolean connectedFlag = connection.app.isConnected();

                    // This check runs before the login check below, so the message that completes
                    // the login does not take this path; first-shift setup happens on the next
                    // message after it.
                    if (connectedFlag) {
                        if (firstShiftPending && connection.app.connections.size() > 0) {
                            connection.onFirstMessage();
                            firstShiftPending = false;

                            // An automatic shift start is only sent when the main activity exists;
                            // the preference records it locally before the encrypted command goes
                            // out.
                            if (connection.app.autoStartShift && connection.app.mainActivity != null) {
                                connection.app.setPref("smenastate", "start_smena");
                                connection.send(connection.app.getCrypto().encrypt("04:start_smena"));
                            }
                            shiftTimer = new ShiftTimer(this);
                            new SessionKeeper(this);

                            connection.app.startServices();

                            // Only the current connection stays; the others are asked to close
                            int connectionIndex = connection.app.connections.indexOf(connection);
                            for (int i = 0; i < connection.app.connections.size(); i++) {
                                if (i != connectionIndex) {
                                    connection.app.connections.get(i).stopped = true;
                                }

                            }
                            connection.app.connections.clear();
                            if (connectionIndex != -1) {
                                connection.app.connections.add(connection);
                            }
                            connection.app.refreshStatus();
                        }
                    }

                    // Without a main activity there is no screen to report the online state, so it
                    // is inferred from the server text: the thank-you phrase means offline, the
                    // off-line request or on-line phrase means online.
                    if (connection.app.isConnected()) {
                        if (connection.app.mainActivity == null) {
                            String thankYou = connection.app.getResString(R.string.key_thank_you_for_your_work);
                            String offLine = connection.app.getResString(R.string.key_i_want_to_get_off_the_line);
                            String online = connection.app.getResString(R.string.key_on_line);
                            if (in.contains(thankYou)) {
                                connection.app.setOnline(false);
                            } else if (in.contains(offLine)) {
                                connection.app.setOnline(true);
                            } else if (in.contains(online)) {
                                connection.app.setOnline(true);
                            }
                        }
                    }
                    if (!connection.app.isConnected()) {
                        // The server echoes the credentials back once the login is accepted
                        String login = connection.app.login;
                        String imei = connection.sessionId;
                        String versionName = connection.worker.getName();
                        String pass = connection.app.password;
                        if (in.contains(login + ":" + imei + ":" + versionName + ":" + pass)) {
                            connection.app.setConnected(true);
                            connection.app.loginFailed = false;
                            connection.app.sessionKey = imei;

                            // On a reconnect, or when the reconnect setting is "true", the client
                            // chat is emptied and the server is asked to resend state with
                            // "04:reconnect"; otherwise a plain "connected" is sent.
                            if (connection.app.reconnecting) {
                                try {
                                    connection.app.clientChat = new JSONArray();
                                    connection.send(connection.app.getCrypto().encrypt("04:reconnect"));
                                } catch (Exception e) {
                                    connection.app.logError(e);
                                }
                            } else {
                                try {
                                    if (connection.app.getSetting("reconnect").equals("true")) {
                                        connection.app.clientChat = new JSONArray();
                                        connection.send(connection.app.getCrypto().encrypt("04:reconnect"));
                                    } else {
                                        connection.send(connection.app.getCrypto().encrypt("connected"));
                                    }
                                } catch (Exception e) {
                                    connection.app.logError(e);
                                }
                            }
                        }
                    }

                    // Reached in the same iteration that completes the login, so the token and
                    // device report go out right after the login echo.
                    if (connection.app.isConnected()) {
                        // connection.enabled is cleared further down, so the token and the device
                        // report are sent once per connection.
                        if (connection.enabled) {
                            String imei = connection.sessionId;
                            connection.send(connection.app.getCrypto().encrypt("04:set_token=" + connection.app.pushToken));

                            {
                                boolean rooted = connection.app.isRooted();

                                // Detects running inside a VirtualApp container
                                boolean rasdukilka = false;
                                OsmandApplication c = connection.app;
                                // Looks through the main thread's current stack for three
                                // container class names; any match sets the flag and stops the
                                // scan.
                                for (StackTraceElement ste : Looper.getMainLooper().getThread().getStackTrace()) {
                                    if (ste.getClassName().trim().equals("com.lody.virtual.client.hook.delegate.InstrumentationDelegate")
                                            || ste.getClassName().trim().equals("com.lody.virtual.client.hook.delegate.AppInstrumentation")
                                            || ste.getClassName().trim().equals("com.lody.virtual.client.VClientImpl")) {
                                        rasdukilka = true;
                                        break;
                                    }
                                }

                                // Stays false unless getPackageInfo finds the package and reports
                                // the same package name; a missing package throws
                                // NameNotFoundException, which is swallowed.
                                boolean onexposedinstalled = false;
                                try {
                                    PackageManager pm = c.getPackageManager();
                                    PackageInfo pi = pm.getPackageInfo("io.va.exposed", 0);
                                    if (pi.packageName.equals("io.va.exposed")) {
                                        onexposedinstalled = true;
                                    }

                                } catch (PackageManager.NameNotFoundException e) {
                                }

                                String rxn = c.getRxName();
                                boolean rxu = false;
                                // An empty value is sent as the word null, and rxu records whether
                                // a real value was present.
                                if (rxn.equals("")) {
                                    rxn = "null";
                                } else {
                                    rxu = true;
                                }

                                String vas = String.valueOf(c.isVirtualApp());
                                String gst = c.getSetting("gst");

                                String appver = String.valueOf(connection.app.getVersionCode());
                                String ver2 = connection.app.getVersionName();
                                String prev_online = connection.app.getSetting("date_online");
                                if (prev_online.equals("")) {
                                    prev_online = "null";
                                }
                                // One line made of "ver", "imei" and "ver2" pairs separated by
                                // ';', then the device info followed by comma-separated key=>value
                                // pairs; rxn and the previous online date are quoted.
                                String str2 = "05:ver:" + appver + ";imei:" + imei + ";ver2:" + ver2
                                        + ";" + connection.app.getDeviceInfo() + ",appver=>" + appver
                                        + ",otladka=>" + connection.app.debugMode + ",isrooted=>" + rooted + ",gst=>" + gst
                                        + ",vas=>" + vas + ",vxi=>" + onexposedinstalled + ",vxl=>"
                                        + rasdukilka + ",rxu=>" + rxu + ",rxn=>\"" + rxn + "\",prev_date_online=>\"" + prev_online + "\"";

                                connection.send(connection.app.getCrypto().encrypt(str2));

                                SimpleDateFormat sdfDate = new SimpleDateFormat("dd.MM.yyyy  HH:mm:ss");
                                String currentDateTime = sdfDate.format(new Date());

                                connection.app.setPref("date_online", currentDateTime);
                                connection.enabled = false;
                                String statusgps;
                                // With no GPS service nothing is sent; otherwise the current GPS
                                // state is reported and also kept in the service's pendingText.
                                if (connection.app.additionService != null && !connection.app.additionService.gpsEnabled) {
                                    statusgps = "05:gps_disabled";
                                    connection.send(connection.app.getCrypto().encrypt(statusgps));
                                    connection.app.additionService.pendingText = "gps_disabled";
                                } else {
                                    if (connection.app.additionService != null && connection.app.additionService.gpsEnabled) {
                                        statusgps = "05:gps_enabled";
                                        connection.send(connection.app.getCrypto().encrypt(statusgps));
                                        connection.app.additionService.pendingText = "gps_enabled";
                                    }
                                }

                                String send_forbidden_package = connection.app.getSetting("send_forbidden_package");
                                connection.send(connection.app.getCrypto().encrypt("05 fp:" + send_forbidden_package));
                                String send_all_install_packages = "";
                                // The installed package list is sent when either the server
                                // parameter or the app flag sendPackages equals 1.
                                if (connection.app.getIntParam("send_all_install_packages") == 1 || connection.app.sendPackages == 1) {
                                    send_all_install_packages = connection.app.getInstalledPackages();
                                    connection.send(connection.app.getCrypto().encrypt("05 ip:" + send_all_install_packages));
                                }

                                String getStackTrace = connection.app.getSetting("getStackTrace");

                                connection.send(connection.app.getCrypto().encrypt("05 log=" + currentDateTime + " getStackTrace:" + getStackTrace));
                                connection.send(connection.app.getCrypto().encrypt("05 log=" + currentDateTime + " signSHA1:" + connection.app.getSetting("signSHA1")));

                                String referrerGP = connection.app.getSetting("referrerGP");
                                // The referrer is sent at most once: after sending, the stored
                                // value is replaced by "send", which this check then skips.
                                if (!referrerGP.equals("send")) {
                                    connection.send(connection.app.getCrypto().encrypt("referrerGP:" + referrerGP));
                                    connection.app.setPref("referrerGP", "send");
                                }
                            }
                        }

                        // Dispatch time is measured and only messages taking more than 100 ms are
                        // logged.
                        long startTime = System.currentTimeMillis();

                        dispatchMessage(in);

                        long stopTime = System.currentTimeMillis();
                        long elapsedTime = stopTime - startTime;
                        String logStr = "timing:" + elapsedTime + " ReadMessageFromServer:" + in;
                        if (elapsedTime > 100)
                            connection.app.log(logStr);
                    }
                }
            } catch (IOException e) {
                connection.app.logError(e);
                break;
            } catch (Exception e) {
                connection.app.logError(e);
                running = false;
                break;
            }
        }
        // The traces after the loop run for each exit cause that applies: stream end, stop and
        // closed socket.
        if (str == null) {
            connection.app.trace();
        }
        if (!running) {
            connection.app.trace();
        }
        if (connection.isClosed()) {
            connection.app.trace();
        }
        // Cleared on every exit so the flag reads false once the loop has ended, whatever the
        // cause.
        running = false;
        connection.app.trace();
    }

    /**
     * Entries are separated by '#'; each one goes to processOrderCommand, and then the whole raw
     * batch is posted to the square screen if one is open.
     */
    public final void processMessageBatch(String in) {
        try {
            alarmSounded = false;
            String[] orders = in.split("#");
            // String.split drops trailing empty strings, so "add:a;1#" also yields one element and
            // the full text, '#' included, is processed; this is why the key field is later
            // stripped of '#'.
            if (orders.length == 1) {
                processOrderCommand(in);
            } else {
                try {
                    // A failing entry aborts the rest of the batch, since the try wraps the whole
                    // loop rather than each entry.
                    for (int i = 0; i < orders.length; i++) {
                        processOrderCommand(orders[i]);
                    }
                } catch (Exception e) {
                    connection.app.logError(e);
                }

            }
            final String message = in;
            // An empty batch or the literal text "null" is not forwarded to the square screen.
            if (message.length() > 0 && !message.equals("null")) {
                if (connection.app.squareActivity != null) {
                    connection.app.squareActivity.handler.post(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                connection.app.squareActivity.doSquare(message);
                            } catch (Exception e) {
                                connection.app.logError(e);
                            }
                        }
                    });
                }
            }
        } catch (Exception e) {
            connection.app.logError(e);
        }
    }

    /**
     * Handles one "add:" or "upd:" square row; any other prefix is ignored. Rows are
     * ';'-separated: field 0 is the square name, field 1 the counts, field 5 the eco value and
     * field 7 the comma-separated keys.
     */
    public final void processOrderCommand(String in) {
        try {
            if (in.startsWith("add:") || in.startsWith("upd:")) {
                // Stays 0 unless field 5 parses, and is passed to setEco after either branch.
                int eco = 0;
                if (in.startsWith("add:")) {
                    String row = in.replaceFirst("add:", "");
                    String[] arr = row.split(";");
                    try {
                        if (arr.length > 5)
                            eco = Integer.parseInt(arr[5]);
                    } catch (Exception e) {
                        connection.app.logError(e);
                    }
                    // addOrderRow strips the prefix again and ignores a name that already exists.
                    addOrderRow(row);
                } else if (in.startsWith("upd:")) {
                    try {
                        String row = in.replaceFirst("upd:", "");
                        String[] arr = row.split(";");

                        String nomerzakaza = arr[0];

                        if (arr.length > 5)
                            try {
                                eco = Integer.parseInt(arr[5]);
                            } catch (Exception e) {
                                connection.app.logError(e);
                            }
                        try {
                            arr = row.split(";");
                            if (arr.length > 2) {
                                // Updates are only applied once at least one square is known; with
                                // an empty list the row is dropped.
                                if (connection.app.squareNames.size() > 0) {
                                    int location = connection.app.squareNames.indexOf(nomerzakaza);
                                    try {
                                        // An update for an unknown square is added as a new row
                                        // instead and returns early, so setEco is not called for
                                        // it.
                                        if (location != -1) {
                                            connection.app.squareRows.set(location, row);
                                        } else {
                                            String logStr = "name=" + nomerzakaza + "location=" + location;
                                            connection.app.log(logStr);
                                            addOrderRow(row);
                                            return;
                                        }
                                    } catch (Exception e) {
                                        connection.app.logError(e);
                                    }
                                    Integer secundyi = 0;
                                    Integer secundyi1 = 0;
                                    Integer newvalue = 0;

                                    // Field 1 holds either one count or two or three counts split
                                    // by '/'. Example "5/3/2": total 5+3+2=10 and count 5; "5/3":
                                    // total 8, count 5; a plain "7" gives 7 for both, and an empty
                                    // field gives 0 for both.
                                    if (arr[1].contains("/")) {
                                        String[] subStr = arr[1].split("/");
                                        int lenstr = subStr.length;
                                        // With any other number of '/' parts the total stays 0 but
                                        // the first part is still stored as the count.
                                        if (lenstr == 2) {
                                            secundyi1 = Integer.parseInt(arr[1].split("/")[0]) + Integer.parseInt(arr[1].split("/")[1]);
                                            secundyi = secundyi1;
                                        } else if (lenstr == 3) {
                                            secundyi1 = Integer.parseInt(arr[1].split("/")[0]) + Integer.parseInt(arr[1].split("/")[1]);
                                            secundyi1 = secundyi1 + Integer.parseInt(arr[1].split("/")[2]);
                                            secundyi = secundyi1;
                                        }

                                        newvalue = Integer.parseInt(arr[1].split("/")[0]);
                                        connection.app.squareCounts.set(location, newvalue);
                                    } else {
                                        if (!arr[1].equals("")) {
                                            secundyi = Integer.parseInt(arr[1]);
                                        }

                                        if (arr[1].equals("")) {
                                            newvalue = 0;
                                        } else {
                                            newvalue = Integer.parseInt(arr[1]);
                                        }
                                        connection.app.squareCounts.set(location, newvalue);
                                    }

                                    // The total is written to the same index as the row and count,
                                    // keeping the parallel square lists aligned.
                                    connection.app.squareTotals.set(location, secundyi);
                                    // Old keys are pruned first, so a key last seen over an hour
                                    // ago counts as new in notifyIfNew.
                                    pruneOldEntries(location);
                                    if (arr.length > 7) {
                                        notifyIfNew(arr[7].replace("#", ""), location, arr[0]);

                                        // With the square screen open, notifyIfNew returns before
                                        // marking keys as seen, so they are only marked here when
                                        // that screen is closed.
                                        if (connection.app.squareActivity == null) {
                                            updateEntryMap(arr[7].replace("#", ""), location);
                                        }
                                    }

                                }
                            }

                        } catch (Exception e) {
                            connection.app.logError(e);
                        }

                    } catch (Exception e) {
                        connection.app.logError(e);
                    }
                }
                connection.app.setEco(eco);
            }
        } catch (Exception e) {
            connection.app.logError(e);
        }
    }

    /**
     * Appends a new square to every parallel list in the same order: name, row, counts and totals,
     * then entry map. Names already present are skipped entirely, so a duplicate add leaves all
     * lists unchanged.
     */
    public final void addOrderRow(String str) {
        try {
            String row = str.replaceFirst("add:", "");
            String[] arr = row.split(";");
            int total = 0;
            String name = arr[0];
            if (!connection.app.squareNames.contains(name)) {
                connection.app.squareNames.add(name);
                connection.app.squareRows.add(row);
                String[] fields = row.split(";");
                // Field 5 is passed to setOrderEco before the counts are parsed.
                connection.app.setOrderEco(arr[5]);
                // Counts and totals are appended only when the row has more than two fields.
                if (fields.length > 2) {
                    if (fields[1].contains("/")) {
                        String[] subStr = fields[1].split("/");
                        if (subStr.length == 2) {
                            total = Integer.parseInt(fields[1].split("/")[0]) + Integer.parseInt(fields[1].split("/")[1]);
                        } else if (subStr.length == 3) {
                            int firstTwo = Integer.parseInt(fields[1].split("/")[0]) + Integer.parseInt(fields[1].split("/")[1]);
                            total = Integer.parseInt(fields[1].split("/")[2]) + firstTwo;
                        } else {
                            total = 0;
                        }
                        // The count is the first '/' part, parsed again from the field.
                        connection.app.squareCounts.add(Integer.valueOf(Integer.parseInt(fields[1].split("/")[0])));
                    } else if (fields[1].equals("")) {
                        connection.app.squareCounts.add(Integer.valueOf(0));
                    } else {
                        total = Integer.parseInt(fields[1]);
                        connection.app.squareCounts.add(Integer.valueOf(Integer.parseInt(fields[1])));
                    }
                    connection.app.squareTotals.add(Integer.valueOf(total));
                }
                // An entry map is always appended, empty when field 7 is missing, so squareEntries
                // keeps one map per square.
                if (arr.length > 7) {
                    addEntryMap(arr[7].replace("#", ""));
                } else {
                    addEntryMap("");
                }
            }
        } catch (Exception e) {
            connection.app.logError(e);
        }
    }

    /**
     * Builds a map from each comma-separated key to the current time and appends it; an empty
     * string adds an empty map, and repeated keys keep the first timestamp.
     */
    public final void addEntryMap(String keys) {
        try {
            HashMap<String, Long> map = new HashMap<>();
            if (!keys.equals("")) {
                String[] arr = keys.split(",");
                for (int i = 0; i < arr.length; i++) {
                    if (!map.containsKey(arr[i])) {
                        map.put(arr[i], System.currentTimeMillis());
                    }
                }
            }
            connection.app.squareEntries.add(map);
        } catch (Exception e) {
            connection.app.logError(e);
        }
    }

    /**
     * Gives every listed key in the square's map the current time, replacing an older timestamp;
     * an empty key string leaves the map as it is.
     */
    public final void updateEntryMap(String keys, int index) {
        try {
            if (!keys.equals("")) {
                HashMap<String, Long> map = connection.app.squareEntries.get(index);
                String[] arr = keys.split(",");
                for (int i = 0; i < arr.length; i++) {
                    if (map.containsKey(arr[i])) {
                        // Removing the old entry before put leaves the same result as put alone;
                        // the map object is then stored back at the same index.
                        Iterator<Map.Entry<String, Long>> iterator = map.entrySet().iterator();
                        while (iterator.hasNext()) {
                            if (iterator.next().getKey().equals(arr[i])) {
                                iterator.remove();
                            }
                        }
                    }
                    map.put(arr[i], System.currentTimeMillis());
                }
                connection.app.squareEntries.set(index, map);
            }
        } catch (Exception e) {
            connection.app.logError(e);
        }
    }

    // Drops entries older than one hour
    public final void pruneOldEntries(int index) {
        try {
            // Entries whose timestamp is more than 3600000 ms before now are removed in place; the
            // map is shared with squareEntries, so no write-back is needed.
            HashMap<String, Long> map = connection.app.squareEntries.get(index);
            long currentTimeMillis = System.currentTimeMillis();
            if (map.size() > 0) {
                Iterator<Map.Entry<String, Long>> iterator = map.entrySet().iterator();
                while (iterator.hasNext()) {
                    Map.Entry<String, Long> entry = iterator.next();
                    // Every key and timestamp checked is printed to standard output.
                    System.out.println("Key: " + entry.getKey() + " Value: " + entry.getValue());
                    if (currentTimeMillis - entry.getValue() > 3600000L) {
                        iterator.remove();
                    }
                }
            }
        } catch (Exception e) {
            connection.app.logError(e);
        }
    }

    // Returns false when a key of the square was not seen before and the driver was notified
    public final boolean notifyIfNew(String keys, int index, String squareName) {
        // Looks only at the first key not in the square's entry map and returns false from within
        // that pass; if every key is already known (or an exception is logged) the method falls
        // through and returns true.
        try {
            long startTime = System.currentTimeMillis();
            HashMap<String, Long> map = connection.app.squareEntries.get(index);
            String[] arr = keys.split(",");
            for (int i = 0; i < arr.length; i++) {
                if (!map.containsKey(arr[i])) {
                    // A non-empty mute list switches to the first branch; a muted square returns
                    // false before anything plays and before its keys are marked as seen, so the
                    // same key is checked again on the next update.
                    if (connection.app.squareMuted != null && connection.app.squareMuted.size() > 0) {
                        if (connection.app.squareMuted.get(index).booleanValue()) {
                            return false;
                        }
                        if (!arr[i].trim().equals("")) {
                            String key = arr[i];
                            String nearSquare = connection.app.getResString(R.string.key_blig_square);
                            String ready = connection.app.getResString(R.string.key_gotov);
                            // The app is brought to the front only when no screen button is set,
                            // auto-front equals 1, the square is the near-square one and the
                            // current status, lowercased, equals the ready text.
                            if (connection.app.screenButton.equals("") && connection.app.autoFront == 1
                                    && connection.app.squareNames.get(index).equals(nearSquare)
                                    && connection.app.currentStatus.toLowerCase().equals(ready)) {
                                showAppAtFront(key);
                            }
                            if (connection.app.showOrderToasts) {
                                showToast(key);
                            }
                            // Sound plays when silent mode is off or forced by forceSound == 1,
                            // and never while soundBlocked is set. Without voice the alarm plays;
                            // with voice the key is spoken unless preferAlarm asks for the alarm.
                            if ((!connection.app.silentMode || connection.app.forceSound == 1) && !connection.app.soundBlocked) {
                                if (!connection.app.voiceEnabled) {
                                    // alarmSounded makes later keys in the same hotorders batch
                                    // skip the alarm.
                                    playNotificationSound(alarmSounded);
                                    alarmSounded = true;
                                } else if (!connection.app.preferAlarm) {
                                    connection.app.log("mute 4");
                                    connection.app.speak(key);
                                } else {
                                    playNotificationSound(alarmSounded);
                                    alarmSounded = true;
                                }
                            }
                        }
                        // With the square screen open the keys are not marked here;
                        // processOrderCommand then skips updateEntryMap too.
                        if (connection.app.squareActivity != null) {
                            return false;
                        }
                    } else {
                        // Without a mute list a per-square setting decides: any stored value other
                        // than empty or "false" silences the square, unless forceSound equals 1.
                        if (!connection.app.getSetting(squareName).equals("") && !connection.app.getSetting(squareName).equals("false")
                                && connection.app.forceSound != 1) {
                            return false;
                        }
                        if (!arr[i].trim().equals("")) {
                            String key = arr[i];
                            String nearSquare = connection.app.getResString(R.string.key_blig_square);
                            String ready = connection.app.getResString(R.string.key_gotov);
                            if (connection.app.autoFront == 1 && connection.app.squareNames.get(index).equals(nearSquare)
                                    && connection.app.currentStatus.toLowerCase().equals(ready)) {
                                showAppAtFront(key);
                            }
                            if (connection.app.showOrderToasts) {
                                showToast(key);
                            }
                            if ((!connection.app.silentMode || connection.app.forceSound == 1) && !connection.app.soundBlocked) {
                                if (!connection.app.voiceEnabled) {
                                    playNotificationSound(alarmSounded);
                                    alarmSounded = true;
                                } else if (!arr[i].trim().equals("")) {
                                    connection.app.speak(arr[i]);
                                }
                            }
                        }
                        if (connection.app.squareActivity != null) {
                            return false;
                        }
                    }
                    // Marks every key of this update as seen, so they are not announced again
                    // within the hour kept by pruneOldEntries.
                    updateEntryMap(keys, index);
                    return false;
                }
            }
            // Only reached when no new key was found; calls over 100 ms are logged with the keys,
            // index and square name.
            long elapsedTime = System.currentTimeMillis() - startTime;
            String logStr = "timing:" + elapsedTime + " reader containInMap: sum:" + keys + " ind:" + index + " per:" + squareName;
            if (elapsedTime > 100L) {
                connection.app.log(logStr);
            }
        } catch (Exception e) {
            connection.app.logError(e);
        }
        return true;
    }

    /**
     * Starts a new AlarmPlayer only when alreadyPlayed is false; the result is always true.
     */
    public final boolean playNotificationSound(boolean alreadyPlayed) {
        if (!alreadyPlayed) {
            new AlarmPlayer(connection.app);
        }
        return true;
    }

    /**
     * Routes one decrypted message by its prefix, checked in the order below, and passes the
     * remainder to one handler. The first matching prefix wins; a message matching none is
     * ignored, and any exception is logged.
     */
    public void dispatchMessage(String in) {
        try {
            String dialog = "dialog:";
            String tvna = "text_na_ekrane:";
            String btna = "button_na_ekrane:";
            String menuna = "menu_na_ekrane:";
            String drvrate = "balance:";
            String tvdial = "text_dialoga:";
            String btdial = "button_dialoga:";
            String dataTimeDialog = "time_dialoga:";
            String jk_var = "var:";
            String jk_p = "p:";
            String jk_timestart = "time_podachi:";
            String id_bort = "id_bort:";
            String parallel = "parallel:";
            String parallel_free = "parallel_free:";
            String allpredzakaz = "text_predz:";
            String delete_predzakaz = "del:";
            String mypredzakaz = "text_mypredz:";
            String del_my_predzakaz = "delmy:";
            String set_is_admin = "admin:";
            String knopka_phone = "knopka_phone:";
            String setheader = "queue:";
            String setstatus = "status:";
            String setsidebar = "pozivnoi:";
            String enableloging = "getlog:";
            String lmsg = "lmsg:";
            String hotorders = "hotorders:";
            String zones = "zones:";
            String opt = "opt:";
            String sborlog = "sborlog:";
            String md5zone = "md5zone:";
            String pricezones = "pricezones:";
            String chat = "chat:";
            String chat_client = "chat_client:";
            String menu_gorod = "settings:";
            String info_order = "info_order:";
            String cars = "cars:";
            String cur_car = "cur_car:";
            String gorod = "gorod:";
            String info_order2 = "info_order2:";
            String info_order3 = "info_order3:";
            String pricezonesmg = "pricezonesmg:";
            String pol_hochu_domoi = "pol_hochu_domoi:";
            String order_bort = "order_bort:";
            String routes = "routes:";
            String orders = "orders:";
            String id_dialoga = "id_dialoga:";
            String list_orders = "list_orders:";
            String move_money_status = "move_money_status:";

            // "text_dialoga:" is removed and the button, time and id markers become '#'. Example:
            // "dialog:text_dialoga:T button_dialoga:B time_dialoga:S id_dialoga:7" becomes "T #B
            // #S #7", four parts; three parts carry no dialog id.
            if (in.startsWith(dialog)) {
                String dialogText = in.replaceFirst(dialog, "").replaceFirst(tvdial, "")
                        .replace(btdial, "#").replace(dataTimeDialog, "#").replace(id_dialoga, "#");
                String[] arr = dialogText.split("#");

                if (arr.length >= 3) {
                    handleDialogParts(arr);
                } else if (dialogText.equals("##") || dialogText.equals("###")) {
                    handleCallResult("", "", "", "", "");
                } else {
                    String errString = connection.app.getResString(R.string.error_parsing_the_output_of_the_dialog_box) + ":" + in;
                    showDriverLog(errString);
                }
            } else if (in.startsWith(move_money_status)) {
                String json2 = in.replaceFirst(move_money_status, "");
                String str;
                // Only JSON whose "move_money_to_client" is "t" counts as success; anything else,
                // including non-JSON text, is shown as a failure with the raw payload appended.
                if (json2.startsWith("{")) {
                    JSONObject object = new JSONObject(json2);
                    String stat = object.getString("move_money_to_client");
                    if (stat.equals("t")) {
                        str = connection.app.getResString(R.string.money_transfer_succes);
                    } else {
                        str = connection.app.getResString(R.string.money_transfer_fail) + ":" + json2;
                    }
                } else {
                    str = connection.app.getResString(R.string.money_transfer_fail) + ":" + json2;
                }
                showToast(str);
            } else if (in.startsWith(gorod)) {
                String gorod2 = in.replaceFirst(gorod, "");
                connection.app.city = gorod2;
            } else if (in.startsWith(order_bort)) {
                // The payload is only parsed as a JSON array to see whether it is valid; nothing
                // is stored.
                String json2 = in.replaceFirst(order_bort, "");
                validateJson(json2);
            } else if (in.startsWith(orders)) {
                String k1 = in.replaceFirst(orders, "");
                startJkSync(k1);
            } else if (in.startsWith(list_orders)) {
                String json2 = in.replaceFirst(list_orders, "");
                handleOrderJsonList(json2);
            } else if (in.startsWith(menu_gorod)) {
                String str1 = in.replaceFirst(menu_gorod, "");
                requestOrders(str1);
            } else if (in.startsWith(routes)) {
                String str1 = in.replaceFirst(routes, "");
                saveRoutes(str1);
            } else if (in.startsWith(tvna)) {
                String str1 = in.replaceFirst(tvna, "");
                showDriverLog(str1);
            } else if (in.startsWith(btna)) {
                String str1 = in.replaceFirst(btna, "");
                setDriverStatus(str1);
            } else if (in.startsWith(menuna)) {
                String str1 = in.replaceFirst(menuna, "");
                setLastStatus(str1);
            } else if (in.startsWith(jk_p)) {
                String str1 = in.replaceFirst(jk_p, "");
                handleGoToPoints(str1);
            } else if (in.startsWith(jk_timestart)) {
                String str1 = in.replaceFirst(jk_timestart, "");
                setShiftStartTime(str1);
            } else if (in.startsWith(id_bort)) {
                String str1 = in.replaceFirst(id_bort, "");
                setBortId(str1);
            } else if (in.startsWith(jk_var)) {
                String str1 = in.replaceFirst(jk_var, "");
                applyServerSettings(str1);
            } else if (in.startsWith(drvrate)) {
                String str1 = in.replaceFirst(drvrate, "");
                setDriverRate(str1);
            } else if (in.startsWith(parallel)) {
                String logPrefix = parallel;
            } else if (in.startsWith(parallel_free)) {
                String logPrefix = parallel_free;
            } else if (in.startsWith(allpredzakaz)) {
                String logPrefix = allpredzakaz;
            } else if (in.startsWith(delete_predzakaz)) {
                String logPrefix = delete_predzakaz;
            } else if (in.startsWith(mypredzakaz)) {
                String str1 = in.replaceFirst(mypredzakaz, "");
                handlePredzakazList(str1);
            } else if (in.startsWith(del_my_predzakaz)) {
                String str1 = in.replaceFirst(del_my_predzakaz, "");
                updatePredzakazCount(str1);
            } else if (in.startsWith(set_is_admin)) {
                String str1 = in.replaceFirst(set_is_admin, "");
                setPendingFlag(str1);
            } else if (in.startsWith(knopka_phone)) {
                String str1 = in.replaceFirst(knopka_phone, "");
                savePhoneRecord(str1);
            } else if (in.startsWith(setheader)) {
                String str1 = in.replaceFirst(setheader, "");
                setHeaderText(str1);
            } else if (in.startsWith(setstatus)) {
                String str1 = in.replaceFirst(setstatus, "");
                setStatusText(str1);
            } else if (in.startsWith(setsidebar)) {
                String str1 = in.replaceFirst(setsidebar, "");
                setSidebarText(str1);
            } else if (in.startsWith(enableloging)) {
                String str1 = in.replaceFirst(enableloging, "");
                setTrackingEnabled(str1);
            } else if (in.startsWith(lmsg)) {
                String str1 = in.replaceFirst(lmsg, "");
                resetTaxometrState(str1);
            } else if (in.startsWith(hotorders)) {
                String str1 = in.replaceFirst(hotorders, "");
            } else if (in.startsWith(chat_client)) {
                String str1 = in.replaceFirst(chat_client, "");
                handleChatClient(str1);
            } else if (in.startsWith(chat)) {
                String str1 = in.replaceFirst(chat, "");
                handleChatMessage(str1);
            } else if (in.startsWith(zones)) {
                String str1 = in.replaceFirst(zones, "");
                setSquareText(str1);
            } else if (in.startsWith(opt)) {
                String str1 = in.replaceFirst(opt, "");
                applyTaxometrConfig(str1);
            } else if (in.startsWith(sborlog)) {
                String str1 = in.replaceFirst(sborlog, "");
                setOrderFlag(str1);
            } else if (in.startsWith(md5zone)) {
                String str1 = in.replaceFirst(md5zone, "");
                loadZones(str1);
            } else if (in.startsWith(pricezones)) {
                String str1 = in.replaceFirst(pricezones, "");
                setPriceZones(str1);
            } else if (in.startsWith(pol_hochu_domoi)) {
                String str1 = in.replaceFirst(pol_hochu_domoi, "");
                // The polygon is saved before the activity is started; the start uses mainActivity
                // without a null check, so the outer catch logs an exception when it is absent.
                connection.app.saveGoHomePolygon(str1);
                Intent intent = new Intent();
                intent.setClass(connection.app.mainActivity, goHomeActivity.class);
                connection.app.mainActivity.startActivity(intent);
            } else if (in.startsWith(pricezonesmg)) {
                String str1 = in.replaceFirst(pricezonesmg, "");
                connection.app.setPriceZonesMg(str1);
            } else if (in.equals("dismiss_loader")) {
                connection.app.hideProgress();
            } else if (in.startsWith(info_order)) {
                String str1 = in.replaceFirst(info_order, "");
                openInfoOrder(str1);
            } else if (in.startsWith(info_order2)) {
                String str1 = in.replaceFirst(info_order2, "");
                openMapInfoList(str1);
            } else if (in.startsWith(info_order3)) {
                String str1 = in.replaceFirst(info_order3, "");
                openMapInfoList2(str1);
            } else if (in.startsWith(cars)) {
                String json2 = in.replaceFirst(cars, "");
                // Car lists and the current car are stored as preferences only when the payload
                // parses as JSON; an empty payload is skipped.
                if (json2.length() > 0) {
                    try {
                        JSONArray object = new JSONArray(json2);
                        connection.app.setPref("cars", object.toString());
                    } catch (Exception e) {
                        connection.app.logError(e);
                    }
                }
            } else if (in.startsWith(cur_car)) {
                String json2 = in.replaceFirst(cur_car, "");
                if (json2.length() > 0) {
                    try {
                        JSONObject object = new JSONObject(json2);
                        connection.app.setPref("cur_car", object.toString());
                    } catch (Exception e) {
                        connection.app.logError(e);
                    }
                }
            } else if (in.startsWith(list_orders)) {
                String data = in.replaceFirst(list_orders, "");
                data = list_orders + data;
            } else if (in.startsWith("del_square")) {
                if (connection.app.squareActivity != null) {
                    connection.app.squareActivity.resetAll();
                } else {
                    connection.app.clearSquares();
                }
            }
        } catch (
                Exception e) {
            connection.app.logError(e);
        }
    }

    /**
     * Brings the main activity forward and selects the square tab on its handler, but only when
     * the app's shouldBringToFront allows it.
     */
    public void showAppAtFront(final String str) {
        try {
            if (connection.app.shouldBringToFront()) {
                connection.app.openActivity(SidemenuSampleActivity.class);
                connection.app.mainActivity._handler.post(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            connection.app.mainActivity.setCurrentTab("TabSquare");
                        } catch (Exception e) {
                            connection.app.logError(e);
                        }

                    }
                });

                // When order toasts are on, notifyIfNew has already shown this key, so the toast
                // here is for the case where they are off.
                if (!connection.app.showOrderToasts) {
                    showToast(str);
                }
                String logStr = "вывели приложение вверх";
                connection.app.log(logStr);
            }
        } catch (Exception e) {
            connection.app.logError(e);
        }
    }

    /**
     * Skips null text and any text containing "random"; otherwise shows it uppercased in a long
     * toast posted to the main handler.
     */
    public void showToast(final String text) {
        try {
            if (text != null) {
                if (!text.contains("random")) {
                    connection.app.mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                Toast.makeText(connection.app, text.toUpperCase(), Toast.LENGTH_LONG).show();
                            } catch (Exception e) {
                                connection.app.logError(e);
                            }
                        }
                    });
                }
            }
        } catch (Exception e) {
            connection.app.logError(e);
        }
    }

    /**
     * Takes the parts of a dialog message: title, buttons, time and an optional dialog id. It
     * cleans tags from the title, shows it, reports four-part dialogs back to the server and then
     * either closes the trip when the title holds the final cost or passes the parts to
     * handleCallResult.
     */
    public final void handleDialogParts(String[] aarr) {
        String str = "";
        String oldstrnot_top = "";
        String oldstrmusic = "";
        String[] arr;
        String[] key;
        int startInd;
        int endInd;
        String arrZero = aarr[0];

        // Tags like {<...,text=...>} in the title are replaced by their text part
        try {
            ArrayList<String> tagvalarr = new ArrayList<String>();
            // Each "{<...>}" tag is collected and replaced by "[tv]" in the title. Example: "Pay
            // {<x,text=100>} now" gives the tag "x,text=100" and the title "Pay [tv] now".
            Pattern regex = Pattern.compile("\\{<(.*?)>\\}");
            Matcher m = regex.matcher(arrZero);
            int ko = 0;

            while (m.find()) {
                tagvalarr.add(m.group(1));
                arrZero = arrZero.replace(m.group(), "[tv]");
                ko += 1;
            }
            key = tagvalarr.toArray(new String[tagvalarr.size()]);
            if (ko != 0) {

                // Splitting on the marker gives the text pieces around the tags; text before the
                // first tag comes first, so pieces and tags alternate starting with text.
                String array[] = arrZero.split("\\[tv\\]");
                ArrayList<String> encodedList = new ArrayList<String>();

                boolean partsDone = false;
                boolean keysDone = false;

                startInd = 0;
                endInd = 0;

                // Interleave the text pieces with the tag values until both are used up
                do {
                    if (endInd < array.length) {
                        String ser1 = array[endInd];
                        if (ser1 != null && !ser1.trim().equals("")) {
                            encodedList.add(ser1.trim());
                        }
                        endInd++;
                    } else {
                        partsDone = true;
                    }
                    if (startInd < key.length) {
                        encodedList.add(key[startInd].trim());
                        startInd++;
                    } else {
                        keysDone = true;
                    }
                } while (!partsDone || !keysDone);

                String decoded = "";

                startInd = 0;
                endInd = encodedList.size();
                String substr = "";
                // Tags keep only what follows ",text=", and plain pieces are joined as they are.
                // The example decodes to "Pay100now", because trimmed pieces are joined without
                // spaces.
                while (startInd < endInd) {
                    substr = encodedList.get(startInd);
                    if (substr.contains(",text=")) {
                        try {
                            String[] decoder = substr.split(",text=");
                            decoded += decoder[1];
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                    else {
                        decoded += substr;
                    }
                    startInd++;
                }
                arrZero = decoded;
            }
        } catch (Exception e) {
            connection.app.logError(e);
        }

        // The title is shown after tag decoding even when decoding failed, in which case the raw
        // title with "[tv]" markers is used.
        connection.app.setDialogText(str, arrZero);

        // Only four-part dialogs carry an id. The report holds the id and local time in
        // "yyyy-MM-dd HH:mm:ss.SSS", plus the previous dialog's id and time when there was one,
        // and this dialog then becomes the previous one.
        if (aarr.length == 4) {
            try {
                SimpleDateFormat sdfDate = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS");
                String strDate = sdfDate.format(new Date());

                JSONObject jo = new JSONObject();
                jo.put("id_dialoga", aarr[3]);
                jo.put("date_dialoga", strDate);

                if (lastDialogInfo != null) {
                    jo.put("id_dialoga_prev", lastDialogInfo.getString("id_dialoga"));
                    jo.put("date_dialoga_prev", lastDialogInfo.getString("date_dialoga"));
                }
                connection.app.sendCommand("dialog_info:" + jo.toString());
                lastDialogInfo = jo;
            } catch (Exception e) {
                connection.app.logError(e);
            }
        }

        String finalTxt = connection.app.getResString(R.string.the_final_cost_of_the_trip);
        // The original title, not the decoded one, is checked case-insensitively for the localized
        // final-cost text or "итого:".
        boolean finalCost = aarr[0].toLowerCase().contains(finalTxt.toLowerCase())
                || aarr[0].toLowerCase().contains("итого:");
        if (finalCost) {
            double sum = 0.0;
            long sec = 0;
            String lon = "";
            String lat = "";
            String orderId = "null";
            try {
                // Distance, time, last position and order id are read before the resets below
                // clear the taximeter, so the track point logged afterwards keeps the trip's final
                // values.
                if (connection.app.additionService != null) {
                    sum = connection.app.additionService.distance;
                    sec = connection.app.additionService.timeSum;
                    lon = String.valueOf(connection.app.additionService.lastLongitude);
                    lat = String.valueOf(connection.app.additionService.lastLatitude);
                    orderId = String.valueOf(connection.app.additionService.getOrderId());
                }

            } catch (Exception e) {
                connection.app.logError(e);
            }
            // The taximeter, route points, coordinates and the stored "fname" are reset in one
            // try, so a failure stops the remaining resets in it but not the steps after it.
            try {
                connection.app.log("итого resetTaxometr");
                connection.app.stopTaxometer();
                connection.app.additionService.resetCalc();
                connection.app.additionService.resetTaxometr2();
                connection.app.clearGoToPoints();
                connection.app.additionService.clearDsCoords();
                connection.app.removeSetting("fname");

            } catch (Exception e) {
                connection.app.logError(e);
            }
            try {
                // Unless the point-taximeter flag is "true" the payment screen opens; when it is
                // set, the screen text is cleared and the flag reset to "false" instead.
                String tt = connection.app.getSetting("taxometr_tochka");
                if (!tt.equals("true")) {
                    openPriceActivity(aarr);
                }
                else {
                    str = "";
                    showDriverLog(str);
                    connection.app.setPref("taxometr_tochka", "false");
                }
            } catch (Exception e) {
                connection.app.logError(e);
            }
            try {
                if (connection.app.additionService != null) {
                    connection.app.additionService.logTrackPoint(sum, sec, lon, lat, 4, orderId);
                }

            } catch (Exception e) {
                connection.app.logError(e);
            }
            try {
                String resetLog = "resetTaxometr itogo"
                        + " id_order=" + orderId;
                connection.app.trace();
            } catch (Exception e) {
                connection.app.logError(e);
            }
        }
        else {
            String not_top = "";
            String strMusic = "";
            // A buttons part containing "not_top" is removed from the ';'-separated list and kept
            // separately; the other parts are rebuilt with TextBuilder and ';'. The same is then
            // done for a "music" part.
            if (aarr[1].contains("not_top")) {
                arr = aarr[1].split(";");
                for (int k = 0; k < arr.length; k++) {
                    if (arr[k].contains(("not_top"))) {
                        not_top = arr[k];
                    } else {
                        oldstrnot_top = TextBuilder.append(TextBuilder.start(oldstrnot_top), arr[k], ";");
                    }
                }
                aarr[1] = oldstrnot_top;
            }
            if (aarr[1].contains("music")) {
                arr = aarr[1].split(";");
                for (int k = 0; k < arr.length; k++) {
                    if (arr[k].contains(("music"))) {
                        strMusic = arr[k];
                    } else {
                        oldstrmusic = TextBuilder.append(TextBuilder.start(oldstrmusic), arr[k], ";");
                    }
                }
                aarr[1] = oldstrmusic;
            }
            // The trimmed buttons and the extracted not_top and music parts go on to
            // handleCallResult together with the title and time.
            handleCallResult(aarr[0], aarr[1], aarr[2], not_top, strMusic);
        }
    }

    /**
     * Ends any downtime, works out the trip sum from the final-cost title, speaks it and opens the
     * payment screen; it does nothing when the main activity is absent.
     */
    public final void openPriceActivity(String[] aarr) {
        String sum = "0";
        try {
            refreshMap();
            if (connection.app.mainActivity != null) {
                // An open downtime is closed with the free idle time from the server parameter,
                // and the work screen is marked inactive.
                if (connection.app.additionService.downtimeStart != 0L) {
                    int freeIdle = connection.app.getIntParam("prostoi_t_free");
                    connection.app.additionService.finishDowntime(true, freeIdle);
                    if (connection.app.workScreen != null) {
                        connection.app.workScreen.active = false;
                    }
                }
                connection.app.setPref("last_point_prostoi_lat", "0");
                connection.app.setPref("last_point_prostoi_lot", "0");
                if (aarr.length > 0) {
                    // parts[1] is the text after the first "итого:". With no currency set, the
                    // first word is taken: " 350 р" gives "350"; with a currency, that text is
                    // removed from it.
                    String[] parts = aarr[0].split("итого:");
                    if (connection.app.currency.equals("")) {
                        sum = parts[1].trim().split(" ")[0];
                        new DataDownloader(connection.app);
                    } else {
                        sum = parts[1].replace(connection.app.currency, "");
                    }
                    double total = Double.valueOf(sum);
                    // A positive discount is subtracted before speaking. Example: 350 with a
                    // discount of 100 speaks 250, and with a discount of 400 the result is clamped
                    // to 0.
                    if (connection.app.discount > 0.0) {
                        double rest = total - connection.app.discount;
                        if (!(rest > 0.0)) {
                            rest = 0.0;
                        }
                        new VoicePlayer(true, String.valueOf(rest), connection.app);
                        sum = String.valueOf(rest);
                    } else {
                        String spoken = sum.trim();
                        // A sum of "0" is not spoken for cities "37" and "318"; every other city,
                        // and every non-zero sum, is spoken.
                        if (!connection.app.city.equals("37") && !connection.app.city.equals("318") || !spoken.equals("0")) {
                            new VoicePlayer(true, spoken, connection.app);
                        }
                    }
                }
                // The dialog parts are kept on the app for the payment screen, and the payment
                // object is built from the time part (aarr[2]) before the activity starts.
                connection.app.lastPriceInfo = aarr;
                Intent intent = new Intent();
                intent.setClass(connection.app.mainActivity, PriceActivity.class);
                intent.putExtra("sum", sum);
                connection.app.orderPayment = new OrderPayment(aarr[2], connection.app, false);
                connection.app.mainActivity.startActivity(intent);
                if (connection.app.workScreen != null) {
                    connection.app.workScreen.resetOrder();
                    connection.app.workScreen.clearStatusViews();
                    connection.app.workScreen.clearExtraButtons();
                }
            }
        } catch (Exception e) {
            connection.app.logError(e);
        }
    }

    /**
     * Stops the taximeter, clears its counters, coordinates and route points, sets the order id to
     * 0 and clears the work screen's order views.
     */
    public void cancelOrder() {
        try {
            connection.app.stopTaxometer();
            connection.app.additionService.resetCalc();
            connection.app.additionService.resetTaxometr2();
            connection.app.additionService.clearDsCoords();
            connection.app.clearGoToPoints();
            connection.app.additionService.orderId = 0;
            connection.app.log("otmenaZakakza idorder=0");
            if (connection.app.workScreen != null) {
                connection.app.workScreen.resetOrder();
                connection.app.workScreen.clearStatusViews();
                connection.app.workScreen.clearExtraButtons();
            }
        } catch (Exception e) {
            connection.app.logError(e);
        }
    }

    /**
     * With an empty not_top value the dialog goes to the work screen on its handler. Otherwise no
     * dialog is shown: the music plays, the title is toasted, the map is refreshed and the command
     * may be answered directly.
     */
    public final void showCallDialog(final String h, final String b, final String id, final String t, final String m) {
        try {
            if (t.equals("")) {
                if (connection.app.workScreen != null) {
                    connection.app.workScreen.handler.post(new Runnable() {
                        @Override
                        public void run() {
                            connection.app.workScreen.handleOrderMessage(h, b, id, t, m);
                        }
                    });
                }
            } else {
                connection.app.playMusic(m);
                showToast(h);
                refreshMap();
                try {
                    // Example: buttons "btn:ok12;Close" split into two parts; the first part's
                    // text after ':' is "ok12", which contains "ok", so "02:ok12" is sent. Any
                    // other shape sends nothing.
                    String[] arr = b.split(";");
                    if (arr.length == 2) {
                        String[] arr1 = arr[0].split(":");
                        String code = "";
                        if (arr1[1].contains("ok")) {
                            code = arr1[1];
                            connection.app.sendCommand("02:" + code);
                        }
                    }
                } catch (Exception e) {
                    connection.app.logError(e);
                }
            }
        } catch (Exception e) {
            try {
                connection.app.logError(e);
            } catch (Exception e2) {
                connection.app.logError(e2);
            }
        }
    }

    /**
     * Posts the visibility flag to the main activity's online state; nothing happens when there is
     * no main activity.
     */
    public void setDialogVisible(final boolean visible)
    {
        try
        {
            if (connection.app.mainActivity != null)
            {
                connection.app.mainActivity._handler.post(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        try
                        {
                            connection.app.mainActivity.setOnlineState(visible);
                        }
                        catch (Exception e)
                        {
                            connection.app.logError(e);
                        }
                    }
                });
            }
        }
        catch (Exception e)
        {
            connection.app.logError(e);
        }
    }

    /**
     * Posted to the main handler: closes open dialogs, plays the error sound and puts the text on
     * the work screen through showSecondaryText.
     */
    public void showError(final String text) {
        try {
            if (connection.app.mainActivity != null) {
                connection.app.mainActivity._handler.post(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            connection.app.dismissDialogs();
                            String error = connection.app.getResString(R.string.error);
                            connection.app.playErrorSound();

                            showSecondaryText(text);
                        } catch (Exception e) {
                            connection.app.logError(e);
                        }
                    }
                });
            }
        } catch (Exception e) {
            connection.app.logError(e);
        }
    }

    /**
     * Turns '&'-separated text into lines, each followed by a newline. Example: "a&b" becomes
     * "a\nb\n"; text without '&' is returned unchanged; on an exception the partial result is
     * returned.
     */
    public String joinLines(String txt) {
        String newTxt = "";
        try {
            String[] arr = txt.split("&");

            if (arr.length <= 1) {
                return txt;
            } else {
                for (int i = 0; i < arr.length; i++) {
                    newTxt = newTxt.concat(arr[i] + "\n");
                }
            }

        } catch (Exception e) {
            connection.app.logError(e);
        }

        return newTxt;
    }

    /**
     * Writes the text to the work screen only when both the work screen and the main activity
     * exist.
     */
    public void showSecondaryText(final String text) {
        try {
            if (connection.app.workScreen != null) {
                if (connection.app.mainActivity != null) {
                    connection.app.mainActivity._handler.post(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                connection.app.workScreen.setMessageText(text);
                            } catch (Exception e) {
                                connection.app.logError(e);
                            }
                        }
                    });
                }
            }
        } catch (Exception e) {
            connection.app.logError(e);
        }
    }

    /**
     * A non-empty "yyyy-MM-dd HH:mm:ss" value restarts the countdown toward that time; an empty
     * value stops the countdown and clears the shift start. Nothing happens without a main
     * activity.
     */
    public void setShiftStartTime(String startShift) {
        try {
            if (connection.app.mainActivity != null) {
                if (startShift.length() > 0) {
                    SimpleDateFormat sdfDate = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                    // Strict parsing rejects out-of-range fields; on any parse error the date
                    // stays null and minutesUntil then logs the failure and returns 0.
                    sdfDate.setLenient(false);
                    Date date = null;
                    try {
                        date = sdfDate.parse(startShift);
                    } catch (ParseException e) {
                        e.printStackTrace();
                    } catch (android.net.ParseException e) {
                        e.printStackTrace();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    // date is a new object on every call, so a new countdown is started on every
                    // non-empty message.
                    if (connection.app.shiftStart == null || date != connection.app.shiftStart) {
                        connection.app.shiftStart = date;
                        if (connection.app.countdown != null) {
                            connection.app.countdownStopped = false;
                            connection.app.countdown.elapsed = 0;
                            connection.app.countdown.minutes = minutesUntil(date);
                            // A running countdown thread is stopped before it is replaced.
                            if (connection.app.countdown.isAlive()) {
                                connection.app.countdown.stop();
                            }
                            connection.app.countdown = new CountdownThread(minutesUntil(date), connection.app);
                        } else {
                            connection.app.countdown = new CountdownThread(minutesUntil(date), connection.app);
                        }
                    }
                } else {
                    if (connection.app.countdown != null) {
                        connection.app.countdownStopped = true;
                        connection.app.countdown.elapsed = 0;
                        connection.app.countdown.minutes = 0;
                        connection.app.timerText = "";
                    }
                    connection.app.shiftStart = null;
                }
            }
        } catch (Exception e) {
            connection.app.logError(e);
        }
    }

    /**
     * A non-empty id is trimmed, stored on the app and in preferences, and the connection is told
     * the bort changed.
     */
    public void setBortId(String bortid) {
        try {
            if (bortid.length() != 0) {
                bortid = bortid.trim();
                connection.app.setBortId(bortid);
                connection.app.setPref("idbort", bortid);
                String logStr = "idbort:" + bortid;
                connection.onBortChanged();
            }
        } catch (Exception e) {
            connection.app.logError(e);
        }
    }

    /**
     * Rounds the time left up to whole minutes. Example: 90 s ahead gives 1.5 and returns 2; 90 s
     * in the past gives -1.5 and returns -1; a null date returns 0 after logging.
     */
    public int minutesUntil(Date dateTo) {
        try {
            long diffInMs = dateTo.getTime() - System.currentTimeMillis();
            double diffInMin = diffInMs / (60.0 * 1000.0);
            return (int) Math.ceil(diffInMin);
        } catch (Exception e) {
            connection.app.logError(e);
        }

        return 0;
    }

    /**
     * The raw text is stored first, then parsed; a value that is not a number throws before the
     * balance view is updated.
     */
    public final void setDriverRate(final String drvrate) {
        try {
            updateLoaderState();
            connection.app.balanceText = drvrate;
            connection.app.balance = Double.parseDouble(drvrate);
            if (drvrate.length() > 0 && drvrate != "null") {
                if (connection.app.mainActivity != null) {
                    connection.app.mainActivity._handler.post(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                connection.app.mainActivity.showBalance(drvrate, true);
                            } catch (Exception e) {
                                connection.app.logError(e);
                            }
                        }
                    });
                }
            }
        } catch (Exception e) {
            connection.app.logError(e);
        }
    }

    /**
     * With a main activity the online state is shown unless the app is suspended; without one the
     * app is simply marked online.
     */
    public void updateLoaderState() {
        try {
            if (connection.app.mainActivity != null) {
                connection.app.mainActivity._handler.post(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            if (!connection.app.suspended) {
                                connection.app.mainActivity.setOnlineState(true);
                            }
                        } catch (Exception e) {
                            connection.app.logError(e);
                        }
                    }
                });
            } else {
                connection.app.setOnline(true);
            }
        } catch (Exception e) {
            connection.app.logError(e);
        }
    }

    /**
     * Returns the string field, or "" when it is missing; JSON errors are silent and other errors
     * are logged.
     */
    public String optStringField(JSONObject json, String name) {
        try {
            return json.getString(name);
        } catch (JSONException e) {
        } catch (Exception e) {
            connection.app.logError(e);
        }
        return "";
    }

    /**
     * The text is kept on the app so the square screen can show it when it opens later, and it is
     * also pushed to that screen if it is open now.
     */
    public final void setSquareText(final String squareText) {
        try {
            connection.app.zonesText = squareText;
            if (connection.app.squareActivity != null) {
                connection.app.squareActivity.handler.post(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            connection.app.squareActivity.setZonesText(squareText);
                        } catch (Exception e) {
                            connection.app.logError(e);
                        }
                    }
                });
            }
        } catch (Exception e) {
            connection.app.logError(e);
        }
    }

    /**
     * Expects six ';'-separated "key:value" fields and stores the value after the first ':' of
     * each, together with the driver and car data from the app. With no row one is inserted, with
     * exactly one row it is updated, and with more rows nothing is written.
     */
    public final void savePhoneRecord(String line) {
        Cursor cursor = null;
        try {

            String[] menuArr = line.split(";");

            if (menuArr.length == 6) {
                PhoneDao dao = connection.app.getPhoneDao();
                cursor = dao.query();
                int count = cursor.getCount();
                if (count == 0) {
                    ContentValues values = dao.buildValues(menuArr[0].split(":")[1], menuArr[1].split(":")[1], menuArr[2].split(":")[1],
                            menuArr[3].split(":")[1], menuArr[4].split(":")[1], menuArr[5].split(":")[1],
                            connection.app.carBrand, connection.app.carColor, connection.app.carNumber, connection.app.driverName,
                            connection.app.login, connection.app.carYear, connection.app.carClass, connection.app.parkName,
                            String.valueOf(connection.app.taxometrStatus));
                    dao.db.insert("phone", null, values);
                } else if (count == 1) {
                    if (cursor.moveToFirst()) {
                        dao.update(cursor.getLong(0), menuArr[0].split(":")[1], menuArr[1].split(":")[1], menuArr[2].split(":")[1],
                                menuArr[3].split(":")[1], menuArr[4].split(":")[1], menuArr[5].split(":")[1],
                                connection.app.carBrand, connection.app.carColor, connection.app.carNumber, connection.app.driverName,
                                connection.app.login, connection.app.carYear, connection.app.carClass, connection.app.parkName,
                                String.valueOf(connection.app.taxometrStatus));
                    }
                }
            }
        } catch (Exception e) {
            connection.app.logError(e);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    /**
     * The status is also kept in currentStatus, which notifyIfNew compares with the ready text
     * before bringing the app forward.
     */
    public final void setStatusText(final String status) {
        try {
            connection.app.currentStatus = status;
            if (connection.app.mainActivity != null) {
                connection.app.mainActivity._handler.post(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            connection.app.mainActivity.handleServerStatus(status);
                        } catch (Exception e) {
                            connection.app.logError(e);
                        }
                    }
                });
            }
        } catch (Exception e) {
            connection.app.logError(e);
        }
    }

    /**
     * Hides the progress indicator, keeps the text as the current screen text, forwards it to the
     * work screen and logs it under the localized driver-log labels.
     */
    public void showDriverLog(final String text) {
        try {
            connection.app.hideProgress();
            connection.app.screenText = text;
            if (connection.app.workScreen != null && connection.app.mainActivity != null) {
                    connection.app.workScreen.handler.post(new Runnable() {
                        @Override
                        public void run() {
                            connection.app.workScreen.processMessage(text);
                        }
                    });

            }
            String screen = connection.app.getResString(R.string.text_on_the_screen);
            String log = connection.app.getResString(R.string.driver_log);
            String logStr = log + ": " + screen + ": " + text;
            connection.app.log(logStr);

        } catch (Exception e) {
            connection.app.logError(e);
        }
    }


    /**
     * Applies the zone JSON, then saves it under the zone name and hash from the last md5zone
     * message, so loadZones can restore it without asking the server again.
     */
    public final void setPriceZones(String json) {
        try {
            connection.app.setZones(json);
            ZoneDao dao = connection.app.getZoneDao();
            String osmzone = zoneParams[0];
            String md5 = zoneParams[1];
            dao.save(osmzone, md5, json);
        } catch (Exception e) {
            connection.app.logError(e);
        }
    }

    /**
     * Deletes the finished job with the given id, then rescans all pre-order rows: their count
     * becomes the tab counter, and the marker is "red" if any row's column 2 is "red".
     */
    public void updatePredzakazCount(String str) {
        Cursor c = null;
        try {
            JobFinishedDao dao = connection.app.getJobFinishedDao();
            dao.delete(Long.parseLong(str));
            c = connection.app.predzakazDb.queryAll();
            int i = c.getCount();
            connection.app.predzakazMarker = "";
            while (c.moveToNext()) {
                if (c.getString(2).equals("red")) {
                    connection.app.predzakazMarker = "red";
                }
            }
            c.close();
            connection.app.predzakazCount = String.valueOf(i);
            if (connection.app.mainActivity != null) {
                connection.app.mainActivity._handler.post(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            connection.app.mainActivity.updatePredzakazTab(connection.app.predzakazMarker);
                            if (myPredzakazActivity.instance != null) {
                                myPredzakazActivity.instance.loadOrders();
                            }
                        } catch (Exception e) {
                            connection.app.logError(e);
                        }
                    }
                });
            }
        } catch (Exception e) {
            connection.app.logError(e);
        } finally {
            if (c != null) {
                c.close();
            }
        }
    }

    /**
     * Only "t" sets the admin flag; any other value leaves the flag as it was.
     */
    public void setPendingFlag(String str) {
        try {
            if (str.equals("t")) {
                connection.app.isAdmin = true;
            }
        } catch (Exception e) {
            connection.app.logError(e);
        }
    }

    /**
     * The work screen is checked again on its handler because it may be gone by the time the
     * runnable runs.
     */
    public void refreshMap() {
        if (connection.app.workScreen != null) {
            try {
                connection.app.workScreen.handler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (connection.app.workScreen != null) {
                            connection.app.workScreen.updateMapOverlay();
                        }
                    }
                });
            } catch (Exception e) {
                connection.app.logError(e);
            }
        }
    }

    /**
     * "t" starts tracking, creating the tracker if needed, and starts a GpsTracker; "f" stops it;
     * any other value clears the flag without stopping the tracker.
     */
    public final void setTrackingEnabled(String str) {
        try {
            if (str.trim().equals("t")) {
                connection.app.trackingEnabled = true;
                if (connection.app.tracker == null)
                    connection.app.tracker = connection.app.createTracker();
                connection.app.tracker.start();
                new GpsTracker(connection.app);
            } else if (str.trim().equals("f")) {
                connection.app.trackingEnabled = false;
                if (connection.app.tracker == null)
                    connection.app.tracker = connection.app.createTracker();
                connection.app.tracker.stop();
            } else {
                connection.app.trackingEnabled = false;
            }
        } catch (Exception e) {
            connection.app.logError(e);
        }
    }

    /**
     * Decodes the variables, then applies ';'-separated "key:value" pairs. Example:
     * "ph_client:123;t:5" sets the client phone to "123" and the tariff to "5"; unknown keys are
     * ignored. If decoding fails the raw text is parsed instead.
     */
    public void applyServerSettings(String str) {

        try {
            String opt = "replaceJson:" + str;
            str = connection.app.decodeVars(str);

        } catch (Exception e) {
            connection.app.logError(e);
        }
        try {
            String[] pairs = str.split(";");
            for (int l = 0; l < pairs.length; l++) {
                String pair = pairs[l];

                String[] keyValue = pair.split(":");

                if (keyValue[0].equals("ph_client")) {
                    connection.app.clientPhone = keyValue[1];

                } else if (keyValue[0].equals("predv")) {
                    // The pre-order timer starts only when no start time is stored (empty or "0");
                    // the start time is then recorded and the free time reset. Otherwise only the
                    // free time is reset.
                    String timeStartShift = connection.app.getSetting("timeStartShift");
                    if (timeStartShift.equals("") || timeStartShift.equals("0")) {
                        final long curtime = System.currentTimeMillis();
                        String str1 = String.valueOf(curtime);
                        connection.app.setPref("timeStartShift", str1);

                        connection.app.timeShiftFree = 0;
                        String str3 = String.valueOf(connection.app.timeShiftFree);
                        connection.app.setPref("timeShiftFree", str3);

                        if (connection.app.workScreen != null) {
                            if (connection.app.mainActivity != null) {
                                connection.app.mainActivity._handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        try {
                                            connection.app.workScreen.startPreOrderTimer(curtime, 0);
                                        } catch (Exception e) {
                                            connection.app.logError(e);
                                        }
                                    }
                                });
                            }
                        }
                    } else {
                        connection.app.timeShiftFree = 0;
                        String str1 = String.valueOf(connection.app.timeShiftFree);
                        connection.app.setPref("timeShiftFree", str1);
                    }
                } else if (keyValue[0].equals("t2")) {
                    String str1 = keyValue[1];
                    connection.app.setPref("tax_var", str1);
                } else if (keyValue[0].equals("t")) {
                    String str1 = keyValue[1];
                    connection.app.setTariff(str1);
                }

            }
        } catch (Exception e) {
            connection.app.logError(e);
        }

    }

    /**
     * The text between the first and second ':' becomes the error detail, and the alert says
     * whether the connection is still up.
     */
    public final void showLastActionFailed(String str) {
        try {
            final String error = str.split(":")[1];
            if (connection.app.mainActivity != null) {
                connection.app.mainActivity._handler.post(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            String errorStr = connection.app.getResString(R.string.error);
                            if (connection.app.isConnected()) {

                                String attempt = connection.app.getResString(R.string.last_action_failed_try_again);
                                connection.app.showAlert(errorStr, attempt + " " + error, connection.app.mainActivity);
                            } else {
                                String cnnLost = connection.app.getResString(R.string.last_action_failed_the_connection_to_the_server_is_lost);
                                connection.app.showAlert(errorStr, cnnLost + " " + error, connection.app.mainActivity);
                            }
                        } catch (Exception e) {
                            connection.app.logError(e);
                        }
                    }
                });
            }
        } catch (Exception e) {
            connection.app.logError(e);
        }
    }

    /**
     * Handles the client chat. "add:" appends message arrays and notifies about unread ones;
     * "upd:" changes the status and call fields of existing messages by id; any other prefix
     * returns without refreshing.
     */
    public final void handleChatClient(String json) {
        try {
            if (json.startsWith("add:")) {
                json = json.replace("add:", "");
                JSONArray orders = new JSONArray(json);
                JSONObject statusJO = new JSONObject();
                statusJO.put("status", 2);
                String ids = "";
                boolean isExistUnread = false;
                for (int i = 0; i < orders.length(); i++) {
                    JSONArray order = orders.getJSONArray(i);
                    connection.app.clientChat.put(order);
                    int getZvonok = connection.app.getJsonInt(order, 7);
                    int id = connection.app.getJsonInt(order, 0);

                    String isadmin = order.getString(5);
                    // A message counts as unread when field 7 is below 2 and field 5 is not "t".
                    boolean readed = getZvonok < 2;
                    boolean isAdmin = isadmin.equals("t");
                    if (!isAdmin && readed) {
                        isExistUnread = true;
                        ids += "," + id;
                    }
                }
                // The ids are joined with a leading comma, which replaceFirst removes: ids 3 and 5
                // give "3,5".
                statusJO.put("ids", ids.replaceFirst(",", ""));
                if (isExistUnread) {
                    connection.app.playNotification("chat_msg", connection.app.getChatSound());
                    String httpMessage = "chat_client_driver_status=" + statusJO.toString();
                    connection.app.sendHttpMessage(httpMessage);
                    // When the chat screen is closed or paused it is opened, and the method
                    // returns without refreshChat.
                    if (ChatClientActivity.instance == null || ChatClientActivity.instance.paused) {
                        Intent intent = new Intent(connection.app.mainActivity, ChatClientActivity.class);
                        connection.app.mainActivity.startActivity(intent);
                        return;
                    }
                }

            } else if (json.startsWith("upd:")) {
                json = json.replace("upd:", "");
                JSONArray orders = new JSONArray(json);
                for (int i = 0; i < orders.length(); i++) {
                    JSONArray msg = orders.getJSONArray(i);
                    int id = connection.app.getJsonInt(msg, 0);
                    String status = msg.getString(6);
                    int zvonok = connection.app.getJsonInt(msg, 7);
                    // Every stored message with a matching id gets the new status (field 6) and
                    // call value (field 7); updates for unknown ids are ignored.
                    for (int j = 0; j < connection.app.clientChat.length(); j++) {
                        JSONArray order = connection.app.clientChat.getJSONArray(j);
                        int id2 = connection.app.getJsonInt(order, 0);
                        if (id2 == id) {
                            order.put(6, status);
                            order.put(7, zvonok);
                        }

                    }
                }
            } else {
                return;
            }
            refreshChat();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Handles the dispatcher chat by sub-prefix, in this order: "r:" and "w:" set the chat state
     * ("w:" also empties the list), "pers:" appends personal messages, "upd:" replaces messages by
     * id, and any other text is a JSON array of new messages. All but "r:" and "w:" end with a
     * taxi map refresh.
     */
    public final void handleChatMessage(String str) {
        try {
            if (str.startsWith("r:")) {
                connection.app.chatState = str.replace("r:", "");
            } else {
                if (str.startsWith("pers:")) {
                    String json = str.replace("pers:", "");
                    JSONArray messages = new JSONArray(json);
                    for (int i = 0; i < messages.length(); i++) {
                        JSONArray message = messages.getJSONArray(i);
                        connection.app.personalChat.put(message);
                    }
                    // Counts personal messages not sent by the driver
                    int unread = 0;
                    try {
                        int length = connection.app.personalChat.length();
                        for (int i = 0; i < length; i++) {
                            // Field 4 equal to "t" marks a message sent by the driver; the count
                            // covers the whole personal list, not just the new messages.
                            if (!connection.app.personalChat.getJSONArray(i).getString(4).equals("t")) {
                                unread++;
                            }
                        }
                    } catch (Exception e) {
                        connection.app.logError(e);
                    }
                    if (unread > 0 && connection.app.getIntParam("show_chat_tab") == 1 && connection.app.chatSoundEnabled) {
                        connection.app.playNotification("chat_msg", connection.app.getChatSound());
                    }
                    String logStr = "sum2:" + String.valueOf(unread) + " " + json;
                } else {
                    if (str.startsWith("w:")) {
                        connection.app.chatState = str.replace("w:", "");
                        connection.app.chatMessages = new JSONArray();
                        return;
                    }
                    // With a null message list, "upd:" is not handled here and the text falls
                    // through to the branch that parses it as the whole list.
                    if (str.startsWith("upd:") && connection.app.chatMessages != null) {
                        String json = str.replace("upd:", "");
                        JSONArray messages = new JSONArray(json);
                        // A single-message update containing the end-of-alarm text plays the
                        // alarm-ended sound, unless the sender id found in parentheses in field 2
                        // is this driver.
                        if (messages.length() == 1) {
                            try {
                                String text = messages.getJSONArray(0).getString(3);
                                Pattern pattern = Pattern.compile("\\((.*?)\\)");
                                Matcher senderMatcher = pattern.matcher(messages.getJSONArray(0).getString(2));
                                String sender = "";
                                while (senderMatcher.find()) {
                                    sender = senderMatcher.group(1);
                                }
                                if (text.contains(connection.app.getResString(R.string.key_end_alarm))
                                        && !connection.app.driverId.equals(sender)) {
                                    connection.app.playNotification("trev_otboi", connection.app.getChatSound());
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                        for (int i = 0; i < connection.app.chatMessages.length(); i++) {
                            for (int j = 0; j < messages.length(); j++) {
                                if (connection.app.chatMessages.getJSONArray(i).get(0).equals(messages.getJSONArray(j).get(0))) {
                                    connection.app.chatMessages.put(i, messages.getJSONArray(j));
                                }
                            }
                        }
                    } else if (connection.app.chatMessages == null) {
                        // The first plain message list replaces the null list as is, without
                        // sounds or a count update.
                        connection.app.chatMessages = new JSONArray(str);
                    } else {
                        boolean wasEmpty = connection.app.chatMessages.length() == 0;
                        JSONArray messages = new JSONArray(str);
                        if (messages.length() == 1) {
                            try {
                                String text = messages.getJSONArray(0).getString(3);
                                Pattern pattern = Pattern.compile("\\((.*?)\\)");
                                Matcher coordsMatcher = pattern.matcher(text);
                                String coords = "";
                                // The last "(...)" in the message text is taken as coordinates,
                                // and the last "(...)" in field 2 as the sender id.
                                while (coordsMatcher.find()) {
                                    coords = coordsMatcher.group(1);
                                }
                                Matcher senderMatcher = pattern.matcher(messages.getJSONArray(0).getString(2));
                                String sender = "";
                                while (senderMatcher.find()) {
                                    sender = senderMatcher.group(1);
                                }
                                if (text.contains("SOS") && coords.length() > 0 && !connection.app.driverId.equals(sender)) {
                                    try {
                                        // An SOS from a nearby driver is shown together with the distance to it
                                        if (connection.app.workScreen != null && connection.app.mainActivity != null) {
                                            Location location = connection.app.getLastLocation();
                                            String[] parts = coords.split(",");
                                            Double x = Double.valueOf(parts[0]);
                                            Double y = Double.valueOf(parts[1]);
                                            if (location != null) {
                                                double dist = connection.app.distanceBetween(y.doubleValue(), location.getLatitude(),
                                                        x.doubleValue(), location.getLongitude());
                                                String logStr = "dist:" + dist + " buttonNaEkrane:" + connection.app.screenButton + " " + text;
                                                if (dist <= 500.0 && connection.app.screenButton.equals("")) {
                                                    String distanceText = connection.app.getResString(R.string.distance_to_the_driver);
                                                    String metersText = connection.app.getResString(R.string.metrov);
                                                    messages.getJSONArray(0)
                                                            .put(3,
                                                            text + " " + distanceText + " " + String.valueOf(Math.round(dist))
                                                            + " " + metersText);
                                                    connection.app.workScreen.showNavigationPrompt(messages.getJSONArray(0));
                                                }
                                            }
                                        }
                                        // The SOS alarm plays for any SOS with coordinates from
                                        // another driver, whether or not the prompt was shown.
                                        connection.app.playNotification("trev", connection.app.alarmSound);
                                    } catch (Exception e) {
                                        connection.app.logError(e);
                                    }
                                } else if (connection.app.chatSoundEnabled && connection.app.getIntParam("show_chat_tab") == 1) {
                                    connection.app.playNotification("chat_msg", connection.app.getChatSound());
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                        // The loop counter is kept as the number of messages appended; the count
                        // is posted only when the list already held messages before this call.
                        int i = 0;
                        for (; i < messages.length(); i++) {
                            connection.app.chatMessages.put(messages.getJSONArray(i));
                        }
                        if (!wasEmpty) {
                            String count = String.valueOf(i);
                            try {
                                if (connection.app.mainActivity != null) {
                                    connection.app.mainActivity._handler.post(new ChatCountUpdater(this, count));
                                }
                            } catch (Exception e) {
                                connection.app.logError(e);
                            }
                        }
                    }
                }
                refreshTaxiMap();
            }
        } catch (Exception e) {
            connection.app.logError(e);
        }
    }

    /**
     * Posted to the main handler only when both the chat screen and the main activity exist.
     */
    public void refreshChat() {
        if (ChatClientActivity.instance != null) {
            if (connection.app.mainActivity != null) {
                try {
                    connection.app.mainActivity._handler.post(new Runnable() {
                        @Override
                        public void run() {
                            ChatClientActivity.instance.refresh();
                        }
                    });
                } catch (Exception e) {
                    connection.app.logError(e);
                }
            }
        }
    }

    /**
     * Posts the current size of the order map to the main activity's map counter.
     */
    public void notifyOrdersCount() {
        try {
            if (connection.app.mainActivity != null) {
                connection.app.mainActivity._handler.post(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            connection.app.mainActivity.setMapOrdersCount(connection.app.listOrders.size());
                        } catch (Exception e) {
                            connection.app.logError(e);
                        }
                    }
                });
            }
        } catch (Exception e) {
            connection.app.logError(e);
        }
    }

    /**
     * Only a JSON object is accepted; it is kept in memory and stored as the "tableRoutes"
     * preference.
     */
    public final void saveRoutes(String str) {
        try {
            if (str.startsWith("{")) {
                connection.app.routeTable = new JSONObject(str);
                connection.app.setPref("tableRoutes", str);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        } catch (Exception e) {
            connection.app.logError(e);
        }
    }

    /**
     * Applies the settings, then requests the full order list when autoRequestOrders is 1.
     */
    public final void requestOrders(String str) {
        connection.app.applySettings(str);
        if (connection.app.autoRequestOrders == 1) {
            connection.app.sendCommand("getorders:Все");
        }
    }

    /**
     * The text is always kept in queueText, and it is pushed to the rating label only when it is
     * non-empty.
     */
    public final void setHeaderText(String message) {
        String str;

        try {
            str = message;
            connection.app.queueText = message;
            if (message.length() > 0) {
                if (connection.app.mainActivity != null) {
                    connection.app.mainActivity._handler.post(new Runnable() {
                        @Override
                        public void run() {
                            connection.app.mainActivity.setRatingText(str);
                        }
                    });
                }
            }
        } catch (Exception e) {
            connection.app.logError(e);
        }
    }

    /**
     * Opens the order info screen with the JSON as an extra, bringing an existing instance forward
     * rather than stacking a new one.
     */
    public final void openInfoOrder(String str) {
        try {
            Intent intent = new Intent(connection.app.mainActivity, InfoOrderActivityOSM.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
            intent.putExtra("info_order_json", str);
            connection.app.mainActivity.startActivity(intent);
        } catch (Exception e) {
            connection.app.logError(e);
        }
    }

    /**
     * Only lines starting with the point-taximeter command clear the point flag and the command
     * buffer.
     */
    public void resetTaxometrState(String line) {
        if (line.startsWith("01:taxometr tochka=")) {
            connection.app.setPref("taxometr_tochka", "false");
            connection.app.setPref("command_buffer", "");
        }
    }


    /**
     * Delivers order info only to a list screen that is already showing; when it is paused or
     * absent the message is dropped.
     */
    public final void openMapInfoList(final String text) {
        try {
            if (connection.app.mainActivity != null) {
                try {
                    final MapInfoListOrderActivityOSM c = MapInfoListOrderActivityOSM.instance;
                    if (c != null && !c.paused) {
                        c.uiHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                try {
                                    connection.app.mainActivity.setCurrentTab("map");
                                    c.showOrderInfo(text);
                                } catch (Exception e) {
                                    connection.app.logError(e);
                                }
                            }
                        });
                    }

                } catch (Exception e) {
                    connection.app.logError(e);
                }
            }
        } catch (Exception e) {
            connection.app.logError(e);
        }
    }

    public final void openMapInfoList2(String str) {
        try {
            if (connection.app.mainActivity != null) {
                try {
                    Intent intent = new Intent(connection.app.mainActivity, MapInfoListOrderActivityOSM2.class);
                    intent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                    intent.putExtra("info_order_json", str);
                    connection.app.mainActivity.startActivity(intent);
                } catch (Exception e) {
                    connection.app.logError(e);
                }
            }
        } catch (Exception e) {
            connection.app.logError(e);
        }
    }

    /**
     * A number above 0 turns log collection on and 0 or less turns it off; blank text changes
     * nothing and non-numbers are logged.
     */
    public final void setOrderFlag(String str) {
        try {
            if (str.trim().length() > 0) {

                if (Integer.parseInt(str) > 0) {
                    connection.app.collectLogs = true;
                } else {
                    connection.app.collectLogs = false;
                }
            }

        } catch (Exception e) {
            connection.app.logError(e);
        }
    }

    /**
     * Applies a JSON array of order commands to the order map keyed by id_order, then tells a
     * visible order list to reload. Text not starting with '[' is ignored.
     */
    public final void handleOrderJsonList(String json) {
        if (json.startsWith("[")) {
            final MapInfoListOrderActivityOSM c = MapInfoListOrderActivityOSM.instance;
            try {
                JSONArray jsonArray = new JSONArray(json);

                for (int i = 0; i < jsonArray.length(); i++) {
                    try {
                        JSONObject jsonObject = jsonArray.getJSONObject(i);

                        String command = jsonObject.getString("command");
                        String id_order = jsonObject.getString("id_order");

                        // "del" needs no address, but "new" and "upd" are skipped when the first
                        // address has an empty or zero coord_y; skipped items also skip the count
                        // update.
                        if (command.equals("del")) {

                            String strhm1 = "hmlistOrders.size do:" + connection.app.listOrders.size() + " id_order:" + id_order;
                            connection.app.listOrders.remove(id_order);
                            String strhm2 = "hmlistOrders.size posle:" + connection.app.listOrders.size() + " id_order:" + id_order;
                        } else {

                            JSONArray addressarr = new JSONArray(jsonObject.getString("addresses"));
                            JSONObject addressobj = addressarr.getJSONObject(0);
                            String coord_y = addressobj.getString("coord_y");
                            // Orders without coordinates are skipped
                            if (coord_y.equals("") || coord_y.equals("0") || coord_y.equals("0.0")) {
                                continue;
                            }

                            if (command.equals("new")) {
                                cacheOrder(id_order, jsonObject);
                            } else if (command.equals("upd")) {
                                // The old entry is removed first because cacheOrder never replaces
                                // an existing id.
                                connection.app.listOrders.remove(id_order);
                                cacheOrder(id_order, jsonObject);
                            }
                        }


                        notifyOrdersCount();
                    } catch (JSONException e) {
                        // A malformed item is printed and skipped, and the rest of the array is
                        // still applied.
                        e.printStackTrace();
                    }

                }
            } catch (JSONException e) {
                e.printStackTrace();
            }

            try {
                if (c != null && !c.paused) {
                    c.uiHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                c.reloadOrdersIfIdle();
                            } catch (Exception e) {
                                connection.app.logError(e);
                            }
                        }
                    });
                }
            } catch (Exception e) {
                connection.app.logError(e);
            }
        }
    }

    /**
     * Adds the order only when the id is non-empty and not already present; the first stored
     * version of an id wins.
     */
    public final void cacheOrder(String id, JSONObject order) {
        try {
            if (!id.equals("") && !connection.app.listOrders.containsKey(id)) {
                connection.app.listOrders.put(id, order);
            }
        } catch (Exception e) {
            connection.app.logError(e);
        }
    }

    /**
     * Stores the menu text and applies it through the app's screen menu.
     */
    public void setLastStatus(String status) {
        try {
            connection.app.menuText = status;
            connection.app.setScreenMenu(status);
        } catch (Exception e) {
            connection.app.logError(e);
        }
    }

    /**
     * Expects "zone@hash". If no saved zone matches both, the zones are requested with "getzone"
     * and old rows for that zone are deleted; otherwise the saved zones (column 3) are applied.
     * Either way zoneParams is kept for setPriceZones.
     */
    public final void loadZones(String message) {
        Cursor cursor = null;
        String log;
        try {
            zoneParams = message.split("@");
            if (zoneParams.length == 2) {
                ZoneDao dao = connection.app.getZoneDao();
                String osmzone = zoneParams[0];
                String md5 = zoneParams[1];

                cursor = dao.find(osmzone, md5);
                int isexist = cursor.getCount();
                if (isexist == 0) {
                    log = "getzone";
                    connection.app.sendCommand(log);

                    dao.delete(osmzone);
                } else {
                    cursor.moveToFirst();
                    String zones = cursor.getString(3);
                    connection.app.setZones(zones);
                    log = "setZones:" + zones;
                }
                cursor.close();
                log = "doPriceZones message:" + message + " size:" + isexist;
                connection.app.log(log);
            }

        } catch (Exception e) {
            connection.app.logError(e);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    /**
     * "[];#" is the empty list, for which the progress indicator is hidden here; the sync object
     * is still created for every payload.
     */
    public final void startJkSync(String data) {
        if (data.equals("[];#")) {
            connection.app.hideProgress();
        }
        new OrderListSync(connection.app, data);

    }

    /**
     * Parses the text as a JSON array only to see whether it is valid; the result is not used.
     */
    public final void validateJson(String json) {
        try {
            JSONArray jsonArray = new JSONArray(json);
        } catch (JSONException e) {
            e.printStackTrace();
        } catch (Exception e) {
            connection.app.logError(e);
        }
    }

    /**
     * "(x,y)" appends a point to the route, saves the list as a preference and keeps it as the
     * current point; "clear" clears the route. Other text, or a pair that does not split into
     * exactly two values, is ignored.
     */
    public void handleGoToPoints(String message) {
        try {
            if (message.length() > 0 && message.startsWith("(")) {
                String[] arr = message.replace("(", "").replace(")", "").split(",");
                if (arr.length == 2) {

                    JSONObject point = new JSONObject();
                    point.put("x", arr[0]);
                    point.put("y", arr[1]);
                    connection.app.goToPoints.put(point);

                    String json = connection.app.goToPoints.toString();
                    connection.app.setPref("goToPoints", json);
                    connection.app.pointY = Double.parseDouble(arr[1]);
                    connection.app.pointX = Double.parseDouble(arr[0]);

                    // The map is passed the y value first and then x.
                    if (connection.app.workScreen != null) {
                        if (connection.app.workScreen != null) {
                            connection.app.workScreen.handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    try {
                                        connection.app.workScreen.showPositionOnMap(connection.app.pointY, connection.app.pointX);
                                    } catch (Exception e) {
                                        connection.app.logError(e);
                                    }
                                }
                            });
                        }
                    }
                }
            } else if (message.equals("clear")) {
                connection.app.clearGoToPoints();
            }
        } catch (Exception e) {
            connection.app.logError(e);
        }
    }

    /**
     * The trimmed text is always saved as the driver id, even when empty; only non-empty text is
     * shown in the sidebar.
     */
    public void setSidebarText(final String text) {
        try {
            connection.app.setDriverId(text.trim());
            if (text.length() != 0) {
                if (connection.app.mainActivity != null) {
                    connection.app.mainActivity._handler.post(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                connection.app.mainActivity.setIdText(text);
                            } catch (Exception e) {
                                connection.app.logError(e);
                            }
                        }
                    });
                }
            }
        } catch (Exception e) {
            connection.app.logError(e);
        }
    }

    /**
     * Reads the last "{...}" in the buttons text as JSON: "fname" is stored, and "voice",
     * "bonus_voice" and "dop_adres" drive announcements on a background thread. The dialog is then
     * acknowledged with "02:" plus the text after ':' in the first ';' part, or "02:ok" when that
     * cannot be found.
     */
    public void playVoice(String str, String finalStr) {
        try {
            String voice = "";
            String voiceBonus = "";
            boolean isDopAddress = false;
            Pattern regex = Pattern.compile("\\{.*?\\}");
            Matcher m = regex.matcher(str);
            while (m.find()) {
                voice = m.group();
            }
            JSONObject js = new JSONObject(voice);
            voice = optStringField(js, "fname");
            if (!voice.equals("")) {
                connection.app.setPref("fname", voice);
            }
            voice = optStringField(js, "voice");
            String path = optStringField(js, "path");

            voiceBonus = optStringField(js, "bonus_voice");
            isDopAddress = connection.app.getJsonBoolean(js, "dop_adres");

            if (!voice.equals("") || !voiceBonus.equals("")) {
                final String finalVoice = voice;
                final String finalVoiceBonus = voiceBonus;
                final boolean finalIsDopAddress = isDopAddress;
                int pauseInt = 0;
                try {
                    // The delay in milliseconds is the number before the first ':' of the time
                    // part; when that is not a number, the failure is logged and there is no
                    // delay.
                    String groupId = finalStr.split(":")[0];
                    pauseInt = Integer.valueOf(groupId);
                } catch (Exception e) {
                    connection.app.logError(e);
                }

                final int finalPauseInt = pauseInt;
                Thread t = new Thread() {
                    @Override
                    public void run() {
                        try {
                            // Order on the thread: the delay, then the bonus sound, 2 s and the
                            // bonus amount without currency, then 10 s and the main voice, then
                            // the extra address.
                            Thread.sleep(finalPauseInt);
                            if (!finalVoiceBonus.equals("")) {
                                connection.app.playVoiceFile("bonus_voice");
                                Thread.sleep(2000);
                                new VoicePlayer(finalVoiceBonus.replace(connection.app.currency, "").trim(), connection.app, false);
                            }

                            if (!finalVoice.equals("")) {
                                Thread.sleep(10000);
                                new VoicePlayer(finalVoice.trim(), connection.app, false, true);
                            }
                            if (finalIsDopAddress) {
                                connection.app.speakExtraAddress();
                            }

                        } catch (InterruptedException e) {
                            connection.app.logError(e);
                        } catch (Exception e) {
                            connection.app.logError(e);
                        }
                    }
                };
                t.start();
            }

            String id2 = "ok";
            try {
                String calck = str.split(";")[0];
                calck = calck.split(":")[1];
                id2 = calck;
            } catch (Exception e) {
                connection.app.logError(e);
            }
            connection.app.sendCommand("02:" + id2);

        } catch (Exception e) {
            connection.app.logError(e);
        }
    }

    /**
     * Expects at least five ';' fields: id, date, address, sum, status and an optional name. The
     * address has '&' turned into lines, and the date "yyyy-MM-dd HH:mm" is stored as epoch
     * milliseconds, or 0 when it is empty or cannot be parsed.
     */
    public void handlePredzakazList(String str) {
        try {
            String[] arr = str.split(";");
            if (arr.length >= 5) {
                String id = arr[0];
                String date = arr[1];
                String adres = arr[2];

                String namepred = "";
                String status = arr[4];

                if (arr.length > 5) {
                    namepred = arr[5];

                }

                String summa = arr[3];

                long curr_date = 0;
                try {
                    if (date.length() > 0) {
                        SimpleDateFormat sdfDate = new SimpleDateFormat("yyyy-MM-dd HH:mm");
                        curr_date = sdfDate.parse(date).getTime();
                    }
                } catch (Exception e) {
                    connection.app.logError(e);
                }

                // addMyPredzakaz returns the marker that the tab shows next.
                connection.app.predzakazMarker = connection.app.addMyPredzakaz(date, id, joinLines(adres), summa, status, String.valueOf(curr_date), "", namepred);
                if (connection.app.mainActivity != null) {
                    connection.app.mainActivity._handler.post(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                connection.app.mainActivity.updatePredzakazTab(connection.app.predzakazMarker);
                                if (myPredzakazActivity.instance != null) {
                                    myPredzakazActivity.instance.loadOrders();
                                }
                            } catch (Exception e) {
                                connection.app.logError(e);
                            }
                        }
                    });
                }
            }
        } catch (Exception e) {
            connection.app.logError(e);
        }
    }

    /**
     * Expects at least four comma-separated integers: taximeter status, a value stored ×1000 as
     * the free shift time, free seconds and free meters; a fifth hides the taximeter tab. Example
     * "1,30,60,500,1" gives status 1, 30000, 60 s, 500 m and hidden tab 1.
     */
    public final void applyTaxometrConfig(String that) {
        try {
            String[] split = that.split(",");
            int lenghth = split.length;
            if (lenghth >= 4) {

                int ti = Integer.parseInt(split[0]);
                connection.app.taxometrStatus = ti;
                connection.app.setPref("taxometrStatus", split[0]);

                int min = Integer.parseInt(split[1]);
                connection.app.timeShiftFree = min * 1000;

                int sec = Integer.parseInt(split[2]);
                connection.app.freeSeconds = sec;

                int metr_free = Integer.parseInt(split[3]);
                connection.app.freeMeters = metr_free;

                String s1 = String.valueOf(connection.app.timeShiftFree);
                connection.app.setPref("timeShiftFree", s1);
                String str = "3 timeShiftFree=" + connection.app.timeShiftFree;

                int doOpt = connection.app.getIntParam("timeShiftFree");

                connection.app.log("doOpt timeShiftFree:" + connection.app.timeShiftFree + "timeShiftFree2:" + doOpt);

                if (lenghth >= 5) {
                    int skrit_vkladku_taxometra = Integer.parseInt(split[4]);
                    connection.app.hideTaxometrTab = skrit_vkladku_taxometra;
                    connection.app.setPref("skrit_vkladku_taxometra", split[4]);
                }

            }
        } catch (Exception e) {
            connection.app.logError(e);
        }
    }

    /**
     * Takes the dialog title, buttons, time, not_top and music. Voice commands are handled and
     * returned early; otherwise order-cancel and alarm replies are applied, the dialog is stored
     * on the app and it is shown on the work screen.
     */
    public void handleCallResult(String str, String str1, String str3, String not_top, String music) {
        try {
            connection.app.dialogPending = false;
            connection.app.hideProgress();

            // Buttons carrying "js={" are voice announcements; they are acknowledged in playVoice
            // and never stored as a dialog.
            if (str1.contains("js={")) {
                playVoice(str1, str3);
                refreshMap();
                return;
            }

            String alarm_closed = connection.app.getResString(R.string.key_alarm_canceled_manager);

            if (ViewOrderActivityOSM.instance != null && str1.contains("ok snyat")) {
                ViewOrderActivityOSM.instance.close();
            }

            if (str1.contains("ok otmenen")) {
                cancelOrder();
            } else if (str.contains(alarm_closed)) {
                connection.app.setPref("sosCommand", "sos");
                if (connection.app.optionsMenu != null) {
                    connection.app.optionsMenu.findItem(93).setTitle("SOS");
                }
            }

            // An empty dialog arriving while no dialog is stored is dropped, so a clear message is
            // only applied when there is something to clear.
            if (str.equals("") && connection.app.dialogTitle.equals("") && connection.app.dialogButtons.equals("")
                    && str1.equals("") && connection.app.dialogTime.equals("") && connection.app.dialogTime.equals("")) {
                return;
            }
            connection.app.dialogTitle = str;
            connection.app.dialogButtons = str1;
            connection.app.dialogTime = str3;

            String quest = connection.app.getResString(R.string.key_phone_number_successfully_changed_to) + " ";
            // When the title reports a changed phone number, the text after that phrase becomes
            // the new saved login.
            if (str.contains(quest)) {
                try {
                    String phoneNumber = str.split(quest)[1].trim();
                    connection.app.saveLoginPref(connection.app.getString(R.string.pr_login), phoneNumber);
                    connection.app.login = phoneNumber;
                } catch (Exception e) {
                    connection.app.logError(e);
                }
            }
            // Without the main or work screen, a non-empty dialog meant to come to the top opens
            // the main activity; the dialog itself is only shown when the work screen exists.
            if (connection.app.mainActivity == null
                    || connection.app.workScreen == null) {
                if (str.length() > 0 && not_top.equals("")) {
                    connection.app.openActivity(SidemenuSampleActivity.class);
                    connection.app.log("c.app.mgprsa==null||c.app.ws==null startActivity(SidemenuSampleActivity.class) " + str);
                }
            }
            if (connection.app.workScreen != null) {
                showCallDialog(str, str1, str3, not_top, music);
            } else {
                connection.app.log("c.app.ws==null " + str);
            }

        } catch (Exception e) {
            connection.app.logError(e);
        }

    }

    /**
     * Maps the screen button text to driverStatus, stores it as a preference and redraws the
     * buttons. The order of checks matters: "tochka gdu" also contains "tochka" and must be caught
     * first, so it gives 2 rather than 4.
     */
    public void setDriverStatus(String status) {
        try {
            connection.app.hideProgress();
            connection.app.screenButton = status;
            if (status.contains("tochka gdu")) {
                connection.app.additionService.distanceToPoint = 0;
                connection.app.additionService.timeToPoint = 0;
                connection.app.pointDistance = 0;
                connection.app.driverStatus = 2;
                String val = String.valueOf(connection.app.driverStatus);
                connection.app.setPref("driver_status", val);
                String str = "driver_status=" + connection.app.driverStatus;
                connection.app.log(str);
            } else if (status.contains("klient v mashine na 1 tochke")) {
                connection.app.driverStatus = 3;
                String val = String.valueOf(connection.app.driverStatus);
                connection.app.setPref("driver_status", val);
                String str = "driver_status=" + connection.app.driverStatus;
                connection.app.log(str);
            } else if (status.contains("taxometr tochka") || status.contains("tochka")) {
                connection.app.driverStatus = 4;
                String val = String.valueOf(connection.app.driverStatus);
                connection.app.setPref("driver_status", val);
                connection.app.log("driver_status=" + connection.app.driverStatus);

                if (connection.app.getSetting("taxometr_tochka").equals("true")) {
                    if (connection.app.isConnected()) {
                        connection.app.log("стерли buttonNaEkrane");
                        connection.app.screenButton = "";
                        connection.sendCommandBuffer();
                        showDriverLog("");
                    }
                }
            } else if (status.length() > 0) {
                connection.app.driverStatus = 1;
                String val = String.valueOf(connection.app.driverStatus);
                connection.app.setPref("driver_status", val);
                String str = "driver_status=" + connection.app.driverStatus;
                connection.app.log(str);
            } else if (status.length() == 0) {
                connection.app.driverStatus = 0;
                String val = String.valueOf(connection.app.driverStatus);
                connection.app.setPref("driver_status", val);
                String str = "driver_status=" + connection.app.driverStatus;
                connection.app.log(str);
            }
            if (connection.app.workScreen != null) {

                connection.app.workScreen.handler.post(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            connection.app.workScreen.createButtons(connection.app.screenButton);
                        } catch (Exception e) {
                            connection.app.logError(e);
                        }
                    }
                });
            }
        } catch (Exception e) {
            connection.app.logError(e);
        }
    }

    /**
     * Returns the decrypted text, or "" when decryption fails. Decryptions over 100 ms are logged.
     */
    public String decryptMessage(final String str) {
        String result = "";
        try {
            try {
                long startTime = System.currentTimeMillis();

                result = connection.app.getCrypto().decrypt(str);
                long stopTime = System.currentTimeMillis();
                long elapsedTime = stopTime - startTime;
                String logStr = "timing:" + elapsedTime + " decrypt:" + result;
                if (elapsedTime > 100)
                    connection.app.log(logStr);
            } catch (SocketTimeoutException e) {
                String logstr = "SocketTimeoutException" + str;
                connection.app.trace();
                connection.app.logError(e);
            } catch (NullPointerException e) {
                if (!connection.app.isConnected()) {

                    connection.app.removeConnection(connection);
                    setDialogVisible(false);
                    connection.app.setConnected(false);
                    connection.app.setConnected(false);
                    connection.app.loginFailed = true;
                    String errorpasstr = "error pass" + str;
                    connection.app.trace();
                    connection.app.sessionKey = null;
                    showError(connection.app.getResString(R.string.wrong_password_change_the_settings));
                    connection.stopReconnecting();
                } else {
                    String logstr = "не удалось расшифровать " + str;
                    connection.app.trace();
                    connection.app.mainActivity._handler.post(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                String strnotdec = connection.app.getResString(R.string.could_not_decrypt);
                                Toast.makeText(connection.app.mainActivity, strnotdec + " " + str, Toast.LENGTH_SHORT).show();
                            } catch (Exception e) {
                                connection.app.logError(e);
                            }
                        }
                    });
                }
                connection.app.logError(e);
            }
        } catch (Exception e) {
            connection.app.logError(e);
        }
        return result;
    }

    /**
     * Refreshes the taxi map on its handler only when both the main activity and the map exist.
     */
    public void refreshTaxiMap() {
        try {
            if (connection.app.mainActivity != null && connection.app.taxiMap != null) {
                connection.app.taxiMap.handler.post(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            connection.app.taxiMap.refresh();
                        } catch (Exception e) {
                            connection.app.logError(e);
                        }
                    }
                });
            }
        } catch (Exception e) {
            connection.app.logError(e);
        }
    }

}
