/*
 * Shows an incoming order offer full screen: the order text, price, distance, a map with pickup
 * and car markers, and two buttons that each send a server command carried in the intent. onCreate
 * reads the intent extras and builds the views and the map through styleViews, applyMapType and
 * updateOverlays, then calls startTimers. startTimers runs onTimerTick once a second to count down
 * on the second button and play the order sound, and zooms the map to the markers after two
 * seconds. The countdown running out, a button press through sendOrderAction, or onDestroy all
 * reach stopTimers, which cancels the countdown and finishes the activity. While the activity is
 * paused, each tick relaunches it with the seconds left so the offer returns to the front.
 */
package telsanix.activity;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Menu;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import ru.yandex.yandexmapkit.MapController;
import ru.yandex.yandexmapkit.MapView;
import ru.yandex.yandexmapkit.OverlayManager;
import ru.yandex.yandexmapkit.map.MapLayer;
import ru.yandex.yandexmapkit.overlay.Overlay;
import ru.yandex.yandexmapkit.overlay.OverlayItem;
import ru.yandex.yandexmapkit.utils.GeoPoint;

import telsanix.driver.OsmandApplication;
import telsanix.mycityd.R;

public class ViewOrderActivity extends Activity {

	/**
	 * Runs the one-second countdown task; startTimers replaces it and stopTimers cancels it, so a
	 * cancelled Timer is never scheduled again.
	 */
	public Timer timer;
	public OsmandApplication app;
	
	public MapView mapView;
	public MapController mapController;
	public OverlayManager overlayManager;
	public String mapType;

	/**
	 * passItem marks the pickup at gotoLat/gotoLon; carItem marks the last known device location
	 * and stays null when none is known.
	 */
	public OverlayItem passItem, carItem;
	public Overlay overlay;
	/**
	 * Pickup coordinates parsed from the "gotoLat"/"gotoLon" extras; when those are empty they
	 * stay 0 and the pickup marker is still placed at 0,0.
	 */
	public double gotoLat = 0;
	public double gotoLon = 0;
	
    public TimerTask timerTask;
    /**
     * Seconds the offer stays open; onTimerTick subtracts tickCount, the number of positive ticks
     * so far, to get the seconds left.
     */
    public int remainingTime;
    public int tickCount = 0;

	public Button beruButton, neBeruButton;
    /**
     * Set to the most recently created instance in onCreate and used as the context of the
     * connection-lost alert; nothing here clears it.
     */
    static public ViewOrderActivity	instance;
	/**
	 * Second button label without the countdown suffix, kept so each tick can rebuild "label (N)".
	 */
	public String neBeruText="";
	final Handler	handler = new Handler();

    public ArrayList<OverlayItem> overlayItems =  new ArrayList<OverlayItem>();

	/**
	 * playSoundCount is how many times the order sound should play, soundsPlayed how many have
	 * played, and soundCycle counts ticks since the last play.
	 */
	public int playSoundCount=0;
	public int soundsPlayed=0;
	public int soundCycle=0;

	public boolean searchExpanded = true;
	/**
	 * True between onPause and onResume; while it is set, every tick relaunches this activity.
	 */
	public boolean inBackground = false;
	
	@Override
    public void onCreate(Bundle icicle) {
        super.onCreate(icicle);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.view_order_activity);

		app = (OsmandApplication) getApplication();
		instance = ViewOrderActivity.this;
		timer = new Timer();

