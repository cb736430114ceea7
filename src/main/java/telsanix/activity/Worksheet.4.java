package telsanix.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.location.LocationListener;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TableLayout;
import android.widget.TextView;

import java.io.ByteArrayOutputStream;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;

import phasedseekbar.PhasedSeekBar;

import unnamed.DialogButtonClickListener;
import unnamed.DialogKeyListener;
import unnamed.DialogTimer;
import unnamed.ListDialogTimer;
import unnamed.NotifyThread;
import unnamed.PhoneClickListener;
import unnamed.SliderAdapter;
import unnamed.SliderListener;
import unnamed.TextBuilder;
import unnamed.WorksheetCallback;

import telsanix.driver.OsmandApplication;
import telsanix.mycityd.R;

public class Worksheet extends Activity implements DatePickerDialog.OnDateSetListener,
        TimePickerDialog.OnTimeSetListener, LocationListener, WorksheetCallback {

    public static Worksheet instance;
    public Button startButton;
    public Button mainButton;
    public String inputMode;
    public OsmandApplication app;

    public Handler handler = new Handler();
    public String[] labels;
    public String[] commands;
    public AlertDialog alertDialog = null;
    public boolean alertShown = false;
    public boolean active = false;
    public SharedPreferences preferences;
    public Button[] buttons;
    public Button[] altButtons;
    public boolean cancelled = false;
    public TextView logView;
    public ProgressDialog progressDialog;
    public PhasedSeekBar seekBar;
    public boolean isLoaded = false;
    public String lastMessage = "";
    public int buttonHeight;
    public int counter = 0;
    public int screenWidth = 0;

    public void showDialog(String message, String[] buttons, String timerCommand, int timerInterval, String idOrder, String countPlaySound, String shouldSound) {
        try {
            app.prepareDialog();
            if (message.contains("=random")) {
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
                if (app.notifyThread == null) {
                    System.out.println("sl=null");
                    app.notifyThread = new NotifyThread(timerCommand, app);
                } else if (!app.notifyThread.isAlive()) {
                    app.notifyThread = new NotifyThread(timerCommand, app);
                }
            }
            String title = app.resString(R.string.message);
            app.dialog = new Dialog(this);
            inputMode = "";
            if (message.contains("id_foto=")) {
                String[] fotoParts = message.split("@");
                String fotoId = fotoParts[0].split("=")[1];
                app.setParam("id_foto", fotoId);
                message = fotoParts[1];
                RelativeLayout rl = (RelativeLayout) findViewById(R.id.RelativeLayoutFoto);
                rl.setVisibility(View.VISIBLE);
                app.network.setType("GPRS");
                startPhotoTimer(timerCommand);
            }
            if (message.contains("inputdigit=")) {
                message = message.replace("inputdigit=", "");
                app.dialog.setContentView(R.layout.customdialog3);
                inputMode = "input";
            } else if (message.contains("inputchar=")) {
                message = message.replace("inputchar=", "");
                app.dialog.setContentView(R.layout.customdialog4);
                inputMode = "input";
            } else if (message.contains("inputsms=")) {
                String[] smsParts = message.replace("inputsms=", "").split(";");
                if (smsParts != null && smsParts.length == 3) {
                    sendSms(smsParts[0], smsParts[1], smsParts[2]);
                }
                return;
            } else {
                app.dialog.setContentView(R.layout.customdialog2);
            }
            app.dialog.setTitle(title);
            String formatted = app.formatMessage(message);
            LinearLayout mainLayout = (LinearLayout) app.dialog.findViewById(R.id.mainLayout);
            LinearLayout contentPanel2 = (LinearLayout) app.dialog.findViewById(R.id.contentPanel2);
            ViewGroup.LayoutParams layoutParams = mainLayout.getLayoutParams();
            int dialogWidth;
            if (screenWidth > screenHeight)
                dialogWidth = screenWidth * 98 / 100;
            else if (Build.VERSION.SDK_INT >= 23)
                dialogWidth = screenWidth * 96 / 100;
            else
                dialogWidth = screenWidth * 90 / 100;
            layoutParams.width = dialogWidth;
            String belief = app.resString(R.string.podacha);
            String[] parts = formatted.split(belief);
            boolean belief1 = parts.length == 2;
            float PodachaDisctance = 17f;
            // the pickup distance is shown in its own panel, smaller for longer texts
            if (belief1) {
                contentPanel2.setVisibility(View.VISIBLE);
                TextView distance = (TextView) app.dialog.findViewById(R.id.distance);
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
            TextView textView = (TextView) app.dialog.findViewById(R.id.text);
            String telStr = app.findPhone(parts[0]);
            if (!parts[0].contains(telStr)) {
                showStyledText(parts[0].trim(), textView);
            } else {
                // a phone number in the text gets its own call button
                try {
                    String[] textTelephon = parts[0].split(telStr);
                    LinearLayout layouttel = (LinearLayout) app.dialog.findViewById(R.id.TableLayouttelDialog);
                    Button buttonTel = (Button)app.dialog.findViewById(R.id.buttontelDialog);
                    layouttel.setVisibility(View.VISIBLE);
                    String tel = textTelephon[1];
                    buttonTel.setText(textTelephon[1]);
                    buttonTel.setTextSize(22);
                    buttonTel.setOnClickListener(new PhoneClickListener(this, tel));
                    textView.setText(textTelephon[0].replace(telStr, "").trim());
                } catch (Exception e) {
                    app.logError(e);
                }
            }
            textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, (float)20);
            textView.setWidth(dialogWidth);
            String s_button = app.resString(R.string.buttons);
            String s_slider = app.resString(R.string.slider);
            String beru = preferences.getString("pref_beru", s_button);
            int cnt = buttons.length;
            Button altButton = null;
            if (beru.equals(s_slider)) {
                setupSlider(buttons, app.dialog);
            } else {
                this.buttons = new Button[cnt];
                for (int i = 0; i < cnt; i++) {
                    final String[] activButtonData = buttons[i].split(":");
                    final String buttonText = activButtonData[0];
                    final String action = activButtonData[1];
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
                    mButton.setOnClickListener(new DialogButtonClickListener(this, action, buttonText));
                    try {
                        this.buttons[i] = mButton;
                        if (shouldSound.equals("")) {
                            LinearLayout mView = (LinearLayout) app.dialog.findViewById(R.id.buttonLayout);
                            mView.addView(mButton);
                            mView.invalidate();
                        }
                    } catch (Exception rpe) {
                        app.logError(rpe);
                    }
                }
                this.buildButtonGrid(shouldSound, screenWidth, screenHeight);
            }
            app.dialog.setOnKeyListener(new DialogKeyListener(this, timerCommand, buttons));
            app.dialog.setCancelable(false);
            DialogTimer mt = null;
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
                    mt = new DialogTimer(app, altButton, sec, title, timerInterval, idOrder, countPlaySound, message);
                } else {
                    mt = new DialogTimer(app, null, sec, title, timerInterval, idOrder, countPlaySound, message);
                }
            } else {
                if (!timerSeconds.equals("-1")) {
                    app.dialog.show();
                    return;
                } else {
                    if (app.alarmActive) {
                        return;
                    } else {
                        String alarmState = "myTimerAlarmStart=" + String.valueOf(app.alarmActive);
                        app.startAlarm();
                        app.alarmActive = true;
                    }
                    mt = new DialogTimer(app, null, -1, title, timerInterval, idOrder, countPlaySound, message);
                }
            }
            app.dialogTimer = mt;
        } catch (Exception e) {
            app.logError(e);
        }
    }

    public void showListDialog(String[] arr, String action, String timerCommand, int showTime) {
        try {
            // the first entry is the title, the rest are "label:command" items
            String[] strArr = new String[arr.length - 1];
            String title = arr[0];
            for (int i = 1; i < arr.length; i++) {
                strArr[i - 1] = arr[i];
            }
            commands = strArr;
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
            dismissAlertDialog();
            alertDialog = bld.create();
            alertDialog.show();
            if (!timerCommand.equals("null")) {
                int sec = Integer.parseInt(timerCommand.split(":")[0]);
                ListDialogTimer mt = new ListDialogTimer(instance, alertDialog, -1, sec, title, title, showTime);
            }
        } catch (Exception e) {
            app.logError(e);
        }
    }

    public byte[] toPngBytes(Bitmap b) {
        final ByteArrayOutputStream bos = new ByteArrayOutputStream();
        b.compress(Bitmap.CompressFormat.PNG, 0, bos);
        byte[] buf = bos.toByteArray();
        return buf;
    }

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

    public void showNavigationPrompt(JSONArray arrJSON) {
        try {
            String message = arrJSON.get(3).toString();
            String navigate = app.resString(R.string.navigation);
            String cancel = app.resString(R.string.cancel);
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

    public void updateStartButton(boolean startButtonRuning) {
        if (startButton != null && app.getIntPref("show_start_taxometr_na_pervoi_vkladke") == 1) {
            if (startButtonRuning && app.currentTrip.equals("")) {
                startButton.setVisibility(View.VISIBLE);
            } else {
                startButton.setVisibility(View.GONE);
            }
        }
    }

    public void setupSlider(String[] sliderData, final Dialog dialog) {
        try {
            Resources res = getResources();
            LinearLayout sliderLayout = (LinearLayout) dialog.findViewById(R.id.sliderLayout);
            LinearLayout buttonLayout = (LinearLayout) dialog.findViewById(R.id.buttonLayout);
            sliderLayout.setVisibility(View.VISIBLE);
            buttonLayout.setVisibility(View.GONE);
            seekBar = (PhasedSeekBar) dialog.findViewById(R.id.psb_hor);
            seekBar.setAdapter(new SliderAdapter(
                    res,
                    new int[] { R.drawable.btn_like_selector, R.drawable.btn_triangle_selector, R.drawable.btn_unlike_selector }
            ));
            String[] leftData = sliderData[0].split(":");
            final String leftCommand = leftData[0];
            final String leftParameter = leftData[1];
            String[] rightData = sliderData[1].split(":");
            final String rightCommand = rightData[0];
            final String rightParameter = rightData[1];
            seekBar.setInteractionListener(new SliderListener() {

                public int moveCount = 0;

                public int downPos = 0;

                public int lastPos = 0;

                @Override
                public void onInteraction(int position, int phase, int flags, MotionEvent event) {
                    if (event.getAction() == MotionEvent.ACTION_DOWN) {
                        moveCount = 0;
                        downPos = position;
                    } else if (event.getAction() == MotionEvent.ACTION_MOVE) {
                        moveCount++;
                        lastPos = position;
                    }
                    int delta = Math.abs(lastPos - downPos);
                    // a long enough swipe to the left or right end triggers that end's action
                    if ((flags == 0 || flags == 2) && moveCount > 4 && delta > screenWidth / 4) {
                        if (app.alarmActive) {
                            String parameter = "";
                            String command = "";
                            if (flags == 0) {
                                parameter = leftParameter;
                                command = leftCommand;
                                long timeLong = System.currentTimeMillis();
                                long timeStart = getAcceptedTime(parameter, timeLong);
                                startDriverTimer(timeStart);
                                app.setPref("timeStartDriver", String.valueOf(timeStart));
                            } else if (flags == 2) {
                                parameter = rightParameter;
                                command = rightCommand;
                            }
                            if (app.isConnected()) {
                                String button = app.resString(R.string.pressed_button);
                                app.logEvent(button, command);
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
                                app.alarmActive = false;
                                dialog.dismiss();
                                return;
                            }
                            String error = app.resString(R.string.error);
                            String errorText = app.resString(R.string.last_action_failed_the_connection_to_the_server_is_lost);
                            showAlert(error, errorText);
                            return;
                        }
                        return;
                    }
                    if (event.getAction() == MotionEvent.ACTION_UP) {
                        seekBar.setPosition(1);
                    }
                }

            });
        } catch (Exception e) {
            app.logError(e);
        }

    }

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

    public void sendPhoto() {
        try {
            String title;
            String text;
            if (app.getServerHost() != null) {
                String url = "http://" + app.getServerHost() + "/driverService2/sendFoto2.php";
                String fotoId = app.getParam("id_foto");
                Uri.Builder builder = new Uri.Builder();
                builder.appendQueryParameter("phone", encodeParam(app.phone));
                builder.appendQueryParameter("id", encodeParam(fotoId));
                builder.appendQueryParameter("scan", app.photoScan);
                builder.appendQueryParameter("scanMini", app.photoScanMini);
                builder.appendQueryParameter("REMOTE_ADDR", encodeParam(app.remoteAddr));
                builder.appendQueryParameter("DB_PORT", encodeParam(String.valueOf(app.dbPort)));
                builder.appendQueryParameter("DBNAME", encodeParam(app.dbName));
                String response = app.postRequest(url, builder);
                String error = app.resString(R.string.error);
                if (!response.contains("ok")) {
                    String errorText;
                    // "connectionerror" also contains "error", so it is checked first
                    if (response.contains("connectionerror")) {
                        errorText = app.resString(R.string.connection_error_check_the_internet);
                    } else if (response.contains("error") || response.contains("norecord")) {
                        errorText = app.resString(R.string.database_error_when_sending);
                    } else {
                        errorText = error + " " + response;
                    }
                    showResultDialog(error, errorText);
                    return;
                }
                app.photoScan = "";
                app.photoScanMini = "";
                title = app.resString(R.string.message);
                text = app.resString(R.string.key_photo_sent);
            } else {
                title = app.resString(R.string.error);
                text = app.resString(R.string.select_a_company_in_the_settings);
            }
            showResultDialog(title, text);
        } catch (Exception e) {
            app.logError(e);
        }
    }
}
