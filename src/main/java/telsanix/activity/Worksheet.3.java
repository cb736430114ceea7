package telsanix.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.ProgressDialog;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.Typeface;
import android.location.LocationListener;
import android.os.Handler;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import java.util.ArrayList;
import java.util.Timer;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;
import unnamed.CarMarker;
import unnamed.MapEventListener;

import telsanix.driver.OsmandApplication;
import telsanix.mycityd.R;

public class Worksheet extends Activity implements DatePickerDialog.OnDateSetListener, TimePickerDialog.OnTimeSetListener, LocationListener, MapEventListener {

    public OsmandApplication app;

    public boolean cancelled = false;

    public TextView statusView;
    public Timer timer;
    public int counter = 0;

    public ProgressDialog progressDialog;

    public TextView timeView, logView;
    public LinearLayout debugLayout;

    public Handler handler = new Handler();

    public boolean active = false;

    public Button actionButton, actionButton2, extraButton;

    public RelativeLayout mapLayout;

    public CarMarker carMarker;

    public int screenWidth = 0;

    public String mapType;

    public boolean orientEnabled;

    public int state = 0;

    public int columns = 2;

    public SharedPreferences preferences;

    public String[] commands;

    public String[] labels;

    /**
     * Shows the text in the given view. Blocks written as {<...>} are split out into separate
     * text views; a block of the form "s=..,cf=..,ct=..,b,i,text=..." sets the size, background
     * colour, text colour, bold or italic of its text.
     */
    public final void setStyledText(String text, TextView view) {
        try {
            // A non-numeric font preference throws here; the outer catch logs it and nothing is
            // shown.
            int fontSize = Integer.valueOf(preferences.getString(getString(R.string.pref_fontOrderDialog), "20"));
            ArrayList<String> blocks = new ArrayList<>();
            // Matches each {<...>} block lazily, so "{<a>} x {<b>}" gives the two blocks "a" and
            // "b", not one block spanning both.
            Pattern pattern = Pattern.compile("\\{<(.*?)>\\}");
            String plainText = text;
            Matcher matcher = pattern.matcher(text);
            while (matcher.find()) {
                blocks.add(matcher.group(1));
                // Every copy of a block's full text becomes the "[tv]" marker, which the split
                // below uses to cut the plain text around the blocks.
                plainText = plainText.replace(matcher.group(), "[tv]");
            }
            int blockCount = blocks.size();
            if (blockCount == 0) {
                view.setTextSize(2, fontSize);
                view.setText(plainText);
                return;
            }
            // split drops trailing empty strings, so text ending in a block yields one part fewer;
            // a leading block yields an empty first part, which the loop skips.
            String[] parts = plainText.split("\\[tv\\]");
            ArrayList<String> items = new ArrayList<>();
            int partIndex = 0;
            int blockIndex = 0;
            boolean blocksDone = false;
            boolean partsDone = false;
            // plain text parts and styled blocks alternate
            do {
                if (partIndex < parts.length) {
                    String part = parts[partIndex];
                    if (part != null && !part.trim().equals("")) {
                        items.add(part.trim());
                    }
                    partIndex++;
                } else {
                    partsDone = true;
                }
                // Blocks are kept even when empty after trimming; plain parts are not.
                if (blockIndex < blockCount) {
                    items.add(blocks.get(blockIndex).trim());
                    blockIndex++;
                } else {
                    blocksDone = true;
                }
            } while (!partsDone || !blocksDone);
            // The styled items go into the dialog's multi-text panel instead of the given view,
            // which is hidden. Nothing is removed from the panel first, so each call appends.
            LinearLayout layout = (LinearLayout) app.dialogView.findViewById(R.id.contentPanelMultyTextView);
            view.setVisibility(View.GONE);
            RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(-2, -2);
            params.bottomMargin = 0;
            params.topMargin = 0;
            params.leftMargin = 0;
            params.rightMargin = 0;
            for (int i = 0; i < items.size(); i++) {
                String item = items.get(i);
                TextView itemView = new TextView(this);
                itemView.setTextSize(2, fontSize);
                itemView.setTextColor(Color.parseColor("#000000"));
                // Items without ",text=" are shown literally; this covers plain parts and blocks
                // that carry only style tokens.
                if (!item.contains(",text=")) {
                    itemView.setText(item);
                } else {
                    try {
                        // Only the text between the first and second ",text=" is shown. A block
                        // ending in ",text=" has no second element, throws, and is added with
                        // default styling and no text.
                        String[] styleAndText = item.split(",text=");
                        String[] styles = styleAndText[0].split(",");
                        String itemText = styleAndText[1];
                        int itemSize = fontSize;
                        for (int j = 0; j < styles.length; j++) {
                            itemView.setTextSize(2, fontSize);
                            itemView.setTextColor(Color.parseColor("#000000"));
                            // Tokens are tested by substring in this order and the first match
                            // wins, so any token containing "b" counts as bold. Colours are hex
                            // without '#', e.g. cf=FFFF00 becomes "#FFFF00"; an invalid colour
                            // throws and the item keeps its defaults.
                            if (styles[j].contains("s=")) {
                                itemSize = Integer.valueOf(styles[j].split("=")[1]);
                            } else if (styles[j].contains("cf=")) {
                                itemView.setBackgroundColor(Color.parseColor("#" + styles[j].split("=")[1]));
                            } else if (styles[j].contains("ct=")) {
                                itemView.setTextColor(Color.parseColor("#" + styles[j].split("=")[1]));
                            } else if (styles[j].contains("b")) {
                                // setTypeface replaces the style rather than combining it, so with
                                // both "b" and "i" the later token decides.
                                itemView.setTypeface(null, Typeface.BOLD);
                            } else if (styles[j].contains("i")) {
                                itemView.setTypeface(null, Typeface.ITALIC);
                            }
                        }
                        // The size is applied after the loop because each pass resets the size to
                        // the default.
                        itemView.setTextSize(2, itemSize);
                        itemView.setText(itemText);
                    } catch (Exception ex) {
                        app.logException(ex);
                    }
                }
                // Added even when its style failed to parse.
                layout.addView(itemView);
            }
        } catch (Exception ex) {
            app.logException(ex);
        }
    }

