/*
 * Runs a driver registration form. onCreate gathers the text fields into allEdits and wires the
 * date pickers. onResume restores saved field values, loads the color, model and photo-button
 * lists (from cached settings, or from the server on a worker thread) and re-checks the entered
 * code. The phone is confirmed by a code that startCodeRequest and requestPassword fetch and store
 * as pass_new; only a match with "phone:code" reveals the rest of the form. Submitting checks
 * every field and photo slot, posts the profile from a worker thread, then uploads the photos one
 * by one, each onCompleted starting the next.
 */
package telsanix.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.StatFs;
import android.os.StrictMode;
import android.preference.PreferenceManager;
import android.telephony.PhoneNumberFormattingTextWatcher;
import android.telephony.PhoneNumberUtils;
import android.util.Base64;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.example.listviewfilter.ui.FirmsActivity;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.net.URLEncoder;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import unnamed.DataDownloader;
import unnamed.RequestParam;
import unnamed.UploadRequest;
import unnamed.UploadParam;
import unnamed.UploadResponse;
import unnamed.ResumeTask;
import unnamed.EventLogger;
import unnamed.TextBuilder;
import unnamed.UploadStatus;
import unnamed.UploadReceiver;
import unnamed.UploadCallback;

import telsanix.driver.OsmandApplication;
import telsanix.mycityd.R;

/**
 * Receives upload callbacks for the photo chain started by sendProfile. Worker-thread methods
 * reach widgets only through handler posts or runOnUiThread.
 */
public class driverActivity extends Activity implements UploadCallback  {
	/**
	 * Set in onCreate and cleared in onDestroy. MessageToast, the spinner fillers and the posted
	 * dialogs use it as their Context, so they rely on the activity still being alive when the
	 * posted work runs.
	 */
	public static driverActivity instance;
	public OsmandApplication app;
	public EditText familyEdit,nameEdit,lastNameEdit,phoneEdit,phone2Edit,modelEdit,yearEdit,carNumberEdit,
			drEdit,vuEdit,codeEdit,vusnEdit,firmEdit, sorEdit;
	public Spinner colorSpinner,citySpinner;
	/**
	 * Holds thirteen fields in a fixed order, indices 0 to 12. buttonSendMessageOnClick checks
	 * every index except the last one, phone2Edit, so the second phone must stay at index 12 or it
	 * becomes a required field.
	 */
	public EditText[] allEdits;
	public ProgressDialog progressDialog;
	public Thread sendThread;
	public LinearLayout photoLayout;
	public ImageButton drButton, vuButton;
	public Button cityButton;
	public Calendar calendar;
	public int dayOfMonth, month, year;
	public String serverHost;
	public Handler handler = new Handler();
	/**
	 * Length of the resend countdown. CodeCountdownTask compares secondsElapsed with it once per
	 * second and resets secondsElapsed to 0 only when the countdown runs out.
	 */
	public int codeTimeoutSeconds = 60;
	public int secondsElapsed = 0;
	public Timer countdownTimer;
	public CodeCountdownTask countdownTask;
	/**
	 * Filled by checkStorageSpace with the chosen external directory. capturePhoto calls
	 * checkStorageSpace before creating its file, so the value is always set by then.
	 */
	public String photoDir = "";
	/**
	 * Taken from the "id_bort" field of the sendProfile response and sent as "idbort" with every
	 * photo upload. It is "" when the response lacks that key.
	 */
	public String idBort;
	/**
	 * Registered in onResume and unregistered in onPause, so it is registered only while the
	 * activity is in the foreground.
	 */
	public UploadReceiver lifecycleHelper;

