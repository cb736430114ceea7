/*
 * Builds and drives the settings screen of the driver app, on top of the platform's preference
 * framework. onCreate loads the preference XML, removes entries that do not apply to the current
 * package, connection or server flags, and fills the remaining ones from the shared application
 * object and default SharedPreferences. It then attaches click and change listeners, most of which
 * write back to fields on the application object or send a "05 ..." command to the server. The
 * password-recovery path runs from the send-password entry through showPasswordOptionsDialog and
 * showConfirmDialog to startPasswordRequest on a worker thread, with results shown through
 * showMessage on the UI thread.
 */
package telsanix.activity;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager.NameNotFoundException;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.StrictMode;
import android.preference.CheckBoxPreference;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.Preference.OnPreferenceChangeListener;
import android.preference.Preference.OnPreferenceClickListener;
import android.preference.PreferenceActivity;
import android.preference.PreferenceCategory;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.example.listviewfilter.ui.FirmsActivity;

import java.util.ArrayList;
import java.util.Arrays;

import my.taxiclient.SeekBarPreference;

import org.json.JSONArray;
import org.json.JSONObject;

import unnamed.RequestParam;
import unnamed.DataDownloader;
import unnamed.OptionsDialog;
import unnamed.ChangePasswordOkListener;
import unnamed.ChangePasswordCancelListener;
import unnamed.PasswordRequestTask;

import telsanix.driver.OsmandApplication;
import telsanix.mycityd.R;

/**
 * Serves as the change listener for the text and list preferences and the click listener for the
 * city entry; most other entries get their own anonymous listeners inside onCreate.
 */