    public void showAlert(String title, String message) {

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        final String positive = app.getResString(R.string.yes);
        String error = app.getResString(R.string.error);

        // Only alerts whose title is the error string are written to the log.
        if (title.equals(error)) {
            app.writeLog(error,message);
        }

        builder.setTitle(title)
                .setMessage(message)
                .setCancelable(false)
                .setPositiveButton(positive, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        String pb = app.getResString(R.string.pressed_button);
                        app.writeLog(pb, positive);
                    }
                });


        builder.setInverseBackgroundForced(true);

        AlertDialog dialog = builder.create();
        dialog.show();
    }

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
                                // With no active order nothing is sent, but the status, time and
                                // debug views are still cleared.
                                if (app.hasActiveOrder()) {
                                    // Idle counting is stopped before any price is read or sent.
                                    if (app.taximeter.idleStartTime != 0) {
                                        int min = app.getIntSetting("prostoi_t_free");
                                        app.taximeter.stopIdle(true, min);
                                    }
                                    if (app.tariffMode == 0) {
                                        // Sent as "01:<action>=<price>" followed by ";key=value"
                                        // fields. Distance and trip seconds are rounded, e.g.
                                        // 90500 ms becomes t_=91.
                                        String zapros = "01:" + action + "=" + app.calcPrice(false, true) +
                                                ";S_=" + Math.round(app.distance) + ";t_=" + Math.round(app.tripTimeMillis / 1000.0) +
                                                ";ps=" + Math.round(app.priceDistance) +
                                                ";pt=" + Math.round(app.priceTime) + ";pp=" + Math.round(app.priceIdle) +
                                                ";p_sms=" + String.valueOf(app.smsPrice) + ";pn=" + Math.round(app.priceExtra) + ";r=" + Math.round(app.roundingValue) + ";s_mg=" + Math.round(app.taximeter.intercityDistance) +
                                                ";za_zonu=" + Math.round(app.zonePrice) +
                                                ";id_order=" + app.getStringSetting("id_order_tek") +
                                                ";cena_s_uchetom_bespl=" + app.calcPrice(true, true) +
                                                ";time_t=" + app.taximeter.elapsedTime / 1000 +
                                                ";" + app.orderParams.buildQuery();

                                        app.sendCommand(zapros);
                                    } else if (app.tariffMode == 1) {
                                        // Its return value is discarded; in this mode only pp and
                                        // the last query are sent. Other tariff modes send
                                        // nothing.
                                        app.calcPrice(false, true);
                                        String zapros = "01:" + action +
                                                ";pp=" + Math.round(app.priceIdle) +
                                                ";" + app.orderParams.lastQuery;

                                        app.sendCommand(zapros);
                                    }
                                }
                                statusView.setText("");
                                timeView.setText("");
                                // -1 is 0xFFFFFFFF, opaque white.
                                timeView.setTextColor(-1);
                                debugLayout.setVisibility(View.GONE);

                            } catch (Exception ex) {
                                app.logException(ex);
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
            app.logException(ex);
        }
    }

    /**
     * synchronized so that messages arriving together are handled one at a time on this activity.
     */
    public synchronized void handleOrderMessage(String executor, String order, String action, String mess_id, String sound_type) {
        try {
            String adress_accepted = app.getResString(R.string.key_adress_accepted);
            String order_cancel = app.getResString(R.string.key_order_cancel);
            String key_order_cancel = app.getResString(R.string.key_order_cancel);

            if (executor.contains(adress_accepted) || order.contains("po_adresu_prinyato")) {
                resetTaxometr();
                startShift();
                // When the setting is 0 the acceptance is acknowledged and the method returns;
                // otherwise it goes on to the normal dialog handling below.
                if (app.getIntSetting("show_po_adresu_prinyato") == 0) {
                    showToast(executor);
                    try {
                        String[] order_messages = order.split(";");
                        // The last segment is never examined. "po_adresu_prinyato:17" sends
                        // "02:17"; a segment without ':' throws, so resetOrder is skipped, but the
                        // method still returns.
                        for (int i = 0; i < order_messages.length - 1; i++) {
                            if (order_messages[i].contains(adress_accepted) || order_messages[i].contains("po_adresu_prinyato")) {
                                String[] accepted_message = order_messages[i].split(":");
                                String zapros = "02:" + accepted_message[1];

                                app.sendCommand(zapros);
                            }
                        }
                        resetOrder();
                    } catch (Exception ex) {
                        app.logException(ex);
                    }
                    return;
                }
            } else if (executor.contains(order_cancel) || executor.contains(key_order_cancel)
                        || order.contains("ok snyat") || order.contains("ok otmenen")) {
                // An empty message id switches the connection to "gprs".
                if ("".equals(mess_id)) {
                    app.connection.setMode("gprs");
                }
                stopDriverTimers();
                // Only "ok otmenen" also stops the shift timers and the notifier; "ok snyat" stops
                // the driver timers alone.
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
                if (order.contains("razmer")) {
                    // Sized for exactly one "razmer" segment, which is removed and whose value
                    // after '=' becomes num.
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

                // 999 stands for no sound given; it is kept unless the JSON or a trailing
                // "sound:N" segment supplies one.
                int sound_index = 999;
                String message_type = "";
                String order_id = "";
                String[] buttons = null;
                if (order.startsWith("{")) {
                    try {
                        // In JSON form the button and star entries replace the split segments;
                        // entries without ':' stay null. A missing key stops parsing there and
                        // keeps what was read so far.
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

                // An empty segment array throws here and is logged. The sound segment is stripped
                // only when other segments remain.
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
                String po_adr = app.getStringSetting("p");
                String[] splitVarAction = executor.split(";");
                // Branches are checked in order: rating, variant list, map, accept dialog, then by
                // segment count.
                if (message_type.equals("stars")) {
                    startRatingActivity(executor, order_messages, buttons, action, sound_index, order_id);
                } else if (splitVarAction.length > 1 && order_messages.length == 1) {
                    showListDialog(splitVarAction, order_messages[0], action, sound_index);
                } else if (app.navigationEnabled && !po_adr.equals("")
                        && (order_messages[0].contains("prinyat") || order_messages[0].contains("beru_predv") || order_messages[0].contains("dau=") || order_messages[0].contains("dau_gorb="))) {
                    app.routeTarget = "";
                    // "(lat,lon)" must split into exactly two values; otherwise the order is
                    // announced and shown as a dialog instead of on the map.
                    String[] arr_coords = app.getStringSetting("p").replace("(", "").replace(")", "").split(",");
                    if (null == arr_coords || 2 != arr_coords.length) {
                        app.announce(executor);
                        showDialog(executor, order_messages, action, sound_index, mess_id, sound_type, num);
                    } else {
                        app.showOrderOnMap(this, executor, order_messages, action, sound_index, "", "", num);
                    }
                } else if (order_messages.length == 2 && (order_messages[0].contains("prinyat") || order_messages[0].contains("beru_predv"))) {
                    app.announce(executor);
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
            app.logException(ex);
        }
    }

}
