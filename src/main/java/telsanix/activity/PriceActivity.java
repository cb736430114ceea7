/*
 * Shows the result of a finished trip and then closes the order on the server. onCreate reads the
 * application's lastPriceInfo (order text, client info, price info). showTripPrice splits the
 * order text at the final-cost marker into a breakdown and a price, and takes the order id from
 * the client info. Back or OK sends "02:" with that order id when online, or shows an alert and
 * keeps the screen open when offline. Optional buttons send a money amount, or add the client to a
 * black list, for the order in the "id_order_last" setting. onDestroy clears that setting.
 */
package telsanix.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.text.InputType;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Display;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TableRow;
import android.widget.TextView;

import org.json.JSONException;
import org.json.JSONObject;

import unnamed.DataDownloader;
import unnamed.TextBuilder;

import telsanix.driver.OsmandApplication;
import telsanix.mycityd.R;

public class PriceActivity extends Activity {

	public TextView			priceView, breakdownView;
	public Button				okButton, moveMoneyButton;
	public String				orderInfo;
	public OsmandApplication	osmandApp;
	public SharedPreferences	preferences;

	/**
	 * Keeps the black-list confirmation so its Yes handler can dismiss it.
	 */
	public AlertDialog	dialog;

	public PriceActivity() {
		// The Handler is created and not kept.
		new Handler();
	}

	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.price);

		osmandApp = (OsmandApplication) getApplication();
		// Registers this screen with the application before any of the fields below are filled in.
		osmandApp.priceActivity = this;
		osmandApp.initActivity();
		priceView = (TextView) findViewById(R.id.price);
		breakdownView = (TextView) findViewById(R.id.rasshifrovka);
		moveMoneyButton = (Button) findViewById(R.id.id_move_money);
		// The move-money button is shown only when this parameter is exactly 1.
		int price_move_money = osmandApp.getIntParam("show_button_move_money");

		String information = "show_button_move_money:" + price_move_money;
		if (price_move_money == 1) {
			moveMoneyButton.setVisibility(View.VISIBLE);
		}
		okButton = (Button) findViewById(R.id.buttonOK);

		DisplayMetrics displayMetrics = new DisplayMetrics();
		WindowManager mngr = getWindowManager();
		Display display = mngr.getDefaultDisplay();
		display.getMetrics(displayMetrics);

		preferences = PreferenceManager.getDefaultSharedPreferences(this);

		try {

			int ww = displayMetrics.widthPixels;
			// Creating the LayoutParams
			TableRow.LayoutParams lp = new TableRow.LayoutParams(TableRow.LayoutParams.WRAP_CONTENT,
					TableRow.LayoutParams.WRAP_CONTENT);

			// 10 dp and 5 dp turned into pixels for this screen; at density 3, 10 dp gives 30 px.
			int padding_in_px = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 10, getResources()
					.getDisplayMetrics());
			int padding_in_px1 = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 5, getResources()
					.getDisplayMetrics());

			// Setting the margin for the button
			lp.setMargins(padding_in_px, padding_in_px1, padding_in_px, padding_in_px1);

			// The OK button gets horizontal margins of 10 dp on each side and a width of the full
			// screen width minus both margins; on a 1080 px screen at density 3 that is 1080 - 60
			// = 1020 px.
			okButton.setLayoutParams(lp);

			// Setting the width for the button
			okButton.setWidth(ww - 2 * padding_in_px);

			// lastPriceInfo must hold at least three entries; any failure here is caught and
			// printed, which skips the black-list button and the tab switch.
			String result[] = osmandApp.lastPriceInfo;
			String order = result[0];
			String aClient = result[1];
			String priceInfo = result[2];

			showTripPrice(order, aClient);

			// The black-list button is shown only when the setting allows it and a last order id
			// is stored.
			if (osmandApp.getBooleanSetting("show_button_black_list") && !osmandApp.getSetting("id_order_last").equals("")) {
				Button addClientToBlackList = (Button) findViewById(R.id.id_add_client_to_black_list);
				addClientToBlackList.setVisibility(View.VISIBLE);
			}
			// Switches the main screen to its "GPRS" tab while this screen is in front.
			osmandApp.mainActivity.setCurrentTab("GPRS");

		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Turns the order text into the price and its breakdown, and sets orderInfo, which
	 * onBackPressed needs to close the order.
	 */
	public void showTripPrice(String order, String aClient) {
		try {
			if (order != null) {

				String orderPrice = "0";

				String endPriceDescription = osmandApp.getResString(R.string.the_final_cost_of_the_trip).toLowerCase();
				// Splits on the lowercased final-cost string when the order contains it, and on
				// the literal "итого:" otherwise. Both are used as regular expressions.
				String splitter = (!order.contains(endPriceDescription)) ? "итого:" : endPriceDescription;
				String[] pricesInfo = order.split(splitter);

				// With no marker in the text the price stays "0". With currency empty, " 150 руб"
				// becomes "150" (trimmed, first word). With currency "руб" the currency text is
				// removed and the rest is not trimmed, giving " 150 ".
				if (pricesInfo.length > 1) {
					if (osmandApp.currency.equals("")) {
						orderPrice = pricesInfo[1].trim().split(" ")[0];
						new DataDownloader(osmandApp);
					} else {
						orderPrice = pricesInfo[1].replace(osmandApp.currency, "");
					}
				}

				final String sum = this.getIntent().getStringExtra("sum");

				// A "sum" extra in the intent replaces the parsed price on screen.
				if (sum != null) {
					priceView.setText(sum);
				} else {
					priceView.setText(orderPrice);
				}

				order = pricesInfo[0];

				// The text before the marker becomes the breakdown, one "&" field per line.
				breakdownView.setText(formatParams(order));

				// aClient must contain ";". Without it, info[1] throws, the catch prints the
				// error, and the trip meter below is left active.
				String[] info = aClient.split(";");
				orderInfo = info[0];
				String clientInfo = info[1];
			}

			if (osmandApp.tripMeter != null) {
				osmandApp.tripMeter.setActive(false);
			}

		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * For "a=1&b=2" the result is "a=1\nb=2\n". Text with no "&" is returned unchanged, without a
	 * trailing newline.
	 */
	public String formatParams(String params) {
		String[] spl = params.split("&");
		try {
			if (spl.length > 1) {
				params = "";
				for (int i = 0; i < spl.length; ++i) {
					params = params + spl[i] + "\n";
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return params;
	}

	public void buttonOK(View v) {
		onBackPressed();
	}

	public void addClientToBlackListOnClick(View v) {
		String title = osmandApp.getResString(R.string.attention);
		String msg = osmandApp.getResString(R.string.are_you_sure);

		showConfirmDialog(title, msg);
	}

	public void moveMoneyOnClick(View v) {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);

		// The dialog font size comes from preferences and is stored as a string, defaulting to
		// "20".
		final int font = Integer.valueOf(preferences.getString(
				getString(R.string.pref_fontOrderDialog), "20"));
		// Set up the input
		final EditText input = new EditText(this);
		input.requestFocus();
		// Specify the type of input expected
		input.setInputType(InputType.TYPE_CLASS_NUMBER);
		input.setTextSize(font);
		input.setFocusable(true);

		if (Build.VERSION.SDK_INT >= 21) {
			input.setShowSoftInputOnFocus(true);
		}

		builder.setTitle(osmandApp.getResString(R.string.enter_move_money_amount));

		builder.setView(input);

		// Set up the buttons
		builder.setPositiveButton(osmandApp.getResString(R.string.send), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(final DialogInterface dialog, int which) {

				// Non-numeric or empty input makes Integer.valueOf throw, and the error is logged.
				// The amount is sent only if it is above zero, a real last order id is stored (not
				// "", "-1" or "0") and the app is connected. Nothing is shown to the user
				// otherwise.
				try {
					showKeyboard();
					String sumValue = input.getText().toString();
					String idOrder = osmandApp.getSetting("id_order_last");
					String information = "sum:" + sumValue;
					int sum = Integer.valueOf(sumValue);

					if (sum > 0) {
						if (!idOrder.equals("") && !idOrder.equals("-1") && !idOrder.equals("0")) {
							JSONObject sumWithIdOrderJson = new JSONObject();
							try {
								sumWithIdOrderJson.put("sum", sumValue);
								// The sent payload looks like
								// move_money:{"sum":"150","id_order":"42"}, with both values as
								// strings.
								sumWithIdOrderJson.put("id_order", idOrder);
							} catch (JSONException ex) {
								osmandApp.logError(ex);
							}

							if (osmandApp.isConnected()) {
								osmandApp.sendCommand("move_money:" + sumWithIdOrderJson.toString());
							}
						}

					} else {
						information = "sum<=0:" + sumValue;
					}

				} catch (Exception e) {
					osmandApp.logError(e);
				}
			}
		});
		builder.setNegativeButton(osmandApp.getResString(R.string.cancel), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				showKeyboard();
			}
		});
		AlertDialog dialog = builder.create();
		// The buttons exist only once the dialog is shown, so their font size is applied in this
		// listener.
		DialogInterface.OnShowListener onShowListener = new DialogInterface.OnShowListener() {
			@Override
			public void onShow(DialogInterface d) {
				Button btnOK = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
				btnOK.setTextSize(font);
				Button btnCancel = dialog.getButton(AlertDialog.BUTTON_NEGATIVE);
				btnCancel.setTextSize(font);
			}
		};

		dialog.setOnShowListener(onShowListener);
		dialog.show();

		// showKeyboard and hideKeyboard both toggle the soft keyboard rather than set it, so each
		// call flips whatever state the keyboard is in.
		hideKeyboard();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Clears the last order id, so the black-list and move-money actions do nothing for this
		// order on a later screen.
		osmandApp.setPref("id_order_last", "");
	}

	@Override
	public void onBackPressed() {
		try {
			// orderInfo is the part of aClient before ";". For "order:42" the command is "02:42";
			// without a ":" part, "02:next zakaz" is sent. If orderInfo is null the exception is
			// caught and the screen closes without sending anything.
			String[] info = orderInfo.split(":");
			if (osmandApp != null) {
				if (osmandApp.isConnected()) {

					if (info.length > 1) {
						String orderId = info[1];
						osmandApp.sendCommand("02:" + orderId);
						if (osmandApp.currentOrder != null) {
							// Clears the current order id once its close command is sent.
							osmandApp.currentOrder.id = "";
						}
					} else {
						osmandApp.sendCommand("02:" + "next zakaz");
					}
				} else {

					String err = osmandApp.getResString(R.string.error);

					String lastValueFaled = osmandApp.getResString(R.string.last_action_failed_the_connection_to_the_server_is_lost);

					osmandApp.showAlert(err,
							lastValueFaled,
							this);
					return;
				}
			} else {
				// Without the application object, finish is called, and super.onBackPressed below
				// still runs.
				finish();
			}

		} catch (Exception e) {
			e.printStackTrace();
		}
		// Not reached after the offline alert, so the screen stays open and the order can be finished later.
		super.onBackPressed();

	}

	/**
	 * The message dialog can only be closed with its OK button.
	 */
	public void showMessage(String title, String message) {
		try {
			AlertDialog.Builder builder = new AlertDialog.Builder(PriceActivity.this);
			String ok = osmandApp.getResString(R.string.ok);
			builder.setTitle(title).setMessage(message)
					.setCancelable(false)
					.setPositiveButton(ok, null);

			builder.setInverseBackgroundForced(true);
			AlertDialog alert = builder.create();
			alert.show();
		} catch (Exception e) {
			osmandApp.logError(e);
		}
	}

	public void showConfirmDialog(String title, String msg) {
		try {
			AlertDialog.Builder builder = new AlertDialog.Builder(PriceActivity.this);
			String yesDesctiption = osmandApp.getResString(R.string.yes);
			String noDesctiption = osmandApp.getResString(R.string.no);
			builder.setTitle(title).setMessage(msg)
					.setCancelable(false)
					.setPositiveButton(yesDesctiption,
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int id) {

									// When online, sends "bort_black_list_for_driver:" plus the
									// stored last order id. When offline, shows a message and
									// dismisses the confirmation kept in the dialog field.
									boolean canConnectToHost = osmandApp.isConnected();

									if (canConnectToHost) {
										String idOrder = osmandApp.getSetting("id_order_last");
										String action = TextBuilder.start("bort_black_list_for_driver:").append(idOrder).toString();

										osmandApp.sendCommand(action);

									} else {
										String attention = osmandApp.getResString(R.string.attention);
										String wrongConnection = osmandApp.getResString(R.string.connection_to_the_server_check_your_internet_connection);

										showMessage(attention, wrongConnection);
										PriceActivity.this.dialog.dismiss();
									}
								}
							})
					.setNegativeButton(
							noDesctiption,
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int id) {
								}
							});

			builder.setInverseBackgroundForced(true);

			AlertDialog alert = builder.create();
			// Stored before showing so that the Yes handler can reach it through
			// PriceActivity.this.dialog.
			this.dialog = alert;
			alert.show();
		} catch (Exception e) {
			osmandApp.logError(e);
		}

	}

	public void showKeyboard() {
		InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.toggleSoftInput(InputMethodManager.SHOW_IMPLICIT, 0);
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	public void hideKeyboard() {
		InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);
	}
}
