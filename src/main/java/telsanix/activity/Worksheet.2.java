package telsanix.activity;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.ProgressDialog;
import android.app.TimePickerDialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.hardware.GeomagneticField;
import android.location.LocationListener;
import android.net.Uri;
import android.os.Environment;
import android.os.Handler;
import android.os.StatFs;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TableLayout;
import android.widget.TextView;
import android.widget.Toast;
import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;
import org.json.JSONObject;
import org.osmdroid.views.MapView;

import phasedseekbar.PhasedSeekBar;
import unnamed.ef2;
import unnamed.hg2;
import unnamed.kh2;
import unnamed.lh2;
import unnamed.tc2;
import unnamed.yg2;

import telsanix.driver.OsmandApplication;
import telsanix.mycityd.R;

public class Worksheet extends Activity implements DatePickerDialog.OnDateSetListener, TimePickerDialog.OnTimeSetListener, LocationListener, kh2 {
	
	public static Worksheet instance;
	public Button[] buttons;
	public MapView mapView;
	public RelativeLayout mapLayout;
	public RelativeLayout panelLayout;
	public LinearLayout callLayout;
	public yg2 carMarker,clientMarker;
	public boolean orentEnabled;
	public TextView timeView,statusView;
	public boolean active=false,cancelled=false;
	public Timer clockTimer,driveTimer;
	public int counter=0;
	public TimerTask clockTask,refreshTask;
	public boolean alertShown=false;
	public Button extraButton;
	public PhasedSeekBar seekBar;
	public String inputMode,lastMessage="";
	public TextView logView;
	public Timer mapTimer;
	public TimerTask lastRefreshTask;
	public TimePickerDialog timePicker;
  public Button actionButton2, actionButton;
  public ProgressDialog progressDialog;
  public OsmandApplication app;
  public String lastText = "";
  public String currentText = "";
  public Handler handler = new Handler();
  public float currentSpeed;
  public float latitude=0;
  public float longitude=0;
  public float altitude=0;
  public long fixTime=0;
  public int headingOffset=0;
  public Float heading=0f;

