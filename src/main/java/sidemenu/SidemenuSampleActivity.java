/*
 * Runs the main driver screen. It has a tab host with the worksheet, orders, map and pre-order
 * tabs, a top status bar, a side menu, and a pop-up action menu whose item ids are routed through
 * handleMenuAction. Almost all state sits on the shared OsmandApplication in app, which onCreate
 * binds and on which it registers this activity as app.mainActivity. Connecting runs through
 * startOnlineMode, then connectIfNeeded and showLoadingDialog while the socket comes up, then
 * setOnlineState and updateConnectionStatus as the state changes. Tab indices used by the counter
 * setters follow the order in which addTabs inserts tabs, so onCreate builds every tab spec before
 * calling addTabs. Most methods catch every exception and pass it to app.logError instead of
 * letting it propagate.
 */
package sidemenu;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ResolveInfo;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.location.Location;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.PowerManager;
import android.os.StrictMode;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TabHost;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import unnamed.ApkDownloader;
import unnamed.MarketOpener;
import unnamed.BatteryOptimization;
import unnamed.ContextMenuDialog;
import unnamed.MessagesLoader;
import unnamed.OsmandRouteLauncher;
import unnamed.OptionsDialog;
import unnamed.BatteryStatus;
import unnamed.ClickGuard;
import unnamed.WarningDialog;

import telsanix.activity.ChatActivity;
import telsanix.activity.FeedbackActivity;
import telsanix.activity.HistoryActivity;
import telsanix.activity.MapInfoListOrderActivityOSM;
import telsanix.activity.MapInfoOrderActivityOSM;
import telsanix.activity.OrdersSquareActivity2;
import telsanix.activity.SettingsActivity;
import telsanix.activity.SquareActivity;
import telsanix.activity.WebViewActivity;
import telsanix.activity.Worksheet;
import telsanix.activity.myPredzakazActivity;
import telsanix.driver.AdditionService;
import telsanix.driver.OsmandApplication;
import telsanix.mycityd.R;
import telsanix.spectehnika.CreateOrderActivity;
import telsanix.spectehnika.ListOrderActivity;

public class SidemenuSampleActivity extends SidemenuTabActivity {

	/**
	 * Created in onCreate by createTabHost. The tab-index setters, setCurrentTab and clearTabs all
	 * work through it, and addTabs does nothing while it is null.
	 */
	public volatile TabHost tabHost = null;

	public TabHost.TabSpec gprsTab = null;
	public TabHost.TabSpec mapTab = null;
	/**
	 * Drawable id of the pre-order tab icon, where 0 means none chosen yet. On a new activity it
	 * is 0, so onCreate picks the icon from app.predzakazMarker and app.predzakazCount, and
	 * updatePredzakazTab overwrites it each time it runs.
	 */
	public int predzakazIconId = 0;


	public TabHost.TabSpec predzakazTab = null;
	/**
	 * Message of the connecting progress dialog, assigned by connectIfNeeded. The Back-key handler
	 * in showLoadingDialog compares the dialog message against it to decide whether Back stops the
	 * connection.
	 */
	public String connectingMessage = "";
	/**
	 * Id passed to showDialog. showMenu increments it before each display, so the activity's
	 * managed-dialog cache never returns an older menu and onCreateDialog must build a new one.
	 * For example, the first menu shown uses id 2.
	 */
	public int _menuDialogId = 1;
	/**
	 * Set by showMenu just before showDialog. onCreateDialog reads it, so it must be assigned
	 * before the matching id is requested.
	 */
	public ContextMenuDialog _menuDialog = null;

	public TextView _topLeftTextView;
	public TextView _statusTextView = null;
	/**
	 * Drives the periodic order refresh started by startTimer. It is replaced on each startTimer
	 * call and cancelled by onDestroy, and by updateTabVisibility when the order items are hidden.
	 */
	public Timer timer;
	public TimerTask timerTask;

	/**
	 * A no-argument Handler binds to the looper of the thread that constructs it, which for an
	 * activity is the main thread. loadDriverPhoto posts its decoded bitmap through it so the view
	 * changes happen on that thread.
	 */
	public Handler _handler = new Handler();

	public OsmandApplication app;
	public Resources resources;
	public ImageView _iconImageView = null;
	public TextView _ratingTextView = null;
	public TextView _idbortTextView = null;
	public TextView _sputnikTextView;
	public ImageView _actionMenuButton = null;
	public ImageView _switchButton;

	public TextView _sidemenuChatTextView;
	public TextView _sidemenuSputnikTextView;
	public TextView _balanceDriverTextView;
	public TextView _sidemenuListOrderTextView;

	public LinearLayout _sidemenuMaptItem;
	public LinearLayout _sidemenuChatItem;
	public LinearLayout _sidemenuListOrderItem;
	public LinearLayout _sidemenuBalance;
	public LinearLayout _sidemenuCreateOrderItem;

	public LinearLayout _sidemenuInformation;
	public LinearLayout _sidemenuMarket;
	public LinearLayout _sidemenuDriverRegistration;
	public LinearLayout _sidemenuOptionsAuto;

	/**
	 * True between onPause and onResume.
	 */
	public boolean _paused = false;
	/**
	 * updateConnectionStatus stores each value here and only repaints when a new value differs
	 * from the stored one.
	 */
	public String connectionStatus = ""; // yes ping no ping
	/**
	 * Message of the coordinates progress dialog, loaded from resources in onCreate. It is the
	 * other message the Back-key handler in showLoadingDialog recognises.
	 */
	public String coordinatesMessage = "";
	/**
	 * Records which of the two switch images showStatusToast drew last. It flips on every status
	 * send, whatever status was sent.
	 */
	public boolean switchOn = false;
	/**
	 * Request code for the battery-optimization exemption screen. onActivityResult treats a
	 * cancelled result carrying this code as a refusal.
	 */
	public int requestCode = 3456;
	/**
	 * Set in onCreate from the firm_type setting. When true, the balance is hidden, several
	 * side-menu items are removed, and the registration, cabinet and custom-command menu entries
	 * are left out.
	 */
	public boolean isAmbulance = false;

