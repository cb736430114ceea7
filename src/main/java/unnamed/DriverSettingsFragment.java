/*
 * Builds the driver settings screen from a preference XML resource and removes entries that the
 * app variant, debug mode or server parameters do not allow. It fills summaries and list values
 * from shared preferences and app settings, then wires each entry to a listener. Local toggles
 * write straight into fields of the shared application object. Options the server owns send "05
 * ..." commands through that object and are refused while there is no connection. Password
 * recovery runs through a chain of dialogs that ends on a background thread, which posts its
 * results back through a Handler.
 */
package unnamed;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.StrictMode;
import android.text.InputType;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import androidx.preference.EditTextPreference;
import androidx.preference.ListPreference;
import androidx.preference.Preference;
import androidx.preference.PreferenceCategory;
import androidx.preference.PreferenceFragmentCompat;
import androidx.preference.PreferenceManager;
import androidx.preference.SeekBarPreference;
import androidx.preference.SwitchPreferenceCompat;

import com.example.listviewfilter.ui.FirmsActivity;

import java.util.ArrayList;
import java.util.Arrays;

import org.json.JSONArray;
import org.json.JSONObject;

import telsanix.activity.FeedbackActivity;
import telsanix.driver.OsmandApplication;
import telsanix.mycityd.R;

/**
 * Serves as the shared change listener for the text and list entries and as the click listener for
 * the city entry. Its own onPreferenceChange tells entries apart by their displayed title, not by
 * key, so a change to a title string resource changes how that entry is routed.
 */
