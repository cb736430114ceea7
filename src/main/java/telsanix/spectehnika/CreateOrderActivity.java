/*
 * Provides the order-entry screen: it collects a pickup and drop-off point, a client phone, a
 * time, a comment, an assignee, optional sums, and a service type with its options, then posts
 * everything as one JSON payload. Most inputs are written straight to app preferences
 * (setPref/saveJson), and onResume rebuilds the visible fields from those stored values. A
 * background thread started in onCreate loads services and options. It then builds the service
 * spinner on the UI thread, and choosing a service fills per-group option spinners that add to
 * selectedOptions. buttonSaveOnClick validates the form and calls sendOrder on a worker thread; a
 * success reply clears both the form and the stored values.
 */
package telsanix.spectehnika;

import android.Manifest;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.text.InputType;
import android.text.TextUtils;
import android.text.format.DateFormat;
import android.util.Patterns;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;

import com.github.reinaldoarrosi.maskededittext.MaskedEditText;
import com.google.i18n.phonenumbers.NumberParseException;
import com.google.i18n.phonenumbers.PhoneNumberUtil;
import com.google.i18n.phonenumbers.Phonenumber;

import java.io.UnsupportedEncodingException;
import java.lang.reflect.Constructor;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import unnamed.BaseActivity;
import unnamed.OptionSpinnerView;
import unnamed.RequestParam;

import telsanix.driver.OsmandApplication;
import telsanix.mycityd.R;

/**
 * The activity is its own listener for the date and time pickers, so onTimeSet can read the chosen
 * date back from the still-open datePicker.
 */