	public SidemenuSampleActivity() {
		_menuDialog = null;
		new AdapterView.OnItemLongClickListener() {

			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View view,
					int position, long id) {

				showDialog(_menuDialogId);

				return true;
			}
		};
	}

	/**
	 * Inflates a tab_header view and fills its icon and label when those child views exist. A
	 * layout missing either view still returns the inflated view. Labels use a fixed 15 dip text
	 * size.
	 */
	public static View createTabView(final Context context, int rid,
			String title) {
		View v = LayoutInflater.from(context)
				.inflate(R.layout.tab_header, null);

		ImageView tabsImage = (ImageView) v.findViewById(R.id.tabsImage);
		if (tabsImage != null)
			tabsImage.setImageResource(rid);
		TextView tv = (TextView) v.findViewById(R.id.tabsText);

		if (tv != null) {
			tv.setText(title);
			tv.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 15);
		}
		return v;

	}

	/**
	 * The color last written by setStatusText decides the action. #00FF00, compared
	 * case-insensitively, switches the driver to busy; any other color, including the bare "#"
	 * stored for an empty color, switches to free.
	 */
	public void OnClickButtonSwitch(View view) {

		if (app.statusColor.toUpperCase().equals("#00FF00")) // если мы в статусе свободен
			setBusy();
		else
			setFree();
	}

	/**
	 * Exits only when ClickGuard.isAllowed() lets the tap through.
	 */
	public void OnClickExit(View v) {
		if(ClickGuard.isAllowed())
		app.exitApp();
	}

	/**
	 * Opens the options dialog only when the tap is allowed and app reports a connection;
	 * otherwise nothing happens.
	 */
	public void OnClickOptions(View v) {
		if(ClickGuard.isAllowed())
		if (app.isConnected()) {
			new OptionsDialog(app, null);
		}
	}

	/**
	 * The installed-app query runs while the intent carries only the package, before the action
	 * and type are set, so the check matches on package alone. With no match the download dialog
	 * is offered; otherwise the command intent is sent.
	 */
	public void openCityGuide(double yLat, double xlong) {
		try {

			String pairName = "";

			Intent intent = new Intent();

			pairName = "cityguide.probki.net";
			intent.setPackage(pairName);

			List<ResolveInfo> appList = getPackageManager()
					.queryIntentActivities(intent, 0);

			intent.setAction("android.intent.action.SEND");
			// The command text embeds the destination twice, latitude before longitude each time,
			// followed by fixed trailing values.
			intent.putExtra(Intent.EXTRA_TEXT, "cgcmd delroute setroute 1 "
					+ yLat + " " + xlong + " view " + yLat + " " + xlong
					+ " 361 -1 100000");
			intent.setType("vnd.android.cursor.item/vnd.net.probki.cityguide.cmd");

			if (appList == null
					|| appList.size() == 0)
				// Activity не
				// найдено
				{
				String uri = getResources().getString(R.string.download_cityguide);
				showUpdateDialog(
						app.getResString(R.string.download_yandex_navigator),
						uri,
						pairName + ".apk",
						this, pairName);
			} else
				startActivity(intent);

		} catch (Exception e) {
			app.logError(e);
		}

	}

	/**
	 * Looks up the indicator view of tab tabNumber and replaces its tabsText label. An index
	 * without a tab, or an indicator without that view, throws and is only logged.
	 */
	public synchronized void setTabText(final TabHost th, int tabNumber,
			String text)
	{
		try {

			View tabview = th.getTabWidget().getChildTabViewAt(tabNumber);
			TextView tv = (TextView) tabview.findViewById(R.id.tabsText);
			tv.setText(text);

		} catch (Exception e) {
			app.logError(e);
		}
	}

	/**
	 * Same lookup as setTabText, but it also swaps the tabsImage icon; the icon is set before the
	 * text.
	 */
	public synchronized void setTabTextAndIcon(final TabHost th, int tabNumber,
			String text, int resId)
	{
		try {

			View tabview = th.getTabWidget().getChildTabViewAt(tabNumber);
			TextView tv = (TextView) tabview.findViewById(R.id.tabsText);
			ImageView imageView = ((ImageView) tabview
					.findViewById(R.id.tabsImage));
			imageView.setImageResource(resId);
			tv.setText(text);

		} catch (Exception e) {
			app.logError(e);
		}
	}

	/**
	 * Replaces app.progressDialog with a new dialog that cannot be cancelled by the usual means,
	 * so only the Back key handled by the listener below can close it.
	 */
	public void showLoadingDialog(final String message) 
	{
		try {

			app.progressDialog = new ProgressDialog(this);
			app.progressDialog.setMessage(message);
			app.progressDialog.setCancelable(false);
			app.progressDialog.onBackPressed();
			app.progressDialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
				@Override
				public boolean onKey(DialogInterface arg0, int keyCode,
						KeyEvent event) {
					// On Back, the connecting message stops the connection, pauses app and marks
					// the driver offline, while the coordinates message reverts to the not-on-line
					// view. For these and any other message the dialog is then cancelled and the
					// key is consumed.
					if (keyCode == KeyEvent.KEYCODE_BACK) {
						try {
							if (message.equals(connectingMessage)) {
								String msg = getResources().getString(
										R.string.stop_the_connection);
								String log = "CreateDialogLoading stopPreviousConnect "
										+ msg;
								
								app.showToast(msg, app.mainActivity);
								app.stopPreviousConnect();
								app.onMainPause();
								setOnlineState(false);

							} else if (message.equals(coordinatesMessage)) {

								setNotOnLine();
							}
							arg0.cancel();

						} catch (Exception e) {
							app.logError(e);
						}
						return true;
					}
					return false;
				}
			});
			app.progressDialog.show();

		} catch (Exception e) {
			app.logError(e);
		}
	}

	/**
	 * Joins the two values as first/second, so ("12", "40") gives "12/40". The top bar shows it
	 * after the satellite label only when show_second_line is 0; the side-menu copy is updated
	 * whenever its view exists.
	 */
	public void showSecondLine(String getrequest_response, String ping) {

		try {

		    int currentScreen = app.getIntParam("show_second_line");

			String secondLine = app.getResString(R.string.satellite);

			String str = getrequest_response + "/" + ping;
			
			if (currentScreen == 0) {
				_sputnikTextView.setVisibility(View.VISIBLE);
				_sputnikTextView.setText(secondLine + ":" + str);

			}

			if (_sidemenuSputnikTextView != null) {
				_sidemenuSputnikTextView.setText(str);
			}

		} catch (Exception e) {

			app.logError(e);
		}
	}

	// диалог удаления запрещённой программы
	public void showDeleteDialog(String title, String text,
			final String namePackage) {
		try {

			AlertDialog.Builder adb = new AlertDialog.Builder(this);

			String del = getResources().getString(R.string.delete);
			String cancel = getResources().getString(R.string.cancel);

			// setCancelable(false) blocks Back and outside touches, so only Delete, which asks app
			// to uninstall namePackage, or Cancel, which does nothing else, closes the dialog.
			adb.setTitle(title)
					.setMessage(text)
					.setCancelable(false)
					.setPositiveButton(del,
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog,
										int id) {
									try {

										// удаление приложения
										app.uninstallPackage(namePackage);

									} catch (Exception e) {

										app.logError(e);
									}
								}
							})
					.setNegativeButton(cancel,
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog,
										int id) {
								}
							});

			AlertDialog alert = adb.create();

			alert.show();

		} catch (Exception e) {

			app.logError(e);
		}

	}

	/**
	 * filename names the file for ApkDownloader, while apk is the package id that app.getMarketUrl
	 * turns into a store link.
	 */
	public void showUpdateDialog(String title, String text, final String filename, final Activity act, final String apk) {
		try {

			
			app.log("CreateDialogUpdateYandex1 ");
			AlertDialog.Builder adbUpdate = new AlertDialog.Builder(act);

			String del = app.getResString(R.string.download);
			String cancel = app.getResString(R.string.no);

			// When the running package equals the literal here, the dialog offers download, store
			// and no. Any other package gets only store and no.
			if (app.getAppPackageName().equals("telsanix.driver")) {

				adbUpdate.setTitle(title).setMessage(text).setCancelable(false)
						.setPositiveButton(del, new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog, int id) {

										if (app.getAppPackageName().equals("telsanix.driver")){
											// The direct download starts only when
											// app.hasPermission reports storage write permission
											// for act.
											if (app.hasPermission(act, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
												new ApkDownloader(app,filename,act);
											}

										} else {
											String myPackageName = getPackageName();
											Uri uri = Uri.parse(app.getMarketUrl(myPackageName));
											Intent goToMarket = new Intent(Intent.ACTION_VIEW,uri);
											startActivity(goToMarket);
										}
									}
								}).setNeutralButton("Play Market", new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog, int id) {
										//открыть Play Market
										Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(app.getMarketUrl(apk)));
										startActivity(intent);
									}
								}).setNegativeButton(cancel, new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog,
											int id) {
									}
								});
			} else {
				adbUpdate.setTitle(title).setMessage(text).setCancelable(false)
						.setPositiveButton("Play Market", new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int id) {
								//открыть Play Market
								Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(app.getMarketUrl(apk)));
								startActivity(intent);
							}
						}).setNegativeButton(cancel, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,
												int id) {
							}
						});
			}

			
			// Other dialogs held by app are dismissed first. The new dialog is then kept in
			// app.updateDialog before it is shown.
			app.dismissDialogs();

			app.log("CreateDialogUpdateYandex2 ");
			app.updateDialog = adbUpdate.create();

			app.updateDialog.show();

		} catch (Exception e) {
			app.logError(e);
			app.log("CreateDialogUpdateYandex Exception ");

		}

	}

	// показ баланса
	public void showBalance(String getrequest_response, boolean isSetNotification) 
	{

		try {

			// The return here is inside the try, so when isAmbulance is set the checkForbiddenApps
			// call at the end is skipped as well.
			if(isAmbulance)
			{
				_topLeftTextView.setVisibility(View.GONE);
				return;
			}

			// show_second_line 0 means the balance lives in the top-left label; any other value
			// routes it to the side-menu balance view.
			int currentScreen = app.getIntParam("show_second_line");


			String balance = app.getResString(R.string.schet);

			if (currentScreen == 0) {

				_topLeftTextView.setVisibility(View.VISIBLE);
				_topLeftTextView.setText(balance + ":" + getrequest_response);

			}

			// An empty response counts as a zero balance. A non-numeric one makes parseDouble
			// throw, which is logged and leaves app.balance at its previous value.
			if (getrequest_response.equals("")) {
				app.balance = 0;
			} else {
				app.balance = Double.parseDouble(getrequest_response);
			}

			// Negative balances are drawn red: "-15.5" parses to -15.5 and turns red. With
			// show_second_line 0 only the top-left label is recolored (a warm yellow otherwise);
			// any other value gives the side-menu view both the color and the raw text.
			if (app.balance < 0)
			{
				if (currentScreen == 0)
					_topLeftTextView.setTextColor(0xffff0000);
				else {
					_balanceDriverTextView.setTextColor(0xffff0000);
					_balanceDriverTextView.setText(getrequest_response);

				}
			} else if (currentScreen == 0) {
				_topLeftTextView.setTextColor(Color.parseColor("#FFE87C"));
			} else {
				_balanceDriverTextView.setTextColor(0xffffffff);// белый цвет баланса
				_balanceDriverTextView.setText(getrequest_response);

			}
		} catch (Exception e) {

			app.logError(e);
		}

		// This call sits outside the try, so the forbidden-app check still runs after a parse
		// failure.
		if (isSetNotification)
			checkForbiddenApps();

	}

	// установка свободен/занят
	public void setOnlineState(boolean showSupportPhoneDialog) {
		try {

			// The flag goes to app.setOnline first. True then calls setOnLineViews, which only
			// acts if app.onLine ended up true; false hides the buttons and the id, clears the
			// status, and shows the red icon.
			app.setOnline(showSupportPhoneDialog);

			if (showSupportPhoneDialog) {

				setOnLineViews();

			} else {

				_actionMenuButton.setVisibility(View.GONE);
				_switchButton.setVisibility(View.GONE);
				_idbortTextView.setVisibility(View.GONE);

				_statusTextView.setText("");

				_iconImageView
						.setImageResource(R.drawable.circlered2);
				// An existing order notifier is cancelled through its own object; without one, the
				// app-level order notification is cancelled instead.
				if (app.orderNotifier != null)
					app.orderNotifier.cancel();
				else
					app.cancelOrderNotification();

				hideStatusViews();
			}

		} catch (Exception e) {
			app.logError(e);
		}
	}

	/**
	 * The pref_navi preference picks the navigator, and when it is unset the default is one of two
	 * values chosen by app.naviType == 1. Most branches first check that some activity can handle
	 * their intent and otherwise offer a download dialog or a store page. A value that matches no
	 * branch does nothing.
	 */
	public void openNavigation(double yLat, double xlong) {

		SharedPreferences prefs = PreferenceManager
				.getDefaultSharedPreferences(this);

		String navi = null;

		if (app.naviType == 1) {
			navi = prefs.getString("pref_navi", "Google");

		} else
			navi = prefs.getString("pref_navi", "Yandex");

		if (navi.equals("Yandex")) {
			openYandexNavi(yLat, xlong);
		} else if (navi.equals("Osmand")) {
			openOsmand(yLat, xlong);
		} else if (navi.equals("CityGuide")) {
			openCityGuide(yLat, xlong);
		} else if (navi.equals("Google")) {
			// The intent is pinned to the maps package; when no activity matches, the update
			// dialog is offered with that package.
			Uri gmmIntentUri = Uri.parse("google.navigation:q=" + yLat + ","
					+ xlong + "&mode=d");
			Intent mapIntent = new Intent(Intent.ACTION_VIEW, gmmIntentUri);

			mapIntent.setPackage("com.google.android.apps.maps");

			List<ResolveInfo> activities = getPackageManager()
					.queryIntentActivities(mapIntent, 0);

			if (activities == null || activities.size() == 0) {

				String uri = getResources().getString(R.string.download_google);
				showUpdateDialog(
						app.getResString(R.string.download_yandex_navigator),
						uri,
						"com.google.android.apps.maps.apk",
						this,
						"com.google.android.apps.maps");
			} else {

				startActivity(mapIntent);
			}
		} else if (navi.equals("Navitel")) {
			String url = "google.navigation:ll=" + yLat + "," + xlong;

			// Coordinates 0,0 mean no destination here: when a last location is known, it is
			// opened as a plain geo point instead.
			if (yLat == 0 && xlong == 0) {
				Location l = app.getLastLocation();

				if (l != null)
					url = "geo:" + l.getLatitude() + "," + l.getLongitude();
			}
			Intent navigation = new Intent(Intent.ACTION_VIEW, Uri.parse(url));

			navigation.setPackage("com.navitel");

			List<ResolveInfo> activities = getPackageManager()
					.queryIntentActivities(navigation, 0);
			if (activities == null || activities.size() == 0) {

				String uri = getResources().getString(R.string.download_navitel);
				showUpdateDialog(
						app.getResString(R.string.download_yandex_navigator),
						uri,
						"com.navitel.apk",
						this,
						"com.navitel");
			} else {
				startActivity(navigation);
			}
		} else if (navi.equals("MAPS.ME")) {
			openMapsApp(yLat, xlong);

		} else if (navi.equals("Яндекс.Карты")) {
			boolean isAppInstalled = false;
			// This scheme takes longitude before latitude, so xlong comes first. With 0,0 and a
			// known last location, the map is centred on that location instead.
			String uri = "yandexmaps://maps.yandex.ru/?pt=" + xlong + ","
					+ yLat + "&z=16";
			Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(uri));
			List<ResolveInfo> list = getPackageManager().queryIntentActivities(
					intent, 0);
			if (list.size() > 0) {
				isAppInstalled = true;
				if (yLat == 0 && xlong == 0) {
					Location l = app.getLastLocation();

					if (l != null) {
						double _xlat = l.getLatitude();
						String uri2 = "yandexmaps://maps.yandex.ru/?ll="
								+ l.getLongitude() + "," + _xlat + "&z=16";

						intent = new Intent(Intent.ACTION_VIEW, Uri.parse(uri2));
					}
				}

			} else {
				isAppInstalled = false;
			}
			if (isAppInstalled) {

				startActivity(intent);
			} else {
				// Поиск не нашел приложения яндекс.карты.
				// Откроем страницу приложения в Google Play.
				intent = new Intent(Intent.ACTION_VIEW);
				intent.setData(Uri.parse("market://details?id=ru.yandex.yandexmaps"));
				startActivity(intent);
			}
		}

		else if (navi.toUpperCase().equals("2GIS")) {
			boolean isAppInstalled = false;
			String url = "dgis://";

			Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
			List<ResolveInfo> list = getPackageManager().queryIntentActivities(
					intent, 0);
			if (list.size() > 0) {
				isAppInstalled = true;
				if (yLat == 0 && xlong == 0) {
					startActivity(intent);
				} else {
					// The route target is written longitude then latitude; with 0,0 the app is
					// opened without a route.
					String uri = "dgis://" + "2gis.ru/routeSearch/rsType/car/to/" + xlong + "," + yLat;
					intent = new Intent(Intent.ACTION_VIEW, Uri.parse(uri));
					startActivity(intent);
				}

			} else {
				isAppInstalled = false;
			}

			if (!isAppInstalled) {
				// Поиск не нашел приложения 2gis.
				// Откроем страницу приложения в Google Play.
				intent = new Intent(Intent.ACTION_VIEW);
				intent.setData(Uri.parse("market://details?id=ru.dublgis.dgismobile"));
				startActivity(intent);
			}
		} else if (navi.equals("Waze")) {
			openWaze(yLat, xlong);
		}
	}

	/**
	 * Both the install check and the map call are delegated to BatteryOptimization; without the
	 * app, a WarningDialog is shown.
	 */
	public final void openMapsApp(double yLat, double xlong) {
		if (BatteryOptimization.isMapsMeInstalled(this)) {
			BatteryOptimization.showOnMap(this, yLat, xlong, "");
		} else {
			new WarningDialog(this).show();
		}
	}

	/**
	 * Builds a new spec on every call, so getSquareActivityClass is consulted again each time
	 * addTabs rebuilds the tabs. Its label starts at "0" until setPredzakazCount writes to tab 1.
	 */
	public TabHost.TabSpec createSquareTab() {
		View viewToSetting = createTabView(tabHost.getContext(),
				R.drawable.icon_predzakaz_config_black, "0");

		Intent placesMapIntent = new Intent().setClass(this,
				getSquareActivityClass());

		return tabHost.newTabSpec("TabSquare").setIndicator(viewToSetting)
				.setContent(placesMapIntent);

	}

	/**
	 * Hides the action and switch buttons, the id label and the whole second line. A layout
	 * without secondLineLinearLayout throws after the first three are hidden, and the error is
	 * logged.
	 */
	public void hideStatusViews() {
		try {

			_idbortTextView.setVisibility(View.GONE);
			_actionMenuButton.setVisibility(View.GONE);
			_switchButton.setVisibility(View.GONE);
			LinearLayout ll = (LinearLayout) findViewById(R.id.secondLineLinearLayout);
			ll.setVisibility(View.GONE);

		} catch (Exception e) {
			app.logError(e);
		}
	}

	/**
	 * Re-applies cached app state to the views. It first reconnects if needed, then redraws
	 * balance, id and status from the stored responses, then chooses the connection view from the
	 * socket thread state.
	 */
	public void refreshStatus() {
		try {

			// && binds tighter than ||, so the test reads: auto-connect is on and (an existing
			// thread is not connected, or there is no thread).
			if (app.isAutoConnect() && (app.socketThread != null && !app.socketThread.isConnected()
					|| app.socketThread == null))
				connectIfNeeded();

			if (app.balanceText.length() > 0)
				showBalance(app.balanceText, false);

			if (app.driverId.length() > 0)
				setIdText(app.driverId);

			if (app.statusResponse.length() > 0)
				handleServerStatus(app.statusResponse);

			if (app.socketThread != null) {
				// Only the first matching branch runs. The connecting dialog appears only when the
				// worker is alive without a connection and no progress dialog is showing; the last
				// branch always shows the coordinates dialog.
				if (app.onLine && app.socketThread.isConnected()) {

					setOnlineState(true);
					setRatingText(app.rating);

				} else if (app.isConnected()) {
					String message = getResources().getString(
							R.string.go_on_line);
				} else if (!app.socketThread.isConnected() && !app.socketThread.worker.isAlive()) {
					String message = getResources()
							.getString(R.string.con_nect);
				} else if (!app.socketThread.isConnected() && app.socketThread.worker.isAlive()) {
					if (app.progressDialog == null || !app.progressDialog.isShowing())
						showLoadingDialog(connectingMessage);
					String message = getResources().getString(
							R.string.connecting);
				} else if (app.socketThread.isRegistered() && app.socketThread.isConnected() && app.goOnLine) {
					showLoadingDialog(coordinatesMessage);
					String message = getResources().getString(
							R.string.go_on_line);
				}

			}

		} catch (Exception e) {
			app.logError(e);
		}
	}

	/**
	 * Acts only while app.onLine is false. It clears app.goOnLine, shows the yellow icon, hides
	 * the status views, and writes the not-on-line text in yellow.
	 */
	public void setNotOnLine() {
		try {
			if (!app.onLine) {
				app.goOnLine = false;
				String text = getResources().getString(
						R.string.not_on_the_line);
				String title = getResources().getString(R.string.go_on_line);

				_iconImageView.setImageResource(R.drawable.yellow);

				hideStatusViews();

				_statusTextView.setText(text);
				_statusTextView.setTextColor(0xffffff00);
			}
		} catch (Exception e) {

			app.logError(e);
		}
	}

	/**
	 * Acts only while app.onLine is true: it reveals the action and switch buttons and the id,
	 * then re-applies second-line visibility. With soundOnConnect equal to 1 it also unblocks
	 * sound and stores soundstate as on.
	 */
	public void setOnLineViews() {
		try {

			if (app.onLine) {

				_actionMenuButton.setVisibility(View.VISIBLE);
				_switchButton.setVisibility(View.VISIBLE);
				_idbortTextView.setVisibility(View.VISIBLE);

				updateSecondLineVisibility();

				if (app.soundOnConnect == 1) {
					app.soundBlocked = false;

					app.setPref("soundstate", "on");

				}

			}
		} catch (Exception e) {

			app.logError(e);
		}
	}

	/**
	 * Shows the second row only for show_second_line 1; any other value hides it. This is the
	 * opposite of the top-bar case in showBalance and showSecondLine, which draw there only for 0.
	 */
	public final void updateSecondLineVisibility() {
		LinearLayout ll = (LinearLayout) findViewById(R.id.secondLineLinearLayout);
		ll.setVisibility(app.getIntParam("show_second_line") == 1 ? View.VISIBLE : View.GONE);
	}

	/**
	 * Insertion order fixes the indices: 0 worksheet, 1 orders from createSquareTab, then the map
	 * at 2 when show_tab_map_orders is 1, then pre-orders at 2 or 3. updatePredzakazTab and
	 * setMapOrdersCount compute the same positions.
	 */
	public void addTabs() {
		try {

			if (tabHost != null) {

				tabHost.addTab(gprsTab);

				tabHost.addTab(createSquareTab());

				if (app.getIntParam("show_tab_map_orders") == 1)
					tabHost.addTab(mapTab);

				tabHost.addTab(predzakazTab);

				updatePredzakazTab(app.predzakazMarker);

				updateTabVisibility();

				setOnLineViews();

				// An existing connection is fed in as "yes ping" so the connected view is drawn
				// after the tabs are rebuilt. updateConnectionStatus ignores it if that state is
				// already recorded.
				if (app.isConnected())
					updateConnectionStatus("yes ping");
			}
		} catch (Exception e) {
			app.logError(e);
		}
	}

	/**
	 * Switches tabs by tag and stores the tag in app.currentTab. A tag that no tab uses is left to
	 * TabHost.
	 */
	public void setCurrentTab(String tabName) {
		// "GPRS" - лист, "TabSquare" - заказы, "map" - карта, "myPredz" - предзаказы
		try {
			tabHost.setCurrentTabByTag(tabName);
			app.currentTab = tabName;
		} catch (Exception e) {

			app.logError(e);
		}
	}

	/**
	 * connectionStopped is cleared and goOnLine is set before any check, so even a blocked or
	 * offline attempt leaves goOnLine true.
	 */
	public void startOnlineMode(int type) // вхождение в on-line
	{
		try {

			app.connectionStopped = false;

			app.goOnLine = true;

			// A blocked account only gets the blocked dialog; no network or service work follows.
			if (app.checkBlocked(true)) 
			{
				app.showBlockedDialog(this);
			}
			else
			{
				try {

					if (app.isNetworkAvailable()) {

						// Nothing is started while app.connecting is true. With no service yet, it
						// is prepared, started in the foreground, and connected if needed. With a
						// service present, only type 3, the menu's connect item, forces
						// app.connect; onResume passes -1, so it connects only when the service is
						// first created.
						if (app.connecting == false) {
							if (app.additionService == null) {

								app.prepareService();

								Intent iServiceIntent = new Intent(
										getApplicationContext(), AdditionService.class);

								ContextCompat.startForegroundService(this, iServiceIntent);
								
								if (!app.isConnected())
									app.connect();

							} else if (!app.isConnected() && type == 3) {
								app.connect();
							}

							// Set whenever no connection attempt was in progress, even if nothing
							// new was started.
							app.serviceStarted = true;
						}
					} else {
						String title = getResources().getString(
								R.string.internet_connection_is_disabled);
						String msg = getResources().getString(
								R.string.program_must_enable_internet);
						app.showAlert(title, msg,this);

					}
				} catch (Exception e) {
					app.logError(e);
				}

			}

		} catch (Exception e) {

			app.logError(e);
		}
	}

	// покупка или получение списка сообщений
	public void loadMessages(String dv) {

		// Messages are requested only while app.onLine, with a toast before MessagesLoader
		// receives dv. Offline, an attention alert asks the driver to connect first.
		if (app.onLine) {

			String downloading = app
					.getResString(R.string.download_the_list_of_messages);

			app.showToast(downloading,app.mainActivity);

			new MessagesLoader(app,dv);

		} else {
			String att = app.getResString(R.string.attention);
			String msg3 = app.getResString(R.string.first_you_need_to_connect);

			app.showAlert(att, msg3,this);

		}

	}

	/**
	 * Resolves a web link that several apps may handle, and counts the navigator as installed only
	 * when one handler belongs to the net.osmand package. If none does, the download dialog is
	 * offered; otherwise OsmandRouteLauncher starts a car route to the coordinates.
	 */
	public void openOsmand(double backyLat, double backxlong) 
	{

		try {

			String log = "startOsmand";
			app.log(log);

			// %s formats each double with its default string form, for example 55.75 stays
			// "55.75".
			String url = String.format(
					"http://download.osmand.net/go?lat=%s&lon=%s&z=16",
					backyLat, backxlong);
			Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
			List<ResolveInfo> list = getPackageManager()
					.queryIntentActivities(intent, 0);
			boolean isOsmandInstalled = false;
			if (list != null) 
			{

				for (int i = 0; i < list.size(); i++) {

					ResolveInfo info = list.get(i);

					if (info.activityInfo.packageName.equals("net.osmand"))
						isOsmandInstalled = true;

				}

			}

			if (!isOsmandInstalled)
			{

				log = "startOsmand1 " + list.toString();

				app.log(log);

				String uri = getResources().getString(R.string.download_osmand);
				showUpdateDialog(
						app.getResString(R.string.download_yandex_navigator),
						uri,
						"net.osmand.apk",
						this,
						"net.osmand");
				
				log = "startOsmand1_2 " + list.toString();
				app.log(log);
				
			} else {

				OsmandRouteLauncher mLauncher = new OsmandRouteLauncher(this,0);
				mLauncher.navigate(null, 0, 0, null, backyLat,
						backxlong, "car", true);

			}
		} catch (Exception e) {

			app.logError(e);
			app.log("startOsmand Exception ");

		}

	}

	// приехал
	public void buttonBusy(View v) {
		setBusy();
	}

	/**
	 * Layout click handler; it shows the same action menu as the status icon does when
	 * disconnected.
	 */
	public void buttonActionMenuOnClick(View v) { 
		showMenu();
	}

	// в путь
	public void buttonFree(View v) {
		setFree();
	}

	/**
	 * Dispatches the ids that showMenu gives its items. Any id not listed here falls through to
	 * the custom server commands at the end.
	 */
	public void handleMenuAction(int id) {

		if (id == 1// free
		) 
		{
			setFree();

		} else if (id == 2) // приехал
		{
			setBusy();
		} else if (id == 3) // подключиться
		{
			// Passing 3 lets startOnlineMode call app.connect even when the service already
			// exists.
			startOnlineMode(id);
		} else if (id == 4) 
		{

			Intent intent2 = new Intent();
			intent2.setClass(this, SettingsActivity.class);
			startActivity(intent2);

		} else if (id == 5) 
		{// вкл-выкл звука
			app.toggleSound();

		}
		else if (id == 6) {

			// Navigates to the stored point, passing app.pointY as latitude and app.pointX as
			// longitude.
			openNavigation(app.pointY, app.pointX);

		}
		else if (id ==94)
		{
			app.openDriverRegistration();

		}
		else if (id == 90) // кабинет водителя
		{
			if (app.isConnected()) {
				app.openDriverCabinet();

			} else {

				String att = app.getResString(R.string.attention);
				String msg3 = app
						.getResString(R.string.first_you_need_to_connect);
				app.showAlert(att, msg3, app.mainActivity);
			}

		} 
		else if (id == 91) // кнопка домой
		{

			// The go-home command is sent only with storage permission for the work screen,
			// show_button_go_home equal to 1, and a connection. prepareCommand runs on the
			// caller's thread, and the send runs on a new thread; otherwise an error alert is
			// shown.
			if (app.hasPermission(app.workScreen,
					Manifest.permission.WRITE_EXTERNAL_STORAGE)) 
			{
				int currentScreen = app.getIntParam("show_button_go_home");

				if (currentScreen == 1 && app.isConnected()) {
					app.prepareCommand();
					Thread svt = new Thread() {
						@Override
						public void run() {
							app.sendCommand("get_pol_hochu_domoi");

						}
					};
					svt.start();
				} else {
					String msg2 = app.getResString(R.string.error);
					app.showAlert(msg2, msg2, app.mainActivity);
				}
			}

		}
		else if (id == 89) // кабинет клиента
		{
			if (app.isConnected()) {

				app.openClientCabinet();

			} else {

				String att = app.getResString(R.string.attention);
				String msg3 = app
						.getResString(R.string.first_you_need_to_connect);
				app.showAlert(att, msg3, app.mainActivity);
			}

		} 
		else if (id ==93) // вызов сос
		{

			if (app.isConnected()) {
				// SOS is sent only when connected and app.mainActivity is set; otherwise the tap
				// is silently ignored.
				if (app.mainActivity != null) {

					app.sendSos(app.mainActivity);

				}

			}

		} 
		else if (id ==70) // написать директору
		{
			Intent intent = new Intent(app.mainActivity,
					FeedbackActivity.class);
			intent.putExtra("namePHP", "sendMessageDirector");
			startActivity(intent);
		}
		else if (id ==96) // market
		{

			if (app.onLine)
				new MarketOpener(app);
			else {
				String att = app.getResString(R.string.attention);
				String msg3 = app
						.getResString(R.string.first_you_need_to_connect);
				app.showAlert(att, msg3, app.mainActivity);
			}

		} 
		else if (id ==97) // настройки
		{

			if (app.onLine)
				new OptionsDialog(app, null);
			else {
				String att = app.getResString(R.string.attention);
				String msg3 = app
						.getResString(R.string.first_you_need_to_connect);
				app.showAlert(att, msg3, app.mainActivity);
			}

		} 
		else if (id ==98) // WHATSAPP
		{
			app.openWhatsApp(app.getSetting("phone_whatsap_support"), false);

		} 
		else if (id == 99) {

			Intent intent2 = new Intent();
			app.openSupport();

			intent2.setClass(this, SettingsActivity.class);
			startActivity(intent2);

		}
		else if (id ==83) {
			app.startTaxometer();
		}
		else if (id ==84) {
			app.stopTaxometer();

		} 
		else if (id ==81) { // пауза/далее таксометра
			// Toggles the meter pause only while an order id is set. State 0 records the start
			// time and moves to 1, and any other state returns to 0; with an empty order id
			// nothing changes.
			if (app.tripState.pauseState == 0 && !app.taxometerOrderId.equals("")) {
				app.tripState.pauseStartTime = System.currentTimeMillis();
				app.tripState.pauseState = 1;
			} else if (!app.taxometerOrderId.equals("")) {
				app.tripState.pauseState = 0;
			}
		}
		else if (id ==500) // exit
		{

			app.exitApp();

		} 
		else
		{

			// Only the first five slots of app.menuCommandIds are compared here. A match sends
			// "03:" plus the second column of that row, so a row {"Label", "abc"} sends "03:abc".
			// The send is skipped while disconnected.
			for (int j = 0; j < 5; j++) 
			{

				if (id == app.menuCommandIds[j]) 
				{
					try {

						if (app.isConnected()) 
						{
							app.prepareCommand();
							app.sendCommand("03:" + app.menuCommands[j][1]);
						}
					} catch (Exception e) {
						app.logError(e);
					}

				}
			}

		}

	}

	/**
	 * Expects text:color:extra, so "Free:00FF00:1" shows "Free" in green. Any other number of
	 * parts is ignored entirely, which drops a status whose text itself contains a colon.
	 */
	public void handleServerStatus(String response) {

		try {

			String[] message = response.split(":");
			// The previous status is captured before setStatusText overwrites app.currentStatus,
			// and the GPS-loss test compares against this earlier value.
			String str = app.currentStatus;

			if(message.length==3){

			setStatusText(message[0],message[1]);


			String key_no_gps = getResources()
					.getString(R.string.key_no_gps);

			// если не идёт подключение, в строке появился ключ и раньше был не такой же
			if (!str.equals(app.getResString(R.string.connection)+"...") && message[0].equals(key_no_gps)
					&& !str.equals(message[0]) && !str.equals(""))
			{
				app.onGpsLost();
			}
			}

		} catch (Exception e) {

			app.logError(e);
		}
	}

	/**
	 * Stores the text as both statusResponse and currentStatus, and stores the color with a #
	 * prefix. An empty color leaves the view color unchanged but still stores "#".
	 */
	public synchronized void setStatusText(String text, String color) {
		try {

			_statusTextView.setText(text);

			app.statusResponse = text;
			app.currentStatus = text;
			app.statusColor = "#" + color;
			if (!color.equals(""))
				_statusTextView
						.setTextColor(Color.parseColor("#" + color));

		} catch (Exception e) {
			app.logError(e);
		}
	}

	/**
	 * Flips the switch image on each call, then shows a long toast with the upper-cased
	 * send-status label followed by status.
	 */
	public void showStatusToast(String status) 
	{
		if (switchOn) {
			switchOn = false;
			_switchButton.setImageDrawable(getResources().getDrawable(R.drawable.switch48));
		} else {

			switchOn = true;
			_switchButton.setImageDrawable(getResources().getDrawable(R.drawable.switch482));
		}

		String str = "";

		str = app.getResString(R.string.send_status);
		str = str.toUpperCase();

		str = str + " " + status;

		int duration = Toast.LENGTH_LONG;

		Toast toast = Toast.makeText(this, str, duration);
		toast.show();
	}

	/**
	 * Only a cancelled result of the battery-exemption request is handled here. The warning's OK
	 * button calls checkBatteryOptimization again, so the request repeats until the app is exempt
	 * or the warning is dismissed without OK.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {

		if (requestCode == this.requestCode && resultCode == RESULT_CANCELED ) {		
			showBatteryWarning();
			String log = "requestCode:" + requestCode + " resultCode:" + resultCode;

		} 
		else
		{
			super.onActivityResult(requestCode, resultCode, data);
		}
	}

	// статус в путь
	public void setFree() {
		// Asks for a battery exemption first when the app is not exempted, then sends "04:free"
		// and shows the toast if connected; otherwise a connection alert is shown.
		try {

			Enum  status =  BatteryOptimization.getStatus(this, this.getPackageName());

			if(status == BatteryStatus.NOT_WHITE_LISTED)
			startActivityForResult(BatteryOptimization.createRequestIntent(this, this.getPackageName(),false),requestCode);

				String log = "state:"+status.toString();

			if (app.isConnected()) {

				String[] request = { "04", "free" };

				try {
					app.sendCommand(request[0] + ":" + request[1]);
					showStatusToast(app.getResString(R.string.free));

				} catch (Exception e) {
					app.logError(e);
				}

			} else {

				String msg2 = getResources().getString(R.string.error);
				String msg3 = getResources().getString(
						R.string.connection_to_the_server_check_your_internet_connection);
				app.showAlert(msg2, msg3,this);

			}

			// добавляем координаты
			if (app.testMode) {
				// Test mode also sends a position line "00;(lon,lat);0;1", longitude first. With
				// no last location it uses the stored coordinates, or the fixed glat/glon pair
				// when those are empty, and asks for a new fix.
				Location l = app.getLastLocation();
				String glat = String.valueOf(39);
				String glon = String.valueOf(45);
				String _lat = "";
				if (l == null) {

					_lat = app.myLocation.getLastCoordinates();

					if (_lat.equals(""))
						_lat = glat + "," + glon;
					app.requestLocation();

				} else {

					_lat = String.valueOf(l.getLongitude()) + ","
							+ String.valueOf(l.getLatitude());
				}

				String s = "00;(" + _lat + ");0;1";

				app.sendCommand(s);

			}

		} catch (Exception e) {
			app.logError(e);
		}
	}


	// статус приехал
	public void setBusy() {
		// Sending is delegated to app.sendBusy(false); the toast and switch-image flip follow only
		// when connected.
		try {

			if (app.isConnected()) {

				app.sendBusy(false);

				showStatusToast(app.getResString(R.string.busy));
			} else {

				String msg2 = getResources().getString(R.string.error);
				String msg3 = getResources().getString(
						R.string.connection_to_the_server_check_your_internet_connection);
				app.showAlert(msg2, msg3,this);
			}
		} catch (Exception e) {

			app.logError(e);
		}

	}

	// пул заказов
	public final Class getSquareActivityClass() {
		// If reading the setting throws, the error is logged and this default is returned.
		Class ret = SquareActivity.class;
		try {

			// The setting show_list_orders_instead_squares picks the screen, connected or not.
			// Unknown values keep SquareActivity.
			if (app.isConnected()) {
				if (app.getIntParam("show_list_orders_instead_squares") == 0) {
					ret = SquareActivity.class;
				} else if (app.getIntParam("show_list_orders_instead_squares") == 1) {
					ret = OrdersSquareActivity2.class;
				}

			} else {
				int typeShow = app.getIntParam("show_list_orders_instead_squares");

				if (typeShow == 0) {
					ret = SquareActivity.class;
				} else if (typeShow == 1) {
					ret = OrdersSquareActivity2.class;
				}
			}

		} catch (Exception e) {
			app.logError(e);
		}

		return ret;
	}



	/**
	 * Cancels the order refresh timer so its task stops running.
	 */
	@Override
	public void onDestroy() {
		if (timer != null)
			timer.cancel();
		super.onDestroy();
	}

	/**
	 * Marks the screen paused and tells app before the superclass pause runs.
	 */
	@Override
	public void onPause() {

		_paused = true;

		app.onMainPause();

		super.onPause();
	}

	/**
	 * Only the current _menuDialogId is served from _menuDialog; any other id goes to the
	 * superclass.
	 */
	@Override
	public Dialog onCreateDialog(int id) {

		if (id == _menuDialogId) 
		{
			Dialog da = _menuDialog.createDialog();

			return da;
		}
		return super.onCreateDialog(id);
	}
	
	

	/**
	 * super runs first, then app is told the screen resumed. A disconnected app triggers
	 * startOnlineMode(-1), which connects only when the service still has to be created.
	 */
	@Override
	public void onResume() {

		super.onResume();

		_paused = false;

		app.onMainResume();
		if (!app.isConnected()) {

			startOnlineMode(-1);

		}

	}

	/**
	 * Context items 1 and 2 set free and busy. The method always returns false, so normal menu
	 * processing continues.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem aItem) {
		try {

			if (aItem.getItemId() == 1) {

				setFree();

			} else if (aItem.getItemId() == 2) {

				setBusy();
			}
		} catch (Exception e) {

			app.logError(e);
		}

		return false;
	}

	/**
	 * Setup follows a fixed order: layout by orientation, tab host, labels and font sizes, battery
	 * checks, side-menu items, tab specs, wake lock, then addTabs and the status and counter
	 * refreshes. Any exception inside the try is only printed, and everything after the failing
	 * step is skipped.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		{
			super.onCreate(savedInstanceState);

			// Landscape picks the _h layout, and every other orientation uses the portrait one.
			setContentView(getResources().getConfiguration().orientation ==
					Configuration.ORIENTATION_LANDSCAPE ?
					R.layout.mainsmslayout3_h:R.layout.mainsmslayout3);
			
			try {

				tabHost = createTabHost();

				setContentView2(R.layout.main2);


				// app must be bound here, before any step below reads settings or writes state
				// through it.
				app = ((OsmandApplication) getApplication());

				app.mainActivity = this;

				resources = getResources();

				_topLeftTextView = (TextView) findViewById(R.id.textViewidTopLeft2);
				_ratingTextView = (TextView) findViewById(R.id.TextViewRating);
				_sputnikTextView = (TextView) findViewById(R.id.TextViewSputnik);

				// One preference size drives the main labels, while the side-menu balance,
				// satellite and rating labels use 4 less: a size of 22 gives 22 and 18.
				// setFontSize applies the same rule later.
				int currentScreen = readFontSizePref();

				//манипуляция с размерами шрифтов
				{
					_ratingTextView.setTextSize(currentScreen);
					_topLeftTextView.setTextSize(currentScreen);
					_sputnikTextView.setTextSize(currentScreen);

					TextView rtv = (TextView) findViewById(R.id.ratingDriverTextView);
					rtv.setTextSize(currentScreen - 4);

					_sidemenuSputnikTextView = (TextView) findViewById(R.id.sputnikTextView);
					_balanceDriverTextView = (TextView) findViewById(R.id.balanceDriverTextView);
					_balanceDriverTextView.setTextSize(currentScreen - 4);
					_sidemenuSputnikTextView.setTextSize(currentScreen - 4);

					_idbortTextView = (TextView) findViewById(R.id.idbort);
					_idbortTextView.setSelected(true);
					_idbortTextView.setTextSize(currentScreen);

				}

				_iconImageView = (ImageView) findViewById(R.id.textViewidTopRight2);

				// Two separate checks can each raise a toast: the manufacturer-aware one, whose
				// toast is tagged " new", and the platform power-save flag on API 21 and above.
				if (isBatterySaverOn(this)) {
					app.log("isPowerSaveMode new");
					String notice = app.getResString(R.string.power_saving_mode_notification);
					app.showToast(notice + " new");
				}

				PowerManager psm = (PowerManager) getSystemService(Context.POWER_SERVICE);
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP && psm.isPowerSaveMode()) {
					app.log("isPowerSaveMode");
					String notice = app.getResString(R.string.power_saving_mode_notification);
					app.showToast(notice);
				}

				checkBatteryOptimization();

				isAmbulance = app.getSetting("firm_type").equals("ambulance");

				updateSecondLineVisibility();

				ImageView lmb = (ImageView) findViewById(R.id.backMenu);
				lmb.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {

						OsmandApplication	app = SidemenuSampleActivity.this.app;
						SidemenuSampleActivity	t = app.mainActivity;
						app.closeSideMenu();
					}
				});

				_statusTextView = (TextView) findViewById(R.id.textViewStatus);
				_statusTextView.setTextSize(currentScreen);

				_actionMenuButton = (ImageView) findViewById(R.id.ImageButtonActionMenu);
				_switchButton = (ImageView)findViewById(R.id.ImageButtonSwitch);

				coordinatesMessage = getResources().getString(R.string.determine_the_coordinates);

				LinearLayout sidemenuContent = (LinearLayout) findViewById(R.id.main_menu_content);

				// Новые вкладки (LinearLayout)
				// моя геометка
				// чат
				// заказ
				// баланс

				_sidemenuMaptItem = (LinearLayout) findViewById(R.id.sidemenuMaptItem);
				_sidemenuChatItem = (LinearLayout) findViewById(R.id.sidemenuChatItem);
				_sidemenuListOrderItem = (LinearLayout) findViewById(R.id.sidemenuListOrderItem);
				_sidemenuBalance = (LinearLayout) findViewById(R.id.sidemenuBalance);
				_sidemenuCreateOrderItem = (LinearLayout) findViewById(R.id.sidemenuCreateOrderItem);
				// These items stay hidden until updateTabVisibility, called from addTabs, shows
				// the ones enabled by settings.
				_sidemenuMaptItem.setVisibility(View.GONE);
				_sidemenuChatItem.setVisibility(View.GONE);
				_sidemenuListOrderItem.setVisibility(View.GONE);
				_sidemenuCreateOrderItem.setVisibility(View.GONE);

				_sidemenuListOrderTextView = (TextView) findViewById(R.id.sidemenuListOrderTextView);

				// The ambulance type also hides information, store, registration and auto-options
				// items; only then are those fields assigned.
				if(isAmbulance)
				{
					_sidemenuInformation = (LinearLayout) findViewById(R.id.sidemenuInformation);
					_sidemenuMarket = (LinearLayout) findViewById(R.id.sidemenuMarket);
					_sidemenuDriverRegistration = (LinearLayout) findViewById(R.id.sidemenuDriverRegistration);
					_sidemenuOptionsAuto = (LinearLayout) findViewById(R.id.sidemenuOptionsAuto);
					_sidemenuInformation.setVisibility(View.GONE);
					_sidemenuMarket.setVisibility(View.GONE);
					_sidemenuDriverRegistration.setVisibility(View.GONE);
					_sidemenuOptionsAuto.setVisibility(View.GONE);
				}

				// Tapping the status icon opens the side menu when connected and the action menu
				// otherwise.
				_iconImageView.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						if (app.isConnected())
							toggleSideMenu();

						else
							showMenu();
					}
				});

				_sidemenuChatTextView = (TextView) findViewById(R.id.sidemenuChatTextView);

				// Адаптация ширины сайд меню под ширину экрана
				setMenuWidth(Math.round(app.getDisplayMetrics(this).widthPixels * 1 / 5));

				setTabsAlpha(0.5F);

				{
					Intent intent = new Intent().setClass(SidemenuSampleActivity.this,
							myPredzakazActivity.class);

					predzakazTab = tabHost.newTabSpec("myPredz")
							.setContent(intent);
					View viewToSetting = null;

					// predzakazIconId is 0 on a new activity, so the marker or count decides the
					// icon: red marker, a positive count, or the black icon for zero. A
					// non-numeric app.predzakazCount throws into the outer catch and ends setup
					// early.
					if (predzakazIconId != 0) {

						viewToSetting = createTabView(tabHost.getContext(),
								predzakazIconId, app.predzakazCount);

						predzakazTab.setIndicator(viewToSetting);
					} else if (app.predzakazMarker.equals("red")) {
						predzakazIconId = R.drawable.icon_mypredzakaz_config_red;
						viewToSetting = createTabView(tabHost.getContext(),
								R.drawable.icon_mypredzakaz_config_red, app.predzakazCount);

						predzakazTab.setIndicator(viewToSetting);
					} else {

						if (Integer.parseInt(app.predzakazCount) > 0) {

							predzakazIconId = R.drawable.icon_mypredzakaz_config;
							viewToSetting = createTabView(tabHost.getContext(),
									R.drawable.icon_mypredzakaz_config, app.predzakazCount);

							predzakazTab.setIndicator(viewToSetting);
						} else {

							try {
								predzakazIconId = R.drawable.icon_mypredzakaz_config_black;
								viewToSetting = createTabView(
										tabHost.getContext(),
										R.drawable.icon_mypredzakaz_config_black,
										app.predzakazCount);

								predzakazTab.setIndicator(viewToSetting);
							} catch (Exception e) {

								app.logError(e);
							}

						}
					}

				}

				{

					final int resId = R.drawable.icon_gprs_config;

					View viewToSetting = createTabView(tabHost.getContext(),
							resId, "");

					Intent placesLisIntent = new Intent().setClass(this,
							Worksheet.class);

					// Tag "GPRS" opens Worksheet; setGprsIcon and setIdText write to this tab at
					// index 0.
					gprsTab = tabHost.newTabSpec("GPRS")
							.setIndicator(viewToSetting).setContent(placesLisIntent);

				}

				{

					final int resId = R.drawable.maps;

					View viewToSetting = createTabView(tabHost.getContext(),
							resId, "0");

					Intent placesMapIntent = new Intent().setClass(this,
							MapInfoListOrderActivityOSM.class);

					// Tag "map" opens the order map list. It is only added by addTabs when
					// show_tab_map_orders is 1.
					mapTab = tabHost.newTabSpec("map").setIndicator(viewToSetting)
							.setContent(placesMapIntent);
				}


				// Installs a VM policy built with no detections, replacing any VM policy set
				// earlier in the process.
				StrictMode.setVmPolicy(new StrictMode.VmPolicy.Builder().build());


				PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);

				// The wake lock is held on the application object and keeps the screen bright. It
				// is acquired on every onCreate without a timeout, once the earlier one is released.
				if (app.wakeLock != null && app.wakeLock.isHeld())
					app.wakeLock.release();
				app.wakeLock = pm.newWakeLock(PowerManager.SCREEN_BRIGHT_WAKE_LOCK, "telsanix.driver:MyTag");
				app.wakeLock.acquire();

				// Runs after the three specs above exist, since it adds them to tabHost.
				addTabs();

				{
					refreshStatus();
					{

						// The photo URL comes from the photo_driver setting; an empty value loads
						// nothing.
						loadDriverPhoto(app.getSetting("photo_driver")); // фото водителя

					}
				}
				// Seeds the second line with 0/0 until real values arrive.
				showSecondLine("0", "0");
				{
					// A launch intent carrying text_notification shows it in an alert, titled by
					// title_notification when present and by the app name otherwise.
					String data2 = getIntent().getStringExtra(
							"text_notification");

					String log = "text_notification:"+data2;

					if (data2 != null) {
						String data1 = getIntent().getStringExtra("title_notification");

						if(data1==null)
						{
							String msg = getResources().getString(R.string.app_name2);
							app.showAlert(msg, data2, app.mainActivity);

							log = "text_notification1:"+data2;
						}
						else
						{
							log = "text_notification2:"+data2;

							app.showAlert(data1, data2, app.mainActivity);

						}


					} 

				}

				// Repaints the tab counters from cached app values now that the tabs exist.
				setPredzakazCount(app.squareOrdersCount);
				updatePredzakazTab(app.predzakazMarker);
				setMapOrdersCount(app.listOrders.size());

			}

			catch (Exception e) {
				e.printStackTrace();
			}
		}

	}

	/**
	 * Tab 2 is the map tab only when show_tab_map_orders is 1, which is also the only case this
	 * method writes to it. A positive count switches to the highlighted icon.
	 */
	public synchronized void setMapOrdersCount(int count) {
		try {

			if (app.getIntParam("show_tab_map_orders") == 1) {

				if (count > 0) // красим в красное
				{
					setTabTextAndIcon(tabHost, 2, count + "",
							R.drawable.maps2);
				} else {
					setTabTextAndIcon(tabHost, 2, count + "",
							R.drawable.maps);
				}
			}
		} catch (Exception e) {
			app.logError(e);
		}
	}

	/**
	 * "red" forces the red icon. Otherwise app.predzakazCount chooses between the colored icon for
	 * positive counts and the black one. The drawable is also kept in app.predzakazIcon.
	 */
	public void updatePredzakazTab(String cmd) {
		try {
			String log = "color:"+cmd;

			if (cmd.equals("red")) {

				app.predzakazIcon = resources.getDrawable(R.drawable.icon_mypredzakaz_config_red);
				predzakazIconId = R.drawable.icon_mypredzakaz_config_red;

			} else {

				if (Integer.parseInt(app.predzakazCount) > 0) {

					app.predzakazIcon = resources.getDrawable(R.drawable.icon_mypredzakaz_config);
					predzakazIconId = R.drawable.icon_mypredzakaz_config;

				} else {

					app.predzakazIcon = resources.getDrawable(R.drawable.icon_mypredzakaz_config_black);
					predzakazIconId = R.drawable.icon_mypredzakaz_config_black;
				}
			}

			log = "resid:"+predzakazIconId;

			// Pre-orders sit at index 2, or at 3 when the map tab is inserted before them.
			int i =2;

			if (app.getIntParam("show_tab_map_orders") == 1) {

				i =  3;
			}
			setTabTextAndIcon(tabHost, i, app.predzakazCount + "", predzakazIconId);

		} catch (Exception e) {

			app.logError(e);
		}

	}

	/**
	 * Writes the count to tab 1, the tab from createSquareTab, with the colored icon for positive
	 * counts and the black icon for zero or less.
	 */
	public synchronized void setPredzakazCount(int count) {
		try {

			if (count > 0)
			{
				setTabTextAndIcon(tabHost, 1, count + "",
						R.drawable.icon_predzakaz_config);
			} else {

				setTabTextAndIcon(tabHost, 1, count + "",
						R.drawable.icon_predzakaz_config_black);
			}
		}

		catch (Exception e) {
			app.logError(e);
		}
	}

	// установка количества в строке левого меню
	public void setChatText(String count) {
		try {

			// A count of exactly "0" shows the bare title; anything else, such as "3", becomes
			// "title (3)".
			String title = app.getResString(R.string.chat_s_voditelem);

			if (count.equals("0")) {
				_sidemenuChatTextView.setText(title);
			} else {
				_sidemenuChatTextView.setText(title + " (" + count + ")");
			}

		} catch (Exception e) {

			app.logError(e);
		}

	}

	/**
	 * Same labelling as setChatText, applied only when show_tap_order is 1.
	 */
	public void setOrderCount(String count) {
		try {

			if (app.getIntParam("show_tap_order") == 1) {

				String title = app.getResString(R.string.created_order);

				if (count.equals("0")) {

					_sidemenuListOrderTextView.setText(title);
				} else {
					_sidemenuListOrderTextView.setText(title + " (" + count + ")");
				}
			}

		} catch (Exception e) {
			app.logError(e);
		}

	}

	/**
	 * Applies the settings-driven visibility of the rating labels and side-menu items. It also
	 * starts or stops the order refresh timer together with the order items.
	 */
	public void updateTabVisibility() 
	{

		TextView rtv = (TextView) findViewById(R.id.ratingDriverTextView);



		if (app.getIntParam("hide_rating_button") == 0) {

			_ratingTextView.setVisibility(View.VISIBLE);

			if (rtv != null) {

				// The side-menu rating appears only when the second line is off; otherwise its
				// visibility is left as it was.
				if (app.getIntParam("show_second_line") == 0)
					rtv.setVisibility(View.VISIBLE);
			}
		} else {
			_ratingTextView.setVisibility(View.GONE);
			if (rtv != null) {
				rtv.setVisibility(View.INVISIBLE);
			}

		}

		if (app.getIntParam("show_chat_tab") != 0) {

			_sidemenuChatItem.setVisibility(View.VISIBLE);
		} else {

			_sidemenuChatItem.setVisibility(View.GONE);
		}



		// Order items and the refresh timer go together: showing them restarts the timer, and
		// hiding them cancels it.
		if (app.getIntParam("show_tap_order") == 1) {

			_sidemenuListOrderItem.setVisibility(View.VISIBLE);
			_sidemenuCreateOrderItem.setVisibility(View.VISIBLE);
			startTimer();
		} else {

			_sidemenuListOrderItem.setVisibility(View.GONE);
			_sidemenuCreateOrderItem.setVisibility(View.GONE);
			if (timer != null)
				timer.cancel();
		}

		if (app.getIntParam("show_button_balance") == 1) {
			_sidemenuBalance.setVisibility(View.VISIBLE);
		} else {

			_sidemenuBalance.setVisibility(View.GONE);
		}

		String key = "tabmap";

		if (app.getSetting(key).equals("1")) {

			_sidemenuMaptItem.setVisibility(View.VISIBLE);// карта
		} else {

			_sidemenuMaptItem.setVisibility(View.GONE);// карта
		}
	}

	/**
	 * Applies the same size rule as onCreate, plus the work screen's status view when it exists. A
	 * non-numeric size throws before any view changes and is logged.
	 */
	public void setFontSize(String fontSize) 
	{
        try {

            int sizeInt = Integer.parseInt(fontSize);

            _ratingTextView.setTextSize(sizeInt);
            _topLeftTextView.setTextSize(sizeInt);
            _sputnikTextView.setTextSize(sizeInt);

            TextView rtv = (TextView) findViewById(R.id.ratingDriverTextView);
            rtv.setTextSize(sizeInt - 4);

            _balanceDriverTextView.setTextSize(sizeInt - 4);
            _sidemenuSputnikTextView.setTextSize(sizeInt - 4);

            _idbortTextView.setTextSize(sizeInt);


            _statusTextView.setTextSize(sizeInt);

            if (app.workScreen != null && app.workScreen.statusView != null)
                app.workScreen.statusView.setTextSize(sizeInt);

        } catch (Exception e) {
            app.logError(e);
        }

    }

	// периодическое обновление списка заказов
	public final void startTimer() {

		// Any previous task and timer are cancelled first, so repeated calls from
		// updateTabVisibility keep a single refresh running.
		try {

			if (timerTask != null)
				timerTask.cancel();
			if (timer != null)
				timer.cancel();

		} catch (Exception e) {
			e.printStackTrace();
		}

		try {
			timer = new Timer();
			timerTask = new TimerTask() {

				@Override
				public void run() {

					try {

						app.refreshOrders();

					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			};
			// The first run is immediate, then every 10000 ms (10 s), on the timer's own thread
			// rather than the UI thread.
			timer.schedule(timerTask, 0, 10000);

		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	/**
	 * Only "star" picks the starred icon. Either way, tab 0 gets app.driverId as its label.
	 */
	public void setGprsIcon(String cmd) {
		try {

			if (cmd.equals("star")) {

				setTabTextAndIcon(tabHost, 0, app.driverId,
						R.drawable.icon_gprs_config_star);
			} else {
				setTabTextAndIcon(tabHost, 0, app.driverId, R.drawable.icon_gprs_config);

			}
		} catch (Exception e) {
			app.logError(e);
		}
	}

	/**
	 * Shows the id with its label in the top bar and as the bare label of tab 0.
	 */
	public void setIdText(String idBort) {

		String id = app.getResString(R.string.id);
		_idbortTextView.setText(id + ":" + idBort);

		setTabText(tabHost, 0, idBort);

	}

	/**
	 * When hide_rating_button is set, only the first view is updated and hidden; the side-menu
	 * rating view keeps its text and visibility.
	 */
	public void setRatingText(String rating) {
		TextView rtv = (TextView) findViewById(R.id.ratingDriverTextView);

		if (app.getIntParam("hide_rating_button") == 0) {

			if (_ratingTextView != null) {
				_ratingTextView.setVisibility(View.VISIBLE);
				_ratingTextView.setText(rating);
			}

			if (rtv != null) {
				rtv.setVisibility(View.VISIBLE);
				rtv.setText(rating);
			}
		} else {
			if (_ratingTextView != null) {
				_ratingTextView.setVisibility(View.GONE);
				_ratingTextView.setText(rating);
			}

		}

	}

	/**
	 * Builds a new ContextMenuDialog under a fresh id each time. Disconnected, it offers connect
	 * (3), settings (4) and, unless isAmbulance, registration (94); connected, it lists status,
	 * sound, navigation and the optional items enabled by settings. Exit (500) is always last, and
	 * clicks go to handleMenuAction.
	 */
	public void showMenu() {
		try {
			Resources res = this.getResources();

			_menuDialogId++;

			if (!app.isConnected()) {

				_menuDialog = new ContextMenuDialog(this, _menuDialogId);

				String connectStr = app.getResString(R.string.connect);
				String settingsStr = app.getResString(R.string.settings);

				_menuDialog.addItem(res, connectStr,R.drawable.connect, 3);
				_menuDialog.addItem(res, settingsStr, R.drawable.tools,4);

				if(!isAmbulance)
				{
					String addDriverProfil = app
							.getResString(R.string.add_the_driver_profile);

					_menuDialog.addItem(res, addDriverProfil, R.drawable.brainstorming, 94);
				}

			} else {
				_menuDialog = new ContextMenuDialog(this, _menuDialogId);

				String free = app.getResString(R.string.free);
				String busy = app.getResString(R.string.busy);
				_menuDialog.addItem(res, free,R.drawable.chauffer_green, 1);
				_menuDialog.addItem(res, busy, R.drawable.chauffer_red,2);

				String soundstate = app.getSetting("soundstate");


				// The label offers the opposite of the stored soundstate: mute shows the enable
				// item, and any other value shows the disable item. Both use id 5.
				if (soundstate.equals("mute")) {
					String s = app.getResString(R.string.enable_sound_in_square);
					_menuDialog.addItem(res, s, R.drawable.mute,5);

				} else {
					String s = app.getResString(R.string.disable_sound_in_square);
					_menuDialog.addItem(res, s,R.drawable.sound, 5);
				}

				String navigatorStr = app.getResString(R.string.navigator);

				_menuDialog.addItem(res, navigatorStr, R.drawable.navigation,6);

				int showSos = app.getIntParam("hide_sos");
				int goHomeValue = app.getIntParam("show_button_go_home");

				// hide_sos equal to 1 adds item 93. Its label is the plain SOS text when
				// sosCommand is empty or "sos", and the cancel text otherwise.
				if (showSos == 1) {
					String commandSos = app.getSetting("sosCommand");

					String sos;
					if (commandSos.equals("") || commandSos.equals("sos")) {
						sos = "SOS";

					} else {

						String att = app.getResString(R.string.attention);
						sos = "Отменить SOS";

					}
					_menuDialog.addItem(res, sos, R.drawable.sos, 93);
					}



				String options = app.getResString(R.string.options);

				String writeToDirector = app
						.getResString(R.string.write_to_the_director);

				String whatsap = "";

				String phone_whatsap_support = app
						.getSetting("phone_whatsap_support");

				if (!phone_whatsap_support.equals("")) {
					whatsap = app.getResString(R.string.whatsap_support);
					_menuDialog.addItem(res, whatsap, R.drawable.whatsapp, 98);
				}

				String goHome = app.getResString(R.string.go_home);

				if (goHomeValue == 1)
					_menuDialog.addItem(res, goHome, R.drawable.maps,91);

                if(!isAmbulance)
                {
                    String driverCabinet = app.getResString(R.string.driver_link);
                    _menuDialog.addItem(res, driverCabinet, R.drawable.driver, 90);

                    String clientCabinet = app
                            .getResString(R.string.client_link);
                    _menuDialog.addItem(res, clientCabinet, R.drawable.user_gray,89);
                }


				int razreshit_ispolzovat_taxometr = app.getIntParam("razreshit_ispolzovat_taxometr");

				{

					// Meter items appear only when razreshit_ispolzovat_taxometr is 1: start (83),
					// an optional id-81 item, then stop (84).
					if (razreshit_ispolzovat_taxometr == 1) {
						String startCalcStr = app
								.getResString(R.string.menu_start_calculation);

						_menuDialog.addItem(res, startCalcStr, R.drawable.play,83);

							// The id-81 item needs a non-empty order id. It takes the continue
							// label when additionService exists with calcState 0, and the pause
							// label otherwise.
							if (app.additionService != null
									&& app.additionService.calcState == 0
									&& !app.taxometerOrderId.equals("")) {
								String nextStr = app.getResString(R.string.next);

								_menuDialog.addItem(res, nextStr, R.drawable.play,81);

							} else if (!app.taxometerOrderId.equals("")) {
								String endStr = app
										.getResString(R.string.menu_pause_taxometr);

								_menuDialog.addItem(res, endStr,
										R.drawable.pause, 81);
							}

						String endCalcStr = app
								.getResString(R.string.menu_stop_calculation);

						_menuDialog.addItem(res, endCalcStr, R.drawable.stop,84);

					}

				}

				if(!isAmbulance) {
					// Every slot of app.menuCommandIds is scanned; a slot is listed only with a
					// nonzero id and a non-empty label in column 0.
					for (int j = 0; j < app.menuCommandIds.length; j++) {

						if (app.menuCommandIds[j] != 0
								&& !app.menuCommands[j][0].equals(""))
							_menuDialog.addItem(res, app.menuCommands[j][0],
									R.drawable.info, app.menuCommandIds[j]);
					}
				}
			}


			String exitStr = app.getResString(R.string.exit);

			_menuDialog.addItem(res,exitStr, R.drawable.exit,500);


			_menuDialog.setOnItemClickListener(new ContextMenuDialog.ItemClickListener() {
				@Override
				public void onItemClick(int id) {
					handleMenuAction(id);
				}

			});
			showDialog(_menuDialogId);
		} catch (Exception e) {
			app.logError(e);
		}
	}

	/**
	 * This and the other layout click handlers below that check ClickGuard proceed only when
	 * ClickGuard.isAllowed() returns true.
	 */
	public void historyOnClick(View v) {
		
		if(ClickGuard.isAllowed())
		startActivity(new Intent().setClass(this, HistoryActivity.class));
	}

	public void createOrderOnClick(View v) 
	{
		if(ClickGuard.isAllowed())
		
		startActivity(new Intent().setClass(this, CreateOrderActivity.class));
	}

	public void listOrderOnClick(View v) {
		
		if(ClickGuard.isAllowed())
		startActivity(new Intent().setClass(this, ListOrderActivity.class));
	}

	/**
	 * The map screen opens only with storage permission for app.workScreen.
	 */
	public void mapOnClick(View v) {

		if(ClickGuard.isAllowed())
			if (app.hasPermission(app.workScreen,
					Manifest.permission.WRITE_EXTERNAL_STORAGE)) {

				//OSM
				startActivity(new Intent().setClass(this, MapInfoOrderActivityOSM.class));
			}
	}

	public void infoOnClick(View v) {
		if(ClickGuard.isAllowed())
		{
			Intent intent = new Intent(this,WebViewActivity.class);
			startActivity(intent);
		}
	}

	/**
	 * Same online check as menu id 96: the store opens only while app.onLine, and otherwise an
	 * attention alert is shown.
	 */
	public void marketOnClick(View v) 
	{
		if(ClickGuard.isAllowed())
		if (app.onLine)
			new MarketOpener(app);
		else {
			String att = app.getResString(R.string.attention);
			String msg3 = app
					.getResString(R.string.first_you_need_to_connect);
			app.showAlert(att, msg3, app.mainActivity);
		}
	}

	public void registrationOnClick(View v)
	{
		if(ClickGuard.isAllowed())	
		app.openDriverRegistration();
	}

	/**
	 * The preference stores the size as a string with default "22". A value that fails to parse is
	 * logged and 22 is returned.
	 */
	public int readFontSizePref() {
		try {

			SharedPreferences prefs = PreferenceManager
					.getDefaultSharedPreferences(this);
			String fontSizePref = prefs.getString(
					getString(R.string.pref_fontSizeMenu), "22");
			return Integer.parseInt(fontSizePref);

		} catch (Exception e) {

			app.logError(e);

			return 22;
		}
	}

	public void ratingDriverOnClick(View v)
	{
		Intent intent2 = new Intent(this, WebViewActivity.class);
		intent2.putExtra("action", "rating_history");
		startActivity(intent2);
		
	}

	/**
	 * The OK button calls checkBatteryOptimization, which sends the exemption request again if the
	 * app is still not exempted.
	 */
	public void showBatteryWarning() 
	{

		DialogInterface.OnClickListener listener =	new DialogInterface.OnClickListener()
		{
			@Override
			public void onClick(DialogInterface dialog,	int which)
			{

				checkBatteryOptimization();
			}
		};
		
		new AlertDialog.Builder(this)
				.setMessage("Для правильной работы таксометра при свернутом приложении необходимо отключить режим энергосбережения")
				.setPositiveButton("\u041e\u041a", listener).show();

	}

	// запрос на исключение из оптимизации батареи
	public void checkBatteryOptimization() {
		// Starts the exemption request only while the status is NOT_WHITE_LISTED, but always
		// toasts the status name.
		Enum status = BatteryOptimization.getStatus(this, this.getPackageName());

		if (status == BatteryStatus.NOT_WHITE_LISTED)
			startActivityForResult(BatteryOptimization.createRequestIntent(this, this.getPackageName(), false), requestCode);

		String log = "state:" + status.toString();

		app.showToast(status.toString());
	}

	/**
	 * Acts only on a change between "no ping" and "yes ping"; repeating the recorded value does
	 * nothing. Any string, including unknown ones, is stored, so the next known value is always
	 * treated as a change.
	 */
	public synchronized void updateConnectionStatus(String toString)
	{

	try {
	// Losing the ping takes the driver offline, writes the not-connected text in red, clears
	// currentStatus, shows the red icon and notification, and restores the full info text on the
	// work screen.
	if(toString.equals("no ping")&&!connectionStatus.equals(toString))
		{
		hideStatusViews();


		String s = "tcSet st.equals(no ping)";
		
		System.out.println(s);

		setOnlineState(false);

		String newMessageText = getResources().getString(
				R.string.not_connect);

		setStatusText(newMessageText,"FF0000");

		app.currentStatus = "";
		_iconImageView
				.setImageResource(R.drawable.circlered2);

		app.showNotification(newMessageText, R.drawable.circlered2);

		if (app.infoText.length() > 0)
			if (app.workScreen != null)
				if (app.workScreen.infoView != null)
					app.workScreen.infoView.setText(app.infoText);


	} 

	else if (toString.equals("yes ping")&&!connectionStatus.equals(toString)) {
		

		setOnLineViews();

		_iconImageView.setImageResource(R.drawable.circlegreen2);

		String newMessageText = getResources().getString(
				R.string.connection_is_established);

		String s = getResources().getString(
				R.string.key_show);

		app.showNotification(newMessageText, R.drawable.logo);

		if (app.infoText.length() > 0)
			if (app.workScreen != null)
				if (app.workScreen.infoView != null)

					if (!app.infoText.contains(s))

					{

						// Unless infoText contains the key_show text, the info view keeps only its
						// first five characters followed by six dots, so "Hello world" becomes
						// "Hello......".
						app.workScreen.infoView.setText(app.infoText.substring(0, 5) + "......");
					}
	}

	// Stored last, after the repaint, so a failure in the branch above leaves the old value and
	// lets the same state be retried.
	connectionStatus = toString;

	} catch (Exception e) {
		app.logError(e);
	}
	}

	/**
	 * Opens the settings screen from app.mainActivity when the tap is allowed.
	 */
	public void settingsOnClick(View v)
	{
		
		if(ClickGuard.isAllowed())
		{
			Intent intent2 = new Intent();
			intent2.setClass(app.mainActivity, SettingsActivity.class);
			startActivity(intent2);
		}
		
		}

	/**
	 * Re-attaches to the top-right icon the same click behavior onCreate sets; this click itself
	 * only rewires the listener.
	 */
	public void pingButtonOnClick(View v)
	{
		
		ImageView iv = (ImageView) findViewById(R.id.textViewidTopRight2);

		
		iv.setOnClickListener(new View.OnClickListener()
		{

			@Override
			public void onClick(View v) {
				if (app.isConnected())
					toggleSideMenu();

				else
					showMenu();
			}
		});

	}
	
	/**
	 * && binds tighter than ||, so the dialog shows when there is no dialog, or when it is not
	 * showing and app.connectionState is not 4. The connecting message, which includes
	 * app.serverName, is set first so the Back handler can recognise it.
	 */
	public void connectIfNeeded() {

		ProgressDialog dialog = app.progressDialog;

		if (dialog == null || !dialog.isShowing() && app.connectionState != 4) {

			connectingMessage = getResources().getString(
					R.string.connecting_to_a)
					+ " " + app.serverName;

			showLoadingDialog(connectingMessage);

		}

	}
	
	/**
	 * Opens the chat screen when the tap is allowed.
	 */
	public void  chatOnClick(View v) {
		
		if(ClickGuard.isAllowed())
		
		startActivity(new Intent().setClass(this, ChatActivity.class));
	}

	
	// проверка на взлом
	public void checkForbiddenApps() {
		// Skipped in test mode. For each forbidden entry, the connection is stopped and reset, the
		// driver is taken offline, and a delete dialog is shown naming the key and uninstalling
		// the value package. Several entries stack several dialogs.
		boolean test = app.testMode;

		if (test)
			return;

		// функция ищет запрещенное приложение и выдает диалог удаления
		Map<String, String> forbidden = app.getForbiddenPackages();

		if (forbidden.size() > 0) {

			try {

				for (Map.Entry<String, String> entry : forbidden.entrySet()) {

					String msg = getResources().getString(
							R.string.prohibited_software);

					String msg3 = getResources().getString(
							R.string.to_continue_you_must_uninstall_the_program);
					try {

						String log = "checkForbiddenPackage stopPreviousConnect "
								+ msg;
						app.stopPreviousConnect();

						app.setOnline(false);
						setOnlineState(false);

					} catch (Exception e) {
						app.logError(e);

					}
					app.resetConnection();

					showDeleteDialog(msg,
							msg3 + " " + entry.getKey(), entry.getValue());

				}

			} catch (Exception e) {
				app.logError(e);
			}

		}

	}
	
	/**
	 * Clears the status text and the cached status, zeroes the counter on tab 1, and empties the
	 * stored color, so OnClickButtonSwitch will choose free.
	 */
	public void clearStatus() {
		try {

			_statusTextView.setText("");
			app.statusResponse = "";
			app.currentStatus = "";

			setPredzakazCount(0);

			app.statusColor = "";

		} catch (Exception e) {
			app.logError(e);
		}
	}
	/**
	 * Throws unconditionally, so a view wired to it ends the process with an uncaught exception.
	 */
	public void forceCrash(View view) {
        throw new RuntimeException("This is a crash");
    }
	
	/**
	 * The current tab tag is saved to app.currentTab before all tabs are removed, and tab 0 is
	 * selected first whenever the host has children.
	 */
	public void clearTabs() {
		try {

			if (tabHost != null) {

				app.currentTab = tabHost.getCurrentTabTag();

				if (tabHost.getChildCount() > 0)
					tabHost.setCurrentTab(0);

				tabHost.clearAllTabs();
			}
		} catch (Exception e) {
			app.logError(e);
		}
	}
	/**
	 * An empty URL loads nothing. Otherwise a new thread downloads and decodes the image, then
	 * posts it through _handler so the view is changed on the main thread. Failures are only
	 * printed.
	 */
	public void loadDriverPhoto(final String pics_65x80_png) {

		if(pics_65x80_png.equals(""))
		{
		}
		else
		{
		 new Thread(new Runnable()
		{
			@Override
			public void run() {
				try {

					{
						final URL url =  new URL(pics_65x80_png);

						URLConnection conn = url.openConnection();
						conn.connect();
						final InputStream is = conn.getInputStream();
						final BufferedInputStream bis = new BufferedInputStream(is);
						final Bitmap bm = BitmapFactory.decodeStream(bis);
						bis.close();
						is.close();
						
						_handler.post(new Runnable() {
							@Override
							public void run() {
								try {

									int x = bm.getHeight();

									int resid = R.id.ImageViewPhotoDriver;

									ImageView iv = (ImageView) findViewById(resid);

									// The view's size is read before the bitmap is set and then
									// pinned in new layout params, so the photo takes the space
									// the view already had.
									int columnwidth = iv.getWidth();
									int columnheight = iv.getHeight();
									
									iv.setImageBitmap(bm);

									iv.setLayoutParams(new LinearLayout.LayoutParams(columnwidth,columnheight));

								} catch (Exception e) {
									e.printStackTrace();
								}
							}
						});
					}

				} catch (IOException e) {
					try {

						e.printStackTrace();
					} catch (Exception ee) {
						app.logError(ee);
					}
				} catch (Exception e) {
					try {

						e.printStackTrace();
					} catch (Exception ee) {
						app.logError(ee);
					}
				}
			}
		}).start();
		}
	}
	
	/**
	 * One manufacturer reads the SmartModeStatus system setting, falling back to the platform
	 * check when the setting is missing. Another always returns false. All others use
	 * isPowerSaveMode.
	 */
	public Boolean isBatterySaverOn(Context context)
	{
		// Huawei: SmartModeStatus == 4 - энергосберегающий режим включен
		if (Build.MANUFACTURER.equalsIgnoreCase("Huawei")) {
			Boolean isSaverOn = false;
		try {
			int value = Settings.System.getInt(context.getContentResolver(), "SmartModeStatus");

			if(value==4)
				isSaverOn = true;

		} catch (Settings.SettingNotFoundException e) {
			isSaverOn =  isPowerSaveMode( context);

		}

			return isSaverOn;
		}

		// For this manufacturer the method returns false whatever the setting read finds.
		if (Build.MANUFACTURER.equalsIgnoreCase("Xiaomi")) {
			try {
				ComponentName foo = new ComponentName("com.miui.powerkeeper", "com.miui.powerkeeper.ui.HiddenAppsConfigActivity");
				String len = foo.getClassName() + ";" + foo.getPackageName() + ";" + foo.flattenToShortString() + ";" + foo.flattenToString() + ";" + foo.getShortClassName() + ";" + foo.toShortString() + ";" + foo.toString();
				int value = android.provider.Settings.System.getInt(context.getContentResolver(), "com.miui.powerkeeper/com.miui.powerkeeper.ui.HiddenAppsConfigActivity");
				String res = "value:" + value;
				Boolean isSaverOn = value == 4;

			} catch (Settings.SettingNotFoundException e) {

				isPowerSaveMode( context);

			}
			return false;
		}


		return isPowerSaveMode( context);
	}
	/**
	 * Reads the platform power-save flag on API 21 and above; older versions and errors report
	 * false.
	 */
	@TargetApi(Build.VERSION_CODES.LOLLIPOP)
	public final Boolean isPowerSaveMode(Context context)
	{
		boolean isSaverOn = false;

		try {

			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {

				PowerManager pwm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
				if (pwm != null)
					isSaverOn = pwm.isPowerSaveMode();


			}

		} catch (Exception e) {
			app.logError(e);
		}

		return isSaverOn;
	}

	/**
	 * Targets the navigator package with its build-route action. When no handler exists, the
	 * update dialog is offered. lat_to and lon_to are added only when both coordinates are
	 * nonzero, so a zero in either opens the app without a destination.
	 */
	public void openYandexNavi(double backyLat, double backxlong)
	{

		try {

			Intent intent = new Intent(
					"ru.yandex.yandexnavi.action.BUILD_ROUTE_ON_MAP");
			intent.setPackage("ru.yandex.yandexnavi");
			List<ResolveInfo> list = getPackageManager()
					.queryIntentActivities(intent, 0);
			if (list == null || list.size() == 0) {

				String uri = getResources().getString(R.string.download_yandex);
				showUpdateDialog(
						app.getResString(R.string.download_yandex_navigator),
						uri,
						"yandexnavi.apk",
						SidemenuSampleActivity.this,
						"ru.yandex.yandexnavi");

			} else

			{
				if (backyLat != 0 && backxlong != 0) {
					intent.putExtra("lat_to", backyLat);
					intent.putExtra("lon_to", backxlong);
				}
				startActivity(intent);
			}

		} catch (Exception e) {

			app.logError(e);
		}
	}

	/**
	 * Builds a navigate link, latitude first, and relies on ActivityNotFoundException to detect a
	 * missing app.
	 */
	public void openWaze(double backyLat, double backxlong) {
		try {
			String url = "waze://?ll=" + backyLat + "," + backxlong
					+ "&navigate=yes";
			startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
		} catch (ActivityNotFoundException ex) {
			// If Waze is not installed, open it in Google Play:
			startActivity(new Intent(Intent.ACTION_VIEW, Uri
					.parse("market://details?id=com.waze")));
		}

	}

	/**
	 * Opens the web view with the "balance" action when the tap is allowed.
	 */
	public void balanceOnClick(View v) {
		if(ClickGuard.isAllowed())
		{
		Intent intent2 = new Intent(this, WebViewActivity.class);
		intent2.putExtra("action", "balance");
		startActivity(intent2);
		}
	}
	
	/**
	 * Opens the web view with the "pay" action; unlike the other handlers, it has no ClickGuard
	 * check.
	 */
	public void balanceDriverOnClick(View v) {
		Intent intent2 = new Intent(this, WebViewActivity.class);
		intent2.putExtra("action", "pay");
		startActivity(intent2);
	}
	
	/**
	 * Closes the side menu through app.
	 */
	public void onClickBackSideMenu(View v) {
		app.closeSideMenu();
	}
	
	/**
	 * Opens the balance page only when the current status equals the balance label, compared
	 * case-insensitively.
	 */
	public void onClickStatus(View v) 
	{
	
		
		if(app.currentStatus.toUpperCase().equals(app.getResString(R.string.schet).toUpperCase()))
		{
			
			Intent intent2 = new Intent(this, WebViewActivity.class);
			intent2.putExtra("action","balance");
			startActivity(intent2);
		}

	}

	
	/**
	 * Back asks to exit only when the driver is neither in reserve nor on an active order. An
	 * active order takes priority over reserve in the error alert.
	 */
	@Override
	public void onBackPressed() {

		try {

			String reserveS = app.getResString(R.string.key_reserve);

			if (!app.currentStatus.equals(reserveS) && app.hasActiveOrder() == false)// если он не в резерве и не на заказе
			{
				String exitS = app.getResString(R.string.exit);
				String exitFrom = app.getResString(R.string.exit_from_the_program);

				app.showExitDialog(exitS, exitFrom, app.mainActivity);
				
			} else {
				String msg = "";
				String msg2 = "";
				if (app.hasActiveOrder()) 
				{
					msg = app.getResString(R.string.error);
					msg2 = app.getResString(R.string.you_have_an_order);

					app.showAlert(msg, msg2, app.mainActivity);

				} else if (app.currentStatus.equals(reserveS)) 
				{

					msg = app.getResString(R.string.error);
					msg2 = app
							.getResString(R.string.you_are_in_reserve);

					app.showAlert(msg, msg2, app.mainActivity);

				}
			}
		} catch (Exception e) {

			app.logError(e);
		}

	}

	/**
	 * Dispatcher button in disp_button_mode 1: instead of dialling, the dispatcher is asked over
	 * the connection to call the driver back.
	 */
	public void sendDispatcherRequest(String text) {
		try {
			// The text argument is only written to the log; the command sent is fixed.
			app.log(text);
			app.sendCommand("05:ring_to_disp");
		} catch (Exception e) {
			app.logError(e);
		}
	}

}
