/*
 * Runs the driver login and registration screen: the user picks a firm, enters a phone and, once
 * the server has answered, a password. Picking a firm sends an init_service request, and
 * handleInitResponse then reveals the password field and relabels the login button. The button's
 * label acts as the screen's state: buttonLoginOnClick reads it to choose get_driver,
 * get_driver_pass or get_driver_registration, and any edit to the phone or firm field resets it
 * through resetPasswordField. Requests go through FormApiClient with listener objects built from
 * this activity, while a layout listener fades the logo in and out as the soft keyboard appears
 * and hides.
 */
package telsanix.stepper;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Rect;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.telephony.PhoneNumberUtils;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.dx.dxloadingbutton.lib.LoadingButton;
import com.example.listviewfilter.ui.FirmsActivity;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.google.android.material.snackbar.Snackbar;
import com.rengwuxian.materialedittext.MaterialEditText;
import com.rengwuxian.materialedittext.validation.RegexpValidator;

import java.util.HashMap;

import org.json.JSONObject;

import sidemenu.SidemenuSampleActivity;

import unnamed.FormApiClient;
import unnamed.RequestPasswordDialog;
import unnamed.BaseActivity;
import unnamed.TextBuilder;
import unnamed.FirmInfoListener;
import unnamed.ResponseErrorListener;
import unnamed.FirmInfoErrorListener;
import unnamed.ResponseListener;

import telsanix.activity.OfertaActivity;
import telsanix.driver.OsmandApplication;
import telsanix.mycityd.R;