public class CreateOrderActivity extends BaseActivity implements DatePickerDialog.OnDateSetListener,
	TimePickerDialog.OnTimeSetListener
{
	/**
	 * Kept in a field because onTimeSet reads the year, month and day from it after the time is
	 * chosen.
	 */
	public DatePickerDialog datePicker;
	/**
	 * Held so a second OK press on the date dialog does not open a second time picker while one is
	 * showing.
	 */
	public TimePickerDialog timePicker;
	public TextView whenTextView;
	/**
	 * Shared by showCommentDialog and showPhoneDialog; each dismisses any dialog still showing
	 * before it builds its own.
	 */
	public Dialog dialog;
	public OsmandApplication app;
	/**
	 * Only its time zone is used, as the zone for the "current time" defaults in the pickers.
	 */
	public Calendar calendar;
	/**
	 * Alias of this activity, assigned in onCreate, for use as a Context and alert owner inside
	 * anonymous listeners.
	 */
	public CreateOrderActivity self;

	/**
	 * Id of the chosen service, set when the top spinner changes and sent as id_slugbi; it stays
	 * null until a service is picked.
	 */
	public String slugbiId;
	public JSONArray options;
	/**
	 * Options whose parent_ids is empty or "null", which act as group headers; built by
	 * splitOptionsByParent and read by fillOptionsForSlugbi.
	 */
	public ArrayList<HashMap<String, String>> headerOptions;
	public JSONArray slugbi;
	private final SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm");

	/**
	 * Created when the activity is constructed on the main thread, so Runnables posted from worker
	 * threads run on the UI thread.
	 */
	public Handler handler = new Handler();
	/**
	 * Option objects picked in the group spinners, appended in selection order; sendOrder keeps
	 * only the newest entry per parent_ids.
	 */
	public JSONArray selectedOptions = new JSONArray();
	
	/**
	 * Empties every visible field, sets the service spinner back to position 0 and drops the
	 * selected options. It also blanks the matching stored values, so a later onResume cannot
	 * bring the old order back. Called from sendOrder's success path on the UI thread.
	 */
	public static void clearOrderForm(CreateOrderActivity activity)
    {
        ((EditText) activity.findViewById(R.id.textViewPhone)).setText("");

        ((TextView) activity.findViewById(R.id.textViewOtkudaNiz)).setText("");
        ((TextView) activity.findViewById(R.id.textViewKuda)).setText("");
        ((TextView) activity.findViewById(R.id.kogdaTextView)).setText("");

        ((TextView) activity.findViewById(R.id.summaZakazaEditText)).setText("");
        ((TextView) activity.findViewById(R.id.otkatEditText)).setText("");
        // The service spinner sits inside optionHeaderLayout and was added there by
        // addOptionSpinner; position 0 is the entry treated as "nothing chosen".
        LinearLayout spinnerLayout = (LinearLayout) activity.findViewById(R.id.optionHeaderLayout);
        ((Spinner)spinnerLayout.findViewById(R.id.spinner)).setSelection(0);
        activity.selectedOptions = new JSONArray();

        ((TextView) activity.findViewById(R.id.commentEditText)).setText("");
        ((TextView) activity.findViewById(R.id.idbortEditText)).setText("");

        // The two points are reset to empty JSON objects. sendOrder skips tochka2 when it reads
        // "{}", and onResume then shows blank addresses.
        activity.app.saveJson("tochka1", new JSONObject());
        activity.app.saveJson("tochka2", new JSONObject());
        activity.app.setPref("textViewPhone", "");
        activity.app.setPref("comentText", "");
        activity.app.setPref("naznachit_poz", "");
        activity.app.setPref("summa_otkata", "");
        activity.app.setPref("summa_zakaza", "");
        activity.app.setPref("naznachit_phone", "");
        activity.app.setPref("kogdaTextView", "");

    }
	
	/**
	 * Delegates to backDispatcher; unlike onBackPressed, it does not also call app.goBack.
	 */
	public void backOnClick(View view)
    {
        backDispatcher.handleBack();
    }
	
	/**
	 * Checks the form in a fixed order: pickup address, then phone, then service. The first check
	 * that fails shows an alert and stops. Sending happens on a new thread because sendOrder does
	 * blocking network I/O; that thread's exceptions go to app.logError.
	 */
	public void buttonSaveOnClick(View view)
    {
        try {
            final String phone = ((EditText) findViewById(R.id.textViewPhone)).getText().toString();
            String i = ((TextView) findViewById(R.id.textViewOtkudaNiz)).getText().toString();

            LinearLayout spinnerLayout = (LinearLayout) findViewById(R.id.optionHeaderLayout);
            final Spinner mySpinner = (Spinner)spinnerLayout.findViewById(R.id.spinner);
            // Position 0 counts as "no service selected", matching the position > 0 test in the
            // service spinner's listener.
            int position = mySpinner.getSelectedItemPosition();
            if (i.equals(""))
            {
                String msg = app.getResString(R.string.error);
                app.showAlert(msg, "Задайте адрес откуда забрать клиента", self);
                return;
            }
            // Only the text's shape is checked here, with the platform PHONE pattern; an empty
            // field fails the first test before the pattern is tried.
            if (TextUtils.isEmpty(phone) || !Patterns.PHONE.matcher(phone).matches()) {
                String msg = app.getResString(R.string.error);
                app.showAlert(msg, "Телефон введен в неправильном формате. Исправьте.", self);
                return;
            }
            if(position==0){
                String msg = app.getResString(R.string.error);
                app.showAlert(msg, "Выберите вид техники.", self);
                return;
            }

            // The "when" text is sent as is; sendOrder turns the localized "now" string into an
            // empty dt_predv.
            final String when = ((TextView) findViewById(R.id.kogdaTextView)).getText().toString();
            final String comment = ((TextView) findViewById(R.id.commentEditText)).getText().toString();
            new Thread()
            {
                public void run()
                {
                    try
                    {
                        sendOrderInBackground(CreateOrderActivity.this, phone, when, comment);
                    }
                    catch (Exception e)
                    {
                        app.logError(e);
                    }
                }
            }.start();

        }
        catch (Exception e)
        {
            app.logError(e);
        }
    }

	/**
	 * Static bridge so the anonymous Thread can reach the activity's sendOrder; the arguments are
	 * the phone, the time text and the comment, in that order.
	 */
	public static void sendOrderInBackground(CreateOrderActivity activity, String s, String s1, String s2)
    {
        activity.sendOrder(s, s1, s2);
    }

	/**
	 * Runs the dispatcher's back handling and then app.goBack, instead of the default Activity
	 * back behavior.
	 */
	@Override
	public void onBackPressed()
    {
        backDispatcher.handleBack();
        app.goBack();
    }
	
	/**
	 * Edits summa_otkata in a modal dialog, prefilled from settings. OK stores the text only in
	 * preferences; onResume copies it into otkatEditText. Cancel and the back key both close the
	 * dialog without saving.
	 */
	public void onClickOtkat(View v)
    {
        final Dialog dialog =  new Dialog(this, R.style.Dialog);
        dialog.getWindow().setBackgroundDrawableResource(R.color.header_bg2);
        dialog.setContentView(R.layout.otkat_dialog);
        dialog.setTitle(getResources().getString(R.string.summa_otkata));
        String summa_otkata = app.getSetting("summa_otkata");
        final EditText summaOtkataEditText = (EditText) dialog.findViewById(R.id.summaOtkataEditText);
        summaOtkataEditText.setText(summa_otkata);
        Button okButton = (Button) dialog.findViewById(R.id.dialogButtonOK);
        // if button is clicked, close the custom dialog
        okButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                String text = summaOtkataEditText.getText().toString();
				app.setPref("summa_otkata", text);
				dialog.dismiss();
            }
        });

        Button cancelButton = (Button) dialog.findViewById(R.id.dialogButtonCancel);
        // if button is clicked, close the custom dialog
        cancelButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                dialog.dismiss();
            }
        });
		// Consumes the back key so it closes only the dialog and does not reach the activity's
		// onBackPressed.
		dialog.setOnKeyListener(new DialogInterface.OnKeyListener()
        {
            @Override
            public boolean onKey(DialogInterface arg0, int keyCode, KeyEvent event)
            {
                if (keyCode == KeyEvent.KEYCODE_BACK)
                {
                    dialog.dismiss();
					return true;
                }
                return false;
            }
        });

		dialog.show();
	}

	/**
	 * Same flow as onClickOtkat, but for summa_zakaza; sendOrder later sends it as fix_price when
	 * it is neither empty nor "0".
	 */
	public void onClickSummaZakaza(View v)
    {
        final Dialog dialog =  new Dialog(this, R.style.Dialog);
        dialog.getWindow().setBackgroundDrawableResource(R.color.header_bg2);
        dialog.setContentView(R.layout.summa_zakaza_dialog);
        dialog.setTitle(getResources().getString(R.string.summa_zakaza));
        String summa_zakaza = app.getSetting("summa_zakaza");
        final EditText summaEditText = (EditText) dialog.findViewById(R.id.summaEditText);
        summaEditText.setText(summa_zakaza);
        Button okButton = (Button) dialog.findViewById(R.id.dialogButtonOK);
        // if button is clicked, close the custom dialog
        okButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                String text = summaEditText.getText().toString();
                app.setPref("summa_zakaza", text);
				dialog.dismiss();
            }
        });

        Button cancelButton = (Button) dialog.findViewById(R.id.dialogButtonCancel);
        // if button is clicked, close the custom dialog
        cancelButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                dialog.dismiss();
            }
        });
		dialog.setOnKeyListener(new DialogInterface.OnKeyListener()
        {
            @Override
            public boolean onKey(DialogInterface arg0, int keyCode, KeyEvent event)
            {
                if (keyCode == KeyEvent.KEYCODE_BACK)
                {
                    dialog.dismiss();
					return true;
                }
                return false;
            }
        });

		dialog.show();

	}
	
	/**
	 * Turns a JSON array of objects into a list of their "name" strings and appends an
	 * OptionSpinnerView to the given layout. A name that fails to read is left null in the list.
	 * Each call adds one more spinner, so callers clear the layout first when it must be rebuilt.
	 */
	public void addOptionSpinner(final JSONArray jarr, String title, AdapterView.OnItemSelectedListener listener, int layoutId) {
        try {
            LinearLayout optionMainLayout = (LinearLayout) findViewById(layoutId);

            String[] jarrStr = null;
            if (jarr != null) {
                jarrStr = new String[jarr.length()];
                for (int i = 0; i < jarrStr.length; i++) {
                    try {
                        jarrStr[i] = jarr.getJSONObject(i).getString("name");
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }
            // The list is copied into an ArrayList; the list from Arrays.asList cannot change
            // size.
            List<String> list = Arrays.asList(jarrStr);
            ArrayList<String> einliste = new ArrayList<String>(list);

            optionMainLayout.addView(new OptionSpinnerView(
                    self, //your context
                    einliste, //your list
                    title, listener));


        } catch (Exception e) {
            e.printStackTrace();
        }
    }

	/**
	 * Cleans a value before URL-encoding it as UTF-8. Double quotes are removed, ';' becomes ',',
	 * '#' becomes '/', and every "null" substring is dropped. For example, a;b#"c" becomes a,b/c
	 * and is encoded as a%2Cb%2Fc. Null gives ""; if encoding throws, the original text is
	 * returned unencoded.
	 */
	public String urlEncode(String s) {
        String utfStr = s;
        if (s == null)
            return "";

        try {
            utfStr = URLEncoder.encode(s.replaceAll("\"", "").replaceAll(";", ",").replaceAll("#", "/").replaceAll("null", ""), "UTF-8");

        } catch (UnsupportedEncodingException e1) {
            e1.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return utfStr;
    }
	
	/**
	 * Removes every child view and asks for relayout and redraw, so old option spinners vanish
	 * before new ones are added.
	 */
	public void clearLayout(LinearLayout ll) {
        ll.removeAllViews();
        ll.requestLayout();
        ll.invalidate();
    }

	/**
	 * Opens a comment editor. OK saves the text to the comentText preference and shows it in
	 * commentEditText at once, then closes. Cancel and back close without saving.
	 */
	public void showCommentDialog()
    {

        try
        {
            if (dialog != null && dialog.isShowing())
            {
                dialog.dismiss();
            }
            dialog = new Dialog(this, R.style.Dialog);
            dialog.getWindow().setBackgroundDrawableResource(R.color.backgroundColorBlack);
            dialog.setContentView(R.layout.text_dialog_comment);
			String comment_for_driver = getResources().getString(R.string.comment_for_driver);
            dialog.setTitle(comment_for_driver);

            final EditText editText1 = (EditText) dialog.findViewById(R.id.editText1);

            Button okButton = (Button) dialog.findViewById(R.id.dialogButtonOK);
            // if button is clicked, close the custom dialog
            okButton.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    String text1 = editText1.getText().toString();

                    app.setPref("comentText", text1);
					((TextView) findViewById(R.id.commentEditText)).setText(text1);

					dialog.dismiss();
                }
            });

            Button cancelButton = (Button) dialog.findViewById(R.id.dialogButtonCancel);
            // if button is clicked, close the custom dialog
            cancelButton.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    dialog.dismiss();
                }
            });

            dialog.setOnKeyListener(new DialogInterface.OnKeyListener()
            {
                @Override
                public boolean onKey(DialogInterface arg0, int keyCode, KeyEvent event)
                {
                    if (keyCode == KeyEvent.KEYCODE_BACK)
                    {
                        dialog.dismiss();
						return true;
                    }
                    return false;
                }
            });

			dialog.show();

		}
		catch (Exception e)
        {
            app.logError(e);
        }

	}
	
	/**
	 * Asks for either a call sign (editText1) or a phone (editText2) for the assignee. A non-empty
	 * call sign wins: the stored phone is cleared. Otherwise the phone must pass libphonenumber
	 * checks, or the dialog stays open with an error. On success the call sign, or else the phone,
	 * is shown in idbortEditText.
	 */
	public void showPhoneDialog()
    {

        try
        {
            if (dialog != null && dialog.isShowing())
            {
                dialog.dismiss();
            }
            dialog = new Dialog(this, R.style.Dialog);
            dialog.getWindow().setBackgroundDrawableResource(R.color.backgroundColorBlack);
            dialog.setContentView(R.layout.text_dialog_naznachit);
			String några_poz_or_phone = getResources().getString(R.string.pozivnoi_or_phone);
            dialog.setTitle(några_poz_or_phone);

            final EditText editText1 = (EditText) dialog.findViewById(R.id.editText1);
			final EditText editText2 = (EditText) dialog.findViewById(R.id.editText2);

            Button okButton = (Button) dialog.findViewById(R.id.dialogButtonOK);
            // if button is clicked, close the custom dialog
            okButton.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    // Both values are stored before validation, so a rejected phone has to be
                    // blanked again on the error path.
                    String text1 = editText1.getText().toString();
					app.setPref("naznachit_poz", text1);
                    String text2 = editText2.getText().toString();
					app.setPref("naznachit_phone", text2);
					if (text1.equals("")) {
					// The country code comes from the kod_strani setting with any '+' removed. It
					// is turned into a region code so that numbers typed without an international
					// prefix can still be parsed. A non-numeric setting throws
					// NumberFormatException, which is caught and leaves number null.
					String curr_code = app.getSetting("kod_strani").replace("+", "");
					PhoneNumberUtil phoneUtil = PhoneNumberUtil.getInstance();

					String phoneNumber = text2;
					Phonenumber.PhoneNumber number = null;
					try
					{
						number = phoneUtil.parse(phoneNumber, phoneUtil.getRegionCodeForCountryCode(Integer.parseInt(curr_code)));
					}
					catch (NumberParseException e)
					{
						e.printStackTrace();
					}
					catch (NullPointerException e)
					{
						e.printStackTrace();
					}
					catch (NumberFormatException e)
					{
						e.printStackTrace();
					}

					boolean isValid = false;
					PhoneNumberUtil.PhoneNumberType numberType = null;

					if (number != null)
					{
						isValid = phoneUtil.isValidNumber(number);
						numberType = phoneUtil.getNumberType(number);
						String numberText1 = String.valueOf(number.getCountryCode());
						String numberText2 = String.valueOf(number.getNationalNumber());
					}

					// Accepts a number only if it is valid and its type is MOBILE or
					// FIXED_LINE_OR_MOBILE; a number that failed to parse (null) is always
					// rejected.
					boolean toMuch = (isValid && (PhoneNumberUtil.PhoneNumberType.MOBILE == numberType || PhoneNumberUtil.PhoneNumberType.FIXED_LINE_OR_MOBILE == numberType));
					if (!toMuch)
					{
						String msg = app.getResString(R.string.error);
						app.showAlert(msg, "Телефон введен в неправильном формате. Исправьте.", self);
						app.setPref("naznachit_phone", "");
						return;
					}
					}
					else app.setPref("naznachit_phone", "");
                    ((TextView) findViewById(R.id.idbortEditText)).setText(text1.equals("") ? text2 : text1);

                    // Reached only when the call sign is non-empty or the phone passed validation;
                    // the return above keeps the dialog open on failure.
                    dialog.dismiss();
                }
            });

            Button cancelButton = (Button) dialog.findViewById(R.id.dialogButtonCancel);
            // if button is clicked, close the custom dialog
            cancelButton.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    dialog.dismiss();
                }
            });

            dialog.setOnKeyListener(new DialogInterface.OnKeyListener()
            {
                @Override
                public boolean onKey(DialogInterface arg0, int keyCode, KeyEvent event)
                {
                    if (keyCode == KeyEvent.KEYCODE_BACK)
                    {
                        dialog.dismiss();
						return true;
                    }
                    return false;
                }
            });

			dialog.show();

		}
		catch (Exception e)
        {
            app.logError(e);
        }

	}
	
	/**
	 * Runs on a worker thread from onCreate. It fetches services and options with a blocking GET,
	 * and does nothing if no server host is set. An error reply or empty reply shows a toast,
	 * waits 5 seconds and calls itself again, with no retry limit. A good reply is parsed here,
	 * and the spinners are built in a Runnable posted to the UI thread.
	 */
	public void loadSlugbiOptions() {
        JSONObject result = new JSONObject();

        try {
            if (!app.getServerHost().equals("")) {

                final String response = app.httpGet(
                        "http://" + app.getServerHost() + "/driverService2/getSlugbiAndOptions.php");

                if (response.equals("connectionerror") || response.equals("error") || response.equals("")) {
                    // Toasts must be shown from the main thread
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            Toast.makeText(app, "Ошибка при загрузке служб:" + response, Toast.LENGTH_LONG).show();
                        }
                    });

                    // Sleeps on the worker thread, so the UI stays responsive between retries.
                    Thread.sleep(5000);
                    loadSlugbiOptions();

                } else {
                    // The reply must hold "slugbi", "options" and "hint"; a missing key throws,
                    // and the exception is only printed, so no spinner is built.
                    result = new JSONObject(response);

                    slugbi = result.getJSONArray("slugbi");
                    options = result.getJSONArray("options");
                    final String hint = result.getString("hint");
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            // Service spinner listener: position p maps to slugbi index p - 1, and
                            // position 0 is ignored. Changing the service clears the option
                            // spinners and all selected options before the groups for the new
                            // service are built.
                            AdapterView.OnItemSelectedListener listener = new AdapterView.OnItemSelectedListener() {

                                @Override
                                public void onItemSelected(
                                        AdapterView<?> parent, View view,
                                        int position, long id) {
                                    if (position > 0) {
                                        LinearLayout optionsLayout = (LinearLayout) findViewById(R.id.optionLayout);
                                        clearLayout(optionsLayout);
                                        selectedOptions = new JSONArray();
                                        // Needs headerOptions, which splitOptionsByParent fills in
                                        // the same posted Runnable before any selection can
                                        // happen.
                                        fillOptionsForSlugbi(position);
                                        try {
                                            JSONObject objResp = slugbi.getJSONObject(position - 1);
                                            slugbiId = objResp.getString("id");
                                        } catch (Exception e) {
                                            e.printStackTrace();
                                        }
                                    }
                                }

                                @Override
                                public void onNothingSelected(AdapterView<?> parent) {

                                }
                            };

                            // The spinner title is the server-provided hint.
                            addOptionSpinner(slugbi, hint, listener, R.id.optionHeaderLayout);

                            // Has to run after options is set; it builds headerOptions, which the
                            // service listener relies on.
                            splitOptionsByParent(options);
                        }
                    });
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

	/**
	 * Goes through every option and builds a display name with its price parts. For example, name
	 * X with fix 500 and proc 10 becomes "X (500 <currency> 10%)". With only fix 500 it becomes "X
	 * (500 <currency>)", and with only proc 10 it becomes "X (10%)". Entries whose parent_ids is
	 * "" or "null" are group headers and go into headerOptions; the rest go into a local list.
	 */
	public final void splitOptionsByParent(JSONArray options) {
        int count = options.length();
        String[] values = new String[count];
        headerOptions = new ArrayList<HashMap<String, String>>();
        final ArrayList<HashMap<String, String>> optionsArray = new ArrayList<HashMap<String, String>>();
        for (int i = 0; i < values.length; i++) {
            try {
                HashMap<String, String> data = new HashMap<String, String>();
                JSONObject tmp = options.getJSONObject(i);
                String id = app.getJsonString(tmp, "id");
                String name = app.getJsonString(tmp, "name");
                String fix_ = app.getJsonString(tmp, "fix");
                String proc = app.getJsonString(tmp, "proc");
                String id_parent = app.getJsonString(tmp, "parent_ids");
                String for_services = app.getJsonString(tmp, "for_services");
                if (!fix_.equals("")) {
                    if (proc.equals("")) name += " (" + fix_ + " " + app.currency + ")";
                    else name += " (" + fix_ + " " + app.currency + " " + proc + "%)";
                } else {
                    if (!proc.equals("")) name += " (" + proc + "%)";
                }
                data.put("id", id);
                data.put("name", name);
                data.put("parent_ids", id_parent);
                data.put("for_services", for_services);
                if (id_parent.equals("null") || id_parent.equals("")) {
                    headerOptions.add(data);
                } else {
                    optionsArray.add(data);
                }
            } catch (JSONException e) {
                values[i] = "";
                e.printStackTrace();
            }

        }
    }

	/**
	 * Builds one spinner per option group that applies to the service at the given spinner
	 * position. A header applies when its brace-wrapped for_services list contains the service id
	 * exactly. For example, "{2,7}" gives ["2","7"], which matches id "7" but not "17". Each
	 * group's options are those whose for_services has the id and whose parent_ids has the header
	 * id.
	 */
	public void fillOptionsForSlugbi(final int position) {
        try {

            JSONObject objResp = slugbi.getJSONObject(position - 1);
            String id = objResp.getString("id");

            ArrayList<HashMap<String, String>> finalHeaders = new ArrayList<HashMap<String, String>>();
            for (int i = 0; i < headerOptions.size(); i++) {
                HashMap<String, String> obj3 = headerOptions.get(i);
                // If for_services names the same service twice, the header is added twice and its
                // group spinner appears twice.
                String[] for_services = obj3.get("for_services").replace("{", "").replace("}", "").split(",");
                for (int j = 0; j < for_services.length; j++) {
                    String current_service = for_services[j];
                    if (current_service.equals(id)) {
                        finalHeaders.add(obj3);
                    }
                }
            }
            for (int i = 0; i < finalHeaders.size(); i++) {
                final List<JSONObject> newDatas = new ArrayList<JSONObject>();
                HashMap<String, String> obj2 = finalHeaders.get(i);
                String c_id = obj2.get("id");
                String c_name = obj2.get("name");
                JSONArray jarr = new JSONArray();
                for (int j = 0; j < options.length(); j++) {
                    JSONObject oss = options.getJSONObject(j);
                    // Braces are removed from both lists, which are then split on commas. An
                    // option is added once for each matching service and parent pair, so duplicate
                    // ids in either list add it more than once.
                    String id_parent = app.getJsonString(oss, "parent_ids").replace("{", "").replace("}", "");
                    String opt_for_services = app.getJsonString(oss, "for_services").replace("{", "").replace("}", "");

                    for (int j2 = 0; j2 < opt_for_services.split(",").length; j2++) {
                        String current_opt_service = opt_for_services.split(",")[j2];

                        if (current_opt_service.equals(id)) {
                            for (int k = 0; k < id_parent.split(",").length; k++) {
                                if (id_parent.split(",")[k].equals(c_id)) {
                                    jarr.put(oss);
                                    newDatas.add(oss);
                                }
                            }
                        }
                    }
                }

                // Groups with no matching options get no spinner.
                if (jarr.length() > 0) {
                    final JSONArray sorted = new JSONArray();
                    // Sorted by the numeric value of "sort". Integer parsing makes "10" come after
                    // "9"; plain string order would do the reverse.
                    Collections.sort(newDatas, new JsonKeyComparator("sort", Integer.class));

                    for (int j = 0; j < newDatas.size(); j++)
                        sorted.put(newDatas.get(j));
                    // For this group, every earlier choice from newDatas is removed from
                    // selectedOptions before the new one is added, so each group keeps at most one
                    // entry. Position p maps to sorted index p - 1. At position 0,
                    // getJSONObject(-1) throws and is caught, which leaves the group with no
                    // selection.
                    AdapterView.OnItemSelectedListener listener = new AdapterView.OnItemSelectedListener() {

                        @Override
                        public void onItemSelected(
                                AdapterView<?> parent, View view,
                                int position, long id) {
                            String item = (String) parent.getItemAtPosition(position);
                            // Walks backwards so removing an entry does not shift the indexes
                            // still to be checked.
                            for (int k = selectedOptions.length() - 1; k >= 0; k--) {
                                if (newDatas.contains(selectedOptions.opt(k))) selectedOptions.remove(k);
                            }
                            try {
                                JSONObject objectResponse = sorted.getJSONObject(position - 1);
                                selectedOptions.put(objectResponse);

                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }

                        @Override
                        public void onNothingSelected(AdapterView<?> parent) {

                        }
                    };

                    addOptionSpinner(sorted, c_name, listener, R.id.optionLayout);
                }
            }

        } catch (JSONException e1) {
            e1.printStackTrace();
        }

    }

	/**
	 * Runs on a worker thread. It reads the stored values, builds the JSON payload, and POSTs it
	 * as the jsonString parameter to createOrder.php. The result is reported through Runnables
	 * posted to the UI thread. A reply starting with "{" counts as success: the form is cleared
	 * and message_ is shown. A reply of exactly "false" shows a generic error, and anything else
	 * is shown appended to the error text.
	 */
	public final void sendOrder(String phone2, String dtPredv, String comment) {
        try {
            final String response;
            String naznachit_poz = app.getSetting("naznachit_poz");
            String summa_otkata = app.getSetting("summa_otkata");
            String summa_zakaza = app.getSetting("summa_zakaza");
            String naznachit_phone = app.getSetting("naznachit_phone");
            // Called off the UI thread; the progress indicator is hidden only in the posted result
            // Runnables.
            app.showProgress("Создаем заказ", this);

            String language = Locale.getDefault().getLanguage();
            JSONObject object = new JSONObject();
            JSONArray arr = new JSONArray();


            object.put("ver", urlEncode(String.valueOf(app.getVersionCode())));
            object.put("phone", urlEncode(app.login));
            object.put("comment", urlEncode(comment));
            object.put("naznachit_poz", urlEncode(naznachit_poz));
            object.put("naznachit_phone", urlEncode(naznachit_phone));

            // The sums are sent only when the server enables show_summa_otkata. An empty
            // summa_otkata is sent as "0", and fix_price is left out when the sum is empty or "0".
            if (app.getIntParam("show_summa_otkata") == 1) {
                object.put("summa_otkata", !summa_otkata.equals("") ? urlEncode(summa_otkata) : urlEncode("0"));
                if (!summa_zakaza.equals("") && !summa_zakaza.equals("0"))
                    object.put("fix_price", urlEncode(summa_zakaza));
            }
            // tochka1 is expected to be a JSON object string; if it is empty or not JSON the
            // constructor throws and nothing is sent. Its podezd field is moved to the top level
            // and removed from the point itself.
            JSONObject current = new JSONObject(app.getSetting("tochka1"));
            String podezd = app.getJsonString(current, "podezd");
            current.remove("podezd");
            object.put("podezd", urlEncode(podezd));


            arr.put(current);
            // The second point is added only when something real was stored; "" and the "{}"
            // written by clearOrderForm both leave it out.
            if (!app.getSetting("tochka2").equals("") && !app.getSetting("tochka2").equals("{}")) {
                JSONObject current2 = new JSONObject(app.getSetting("tochka2"));

                arr.put(current2);
            }
            object.put("tochki", arr);

            ArrayList<String> checkedParents = new ArrayList<String>();

            // newest selection wins for each parent group
            String option_ids = "";
            // Goes from the newest selection to the oldest and keeps the first id seen for each
            // parent_ids. For example, [A(par 3), B(par 5), C(par 3)] gives "C,B": A is dropped
            // because group 3 is already taken by C.
            for (int i = selectedOptions.length() - 1; i >= 0; i--) {
                String option = selectedOptions.getJSONObject(i).getString("id");
                String par_ids = selectedOptions.getJSONObject(i).getString("parent_ids");

                if (!checkedParents.contains(par_ids)) {
                    checkedParents.add(par_ids);
                    if (option_ids.equals(""))
                        option_ids += option;
                    else
                        option_ids += "," + option;
                }

            }
            object.put("options", urlEncode(option_ids));


            // The localized "now" text, which the date dialog's clear button sets, is sent as an
            // empty dt_predv; any other text is sent as is.
            object.put("dt_predv", urlEncode(dtPredv.equals(app.getResString(R.string.now)) ? "" : dtPredv));
            object.put("chat_s_klientom", "false");
            object.put("hu", urlEncode("android"));
            object.put("id_slugbi", urlEncode(slugbiId));
            object.put("operPressOk", urlEncode("true"));
            object.put("locale", urlEncode(language));
            object.put("phone2", urlEncode(phone2));
            object.put("imei", urlEncode(app.getSessionId()));
            object.put("id_bort_order_owner", app.getBortId());

            // Values in the JSON are already URL-encoded one by one. id_bort_order_owner and
            // chat_s_klientom are the exceptions, put in raw.
            final String jsonString = object.toString();


            String url = "http://" + app.getServerHost() + "/driverService2/createOrder.php";
            ArrayList<RequestParam> params = new ArrayList<RequestParam>();
            params.add(new RequestParam("jsonString", jsonString));
            params.add(new RequestParam("operPressOk", urlEncode("true")));
            response = app.sendRequest(url, params);

            if (response.startsWith("{")) {
                JSONObject json = new JSONObject(response);
                String response2 = json.getString("message_");

                final String msg = response2;
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        // Runs on the UI thread, where the view changes in clearOrderForm are
                        // allowed.
                        clearOrderForm(CreateOrderActivity.this);
                        final String title = app.getResString(R.string.message);
                        app.hideProgress();
                        InputMethodManager imm = (InputMethodManager) getSystemService(
                                INPUT_METHOD_SERVICE);
                        // Toggles the soft keyboard before showing the server's message.
                        imm.toggleSoftInput(InputMethodManager.SHOW_IMPLICIT, 0);
                        app.showAlert(title, msg, self);

                    }
                });
            } else if (response.equals("false")) {
                // The literal reply "false" means the server refused the order.
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        final String title = app.getResString(R.string.error);
                        app.hideProgress();
                        app.showAlert(title, "Не удалось создать заказ. ", self);
                    }
                });

            } else {
                // Any other reply, including connection error strings, is shown inside the error
                // text.
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        final String title = app.getResString(R.string.error);
                        app.hideProgress();
                        app.showAlert(title, "Не удалось создать заказ. " + title + ":" + response, self);
                    }
                });
            }


        } catch (Exception e) {
            e.printStackTrace();
        }
    }
	
	/**
	 * Opens a date picker seeded with today's date in the calendar's time zone, with three custom
	 * buttons. Cancel closes it. Clear shows the localized "now" text and blanks the stored time.
	 * OK opens a time picker seeded with the current hour and minute. The chosen date is not read
	 * until onTimeSet.
	 */
	public void kogdaLayoutOnClick(View v) {
        Calendar c = Calendar.getInstance(calendar.getTimeZone());
        int mYear = c.get(Calendar.YEAR);
        int mMonth = c.get(Calendar.MONTH);
        int mDay = c.get(Calendar.DAY_OF_MONTH);
        final String cancel = app.getResources().getString(R.string.cancel);
        final String clear = app.getResources().getString(R.string.clear);
        final String ok = app.getResources().getString(R.string.ok);

        // Launch Date Picker Dialog
        datePicker = new DatePickerDialog(this, 5,
                this,
                mYear, mMonth, mDay);
        datePicker.setButton(DialogInterface.BUTTON_NEGATIVE, cancel, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (which == DialogInterface.BUTTON_NEGATIVE) {
                    datePicker.cancel();

                }
            }
        });
        // The text shows "now" but the kogdaTextView preference is set to "", so the next onResume
        // shows an empty field; both values mean "now" to sendOrder.
        datePicker.setButton(DialogInterface.BUTTON_NEUTRAL, clear, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (which == DialogInterface.BUTTON_NEUTRAL) {
                    String now = app.getResources().getString(R.string.now);

                    whenTextView.setText(now);
                    app.setParam("postparam", "dt_predv", "");
                    app.setPref("kogdaTextView", "");

                    datePicker.cancel();
                }
            }
        });
        // Overriding the positive button means onDateSet does nothing useful; the date stays in
        // datePicker's widget for onTimeSet to read.
        datePicker.setButton(DialogInterface.BUTTON_POSITIVE, ok,
                new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (which == DialogInterface.BUTTON_POSITIVE) {
                            try {
                                java.util.Calendar c = Calendar.getInstance(calendar.getTimeZone());
                                int hour = c.get(Calendar.HOUR_OF_DAY);
                                int minute = c.get(Calendar.MINUTE);

                                // Skips opening a new time picker if one is already showing, so
                                // pressing OK twice does not stack two dialogs.
                                if (timePicker == null || !timePicker.isShowing()) {
                                    timePicker = new TimePickerDialog(self,
                                            5, self, hour, minute,
                                            DateFormat.is24HourFormat(self));
                                    timePicker.show();
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    }
                });

        datePicker.show();

    }

	/**
	 * Setup order matters: self and app are assigned before anything that uses them, and the extra
	 * sums rows appear only when show_summa_otkata is 1. The background load of services starts
	 * last, after the views it will fill exist.
	 */
	@Override
	public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        // Has to be called before setContentView, or the window feature request fails.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.order_activity);
        self = this;
        app = (OsmandApplication) getApplication();
        app.initSession();
        // Only the time zone of this calendar is read later, by the date and time pickers.
        calendar = Calendar.getInstance(TimeZone.getDefault());
        whenTextView = (TextView) findViewById(R.id.kogdaTextView);
        if (app.getIntParam("show_summa_otkata") == 1) {
            ((LinearLayout) findViewById(R.id.otkatLinearLayout)).setVisibility(View.VISIBLE);
            ((LinearLayout) findViewById(R.id.summaZakazaLinearLayout)).setVisibility(View.VISIBLE);
        }
        final MaskedEditText phoneEditText = (MaskedEditText) findViewById(R.id.textViewPhone);
        phoneEditText.setMask("\\+\\7(999) 999 9999");
        phoneEditText.setInputType(InputType.TYPE_CLASS_PHONE);
        // Saves the phone text on every key release so onResume can restore it. It returns false
        // so the key still reaches the field.
        phoneEditText.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View view, int keyCode, KeyEvent event) {
                if (event.getAction() == KeyEvent.ACTION_UP) {
                    app.setPref("textViewPhone", phoneEditText.getText().toString());
                }
                return false;
            }
        });
        // Network loading is kept off the UI thread; loadSlugbiOptions posts its UI work back
        // through handler.
        new Thread() {
            @Override
            public void run() {
                try {
                    loadSlugbiOptions();
                } catch (Exception e) {
                    app.logError(e);
                }
            }
        }.start();
    }
	
	/**
	 * Left empty on purpose in effect: the date is read from datePicker in onTimeSet instead.
	 */
	@Override
    public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {

    }

	@Override
	public void onRestoreInstanceState(Bundle bundle) {
        super.onRestoreInstanceState(bundle);
    }

	/**
	 * Rebuilds the visible form from stored values every time the screen returns, for example
	 * after the map screens have written tochka1 and tochka2. The pickup text is street, then ",
	 * house" and ", entrance" when present. For example, street A, house 5 and entrance 2 give "A,
	 * 5, 2". The drop-off text leaves out the entrance.
	 */
	@Override
	public void onResume() {
        super.onResume();
        try {
            JSONObject from = app.getJson("tochka1");
            JSONObject to = app.getJson("tochka2");
            // Stored point fields are URL-decoded before display.
            String street = URLDecoder.decode(app.getJsonString(from, "street"));
            String street2 = URLDecoder.decode(app.getJsonString(to, "street"));
            String house = URLDecoder.decode(app.getJsonString(from, "dom"));
            String house2 = URLDecoder.decode(app.getJsonString(to, "dom"));
            String entrance = URLDecoder.decode(app.getJsonString(from, "podezd"));
            String when = app.getSetting("kogdaTextView");
            ((TextView) findViewById(R.id.kogdaTextView)).setText(when);
            ((TextView) findViewById(R.id.commentEditText)).setText(app.getSetting("comentText"));
            TextView idBortView = (TextView) findViewById(R.id.idbortEditText);
            String poz = app.getSetting("naznachit_poz");
            idBortView.setText(poz.equals("") ? app.getSetting("naznachit_phone") : poz);
            ((MaskedEditText) findViewById(R.id.textViewPhone)).setText(app.getSetting("textViewPhone").replace("+7", ""));
            // The stored phone has "+7" removed before it goes back into the masked field, whose
            // mask starts with that prefix.
            if (street.equals("")) {
                street = "";
            }
            if (!house.equals("")) {
                street = street + ", " + house;
            }
            if (!entrance.equals("")) {
                street = street + ", " + entrance;
            }
            if (street2.equals("")) {
                street2 = "";
            }
            String toAddress = !house2.equals("") ? street2 + ", " + house2 : street2;
            ((TextView) findViewById(R.id.textViewOtkudaNiz)).setText(street);
            ((TextView) findViewById(R.id.textViewKuda)).setText(toAddress);
            ((TextView) findViewById(R.id.otkatEditText)).setText(app.getSetting("summa_otkata"));
            ((TextView) findViewById(R.id.summaZakazaEditText)).setText(app.getSetting("summa_zakaza"));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

	/**
	 * Combines the date still held by datePicker with the chosen time into "yyyy-MM-dd HH:mm"
	 * text. The text is shown in the "when" field and stored in the kogdaTextView preference.
	 */
	@Override
	public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
        try {
            // DatePicker months count from zero, so 1 is added; month index 0 is shown as 01. Hour
            // 9 and minute 5 give 09:05.
            int month = datePicker.getDatePicker().getMonth() + 1;
            int dayOfMonth = datePicker.getDatePicker().getDayOfMonth();
            int year = datePicker.getDatePicker().getYear();
            whenTextView.setText(String.format("%d-%02d-%02d %02d:%02d", Integer.valueOf(year), Integer.valueOf(month),
                    Integer.valueOf(dayOfMonth), Integer.valueOf(hourOfDay), Integer.valueOf(minute)));
            String when = String.format("%d-%02d-%02d %02d:%02d", Integer.valueOf(year), Integer.valueOf(month),
                    Integer.valueOf(dayOfMonth), Integer.valueOf(hourOfDay), Integer.valueOf(minute));
            app.setPref("kogdaTextView", when);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
	
	/**
	 * Click handler that opens the call sign or phone dialog.
	 */
	public void onClickIdBortOrPhone(View v) {
        showPhoneDialog();
    }
	
	/**
	 * Click handler that opens the comment dialog.
	 */
	public void onClickComment(View v) {
        showCommentDialog();
    }
	
	/**
	 * Opens the map screen with extra hu = "2". If the storage permission check fails, nothing
	 * happens.
	 */
	public void kudaOnClick(View v) {
        try {
            if (app.hasPermission(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {


                Intent newIntent = new Intent(CreateOrderActivity.this,
                        MapMyLocationChangeActivityOSM.class);
                newIntent.putExtra("hu", "2");


                startActivity(newIntent);
            }
        } catch (Exception e) {
            app.logError(e);
        }
    }
	
	/**
	 * Same as kudaOnClick but passes hu = "1"; onResume later reads the stored points back.
	 */
	public void otkudaOnClick(View v) {
        try {
         if (app.hasPermission( this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
             Intent newIntent = new Intent(CreateOrderActivity.this, MapMyLocationChangeActivityOSM.class);
             newIntent.putExtra("hu", "1");


             startActivity(newIntent);
         }
        } catch (Exception e) {
            app.logError(e);
        }
    }
	
	/**
	 * Compares two JSONObjects by the string under key, turned into valueType through its
	 * one-String constructor. Date is handled separately, parsed with the dd-MM-yyyy pattern. Any
	 * failure to read or convert, such as a missing key or non-numeric text, makes the pair
	 * compare as equal.
	 */
	public class JsonKeyComparator implements Comparator {
        public final String key;
        public Class<? extends Comparable> valueType;

        public JsonKeyComparator(String key, Class<? extends Comparable> valueType) {
            this.key = key;
            this.valueType = valueType;
        }

        @Override
        public int compare(Object arg0, Object arg1) {
            JSONObject obj0 = (JSONObject) arg0;
            JSONObject obj1 = (JSONObject) arg1;

            Comparable value0 = null;
            Comparable value1 = null;
            int result = 0;

            try {
                // Looked up before the Date check; valueType must have a public String
                // constructor, or this throws and the result is 0.
                Constructor<? extends Comparable> constructor = valueType.getConstructor(String.class);
                String key0 = obj0.getString(key);
                String key1 = obj1.getString(key);
                if (valueType.equals(Date.class)) {
                    SimpleDateFormat sdf = new SimpleDateFormat("dd-MM-yyyy");
                    value0 = (Comparable) sdf.parse(key0);
                    value1 = (Comparable) sdf.parse(key1);
                } else {
                    value0 = constructor.newInstance(key0);
                    value1 = constructor.newInstance(key1);
                }
                result = value0.compareTo(value1);
            } catch (Exception e) {
                System.out.println(e.getMessage());
            }

            // Reduces compareTo's result to -1, 0 or 1.
            return (result > 0) ? 1 : (result < 0) ? -1 : 0;
        }
    }
	
}