public class myPreferencesActivity extends PreferenceActivity 
implements OnPreferenceChangeListener, Preference.OnPreferenceClickListener{

	/**
	 * Null when the city entry was removed from its category in onCreate, because findPreference
	 * no longer finds removed entries; updateCityAndFirm checks for this.
	 */
	public Preference cityPref;
	public EditTextPreference numFirmPref, loginPref, passwordPref;
	/**
	 * Every list preference here is looked up by key in onCreate; a missing key leaves the field
	 * null and stops the rest of onCreate at the first dereference.
	 */
	public ListPreference soundsPref, hotSoundsPref, squareCountPref, squareCount2Pref, beruPref, fontOrderDialogPref, navigationPref, regimPref, carsPref, fontSizeMenuPref, fontSizeSquarePref, fontSizeOrderListPref;
	public SharedPreferences sharedPreferences;
	public OsmandApplication application;
	/**
	 * Holds either the "blig" or the rating resource text; it is set in onCreate from the
	 * bort_option1 setting and updated in onPreferenceChange whenever the work-mode command is
	 * sent.
	 */
	public String ratingMode = "";
	public Preference betaVersionPref, settingsPref, aboutPref, updatePref, changePassPref, feedbackPref, feedbackDirectorPref,sendPasswordPref;
	public AudioManager audioManager;
	/**
	 * Holds the change-password dialog created in onCreate; the OK and Cancel listener objects are
	 * given this activity, not the dialog.
	 */
	public android.app.Dialog dialog;
	/**
	 * Created while the activity is constructed on the UI thread, so Runnables posted by
	 * showMessage run on that thread even when showMessage is called from a worker thread.
	 */
	public Handler handler = new Handler();
	public CheckBoxPreference vibratorPref, birgaPref, chatSoundPref, voiceOrderPref, textOrderPref, notClientAppPref, onlySelfOptPref, orderOnMapPref, debugPref, satellitePref;
	public SeekBarPreference seekBarPref;
	public boolean flag=false;

	/**
	 * Same object as this, kept as a Context so inner listener classes can build views and dialogs
	 * without qualifying the outer instance.
	 */
	public final Context hostContext = this;


	/**
	 * Static handle to the last created instance, set first in onCreate; the dialogs, alerts and
	 * intents started from listeners use it as their Context.
	 */
	public static myPreferencesActivity activityInstance=null;

	/**
	 * Runs a PasswordRequestTask built with this activity and the mode string on a new thread, so
	 * the network work stays off the UI thread; the call returns at once.
	 */
	public final void startPasswordRequest(String slushat) {
		Thread passwordRequestTread = new Thread(new PasswordRequestTask(this,slushat));
		passwordRequestTread.start();
	}

	/**
	 * Static entry point for code that holds only an activity reference; it does nothing beyond
	 * forwarding to startPasswordRequest.
	 */
	public static void requestPasswordInBackground(myPreferencesActivity activity, String slushat) {
		activity.startPasswordRequest(slushat);
	}

	/**
	 * Offers the ways to recover a password: SMS, phone call, or driver registration. Which
	 * buttons appear depends on two integer params read from the application.
	 */
	public void showPasswordOptionsDialog() {
		try{
			// A value of 0 for either param shows the matching button; any other value hides it,
			// and the registration button is always added.
			final int hide_sms = application.getIntParam("hide_sms_button");
			final int prevent_listen = application.getIntParam("prevent_listen_password");
			final myPreferencesActivity pr = this;
			android.app.AlertDialog.Builder builder = new android.app.AlertDialog.Builder(pr);
			String text = application.getResString(R.string.choose_receive_password);
			String po_sms = application.getResString(R.string.po_sms);
			String po_tel = application.getResString(R.string.po_tel);
			String forgot_password = application.getResString(R.string.forgot_password);
			String otkaz = application.getResString(R.string.cancel);
			String registration = application.getResString(R.string.registration);
			builder.setTitle(forgot_password)
					.setMessage(text)
					.setCancelable(false);
			if (hide_sms==0)
				builder.setPositiveButton(po_sms,
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int id) {
								try{
									String send_password_kod = getResources().getString(R.string.send_password_kod);
									String to_number = getResources().getString(R.string.to_number);
									String message = getResources().getString(R.string.message);
									// SMS leads to a yes/no confirmation whose text joins the "to
									// number" string, the stored phone and the code string; only
									// its Yes button starts the request.
									showConfirmDialog(message, to_number+" "+application.phone+" "+send_password_kod);
								}catch (Exception e) {
									application.logError(e);
								}
							}
						});
			builder.setNeutralButton(registration,
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int id) {
							dialog.dismiss();
							application.openDriverRegistration();
							// Registration closes this settings screen after opening the
							// registration flow.
							finish();
						}
					});
			if (prevent_listen==0)
				builder.setNegativeButton(po_tel,
						new DialogInterface.OnClickListener() {
			                public void onClick(DialogInterface dialog, int id) {
			                	// The phone-call option skips confirmation and starts the request
			                	// at once with the fixed mode "slushat".
			                	startPasswordRequest("slushat");
			                }
			            });
			// Overrides the earlier setCancelable(false), so the dialog can still be dismissed
			// with the back key.
			builder.setCancelable(true);
			builder.setInverseBackgroundForced(true);
			android.app.AlertDialog alert = builder.create();
			alert.show();
		}catch (Exception e) {
			application.logError(e);
		}
	}
	
	/**
	 * The new dialog is stored on the shared application object, not on the activity; showMessage
	 * later calls application.hideProgress before showing its alert.
	 */
	public void showProgressDialog(String text) 
	{
		try{
			application.progressDialog = new ProgressDialog(this);
			application.progressDialog.setMessage(text);
			application.progressDialog.setCancelable(false);
			application.progressDialog.onBackPressed();
			application.progressDialog.show();
		}catch (Exception e) {
			application.logError(e);
		}
	}

	/**
	 * Yes starts the password request with an empty mode string, unlike the phone-call path, which
	 * passes "slushat"; No only closes the dialog.
	 */
	public void showConfirmDialog(String title, String message)
	{
		try{
			final android.app.AlertDialog.Builder builder = new android.app.AlertDialog.Builder(this);
			String yes = application.getResString(R.string.yes);
			String no = application.getResString(R.string.no);
			builder.setTitle(title)
			.setMessage(message)
			.setCancelable(false)
			.setPositiveButton(yes,
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int id) {
							try{
								startPasswordRequest("");
							}catch (Exception e) {
								application.logError(e);
							}
						}
					})
					.setNegativeButton(no,
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int id) {
								}
							})
							;
			builder.setInverseBackgroundForced(true);
			android.app.AlertDialog alert = builder.create();
			alert.show();
		}catch (Exception e) {
			application.logError(e);
		}
	}

	/**
	 * Asks for a debug code in a dialog inflated from the dialogpromt layout; debug mode is
	 * switched on only from this dialog's OK button.
	 */
	public void showPasswordPromptDialog() {
		try{
			LayoutInflater li = LayoutInflater.from(hostContext);
			View promptsView = li.inflate(R.layout.dialogpromt, null);
 
			AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(hostContext);
 
			alertDialogBuilder.setView(promptsView);
 
			final EditText userInput = (EditText) promptsView.findViewById(R.id.userInput);
 
			alertDialogBuilder
				.setCancelable(false)
				.setPositiveButton("OK",
				  		new DialogInterface.OnClickListener() {
				  			public void onClick(DialogInterface dialog,int id) {
				  				try{
				  					// Both conditions must hold: the main activity must exist and
				  					// the typed text must equal the fixed literal; otherwise OK
				  					// leaves the checkbox unchecked as the click handler left it.
				  					if(application.mainActivity!=null){
				  						String text = userInput.getText().toString();
										if(text.equals("123kvs123")){
				  							application.debugMode=true;
											debugPref.setChecked(true);
										} 
				  					}
				              	} catch(Exception e){ 
				              		   application.logError(e);
				                } 
				              }
				        })
				      .setNegativeButton("Cancel",
				        new DialogInterface.OnClickListener() {
				          public void onClick(DialogInterface dialog,int id) {
				        	 	try{
				        	 		// Unchecks again in case the box was ticked, then cancels the
				        	 		// dialog.
				        	 		debugPref.setChecked(false);
				        	 		dialog.cancel();
				              	} catch(Exception e){ 
				              		   application.logError(e);
				                } 
				          }
				        });
 
				// create alert dialog
				AlertDialog alertDialog = alertDialogBuilder.create();
 
				// show it
				alertDialog.show();
		}catch (Exception e) {
			application.logError(e);
		}
	}


	/**
	 * Sends a password request for the stored phone and mode to each configured host and reports
	 * each host's reply separately through showMessage.
	 */
	public void requestPassword(String slushat){
		try{
			ArrayList<String> servers = application.getServerHosts();

			// The loop does not stop after a successful reply, so with two hosts the user may see
			// two alerts and the SMS counter may rise twice.
			for (int i = 0; i < servers.size(); i++) {
				String server = servers.get(i);

				// Null entries in the host list are skipped, not treated as errors.
				if (server != null) {
					ArrayList<RequestParam> params = new ArrayList<RequestParam>();
					params.add(new RequestParam("phone", application.phone));
					params.add(new RequestParam("slushat", slushat));
					String response = application.sendRequest("http://" + server + "/driverService2/getPassRequest.php", params);
					// The literal "connectionerror" is the sendRequest result for a failed
					// connection; "error" and "nothing" are treated as server-side refusals; any
					// other text is shown verbatim.
					if (response.equals("connectionerror")) {
						String connection_error = getResources().getString(R.string.connection_error);
						String check_the_internet_connection = getResources().getString(R.string.check_the_internet_connection);
						showMessage(connection_error, check_the_internet_connection);
					} else {
						if(response.equals("error") || response.equals("nothing")){
							String message = getResources().getString(R.string.could_not_ask_for_a_password);
							String title = getResources().getString(R.string.request_failed);
							showMessage(title, message);
						}else{
							showMessage(getResources().getString(R.string.attention), response);
							// count password requests sent by SMS
							if (response.startsWith("SMS")){
								int c = application.getIntParam("count_request_password");
								long lastTime = System.currentTimeMillis();
								application.setPref("count_request_password", String.valueOf(c+1));
								application.setPref("date_request_password", String.valueOf(lastTime));
							}
						}
					}
				} 
			}
		}catch (Exception e) {
			application.logError(e);
		}
	}
	
	/**
	 * Posts to the UI handler so it can be called from worker threads; it hides the shared
	 * progress dialog before showing the alert over activityInstance.
	 */
	public void showMessage(String title, String message) 
	{
		handler.post(new Runnable() {
			@Override
			public void run() {
				application.hideProgress();
				application.showAlert(title, message, activityInstance);
			}
		});
	}

	/**
	 * Returns true when the firms screen was started, or when starting it threw and the error was
	 * only logged; returns false only when there is no network, after showing an alert.
	 */
	public boolean openFirmsIfConnected() {
		if (application.isNetworkAvailable()) {
			try {
				Intent intent = new Intent(activityInstance, FirmsActivity.class);
				startActivity(intent);
			} catch (Exception e) {
				application.logError(e);
			}
		} else {
			String title = getResources().getString(R.string.internet_connection_is_disabled);
			String message = getResources().getString(R.string.for_the_program_to_work_you_must_enable_internet_connection);
			application.showAlert(title, message, this);
			return false;
		}
		return true;
	}


	/**
	 * Writes the same value into the city and firm-number entries; either may be null because
	 * onCreate removes one of them depending on the package.
	 */
	public void updateCityAndFirm(String message){
		try{
			if(cityPref!=null){
				cityPref.setSummary(message);
				cityPref.setDefaultValue(message);
			}
			if(numFirmPref!=null){
				numFirmPref.setSummary(message);
				numFirmPref.setText(message);
			}
		}catch (Exception e) {
			application.logError(e);
		}
	}

	/**
	 * Before closing, tells the application the screen is closed, tries to go online when offline,
	 * and refreshes the main screen's status.
	 */
	@Override
	public void onBackPressed() 
	{
		try{
			application.onScreenClosed();
			// Online mode is started only when the network check fails, the app is not connected,
			// and a main activity exists to start it.
			if(!application.isNetworkAvailable(false)){
				if(!application.isConnected() && application.mainActivity!=null){
					application.mainActivity.startOnlineMode(3);
				}
			}
			if(application.mainActivity!=null){
				application.mainActivity.refreshStatus();
			}
		}catch (Exception e) {
			application.logError(e);
		}
		// Called last, so the screen closes even when the steps above threw and were logged.
		super.onBackPressed();
	}

	public void showToast(String message) {
		Toast.makeText(this, message, Toast.LENGTH_LONG).show();
	}


	@SuppressWarnings("deprecation")
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		activityInstance = this;
		try {
			application = (OsmandApplication) getApplication();
			application.initActivity();
			// Read once here and used further down both to decide whether the "birga" entry stays
			// and whether it gets a listener.
			int otkluchit_birgu = application.getIntParam("otkluchit_birgu");
			addPreferencesFromResource(R.xml.preferences);
	
			// Installs a default VM policy built with no checks enabled.
			StrictMode.setVmPolicy(new StrictMode.VmPolicy.Builder().build());
	
			Preference rabotat;
			PreferenceCategory persSetLine = (PreferenceCategory) getPreferenceScreen().findPreference("personal_settings");
			PreferenceCategory partners_settings = (PreferenceCategory) getPreferenceScreen().findPreference("connect_settings");
			PreferenceCategory common_settings = (PreferenceCategory) getPreferenceScreen().findPreference("common_settings");
	
			// The driver package keeps the firm-number entry and drops the city entry unless debug
			// mode is on; any other package drops the firm-number entry.
			if(application.getAppPackageName().equals("telsanix.driver")) {
				if(!application.debugMode){
					rabotat = getPreferenceScreen().findPreference(getString(R.string.pref_city));
					partners_settings.removePreference(rabotat);
				}
			}else{
				rabotat = getPreferenceScreen().findPreference(getString(R.string.pr_numfirm));
				partners_settings.removePreference(rabotat);
			}
	
			ratingMode = application.getResString(R.string.rating);
			sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);
			// Both flags default to true when the key has never been saved.
			this.application.orderTextEnabled =  sharedPreferences.getBoolean("pr_zakaz_textom", true);
			this.application.vibrationEnabled =  sharedPreferences.getBoolean("pr_vibrator", true);
			String blig=getResources().getString(R.string.blig);
	
			// The stored bort_option1 value selects the mode: if it equals the "blig" text that
			// becomes the mode, otherwise the rating text.
			if(application.getSetting("bort_option1").equals(blig)){
				ratingMode = blig;
			}else{
				ratingMode = getResources().getString(R.string.rating);
			}
			//Громкость
			seekBarPref = (SeekBarPreference) getPreferenceScreen().findPreference("seekBarPreference");
			try {
				audioManager = (AudioManager) application.context.getSystemService(Context.AUDIO_SERVICE);
	
				// The stream volume is multiplied by 10 for the seek bar; for example volume 7
				// becomes 70, which is saved under the seek bar key and shown as its summary.
				int ourCurrentVolume=  (int)(audioManager.getStreamVolume(application.audioStream)*10);
				String resultCurrentVol = String.valueOf(ourCurrentVolume);
				SharedPreferences settings = PreferenceManager
						.getDefaultSharedPreferences(getApplicationContext());
				SharedPreferences.Editor editor = settings.edit();
				editor.putInt("seekBarPreference", ourCurrentVolume);
				editor.commit();
				seekBarPref.setDefaultValue(resultCurrentVol);
				seekBarPref.setSummary(resultCurrentVol);
			} catch (Exception e) {
				application.logError(e);
			}
	
			seekBarPref.setOnPreferenceChangeListener(new OnPreferenceChangeListener () {
				@Override
				public boolean onPreferenceChange (Preference	preference, Object	newValue){
					// Reverses the scaling: the string "70" parses to 70.0, and 70.0 / 10 gives
					// volume 7; a fraction such as 75 becomes 7 after the int cast.
					myPreferencesActivity.this.seekBarPref.setSummary((String)newValue);
					try{	
						float f=Float.valueOf((String)newValue);
						audioManager.setStreamVolume(application.audioStream,(int)(f/10), 0);
					}catch (Exception e) {
						application.logError(e);
					}
					return true;
				}
			});
	
			//********************** Изменить пароль  **********************
			changePassPref = getPreferenceScreen().findPreference("change_pass");
			changePassPref.setOnPreferenceClickListener(new OnPreferenceClickListener () {
				@Override
				public boolean onPreferenceClick(Preference	preference){
					// The change-password dialog opens only after authorization; otherwise an
					// alert asks the user to connect first.
					if(application.authorized){
						final String message = getResources().getString(R.string.message);
						dialog = new Dialog(myPreferencesActivity.this);				
						dialog.setContentView(R.layout.dialog_change_pass);
						dialog.setTitle(message);
						final Button buttonOk = (Button) dialog.findViewById(R.id.buttonOk);
						final Button buttonCancel = (Button) dialog.findViewById(R.id.buttonCancel);
						buttonOk.setOnClickListener(new ChangePasswordOkListener(myPreferencesActivity.this));
						buttonCancel.setOnClickListener(new ChangePasswordCancelListener(myPreferencesActivity.this));
						dialog.show();
					}else{
						String error = getResources().getString(R.string.attention);
						String first_you_need_to_connect = getResources().getString(R.string.first_you_need_to_connect);
						application.showAlert(error, first_you_need_to_connect, activityInstance);
					}
					return true;
			}});
			//********************** Параметры  **********************
			settingsPref = getPreferenceScreen().findPreference(getString(R.string.pr_settings));
			settingsPref.setOnPreferenceClickListener(new OnPreferenceClickListener () {
				@Override
				public boolean onPreferenceClick(Preference	preference){
					// Same guard as for the password change; the options dialog shows itself from
					// its constructor, so the created object is not kept.
					if(application.authorized){
					    new OptionsDialog(application, activityInstance);
					}else{
						String error = getResources().getString(R.string.attention);
						String first_you_need_to_connect = getResources().getString(R.string.first_you_need_to_connect);
						application.showAlert(error, first_you_need_to_connect, activityInstance);
					}
					return true;
				}});
	
			//****************** Обновить программу ********************
			if(this.application.getAppPackageName().equals("telsanix.driver")) {
				updatePref = getPreferenceScreen().findPreference(getString(R.string.pr_update));
				updatePref.setOnPreferenceClickListener(new OnPreferenceClickListener () {
					@Override
					public boolean onPreferenceClick(Preference	preference){
						String title = getResources().getString(R.string.upgrade_the_program);
						application.showInstallDialog(title, application.getUpdateUrl(), activityInstance);
						return true;
					}});
			}else{
				if(!application.debugMode){
					updatePref = getPreferenceScreen().findPreference(getString(R.string.pr_update));
					common_settings.removePreference(updatePref);
				}
			}
	
			sendPasswordPref = getPreferenceScreen().findPreference(getString(R.string.pr_send_password));
			sendPasswordPref.setOnPreferenceClickListener(new OnPreferenceClickListener () {
				@Override
				public boolean onPreferenceClick(Preference	preference){
						// Despite its name this holds the saved login, which is used as the phone
						// number.
						String pr_numfirm = sharedPreferences.getString(getString(R.string.pr_login), "");
						String message="";
						String title="";
						// Checks run in order: firm number set, phone entered, phone format valid;
						// the first failure picks the title and message shown at the end of the
						// handler.
						if(application.firmNumber.equals("")){
							title = getResources().getString(R.string.error);
							message = getResources().getString(R.string.specify_the_number_of_the_company);
						}else if(pr_numfirm.equals("")){
							title = getResources().getString(R.string.error);
							message = getResources().getString(R.string.you_have_not_entered_a_phone_number);
						}else{
							String phone=application.normalizePhone(pr_numfirm);
							// After normalizing, the phone must be a plus sign followed by 11 to
							// 13 digits; 10 or 14 digits fail.
							if(!phone.matches("^\\+[0-9]{11,13}$")){
								title = getResources().getString(R.string.error);
								message = getResources().getString(R.string.you_enter_a_number_in_the_wrong_format);
								application.showAlert(title, message, activityInstance);
								return false;
							}
							String send_password_kod = getResources().getString(R.string.send_password_kod);
							String to_number = getResources().getString(R.string.to_number);
							String message_text = getResources().getString(R.string.message);
							// The normalized phone is stored before the limit check, so the
							// request and the SMS confirmation text use it even when the limit
							// blocks this attempt.
							application.phone = phone;
							
							// at most 4 password requests a day
							int c = application.getIntParam("count_request_password");							
							long lastTime = application.getLongSetting("date_request_password");							
							long curTime = System.currentTimeMillis();							
							// Limit of four per day: with a count of 4 and a last request 3 hours
							// ago the request is refused; once 24 hours or more have passed the
							// counter restarts at 1 with the current time before the dialog opens.
							if(c>=4){								
								// One day in milliseconds: 24 × 60 × 60 × 1000 = 86,400,000.
								if ((curTime - lastTime)<=(1*1000*24*60*60)/*1 день*/){									
									String message_err = getResources().getString(R.string.attention);									
									String exceeded_the_number = getResources().getString(R.string.exceeded_the_number_of_attempts_of_requesting); 									
									application.showAlert(message_err, exceeded_the_number, activityInstance);									
									return true;								
								}else{									
									application.setPref("count_request_password", String.valueOf(1));									
									application.setPref("date_request_password", String.valueOf(curTime));								
								}							
							}							
							showPasswordOptionsDialog();
							return true;							
						}
						// Reached only when the firm number or phone check failed; returning false
						// reports the click as not handled.
						application.showAlert(title, message, activityInstance);
						return false;
			}});
	
			//****************** Бета-версия ********************
			if(this.application.getAppPackageName().equals("telsanix.driver")) {
				betaVersionPref = getPreferenceScreen().findPreference(getString(R.string.pr_betaversion));
				betaVersionPref.setOnPreferenceClickListener(new OnPreferenceClickListener () {
					@Override
					public boolean onPreferenceClick(Preference	preference){
						String title = getResources().getString(R.string.install_the_beta_version);
						application.showInstallDialog(title, application.getBetaUrl(), activityInstance);
						return true;
					}});
			}else{
				if(!application.debugMode){
					betaVersionPref = getPreferenceScreen().findPreference(getString(R.string.pr_betaversion));
					common_settings.removePreference(betaVersionPref);
				}
			}
	
			//****************** О версии ********************
			aboutPref = getPreferenceScreen().findPreference(getString(R.string.pr_about));
	
			// The summary shows the installed versionName; a failed lookup is only logged and the
			// summary is left as is.
			try{
				PackageInfo pinfo = getPackageManager().getPackageInfo(getPackageName(), 0);
				if(pinfo != null)
					aboutPref.setSummary(pinfo.versionName);
			}catch (NameNotFoundException e) {
				application.logError(e);
			}
	
			//****************** Связь с Директором ********************
			feedbackDirectorPref = getPreferenceScreen().findPreference(getString(R.string.pr_feedbackDirector));
			// Both feedback entries open the same screen with a different "namePHP" extra, then
			// close this screen.
			feedbackDirectorPref.setOnPreferenceClickListener(new OnPreferenceClickListener () {
				@Override
				public boolean onPreferenceClick(Preference	preference){
					Intent i = new Intent(activityInstance, FeedbackActivity.class);
					i.putExtra("namePHP", "sendMessageDirector");
					activityInstance.startActivity(i);
					finish();
					return true;
			}});
	
			//****************** Обратная связь ********************
			feedbackPref = getPreferenceScreen().findPreference(getString(R.string.pr_feedback));
			feedbackPref.setOnPreferenceClickListener(new OnPreferenceClickListener () {
				@Override
				public boolean onPreferenceClick(Preference	preference){
					Intent i = new Intent(activityInstance, FeedbackActivity.class);
					i.putExtra("namePHP", "sendMessage");
					activityInstance.startActivity(i);
					finish();
					return true;
			}});
	
			// Get the custom preference
			cityPref = getPreferenceScreen().findPreference(getString(R.string.pref_city));
			if(cityPref!=null){
				cityPref.setSummary(application.city);
				cityPref.setOnPreferenceClickListener(this);
			}
	
	
	
			regimPref = (ListPreference) getPreferenceScreen().findPreference(getString(R.string.pref_regim));
			navigationPref = (ListPreference) getPreferenceScreen().findPreference("pref_navi");
			soundsPref = (ListPreference) getPreferenceScreen().findPreference("sounds");
			hotSoundsPref = (ListPreference) getPreferenceScreen().findPreference("sounds_hot");
			squareCountPref = (ListPreference) getPreferenceScreen().findPreference("count_square");
			squareCount2Pref = (ListPreference) getPreferenceScreen().findPreference("count_square2");
			beruPref = (ListPreference) getPreferenceScreen().findPreference("pref_beru");
			carsPref = (ListPreference) getPreferenceScreen().findPreference("cars");
			fontSizeSquarePref= (ListPreference) getPreferenceScreen().findPreference(getString(R.string.pref_fontSizeSquare));
			fontSizeMenuPref= (ListPreference) getPreferenceScreen().findPreference(getString(R.string.pref_fontSizeMenu));
			fontSizeOrderListPref = (ListPreference) getPreferenceScreen().findPreference(getString(R.string.pref_fontSizeOrderList));
			fontOrderDialogPref = (ListPreference) getPreferenceScreen().findPreference(getString(R.string.pref_fontOrderDialog));
			birgaPref = (CheckBoxPreference) getPreferenceScreen().findPreference(getString(R.string.pr_birga));
			notClientAppPref = (CheckBoxPreference) getPreferenceScreen().findPreference(getString(R.string.pr_not_client_app));
			orderOnMapPref = (CheckBoxPreference) getPreferenceScreen().findPreference(getString(R.string.pr_zakaz_na_karte));
			onlySelfOptPref = (CheckBoxPreference) getPreferenceScreen().findPreference(getString(R.string.pr_only_self_opt));
			voiceOrderPref = (CheckBoxPreference) getPreferenceScreen().findPreference(getString(R.string.pr_zakaz_golosom));
			vibratorPref = (CheckBoxPreference) getPreferenceScreen().findPreference("pr_vibrator");
			textOrderPref = (CheckBoxPreference) getPreferenceScreen().findPreference("pr_zakaz_textom");
			chatSoundPref = (CheckBoxPreference) getPreferenceScreen().findPreference(getString(R.string.pr_chat_sound));
			debugPref = (CheckBoxPreference) getPreferenceScreen().findPreference(getString(R.string.pr_debug));
			satellitePref = (CheckBoxPreference) getPreferenceScreen().findPreference(getString(R.string.pr_notifsatelite));
			loginPref = (EditTextPreference) getPreferenceScreen().findPreference(getString(R.string.pr_login));
			passwordPref = (EditTextPreference) getPreferenceScreen().findPreference(getString(R.string.pr_password));
			numFirmPref = (EditTextPreference) getPreferenceScreen().findPreference(getString(R.string.pr_numfirm));
	
			// These entries share the class-level onPreferenceChange, which tells them apart by
			// title rather than by key.
			loginPref.setOnPreferenceChangeListener(this);
			passwordPref.setOnPreferenceChangeListener(this);
			navigationPref.setOnPreferenceChangeListener(this);
			soundsPref.setOnPreferenceChangeListener(this);
			hotSoundsPref.setOnPreferenceChangeListener(this);
			squareCountPref.setOnPreferenceChangeListener(this);
			squareCount2Pref.setOnPreferenceChangeListener(this);
			beruPref.setOnPreferenceChangeListener(this);
			regimPref.setOnPreferenceChangeListener(this);
	
			String buttons = getResources().getString(R.string.buttons);
	
			// Each list entry shows its saved value, or a default when nothing is saved: 5 and 3
			// squares, tone1 and tone2 sounds, and a navigation default that depends on
			// application.naviType.
			String navi = sharedPreferences.getString("pref_navi",application.naviType == 1 ? "Google" : "Yandex");
	
			String sounds = sharedPreferences.getString("sounds","tone1");
			String sounds2 = sharedPreferences.getString("sounds_hot","tone2");
			String countSquare_= sharedPreferences.getString("count_square","5");
			String beru= sharedPreferences.getString("pref_beru",buttons);
			String countSquare2_= sharedPreferences.getString("count_square2","3");
	
			squareCount2Pref.setSummary(countSquare2_);
			squareCount2Pref.setValue(countSquare2_);
	
			squareCountPref.setSummary(countSquare_);
			squareCountPref.setValue(countSquare_);
	
			beruPref.setSummary(beru);
			beruPref.setValue(beru);
	
			navigationPref.setSummary(navi);
			navigationPref.setValue(navi);
	
			soundsPref.setSummary(sounds);
			soundsPref.setValue(sounds);
	
			hotSoundsPref.setSummary(sounds2);
			hotSoundsPref.setValue(sounds2);
	
			// Work mode starts disabled; the connection check further down removes it or
			// re-enables it.
			regimPref.setEnabled(false);
	
	
			//Машина
			String cur_car = application.getSetting("cur_car");
			String new_cars = application.getSetting("cars");
			// With no saved car list, or an empty JSON array, the current car alone forms the
			// list; for example a current car object becomes a one-element array.
			if(new_cars.equals("") || new_cars.equals("[]")){
				new_cars="["+cur_car+"]";
			}
	
			// Without a current car the car list keeps its XML entries and gets no change
			// listener.
			if(!cur_car.equals("")){
				JSONObject json_cur_car = null;
				json_cur_car=new JSONObject(cur_car);
				String summary=json_cur_car.getString("car");
				String val=json_cur_car.getString("id_car");
				// Each car object must have "car" and "id_car" keys; a missing key throws and ends
				// the rest of onCreate.
				JSONArray jCars = new JSONArray(new_cars);
				String[] entrys = new String[jCars.length()];
				String[] entrysValues = new String[jCars.length()];
				for(int i=0;i<jCars.length();i++){
					JSONObject c=jCars.getJSONObject(i);
					entrys[i]=c.getString("car");
					entrysValues[i]=c.getString("id_car");
				}
				application.log("entrys:"+Arrays.toString(entrys));
				carsPref.setEntries(entrys);
				carsPref.setEntryValues(entrysValues);
				carsPref.setSummary(summary);
				carsPref.setValue(val);
	
				carsPref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
					@Override
					public boolean onPreferenceChange(Preference	preference, Object newValue){
						ListPreference listPreference = (ListPreference) preference;
						CharSequence[] sequence = ((ListPreference)preference).getEntries();
						// The summary shows the display name whose position matches the chosen id,
						// and the id is sent to the server in a "05 sel_cur_car=" command.
						String entry = sequence[((ListPreference)preference).findIndexOfValue(newValue.toString())].toString();
						preference.setSummary(entry);
						try {
							application.sendCommand("05 sel_cur_car="+(String)newValue);
						} catch (Exception e) {
							application.logError(e);
						}
						return true;
				}});
			}
	
			// Offline, the work-mode entry is removed; online it stays only when the allow_blig
			// param equals 1, and only then is it enabled.
			if(!application.isConnected()){
				regimPref.setSummary((CharSequence) getResources().getString(R.string.not_connect));
				regimPref.setValue(ratingMode);
				persSetLine.removePreference(regimPref);
			}else{
				regimPref.setSummary((CharSequence) ratingMode);
				regimPref.setValue(ratingMode);
				if(application.getIntParam("allow_blig")==1){
					regimPref.setEnabled(true);
				}else{
					persSetLine.removePreference(regimPref);
				}
			}
	
	
	
			fontSizeMenuPref.setOnPreferenceChangeListener(this);
			fontSizeSquarePref.setOnPreferenceChangeListener(this);
			fontSizeOrderListPref.setOnPreferenceChangeListener(this);
			fontOrderDialogPref.setOnPreferenceChangeListener(this);
	
	
			try{
				//Font size
				String sizeMenu = sharedPreferences.getString(getString(R.string.pref_fontSizeMenu),"17");
				fontSizeMenuPref.setSummary(sizeMenu);
				fontSizeMenuPref.setValue(sizeMenu);
				String sizeSquare = sharedPreferences.getString(getString(R.string.pref_fontSizeSquare),"17");
				fontSizeSquarePref.setSummary(sizeSquare);
				fontSizeSquarePref.setValue(sizeSquare);
				String sizeOrderList = sharedPreferences.getString(getString(R.string.pref_fontSizeOrderList),"30");
				fontSizeOrderListPref.setSummary(sizeOrderList);
				fontSizeOrderListPref.setValue(sizeOrderList);
				String sizeDialogOrder = sharedPreferences.getString(getString(R.string.pref_fontOrderDialog),"22");
				fontOrderDialogPref.setSummary(sizeDialogOrder);
				fontOrderDialogPref.setValue(sizeDialogOrder);
			}catch (Exception e) {
				application.logError(e);
			}
	
			// Checkbox summaries name the action a tap will take: when a feature is on, the
			// summary shows the disable text.
			final String disable = getResources().getString(R.string.disable_setting);
	
			final String enable = getResources().getString(R.string.enable_setting);
			final String enableBirga = getResources().getString(R.string.enable_birga);
			final String disableBirga = getResources().getString(R.string.disable_birga2);
	
			//***************************** Отключить подбор ордеров в Бирже *****************************
			if(otkluchit_birgu==1){
				String otklAll = application.getBooleanSetting("bort_option2") ? disableBirga : enableBirga;
				birgaPref.setSummary(otklAll);
				birgaPref.setEnabled(true);
			}else{
				persSetLine.removePreference(birgaPref);
			}
	
	
			//***************************** Звуки чата клиента *****************************
			chatSoundPref.setSummary(application.chatSoundEnabled ? disable : enable);
			textOrderPref.setSummary(application.orderTextEnabled ? disable : enable);
			vibratorPref.setSummary(application.vibrationEnabled ? disable : enable);
	
			//***************************** Спутнико *****************************
			satellitePref.setSummary(application.satelliteNotification ? disable : enable);
			debugPref.setSummary(application.debugMode ? disable : enable);
	
	
			//***************************** Только свои(серые и белые) *****************************
			String only_self_opt = application.getSetting("only_self_opt");
			if(only_self_opt.equals("1")){
				onlySelfOptPref.setEnabled(true);
			}else{
				onlySelfOptPref.setEnabled(false);
				persSetLine.removePreference(onlySelfOptPref);
			}
	
			boolean master=application.getBooleanSetting("only_self");
			onlySelfOptPref.setChecked(master);
			// The change is accepted only while connected: it sends "05 only_self=true" or
			// "=false" and saves the value; offline an alert shows and returning false keeps the
			// old checkbox state.
			onlySelfOptPref.setOnPreferenceChangeListener(new OnPreferenceChangeListener () {
				@Override
				public boolean onPreferenceChange(Preference	preference, Object newValue) {
					Boolean val1=(Boolean)newValue;
					if(application.isConnected()){
						String val=String.valueOf(val1);
						application.sendCommand("05 only_self="+String.valueOf(val1)); 
						application.setPref("pr_only_self_opt",   String.valueOf(val1));
						return true;
					}else{
						String error = getResources().getString(R.string.error);
						String first_establish_a_connection_with_the_server = getResources().getString(R.string.first_establish_a_connection_with_the_server);
						application.showAlert(error, first_establish_a_connection_with_the_server, activityInstance);
						return false;
					}
			}});
	
			//***************************** Спутник вкл\выкл *****************************
			satellitePref.setOnPreferenceChangeListener(new OnPreferenceChangeListener () {
				@Override
				public boolean onPreferenceChange(Preference	preference, Object newValue) {
					application.satelliteNotification=(Boolean)newValue;
					preference.setSummary(application.satelliteNotification ? disable : enable);
					return true;
			}});
	
			
			//***************************** Вкл\Выкл возможность заказывать ордер на карте *****************************
			orderOnMapPref.setOnPreferenceChangeListener(new OnPreferenceChangeListener () {
				@Override
				public boolean onPreferenceChange(Preference	preference, Object newValue) {
					application.orderOnMap=(Boolean)newValue;
					return true;
			}});
	
			//***************************** Вкл\Выкл звуковое оповещение клиента *****************************
			chatSoundPref.setOnPreferenceChangeListener(new OnPreferenceChangeListener () {
				@Override
				public boolean onPreferenceChange(Preference	preference, Object newValue) {
					application.chatSoundEnabled=(Boolean)newValue;
					preference.setSummary(application.chatSoundEnabled ? disable : enable);
					return true;
			}});
	
	
			//***************************** Вкл голосовой заказ по сенсору *****************************
			voiceOrderPref.setOnPreferenceChangeListener(new OnPreferenceChangeListener () {
				@Override
				public boolean onPreferenceChange(Preference	preference, Object newValue) {
					application.voiceEnabled=(Boolean)newValue;
					return true;
				}});
	
			//***************************** Включить вибрацию *****************************
			vibratorPref.setOnPreferenceChangeListener(new OnPreferenceChangeListener () {
				@Override
				public boolean onPreferenceChange(Preference	preference, Object newValue) {
					application.vibrationEnabled=(Boolean)newValue;
					return true;
				}});
	
			//***************************** Вкл Текстовый заказ *****************************
			textOrderPref.setOnPreferenceChangeListener(new OnPreferenceChangeListener () {
				@Override
				public boolean onPreferenceChange(Preference	preference, Object newValue) {
					application.showOrderText=(Boolean)newValue;
					preference.setSummary(application.showOrderText ? disable : enable);
					return true;
				}});
	
			//***************************** Вкл\Выкл подбор ордеров в биржи *****************************
			if(otkluchit_birgu==1){
				birgaPref.setOnPreferenceChangeListener(new OnPreferenceChangeListener () {
					@Override
					public boolean onPreferenceChange(Preference	preference, Object newValue) {
						boolean val1=(Boolean)newValue;
						if(application.isConnected()){
							application.sendCommand("05 otkluchit_birgu="+String.valueOf(val1)); 
							application.setPref("bort_option2",   String.valueOf(val1));
							String otklAll = val1 ? disableBirga : enableBirga;
							preference.setSummary(otklAll);
							return true;
						}else{
							String error = getResources().getString(R.string.error);
							String first_establish_a_connection_with_the_server = getResources().getString(R.string.first_establish_a_connection_with_the_server);
							application.showAlert(error, first_establish_a_connection_with_the_server, activityInstance);
							return false;
						}
				}});
			}
	
			//***************************** Вкл\Выкл функция "Не приглашать друга. Я не клиент приложения" *****************************
			notClientAppPref.setOnPreferenceChangeListener(new OnPreferenceChangeListener () {
				@Override
				public boolean onPreferenceChange(Preference	preference, Object newValue) {
					boolean val1=(Boolean)newValue;
					if(application.isConnected()){
						application.sendCommand("05 ne_predlagat_referalku="+String.valueOf(val1)); 
						application.setPref("pr_not_client_app",   String.valueOf(val1));
						return true;
					}else{
						String error = getResources().getString(R.string.error);
						String first_establish_a_connection_with_the_server = getResources().getString(R.string.first_establish_a_connection_with_the_server);
						application.showAlert(error, first_establish_a_connection_with_the_server, activityInstance);
						return false;
					}
				}});
	
			//***************************** Режим отладки *****************************
			debugPref.setOnPreferenceClickListener(new OnPreferenceClickListener() {
				@Override
				public boolean onPreferenceClick(Preference	preference) {
					debugPref.setChecked(false);
					showPasswordPromptDialog();
					return false;
				}});
	
			// Null when the firm-number entry was removed for a non-driver package.
			if(numFirmPref!=null){
				numFirmPref.setOnPreferenceChangeListener(this);
				// With no usable firm number the summary falls back to the city when the city
				// parses as an integer, and otherwise to the firm number itself.
				if (application.firmNumber==null || application.firmNumber.equals("") || application.firmNumber.equals("0")) {
					try {
						int curcity = Integer.valueOf(application.city);
						numFirmPref.setSummary(application.city);
					} catch (Exception e) {
						numFirmPref.setSummary(application.firmNumber);
						e.printStackTrace();
					}
				}else{
					numFirmPref.setSummary(application.firmNumber);
					numFirmPref.setText(application.firmNumber);
				}
			}
	
			// The login summary shows the stored phone, and the password summary shows one
			// asterisk per character, so "abcd" becomes "****".
			loginPref.setSummary(application.phone);
	
			String newP="";
			for(int i=0; i<application.password.length();i++){
				newP+="*";
			}
			passwordPref.setSummary(newP);
	
		} catch (Exception e) {
			application.logError(e);
		}
	}
	
	
	/**
	 * Handles the string-valued entries by comparing each preference title with resource strings:
	 * password, sounds, work mode, firm number and font or square sizes; any exception is logged
	 * and the change is still accepted.
	 */
	@Override
	public boolean onPreferenceChange(Preference preference, Object newValue) {
		try{
			// Assumes a String value; the checkbox entries use their own listeners, so they never
			// reach this cast.
			String value = (String) newValue;
			value = value.trim();
			String password = this.getResources().getString(R.string.password);
			String order_sound = this.getResources().getString(R.string.order_sound);
			String the_sound_of_the_burning_order = this.getResources().getString(R.string.the_sound_of_the_burning_order);
			String work_mode = this.getResources().getString(R.string.work_mode);
			String blig=this.getResources().getString(R.string.blig);
			String rating=this.getResources().getString(R.string.rating);
			String error = this.getResources().getString(R.string.error);
			String number_of_company = this.getResources().getString(R.string.number_of_company);
			String font_size_in_square = this.getResources().getString(R.string.font_size_in_square);
			String font_size_in_menu = this.getResources().getString(R.string.font_size_in_menu);
			String row_of_squares_in = this.getResources().getString(R.string.row_of_squares_in);
			String row_of_squares_in_vert = this.getResources().getString(R.string.row_of_squares_in_vert);

			// Every entry except the password also goes through the font and square-size check
			// further down.
			if(!preference.getTitle().equals(password)){
				if(!preference.getTitle().equals(order_sound) && !preference.getTitle().equals(the_sound_of_the_burning_order)){ 

					// When offline the work-mode alert is shown but the method still returns true,
					// so the chosen value is kept.
					if (preference.getTitle().equals(work_mode)) {
						if(application.isConnected()){
							preference.setSummary(value);
							if(value.equals(blig)){
								application.sendCommand("05 blig");  
								ratingMode= blig;
							}else if(value.equals(rating)){
								application.sendCommand("05 rat");
								ratingMode = rating;
							}
						}else{
							String first_establish_a_connection_with_the_server = getResources().getString(R.string.first_establish_a_connection_with_the_server);
							application.showAlert(error, first_establish_a_connection_with_the_server, activityInstance);
						}
					}else{
						preference.setSummary(value);
						// Changing the firm number also replaces the city, saves it, clears loaded
						// data and the stored driver photo, and starts a fresh download on a
						// background thread behind a progress dialog.
						if (preference.getTitle().equals(number_of_company)){
							application.firmNumber = value;
							application.city = application.firmNumber;
							application.setPref("numfirm", application.firmNumber);
							updateCityAndFirm(application.firmNumber);
							application.resetData();
							showProgressDialog(getResources().getString(R.string.data_download));
							new Thread()
							{
								@Override
								public void run() {
									new DataDownloader(application, true);
								}
							}.start();

							application.setPref("photo_driver","");
						}
					}
				}else{
					// Two display names map to different sound names, "Mario" to "mario" and
					// "Alarm" to "alarm2"; any other value is played under its own name.
					String sound = value;
					if(value.equals("Mario")){
						sound = "mario";
					}else if(value.equals("Alarm")){
						sound = "alarm2";
					}
					application.playSound(sound, application.getSoundStream());
					preference.setSummary(value);
				}

				// Only one branch runs per change, and each needs its target screen to be open;
				// otherwise the new size only takes effect through the saved preference.
				if (application.squareActivity!=null && preference.getTitle().equals(font_size_in_square)) {
					application.squareActivity.setFontSize(value);
				}else if(application.mainActivity!=null && preference.getTitle().equals(font_size_in_menu)){
					application.mainActivity.setFontSize(value);
				}else if (application.squareActivity!=null && (preference.getTitle().equals(row_of_squares_in) || preference.getTitle().equals(row_of_squares_in_vert))) {
					try{
						application.squareActivity.clearViews();
						// Parses the original newValue, not the trimmed text, so a value with
						// surrounding spaces makes this throw; the error is logged inside this
						// block.
						application.squareActivity.updateSquareWidth(Integer.valueOf((String) newValue));
					}catch (Exception e) {
						application.logError(e);
					}
				}

			}else{
				// An empty or blank password is refused with an alert and false, keeping the old
				// value; a non-empty one is stored, masked in the summary, and the saved driver
				// photo is cleared.
				if(!value.equals("")){
					application.setPassword(value);
					String newP="";
					for(int i=0; i<value.length();i++){
						newP+="*";
					}
					passwordPref.setSummary(newP);
					application.setPref("photo_driver","");
				}else{

					String error0 = getResources().getString(R.string.error);
					String enter_not_empty_value = getResources().getString(R.string.enter_not_empty_value);
					application.showAlert(error0, enter_not_empty_value, this);
					return false;
				}
			}
		}catch (Exception e) {
			application.logError(e);
		}
		// Reached for every path except the empty-password rejection, including after a logged
		// exception.
		return true;
	}

	/**
	 * Registered only on the city entry, so every call opens the firms list when the network is
	 * available; the result of that attempt is ignored.
	 */
	@Override
	public boolean onPreferenceClick(Preference preference) {
		openFirmsIfConnected();
		return true;
	}

}