public class LoginFormActivity extends BaseActivity {
    /**
     * Shown by initService while the init_service request runs.
     */
    public ProgressBar progressBar;
    /**
     * Shown in onCreate while firm info is requested for the firm id passed in the intent; other
     * classes can reach it through getSecondProgressBar.
     */
    public ProgressBar secondProgressBar;
    /**
     * Set in onCreate to the most recently created screen; openStepper, openFirmsList and
     * handleLoginResponse start and finish activities through it rather than through this.
     */
    public static LoginFormActivity instance;
    /**
     * Firm id taken from the intent extra "numf".
     */
    public String firmNumber;
    public FormApiClient apiService;
    public RelativeLayout rootLayout;
    public MaterialEditText firmField;
    public MaterialEditText passField;
    public MaterialEditText phoneField;
    public OsmandApplication app;
    public LoadingButton loadingButton;
    public TextView enterAccountText;
    public Animation fadeInAnimation;
    public Animation fadeOutAnimation;
    /**
     * Created with the activity, so it posts to the thread that builds the activity; used for the
     * logo fades and the delayed button relabels.
     */
    public Handler handler = new Handler();
    /**
     * Both delays are replaced in onCreate by the platform's config_longAnimTime.
     */
    public int showDelay = 500;
    public int hideDelay = 400;
    /**
     * True while a logo fade is running; setLogoVisible ignores calls until a posted runnable
     * clears it.
     */
    public boolean logoAnimationStart = false;
    public RequestPasswordDialog dialogHelper;
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.login_form);
        rootLayout = findViewById(R.id.root_layout);
        // Must be set before any click handler or response callback uses instance.
        LoginFormActivity.instance = this;
        loadingButton = findViewById(R.id.loading_btn);
        progressBar = findViewById(R.id.progressBar);
        secondProgressBar = findViewById(R.id.progressBar2);
        dialogHelper = new RequestPasswordDialog();
        // Both delays use the same platform value, so showing and hiding the logo are timed alike.
        showDelay = getResources().getInteger(android.R.integer.config_longAnimTime);
        hideDelay = getResources().getInteger(android.R.integer.config_longAnimTime);
        app = (OsmandApplication) getApplication();
        phoneField = findViewById(R.id.phoneField);
        phoneField.setIconLeft(getResources().getDrawable( R.drawable.mobile_phone ));
        passField = findViewById(R.id.passField);
        passField.setIconLeft(getResources().getDrawable( R.drawable.padlock_gray ));
        firmField = findViewById(R.id.firmaField);
        firmField.setIconLeft(getResources().getDrawable( R.drawable.call_center ));
        apiService = new FormApiClient(app);
        fadeInAnimation = AnimationUtils.loadAnimation(this, android.R.anim.fade_in);
        fadeOutAnimation = AnimationUtils.loadAnimation(this, android.R.anim.fade_out);
        // Any change to the phone invalidates the server's earlier answer for the old number, so
        // the password field is hidden and the button label reset.
        phoneField.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                resetPasswordField();
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });
        // Likewise for the firm field; setFirm's setText also triggers this watcher.
        firmField.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                resetPasswordField();
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });
        // Tapping the firm field opens the firm list instead of editing the text directly.
        firmField.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                openFirmsList();
            }
        });
        enterAccountText = findViewById(R.id.textEnterAccount);
        enterAccountText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openOferta();
            }
        });
        // Firm info is fetched only when no server host is configured yet and an id was passed.
        firmNumber = getIntent().getStringExtra("numf");
        if(app.getServerHost().equals("") && !firmNumber.equals("")) {
            secondProgressBar.setVisibility(View.VISIBLE);
            HashMap<String,String> params = new HashMap<>();
            params.put("firmId", firmNumber);
            apiService.requestFirmInfo(params, new FirmInfoListener(this), new FirmInfoErrorListener(this));
        }
        TextBuilder.start("numf:").append(firmNumber).toString();
        // The passed id is shown as the field text until the firm info reply supplies the name,
        // and app.firmNumber keeps its current value.
        setFirm(firmNumber, app.firmNumber);


        // The country code from the firm settings is the phone prefix used when no login is saved.
        String kod_strani = app.getSetting("kod_strani");
        fillSavedPhone(kod_strani);
        // ADJUST_RESIZE shrinks the window when the keyboard opens, which is what the keyboard
        // listener measures.
        getWindow().setSoftInputMode(
                WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE |
                        WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Adds a new global layout listener on every resume.
        listenKeyboardVisibility();
    }

    /**
     * Static accessor, used by code that holds only a LoginFormActivity reference.
     */
    public static ProgressBar getSecondProgressBar(LoginFormActivity activity) {
        return activity.secondProgressBar;
    }

    /**
     * Applies the firm info reply. app.firmNumber, serverJar, webServer and the other fields must be
     * assigned before initServerConfig reads them. applySettings runs last, after every preference
     * below is stored. DataDownloader applies it with no screen (activity null).
     */
    public static void applyServerConfig(OsmandApplication app, JSONObject body, LoginFormActivity activity) {
        TextBuilder.start("initVariables:").append(body.toString()).toString();
        // The server jar is stored as a preference first, then copied to the app field only when
        // it differs; the end value is the same either way.
        String serverJar = app.getJsonString(body, "serverjar");
        app.setPref("serverjar", serverJar);
        if (!app.serverJar.equals(serverJar)) {
            app.serverJar = serverJar;
        }
        // The dispatcher phone is kept both on the app object and as the phoneNumberCallBase
        // preference.
        app.voiceServer = app.getJsonString(body, "voiceserver");
        app.dispatcherPhone = app.getJsonString(body, "phone_disp");
        app.setPref("phoneNumberCallBase", app.dispatcherPhone);
        app.dbName = app.getJsonString(body, "dbname");
        String webServer = app.getJsonString(body, "web_server");
        // Assigned only on change, so an equal value leaves the field as it is.
        if (!app.webServer.equals(webServer)) {
            app.webServer = webServer;
        }
        app.port = app.getJsonString(body, "port");
        app.vpnIp = app.getJsonString(body, "ip_vpn");
        app.firmName = app.getJsonString(body, "name");
        // The firm id from the reply replaces whatever id was set before.
        app.firmNumber = app.getJsonString(body, "id");
        // Only a live screen shows the firm name; with a null activity the config is applied
        // without touching any view.
        if (activity != null) activity.setFirm(app.firmName, app.firmNumber);
        app.firmNumber = app.firmNumber;
        // serverMode is not read from the reply; it keeps whatever value the app already holds.
        app.initServerConfig(app.dbName, app.firmNumber,
                app.serverJar, app.serverMode,
                app.webServer, app.port,
                app.vpnIp, app.firmName);
        app.getJsonString(body, "map_mobile");
        // The remaining keys are stored as plain preferences, including kod_strani, which onCreate
        // later reads for the phone prefix.
        app.setPref("mapType", app.getJsonString(body, "map_mobile"));
        app.setPref("locale", app.getJsonString(body, "locale"));
        app.setPref("region", app.getJsonString(body, "region2"));
        app.setPref("ver_map", app.getJsonString(body, "ver_map"));
        app.setPref("prevent_listen_password", app.getJsonString(body, "prevent_listen_password"));
        app.setPref("hide_sms_button", app.getJsonString(body, "hide_sms_button"));
        app.setPref("dial_and_say_pass", app.getJsonString(body, "dial_and_say_pass"));
        app.setPref("kod_strani", app.getJsonString(body, "kod_strani"));
        app.setPref("zakaz_na_karte", app.getJsonString(body, "zakaz_na_karte"));
        app.setPref("default_navi", app.getJsonString(body, "default_navi"));
        app.setPref("employment_phone", app.getJsonString(body, "employment_phone"));
        app.applySettings();
    }

    /**
     * Below Android M the logo is switched at once, with no animation and no guard flag.
     */
    public void setLogoVisible(boolean visible) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            String message = "setVisibleLogoLinearLayout visible:" + visible;
            LinearLayout logoLayout = findViewById(R.id.logoLinearLayout);
            if(visible) {
                logoLayout.setVisibility(View.VISIBLE);
            } else {
                logoLayout.setVisibility(View.GONE);
            }
            return;
        }
        // The layout listener fires on every layout pass, so calls that arrive during a running
        // fade are dropped to avoid restarting it.
        if (logoAnimationStart) {
            TextBuilder.start("setVisibleLogoLinearLayout animLogoStart:").append(logoAnimationStart).toString();
            return;
        }
        String message = "setVisibleLogoLinearLayout visible:" + visible;
        LinearLayout logoLayout = findViewById(R.id.logoLinearLayout);
        if(visible) {
            logoLayout.setVisibility(View.VISIBLE);
            logoAnimationStart = true;
            logoLayout.startAnimation(fadeInAnimation);
            // The guard clears after showDelay, so the next hide can start only once the fade-in
            // has had that long.
            handler.postDelayed( new Runnable() {
                @Override
                public void run() {
                    logoAnimationStart = false;
                }
            }, showDelay);
        } else {
            // Hiding an already hidden logo is skipped, so repeated hide calls while the keyboard
            // stays open start no fade.
            if(logoLayout.getVisibility() != View.VISIBLE) {
                return;
            }
            logoAnimationStart = true;
            logoLayout.startAnimation(fadeOutAnimation);
            // The view goes GONE and the guard clears 100 ms before hideDelay ends; with a
            // config_longAnimTime of 500 that is 400 ms after the fade starts.
            handler.postDelayed( new Runnable() {
                @Override
                public void run() {
                    logoLayout.setVisibility(View.GONE);
                    logoAnimationStart = false;
                }
            }, hideDelay - 100);
        }
    }

    /**
     * Hands the server response, the formatted phone and the typed password to StepperActivity,
     * then closes the login screen.
     */
    public final void openStepper(JSONObject response) {
        Intent intent = new Intent(instance, StepperActivity.class);
        intent.putExtra("response", response.toString());
        intent.putExtra("phone", getFormattedPhone());
        intent.putExtra("pass", passField.getText().toString());
        instance.startActivity(intent);
        loadingButton.loadingSuccessful();
        instance.finish();
    }

    /**
     * A saved login fills the phone field; otherwise the country code does. The cursor goes to the
     * end so typing continues after the prefix.
     */
    public void fillSavedPhone(String kod_strani) {
        try {
            EditText editText;
            if (!app.login.equals("")) {
                phoneField.setText(app.login);
                phoneField.setSelection(phoneField.getText().toString().length());
                editText = phoneField;
            } else {
                // A null kod_strani makes length() throw; the catch below logs it and leaves the
                // field as set.
                phoneField.setText(kod_strani);
                phoneField.setSelection(kod_strani.length());
                editText = phoneField;
            }
            editText.setSelected(true);
        } catch (Exception e) {
            app.logError(e);
        }
    }

    /**
     * Handles the init_service reply. Its body is either a JSON object for a known driver, the
     * text driver_not_found for a new one, or anything else, which is shown as a server error.
     */
    public final void handleInitResponse(JSONObject response) {
        try {
            String result = response.getString("body");
            if (result.startsWith("{")) {
                JSONObject jbody = new JSONObject(result);
                // Both keys are required; a missing one throws and the catch resets the button.
                String phoneFromServer = jbody.getString("phone_number");
                String idDriver = jbody.getString("id");
                app.setDriverId(idDriver);
                passField.setVisibility(View.VISIBLE);
                passField.setSelected(true);
                // The known driver is accepted only when the server's phone equals the formatted
                // phone exactly; for example a typed +7 912 345-67-89 must match the server value
                // after formatting.
                if(phoneFromServer.equals(getFormattedPhone())) {
                    enterAccountText.setText(app.getResString(R.string.forgot_password));
                    enterAccountText.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            dialogHelper.show(getSupportFragmentManager(), "request_password_dialog_fragment");
                        }
                    });
                    // The relabel is delayed 800 ms, and the vhod label makes the next button
                    // press send get_driver_pass.
                    handler.postDelayed( new Runnable() {
                        @Override
                        public void run() {
                            loadingButton.reset();
                            loadingButton.setText(app.getResString(R.string.vhod));
                        }
                    }, 800);
                } else {
                    Snackbar.make(rootLayout, app.getResString(R.string.unexpected_response_from_the_server) + " " + phoneFromServer,
                            Snackbar.LENGTH_LONG).show();
                    loadingButton.reset();
                }
            } else if(result.equals("driver_not_found")) {
                passField.setVisibility(View.VISIBLE);
                passField.setSelected(true);
                enterAccountText.setText(app.getResString(R.string.get_a_password));
                enterAccountText.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        dialogHelper.show(getSupportFragmentManager(), "request_password_dialog_fragment");
                    }
                });
                handler.postDelayed( new Runnable() {
                    @Override
                    public void run() {
                        loadingButton.reset();
                        loadingButton.setText(app.getResString(R.string.registration));
                    }
                }, 800);
            } else {
                Snackbar.make(rootLayout, app.getResString(R.string.server_response_error),
                        Snackbar.LENGTH_LONG).show();
                loadingButton.reset();
            }
        } catch (Exception e) {
            // Any parse failure only resets the button; the password field keeps its current
            // visibility.
            e.printStackTrace(System.out);
            loadingButton.reset();
        }
    }

    /**
     * Shows a plain message with an OK button; both buttons are recolored after show, since the
     * dialog's buttons exist only once it is shown.
     */
    public void showMessageDialog(String result) {
        MaterialAlertDialogBuilder builder  = new MaterialAlertDialogBuilder(this, R.style.Body_ThemeOverlay_MaterialComponents_MaterialAlertDialog)
                .setMessage(result);
        builder.setPositiveButton("OK", null);
        AlertDialog dialog = builder.show();
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).setTextColor(getResources().getColor(R.color.telsanix_logo_color));
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).setTextColor(getResources().getColor(R.color.telsanix_logo_color));
    }

    /**
     * Login succeeds only when the reply body equals the formatted phone; fail or any other text
     * marks the password as invalid.
     */
    public final void handleLoginResponse(JSONObject response) {
        try {
            String auth = getFormattedPhone();
            String result = response.getString("body");
            if(result.equals("fail") || !result.equals(auth)) {
                passField.setError(app.getResString(R.string.invalid_password));
                loadingButton.loadingFailed();
            } else {
                String pass = passField.getText().toString();
                // Credentials and the firm id are saved before the screen closes, so later
                // launches can fill them in.
                app.saveCredentials(auth, pass, true);
                app.saveLoginFirm(app.firmNumber);
                loadingButton.loadingSuccessful();
                // With no main activity the side menu screen is opened; with one open, online mode
                // is started only if the app is not busy, otherwise nothing else happens.
                if(app.mainActivity == null) {
                    app.openActivity(SidemenuSampleActivity.class);
                } else if (!app.isBusy()) {
                    app.mainActivity.startOnlineMode(3);
                }
                instance.finish();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * An empty firm id is ignored. The request carries the method name, the firm id and the phone.
     */
    public final void initService(String firmId) {
        if(firmId.equals("")) {
            return;
        }
        progressBar.setVisibility(View.VISIBLE);
        HashMap<String,String> params = new HashMap<>();
        params.put("method_name", "init_service");
        params.put("firmId", firmId);
        params.put("phone", getFormattedPhone());
        apiService.sendRequest(params, new ResponseListener(this), new ResponseErrorListener(this));
    }

    /**
     * Closes the password request dialog.
     */
    public void buttonCancelOnClick(View v) {
        dialogHelper.dismiss();
    }

    /**
     * Checks run in order: a firm must be chosen, the phone must be non-empty and match the
     * pattern, and a password is needed once the button shows vhod or registration.
     */
    public void buttonLoginOnClick(View view) {
        if(TextUtils.isEmpty(firmField.getText().toString())) {
            firmField.setError(app.getResString(R.string.select_serivce));
            return;
        }
        if(!TextUtils.isEmpty(phoneField.getText().toString())) {
            String message = "formatNumber:" + getFormattedPhone();
            // The pattern allows an optional plus code of one to three digits with an optional
            // space, then three digits, plain or in parentheses, and groups of three, two and two
            // digits with an optional dash, dot or space between them; for example +7 (912)
            // 345-67-89 or 9123456789.
            if (phoneField.validateWith(new RegexpValidator("Не верный формат номера!",
			"^(\\+\\d{1,3}( )?)?((\\(\\d{3}\\))|\\d{3})[- .]?\\d{3}[- .]?\\d{2}[- .]?\\d{2}$"))) {
                String params;
                HashMap<String,String> map = new HashMap<>();
                // The button label picks the method: vhod sends get_driver_pass, registration
                // sends get_driver_registration, and the initial label sends get_driver with no
                // password.
                if (loadingButton.getText().equals(app.getResString(R.string.vhod))) {
                    if(passField.getText().toString().trim().length() == 0) {
                        passField.setError(app.getResString(R.string.empty_password));
                        return;
                    }
                    params = "get_driver_pass";
                    // Only the encoded form of the password is sent.
                    map.put("pass", app.encodePassword(passField.getText().toString()));
                } else if(loadingButton.getText().equals(app.getResString(R.string.registration))) {
                    if(passField.getText().toString().trim().length() == 0) {
                        passField.setError(app.getResString(R.string.empty_password));
                        return;
                    }
                    params = "get_driver_registration";
                    map.put("pass", app.encodePassword(passField.getText().toString()));
                } else {
                    params = "get_driver";
                }
                map.put("method_name", params);
                loadingButton.startLoading();
                // The phone sent is the formatted one, the same value the reply handlers compare
                // against.
                map.put("phone", getFormattedPhone());
                apiService.sendRequest(map, new ResponseListener(this), new ResponseErrorListener(this));
            }
        } else {
            phoneField.setError(app.getResString(R.string.set_a_phone));
        }
    }

    /**
     * Asks for a password by SMS: request_pass_sms while registering, forgot_pass_sms while
     * logging in, then closes the dialog.
     */
    public void poSmsTextViewOnClick(View view) {
        HashMap<String,String> map = new HashMap<>();
        map.put("phone", getFormattedPhone());
        String methodName;
        if (loadingButton.getText().equals(app.getResString(R.string.registration))) {
            methodName = "request_pass_sms";
            map.put("method_name", methodName);
        } else if(loadingButton.getText().equals(app.getResString(R.string.vhod))) {
            methodName = "forgot_pass_sms";
            map.put("method_name", methodName);
        }
        apiService.sendRequest(map, new ResponseListener(this), new ResponseErrorListener(this));
        dismissDialog();
    }

    /**
     * The same as poSmsTextViewOnClick but by call: request_pass_call or forgot_pass_call, chosen
     * by the button label.
     */
    public void listenPassTextViewOnClick(View view) {
        HashMap<String,String> map = new HashMap<>();
        map.put("phone", getFormattedPhone());
        String methodName;
        if (loadingButton.getText().equals(app.getResString(R.string.registration))) {
            methodName = "request_pass_call";
            map.put("method_name", methodName);
        } else if(loadingButton.getText().equals(app.getResString(R.string.vhod))) {
            methodName = "forgot_pass_call";
            map.put("method_name", methodName);
        }
        apiService.sendRequest(map, new ResponseListener(this), new ResponseErrorListener(this));
        dismissDialog();
    }

    /**
     * A null name leaves the field text as it is, but app.firmNumber is always overwritten, even with
     * null.
     */
    public void setFirm(String firm, String firmId) {
        // The field is looked up again rather than read from firmField; both refer to the same
        // view id.
        EditText firmaField = findViewById(R.id.firmaField);
        if (firm != null) {
            firmaField.setText(firm);
        }
        app.firmNumber = firmId;
        TextBuilder.join("firm:", firm, " firmId:").append(app.firmNumber).toString();
    }

    public void dismissDialog() {
        dialogHelper.dismiss();
    }

    /**
     * Request code 2034 is the one onActivityResult checks for.
     */
    public void openFirmsList() {
        Intent intent = new Intent(instance, FirmsActivity.class);
        instance.startActivityForResult(intent, 2034);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        try {
            String str = "onActivityResult requestCode:" + requestCode + " resultCode:" + resultCode;
            // -1 is Activity.RESULT_OK. The picked firm is shown and set, and initService ignores
            // an empty id.
            if (resultCode == -1 && requestCode == 2034 && data != null) {
                try {
                    // FirmsActivity returns the firm as the extras name_firm and id_firm.
                    String name_firm = data.getStringExtra("name_firm");
                    String id_firm = data.getStringExtra("id_firm");
                    String str2 = "onActivityResult name_firm:" + name_firm + " id_firm:" + id_firm;
                    setFirm(name_firm, id_firm);
                    // The init_service reply decides whether the password field is shown and how
                    // the button is labeled.
                    initService(id_firm);
                } catch (Exception e2) {
                    app.logError(e2);
                }
            }
        } catch (Exception e3) {
            app.logError(e3);
        }
    }

    /**
     * Returns early when the password field is already hidden, so every keystroke does not rebind
     * the link; this also covers setText calls made while onCreate is still running.
     */
    public void resetPasswordField() {
        try {
            if (passField == null || passField.getVisibility() != View.VISIBLE) {
                return;
            }
            passField.setVisibility(View.GONE);
            if (loadingButton != null) {
                // The initial label makes buttonLoginOnClick fall through to get_driver.
                loadingButton.setText(app.getResString(R.string.vhod_or_registration));
            }
            if (enterAccountText != null) {
                // The link goes back to the user license, replacing the password request dialog
                // bound by handleInitResponse.
                enterAccountText.setText(app.getResString(R.string.user_license));
                enterAccountText.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        openOferta();
                    }
                });
            }
        } catch (Exception e) {
            app.logError(e);
        }
    }

    /**
     * Spaces and dashes are removed before formatting, so +7 912 345-67-89 becomes +79123456789
     * and is then formatted by PhoneNumberUtils; requests and reply checks all use this value.
     */
    public String getFormattedPhone() {
        String phoneBase = phoneField.getText().toString().replace(" ", "");
        phoneBase = phoneBase.replace("-", "");
        return PhoneNumberUtils.formatNumber(phoneBase);
    }

    public void listenKeyboardVisibility() {
        final float scale = getResources().getDisplayMetrics().density;
        rootLayout.getViewTreeObserver().addOnGlobalLayoutListener(
                new ViewTreeObserver.OnGlobalLayoutListener() {
                    @Override
                    public void onGlobalLayout() {
                        Rect r = new Rect();
                        rootLayout.getWindowVisibleDisplayFrame(r);
                        // The difference is the root view's height minus the visible frame's
                        // height; with density 2.0 a 600 px difference is 300 dp, which counts as
                        // keyboard shown and hides the logo.
                        int height =
                                rootLayout.getRootView().getHeight() - (r.bottom - r.top);
                        float dp = height / scale;
                        // A difference above 200dp means the soft keyboard is shown
                        final boolean isVisible = dp > 200;
                        if (isVisible) {
                            setLogoVisible(false);
                        } else {
                            setLogoVisible(true);
                        }
                        Log.e("LoginForm", "keyboard heightDiff:" + height + " dp:" + dp + " isVisible:" + isVisible);
                    }
                });
    }

    /**
     * The configured server host is passed to OfertaActivity as the extra webServerAdress; with no
     * host yet the user is asked to choose a service first.
     */
    public void openOferta() {
        String oferta = app.getServerHost();
        if (TextUtils.isEmpty(oferta)) {
            Snackbar.make(rootLayout, app.getResString(R.string.select_serivce),
                    Snackbar.LENGTH_LONG).show();
            return;
        }
        Intent intent = new Intent(this, OfertaActivity.class);
        intent.putExtra("webServerAdress", oferta);
        startActivity(intent);
    }
}