	public driverActivity() {
		new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				String action = intent.getAction();
				Toast.makeText(app, "action:" + action, Toast.LENGTH_SHORT).show();
			}
		};
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.driver_activity);
		// Created before onResume runs, because onResume calls register on it without a null
		// check.
		lifecycleHelper=new UploadReceiver(this);
		
		// Must be set before any listener or posted runnable uses instance as its Context.
		instance = this;
		app = (OsmandApplication) getApplication();
		app.applySettings();
		
		StrictMode.setVmPolicy(new StrictMode.VmPolicy.Builder().build());
		firmEdit=(EditText)findViewById(R.id.EditTextNFirm);
		// Hidden, but still read: setCity writes the chosen city here, and KodOnClick and
		// KodOnClick2 read this text as the firm number.
		firmEdit.setVisibility(View.GONE);
		cityButton=(Button)findViewById(R.id.gorodButton);
		cityButton.setVisibility(View.VISIBLE);
		allEdits=new EditText[13];
		familyEdit=(EditText)findViewById(R.id.EditTextF);
		allEdits[0]=familyEdit;
		nameEdit=(EditText)findViewById(R.id.EditTextI);
		allEdits[1]=nameEdit;
		lastNameEdit=(EditText)findViewById(R.id.EditTextO);
		allEdits[2]=lastNameEdit;
		
		phoneEdit=(EditText)findViewById(R.id.EditTextTel);
		allEdits[3]=phoneEdit;
		String kod_strani=app.getSetting("kod_strani");
		PhoneNumberUtils.formatNumber(phoneEdit.getText().toString().replace(" ","").replace("-",""));
		// With no kod_strani setting the field starts empty and only gets the formatting watcher.
		if(kod_strani.equals(""))phoneEdit.addTextChangedListener(new PhoneNumberFormattingTextWatcher());
		else {
			// Pre-fills the kod_strani prefix and puts the cursor after its second character. The
			// watcher is added after setText, so that first setText is not run through the
			// formatter.
			phoneEdit.setText(kod_strani);
			phoneEdit.setSelection(2);
			phoneEdit.addTextChangedListener(new PhoneNumberFormattingTextWatcher());
		}
		
		modelEdit=(EditText)findViewById(R.id.editTextModel);
		allEdits[4]=modelEdit;
		yearEdit=(EditText)findViewById(R.id.editTextYear);
		allEdits[5]=yearEdit;
		carNumberEdit=(EditText)findViewById(R.id.editTextNomer);
		allEdits[6]=carNumberEdit;
		colorSpinner=(Spinner)findViewById(R.id.spinnerColors);
		citySpinner=(Spinner)findViewById(R.id.spinnerCity);
		citySpinner.setVisibility(View.GONE);
		
		drEdit=(EditText)findViewById(R.id.editTextDR);
		allEdits[7]=drEdit;
		sorEdit=(EditText)findViewById(R.id.editTextSOR);allEdits[8]=sorEdit;
		vuEdit=(EditText)findViewById(R.id.editTextVU);allEdits[9]=vuEdit;
		codeEdit=(EditText)findViewById(R.id.EditTextKod);allEdits[10]=codeEdit;
		vusnEdit=(EditText)findViewById(R.id.editTextVUSN);allEdits[11]=vusnEdit;
		phone2Edit=(EditText)findViewById(R.id.EditTextTel2);allEdits[12]=phone2Edit;
		
		// Hides the second phone for one package name. An empty hidden field does not block
		// submission, because the empty-field check skips index 12.
		if(app.getAppPackageName().equals("telsanix.taxond"))phone2Edit.setVisibility(View.GONE);
		
		drButton=(ImageButton)findViewById(R.id.imageButtonDR);
		vuButton=(ImageButton)findViewById(R.id.imageButtonVU);
		// Captures today's date once. Both DatePickerDialogs open on this day, month and year.
		calendar=Calendar.getInstance();
		dayOfMonth=calendar.get(Calendar.DAY_OF_MONTH);
		month=calendar.get(Calendar.MONTH);
		year=calendar.get(Calendar.YEAR);
		
		TextView oferta=(TextView)findViewById(R.id.textViewOfferte);
		oferta.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Intent answerIntent = new Intent(instance,OfertaActivity.class);
				answerIntent.putExtra("webServerAdress", serverHost);
				startActivity(answerIntent);
			}
		});

		
		photoLayout=(LinearLayout)findViewById(R.id.LinearLayoutFotoButton);
		// Tapping either the date field or its button opens managed dialog 0 (drEdit) or 1
		// (vuEdit). onCreateDialog maps these ids to the two listeners, and showDialog reuses the
		// dialog it built for each id.
		drEdit.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {showDialog(0);	}
		});
		drButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {showDialog(0);	}
		});
		vuEdit.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {showDialog(1);	}
		});
		vuButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {showDialog(1);	}
		});
		
		ImageView help=(ImageView)findViewById(R.id.helpImageView);
		String employment_phone=app.getSetting("employment_phone");
		// The help icon only makes sense with a phone to show, because helpOnClick appends this
		// same setting to its text.
		if(employment_phone.equals(""))help.setVisibility(View.GONE);
		
		String log="employment_phone:"+employment_phone;

	}
	/**
	 * Order matters here. The helper is registered first, then resumeFirmFlow either opens the
	 * firm picker or starts loading the lists in the background. The saved fields are restored
	 * next, and verifyCode runs last, so a code that already matches the stored pass_new reopens
	 * the full form without another tap.
	 */
	public void onResume(){
		super.onResume();
		final ImageView helpButton = (ImageView)findViewById(R.id.helpImageView);
		Animation simpleAnimation = AnimationUtils.loadAnimation(this,R.anim.enlarge);
		if (helpButton != null && simpleAnimation != null) helpButton.startAnimation(simpleAnimation);

		lifecycleHelper.register(this);
		resumeFirmFlow();
		applyVisibility();
		
		try {//старые данные
			String EditTextF=app.getSetting("EditTextF");
			String EditTextI=app.getSetting("EditTextI");
			String EditTextO=app.getSetting("EditTextO");
			String EditTextTel=app.getSetting("EditTextTel");
			String EditTextTel2=app.getSetting("EditTextTel2");
			String editTextModel=app.getSetting("editTextModel");
			String editTextYear=app.getSetting("editTextYear");
			String editTextNomer=app.getSetting("editTextNomer");
			String EditTextDR=app.getSetting("editTextDR");
			String editTextSOR=app.getSetting("editTextSOR");
			String editTextVU=app.getSetting("editTextVU");
			String editTextVUSN=app.getSetting("editTextVUSN");
			String EditTextKod=app.getSetting("EditTextKod");
			String spinnerColors =app.getSetting("spinnerColors");
			
			familyEdit.setText(EditTextF);
			nameEdit.setText(EditTextI);
			lastNameEdit.setText(EditTextO);
			// Overwrites the phone only when a saved value exists, so on a first visit the
			// kod_strani prefix set in onCreate stays in place.
			if(!EditTextTel.equals("")) {
				phoneEdit.setText(EditTextTel);
			}
			phone2Edit.setText(EditTextTel2);
			modelEdit.setText(editTextModel);
			yearEdit.setText(editTextYear);
			carNumberEdit.setText(editTextNomer);
			drEdit.setText(EditTextDR);
			sorEdit.setText(editTextSOR);
			vuEdit.setText(editTextVU);
			vusnEdit.setText(editTextVUSN);
			codeEdit.setText(EditTextKod);
			// The saved color position usually arrives before the spinner has an adapter.
			// fillModelSpinner applies the same setting again once its adapter is in place. An
			// empty setting fails to parse and is only logged.
			try {
				colorSpinner.setSelection(Integer.parseInt(spinnerColors));
				}catch (Exception e){app.logError(e);}
				
			handler.post(new ResumeTask(this));
		
			}catch (Exception e){app.logError(e);}
		verifyCode();
	}
	
	@Override
	@Deprecated
	public Dialog onCreateDialog(int id) {
		if (id == 0) {
			return new DatePickerDialog(this, dateSetListenerDr, year, month, dayOfMonth);
			} 
		else {
			return new DatePickerDialog(this, dateSetListenerVu, year, month, dayOfMonth);
			}
		}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		instance = null;
		// Stops the resend countdown so its Timer thread does not keep posting to a destroyed
		// activity.
		if (countdownTimer != null) {
			countdownTimer.cancel();
			countdownTimer = null;
		}
	}
	public DatePickerDialog.OnDateSetListener dateSetListenerDr = new DatePickerDialog.OnDateSetListener() {

		public void onDateSet(DatePicker datePicker, int mYear, int mMonth, int mDay) {
			// DatePicker months are zero-based, hence +1. Nothing is zero-padded: mMonth 0 and
			// mDay 7 end in "-1-7".
			drEdit.setText((mYear)+"-"+(mMonth+1)+"-"+mDay);	}
		};
	public DatePickerDialog.OnDateSetListener dateSetListenerVu = new DatePickerDialog.OnDateSetListener() {

		public void onDateSet(DatePicker datePicker, int mYear, int mMonth, int mDay) {
			vuEdit.setText((mYear)+"-"+(mMonth+1)+"-"+mDay);	}
		};

	/**
	 * Runs the three loaders one after another on a single new thread, since each may block on
	 * network requests. Their UI changes go through handler posts.
	 */
	public void refreshLists() {
		new Thread(new Runnable() {
			public void run() {
				loadColorList();
				loadModelsIfMissing();
				loadPhotoButtons();
			}
		}).start();

	}
	
	/**
	 * With no firm chosen, the firm picker opens and no lists are loaded yet. Otherwise the city
	 * button is hidden and the lists are refreshed.
	 */
	public void resumeFirmFlow() {
		if (app.firmNumber.equals("")) {
			checkInternetAndFirms();
		} else {
			cityButton.setVisibility(View.GONE);
			refreshLists();
		}
	}


	/**
	 * Writes the city to both the visible button and the hidden firmEdit. The code-request
	 * handlers later take firmEdit's text as the firm number.
	 */
	public void setCity(String city) {
		try {
			Button cn=(Button)findViewById(R.id.gorodButton);
			cn.setText(city);
			firmEdit.setText(city);

		} catch (Exception e) {
			app.logError(e);
		}

	}
	/**
	 * Returns false only when the network is unavailable, after showing an alert. It returns true
	 * even if starting FirmsActivity threw, because that error is only logged.
	 */
	public boolean checkInternetAndFirms() {
		if (app.isNetworkAvailable()) {
			try {
				Intent answerIntent = new Intent(instance, FirmsActivity.class);
				startActivity(answerIntent);
			} catch (Exception e) {
				app.logError(e);
			}
		} else {
			String title = getResources().getString(R.string.internet_connection_is_disabled);
			String message = getResources().getString(R.string.for_the_program_to_work_you_must_enable_internet_connection);
			app.showAlert(title, message, this);
			return false;
		}
		return true;
	}

	public void gorodButtonOnClick(View v) {
		checkInternetAndFirms();
	}
	/**
	 * Three kinds of result arrive here. 1341345 is the return from the settings screen opened by
	 * requestInstallPermission. A RESULT_OK carries a photo slot index, because capturePhoto uses
	 * the slot as its request code. 251312 comes from the settings screen opened by
	 * onRequestPermissionsResult.
	 */
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		try {
			String s="onActivityResult requestCode:"+requestCode+" resultCode:"+resultCode;
			// Goes on to the camera for the remembered slot whatever the settings screen returned,
			// so the photo flow never stalls at that step.
			if(requestCode==1341345){
				capturePhoto(pendingPhotoIndex);
				return;
			}
	
			// The camera has already written to the file whose URI capturePhoto stored in
			// imageUris[requestCode], so that file is read and encoded before the slot is marked
			// as done.
			if(resultCode==RESULT_OK){
				loadPhotoToBase64(requestCode);
				photoButtons[requestCode].setBackgroundColor(getResources().getColor(R.color.color_orange));
				photoButtons[requestCode].invalidate();
				// buttonSendMessageOnClick requires this flag to be true for every slot.
				photoTaken[requestCode]=true;
	
			}
			// Runs requestInstallPermission again for slot 0. It either reopens the settings
			// screen or goes straight to the camera.
			if(requestCode==251312) requestInstallPermission(0);
			
			
		} catch (Exception e) {
			app.logError(e);
		}
	}
	/**
	 * Reads the whole file through a FileChannel into a heap ByteBuffer, then decodes from that
	 * buffer's backing array (barray), which holds the file's bytes after the read. The size is
	 * cast to int, and the image is decoded at full resolution, since inSampleSize is 1.
	 */
	public static Bitmap loadBitmap(String filename) throws IOException {
		File file = new File(filename);
		byte[] buffer = null;
		RandomAccessFile f = new RandomAccessFile(file, "rws");
		FileChannel ch = f.getChannel();
		int sz = (int) ch.size();
		buffer = new byte[sz];
		ByteBuffer bb = ByteBuffer.allocate(sz);
		byte[] barray = bb.array();
		int offset = bb.arrayOffset();
		ch.position(0);
		ch.read(bb);
		bb.flip();
		bb.get(buffer);
		long t = System.currentTimeMillis();
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inDither = false;
		options.inPurgeable = true;
		options.inInputShareable = true;
		options.inTempStorage = new byte[32 * 1024];
		options.inSampleSize = 1;
		Bitmap bitmap = BitmapFactory.decodeByteArray(barray, 0, barray.length, options);
		long e = System.currentTimeMillis() - t;
		System.out.println("Time taken to load: " + e + "ms");
		return bitmap;
	}
	/**
	 * PNG is lossless, so the quality argument has no effect and the output size depends only on
	 * the pixels.
	 */
	public byte[] bitmapToPng(Bitmap bitmap){
		ByteArrayOutputStream stream = new ByteArrayOutputStream();
		bitmap.compress(Bitmap.CompressFormat.PNG, 0 /*ignored for PNG*/, stream);
		byte[] byteArray = stream.toByteArray();
		return byteArray;
	}

	/**
	 * Runs only when READ_EXTERNAL_STORAGE is granted. Otherwise photoBase64[pos] keeps its
	 * previous value.
	 */
	public void loadPhotoToBase64(int pos) {
		if (app.hasPermission(this, "android.permission.READ_EXTERNAL_STORAGE")) {
			Uri uri=imageUris[pos];
			try{
				Bitmap b=loadBitmap(uri.getPath());
				int w=b.getWidth();
				int h=b.getHeight();
				int max_size=1024;
				float ratio=1;
				// Scales the longer side down to 1024 and keeps the aspect ratio. For 3000x2000
				// the ratio is 3000/1024 = 2.9296875, giving 1024x682. When w equals h neither
				// branch applies, so the ratio stays 1.
				if(w>h&&w>max_size)ratio=(float)((double)w/(double)max_size);
				else if(h>w&&h>max_size)ratio=(float)((double)h/(double)max_size);
				int width = (int)(w/ratio);
				int height = (int)(h/ratio);
				Bitmap scaledBitmap = Bitmap.createScaledBitmap(b, width, height, false);
				byte[] mas=bitmapToPng(scaledBitmap);
				// Base64.DEFAULT inserts line breaks into the output, so the stored string spans
				// several lines.
				String photo=Base64.encodeToString(mas, Base64.DEFAULT);
				photoBase64[pos]=photo;
			}
			catch (Exception e)
			{
				// A decode or read failure becomes a short toast with the exception message. The
				// slot's stored encoding is left untouched.
				Toast.makeText(this,getResources().getString(R.string.error_loading)+" "+e.getMessage(), Toast.LENGTH_SHORT).show();
				Log.e("Camera", e.toString());
			}
		}
	}
	
	/**
	 * Returns the raw response on success and null on every error branch. "connectionerror" must
	 * be tested first, because it also contains "error". On success the host is remembered in
	 * serverHost and the array is cached under "model". A body that is not JSON is only printed,
	 * and the method still returns it.
	 */
	public String loadModelList(String server) {
		String result = null;
		ArrayList<RequestParam> params = new ArrayList<RequestParam>();
		String link = "http://" + server + "/driverService2/getModel.php";
		result = app.sendRequest(link, params);
		if (result.equals("connectionerror")) {
			String title=getResources().getString(R.string.connection_error);
			String message=getResources().getString(R.string.failed_to_load_color)+" "+getResources().getString(R.string.check_the_internet_connection);
			
			showErrorDialog(title, message);
		} else if (result.contains("error")) {
			String title=getResources().getString(R.string.request_failed);
			String message=getResources().getString(R.string.failed_to_load_color);
			showErrorDialog(title, message);
		} else if (result.equals("")) {
			String title=getResources().getString(R.string.error);
			String message=getResources().getString(R.string.colors_do_not_exist_in_the_database);
			showErrorDialog(title, message);
		} else {
			serverHost = server;
			JSONArray jArray;
			try {
			jArray = new JSONArray(result);
			app.setPref("model", jArray.toString());
			} catch (JSONException e) {
			e.printStackTrace();
			}
		return result;
		} 
	return null;
	}
	/**
	 * The one-argument URLEncoder.encode uses the platform default charset and turns spaces into
	 * '+'. Any exception is logged and the result stays "".
	 */
	public String encodeField(EditText e) {
		String result = "";
		try {
			result = URLEncoder.encode(e.getText().toString());
			if (result == null) result = "";
			} catch (Exception ex) {
			app.logError(ex);
			}
		return result;
	}
	/**
	 * Same as encodeField, but spaces are removed before encoding.
	 */
	public String encodeFieldNoSpaces(EditText e) {
		String result = "";
		try {
			result = URLEncoder.encode(e.getText().toString().replace(" ", ""));
			if (result == null) result = "";
			} catch (Exception ex) {
			app.logError(ex);
			}
		return result;
	}
	/**
	 * Removes spaces and dashes before encoding. "+1 23-45" becomes "+12345", which is sent as
	 * "%2B12345".
	 */
	public String encodePhoneField(EditText e) {
		String result = "";
		try {
			result = URLEncoder.encode(e.getText().toString().replace(" ", "").replace("-", ""));
			if (result == null) result = "";
			} catch (Exception ex) {
			app.logError(ex);
			}
		return result;
	}
	public String urlEncodeString(String s) {
		String result = "";
		try {
			result = URLEncoder.encode(s);
			if (result == null) result = "";
			} catch (Exception e) {
			app.logError(e);
			}
		return result;
	}

	/**
	 * Same response rules as loadModelList, plus "not connected" counts as a failure. On success
	 * each object's "name" goes into the list, the host becomes serverHost, the raw array is
	 * cached under "listColor", and fillModelSpinner shows the names in colorSpinner.
	 */
	public void loadColorList(String host) {
		try {
			String result = null;
			ArrayList<RequestParam> params = new ArrayList<RequestParam>();
			String link = "http://" + host + "/driverService2/getColors.php";
			result = app.sendRequest(link, params);
			if (result.equals("connectionerror")) {
				String title=getResources().getString(R.string.connection_error);
				String message=getResources().getString(R.string.failed_to_load_color)+" "+getResources().getString(R.string.check_the_internet_connection);
				showErrorDialog(title, message);
			} else if (result.contains("error") || result.contains("not connected")) {
				String title=getResources().getString(R.string.request_failed);
				String message=getResources().getString(R.string.failed_to_load_color);
				showErrorDialog(title, message);
			} else if (result.equals("")) {
				String title=getResources().getString(R.string.error);
				String message=getResources().getString(R.string.colors_do_not_exist_in_the_database);
				showErrorDialog(title, message);
			} else {
				JSONArray jArray = new JSONArray(result);
				List<Object> list = new ArrayList<Object>();
				for (int i = 0; i < jArray.length(); i++) {
					Object color = jArray.getJSONObject(i).get("name");
					list.add(color);
				}
				serverHost = host;
				app.setPref("listColor", jArray.toString());
				fillModelSpinner(list);
			}
		} catch (Exception e) {
			app.logError(e);
		}

	}
	/**
	 * Callers run on worker threads, so the adapter is set inside a handler post. The saved
	 * position is applied only after the adapter is set, because a selection made before there is
	 * an adapter has no effect.
	 */
	public void fillModelSpinner(final List<Object> list) {
		
		handler.post(new Runnable(){
			public void run() {
				try{
					ArrayAdapter<Object> dataAdapter = new ArrayAdapter<Object>(instance, android.R.layout.simple_spinner_item, list);
					dataAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
					colorSpinner.setAdapter(dataAdapter);
					}
				catch (Exception e) {
					app.logError(e);
					}
				try {
					colorSpinner.setSelection(Integer.parseInt(app.getSetting("spinnerColors")));
					}
				catch (Exception e) {
					app.logError(e);
					}
			}
		});	
		}
	/**
	 * Like loadColorList, except that the server marks an empty list with "nothing". An empty body
	 * therefore reaches the JSON parser, which throws, and the error is logged.
	 */
	public void loadCityList(String server) {
		try {
			String result = null;
			ArrayList<RequestParam> params = new ArrayList<RequestParam>();
			String link = "http://" + server + "/driverService2/getCity.php";
			result = app.sendRequest(link, params);
			if (result.equals("connectionerror")) {
				String title = getResources().getString(R.string.connection_error);
				String message = getResources().getString(R.string.failed_to_load_city)+" "+getResources().getString(R.string.check_the_internet_connection);
				showErrorDialog(title, message);
			} else if (result.contains("error") || result.contains("not connected")) {
				String title = getResources().getString(R.string.request_failed);
				String message = getResources().getString(R.string.failed_to_load_city);
				showErrorDialog(title, message);
			} else if (result.equals("nothing")) {
				String title = getResources().getString(R.string.error);
				String message = getResources().getString(R.string.city_do_not_exist_in_the_database);
				showErrorDialog(title, message);
			} else {
				JSONArray jArray = new JSONArray(result);
				List<Object> list = new ArrayList<Object>();
				for (int i = 0; i < jArray.length(); i++) {
					Object city = jArray.getJSONObject(i).get("name");
					list.add(city);
				}
				serverHost = server;
				app.setPref("listCity", jArray.toString());
				fillCitySpinner(list);
			}
		} catch (Exception e) {
			app.logError(e);
		}
	}
	/**
	 * Uses the cached "fotoButton" array unless it is empty or "[]". Only then does it ask
	 * app.getServerHost(). An empty server reply changes nothing, and no buttons are built.
	 */
	public void loadPhotoButtons() {
		try {
			String listFotoButton=app.getSetting("fotoButton");
			if(listFotoButton.equals("")||listFotoButton.equals("[]")){
			String result = null;
			ArrayList<RequestParam> params = new ArrayList<RequestParam>();
			String link = "http://" + app.getServerHost() + "/driverService2/getFotoButton.php";
			result = app.sendRequest(link, params);
			if (result.equals("connectionerror")) {
				String title = getResources().getString(R.string.connection_error);
				getResources().getString(R.string.error);
				String message = "Не удалось загрузить кнопки. Проверьте соединение с интернет";
				showErrorDialog(title, message);
			} else if (result.contains("error") || result.contains("not connected")) {
				String title = getResources().getString(R.string.request_failed);
				String message = getResources().getString(R.string.failed_to_load_the_buttons);
				showErrorDialog(title, message);
			} else if (!result.equals("")) {
				JSONArray jArray = new JSONArray(result);
				List<Object> list = new ArrayList<Object>();
				for (int i = 0; i < jArray.length(); i++) {
					Object name = jArray.getJSONObject(i).get("name");
					list.add(name);
				}
				app.setPref("fotoButton", jArray.toString());
				// Building views must happen on the UI thread, so the list is handed to
				// PhotoButtonsTask through the handler.
				handler.post(new PhotoButtonsTask(list));
			}
			}
			else {
				List<Object> list=parseNameList(listFotoButton);
				handler.post(new PhotoButtonsTask(list));
			}
		} catch (Exception e) {
			app.logError(e);
		}

	}
	/**
	 * Collects the "name" of each array element in order. Invalid JSON yields an empty list. An
	 * element without "name" stops the loop and keeps the names gathered so far; the error is
	 * logged.
	 */
	public List<Object> parseNameList(String res){
		List<Object> list = new ArrayList<Object>();
		try {
		JSONArray jArray = new JSONArray(res);
		
		for (int i = 0; i < jArray.length(); i++) {
			Object name = jArray.getJSONObject(i).get("name");
			list.add(name);
		}} catch (Exception e) {
			app.logError(e);
		}
		return list;
	}
	/**
	 * Carries the name list onto the UI thread and forwards it to createPhotoButtons.
	 */
	public class PhotoButtonsTask implements Runnable {

		List<Object> list;

		public PhotoButtonsTask(List<Object> l) {
			list = l;
		}

		public void run() {
			try {
				showPhotoButtons(driverActivity.this, list);
			} catch (Exception e) {
				app.logError(e);
			}
		}
	}

	public static void showPhotoButtons(driverActivity activity, List<Object> list) {
		activity.createPhotoButtons(list);
	}

	/**
	 * The four slot arrays are allocated only on the first call, sized to that list, and kept
	 * afterwards. Later calls rebuild the buttons into the same arrays, so URIs and taken flags
	 * survive an onResume refresh, but the new buttons lose the orange marking.
	 */
	public final void createPhotoButtons(List<Object> list) {
		int size = list.size();
		if (photoButtons == null) {
			photoButtons = new Button[size];
			imageUris = new Uri[size];
			photoBase64 = new String[size];
			photoTaken = new Boolean[size];
		}

		photoLayout.removeAllViews();
		for (int i = 0; i < size; i++) {
			Button button = new Button(instance);
			String name = list.get(i).toString();
			button.setText(list.get(i).toString());
			final int index = i;
			button.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					// The click may first detour through the install-sources settings screen
					// before capturePhoto(index) runs.
					requestInstallPermissionFor(driverActivity.this, index);
				}
			});
			photoLayout.addView(button);
			photoButtons[i] = button;
		}
	}

	
	/**
	 * Blocks on the network, so it runs on a worker thread. The title and message start as the
	 * "connect to the server first" error and are replaced for each reply. Every path that does
	 * not return early ends in showErrorDialog. With dial_and_say_pass set to 2, a step is sent,
	 * and step 1 or 2 adds the push token or the password.
	 */
	public void requestPassword(String slushat, String phone_new, String step, String pass) {
		String title = getResources().getString(R.string.error);
		String message = getResources().getString(R.string.first_establish_a_connection_with_the_server);
		String result = "";
		if (!app.getServerHost().equals("")) {
			String link = "http://" + app.getServerHost() + "/driverService2/getPass.php";
			ArrayList<RequestParam> params = new ArrayList<RequestParam>();
			params.add(new RequestParam("phone_new", phone_new));
			params.add(new RequestParam("slushat", slushat));
			int dapPass = app.getIntParam("dial_and_say_pass");
			if (dapPass == 2) {
				params.add(new RequestParam("step", step));
				if (step.equals("1")) params.add(new RequestParam("fbtoken", app.pushToken));
				else if (step.equals("2")) params.add(new RequestParam("pass", pass));
			}
			result = app.sendRequest(link, params);
			if (result.equals("connectionerror")) {
				title = getResources().getString(R.string.connection_error);
				message = getResources().getString(R.string.check_the_internet_connection);
			} else if (result.contains("error")) {
				title = getResources().getString(R.string.request_failed);
				message = getResources().getString(R.string.could_not_ask_for_a_password);
			} else if (result.equals("")) {
				title = getResources().getString(R.string.error);
				message = getResources().getString(R.string.no_password);
			} else if (result.equals("0")) {
				title = getResources().getString(R.string.error);
				message = getResources().getString(R.string.this_driver_is_already_registered);
			} else if (result.equals("03")) {
				title = getResources().getString(R.string.error);
				message = getResources().getString(R.string.exceeded_number_requests);
			} else if (result.equals("ok")) {
				long date_zap = System.currentTimeMillis();
				int count_slushat = app.getIntParam("count_slushat");
				app.setPref("date_slushat", String.valueOf(date_zap));
				app.setPref("count_slushat", String.valueOf(count_slushat + 1));
				return;
			} else {
				// Any other reply must have exactly two colon-separated parts. "a:b" is stored
				// whole as pass_new; "a:b:c" splits into 3 parts and is reported as an invalid
				// response.
				String[] cod = result.split(":");
				if (cod.length == 2) {
					// pass_new is written only while app.currentActivity is set. verifyCode later
					// compares the whole stored string with "phone:code".
					if (app.currentActivity != null) {
						app.setPref("pass_new", result);
						String log = "set pass_new:" + app.getSetting("pass_new");
					}
					// The "slushat" flow returns without a message here, because startCodeRequest
					// has already shown its own call dialog.
					if (slushat.equals("slushat")) {
						return;
					} else {
						String numf = getIntent().getStringExtra("numf");
						if (numf != null && numf.equals("v")) {
							title = getResources().getString(R.string.message);
							message = getResources().getString(R.string.code_has_been_sent_to_the_number) + " " + phone_new;
						} else {
							title = getResources().getString(R.string.message);
							message = getResources().getString(R.string.code_and_a_link_to_download_the_program_sent_to_the_number) + " " + phone_new;
						}
					}
				} else {
					title = getResources().getString(R.string.error);
					message = getResources().getString(R.string.invalid_response_from_server);
				}
				showMessageOnUi(title, message);
				return;
			}
		}
		showErrorDialog(title, message);
	}
	
	/**
	 * Dismisses the progress dialog first. Success is recognized by the message containing the
	 * profile_added_short or photos_uploaded text, so those strings must stay substrings of the
	 * messages that callers pass in.
	 */
	public final void showMessageOnUi(final String title, final String message) {
		handler.post(new Runnable() {
			public void run() {
				try {
					if (progressDialog != null) progressDialog.dismiss();
					String profile_added_short = getResources().getString(R.string.profile_added_short);
					String photos_uploaded = getResources().getString(R.string.photos_uploaded);
					if (message.contains(profile_added_short) || message.contains(photos_uploaded)) {
						clearForm();
						app.showAlert(title, message, instance);
					} else {
						app.showAlert(title, message, instance);
					}
				}catch (Exception e){TextBuilder.logException(e, TextBuilder.builder(" "), "toast");}
			}
		});
	}
	/**
	 * Reuses a single ProgressDialog for the activity. It cannot be cancelled, and the back key
	 * only shows a toast, because the key listener returns false after posting it.
	 */
	public void showProgress(final String message, final Activity activity) {
		try {
			if (progressDialog == null) progressDialog = new ProgressDialog(activity);
			progressDialog.setMessage(message);
			progressDialog.setCancelable(false);
			progressDialog.onBackPressed();// При нажатии кнопки назад окно прогресса не закрывается.
			progressDialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
				public boolean onKey(DialogInterface arg0, int keyCode, KeyEvent event) {
					if (keyCode == KeyEvent.KEYCODE_BACK) {
						postMessage(driverActivity.this, "Дождитесь окончания отправки");
					}
					return false;
				}
			});
			progressDialog.show();
		} catch (Exception e) {
			app.logError(e);
		}
	}
	/**
	 * Lets worker threads show a toast by posting MessageToast to the activity's handler.
	 */
	public static void postMessage(driverActivity activity, String message) {
		activity.handler.post(new MessageToast(message));
	}
	
	@Override
	public void onPause() {
		super.onPause();
		try {
			// Saves every field under the same keys that onResume reads and clearForm empties. The
			// letter case of each key matters: "EditTextF" and "editTextModel" are different keys.
			String EditTextF = familyEdit.getText().toString();
			app.setPref("EditTextF", EditTextF);
			String EditTextI = nameEdit.getText().toString();
			app.setPref("EditTextI", EditTextI);
			String EditTextO = lastNameEdit.getText().toString();
			app.setPref("EditTextO", EditTextO);
			// Phones are saved without spaces and dashes, matching the form verifyCode and
			// sendProfile use.
			String EditTextTel = phoneEdit.getText().toString().replace(" ", "").replace("-", "");
			app.setPref("EditTextTel", EditTextTel);
			String EditTextTel2 = phone2Edit.getText().toString().replace(" ", "").replace("-", "");
			app.setPref("EditTextTel2", EditTextTel2);
			String editTextModel = modelEdit.getText().toString();
			app.setPref("editTextModel", editTextModel);
			String editTextYear = yearEdit.getText().toString();
			app.setPref("editTextYear", editTextYear);
			String editTextNomer = carNumberEdit.getText().toString();
			app.setPref("editTextNomer", editTextNomer);
			String editTextDR = drEdit.getText().toString();
			app.setPref("editTextDR", editTextDR);
			String editTextSOR = sorEdit.getText().toString();
			app.setPref("editTextSOR", editTextSOR);
			String editTextVU = vuEdit.getText().toString();
			app.setPref("editTextVU", editTextVU);
			String editTextVUSN = vusnEdit.getText().toString();
			app.setPref("editTextVUSN", editTextVUSN);
			String EditTextKod = codeEdit.getText().toString();
			app.setPref("EditTextKod", EditTextKod);
			// Saves the color as a position index, not a name. fillModelSpinner and onResume parse
			// it back as an int.
			app.setPref("spinnerColors", String.valueOf(colorSpinner.getSelectedItemPosition()));
		} catch (Exception e) {
			app.logError(e);
		}
		// Unregistered only after the fields are saved, which mirrors the registration in
		// onResume.
		lifecycleHelper.unregister(this);
	}
	
	@Override
	public void onBackPressed(){
		// super.onBackPressed finishes the activity, and onPause runs after this method returns.
		// The code field cleared below is therefore saved as empty, and the next verifyCode cannot
		// match.
		super.onBackPressed();
		try {
			app.goBack();
			codeEdit.setText("");
			finish();
		} catch (Exception e) {
			app.logError(e);
		}
	}
	
	/**
	 * Uses the cached "listCity" array when present. Otherwise it picks the host in this order:
	 * app.getServerHost(), then serverHost, then every host from getServerHosts in turn. In that
	 * last case each failing host shows its own error dialog and each successful one overwrites
	 * the cache. With no firm chosen it only shows an error.
	 */
	public void loadCityList(){
		try{
			String listCity=app.getSetting("listCity");
			if(listCity.equals("")||listCity.equals("[]")){
				if(!app.firmNumber.equals("")){
					if(app.getServerHost().equals(""))
					{
					if(serverHost==null){
							ArrayList<String> adress=app.getServerHosts();
							
							for(int i=0;i<adress.size();i++){
								loadCityList(adress.get(i));
								}
							}
					else loadCityList(serverHost);
						}
					else loadCityList(app.getServerHost());
				}
				else {
					String title=getResources().getString(R.string.error);
					String message=getResources().getString(R.string.select_a_company_in_the_settings);
					showErrorDialog(title, message);
				}
			}
			else{
				List<Object> list=parseNameList(listCity);
				fillCitySpinner(list);
			}
		}catch (Exception e){app.logError(e);}
	}
	/**
	 * Same host selection and caching as loadCityList, for colors under "listColor". A cached
	 * array goes straight to fillModelSpinner.
	 */
	public void loadColorList(){
		try{
			String listColor=app.getSetting("listColor");
			if(listColor.equals("")||listColor.equals("[]")){
				if(!app.firmNumber.equals("")){
					if(app.getServerHost().equals(""))
					{
					if(serverHost==null){
							ArrayList<String> adress=app.getServerHosts();
							
							for(int i=0;i<adress.size();i++){
								loadColorList(adress.get(i));
								}
							}
					else loadColorList(serverHost);
						}
					else loadColorList(app.getServerHost());
				}
				else {
					String title=getResources().getString(R.string.error);
					String message=getResources().getString(R.string.select_a_company_in_the_settings);
					showErrorDialog(title, message);
				}
			}
			else{
				List<Object> list=parseNameList(listColor);
				fillModelSpinner(list);
			}
		}catch (Exception e){app.logError(e);}
	}
	/**
	 * The dialog is built inside a handler post, so it can be called from the worker thread in
	 * startCodeRequest. The call is placed only if CALL_PHONE is granted, and it dials
	 * app.callNumber.
	 */
	public void showCallDialog(final String title, final String message) {
		try {
			handler.post(new Runnable() {
				public void run() {
					AlertDialog.Builder builder = new AlertDialog.Builder(instance);
					String yes = getResources().getString(R.string.call);
					String no = getResources().getString(R.string.close);
					builder.setTitle(title).setMessage(message).setCancelable(false)
					.setPositiveButton(yes, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {
							if(app.hasPermission(app.currentActivity, "android.permission.CALL_PHONE")){
								Intent callIntent = new Intent(Intent.ACTION_CALL);
								callIntent.setData(Uri.parse("tel:"+app.callNumber));
								startActivity(callIntent);
							}
						}
					}).setNegativeButton(no, new DialogInterface.OnClickListener() {

						public void onClick(DialogInterface dialog, int which) {}});

					AlertDialog alert = builder.create();
					//и показываем его
					alert.show();
				}
			});
		} catch (Exception e) {
			app.logError(e);
		}
	}
	/**
	 * Fetches models only when no array is cached under "model" and a firm is chosen. Unlike the
	 * color and city loaders, it shows no dialog when the firm is missing.
	 */
	public void loadModelsIfMissing() {
		try {
			String listColor = app.getSetting("model");
			if ((listColor.equals("")||listColor.equals("[]")) && !app.firmNumber.equals("")) {
				if (app.getServerHost().equals("")) {
					if (serverHost == null) {
						ArrayList<String> adress = app.getServerHosts();
						for (int i = 0; i < adress.size(); i++) {
							loadModelList(adress.get(i));
							}
						} else loadModelList(serverHost);
					} else loadModelList(app.getServerHost()); 
				}
			} catch (Exception e) {
				app.logError(e);
				}	
			}
	/**
	 * Only hides views and never shows them again. A flag switched back to 0 takes effect only
	 * when the activity is recreated. The explanation text disappears when either flag is 1.
	 */
	public void applyVisibility() {
		int HIDE_SMS_BUTTON = app.getIntParam("hide_sms_button");
		int PREVENT_LISTEN_PASSWORD = app.getIntParam("prevent_listen_password");
		TextView textView = (TextView) findViewById(R.id.TextViewKod);
		Button button_kod = (Button) findViewById(R.id.buttonKod);
		Button button_kod2 = (Button) findViewById(R.id.buttonKod2);
		if (PREVENT_LISTEN_PASSWORD == 1) {
			textView.setVisibility(View.GONE);
			button_kod2.setVisibility(View.GONE);
		}
		if (HIDE_SMS_BUTTON == 1) {
			textView.setVisibility(View.GONE);
			button_kod.setVisibility(View.GONE);
		}
	}
	/**
	 * Whitespace-only input counts as empty and shows an alert, without reaching verifyCode.
	 */
	public void EnterKodOnClick(View v) {
		if (codeEdit.getText().toString().trim().length() == 0){
			String l = getResources().getString(R.string.error);
			String m = getResources().getString(R.string.enter_a_code);
			app.showAlert(l, m, this);
		} else verifyCode();
	}
	
	/**
	 * Compares the stored pass_new with the stripped phone plus ":" plus the code, for example
	 * "+12345:987". Only a match hides the code row and reveals the body and the second button
	 * row. A non-empty wrong code shows an alert, and an empty code stays silent, which keeps the
	 * first onResume quiet.
	 */
	public void verifyCode(){
		try{
		String code = codeEdit.getText().toString();
		String phone=phoneEdit.getText().toString().replace(" ", "").replace("-", "");
		String s="pass_new:"+app.getSetting("pass_new")+"=="+phone+":"+code;
		if (app.getSetting("pass_new").equals(phone+":"+code)){
			LinearLayout line1 = (LinearLayout) findViewById(R.id.LinearLayoutKod);
			line1.setVisibility(View.GONE);
			LinearLayout bodyLinearLayout =(LinearLayout) findViewById(R.id.bodyLinearLayout);
			LinearLayout buttonLayout2=(LinearLayout) findViewById(R.id.buttonLayout2);
			bodyLinearLayout.setVisibility(View.VISIBLE);
			buttonLayout2.setVisibility(View.VISIBLE);
			// Logs a completed-registration event through EventLogger for one package name only. A
			// logging failure does not undo the reveal.
			if (getPackageName().equals("telsanix.tulpard")) {
				try {
					EventLogger logger = EventLogger.newLogger(this);
					logger.impl.logEvent("fb_mobile_complete_registration", (Bundle)null);
				} catch (Exception e) {app.logError(e);
				}
			}
		}
		else if (code.length() > 0) {
			String l = getResources().getString(R.string.error);
			String m = getResources().getString(R.string.incorrect_code);
			app.showAlert(l, m, this);
		}
		}catch (Exception e){app.logError(e);}
	}
	public void KodOnClick(View view) {
		// Nothing happens until the offer checkbox is ticked. checkOfferAccepted shows its own
		// alert.
		if (!checkOfferAccepted()) return;
		String numf=getIntent().getStringExtra("numf");
		String numfirm=firmEdit.getText().toString().trim();
		// When the intent carries "numf" equal to "v", the firm number comes from firmEdit, or
		// from the current app.firmNumber when firmEdit is empty. It is then saved under
		// "numfirm". A null firm number aborts with an alert.
		if (numf != null) {
			if (numf.equals("v")) {
				if (!numfirm.equals("")) {
					app.firmNumber = numfirm;
					app.firmNumber = app.firmNumber;
				} else {
					if (app.firmNumber == null) {
						String l = getResources().getString(R.string.error);
						String m = getResources().getString(R.string.specify_the_number_of_the_company);
						app.showAlert(l, m, instance);
						return;
					}
					app.firmNumber = app.firmNumber;
				}
				app.setPref("numfirm", app.firmNumber);
			}
		}
		String phone=phoneEdit.getText().toString().replace(" ", "").replace("-", "");
		// Accepts '+' followed by 11 to 13 digits, after spaces and dashes are removed.
		// "+123456789012" (12 digits) passes; "+12345" is rejected.
		if (phone.matches("^\\+[0-9]{11,13}$")) {
			// The request blocks on the network, so it runs off the UI thread. With "numf" present
			// a DataDownloader is built with an empty status; otherwise startCodeRequest sends an
			// empty status.
			new Thread(new Runnable() {
				public void run() {
					if(numf!=null)
					{DataDownloader d=new DataDownloader(app,"");}
					else startCodeRequest("");
				}
			}).start();
			// запускаем таймер обратного отсчета
			if(countdownTimer!=null)countdownTimer.cancel();
			// Ticks immediately and then every second. The first tick raises secondsElapsed to 1
			// and shows 59 with the default 60. The button stays disabled until the countdown
			// resets secondsElapsed to 0, so each new run starts from zero.
			countdownTimer = new Timer();
			countdownTask = new CodeCountdownTask();
			countdownTimer.schedule(countdownTask, 0, 1000);
			Button button = (Button) findViewById(R.id.buttonKod);
			button.setEnabled(false);
		} else {
			String les = getResources().getString(R.string.error);
			String mes = getResources().getString(R.string.you_enter_a_number_in_the_wrong_format);
			app.showAlert(les, mes, instance);
		}
		
		}

	//request registration при нажатии кнопки слушать
	public void KodOnClick2(View view) {
		// Uses the same offer, firm and phone checks as KodOnClick, but requests the code with the
		// "slushat" status and applies a rate limit first.
		if (!checkOfferAccepted()) return;
		String numf = getIntent().getStringExtra("numf");

		String numfirm = firmEdit.getText().toString().trim();
		if (numf != null) {
			if (numf.equals("v")) {
				if (!numfirm.equals("")) {
					app.firmNumber = numfirm;
					app.firmNumber = app.firmNumber;
				} else {
					if (app.firmNumber == null) {
						String l = getResources().getString(R.string.error);
						String m = getResources().getString(R.string.specify_the_number_of_the_company);
						app.showAlert(l, m, instance);
						return;
					}
					app.firmNumber = app.firmNumber;
				}
				app.setPref("numfirm", app.firmNumber);
			}
		}

		String phone=phoneEdit.getText().toString().replace(" ", "").replace("-", "");
		if (!phone.matches("^\\+[0-9]{11,13}$")) {
			String les = getResources().getString(R.string.error);
			String mes = getResources().getString(R.string.you_enter_a_number_in_the_wrong_format);
			app.showAlert(les, mes, instance);
			return;
		}

		String msg = "";
		// The limit applies only while getBortId is empty. After one request it waits 300 s: with
		// diff 130, (300-130)/60 is integer division, giving 2 minutes. After two or more it waits
		// 86400 s, shown in whole hours. Once more than 86400 s have passed the counter resets to
		// 0.
		if (app.getBortId().equals("")) {
			int count_slushat = app.getIntParam("count_slushat");
			long date_slushat = app.getLongSetting("date_slushat");
			long date_now = System.currentTimeMillis();
			int diff = app.secondsBetween(date_slushat, date_now);
			if (count_slushat == 1&&diff<300) {
				msg = app.getResString(R.string.otkaz_mes1);
				int minutes = Math.round((300 - diff) / 60);
				msg = String.format(msg, String.valueOf(minutes));
			} else if (count_slushat >= 2&&diff<86400) {
				msg = app.getResString(R.string.otkaz_mes2);
				int hours = Math.round((86400 - diff) / 3600);
				msg = String.format(msg, String.valueOf(hours));
			} else if (diff > 86400) app.setPref("count_slushat", "0");
		}
		// An empty msg means no limit applied, so the request starts on a worker thread. Otherwise
		// the wait message is shown and nothing is sent.
		if (msg.equals("")){
			new Thread(new Runnable() {
				public void run() {
					if(numf!=null){
						DataDownloader d=new DataDownloader(app,"slushat");
						}
					else {
						startCodeRequest("slushat");
					}
				}
			}).start();
		} 
		else app.showAlert(getResources().getString(R.string.error), msg, instance);
	}

	/**
	 * Passes serverHost, which stays null until one of the list loaders has succeeded.
	 */
	public void userOfferteOnClick(View view) {
		Intent answerIntent = new Intent(this, OfertaActivity.class);
		answerIntent.putExtra("webServerAdress", serverHost);
		startActivity(answerIntent);
	}

	public void helpOnClick(View v) {
		String employment_phone = app.getSetting("employment_phone");
		String hlp = app.getResString(R.string.help_registration_text) + " " + employment_phone;
		String attention = app.getResString(R.string.attention);
		app.showAlert(attention, hlp, this);
	}
	public void buttonSendMessageOnClick(View view) {
		try{
		// Stops at length-1, so phone2Edit (index 12) is optional. The first empty field is named
		// in the alert by its hint.
		for (int i = 0; i < allEdits.length-1; i++) {	
			if(allEdits[i].getText().toString().equals("")){
				String l=getResources().getString(R.string.error);
				String m=getResources().getString(R.string.field_is_not_filled);
				app.showAlert(l, m+" "+allEdits[i].getHint().toString(), this);
				return;
			}
			}
		String phone2 = phone2Edit.getText().toString().replace(" ", "").replace("-", "");
		// A second phone, when given, must match the same '+' and 11 to 13 digits rule as the main
		// phone.
		if (!phone2.equals("")) {
			if (!phone2.matches("^\\+[0-9]{11,13}$")) {
				String les = getResources().getString(R.string.error);
				String mes = getResources().getString(R.string.you_enter_a_number_in_the_wrong_format2);
				app.showAlert(les, mes, instance);
				return;
			}
		}
		String ls_nf=app.getSetting("fotoButton");
		List<Object> list=parseNameList(ls_nf);
		// Every photo slot must be flagged as taken, and the alert names the slot from the cached
		// button list at the same index. If the photo buttons were never built, imageUris is null,
		// the exception is logged below, and no dialog appears.
		for(int i=0;i<imageUris.length;i++){
			if(photoTaken[i]==null||!photoTaken[i]){
				try{
					String l=getResources().getString(R.string.error);
					String m=getResources().getString(R.string.not_enough);
					app.showAlert(l,m+" "+list.get(i), this);
					} catch (Exception e) {
					app.logError(e);
					}
				return;
				}
			}
		showConfirmDialog(getResources().getString(R.string.attention), getResources().getString(R.string.blocking2));
		} catch (Exception e) {
			app.logError(e);
			}
		}

	/**
	 * Builds prefix + yyyyMMdd_HHmmss + ".jpg". The resolution is one second, so two captures
	 * within the same second get the same name.
	 */
	public final String buildPhotoFileName(String prefix) {
		String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
		return TextBuilder.concat(prefix, timeStamp, ".jpg");
	}

	public static void requestInstallPermissionFor(driverActivity activity, int position) {
		activity.requestInstallPermission(position);
	}

	/**
	 * Launches the camera only when checkStorageSpace succeeds. That call also sets photoDir,
	 * which the new file's path depends on.
	 */
	public void capturePhoto(int pos) {
		try{
			String filename = buildPhotoFileName("foto");
			Intent intent = new Intent("android.media.action.IMAGE_CAPTURE");
			boolean enoughSpace=checkStorageSpace();
			if(enoughSpace){

				File f = new File(photoDir, filename);
				// The camera app writes into a file owned by this app, so the file is created
				// empty and made writable for all users before its URI is handed over.
				f.createNewFile(); // setWritable fails on a file that does not exist yet

				if (!f.setWritable(true, false)) {
					Toast.makeText(this, getResources().getString(R.string.write_file_failed), Toast.LENGTH_LONG).show();
					return;
				}
				Uri photoURI = Uri.fromFile(f);

				// Stored before launching, because onActivityResult reads the file back through
				// imageUris[pos].
				imageUris[pos] = photoURI;
				String log = "app.imageUri[" + pos + "]:" + photoURI + " exists:" + f.exists() + " canWrite:" + f.canWrite();
				intent.putExtra("output", photoURI);
				// From API 21 a flag on the intent grants write access to the URI. Older versions
				// need an explicit grant for every package that can handle the capture intent.
				if (Build.VERSION.SDK_INT >= 21) {
					intent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
				} else {
					List<ResolveInfo> resInfoList = getPackageManager().queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);
					for (ResolveInfo resolveInfo : resInfoList) {
						String packageName = resolveInfo.activityInfo.packageName;
						grantUriPermission(packageName, photoURI, Intent.FLAG_GRANT_WRITE_URI_PERMISSION | Intent.FLAG_GRANT_READ_URI_PERMISSION);
					}
				}

				// The slot index doubles as the request code, which is how onActivityResult knows
				// which slot the result belongs to.
				startActivityForResult(intent, pos);
			}

		} catch (ActivityNotFoundException e) {
			Toast.makeText(this, getResources().getString(R.string.your_device_does_not_support_shooting), Toast.LENGTH_LONG).show();
		} catch (Exception e) {
			Toast.makeText(this, e.getMessage(), Toast.LENGTH_SHORT).show();
		}
	}
	/**
	 * Multiplies block size by block count, which is the volume's total size, and requires more
	 * than 10 MiB. Both branches choose the same directory: the first external media dir on API 21
	 * and later, otherwise the external storage root. The mount state only decides which message
	 * is shown.
	 */
	public boolean checkStorageSpace() {
		boolean enoughSpace=false;
		try{
			boolean bRet = false;
			boolean bRet1 = false;
			boolean bRet2 = false;
			long memoryRequired=10*1024*1024;//10 Mb
			String state = Environment.getExternalStorageState();

			if (Environment.MEDIA_MOUNTED.equals(state)) {
			bRet = bRet2 = bRet1 = true;
			} else if (Environment.MEDIA_MOUNTED_READ_ONLY.equals(state)) {
			// на носителе доступно только чтение
			bRet1 = true;
			} else {
			// носителя как будто нет
			bRet = bRet1 = bRet2 = false;
			}

			File sdCardPath;
			StatFs oStat;

			if (bRet1 && bRet2) {
			// запись на носитель разрешена

			if (Build.VERSION.SDK_INT >= 21) {
				File[] dirs= app.getApplicationContext().getExternalMediaDirs();
				sdCardPath = dirs[0];
				} else {
				sdCardPath = Environment.getExternalStorageDirectory();
				}

			photoDir = sdCardPath.getPath();
			String logPhotoDir = "dir:" + photoDir;

			oStat = new StatFs(photoDir);
			
			} else {
			//запись на носитель запрещена
			if (Build.VERSION.SDK_INT >= 21) {
				File[] dirs= app.getApplicationContext().getExternalMediaDirs();
				sdCardPath = dirs[0];
				} else {
				sdCardPath = Environment.getExternalStorageDirectory();
				}
			
			photoDir = sdCardPath.getPath();
			String logPhotoDir = "dir2:" + photoDir;
			oStat = new StatFs(photoDir);
			}

			long blockSize = (long) oStat.getBlockSize();
			long totalBlocks = oStat.getBlockCount();
			long iTotal = (blockSize * totalBlocks);
			enoughSpace= iTotal>memoryRequired;
			if(!enoughSpace) {
					// Shortfall in whole MiB, using integer division. A 4 MiB volume gives (10-4)
					// = 6.
					final long memoryRequiredMB=(long)((memoryRequired-iTotal)/1024/1024);
					final boolean bRet1_=bRet1;
					final boolean bRet2_=bRet2;
					// The alert is posted through the handler so that it is shown on the UI
					// thread. The return value is already false at this point.
					handler.post(new Runnable(){
						public void run() {
							String l = getResources().getString(R.string.error);
							String m;
							if (bRet1_ && bRet2_) {
								String s1 = getResources().getString(R.string.on_the_flash_card_does_not_have_enough_free_space);
								String s2 = getResources().getString(R.string.by_removing_unnecessary_files);

								m = s1 + " " + String.valueOf(memoryRequiredMB) + " " + s2;
								} else {
								String s1 = getResources().getString(R.string.phone_does_not_have_enough_free_space);
								String s2 = getResources().getString(R.string.by_removing_unnecessary_files);
								m = s1 + " " + String.valueOf(memoryRequiredMB) + " " + s2;
								}
							app.showAlert(l, m, instance);
						}
						});
					
			}	
			} catch (ActivityNotFoundException e) {
				Toast.makeText(this, getResources().getString(R.string.your_device_does_not_support_shooting), Toast.LENGTH_SHORT).show();
			}
		return enoughSpace;
	}
	public void setModel(String model) {
		modelEdit.setText(model);
		app.setPref("editTextModel", model); // onResume refills the field from this pref
	}
	/**
	 * Passes the cached "model" JSON string to modelActivity. It is "" when models were never
	 * loaded.
	 */
	public void modelOnClick(View v) {
		Intent myIntent = new Intent();
		myIntent.setClass(this, modelActivity.class);
		String model = app.getSetting("model");
		myIntent.putExtra("model", model);
		startActivity(myIntent);
	}

	/**
	 * Mirrors fillModelSpinner for the hidden citySpinner. Its saved position comes from
	 * "spinnerCity", which onPause does not write, so the parse usually fails and is only logged.
	 */
	public void fillCitySpinner(final List<Object> list) {
		handler.post(new Runnable() {
			public void run() {
			try {
				
				ArrayAdapter<Object> dataAdapter = new ArrayAdapter<Object>(instance, android.R.layout.simple_spinner_item, list);
				dataAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
				citySpinner.setAdapter(dataAdapter);
				} catch (Exception e) {
				app.logError(e);
				}
				
			try {
				citySpinner.setSelection(Integer.parseInt(app.getSetting("spinnerCity")));
				} catch (Exception e) {
				app.logError(e);
				}
			}
		});
	}
	/**
	 * Reads the checkbox at the moment of the call. Both code-request handlers stop when it
	 * returns false.
	 */
	public boolean checkOfferAccepted() {
		CheckBox checkBoxOfferte = (CheckBox) findViewById(R.id.checkBoxOfferte);
		if (!checkBoxOfferte.isChecked()) {
			String attention = app.getResString(R.string.attention);
			String offer = app.getResString(R.string.accept_offer);
			app.showAlert(attention, offer, this);
			return false;
		}
		return true;
	}
	/**
	 * Behaves like onBackPressed: the code field is cleared before onPause saves it.
	 */
	public void backOnClick(View v) {
		super.onBackPressed();
		try {
			app.goBack();
			codeEdit.setText("");
			finish();
		} catch (Exception e) {
			app.logError(e);
		}
	}
	/**
	 * Called from a click, so the dialog is built directly on the UI thread. OK shows the progress
	 * dialog, then runs sendProfile on sendThread. Cancel does nothing.
	 */
	public void showConfirmDialog(final String title, final String message) {
		try {
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			String yes = getResources().getString(R.string.ok);
			String no = getResources().getString(R.string.cancel);
			builder.setTitle(title).setMessage(message).setCancelable(false)
				.setPositiveButton(yes, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
					try {
						String title = getResources().getString(R.string.sending_profiles);
						showProgress(title, instance);
						sendThread = new Thread(new Runnable() {
							public void run() {
								try {
								sendProfile();
								} catch (Exception e) {app.logError(e);}
							}
						});
						sendThread.start();
					} catch (Exception e) {
						app.logError(e);
					}
				}
			}).setNegativeButton(no, new DialogInterface.OnClickListener() {

				public void onClick(DialogInterface dialog, int which) {
			}});
			builder.setInverseBackgroundForced(true);
			AlertDialog alert = builder.create();
			//и показываем его
			alert.show();
		} catch (Exception e) {
			app.logError(e);
		}
	}
	public void sendProfile() {
		try {
			// An empty server host means no firm is set up, and that becomes the "select a
			// company" message.
			if (!app.getServerHost().equals("")) {
				String link = "http://" + app.getServerHost()+"/driverService2/sendAnketaJSON.php";
				String tel=encodePhoneField(phoneEdit);
				String tel2=encodePhoneField(phone2Edit);
				String autoznak=encodeField(carNumberEdit);
				String password=encodeField(codeEdit);
				ArrayList<RequestParam> params = new ArrayList<RequestParam>();
				params.add(new RequestParam("REMOTE_ADDR", urlEncodeString(app.dbAddress)));
				params.add(new RequestParam("DB_PORT",urlEncodeString(String.valueOf(app.dbPort))));
				params.add(new RequestParam("DBNAME", urlEncodeString(app.dbName)));
				// "phone" carries app.login, the stored login, while "tel" carries the number
				// typed into the form.
				params.add(new RequestParam("phone", urlEncodeString(app.login)));
				
				params.add(new RequestParam("family", encodeField(familyEdit)));
				params.add(new RequestParam("name", encodeField(nameEdit)));
				params.add(new RequestParam("lastname", encodeField(lastNameEdit)));
				params.add(new RequestParam("dr", encodeFieldNoSpaces(drEdit)));
				params.add(new RequestParam("carcolors", urlEncodeString(colorSpinner.getSelectedItem().toString())));
				params.add(new RequestParam("autoznak", autoznak));
				params.add(new RequestParam("autowend", encodeField(modelEdit)));
				params.add(new RequestParam("autoyear", encodeField(yearEdit)));
				params.add(new RequestParam("tel", tel));
				params.add(new RequestParam("tel2", tel2));
				params.add(new RequestParam("pass", password));
				params.add(new RequestParam("dvy", encodeFieldNoSpaces(vuEdit)));
				params.add(new RequestParam("slugba_id", app.getSetting("slugba_id")));
				params.add(new RequestParam("sor", encodeField(sorEdit)));
				params.add(new RequestParam("n_vu", encodeField(vusnEdit)));
				params.add(new RequestParam("city",""));
				
				String result = app.sendRequest(link, params);
				// A reply starting with "[{" is treated as a one-object array. Every '[' and ']'
				// is removed and the rest is parsed as an object, so "[{\"status\":\"ok\"}]"
				// becomes "{\"status\":\"ok\"}". Brackets inside values are removed too.
				if (result.startsWith("[{")) {
					result = result.replace("[", "");
					result = result.replace("]", "");
					JSONObject jObject=new JSONObject(result);
					String status=jObject.getString("status");
					String s=jObject.getString("result");
					idBort=this.getJsonString(jObject, "id_bort");
					// Continues when the status is ok or when the result equals the fixed text
					// compared here. Either way the upload chain starts.
					if (status.equals("ok") ||
						s.equals("Водитель с таким номером уже зарегистрирован")) {
						SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
					
						String login=prefs.getString(getString(R.string.pr_login), "");
						String gnomer=prefs.getString(getString(R.string.pr_gnomer), "");
						String pass=prefs.getString(getString(R.string.pr_password), "");
						// Login, car number and password are written to the default preferences
						// only when empty, so an existing login is never overwritten.
						if(login.equals("")) {
							SharedPreferences.Editor editor = prefs.edit();
							String l=phoneEdit.getText().toString().replace(" ","").replace("-","");
							editor.putString(getString(R.string.pr_login), l);
							editor.commit();
							app.login=l;
						}
						if(gnomer.equals("")){
							SharedPreferences.Editor editor = prefs.edit();
							editor.putString(getString(R.string.pr_gnomer), autoznak);
							editor.commit();
							app.carNumber=autoznak;
						}
						if(pass.equals("")){
							SharedPreferences.Editor editor = prefs.edit();
							editor.putString(getString(R.string.pr_password), password);
							editor.commit();
							app.password=password;
						}
						if (s.equals("Водитель с таким номером уже зарегистрирован")) {
							String str=getResources().getString(R.string.this_driver_is_already_in_the_database);
							handler.post(new MessageToast(str));
						}
					 
					String link2 = "http://" + app.getServerHost()+"/driverService2/sendAnketa3.php";
					String mes_sending_photo=getResources().getString(R.string.sending_photos) + " 1";
					handler.post(new MessageToast(mes_sending_photo));
					// Only slot 0 is uploaded here. onCompleted uploads each later slot after the
					// one before it finishes.
					uploadPhoto(imageUris[0],link2,0);
				}
				else if (status.equals("error")) 
					showMessageOnUi(getResources().getString(R.string.error), s);
				else showMessageOnUi(getResources().getString(R.string.error), getResources().getString(R.string.error_adding_profiles));
				} else if (result.contains("error") || result.contains("norecord")) {
					String l = getResources().getString(R.string.error);
					String m = getResources().getString(R.string.error_adding_profiles);
					showMessageOnUi(l, m);
				} else {
					if (result.contains("connectionerror")) {
						String l = getResources().getString(R.string.error);
						String m=getResources().getString(R.string.connection_error_check_the_internet);
						showMessageOnUi(l, m);
					} else {
						String l = getResources().getString(R.string.error);
						String m = getResources().getString(R.string.error) + " " + result;
						showMessageOnUi(l, m);
					}
				}
			} else {
				String l = getResources().getString(R.string.error);
				String m = getResources().getString(R.string.select_a_company_in_the_settings);
				showMessageOnUi(l, m);
			}
		} catch (Exception e) {
			app.logError(e);
			showMessageOnUi(getResources().getString(R.string.error), getResources().getString(R.string.error_adding_profiles));
		}
	}
	
	/**
	 * Runs on the Timer thread and moves each tick to the UI thread. When the remaining time
	 * reaches 0 it cancels both the task and the timer, resets secondsElapsed and re-enables the
	 * code button.
	 */
	public class CodeCountdownTask extends TimerTask {

		public void run() {
			runOnUiThread(new Runnable() {
				public void run() {
					secondsElapsed++;
					Button button = (Button) findViewById(R.id.buttonKod);
					int diff=codeTimeoutSeconds - secondsElapsed;
					String str="";
					if (diff > 0) {
						str = app.getResString(R.string.repit_code_by_sms);
						str = String.format(str, String.valueOf(diff));
						} else {
						countdownTask.cancel();
						countdownTimer.cancel();
						secondsElapsed = 0;
						button.setEnabled(true);
						str= app.getResString(R.string.code_by_sms);
						}
					button.setText(str);
					}
				});}}
	/**
	 * Static, so it reaches resources through instance. A message equal to the connection_error
	 * text gets the check-the-connection hint on a second line.
	 */
	static class MessageToast implements Runnable {
		public String message;

		public MessageToast(String message) {
			this.message = message;
		}

		public void run() {
			try {
				String message = "";
				try {
					message = instance.getResources().getString(R.string.connection_error);
				} 
				catch (Exception ex) {
						instance.app.logError(ex);
					}
				String message2 = "";
				try {
						message2 = instance.getResources().getString(R.string.check_the_internet_connection);
					} catch (Exception ex) {
						instance.app.logError(ex);
					}
				if (message.equals(this.message)) 
					Toast.makeText(instance, this.message + ". " + "\n" + message2, Toast.LENGTH_LONG).show();
					
				else Toast.makeText(instance, this.message, Toast.LENGTH_LONG).show();
				} 
			catch (Exception e) {
				instance.app.logError(e);
				}
			}
		}
	/**
	 * Sends one photo as the "image" file part. The slot index is passed as a 1-based "index" and
	 * as the uploadId string, which onCompleted parses back to find the next slot.
	 */
	public void uploadPhoto(Uri path,String url,int position){
		 
		 try{
			  String idbort=urlEncodeString(idBort);
			  ArrayList<RequestParam> params = new ArrayList<RequestParam>();
			  params.add(new RequestParam("index", String.valueOf(position+1)));
			  params.add(new RequestParam("idbort",idbort));
			  params.add(new RequestParam("REMOTE_ADDR", urlEncodeString(app.dbAddress)));
		      params.add(new RequestParam("DB_PORT",urlEncodeString(String.valueOf(app.dbPort))));
			  params.add(new RequestParam("DBNAME", urlEncodeString(app.dbName)));
			  params.add(new RequestParam("firmId", app.firmNumber));
			  params.add(new RequestParam("id_bort", app.getBortId()));
			  params.add(new RequestParam("fbtoken", app.getFbToken()));
			  params.add(new RequestParam("imei", app.getSessionId()));
			  params.add(new RequestParam("sign", app.getSign()));
			  params.add(new RequestParam("ver", String.valueOf(app.getVersionCode())));
			  
			  String uploadId=String.valueOf(position);
			  String pathPhoto=path.getPath();
			  String s="path:"+pathPhoto+" uploadId:"+uploadId;
			 
			  UploadRequest request = new UploadRequest(this,uploadId,url);
			  request.addFile(pathPhoto, "image");
			  request.delegate=this;
			
			  for(int i=0;i<params.size();i++) {
				   String key=((RequestParam) params.get(i)).name;
				   String value=((RequestParam) params.get(i)).value;
				   request.uploadParams.parameters.add(new UploadParam(key, value));
				  }
			  // Each photo is retried at most twice before onError ends the chain.
			  request.taskConfig.maxRetries=2;
			  request.startUpload();
		  } catch (Exception e) {
			  e.printStackTrace();
			  Toast.makeText(this, e.getMessage(), Toast.LENGTH_LONG).show();
		  }
	 }
	/**
	 * On API 26 and later, without permission to install packages, the app's settings screen
	 * opens. The slot is remembered in pendingPhotoIndex, and onActivityResult then goes to the
	 * camera with it. Otherwise the camera opens directly.
	 */
	public final void requestInstallPermission(int imageIndex) {
		if (Build.VERSION.SDK_INT >= 26 && !getPackageManager().canRequestPackageInstalls()) {
			Intent intent = new Intent("android.settings.MANAGE_UNKNOWN_APP_SOURCES", Uri.parse("package:" + app.getPackageName()));
			intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
			intent.putExtra("id", imageIndex);
			pendingPhotoIndex = imageIndex;
			startActivityForResult(intent, 1341345);
		} else {
			capturePhoto(imageIndex);
		}
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		// A grant always captures into slot 0. A refusal opens the general settings screen with
		// 251312, whose result calls requestInstallPermission(0) again.
		if (requestCode == 1341345) {
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				this.capturePhoto(0);
			} else {
				Intent intent = new Intent("android.settings.MANAGE_UNKNOWN_APP_SOURCES");
				startActivityForResult(intent, 251312);
			}
		}
	}
		
		/**
		 * Returns "" when the key is missing or cannot be read as a string, instead of throwing.
		 */
		public String getJsonString(JSONObject jObject,String key){
			String str="";
			try{str=jObject.getString(key);}catch(Exception e){e.printStackTrace();}
			return str;
			}
		@Override
		public void onCompleted(Context ctx, UploadStatus uploadInfo, UploadResponse serverResponse) {
			String log="onCompleted: UploadId:"+uploadInfo.uploadId;
			// The uploadId was set to the slot index. With three slots, ids 0 and 1 start slots 1
			// and 2, and id 2 ends the chain. The toast number is position+2 because slots are
			// shown 1-based.
			int position=Integer.parseInt(uploadInfo.uploadId);
			if(position< imageUris.length-1) {
				String link2 = "http://" + app.getServerHost()+"/driverService2/sendAnketa3.php";
				String mes_sending_photo=getResources().getString(R.string.sending_photos) + " "+(position+2);
				handler.post(new MessageToast(mes_sending_photo));
				uploadPhoto(imageUris[position+1],link2,position+1);
			}
			// After the last slot the form is cleared. The photos_uploaded message also clears it
			// through showMessageOnUi. The taken flags are replaced with a fresh array of nulls.
			if(position== imageUris.length-1){
				handler.post(new Runnable(){
					public void run(){
						clearForm();
					}
				});	
				String m1=getResources().getString(R.string.message);
				String m2=getResources().getString(R.string.photos_uploaded);
				showMessageOnUi(m1,m2);
				photoTaken=new Boolean[photoButtons.length];
				
			}
		}
		@Override
		public void onError(Context ctx, UploadStatus uploadInfo, UploadResponse serverResponse, Exception exception) {
			// The chain stops at the failed slot, and the exception message is shown as the error
			// text.
			String log="onError:"+exception.getMessage()+" UploadId:"+uploadInfo.uploadId;
			String m1=getResources().getString(R.string.error);
			String m2=exception.getMessage();
			showMessageOnUi(m1,m2);
		}
		@Override
		public void onProgress(Context ctx, UploadStatus uploadInfo) {
			String log="onProgress:"+uploadInfo.getProgressPercent()+"% UploadId:"+uploadInfo.uploadId;
		}

		@Override
		public void onCancelled(Context ctx, UploadStatus uploadInfo) {
			String m1=getResources().getString(R.string.error);
			String m2=app.getResString(R.string.download_canceled);
			showMessageOnUi(m1,m2);
		}
		
	/**
	 * Empties the fields and their saved settings so onResume does not restore them. The color
	 * position is reset to 0.
	 */
	public final void clearForm(){
		try {
		familyEdit.setText("");
		nameEdit.setText("");
		lastNameEdit.setText("");
		phoneEdit.setText("");
		phone2Edit.setText("");
		modelEdit.setText("");
		yearEdit.setText("");
		codeEdit.setText("");
		carNumberEdit.setText("");
		drEdit.setText("");
		sorEdit.setText("");
		vuEdit.setText("");
		vusnEdit.setText("");
		colorSpinner.setSelection(0);
		app.setPref("EditTextF", "");
		app.setPref("EditTextI", "");
		app.setPref("EditTextO", "");
		app.setPref("EditTextTel", "");
		app.setPref("editTextModel","");
		app.setPref("editTextYear","");
		app.setPref("editTextNomer","");
		app.setPref("editTextDR","");
		app.setPref("editTextVU","");
		app.setPref("editTextSOR","");
		app.setPref("editTextVUSN","");
		app.setPref("EditTextKod","");
		app.setPref("spinnerColors", "0");
		// All three arrays were allocated together with the same length, so one loop clears each
		// slot. The arrays keep their length.
		for(int i=0;i< imageUris.length;i++){
		    imageUris[i] = null;
			photoBase64[i] = null;
			photoTaken[i] = null;
			}
			// Clearing pass_new means verifyCode cannot match again until a new code is requested.
			if (app.currentActivity != null) {
				app.setPref("pass_new", "");
				String log = "set2 pass_new:" + app.getSetting("pass_new");
			}
		} catch (Exception e) {
			app.logError(e);
		}
	 }
	/**
	 * Runs on the worker thread started by the code-request handlers. For "slushat",
	 * dial_and_say_pass 0 shows a dialog asking the user to call app.callNumber; any other value
	 * says to expect an incoming call. Then requestPassword sends step "1".
	 */
	public void startCodeRequest(String status) {
	try {
			String phone_new=phoneEdit.getText().toString().replace(" ","").replace("-","");
			if (status.equals("slushat")) {
				int dapPass = app.getIntParam("dial_and_say_pass");
				if(dapPass==0){
				String m1 = getResources().getString(R.string.attention);
				String m2 = getResources().getString(R.string.to_listen_to_the_code_you_need_to_call_a_number_within_two_minutes);
				String m = m2 + " " + phone_new + " " + getResources().getString(R.string.to_number) + " " + app.callNumber;
				showCallDialog(m1, m);
				}
				else if (dapPass != 0){
					String m1 = getResources().getString(R.string.attention);
					String m = getResources().getString(R.string.expect_incoming_call);
					showErrorDialog(m1,m);
				}
			}
			String numf=getIntent().getStringExtra("numf");
			if(numf!=null){
				loadCityList();
				loadColorList();
				loadModelsIfMissing();
				loadPhotoButtons();
			}
			requestPassword(status, phone_new, "1", "");
	} catch (Exception e) {
		app.logError(e);
		}
	}
	
	/**
	 * Posted so that worker threads can call it. The app-level progress indicator is hidden before
	 * the alert appears.
	 */
	public void showErrorDialog(final String title, final String message) {
		handler.post(new Runnable() {
			public void run() {
				app.hideProgress();
				app.showAlert(title, message, instance);
				}
			});
		}
	
	
	// Photo slots of this form (buttons, picture URIs, encoded pictures, taken flags).
	public Button[] photoButtons;
	public Uri[] imageUris;
	public String[] photoBase64;
	/**
	 * Boolean objects, so null means the slot was never taken. The send check treats null and
	 * false alike.
	 */
	public Boolean[] photoTaken;
	/**
	 * Keeps the slot index while the settings screen is open, between requestInstallPermission and
	 * onActivityResult.
	 */
	private int pendingPhotoIndex;
}