		try {

	        String text = getIntent().getStringExtra("text");
	        String textbutton1 = getIntent().getStringExtra("textbutton1");
	        String textbutton2 = getIntent().getStringExtra("textbutton2");
	        String cena = getIntent().getStringExtra("cena");
	        String distance = getIntent().getStringExtra("distance");
	        playSoundCount = getIntent().getIntExtra("countPlaySound", 0);
	        // The phone is the last run of '+' followed by digits in the order text; "SOS +7123
	        // call +7999" gives "+7999". With no match it stays empty and the call panel is not
	        // shown.
	        Pattern pattern = Pattern.compile("\\+[0-9]+");
	        Matcher matcher = pattern.matcher(text);  
	        String phone = "";
	        while(matcher.find())
	        	phone = matcher.group();

	        String sTime = getIntent().getStringExtra("time");
	        String commandTime = getIntent().getStringExtra("commandTime");
	        // commandTime is present when onTimerTick relaunches the activity and already holds
	        // seconds left; otherwise the first ':'-separated field of "time" is milliseconds, so
	        // "30000:x" gives 30 seconds.
	        if(commandTime!=null && !commandTime.equals(""))
	        	remainingTime = Integer.parseInt(commandTime);
	        else{
				remainingTime = Integer.parseInt(sTime.split(":")[0].toString());

				remainingTime/=1000;
	        }
	        
	    	DisplayMetrics metrics = new DisplayMetrics();
	    	getWindowManager().getDefaultDisplay().getMetrics(metrics);
			int screenWidth = metrics.widthPixels;
			int screenHeight = metrics.heightPixels;
			//Лейбл с распол.Тексто заказа
			TextView tochkaView = (TextView) findViewById(R.id.tochka1);
			//Лейбл с распол.Текстом цены заказа
			TextView priceView = (TextView) findViewById(R.id.price);	    	

			String cenaStr="";
	        cenaStr = cena;
	        priceView.setText(cenaStr);		// price
	        priceView.setTextColor(Color.WHITE);
	        
	        //Распол.предв.расстояние до обьекта и время подачи до заказа
	        String prTextSpl = app.formatOrderText(text);
	        String podacha = app.getResString(R.string.podacha);
			String[] prTextArr = prTextSpl.split(podacha);
	    	TextView distView = (TextView) findViewById(R.id.distance);
	    	distView.setTextColor(Color.WHITE);
			String prText = "";
	    	if(prTextArr.length==2){
	    		distView.setText(podacha+ " "+ prTextArr[1].trim());
	    		prText = prTextArr[0].trim();
	    		fitTextSize(prText, tochkaView);
	    	}
	    	else{
	    		if(!distance.equals(""))
	    			distView.setText(distance);            	
	    		prText = prTextSpl.trim();
	    		fitTextSize(prText, tochkaView);
	    	}        		
	    	tochkaView.setText(prText);
	    	
			// An SOS order carrying a phone swaps the price panel for a call panel whose button
			// dials the extracted number through ACTION_CALL.
			if(text.contains("SOS") && phone.length()>0){	//b исчо если есть телефон
	        	LinearLayout LinearLayoutCall =  (LinearLayout) findViewById(R.id.LinearLayoutCall);         		
	        	LinearLayoutCall.setVisibility(View.VISIBLE);
	        	LinearLayout LinearLayoutPrice =  (LinearLayout) findViewById(R.id.LinearLayoutPrice);         		
	        	LinearLayoutPrice.setVisibility(View.GONE);        		
	        	
	        	// Configure the call button.
				final String phoneNumber = phone;
				Button dialogButtonCall = (Button) findViewById(R.id.dialogButtonCall);
				dialogButtonCall.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						try {
							Intent intent = new Intent(Intent.ACTION_CALL);
							intent.setData(Uri.parse("tel:" + phoneNumber));
							startActivity(intent);
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
				});        		
			}

			// Configure the Button 1.
			beruButton = (Button) findViewById(R.id.buttonBeru);
			neBeruButton = (Button) findViewById(R.id.buttonNeBeru);

			// Each button extra has the form "label:command" and only the first two fields are
			// used, so "Take:prinyat" gives the label "Take" and the command "prinyat".
			final String[] arrTextbutton1 =  textbutton1.split(":");	//регулярка для разбивки надписи по разделiтелю :
			final String beruCommand =  arrTextbutton1[0];				//надпись кнопки
			final String beruArg =  arrTextbutton1[1];					//команда для сервера