	/**
	 * With exactly one marker, the controller gets 15.0 and that marker's point. With no markers
	 * it gets only 15.0.
	 */
	public final void  zoomToFitOrders () {
		tc2 ctrl = null;
		try {
			if(mapView==null) return;
			String zoom = "start setZoomSpan:" + mapView.getZoomLevelDouble();
			ArrayList markers = new ArrayList();
			if (clientMarker != null)markers.add(clientMarker);
			if (carMarker != null)markers.add (carMarker);
			if (markers.size () == 1) {
				String z = "size=1 setZoomSpan:" + mapView.getZoomLevelDouble();
				ctrl = mapView.getController ();
				((hg2) ctrl).a (15.0);
				ctrl = mapView.getController ();
				ef2 p2 = ((yg2) markers.get (0)).n ();
				((hg2) ctrl).b (p2);
				return;
			} else if (markers.size () == 0) {
				String z = "size==0 setZoomSpan:" + mapView.getZoomLevelDouble();
				ctrl = mapView.getController ();
				((hg2) ctrl).a (15.0);
				return;
			}
			double maxGeofenceLat = Double.MIN_VALUE;
			double maxGeofenceLon = Double.MIN_VALUE;
			double minGeofenceLat = Double.MAX_VALUE;
			double minGeofenceLon = Double.MAX_VALUE;
			for (int i = 0; i < markers.size (); i++) {
				ef2 p = ((yg2) markers.get (i)).n ();
				double lat = p.e ();
				double lon = p.f ();
				maxGeofenceLat = Math.max (lat, maxGeofenceLat);
				maxGeofenceLon = Math.max (lon, maxGeofenceLon);
				minGeofenceLat = Math.min (lat, minGeofenceLat);
				minGeofenceLon = Math.min (lon, minGeofenceLon);
			}
			double dlat = Math.abs (maxGeofenceLat - minGeofenceLat);
			double dlon = Math.abs (maxGeofenceLon - minGeofenceLon);
			// If the markers share a latitude or a longitude, the span is zero on that axis. In
			// that case the view steps one level below the current zoom and centers on the
			// midpoint. Example: (55.0, 37.0) and (55.0, 37.2) give dlat 0 and center (55.0,
			// 37.1).
			if (dlon == 0 || dlat == 0) {
				ctrl = mapView.getController ();
				((hg2) ctrl).a (mapView.getZoomLevelDouble() - 1.0);
				ctrl = mapView.getController ();
				((hg2) ctrl).a (new ef2 ((maxGeofenceLat + minGeofenceLat)
						/ 2, (maxGeofenceLon + minGeofenceLon) / 2));
			} else {
				ctrl = mapView.getController ();
				((hg2) ctrl).a (dlat, dlon);
				ctrl = mapView.getController ();
				((hg2) ctrl).a (dlat, dlon);
				ctrl = mapView.getController ();
				((hg2) ctrl).a (new ef2 ((maxGeofenceLat + minGeofenceLat)
						/ 2, (maxGeofenceLon + minGeofenceLon) / 2));
				// The result is one level below the zoom reached after spanning, never above 18.
				// Example: 19.4 becomes 18.4, which is capped to 18.
				double zoom_ = mapView.getZoomLevelDouble() - 1;
				if (zoom_ > 18) {
					zoom_ = 18;
				}
				ctrl = mapView.getController ();
				((hg2) ctrl).a (zoom_);
			}
			mapView.postInvalidate ();
      System.currentTimeMillis();
			String	zoom_ = "end setZoomSpan:" + mapView.getZoomLevelDouble();
		}catch(Exception e) {
      app.logError (e);
		}
	}
  /**
   * Returns true only when more than 10 MiB is free. Otherwise it posts an alert with the
   * shortfall and returns false. When the state is not mounted read-write, the DCIM public
   * directory is measured instead. lastText is left holding the measured path.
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
      // Both values are widened to long before multiplying. 4096-byte blocks times 1,000,000
      // blocks is 4,096,000,000, which is past the int limit.
      long Free = ((long) statf.getBlockSize () * (long) statf.getAvailableBlocks ());
      long needSize = 10 * 1024 * 1024;//10 mb
      if (Free > needSize) {
        Result = true;
      } else {
        // The shortfall is rounded down to whole MiB. 10,485,760 - 9,000,000 = 1,485,760 bytes is
        // shown as 1, and a shortfall under 1 MiB is shown as 0.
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
    Intent intent = new Intent (this, AdressActivity.class);
    intent.putExtra ("hu", "driver");
    startActivity (intent);
  }

  /**
   * startTaximeter runs off the UI thread. It is refused with an alert while an order is active.
   */
  public void startCalculation () {
    if (!app.orderActive) {
      new Thread () {
        @Override
        public void run () {
          app.startTaximeter ();
        }
      }.start ();
      app.writeLog ("нажал кнопку меню на вкладке таксометра Старт расчёт");
    } else {
      String title = app.getResString (R.string.attention);
      String message = app.getResString (R.string.first_stop_the_order);
      app.showAlert (title, message, this);
    }
  }

  /**
   * Heading is applied only while speed is under 0.01. Magnetic declination at the last fix is
   * added first. The map direction is 360 - heading - headingOffset, wrapped into 0..360 and
   * floored to 5 degrees. Example: heading 37 with offset 0 gives 323, which becomes 320.
   */
  @Override
  public void  a(float Heading, lh2 source){
    if (currentSpeed < 0.01){
      GeomagneticField
        f = new GeomagneticField (latitude, longitude, altitude, fixTime);
      heading = f.getDeclination () + Heading;
      synchronized (heading) {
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
        if (orentEnabled) {
          mapView.setMapOrientation (direction);
        }
      }
    }
  }

