package telsanix.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.location.LocationListener;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.provider.MediaStore;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Display;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;
import java.io.File;
import java.util.TimerTask;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import org.osmdroid.views.MapView;

import phasedseekbar.PhasedSeekBar;
import unnamed.CallClientClickListener;
import unnamed.DialogPhoneClickListener;
import unnamed.MapMarker;
import unnamed.MapPoint;
import unnamed.MapViewController;
import unnamed.NotifyThread;
import unnamed.OrderAlarmTimer;
import unnamed.OrderButtonClickListener;
import unnamed.OrderDialogKeyListener;
import unnamed.TextBuilder;
import unnamed.WorksheetCallback;

import telsanix.driver.OsmandApplication;
import telsanix.mycityd.R;

/**
 * Screen for the driver's current order: map with car and client markers, status and timer texts,
 * order dialogs, the taximeter summary and photo sending. Most handlers catch every exception and
 * pass it to app.logError, so a failure never leaves the method.
 */
public class Worksheet extends Activity implements DatePickerDialog.OnDateSetListener,
TimePickerDialog.OnTimeSetListener, LocationListener, WorksheetCallback {
	public MapMarker carMarker, clientMarker;
	public MapView mapView = null;
	public TextView statusView = null;
	public TextView timeView = null;
	public TextView logView = null;
	public PhasedSeekBar seekBar = null;
	public OsmandApplication app;
	public ProgressDialog progressDialog = null;
	public TimerTask shiftTask;
	public Dialog dialog = null;
	public Button[] buttons;
	public String mapType;
	public static Worksheet instance;
	public String inputMode;
	public Handler handler = new Handler();
	public boolean orientEnabled;
	public boolean active = false;
	public boolean cancelled = false;
	public int counter = 0;
	public boolean alertShown = false;
	public String lastMessage = "";
	public int state = 0;
	public Button actionButton;
	public RelativeLayout mapLayout;
	public RelativeLayout callLayout;
	public LinearLayout debugLayout;
	public String lastText = "";
	public int photoRequestCode = 1888;
	public int columns = 2;
	public volatile boolean mapStopped = false;


	/**
	 * Moves the client marker and centres the map on it. Client coordinates from the stored
	 * preference win over the passed lat/lon unless addressState is 4.
	 */
	public void showPositionOnMap(final double  lat, final double  lon) {
		try {
			if (mapView == null)
				return;
			MapPoint clientLocation = null;
			String s = "setPositionMarkerAdress lat:" + lat + "loc:" + lon;
			// The first call only creates the markers and returns, so the passed position is
			// applied from the next call on.
			if (clientMarker == null){
				initMarkers();
				return;
			}
			clientLocation = new MapPoint(lat, lon);
			String client_coord = app.getPref("client_coord");
			if (lat != 0) {
				clientMarker.setIcon(getResources().getDrawable(R.mipmap.marker_red3));
				clientMarker.setTitle("Address");
			}
			// addressState 4 keeps the address marker and ignores client_coord entirely.
			if (app.addressState == 4){
				clientMarker.setIcon(getResources().getDrawable(R.mipmap.marker_red3));
				clientMarker.setTitle("Address");
			} else if (!client_coord.equals("") && !client_coord.equals("null") && client_coord.contains(",")){
				// client_coord is stored longitude first, e.g. "(30.5,50.4)" gives lon 30.5 and
				// lat 50.4. A malformed value throws here and ends up in the catch.
				String[] coord = client_coord.replace("(", "").replace(")", "").split(",");
				double cl_lat = Double.parseDouble(coord[1]);
				double cl_lon = Double.parseDouble(coord[0]);
				// A zero in either stored coordinate keeps the passed position and icon.
				if (cl_lat != 0 && cl_lon != 0){
					clientLocation = new MapPoint( cl_lat, cl_lon);
					clientMarker.setIcon(getResources().getDrawable(R.mipmap.pass2));
					clientMarker.setTitle("Client");
				}		
			}
			clientMarker.setPosition(clientLocation);
			// With the map stopped, the marker still moves but the view is not scrolled.
			if (!mapStopped) {
				((MapViewController)mapView.getController()).animateTo(clientLocation);
				((MapViewController)mapView.getController()).scrollTo(mapView.getScrollX(), mapView.getScrollY());
			}
			zoomToFitOrders();
			mapView.postInvalidate();
		} catch (Exception ex) {
			app.logError(ex);
		}
	}

	/**
	 * Shows idle time as mm:ss and the idle charge in the open dialog. Nothing happens when no
	 * dialog is open.
	 */
	public void updateIdleTimer(int v) {
		try {			
			if (dialog == null)
				return;
			double taxometerToutoj = 0;
			TextView textProstoi = (TextView) dialog.findViewById(R.id.textTimeProstoi);
			int Tip = app.idleTimeMs;
			// Integer division on milliseconds: 125000 ms gives min 2, sec 125, and the shown
			// seconds are 125 - 120 = 5, i.e. "02:05".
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
			// With v 0 or the idle tariff off, the first freeIdleSec seconds are free. During them
			// the time is red and the total has no idle part.
			if (v == 0 || app.idleTariffOn == 0) {
				if (sec < app.freeIdleSec) {
					textProstoi.setTextColor(Color.RED);
					
					textSummItogo.setText(String.valueOf(app.roundTo(app.calcFare(true,false), 1)));
					// The early return leaves the text red. The black color below is set only once
					// charging has started.
					return;
				}
				// Mode 1 charges only the seconds beyond the free allowance: 300 s with 180 free
				// at rate 2 gives (120 / 60) * 2 = 4.0.
				if (app.idleFreeMode == 1){
					sec = sec - app.freeIdleSec;
				}
				taxometerToutoj =  (double) (sec/60.0) * app.idleRate;
				taxometerToutoj = app.roundTo(taxometerToutoj, 1);
				textSummProstoi.setText(String.valueOf(taxometerToutoj));
				textSummItogo.setText(String.valueOf(app.roundTo(app.calcFare(true,false)+ taxometerToutoj,1)));
			}else{
				taxometerToutoj =  (double) (sec/60.0) * app.idleRate;
				taxometerToutoj = app.roundTo(taxometerToutoj, 1);
				textSummProstoi.setText(String.valueOf(taxometerToutoj));
				textSummItogo.setText(String.valueOf(app.roundTo(app.calcFare(true,false)+ taxometerToutoj,1)));
			}
			textProstoi.setTextColor(Color.BLACK);
		} catch (Exception ex) {
			app.logError(ex);
		}
	}

	/**
	 * One ProgressDialog is reused across calls. Back still cancels it through the key listener,
	 * although setCancelable is false.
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
	 * Posted through the handler so the dialog and views are touched on the handler's thread,
	 * whatever thread calls this.
	 */
	public final void finishPhotoSend(final String s,final String message) {
		handler.post(new Runnable() {
			@Override
			public void run() {
				try {
					if (progressDialog != null)
						progressDialog.dismiss();
					String photo_sent = app.getResString(R.string.key_photo_sent);
					// The photo panel is hidden only when the message equals the photo-sent
					// resource text.
					if (message.equals(photo_sent)) {
						RelativeLayout rl_foto = (RelativeLayout) findViewById(R.id.RelativeLayoutFoto);
						rl_foto.setVisibility(View.GONE);
					}
					app.showResult(s, message, instance);

				} catch (Exception e) {
					TextBuilder.report(e, TextBuilder.of(" "), "toast");
				}
			}
		});
	}

	/**
	 * Yes closes the trip: it stops a running idle period first, so its cost is included. Then it
	 * stores the result in command_buffer and shows the total.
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
						if (app.taximeter.idleStart != 0) {
							int TIP_PROSTOA_FREE = app.getIntPref("prostoi_t_free");
							app.taximeter.stopIdle(true, TIP_PROSTOA_FREE);
						}
						// Mode 0 sends the full breakdown of distance, time and fare parts. Mode 1
						// sends only the status and the idle cost.
						if (app.taximeterMode == 0) {	

							String taxo_msg=String.valueOf(app.formatFare(app.calcFare(false, true)));
							String tmp_str_dizmacro = "01:" + xStatus + "=" + taxo_msg +
									";S_=" + Math.round(app.totalDistance)
									+ ";t_=" + Math.round(app.totalTimeMs / 1000.0)
									+ ";ps=" + Math.round(app.sumPs)
									+ ";pt=" + Math.round(app.sumPt)
									+ ";pp=" + Math.round(app.idleCost)
									+ ";p_sms=" + String.valueOf(app.smsCost)
									+ ";pn=" + Math.round(app.sumPn)
									+ ";r=" + Math .round(app.sumR)
									+ ";s_mg=" + Math.round(app.taximeter.cityFare)
									+ ";za_zonu=" + Math.round(app.zoneFare)
									+ ";id_order=" + app.getPref("id_order_tek")
									+ ";cena_s_uchetom_bespl=" + app
									.calcFare(true, true)
									+ ";time_t=" + app.taximeter.elapsedMs / 1000
									+ ";" + app.commandInfo.buildTail();

							app.setPref("command_buffer", tmp_str_dizmacro);
							String msg_lcd = "итого: "
									+ taxo_msg
									+ "#OK:next zakaz;sound:0#60000:next zakaz";

							app.setPref("taxometr_tochka",	"true");
							// The LCD text is split on "#" into the total line, the OK action and
							// the timed action.
							app.showLcdMessage(taxo_msg, msg_lcd.split("#"));
						}
						else if (app.taximeterMode == 1) {
							app.calcFare(false, true);
							String tmp_str_macro = "01:" + xStatus + ";pp="	+ Math.round(app.idleCost)
									+ ";" + app.commandInfo.tail;
							app.setPref("command_buffer", tmp_str_macro);
							// A fixedPrice of 0 means none was set, and the order price is shown
							// instead.
							double taxo_msg2 = app.fixedPrice == 0 ? app.orderPrice : app.fixedPrice;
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
	 * status is "id:value". An id other than empty or "-1" hands the dialog to an alarm timer.
	 * Otherwise the dialog is shown at once.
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
			// Without a ":" both parts are empty, which counts as no order id.
			final String sl_status_id = (sl_status.length > 1) ? sl_status[0] : "";
			final String sl_status_value = (sl_status.length > 1) ? sl_status[1] : "";
			if (!sl_status_id.equals("") && !sl_status_id.equals("-1")) {
				// A new notify thread is made only when none exists or the previous one has ended.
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
			// Photo requests come as "id_foto=<id>@<text>". The id is stored and the text after
			// "@" is shown.
			if (text.contains("id_foto=")) {		
				String[] sl1 = text.split("@");
				String id_foto = sl1[0].split("=")[1];
				app.setPref("id_foto", id_foto);
				text = sl1[1];
				RelativeLayout rl = (RelativeLayout) findViewById(R.id.RelativeLayoutFoto);
				rl.setVisibility(View.VISIBLE);
				app.service.setChannel("GPRS");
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
			// Width is 98% in landscape, else 96% on API 23+ and 90% below: 1080 px portrait on
			// API 23 gives 1036.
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
			// The pickup distance panel is shown only with two or more actions and exactly one
			// pickup marker in the text.
			if (actions.length >= 2) {
				if (slDistance.length == 2){
					addressLayout.setVisibility(View.VISIBLE);
					textView = (TextView) app.orderDialog.findViewById(R.id.distance);
					textView.setText(op_podachi + " " + slDistance[1].trim());
					// Font shrinks with the whole message length: under 150 chars 20sp, under 255
					// 17sp, under 500 12sp, else 8sp.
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
				// Matches the call-me text followed by "+" and digits, only in the part before the
				// pickup marker. The last match wins.
				final String re = user_tel + " (\\+[0-9]*)";
				final Pattern p = Pattern.compile(re);          
				// The call button forces the "not_top" config for the alarm timer.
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
			km[1] = app.findDialText(slDistance[0]);
			// When the dial text is found, the part after it becomes the dial button text and the
			// part before it stays in the body.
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
				showStyledText(msgText, textView);
			alertShown = false;
			buttons = new Button[actions.length];
			Button cb = null;
			for (int i = 0; i < actions.length; ++i) {
				// Each action is "label:action". status must hold a ":" here, else the index fails
				// and the catch ends the method.
				String[] s = actions[i].split(":");
				String n = s[0];
				String action = s[1];
				String action2 = status.split(":")[1].toString();

				Button bb = new Button(this);
				bb.setText(n);
				bb.setBackgroundResource(R.drawable.button_background);
				bb.setTextColor(Color.WHITE);
				bb.setHeight((int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 80, getResources().getDisplayMetrics()));
				// The button whose action equals the status value is handed to the alarm timer.
				if (action.equals(action2))
					cb=bb;
				RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);  
				int margin = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 2,  getResources().getDisplayMetrics());
				if (actions.length > 1){
					// Buttons share the width evenly, each less a 2 dp margin.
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
				
				// Buttons go into the dialog's own row only without displaylayout. Otherwise
				// buildButtonGrid places them.
				if (displaylayout.equals(""))	{
					LinearLayout mBtnLayout = (LinearLayout) app.orderDialog.findViewById(R.id.buttonLayout);
					mBtnLayout.addView(bb);

					mBtnLayout.invalidate();
				}
				app.orderDialog.setOnKeyListener(new OrderDialogKeyListener(this, sl_status_value,	status, actions));
			}

			buildButtonGrid(displaylayout, width, height);
			app.orderDialog.setCancelable(false);
			
			if (!sl_status_id.equals("") && !sl_status_id.equals("-1")) {
				final int num_order = Integer.parseInt(status.split(":")[0].toString());				
				// A running alarm means an order dialog is already pending, so this one is
				// dropped.
				if (app.alarmStarted)
					return;
				String alarmState = "myTimerAlarmStart="	+ String.valueOf(app.alarmStarted);
				app.stopAlarm();
				app.alarmStarted = true;
				app.alarmTimer = new OrderAlarmTimer(app, cb, num_order, title, timeout, config,
						text2, text);
			} else if (!sl_status_id.equals("-1")) {

				app.orderDialog.show();

				if (alertShown)
					app.playAlert();
			} else {
				if (app.alarmStarted)		    
					return;
				String alarmState = "myTimerAlarmStart="+ String.valueOf(app.alarmStarted);
				app.stopAlarm();
				app.alarmStarted = true;
				app.alarmTimer = new OrderAlarmTimer(app, cb, -1, title, timeout, config,
						text2, text);
			}

		} catch (Exception e) {
			app.logError(e);
		}
	}

	public void bunnonOnMapClick(View view) {
		// Navigation needs the service and does nothing without it.
		if (app.service != null){
			TextBuilder.of("gotoLat:").append(app.gotoLat).append("gotoLon:").append(app.gotoLon).toString();
			app.service.navigateTo(app.gotoLat,	app.gotoLon);
		}
	}

	public void buttonOnOrderSoundClick(View view) {
		try {
			String soundUrl = app.readPref("sound_url");
			// A stored "null" string counts as missing, like null or empty.
			if (soundUrl == null || soundUrl.equals("null") || soundUrl.equals("")) {
				String soundAlarm = app.getResString(R.string.audio_file_is_missing);
				Toast toast = Toast.makeText(getBaseContext(), soundAlarm, Toast.LENGTH_SHORT);
				toast.show();  

			} else {
				// The stored value is a host and path without scheme or extension, opened in an
				// external viewer.
				String s = "http://"+ soundUrl+".mp3";
				final Uri soundURI = Uri.parse(s);
				Intent intent = new Intent(Intent.ACTION_VIEW, soundURI);
				startActivity(intent);
			}		
		} catch (Exception e) {
			app.logError(e);
		}
	}

	public void buttonSetAdressOnClick(View view) {
		// The view must be registered before openContextMenu can show a menu for it.
		registerForContextMenu(view);
		openContextMenu(view);
	}

	public void buttonfotoOnClick(View view) {
		takePhoto(photoRequestCode);
	}

	public void openMap() {
		app.openOnMap(lastMessage, app.service);
	}

	/**
	 * Orientation is locked and cameraActive set before the camera starts. The target Uri is kept
	 * on app for the result handler.
	 */
	public void takePhoto(int requestCode) {
		try {
			app.cameraActive = true;
			lockOrientation();
			String image_name = createImageName("foto");
			Intent i = null;
			i = new Intent("android.media.action.IMAGE_CAPTURE");
			boolean f = checkStorageSpace();
			// The camera is launched only when the storage check passes, with the file placed in
			// the lastText directory.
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


}