			final String[] arrTextbutton2 =  textbutton2.split(":");	//регулярка для разбивки надписи по разделiтелю :
			neBeruText =  arrTextbutton2[0];							//надпись кнопки
			final String neBeruArg =  arrTextbutton2[1];				//команда для сервера
			beruButton.setText(beruCommand);
			neBeruButton.setText(neBeruText);

	        Resources r = getResources();
			// Each button gets a 60sp height and half the screen width minus a 10sp margin; on a
			// 1080px-wide screen with a scale of 3 the margin is 30px, so each button is 510px
			// wide.
			int margin = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP,10,r.getDisplayMetrics());

			int heightBar = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP,60,r.getDisplayMetrics());
			beruButton.setHeight(heightBar);
			neBeruButton.setHeight(heightBar);

			beruButton.setWidth(screenWidth/2-margin);
			neBeruButton.setWidth(screenWidth/2-margin);

			beruButton.setOnClickListener(new View.OnClickListener() {
		 		@Override
				public void onClick(View v) {
						sendOrderAction(beruCommand, beruArg);
		 		}
			});
	   		neBeruButton.setOnClickListener(new View.OnClickListener() {
		 		@Override
				public void onClick(View v) {
	 				sendOrderAction(neBeruText, neBeruArg);
		 		}
			});
	   		
	         // Find the MapView
			mapView = (MapView)findViewById(R.id.map);
			mapView.showBuiltInScreenButtons(true);
	   		mapController = mapView.getMapController();
			overlayManager = mapController.getOverlayManager();
			mapController.setZoomCurrent(15f);
			
	    	Location location = app.getLastLocation();

			String gotoLatStr = getIntent().getStringExtra("gotoLat");
			String gotoLonStr =  getIntent().getStringExtra("gotoLon");

			// With pickup extras the map centres on the pickup, otherwise on the last known
			// location if there is one; gotoLon is parsed only when gotoLat is non-empty.
			if(!gotoLatStr.equals("")){
				gotoLat = Double.valueOf( gotoLatStr );
				gotoLon = Double.valueOf( gotoLonStr );
				mapController.setPositionNoAnimationTo(new GeoPoint(gotoLat, gotoLon));
			}
			else{
				if(location!=null)
					mapController.setPositionNoAnimationTo(new GeoPoint((double)location.getLatitude(), (double)location.getLongitude()));
			}
			
			mapView.getMapController().showJamsButton(false);
	   		mapView.getMapController().showScaleView(false);
			
			// These steps use mapController and overlayManager, so they must follow the map setup;
			// startTimers comes last so that its delayed zoom finds the overlay already built.
			styleViews();
			applyMapType();

	        updateOverlays();

	        this.inBackground = false;
	        
	        startTimers();
    	}
		catch (Exception e) {
		   e.printStackTrace();
		}
	}
	
 	/**
 	 * Text size comes from the order-dialog font preference, defaulting to "20", and is reduced by
 	 * 2 for 150–254 characters, by 4 for 255–499 and by 6 from 500 on; 300 characters with the
 	 * default gives 16sp. The preference must hold an integer string or Integer.valueOf throws.
 	 */
 	public void fitTextSize(String prText, TextView tochkaView){
 	// Уменьшает шрифт для длинного текста заказа
 		
		String textSize= "20";

		SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences( ViewOrderActivity.this );
		textSize = sharedPreferences.getString(getString(R.string.pref_fontOrderDialog), textSize);
		int fontSize = Integer.valueOf(textSize);
		
		if (prText.length()>=150){
			if (prText.length()<255){
				fontSize=fontSize-2;
			}
			else if (prText.length()<500){
				fontSize=fontSize-4;
			}
			else {
				fontSize=fontSize-6;
			}
		}
		tochkaView.setTextSize(TypedValue.COMPLEX_UNIT_SP, fontSize);	
	}

 	/**
 	 * stopTimers runs first so no later tick can relaunch the offer after the driver's choice; it
 	 * also calls finish, so the remaining steps run while the activity is already closing.
 	 */
 	public void sendOrderAction(String buttonText, String command){
// Посылает команду на сервак при нажатии кнопки

 		try{
			this.inBackground = false;
			stopTimers();

			String message = app.getResString(R.string.pressed_button);
			app.logAction(message, buttonText);	// Запись в лог

	        	if (app.isConnected())	// Если соединение с сокетом не умерло жив он
	        	{
	        		// Commands starting with "get&" go with the "05:" prefix after every '&' is
	        		// turned into ';', so "get&abc&1" is sent as "05:get;abc;1"; all other
	        		// commands get "02:".
	        		if(command.startsWith("get&")){
	        			
	        			command = command.replace("&", ";");
	        			app.sendCommand("05:" + command);
	        			finish();	// закрываемся
		        	    	// The accepted-orders screen is closed too, in case this window was
		        	    	// opened on top of it.
		        	    	if(OrdersSquareActivity2.instance!=null)	// закрываем, если так вышло, что сия вьюха если сидит поверх окна принятых
		        	    		OrdersSquareActivity2.instance.finish();
		        	    	
	        		}
	        		else if(command.equals("navigate")){
	        			// Navigation opens only when the main activity exists, but the command is
	        			// sent either way.
	        			if(app.mainActivity!=null)
	        				app.mainActivity.openNavigation(app.pointY, app.pointX);
	    		    	app.sendCommand("02:" + command);// и задаем значение		
	        		}
	        		else 
		        	    app.sendCommand("02:" + command);// и задаем значение
	        	}
	        	else {
	        	    // When disconnected nothing is sent and an alert is shown, yet the driver
	        	    // timer and reminder-thread steps below still run.
	        	    String errorText = app.getResString(R.string.error);
	        	    String messageText = 
	        	    	app.getResString(R.string.last_action_failed_the_connection_to_the_server_is_lost);

	 				app.showAlert(errorText, messageText, instance);
	        	}
		    	// Commands containing "prinyat", "beru predv" or "dau=" count as an accepted
		    	// order: workScreen derives a start time from the command and the current time,
		    	// starts the driver timer, and the value is stored as the "timeStartDriver"
		    	// preference.
		    	if(command.contains("prinyat") || command.contains("beru predv") || command.contains("dau=")){
					
					/* После нажатия Беру нужно ещё и время начать поьчитывать */
					long currentTime = System.currentTimeMillis();
					
					long time = app.workScreen.getAcceptedTime(command, currentTime);
					app.workScreen.startDriverTimer(time);
					
					app.setPref("timeStartDriver", String.valueOf(time));

		    	}
		
			}catch (Exception e) {
 		   e.printStackTrace();
			}
 		
	    	// This sits outside the try so it runs even if sending failed; the thread's command is
	    	// cleared and the thread interrupted and notified while holding its monitor, which
	    	// notify requires.
	    	if(app.notifyThread!=null){	//после чего убиваем наш тред
	 	    	synchronized (app.notifyThread) {
	 	    		app.notifyThread.command = "";	    	
	 		    	app.notifyThread.interrupt();		//убиваем поток ожидания Напоминалки
	 	    		app.notifyThread.notify();
	 	    	}
	    	}
	    	
	    	// Reset whatever the outcome of the send.
	    	app.waitingForAnswer = false;
	    	
	    	finish();
		}

	/**
	 * Toggles the info panel between shown with an up arrow and hidden with a down arrow;
	 * searchExpanded starts true, so the first tap hides it.
	 */
	public void arrowOnClick(View view){
		ImageView arrowView = (ImageView) findViewById(R.id.imageViewArrow);
		LinearLayout searchLayout = (LinearLayout) findViewById(R.id.searchLayout);
		
		if(searchExpanded){
			arrowView.setImageResource(R.drawable.arrow_down2);
			searchLayout.setVisibility(View.GONE);
			searchExpanded = false;

		}
		else{
			arrowView.setImageResource(R.drawable.arrow_up2);
			searchExpanded = true;
			searchLayout.setVisibility(View.VISIBLE);

		}			
	}
	
	/**
	 * Picks the map layer by comparing the "maptype" setting with the localized satellite and
	 * people names; any other value is replaced by the localized scheme name, saved back, and the
	 * "map" layer is used.
	 */
	public void applyMapType(){
		
		mapType = app.getSetting("maptype");
		final String satellite = app.getResString(R.string.satellite);
		final String people = app.getResString(R.string.people);
		
		MapLayer mapLayer;
		
		if (mapType.equals(satellite)) {
			mapLayer = mapController.getMapLayerByLayerRequestName("sat");
		} else if (mapType.equals(people)) {
			mapLayer = mapController.getMapLayerByLayerRequestName("pmap");
		} else {// Значение по умолчанию mapType не существует
			mapType = app.getResString(R.string.scheme);
			app.setPref("maptype", mapType);
			mapLayer = mapController.getMapLayerByLayerRequestName("map");
		}
		mapController.setCurrentMapLayer(mapLayer);
	}
	
	/**
	 * Rebuilds overlayItems with the pickup marker plus the car marker when a location is known,
	 * and puts them in a fresh Overlay registered with the overlay manager. The pickup icon offset
	 * scales with density, so density 2 gives offsets of -14 and 40 px.
	 */
	public void updateOverlays(){

		try{

			float density = getResources().getDisplayMetrics().density;
			
			overlayItems.clear();
	        
	        GeoPoint geoPoint = new GeoPoint(gotoLat, gotoLon);
	        Drawable drawable = getResources().getDrawable(R.drawable.pass);
	        passItem = new OverlayItem(geoPoint, drawable);
	        passItem.setOffsetX((int)(-7*density));
	        passItem.setOffsetY((int)(20*density));
	        overlayItems.add(passItem);
	        

	        {
                Location location = app.getLastLocation();
                if(location!=null){
                    GeoPoint geoPoint2 = new GeoPoint((double)location.getLatitude(), (double)location.getLongitude());
                    Drawable drawable2 = getResources().getDrawable(R.drawable.car);
                    carItem = new OverlayItem(geoPoint2, drawable2);

                    overlayItems.add(carItem);
                }
	        }

	        overlay = new Overlay(mapController);
	        for(int i=0; i<overlayItems.size(); i++){
		        overlay.addOverlayItem(overlayItems.get(i));
		        overlayManager.addOverlay(overlay);
	        }

		}
		catch (Exception e) {
		   e.printStackTrace();
		}

	}

	 /**
	  * Re-applied after every map layer change from the options menu.
	  */
	 public void styleViews(){
		 
		TextView tochkaView = (TextView) findViewById(R.id.tochka1);

		LinearLayout searchLayout = (LinearLayout) findViewById(R.id.searchLayout);
		tochkaView.setTextColor(Color.WHITE);

		searchLayout.setBackgroundColor(Color.parseColor("#" + "99" + "000000"));

	}
	 
	/**
	 * The Timer itself is cancelled, so startTimers must create a new one before scheduling again;
	 * the tick and sound counters are reset before the activity finishes.
	 */
	public void stopTimers(){
// Если таймерочки сработали, то останавливаем их
		if(timerTask!=null){
			timerTask.cancel();// Отсчет времени
			timer.cancel();
		}
		// Секудные таймочики таймера
		tickCount=0;
		soundsPlayed = 0;
		playSoundCount = 0;
		soundCycle = 0;
		// Закрываем данную активити
		this.finish();
	}
	
	// Каждую секунду
    public void onTimerTick(){

    	int commandTimeDelta = remainingTime - tickCount;
        if(commandTimeDelta>0){

        	// While paused, each tick posts to the main handler a relaunch of this activity with
        	// REORDER_TO_FRONT and the same extras, but with commandTime set to the seconds left
        	// and countPlaySound set to the plays still due (at least 1). A newly created instance
        	// therefore resumes the countdown where it stood.
        	if(this.inBackground){
                try {
			    	app.mainHandler.post(new Runnable() {
	            		public void run() {
	            				try{
	
	            					int countPlaySound = playSoundCount - soundsPlayed;
	        			            String text = getIntent().getStringExtra("text");

	        			            String textbutton1 = getIntent().getStringExtra("textbutton1");
	        			            String textbutton2 = getIntent().getStringExtra("textbutton2");
	        			            String cena = getIntent().getStringExtra("cena");
	        			            String distance = getIntent().getStringExtra("distance");
	        			            
	        			            String sTime = getIntent().getStringExtra("time");								        	        
	        			            
	   			            		Intent dialogIntent = new Intent(app, ViewOrderActivity.class);
			    		            dialogIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
		        		            dialogIntent.putExtra("commandTime", String.valueOf(commandTimeDelta));
		        		            
		        		            dialogIntent.putExtra("text", text);//Текст заказа
		        		            dialogIntent.putExtra("textbutton1", textbutton1);//Кнопочка Беру
		        		            dialogIntent.putExtra("textbutton2", textbutton2);//Кнопочка НеБеру
		        		            dialogIntent.putExtra("time", sTime);//тайм аут в мс
		        		            dialogIntent.putExtra("cena", cena);//стоимость
 		        		            dialogIntent.putExtra("distance", distance);//дистанция

 		        		            if(countPlaySound>0)
		        			            dialogIntent.putExtra("countPlaySound", countPlaySound);//сколько раз проиграть звук
		        		            else
		        			            dialogIntent.putExtra("countPlaySound", 1);//сколько раз проиграть звук

		        		            dialogIntent.putExtra("gotoLat", getIntent().getStringExtra("gotoLat"));
		        		            dialogIntent.putExtra("gotoLon", getIntent().getStringExtra("gotoLon"));

			    					app.startActivity(dialogIntent);

	            				}
	            				catch (Exception e) {
	            					app.logError(e);
	            				}
								}
	            	});
                }
                catch(Exception e){
                	app.logError(e);
                }
				
        		}
        		
        	// The label is changed through the main activity's handler because views must be
        	// touched on the UI thread; with no main activity the label is not refreshed.
        	if(app.mainActivity!=null){
				app.mainActivity._handler.post(new Runnable() {
					public void run() {
				
					    neBeruButton.setText(
					    		neBeruText + " ("+String.valueOf(commandTimeDelta)+")");		    	    	
				}
				});
        	}
        	tickCount++;

        	// Работаем со звуком
      	if(soundsPlayed<playSoundCount){	// Если звук еще не проигран до конца проверяем
			if(soundCycle>4 || soundCycle==0){	//soundCycle==0 озвучить только в начале
					      	    		
				soundsPlayed++;

				app.playSound(app.getOrderSound());

				soundCycle=1;
			}
      	}

    	soundCycle++;
	    }
        else{
        	// A delta of zero or less ends the offer, except exactly -1, which leaves the timers
        	// running.
        	if(commandTimeDelta!=-1)
            	stopTimers();
        }
        }
    /**
     * Both timers run their tasks on background threads. The zoom Timer is local, so stopTimers
     * does not cancel it.
     */
    public final void startTimers(){

	app.orderWindowOpen=true;

		app.log("startViewOrderActivity schedule");	
			timer = new Timer();

	        timerTask = new TimerTask() {
	          @Override
	          public void run() {
	        	  onTimerTick();
	          	}
	        };
	        
	        timer.schedule(timerTask, 1000, 1000);

			Timer timer22 = new Timer();
			TimerTask timerTask22 = new TimerTask() {
				@Override
				public void run() {
					if(overlay!=null)
						zoomToItems(overlay.getOverlayItems().size());
				}
			};
			timer22.schedule(timerTask22, 2000);
	}
    /**
     * Takes the bounding box of the first count overlay items, moves to its centre, fits its span
     * and then zooms out one level. A pickup at 55.0,37.0 and a car at 55.2,37.4 give the centre
     * 55.1,37.2 and a span of 0.2 by 0.4.
     */
    public final void zoomToItems(int count){
        try {
			double maxlat = Double.MIN_VALUE;
			double minlat = Double.MAX_VALUE;
			double maxlon = Double.MIN_VALUE;
			double minlon = Double.MAX_VALUE;

			List<OverlayItem> myItems = overlay.getOverlayItems();
			for(int i=0; i<count;i++){
				OverlayItem myItem = myItems.get(i);
				GeoPoint geoPoint = myItem.getGeoPoint();
				double lat = geoPoint.getLat();
				double lon = geoPoint.getLon();
				maxlat = Math.max(lat, maxlat);
				minlat = Math.min(lat, minlat);
				maxlon = Math.max(lon, maxlon);
				minlon = Math.min(lon, minlon);
			}
			GeoPoint center = new GeoPoint((maxlat+minlat)/2, (maxlon+minlon)/2);
			double latSpan = maxlat - minlat;
			double lonSpan = maxlon - minlon;
			
			if(mapController!=null){
				mapController.setZoomToSpan(latSpan, lonSpan);
			}
	   		mapController.setPositionAnimationTo(center);
	        mapController.setZoomCurrent(mapController.getZoomCurrent()-1f);
	        mapView.getMapController().notifyRepaint();
	        
		} catch (Exception e) {
			e.printStackTrace();
		}
    }
    @Override
    public boolean onCreateOptionsMenu(Menu menu){
    	SubMenu sm = menu.addSubMenu(app.getResString(R.string.selecting_map));

    	// The ids 111, 222 and 333 must match the cases in onOptionsItemSelected.
    	sm.add(0, 111, 0, app.mapTypeNames[0]);
    	sm.add(0, 222, 0, app.mapTypeNames[1]);
    	sm.add(0, 333, 0, app.mapTypeNames[2]);

    	return true;
    }
    
    /**
     * Each choice switches the layer and saves the matching localized name under "maptype", so
     * applyMapType restores it the next time the activity is created.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
    	// Handle item selection
    	MapLayer mapLayer; 
    	switch (item.getItemId()) {
    	case 111:
    		mapLayer = mapController.getMapLayerByLayerRequestName("map");
    		mapController.setCurrentMapLayer(mapLayer);
    		mapType = app.getResString(R.string.scheme);
    		app.setPref("maptype", mapType);
    		
    		styleViews();
    		
    		return true;
    	case 222:
    		mapLayer = mapController.getMapLayerByLayerRequestName("sat");
    		mapController.setCurrentMapLayer(mapLayer);
    		mapType = app.getResString(R.string.satellite);
    		app.setPref("maptype", mapType);
    		
    		styleViews();
    		
    		return true;
    	case 333:
    		mapLayer = mapController.getMapLayerByLayerRequestName("pmap");
    		mapController.setCurrentMapLayer(mapLayer);
    		mapType = app.getResString(R.string.people);
    		app.setPref("maptype", mapType);
    		
    		styleViews();
    		
    		return true;
    	default:
    		return super.onOptionsItemSelected(item);
    	}
    }
    
    @Override
  	public void onPause() {
		
  		super.onPause();

  		// Makes onTimerTick relaunch the activity on every tick until onResume clears the flag.
  		this.inBackground = true;
	}
	
    @Override
	public void onResume(){
		super.onResume();
		this.inBackground = false;
	}	
	
    @Override
    public void onDestroy() {
		super.onDestroy();
		this.inBackground = false;
		// Stops the countdown so the Timer thread does not keep ticking after the activity is
		// destroyed.
		stopTimers();
	}
}