public class DriverSettingsFragment extends PreferenceFragmentCompat implements
        Preference.OnPreferenceChangeListener, Preference.OnPreferenceClickListener {

    /**
     * Application object holding connection state, settings storage, server command sending and
     * the UI fields that other screens share; nearly every handler here reads or writes it.
     */
    public OsmandApplication app;
    /**
     * Parent for every dialog and alert built here, and the activity that is finished after the
     * feedback or registration screens are opened.
     */
    public Activity activity;
    /**
     * Work mode list; it starts disabled and is either removed or re-enabled depending on
     * connection state and the allow_blig parameter.
     */
    public ListPreference modePref;
    public ListPreference squareCountPref;
    public ListPreference beruPref;
    public ListPreference squareCount2Pref;
    /**
     * Car selection list whose entries are built at runtime from JSON app settings rather than
     * from the XML resource.
     */
    public ListPreference carsPref;
    public ListPreference naviPref;
    public ListPreference soundsPref;
    public ListPreference hotSoundsPref;
    public EditTextPreference loginPref;
    public EditTextPreference passwordPref;
    /**
     * Stays null in builds other than the main driver package, because it is only looked up there;
     * later code checks it for null before use.
     */
    public EditTextPreference firmNumberPref;
    public ListPreference menuFontSizePref;
    public ListPreference squareFontSizePref;
    public ListPreference orderListFontPref;
    public ListPreference orderDialogFontPref;

    /**
     * Debug mode switch; its change listener never lets a user change through directly, and only
     * the code dialog's OK branch checks it.
     */
    public SwitchPreferenceCompat debugSwitch;
    public SwitchPreferenceCompat birgaSwitch;
    public SwitchPreferenceCompat notClientAppSwitch;
    public SwitchPreferenceCompat cardOrderSwitch;
    public SwitchPreferenceCompat onlySelfOptSwitch;
    
    public SwitchPreferenceCompat voiceOrderSwitch;
    public SwitchPreferenceCompat satelliteNotifSwitch;
    public SwitchPreferenceCompat chatSoundSwitch;
    public SwitchPreferenceCompat textOrderSwitch;
    public SwitchPreferenceCompat vibratorSwitch;

    /**
     * Seek bar whose 0 to 100 position maps to a percentage of the maximum volume of the app's
     * audio stream.
     */
    public SeekBarPreference volumePref;
    public SharedPreferences preferences;
    public AudioManager audioManager;
    public Preference cityPref;
    public Preference changePasswordPref;
    public Preference sendPasswordPref;
    public Preference settingsPref;
    public Preference updatePref;
    public Preference betaVersionPref;
    public Preference feedbackPref;
    public Preference directorFeedbackPref;
    public Preference aboutPref;
    /**
     * Most recently created fragment, set in both the constructor and onCreatePreferences. The
     * feedback listeners start activities through it, and it is handed to the background data
     * downloader.
     */
    public static DriverSettingsFragment instance;
    /**
     * Created with the no-argument constructor, so it posts to the looper of the thread that
     * constructs the fragment; showAlertOnUiThread uses it to move alerts off the password request
     * thread.
     */
    public Handler handler = new Handler();
    /**
     * Label for the current work mode. It starts as the rating string and is replaced from the
     * bort_option1 setting during onCreatePreferences and by the work mode branch of
     * onPreferenceChange.
     */
    public String ratingLabel = "";
    /**
     * Change-password dialog. It is kept on the fragment, and the fragment is passed to the
     * dialog's OK and Cancel listener objects.
     */
    public Dialog passwordDialog;


    /**
     * Stores the application and host activity and registers itself in instance before any
     * preference exists; both fields are read only later, by onCreatePreferences and the
     * listeners.
     */
    public DriverSettingsFragment(OsmandApplication driverApplication, Activity from) {
        super();
        app = driverApplication;
        activity = from;
        instance = this;
    }


    /**
     * Inflates the preference tree and does all setup inside one try block, so an exception at any
     * step is logged and every later step is skipped, leaving the remaining entries without
     * listeners. Order matters: some entries are removed before their fields are looked up, which
     * is why cityPref can end up null and updatePref or betaVersionPref can hold detached entries.
     */
    @Override
    public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
        setPreferencesFromResource(R.xml.preferences_fragment, rootKey);
        instance = this;
        try {


            // Read once here. A value of 1 keeps birgaSwitch on screen and also decides, further
            // down, whether its change listener is attached at all.
            boolean birgaVisibility = app.getIntParam("otkluchit_birgu") == 1;

            // Publishes this fragment on the application so other code can reach the live settings
            // screen.
            app.settingsFragment = instance;

            // Replaces the process-wide VM policy with a builder default, which enables no
            // detections.
            StrictMode.setVmPolicy(new StrictMode.VmPolicy.Builder().build());

            PreferenceCategory personalSettings = (PreferenceCategory) getPreferenceScreen().findPreference("personal_settings");
            PreferenceCategory connectSettings = (PreferenceCategory) getPreferenceScreen().findPreference("connect_settings");
            PreferenceCategory commonSettings = (PreferenceCategory) getPreferenceScreen().findPreference("common_settings");


            // The package name separates the main driver build from other builds. Only the main
            // build keeps the firm number entry, and in that build the city entry survives only
            // while debug mode is on.
            if (app.getAppPackageName().equals("telsanix.driver")) {

                // Outside debug mode the city entry is removed here, so the lookup into cityPref
                // further down returns null.
                boolean hideCityInSettings = app.debugMode;
                if (!hideCityInSettings)
                    connectSettings.removePreference(this.getPreferenceScreen().findPreference(this.getString(R.string.pref_city)));


                firmNumberPref = (EditTextPreference) this.getPreferenceScreen().findPreference(this.getString(R.string.pr_numfirm));
                // Makes the firm number edit field bring up a numeric keyboard when its dialog
                // binds.
                firmNumberPref.setOnBindEditTextListener(new EditTextPreference.OnBindEditTextListener() {

                            @Override
                            public void onBindEditText(EditText editText) {
                                editText.setInputType(InputType.TYPE_CLASS_NUMBER);
                            }

                        }
                );
            } else
                connectSettings.removePreference((EditTextPreference) this.getPreferenceScreen().findPreference(this.getString(R.string.pr_numfirm)));

            // Provisional value; the bort_option1 comparison below overwrites it.
            ratingLabel = app.getResString(R.string.rating);


            // Preferences
            this.preferences = PreferenceManager.getDefaultSharedPreferences(this.app);
            // Both flags default to true when the key was never stored. These are the same keys
            // that vibratorSwitch and textOrderSwitch persist to, so the app fields start in step
            // with the switches.
            this.app.orderTextEnabled = preferences.getBoolean("pr_zakaz_textom", true);
            this.app.vibrationEnabled = preferences.getBoolean("pr_vibrator", true);
            String blig = this.getResources().getString(R.string.blig);
            String rating = this.getResources().getString(R.string.rating);
            // bort_option1 holds the server-side work mode. Only an exact match with the blig
            // string selects that label; any other value, including an empty one, selects the
            // rating label.
            String mode = this.app.getSetting("bort_option1");

            if (!mode.equals(blig)) {
                ratingLabel = rating;
            } else
                ratingLabel = blig;

            // Summary shows the current volume as a percent of the maximum. For example, current 7
            // of maximum 15 gives 7 / 15 * 100 = 46.67, which is rounded to 47.
            this.volumePref = (SeekBarPreference) this.getPreferenceScreen().findPreference("seekBarPreference");


            // Audio lookups have their own catch, so a failure here leaves the volume summary
            // unset while the rest of the setup continues.
            try {
                this.audioManager = (AudioManager) this.app.context.getSystemService(Context.AUDIO_SERVICE);
                float streamVolumeCur = (float) this.audioManager.getStreamVolume(this.app.audioStream);
                String Tag = "getStreamVolume:" + streamVolumeCur;
                float streamVolumeMax = (float) this.audioManager.getStreamMaxVolume(this.app.audioStream);
                Tag = "getStreamMaxVolume:" + streamVolumeMax;

                float proc = streamVolumeCur / streamVolumeMax * 100.0F;
                Tag = "proc:" + proc;


                this.volumePref.setSummary((CharSequence) String.valueOf(Math.round(proc)));

            } catch (Exception e) {
                this.app.logError(e);
            }

            // Converts the seek bar percentage back to a stream index. For example, 50 with a
            // maximum of 15 gives 7.5, which is truncated to 7. The index is applied with no UI
            // flags and stored under streamVolumeCur. The listener always returns true, so the bar
            // keeps its new position even when setting the volume fails.
            this.volumePref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                @Override
                public boolean onPreferenceChange(Preference preference, Object newValue) {

                    try {
                        // SeekBarPreference reports an Integer; any other type fails this cast,
                        // and the outer catch logs it.
                        int newValue2 = (Integer) newValue;
                        DriverSettingsFragment.this.volumePref.setSummary((CharSequence) String.valueOf(newValue2));
                        String Tag = "newValue:" + newValue2;
                        float streamVolumeMax = (float) DriverSettingsFragment.this.audioManager.getStreamMaxVolume(DriverSettingsFragment.this.app.audioStream);
                        Tag = "getStreamMaxVolume:" + streamVolumeMax;
                        // The computation is done in double and only the int cast drops the
                        // fraction, so 99 with a maximum of 15 gives 14.85, which becomes index
                        // 14.
                        double streamVolumeCur2 = (double) streamVolumeMax * (double) newValue2 / 100.0D;

                        try {
                            Tag = "streamVolumeCur2:" + streamVolumeCur2;
                            int streamVolumeCur = (int) streamVolumeCur2;
                            Tag = "streamVolumeCur:" + streamVolumeCur;
                            DriverSettingsFragment.this.audioManager.setStreamVolume(DriverSettingsFragment.this.app.audioStream, streamVolumeCur, 0);
                            DriverSettingsFragment.this.app.setPref("streamVolumeCur", String.valueOf(streamVolumeCur));
                        } catch (Exception e) {
                            DriverSettingsFragment.this.app.logError(e);
                        }
                    } catch (Exception e) {
                        DriverSettingsFragment.this.app.logError(e);
                    }

                    return true;
                }
            });


            //Change password
            this.changePasswordPref = this.getPreferenceScreen().findPreference("change_pass");
            this.changePasswordPref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {
                    // Only an authorized session gets the dialog. Otherwise an alert asks the user
                    // to connect first, and the click still counts as handled.
                    if (DriverSettingsFragment.this.app.authorized) {
                        String pass = DriverSettingsFragment.this.getResources().getString(R.string.change_password);
                        DriverSettingsFragment.this.passwordDialog = new Dialog(DriverSettingsFragment.this.activity, R.style.DialogPass);
                        DriverSettingsFragment.this.passwordDialog.setContentView(R.layout.dialog_change_pass);
                        DriverSettingsFragment.this.passwordDialog.setTitle(pass);

                        Button OK = (Button) DriverSettingsFragment.this.passwordDialog.findViewById(R.id.buttonOk);
                        Button Cancel = (Button) DriverSettingsFragment.this.passwordDialog.findViewById(R.id.buttonCancel);
                        // Each button listener receives the fragment, which is how it reaches
                        // passwordDialog and app.
                        OK.setOnClickListener(new ChangePasswordOkListener(DriverSettingsFragment.this));
                        Cancel.setOnClickListener(new ChangePasswordCancelListener(DriverSettingsFragment.this));
                        DriverSettingsFragment.this.passwordDialog.show();
                    } else {
                        String title = DriverSettingsFragment.this.getResources().getString(R.string.attention);
                        String message = DriverSettingsFragment.this.getResources().getString(R.string.first_you_need_to_connect);
                        DriverSettingsFragment.this.app.showAlert(title, message,
                                DriverSettingsFragment.this.activity);
                    }

                    return true;
                }
            });

            //Settings
            this.settingsPref = this.getPreferenceScreen().findPreference(this.getString(R.string.pr_settings));
            this.settingsPref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {
                    // Constructing OptionsDialog is the whole action; the object is not kept, and
                    // the same authorization check as for the password change applies.
                    if (DriverSettingsFragment.this.app.authorized) {
                        new OptionsDialog(DriverSettingsFragment.this.app, DriverSettingsFragment.this.activity);
                    } else {
                        String title = DriverSettingsFragment.this.getResources().getString(R.string.attention);
                        String message = DriverSettingsFragment.this.getResources().getString(R.string.first_you_need_to_connect);
                        DriverSettingsFragment.this.app.showAlert(title, message,
                                DriverSettingsFragment.this.activity);
                    }

                    return true;
                }
            });

            // Only the main build wires the update entry. It shows an install dialog pointing at
            // the application's update URL.
            if (this.app.getAppPackageName().equals("telsanix.driver")) {

                //Update
                this.updatePref = this.getPreferenceScreen().findPreference(this.getString(R.string.pr_update));
                this.updatePref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                    @Override
                    public boolean onPreferenceClick(Preference preference) {
                        String mes = DriverSettingsFragment.this.getResources().getString(R.string.upgrade_the_program);
                        DriverSettingsFragment.this.app.showInstallDialog(mes, DriverSettingsFragment.this.app.getUpdateUrl(), DriverSettingsFragment.this.activity);
                        return true;
                    }
                });
            } else {
                // In other builds the update entry is removed unless debug mode is on. In debug
                // mode it stays visible but gets no click listener here, and updatePref stays
                // null.
                boolean hideUpdateInSettingsS = this.app.debugMode;
                if (!hideUpdateInSettingsS) {
                    this.updatePref = this.getPreferenceScreen().findPreference(this.getString(R.string.pr_update));
                    commonSettings.removePreference(this.updatePref);
                }
            }


            //Send password
            this.sendPasswordPref = this.getPreferenceScreen().findPreference(this.getString(R.string.pr_send_password));
            // Checks the stored firm number, then the stored login phone, then the normalized
            // phone format, and alerts on the first that fails. Only then does it apply the daily
            // request limit and open the recovery dialog.
            this.sendPasswordPref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {
                    String mess;

                    // The phone comes from the stored login entry. app.phone is overwritten with
                    // the normalized form only after the format check passes, and the later
                    // dialogs and the server request read app.phone.
                    String phone = DriverSettingsFragment.this.preferences.getString(DriverSettingsFragment.this.getString(R.string.pr_login), "");
                    if (DriverSettingsFragment.this.app.firmNumber.equals("")) {
                        mess = DriverSettingsFragment.this.getResources().getString(R.string.error);
                        String error = DriverSettingsFragment.this.getResources().getString(R.string.specify_the_number_of_the_company);

                        DriverSettingsFragment.this.app.showAlert(mess, error, DriverSettingsFragment.this.activity);

                        return false;
                    } else if (phone.equals("")) {
                        mess = DriverSettingsFragment.this.getResources().getString(R.string.error);
                        String error = DriverSettingsFragment.this.getResources().getString(R.string.you_have_not_entered_a_phone_number);

                        DriverSettingsFragment.this.app.showAlert(mess, error, DriverSettingsFragment.this.activity);

                        return false;
                    } else {
                        phone = DriverSettingsFragment.this.app.normalizePhone(phone);

                        // Requires a plus sign followed by 11 to 13 digits. For example,
                        // "+12345678901" has 11 digits and passes, while the same digits without
                        // the plus sign, or 10 or 14 digits, are rejected.
                        if (!phone.matches("^\\+[0-9]{11,13}$")) {
                            mess = DriverSettingsFragment.this.getResources().getString(R.string.error);

                            String error = DriverSettingsFragment.this.getResources().getString(R.string.you_enter_a_number_in_the_wrong_format);
                            DriverSettingsFragment.this.app.showAlert(mess, error, DriverSettingsFragment.this.activity);

                            return false;
                        } else {
                            String message = DriverSettingsFragment.this.getResources().getString(R.string.send_password_kod);
                            String message2 = DriverSettingsFragment.this.getResources().getString(R.string.to_number);
                            String bort = DriverSettingsFragment.this.getResources().getString(R.string.message);
                            DriverSettingsFragment.this.app.phone = phone;
                            String title = "";

                            // At most four password requests within 24 hours
                            int countSms = app.getIntParam("count_request_password");
                            // The date is stored as milliseconds, and 86,400,000 ms is 24 hours.
                            // For example, with a count of 4 and the last request 3 hours ago, an
                            // alert is shown and no dialog opens. At 25 hours the count is reset
                            // to 1 with the current time and the dialog opens. Counts below 4 skip
                            // the check, and the counter only increases in sendPasswordRequest.
                            long dateSms = app.getLongSetting("date_request_password");
                            long timeCurrentSms = System.currentTimeMillis();
                            boolean timeoutSms = timeCurrentSms - dateSms > 86400000;
                            if (countSms >= 4) {
                                if (!timeoutSms) {

                                    title = DriverSettingsFragment.this.getResources().getString(R.string.attention);
                                    String error = DriverSettingsFragment.this.getResources().getString(R.string.exceeded_the_number_of_attempts_of_requesting);
                                    app.showAlert(title, error, DriverSettingsFragment.this.activity);

                                    return true;
                                } else {
                                    DriverSettingsFragment.this.app.setPref("count_request_password", String.valueOf(1));
                                    DriverSettingsFragment.this.app.setPref("date_request_password", String.valueOf(timeCurrentSms));
                                }
                            }
                            DriverSettingsFragment.this.showSendPasswordDialog();
                        }

                        return true;
                    }
                }
            });


            String about;
            PackageInfo pInfo;
            // Same split as the update entry: the main build wires a beta install dialog, and
            // other builds remove the entry unless debug mode is on.
            if (this.app.getAppPackageName().equals("telsanix.driver")) {
                //Beta version
                this.betaVersionPref = this.getPreferenceScreen().findPreference(this.getString(R.string.pr_betaversion));
                this.betaVersionPref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                    @Override
                    public boolean onPreferenceClick(Preference preference) {
                        String mes = DriverSettingsFragment.this.getResources().getString(R.string.install_the_beta_version);
                        DriverSettingsFragment.this.app.showInstallDialog(mes, DriverSettingsFragment.this.app.getBetaUrl(), DriverSettingsFragment.this.activity);
                        return true;
                    }
                });
            } else {
                boolean hideBetaInSettingsS = this.app.debugMode;
                if (!hideBetaInSettingsS) {
                    this.betaVersionPref = this.getPreferenceScreen().findPreference(this.getString(R.string.pr_betaversion));
                    commonSettings.removePreference(this.betaVersionPref);
                }
            }


            //FEEDBACK
            this.directorFeedbackPref = this.getPreferenceScreen().findPreference(this.getString(R.string.pr_feedbackDirector));
            // Opens FeedbackActivity with a namePHP extra naming the server script the message
            // goes to. It then finishes the host activity and reports the click as handled.
            this.directorFeedbackPref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {
                    Intent intent = new Intent(DriverSettingsFragment.this.app, FeedbackActivity.class);
                    intent.putExtra("namePHP", "sendMessageDirector");
                    // The activity is started through the static instance rather than this, so it
                    // goes through whichever fragment was created last.
                    DriverSettingsFragment.instance.startActivity(intent, (Bundle) null);
                    DriverSettingsFragment.this.activity.finish();

                    return true;
                }
            });

            // Same flow as the director entry, but with the general feedback script name.
            this.feedbackPref = this.getPreferenceScreen().findPreference(this.getString(R.string.pr_feedback));
            this.feedbackPref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {
                    Intent intent = new Intent(DriverSettingsFragment.this.app, FeedbackActivity.class);
                    intent.putExtra("namePHP", "sendMessage");
                    DriverSettingsFragment.instance.startActivity(intent, (Bundle) null);
                    DriverSettingsFragment.this.activity.finish();

                    return true;
                }
            });

            //about

            this.aboutPref = this.getPreferenceScreen().findPreference(this.getString(R.string.pr_about));
            // The summary shows the version name of the installed package. A failed lookup is only
            // logged and leaves the summary as defined in XML.
            try {
                about = this.app.getPackageName();
                pInfo = this.app.getPackageManager().getPackageInfo(about, 0);

                if (pInfo != null)
                    this.aboutPref.setSummary((CharSequence) pInfo.versionName);


            } catch (PackageManager.NameNotFoundException nfe) {
                this.app.logError(nfe);
            }


            // Looked up after the possible removal above, and findPreference returns null for a
            // removed entry, hence the null check. Clicks go to this fragment's own
            // onPreferenceClick.
            this.cityPref = this.getPreferenceScreen().findPreference(this.getString(R.string.pref_city));

            if (this.cityPref != null) {
                this.cityPref.setSummary((CharSequence) this.app.city);
                this.cityPref.setOnPreferenceClickListener(this);
            }

            // Each field is found by key and cast. A missing key gives null, and the first method
            // call on it throws into the outer catch, which ends the setup.
            this.modePref = (ListPreference) this.getPreferenceScreen().findPreference(this.getString(R.string.pref_regim));
            this.naviPref = (ListPreference) this.getPreferenceScreen().findPreference("pref_navi");
            this.soundsPref = (ListPreference) this.getPreferenceScreen().findPreference("sounds");
            this.hotSoundsPref = (ListPreference) this.getPreferenceScreen().findPreference("sounds_hot");
            this.squareCountPref = (ListPreference) this.getPreferenceScreen().findPreference("count_square");
            this.squareCount2Pref = (ListPreference) this.getPreferenceScreen().findPreference("count_square2");
            this.beruPref = (ListPreference) this.getPreferenceScreen().findPreference("pref_beru");
            this.carsPref = (ListPreference) this.getPreferenceScreen().findPreference("cars");
            this.squareFontSizePref = (ListPreference) this.getPreferenceScreen().findPreference(this.getString(R.string.pref_fontSizeSquare));
            this.menuFontSizePref = (ListPreference) this.getPreferenceScreen().findPreference(this.getString(R.string.pref_fontSizeMenu));
            this.orderListFontPref = (ListPreference) this.getPreferenceScreen().findPreference(this.getString(R.string.pref_fontSizeOrderList));
            this.orderDialogFontPref = (ListPreference) this.getPreferenceScreen().findPreference(this.getString(R.string.pref_fontOrderDialog));

            this.birgaSwitch = (SwitchPreferenceCompat) this.getPreferenceScreen().findPreference(this.getString(R.string.pr_birga));
            this.notClientAppSwitch = (SwitchPreferenceCompat) this.getPreferenceScreen().findPreference(this.getString(R.string.pr_not_client_app));
            this.cardOrderSwitch = (SwitchPreferenceCompat) this.getPreferenceScreen().findPreference(this.getString(R.string.pr_zakaz_na_karte));
            this.onlySelfOptSwitch = (SwitchPreferenceCompat) this.getPreferenceScreen().findPreference(this.getString(R.string.pr_only_self_opt));
            this.voiceOrderSwitch = (SwitchPreferenceCompat) this.getPreferenceScreen().findPreference(this.getString(R.string.pr_zakaz_golosom));
            this.vibratorSwitch = (SwitchPreferenceCompat) this.getPreferenceScreen().findPreference("pr_vibrator");
            this.textOrderSwitch = (SwitchPreferenceCompat) this.getPreferenceScreen().findPreference("pr_zakaz_textom");
            this.chatSoundSwitch = (SwitchPreferenceCompat) this.getPreferenceScreen().findPreference(this.getString(R.string.pr_chat_sound));
            this.debugSwitch = (SwitchPreferenceCompat) this.getPreferenceScreen().findPreference(this.getString(R.string.pr_debug));

            this.satelliteNotifSwitch = (SwitchPreferenceCompat) this.getPreferenceScreen().findPreference(this.getString(R.string.pr_notifsatelite));


            this.loginPref = (EditTextPreference) this.getPreferenceScreen().findPreference(this.getString(R.string.pr_login));
            this.passwordPref = (EditTextPreference) this.getPreferenceScreen().findPreference(this.getString(R.string.pr_password));


            // For either direction, the listener unchecks the switch, opens the code dialog and
            // returns false, so the user's change is not stored. setChecked persists without
            // calling this listener, so the dialog's OK branch can check the switch without
            // looping back here.
            this.debugSwitch.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                @Override
                public boolean onPreferenceChange(Preference preference, Object newValue) {
                    DriverSettingsFragment.this.debugSwitch.setChecked(false);
                    DriverSettingsFragment.this.showDebugCodeDialog();
                    return false;
                }
            });


            // Login and password both go to the shared onPreferenceChange. The input type is
            // applied each time the edit dialog binds its field.
            this.loginPref.setOnPreferenceChangeListener(this);
            this.loginPref.setOnBindEditTextListener(new EditTextPreference.OnBindEditTextListener() {

                        @Override
                        public void onBindEditText(EditText editText) {
                            // Phone keyboard, matching the phone format that the send-password
                            // listener validates later.
                            editText.setInputType(EditorInfo.TYPE_CLASS_PHONE);
                        }
                    }
            );
            this.passwordPref.setOnPreferenceChangeListener(this);
            this.passwordPref.setOnBindEditTextListener(new EditTextPreference.OnBindEditTextListener() {
                                    @Override
                                    public void onBindEditText(EditText editText) {
                                        // The two constants use different bits, so adding them
                                        // equals OR-ing: a text field with the password variation,
                                        // which masks the typed characters.
                                        editText.setInputType(InputType.TYPE_CLASS_TEXT
                                                + InputType.TYPE_TEXT_VARIATION_PASSWORD);
                                    }
                                }
            );


            // These lists change only their summaries through the shared listener, except the
            // sound lists, which also play a preview, and the mode list, which sends a server
            // command.
            this.naviPref.setOnPreferenceChangeListener(this);
            this.soundsPref.setOnPreferenceChangeListener(this);
            this.hotSoundsPref.setOnPreferenceChangeListener(this);
            this.squareCountPref.setOnPreferenceChangeListener(this);
            this.squareCount2Pref.setOnPreferenceChangeListener(this);
            this.beruPref.setOnPreferenceChangeListener(this);
            this.modePref.setOnPreferenceChangeListener(this);

            String button = this.getResources().getString(R.string.buttons);
            //Default values

            String naviValue = app.naviType == 1 ? preferences.getString("pref_navi", "Google") : preferences.getString("pref_navi", "Yandex");
            String soundValue = preferences.getString("sounds", "tone1");
            String soundHotValue = preferences.getString("sounds_hot", "tone2");
            String squareCountValue = preferences.getString("count_square", "5");
            String beruValue = preferences.getString("pref_beru", button);
            String squareCount2Value = preferences.getString("count_square2", "3");


            // Summary and value are both set from the stored strings, so the screen shows the
            // saved choice even when the XML default differs. The beru list defaults to the
            // buttons resource string.
            this.squareCount2Pref.setSummary((CharSequence) squareCount2Value);
            this.squareCount2Pref.setValue(squareCount2Value);


            this.squareCountPref.setSummary((CharSequence) squareCountValue);
            this.squareCountPref.setValue(squareCountValue);
            this.beruPref.setSummary((CharSequence) beruValue);
            this.beruPref.setValue(beruValue);

            this.naviPref.setSummary((CharSequence) naviValue);
            this.naviPref.setValue(naviValue);
            this.soundsPref.setSummary((CharSequence) soundValue);
            this.soundsPref.setValue(soundValue);
            this.hotSoundsPref.setSummary((CharSequence) soundHotValue);
            this.hotSoundsPref.setValue(soundHotValue);


            // Disabled by default; further down it is enabled only when connected and allow_blig
            // is 1, and removed in every other case.
            this.modePref.setEnabled(false);


            // cars holds a JSON array of objects with car and id_car keys, and cur_car holds one
            // such object. When the list is empty or "[]", the current car alone becomes the list.
            // For example, cur_car {"car":"A","id_car":"7"} gives the entries ["A"] and the values
            // ["7"].
            String cur_car = this.app.getSetting("cur_car");
            String cars = this.app.getSetting("cars");
            if (cars.equals("") || cars.equals("[]")) {
                cars = "[" + cur_car + "]";
            }


            // Everything car-related is inside this check and its catch. An empty cur_car skips
            // it, and a parse error logs before the change listener is attached, so the car list
            // then stays as defined in XML.
            if (!cur_car.equals("")) {
                try {

                    String Tag = "cur_car:" + cur_car;
                    JSONObject current = new JSONObject(cur_car);

                    // An empty object skips filling the list, but the change listener below is
                    // still attached.
                    if (current.length() > 0) {
                        String curCarName = current.getString("car");
                        String curCarId = current.getString("id_car");

                        JSONArray alCars = new JSONArray(cars);

                        // Parallel arrays: names are shown to the user and ids are stored as the
                        // selected value, so index i in both refers to the same car.
                        String[] entrys = new String[alCars.length()];
                        String[] entrysVal = new String[alCars.length()];

                        for (int i = 0; i < alCars.length(); i++) {

                            JSONObject car = alCars.getJSONObject(i);

                            String s = car.getString("car");
                            String id_car = car.getString("id_car");

                            entrys[i] = s;
                            entrysVal[i] = id_car;
                        }

                        this.app.log("entrys:" + Arrays.toString(entrys));
                        this.carsPref.setEntries(entrys);
                        this.carsPref.setEntryValues(entrysVal);
                        this.carsPref.setSummary((CharSequence) curCarName);
                        this.carsPref.setValue(curCarId);

                    }
                    // Selecting a car shows its name as the summary and sends "05 sel_cur_car="
                    // followed by the car id. The listener returns true even when sending fails,
                    // so the choice is still persisted.
                    this.carsPref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                        @Override
                        public boolean onPreferenceChange(Preference preference, Object o) {
                            ListPreference preference1 = (ListPreference) preference;
                            int index = preference1.findIndexOfValue(o.toString());
                            preference1.setSummary((CharSequence) preference1.getEntries()[index].toString());
                            try {
                                DriverSettingsFragment.this.app.sendCommand("05 sel_cur_car=" + ((String) o));
                            } catch (Exception e) {
                                DriverSettingsFragment.this.app.logError(e);
                            }
                            return true;
                        }
                    });

                } catch (Exception e) {
                    this.app.logError(e);
                }
            }

            // Disconnected: the mode entry gets the not-connected summary and is removed.
            // Connected: it shows the current label and stays only if the server allows switching.
            if (!this.app.isConnected()) {
                String not_connect = this.getResources().getString(R.string.not_connect);
                this.modePref.setSummary((CharSequence) not_connect);
                this.modePref.setValue(ratingLabel);
                personalSettings.removePreference(this.modePref);
            } else {
                String currentMode = ratingLabel;
                this.modePref.setSummary((CharSequence) currentMode);
                this.modePref.setValue(ratingLabel);
                if (this.app.getIntParam("allow_blig") == 1) {
                    this.modePref.setEnabled(true);
                } else {
                    personalSettings.removePreference(this.modePref);
                }
            }


            // Font lists go through the shared listener, which pushes menu and square sizes to the
            // open activities.
            this.menuFontSizePref.setOnPreferenceChangeListener(this);
            this.squareFontSizePref.setOnPreferenceChangeListener(this);
            this.orderListFontPref.setOnPreferenceChangeListener(this);
            this.orderDialogFontPref.setOnPreferenceChangeListener(this);

            try {
                // Stored font sizes are strings, with defaults of 17 for the menu and squares, 30
                // for the order list and 22 for the order dialog.
                String menuFontValue = this.preferences.getString(this.getString(R.string.pref_fontSizeMenu), "17");
                this.menuFontSizePref.setSummary((CharSequence) menuFontValue);
                this.menuFontSizePref.setValue(menuFontValue);

                String squareFontValue = this.preferences.getString(this.getString(R.string.pref_fontSizeSquare), "17");
                this.squareFontSizePref.setSummary((CharSequence) squareFontValue);
                this.squareFontSizePref.setValue(squareFontValue);

                String orderListFontValue = this.preferences.getString(this.getString(R.string.pref_fontSizeOrderList), "30");
                this.orderListFontPref.setSummary((CharSequence) orderListFontValue);
                this.orderListFontPref.setValue(orderListFontValue);

                String orderDialogFontValue = this.preferences.getString(this.getString(R.string.pref_fontOrderDialog), "22");
                this.orderDialogFontPref.setSummary((CharSequence) orderDialogFontValue);
                this.orderDialogFontPref.setValue(orderDialogFontValue);


            } catch (Exception e) {
                this.app.logError(e);
            }

            // Switch summaries below choose between these two strings from the matching app flag:
            // the off string when the flag is true and the on string when it is false.
            String off = this.getResources().getString(R.string.disable_setting);
            String on = this.getResources().getString(R.string.enable_setting);

            String connectBirga = this.getResources().getString(R.string.enable_birga);
            String disconnectBirga = this.getResources().getString(R.string.disable_birga2);


            if (birgaVisibility) {
                // Summary follows the stored bort_option2 flag: true shows the disable label and
                // false shows the connect label.
                this.birgaSwitch.setSummary(this.app.getBooleanSetting("bort_option2") ? (CharSequence) disconnectBirga : (CharSequence) connectBirga);
                this.birgaSwitch.setEnabled(true);
            } else {
                personalSettings.removePreference(this.birgaSwitch);
            }

            this.chatSoundSwitch.setSummary(this.app.chatSoundEnabled ? (CharSequence) off : (CharSequence) on);
            this.textOrderSwitch.setSummary(this.app.orderTextEnabled ? (CharSequence) off : (CharSequence) on);
            this.vibratorSwitch.setSummary(this.app.vibrationEnabled ? (CharSequence) off : (CharSequence) on);
            this.satelliteNotifSwitch.setSummary(this.app.satelliteNotification ? (CharSequence) off : (CharSequence) on);


            this.debugSwitch.setSummary(this.app.debugMode ? (CharSequence) off : (CharSequence) on);

            // The server-side only_self_opt setting must be exactly "1" for the switch to stay;
            // any other value disables and removes it. The checked state is loaded from only_self
            // either way.
            String onlySelfOptVisibility = this.app.getSetting("only_self_opt");
            if (onlySelfOptVisibility.equals("1")) {
                this.onlySelfOptSwitch.setEnabled(true);
            } else {
                this.onlySelfOptSwitch.setEnabled(false);
                personalSettings.removePreference(this.onlySelfOptSwitch);
            }
            boolean onlySelfOptSwitchValue = this.app.getBooleanSetting("only_self");
            this.onlySelfOptSwitch.setChecked(onlySelfOptSwitchValue);
            this.onlySelfOptSwitch.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {

                        @Override
                        public boolean onPreferenceChange(Preference preference, Object newValue) {

                            // Cast result is unused beyond the cast itself, which throws if a
                            // non-Boolean value ever arrives.
                            boolean only_self = (Boolean) newValue;


                            // Server-backed: when connected, it sends "05 only_self=true" or
                            // "=false" and stores pr_only_self_opt. When disconnected, it alerts
                            // and returns false, so the switch snaps back.
                            if (DriverSettingsFragment.this.app.isConnected()) {
                                String Tag = String.valueOf(only_self);
                                DriverSettingsFragment.this.app.sendCommand("05 only_self=" + String.valueOf(newValue));
                                DriverSettingsFragment.this.app.setPref("pr_only_self_opt", String.valueOf(newValue));
                            } else {
                                String error = DriverSettingsFragment.this.getResources().getString(R.string.error);
                                String message = DriverSettingsFragment.this.getResources().getString(R.string.first_establish_a_connection_with_the_server);

                                DriverSettingsFragment.this.app.showAlert(error, message,
                                        DriverSettingsFragment.this.activity);
                                return false;
                            }

                            return true;
                        }
                    }
            );


            this.satelliteNotifSwitch.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                @Override
                public boolean onPreferenceChange(Preference preference, Object newValue) {
                    // Local flag only: it updates the application field and the summary and never
                    // contacts the server.
                    DriverSettingsFragment.this.app.satelliteNotification = (Boolean) newValue;
                    preference.setSummary(DriverSettingsFragment.this.app.satelliteNotification ? (CharSequence) off : (CharSequence) on);
                    return true;
                }
            });

            this.cardOrderSwitch.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                @Override
                public boolean onPreferenceChange(Preference preference, Object newValue) {
                    // Updates only the application field; this switch keeps its XML summary.
                    DriverSettingsFragment.this.app.orderOnMap = (Boolean) newValue;
                    return true;
                }
            });

            this.chatSoundSwitch.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                @Override
                public boolean onPreferenceChange(Preference preference, Object newValue) {
                    // Both the chat sound and satellite listeners recompute the summary from the
                    // field they just set, so summary and flag change together.
                    DriverSettingsFragment.this.app.chatSoundEnabled = (Boolean) newValue;
                    preference.setSummary(DriverSettingsFragment.this.app.chatSoundEnabled ? (CharSequence) off : (CharSequence) on);
                    return true;
                }
            });

            this.voiceOrderSwitch.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                @Override
                public boolean onPreferenceChange(Preference preference, Object newValue) {
                    DriverSettingsFragment.this.app.voiceEnabled = (Boolean) newValue;
                    return true;
                }
            });

            this.vibratorSwitch.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                @Override
                public boolean onPreferenceChange(Preference preference, Object newValue) {
                    DriverSettingsFragment.this.app.vibrationEnabled = (Boolean) newValue;
                    return true;
                }
            });

            this.textOrderSwitch.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                @Override
                public boolean onPreferenceChange(Preference preference, Object newValue) {
                    // Sets showOrderText, while onCreatePreferences loads the same key into
                    // orderTextEnabled.
                    DriverSettingsFragment.this.app.showOrderText = (Boolean) newValue;
                    preference.setSummary(DriverSettingsFragment.this.app.showOrderText ? (CharSequence) off : (CharSequence) on);
                    return true;
                }
            });

            // Attached only when the switch stayed on screen, since it was removed otherwise.
            if (birgaVisibility) {
                this.birgaSwitch.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                    @Override
                    public boolean onPreferenceChange(Preference preference, Object newValue) {
                        boolean disconnectBirgaValue = (Boolean) newValue;
                        if (DriverSettingsFragment.this.app.isConnected()) {
                            // Sends the new value to the server and mirrors it into bort_option2,
                            // which the summary code reads the next time the screen opens.
                            DriverSettingsFragment.this.app.sendCommand("05 otkluchit_birgu=" + String.valueOf(newValue));
                            DriverSettingsFragment.this.app.setPref("bort_option2", String.valueOf(newValue));
                            preference.setSummary(disconnectBirgaValue ? (CharSequence) disconnectBirga : (CharSequence) connectBirga);
                        } else {
                            String error = DriverSettingsFragment.this.getResources().getString(R.string.error);
                            String message = DriverSettingsFragment.this.getResources().getString(R.string.first_establish_a_connection_with_the_server);
                            DriverSettingsFragment.this.app.showAlert(error, message,
                                    DriverSettingsFragment.this.activity);
                            return false;
                        }

                        return true;
                    }
                });
            }

            this.notClientAppSwitch.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                @Override
                public boolean onPreferenceChange(Preference preference, Object newValue) {
                    // Same connection rule as the other server-backed switches: it sends "05
                    // ne_predlagat_referalku=" and stores pr_not_client_app only while connected.
                    boolean connectNotReferal = (Boolean) newValue;
                    if (DriverSettingsFragment.this.app.isConnected()) {
                        DriverSettingsFragment.this.app.sendCommand("05 ne_predlagat_referalku=" + String.valueOf(newValue));
                        DriverSettingsFragment.this.app.setPref("pr_not_client_app", String.valueOf(newValue));
                    } else {
                        String error = DriverSettingsFragment.this.getResources().getString(R.string.error);
                        String message = DriverSettingsFragment.this.getResources().getString(R.string.first_establish_a_connection_with_the_server);

                        DriverSettingsFragment.this.app.showAlert(error, message,
                                DriverSettingsFragment.this.activity);
                        return false;
                    }

                    return true;
                }
            });


            // Non-null only in the main build. Its edits go through the shared listener's firm
            // number branch.
            if (this.firmNumberPref != null) {
                this.firmNumberPref.setOnPreferenceChangeListener(this);

                // Prefers the stored firm number. When it is empty or "0", a numeric city string
                // is shown instead; for example, city "42" shows "42". A non-numeric city falls
                // back to showing the firm number, and that parse failure is printed rather than
                // logged.
                if (this.app.firmNumber != null && !this.app.firmNumber.equals("") && !this.app.firmNumber.equals("0")) {
                    this.firmNumberPref.setSummary((CharSequence) this.app.firmNumber);
                    this.firmNumberPref.setText(this.app.firmNumber);
                } else {
                    try {
                        Integer.valueOf(this.app.city).intValue();

                        this.firmNumberPref.setSummary((CharSequence) this.app.city);
                    } catch (Exception e) {
                        this.firmNumberPref.setSummary((CharSequence) this.app.firmNumber);
                        e.printStackTrace();
                    }
                }
            }

            // The login summary shows the normalized phone held by the application, not the raw
            // stored login text.
            this.loginPref.setSummary((CharSequence) this.app.phone);

            // Masks the password with one star per character; for example, a 6-character password
            // shows "******", so only its length is visible.
            String stars = "";
            for (int i = 0; i < this.app.password.length(); i++)
                stars += "*";


            this.passwordPref.setSummary((CharSequence) stars);
        } catch (Exception e) {
            this.app.logError(e);
        }
    }


    /**
     * Offers the ways to recover a password. The SMS button appears only when hide_sms_button is 0
     * and the phone-call button only when prevent_listen_password is 0; registration is always
     * offered. Any exception while building is logged, and then no dialog is shown.
     */
    public void showSendPasswordDialog() {
        try {
            int hide_sms_button = this.app.getIntParam("hide_sms_button");
            int prevent_listen_password = this.app.getIntParam("prevent_listen_password");
            android.app.AlertDialog.Builder builder = new android.app.AlertDialog.Builder(activity);
            String message = this.app.getResString(R.string.choose_receive_password);
            String po_sms = this.app.getResString(R.string.po_sms).toUpperCase();
            String po_tel = this.app.getResString(R.string.po_tel).toUpperCase();
            String title = this.app.getResString(R.string.send_password);
            String Cancel = this.app.getResString(R.string.cancel);
            String registration_ = this.app.getResString(R.string.registration).toUpperCase();

            builder.setTitle(title).setCancelable(true);
            builder.setMessage(message);

            if (hide_sms_button == 0) {
                // The SMS path first asks for confirmation showing app.phone, which the
                // send-password click listener set just before opening this dialog.
                builder.setNeutralButton(po_sms,
                        new android.content.DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                try {
                                    String message = DriverSettingsFragment.this.getResources().getString(R.string.send_password_kod);
                                    String message2 = DriverSettingsFragment.this.getResources().getString(R.string.to_number);
                                    String bort = DriverSettingsFragment.this.getResources().getString(R.string.message);
                                    DriverSettingsFragment.this.showConfirmDialog(bort, message2 + " " + app.phone + " " + message);
                                } catch (Exception e) {
                                    DriverSettingsFragment.this.app.logError(e);
                                }
                            }
                        });
            }

            // Leaves settings entirely: it dismisses the dialog, opens driver registration and
            // finishes the host activity.
            builder.setPositiveButton(registration_,
                    new android.content.DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                            DriverSettingsFragment.this.app.openDriverRegistration();
                            DriverSettingsFragment.this.activity.finish();
                        }
                    });

            if (prevent_listen_password == 0) {
                builder.setNegativeButton(po_tel,
                        new android.content.DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Passes the "slushat" flag through to the server request, while
                                // the SMS path passes an empty string.
                                DriverSettingsFragment.requestPassword(DriverSettingsFragment.this, "slushat");
                            }
                        });
            }

            builder.create().show();
        } catch (Exception e) {
            app.logError(e);
        }
    }


    /**
     * Non-cancelable prompt, so only OK or Cancel closes it. Debug mode turns on only through OK;
     * Cancel and any other outcome leave the switch unchecked, as the change listener already left
     * it.
     */
    public void showDebugCodeDialog() {
        try {
            LayoutInflater promptsView = LayoutInflater.from(this.app);
            View prompt = promptsView.inflate(R.layout.dialogpromt, (ViewGroup) null);
            AlertDialog.Builder builder = new AlertDialog.Builder(activity);
            builder.setView(prompt);

            final EditText input = (EditText) prompt.findViewById(R.id.userInput);


            builder.setCancelable(false).setPositiveButton("OK",
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int id) {

                            try {
                                // Debug mode is enabled only with the right code
                                if (DriverSettingsFragment.this.app.mainActivity != null) {

                                    // Exact, case-sensitive comparison with a fixed code, and only
                                    // while mainActivity is set. On a match it sets the
                                    // application flag and checks the switch without triggering
                                    // its listener.
                                    if (input.getText().toString().equals("123kvs123")) {
                                        DriverSettingsFragment.this.app.debugMode = true;
                                        DriverSettingsFragment.this.debugSwitch.setChecked(true);
                                    }


                                }

                            } catch (Exception e) {
                                DriverSettingsFragment.this.app.logError(e);
                            }
                        }
                    })
                    .setNegativeButton("Cancel",
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int id) {
                                    try {

                                        DriverSettingsFragment.this.debugSwitch.setChecked(false);
                                        dialog.cancel();
                                    } catch (Exception e) {
                                        DriverSettingsFragment.this.app.logError(e);
                                    }
                                }
                            });


            android.app.AlertDialog alertDialog = builder.create();

            alertDialog.show();
        } catch (Exception e) {
            this.app.logError(e);
        }
    }

    /**
     * Shared handler for the text and list entries. It casts the new value to String and trims it,
     * so a non-string value throws and lands in the catch. Every path returns true except an empty
     * password, so Android stores the value even after alerts shown here.
     */
    @Override
    public boolean onPreferenceChange(Preference preference, Object newValue) {
        try {
            String newValue2 = ((String) newValue).trim();

            String password = this.getResources().getString(R.string.password);
            // The password entry is matched by comparing its title with the password string
            // resource.
            if (!preference.getTitle().equals(password)) {
                String orderSound = this.getResources().getString(R.string.order_sound);
                String orderHotSound = this.getResources().getString(R.string.the_sound_of_the_burning_order);
                String workMode = this.getResources().getString(R.string.work_mode);
                String blig = this.getResources().getString(R.string.blig);
                String rating = this.getResources().getString(R.string.rating);
                String error = this.getResources().getString(R.string.error);
                String abonent = this.getResources().getString(R.string.number_of_company);
                String squareFont = this.getResources().getString(R.string.font_size_in_square);
                String menuFont = this.getResources().getString(R.string.font_size_in_menu);

                String rows = this.getResources().getString(R.string.row_of_squares_in);
                String row = this.getResources().getString(R.string.row_of_squares_in_vert);
                // Three paths: the sound lists play a preview, the work mode list sends a server
                // command, and every other entry just takes the value as its summary, with an
                // extra reload for the firm number.
                if (!preference.getTitle().equals(orderSound) && !preference.getTitle().equals(orderHotSound)) {
                    if (preference.getTitle().equals(workMode)) {
                        // Work mode needs a connection. When disconnected only an alert is shown,
                        // but the method still returns true, so the list keeps the new value.
                        if (this.app.isConnected()) {
                            preference.setSummary((CharSequence) newValue2);
                            // Only the two known labels send "05 blig" or "05 rat" and update
                            // ratingLabel; any other value changes only the summary.
                            if (newValue2.equals(blig)) {
                                this.app.sendCommand("05 blig");
                                ratingLabel = blig;
                            } else if (newValue2.equals(rating)) {
                                this.app.sendCommand("05 rat");
                                ratingLabel = rating;
                            }
                        } else {
                            String message = this.getResources().getString(R.string.first_establish_a_connection_with_the_server);
                            this.app.showAlert(error, message, this.activity);
                        }
                    } else {
                        preference.setSummary((CharSequence) newValue2);
                        // A firm number change writes the same value into firmNumber and city,
                        // stores numfirm, mirrors it into both summaries, clears app data and
                        // shows a blocking progress dialog before reloading.
                        if (preference.getTitle().equals(abonent)) {

                            this.app.firmNumber = newValue2;
                            this.app.city = this.app.firmNumber;
                            this.app.setPref("numfirm", this.app.firmNumber);

                            this.updateCityAndFirmSummary(this.app.firmNumber);
                            this.app.resetData();
                            this.showProgressDialog(this.getResources().getString(R.string.data_download));
                            // Download work runs on a new thread. DataDownloader receives the
                            // static instance so it can reach this fragment.
                            Thread thread = new Thread() {
                                @Override
                                public void run() {
                                    new DataDownloader(app, true, instance);
                                }
                            };
                            thread.start();
                            // Clears the stored driver photo, as a password change also does.
                            this.app.setPref("photo_driver", "");
                        }
                    }
                } else {
                    String sn;
                    // Two display names are mapped to differently named sound resources; every
                    // other value is played under its own name.
                    if (newValue2.equals("Mario")) {
                        sn = "mario";
                    } else if (newValue2.equals("Alarm")) {
                        sn = "alarm2";
                    } else {
                        sn = newValue2;
                    }

                    this.app.playSound(sn, this.app.getSoundStream());
                    preference.setSummary((CharSequence) newValue2);
                }

                // Applies font and row changes only to activities that are currently open, taking
                // the first matching title. Closed activities pick up the stored value on their
                // own.
                if (this.app.squareActivity != null && preference.getTitle().equals(squareFont)) {
                    this.app.squareActivity.setFontSize(newValue2);
                } else if (this.app.mainActivity != null && preference.getTitle().equals(menuFont)) {
                    this.app.mainActivity.setFontSize(newValue2);
                } else if (this.app.squareActivity != null && (preference.getTitle().equals(rows) || preference.getTitle().equals(row))) {
                    try {
                        this.app.squareActivity.clearViews();
                        // Re-reads the untrimmed value and parses it as an int. For example, "4"
                        // calls updateSquareWidth(4), and a non-number is caught and logged after
                        // clearViews has already run.
                        newValue2 = (String) newValue;
                        this.app.squareActivity.updateSquareWidth(Integer.valueOf(newValue2).intValue());
                    } catch (Exception e) {
                        this.app.logError(e);
                    }
                }
            } else {
                // The value was trimmed, so input made only of spaces is also rejected. The alert
                // and the false return keep the previously stored password.
                if (newValue2.equals("")) {
                    String error = this.getResources().getString(R.string.error);
                    String message = this.getResources().getString(R.string.enter_not_empty_value);
                    this.app.showAlert(error, message, this.activity);
                    return false;
                }

                // Stores the password through the application and masks the summary with one star
                // per character, as onCreatePreferences does.
                this.app.setPassword(newValue2);
                String password2 = "";

                for (int i = 0; i < newValue2.length(); ++i) {
                    password2 = password2 + "*";
                }

                this.passwordPref.setSummary((CharSequence) password2);
                this.app.setPref("photo_driver", "");
            }

            return true;
        } catch (Exception e) {
            // Errors are logged and still return true, so the value is persisted even when a side
            // effect failed.
            this.app.logError(e);
            return true;
        }
    }

    /**
     * Stored on the application so other code can close it; showAlertOnUiThread does so through
     * app.hideProgress. It is not cancelable.
     */
    public void showProgressDialog(String message) {
        try {
            this.app.progressDialog = new ProgressDialog(this.activity);
            this.app.progressDialog.setMessage(message);
            this.app.progressDialog.setCancelable(false);
            this.app.progressDialog.onBackPressed();
            this.app.progressDialog.show();

        } catch (Exception e) {
            this.app.logError(e);
        }
    }


    /**
     * Static entry used by the dialog listeners; it only forwards to the instance method, which
     * starts a thread.
     */
    public static void requestPassword(DriverSettingsFragment self, String slushat) {
        self.requestPasswordInBackground(slushat);
    }

    /**
     * Non-cancelable yes/no dialog. Yes requests the password with an empty flag, which the SMS
     * path uses, and No only closes the dialog.
     */
    public void showConfirmDialog(String mes, String questions) {
        try {
            android.app.AlertDialog.Builder builder = new android.app.AlertDialog.Builder(activity);
            final String yes = this.app.getResString(R.string.yes);
            final String no = this.app.getResString(R.string.no);
            builder.setTitle(mes).setMessage(questions).setCancelable(false).setPositiveButton(yes, new android.content.DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            try {
                                DriverSettingsFragment.requestPassword(DriverSettingsFragment.this, "");
                            } catch (Exception e) {
                                DriverSettingsFragment.this.app.logError(e);
                            }
                        }
                    }
            ).setNegativeButton(no, new android.content.DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {

                                    }
                                }
            );
            builder.setInverseBackgroundForced(true);
            builder.create().show();
        } catch (Exception e) {
            app.logError(e);
        }
    }


    /**
     * Safe to call from a background thread: the parameters are final for the inner class, and the
     * progress hiding and the alert both run on the Handler's thread, in that order.
     */
    public void showAlertOnUiThread(final String header, final String mes) {
        this.handler.post(new Runnable() {
            @Override
            public void run() {

                DriverSettingsFragment.this.app.hideProgress();

                DriverSettingsFragment.this.app.showAlert(header, mes,
                        DriverSettingsFragment.this.activity);
            }
        });
    }


    /**
     * Handles clicks on the city entry only. It needs network to open FirmsActivity; otherwise it
     * alerts, and in both cases the click counts as handled.
     */
    @Override
    public boolean onPreferenceClick(Preference preference) {
        if (this.app.isNetworkAvailable()) {
            try {
                Intent intent = new Intent(app, FirmsActivity.class);
                startActivity(intent, (Bundle) null);
            } catch (Exception e) {
                this.app.logError(e);
            }
        } else {
            String error = this.getResources().getString(R.string.internet_connection_is_disabled);
            String message = this.getResources().getString(R.string.for_the_program_to_work_you_must_enable_internet_connection);

            this.app.showAlert(error, message, this.activity);
        }

        return true;
    }


    /**
     * Each call starts a new thread running a PasswordRequestTask built from this fragment and the
     * flag, so the dialog thread is not blocked.
     */
    public final void requestPasswordInBackground(String slushat) {
        Thread thread = new Thread(new PasswordRequestTask(this, slushat));
        thread.start();
    }

    /**
     * Sends a separate request to every non-null host in list order, so several hosts can produce
     * several alerts. The reply decides the outcome: "connectionerror" shows a network alert,
     * "error" or "nothing" shows a failure alert, and any other text is shown to the user
     * verbatim.
     */
    public void sendPasswordRequest(String slushat) {
        try {
            ArrayList<String> servers = this.app.getServerHosts();


            for (int i = 0; i < servers.size(); ++i) {
                String server = (String) servers.get(i);
                if (server != null) {
                    ArrayList<RequestParam> parsm = new ArrayList();
                    parsm.add(new RequestParam("phone", this.app.phone));
                    parsm.add(new RequestParam("slushat", slushat));
                    // Plain HTTP request to a fixed path on each host, sending the normalized
                    // phone and the slushat flag.
                    String url = "http://" + server + "/driverService2/getPassRequest.php";
                    String result = this.app.sendRequest(url, parsm);


                    if (result.equals("connectionerror")) {
                        final String mes = this.getResources().getString(R.string.connection_error);
                        String notInternet = this.getResources().getString(R.string.check_the_internet_connection);
                        this.showAlertOnUiThread(mes, notInternet);
                    } else if (!result.equals("error") && !result.equals("nothing")) {

                        String title = this.getResources().getString(R.string.attention);

                        this.showAlertOnUiThread(title, result);
                        // Replies starting with "SMS" count toward the daily limit. The counter
                        // goes up by one, for example 2 to 3, and the timestamp is reset, so the
                        // 24-hour window checked by the send-password listener runs from the
                        // latest SMS.
                        if (result.startsWith("SMS")) {
                            int countSms = this.app.getIntParam("count_request_password");
                            long timeCurrentSms = System.currentTimeMillis();
                            this.app.setPref("count_request_password", String.valueOf(++countSms));
                            this.app.setPref("date_request_password", String.valueOf(timeCurrentSms));
                        }
                    } else {
                        String title = this.getResources().getString(R.string.request_failed);
                        String message = this.getResources().getString(R.string.could_not_ask_for_a_password);
                        this.showAlertOnUiThread(title, message);
                    }
                }
            }
        } catch (Exception e) {
            this.app.logError(e);
        }
    }

    /**
     * Writes the same text into the city and firm number entries. Either can be null, since the
     * city entry may have been removed and the firm number entry exists only in the main build.
     */
    public void updateCityAndFirmSummary(String cityName) {
        try {
            if (this.cityPref != null) {
                this.cityPref.setSummary((CharSequence) cityName);
                // Changes only the default used when nothing is stored, not the stored value.
                this.cityPref.setDefaultValue(cityName);
            }

            if (this.firmNumberPref != null) {
                this.firmNumberPref.setSummary((CharSequence) cityName);
                this.firmNumberPref.setText(cityName);
            }
        } catch (Exception e) {
            this.app.logError(e);
        }

    }

    /**
     * Long toast built on the application context, so it does not depend on the host activity
     * still being alive.
     */
    public void showToast(String txt) {

        Toast toast = Toast.makeText(this.app, txt, Toast.LENGTH_LONG);
        toast.show();
    }
}