  public  void  handleStatus(int status){
    app.handleStatus (status);
  }
	public void startDriverTimer (final long startTime)
	{
		try {
      // Previous timers and tasks are cancelled before new ones start, so only one ticker runs.
      // clockTimer is also replaced, which stops the waiting countdown. A cancelled Timer cannot
      // be rescheduled, so fresh Timer objects are created here.
      stopDriverTimers2 ();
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
            // Elapsed time is shown as mm:ss, and minutes do not wrap at 60. Example: 754,000 ms
            // gives 754 s, which is 12 min 34 s, shown as "12:34".
            int deltatime = (int) (System.currentTimeMillis () - startTime);
            final int seconds = deltatime / 1000;          // elapsed seconds
            final int minutes = deltatime / 1000 / 60;    // elapsed minutes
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
            if (app.orderId.length () > 0) {
              handler.post (new Runnable () {
									@Override
									public void run () {
										try {
											// Order id and state are read again on the UI thread
											// because they may change between the tick and the
											// post. -65536 is opaque red, used after more than 15
											// minutes.
											if (app.orderId.length () > 0 &&
												app.orderState == 2) {
												timeView.setText (
													text);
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
            // Runs every second whether or not an order id is set.
            app.onTimerTick ();
          } catch (Exception e) {
            app.logError (e);
          }
        }
      };
      driveTimer.schedule (refreshTask , 0, 1000);
    } catch (Exception e) {
      app.logError (e);
		}
	}

  public void startPreOrderTimer (final long startTime, final int timeLimit)
	{
		try {
			initViews ();
			updateLayoutVisibility ();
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
            // Counts down from timeLimit in ms. Example: timeLimit 600,000 and 90,500 ms elapsed
            // give seconds 90 and minutes 1, so 10 - 1 - 1 = 8 and 60 - 30 = 30, shown as "08:30".
            int minutes_s = timeLimit / 60000 - 1 - minutes;
            int seconds_s = 60 - (seconds - minutes * 60);
            final int remaining = minutes_s;
            minutes_s=Math.abs (minutes_s);
            String minutes_s_;
            String seconds_s_;
            // Once the limit has passed, the display switches to counting the overrun upward.
            // Example: timeLimit 600,000, 725,000 ms elapsed gives minutes 12, remaining 10 - 1 -
            // 12 = -3, shown as 3 - 1 = 2 and 725 - 720 = 5, so "02:05", which is 125 s over.
            if (remaining>=0) {
              minutes_s_ = String.valueOf (minutes_s);
              seconds_s_ = String.valueOf (seconds_s);
            }else {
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
            // The view is updated only while the waiting timer is enabled, an order is active, the
            // connection is up and an order id exists.
            if (app.waitingTimerEnabled && app.orderActive && app.isConnected () &&
              app.orderId.length () > 0) {
              handler.post (new Runnable () {
                @Override
                public void run () {
                  try {
										if (app.orderActive
											&& !app.orderId.equals ("")) {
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
   * Refusal answers return without dismissing the dialog. Otherwise, when a status matched or
   * exactly three answers were offered, the map opens and a "02:" command is sent. The sender
   * thread is then cleared and woken, and the dialog is dismissed. With three answers,
   * close_dialog is sent instead of the status.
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
        if(app.senderThread!=null){
          // notify needs the monitor held, and it throws IllegalMonitorStateException without it.
          // pendingData is emptied before the thread is woken.
          synchronized (app.senderThread){
            app.senderThread.pendingData="";
            app.senderThread.interrupt ();
            app.senderThread.notify ();
          }
        }
        dialog.dismiss ();
      }
    }catch(Exception e){
      app.logError (e);}
  }

  /**
   * Orientation is "RxC", as in "4x3". In portrait, part 0 gives rows and part 1 gives columns. In
   * landscape the columns double and the rows halve with integer division, so "5x2" gives 2 rows
   * of 4. Buttons beyond rows times columns are not placed. A spec without "x" does nothing.
   */
  public final void buildButtonGrid(String Orientation, int width, int height){
    try{
      if(Orientation.contains("x")) {
        LinearLayout b = (LinearLayout) app.mainScreen.findViewById (telsanix.mycityd.R.id.buttonLayout);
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
          Y_ = Integer.parseInt (lparams[0]) / 2;
        }
        for (int i = 0; i < Y_; i++) {                //rows
          LinearLayout layout = new LinearLayout (this);
          layout.setOrientation (LinearLayout.HORIZONTAL);
          layout.setLayoutParams (new RelativeLayout.LayoutParams (LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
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
	 * Comma-separated numbers go to a chooser after the call word is removed. A single number is
	 * dialled directly only when CALL_PHONE is granted, and the dispatcher is notified first if
	 * connected. Without the permission nothing happens.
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
		if(app.checkPermission (activity,"android.permission.CALL_PHONE")) {
			if(app.isConnected())
				app.sendCommand ("05:ring_to_disp");
			message = message.replace (callWord, "");
			message = message.trim ();
			Intent intent = new Intent (Intent.ACTION_CALL);
			intent.setData (Uri.parse ("tel:" + message));
			startActivity (intent);
		}
	}
  public void cancelMapTimers () {
    if (lastRefreshTask != null){
      lastRefreshTask.cancel ();
    }
    if(mapTimer!=null){
      mapTimer.cancel ();
    }
  }
	public void stopDriverTimers () {
    try {
      // Storing "0" as the start time goes with cancelling the ticker.
      app.putPreference ("timeStartDriver", "0");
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

  public void stopShiftTimers () {
    try {
      // Storing "0" as the start time goes with cancelling the countdown.
      app.putPreference ("timeStartShift", "0");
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

  public void lockOrientation () {
    try{
      int currentOrientation = getResources().getConfiguration().orientation;
      app.currentActivity.setRequestedOrientation (currentOrientation);
    }catch (Exception e){
      app.logError (e);
    }
  }

  /**
   * If the message contains "prinyat" and the saved beru_na_gorb JSON has the same id_order as the
   * text after the first "=", its timestart is returned. Otherwise timeStart is returned. The
   * setting is cleared whenever "prinyat" is seen, even when the ids differ or parsing fails.
   */
  public long getAcceptedTime (String message, long timeStart) {
    long timeStart_ = timeStart;
    try {
      String beru_na_gorb = "";
      beru_na_gorb = app.getSetting("beru_na_gorb");
      if (message.contains ("prinyat") && !beru_na_gorb.equals("")) {
        try {
          String id_order = message.split ("=")[1];
          JSONObject json = new JSONObject (beru_na_gorb);
          if (json.getString ("id_order").equals (id_order)) {
            timeStart = json.getLong ("timestart");
            timeStart_ = timeStart;
          }
        } catch (Exception e) {
          app.logError (e);
        }
        app.putSetting("beru_na_gorb", "");
      }
    } catch (Exception e) {
      app.logError (e);
    }
    return timeStart_;
  }

  /**
   * Each answer must look like "prefix:status". An answer without ":" throws, and the status
   * matched so far is returned. A later match overrides an earlier one. A message that does not
   * split into exactly two parts leaves status empty.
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
	public void addCarMarker (final double lat, final double lon) {
		try {
			if(mapView==null) return;
			ef2 point = new ef2 (lat, lon);
			// Each call builds a new marker and replaces the field.
			carMarker = new yg2 (mapView);
			carMarker.a (getResources ().getDrawable (R.drawable.car));
			carMarker.a (point);
			carMarker.a ("I'am");
			carMarker.a (0.5f, 1.0f);
		} catch (Exception e) {
      app.logError (e);
		}
	}
  public void resetOrder () {
    dismissAlertDialog ();
    app.resetOrder ();
    app.updateOrderState ();
    // orderPending is cleared only after the app reset and the state update.
    app.orderPending=false;
  }
}
