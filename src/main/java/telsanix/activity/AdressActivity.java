/*
 * Lets the user pick a street address by typing into a search box and tapping a result. Each
 * keystroke reaches onTextChanged. When the third character is typed, it starts a remote search
 * through AddressSearchTask. Otherwise it filters the loaded JSON array locally through
 * filterAddresses, which rebuilds the list adapter and its click handler. A tap opens DomActivity
 * with the chosen city and street, sends an organization command, or saves the choice as a point,
 * depending on the mode from the "hu" extra. The mode also decides whether going back just closes
 * the screen or first cancels an order.
 */
package telsanix.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.MultiAutoCompleteTextView;
import android.widget.SimpleAdapter;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

import sidemenu.SidemenuSampleActivity;

import unnamed.AddressSearchTask;

import telsanix.driver.OsmandApplication;
import telsanix.mycityd.R;
import telsanix.spectehnika.MapMyLocationChangeActivityOSM;

public class AdressActivity extends Activity implements TextWatcher {


    /**
     * Set in onCreate to the latest created instance; the list click handler uses it as the
     * Context for starting DomActivity.
     */
    public static AdressActivity current;
    public OsmandApplication app;

    public String region = "";
    public String city = "";
    public String street = "";
    /**
     * Comes from the "hu" intent extra. "1" and "2" close normally on back, "driver" changes what
     * a tap on an organization does, and any other value cancels the order on back.
     */
    public String mode = "1";

    public MultiAutoCompleteTextView addressInput;

    public SimpleAdapter adapter;

    public ListView listView;

    public Handler handler = new Handler();

    /**
     * Text length seen by the previous onTextChanged call, compared with the new length to tell
     * typing from deleting.
     */
    public int prelen = 0;
    public JSONArray cachedAddresses; // Кэш загруженных адресов
    public String defaultCity; // Город по умолчанию

    /**
     * Shows a modal progress dialog and returns it so the caller can dismiss it.
     * setCancelable(false) ignores outside touches, but the key listener cancels the dialog on the
     * back key and consumes that key.
     */
    public ProgressDialog showProgressDialog(final String msg) {

        ProgressDialog progressDialog = new ProgressDialog(this);
        progressDialog.setMessage(msg);
        progressDialog.setCancelable(false);
        progressDialog.onBackPressed();
        progressDialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event)

            {
                if (keyCode == KeyEvent.KEYCODE_BACK) {
                    dialog.cancel();
                    return true;
                }
                return false;
            }
        });
        progressDialog.show();
        return progressDialog;

    }

    /**
     * Only the OK button closes this dialog, because setCancelable(false) ignores the back key;
     * the button's listener is empty and the dialog dismisses itself on click.
     */
    public void showAlertDialog(final String title, final String message) {

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        final String Ok = getResources().getString(R.string.ok);
        builder.setTitle(title)
                .setMessage(message)
                .setCancelable(false)
                .setPositiveButton(Ok,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog,
                                                int which) {
                            }
                        });


        builder.setInverseBackgroundForced(true);
        AlertDialog alert = builder.create();

        alert.show();

    }

    /**
     * Rebuilds the list from array, keeping entries whose name or city contains cs, ignoring case,
     * and binds the click handler to that same array. An empty cs yields an empty list. For cs
     * "par", an entry named "Park St 4" at position 7 becomes a row with its object and name texts
     * and index 7. An error during the loop is logged and leaves the previous list shown.
     */
    @SuppressLint("DefaultLocale")
    //Локальная фильтрация уже загруженных адресов
    public void filterAddresses(final JSONArray array, CharSequence cs) {
        try {
            JSONObject jsonObject;
            String[] from = null;
            int[] to = null;
            final ArrayList<HashMap<String, Object>> valueObject = new ArrayList<HashMap<String, Object>>();
            HashMap<String, Object> item;

            String object;
            String streetName;
            String cityName;
            String fullAddress;

            if (cs.length() != 0) {
                for (int i = 0; i < array.length(); i++) {
                    jsonObject = array.getJSONObject(i);
                    // Only objects with at least five keys are read; getString still throws if one
                    // of the four keys is absent, which ends the whole rebuild in the outer catch.
                    if (jsonObject.length() >= 5){

                    fullAddress = jsonObject.getString("name");
                    streetName = jsonObject.getString("street");
                    cityName = jsonObject.getString("city");
                    object = jsonObject.getString("object");

                        item = new HashMap<String, Object>();

                        // Фильтруем по введенному тексту
                        if (cs.length() > 0 &&
                                (fullAddress.toLowerCase().contains(String.valueOf(cs).toLowerCase()) ||
                                        cityName.toLowerCase().contains(String.valueOf(cs).toLowerCase()))) {
                            item.put("object", object);
                            item.put("street", fullAddress);
                            // Индекс адреса в исходном массиве
                            item.put("index", i);
                            valueObject.add(item);
                        }

                    }
                }

            }
            from = new String[] { "object", "street" };
            to = new int[] { R.id.hystorytext1, R.id.hystorytext3 };







            adapter = new SimpleAdapter(this, valueObject,
                    R.layout.adress_item, from, to);
            adapter.notifyDataSetChanged();

            listView = (ListView) findViewById(R.id.AdresslistView);

            listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                // This is a field of the listener, not the long id parameter. Once a tapped entry
                // sets it, it keeps that value for later taps on this list.
                public String id = "";
                @Override
                public void onItemClick(AdapterView<?> arg0, View view,
                                        int pos, long id) {
                    try {                            //5,2,organiz

                        // The stored index maps the filtered row back to its full entry in array,
                        // since row positions shift as filtering removes rows.
                        JSONObject jsonObject = array.getJSONObject((Integer) valueObject.get(pos).get("index"));
                        boolean bobject = false;
                        try {
                            // Ключ "bobject" может отсутствовать в JSON-объекте
                            bobject = jsonObject.getBoolean("bobject");
                        } catch (Exception e) {
                            app.logError(e);
                        }
                        if (bobject) {
                            this.id = jsonObject.getString("id");
                        }
                        region = jsonObject.getString("city");
                        city = jsonObject.getString("city");
                        street = jsonObject.getString("street");
                        // In driver mode, an organization tap sends its id with the "05:2org="
                        // command, while a plain street opens DomActivity to pick a house, passing
                        // the mode on as "hu".
                        if (mode.equals("driver")){
                                if (this.id.equals("")) {
                                Intent domActivity = new Intent(current, DomActivity.class);
                                domActivity.putExtra("textregion", region);
                                domActivity.putExtra("textcity", city);
                                domActivity.putExtra("textstreet", street);
                                domActivity.putExtra("hu", mode);

                                current.startActivity(domActivity);
                            } else {
                                app.sendCommand("05:2org=" + this.id); //5,2,номер организации
                            }
                        } else {
                            if (this.id.equals("")) {
                                Intent domActivity = new Intent(current, DomActivity.class);
                                domActivity.putExtra("textregion", region);
                                domActivity.putExtra("textcity", city);
                                domActivity.putExtra("textstreet", street);
                                domActivity.putExtra("hu", mode);

                                current.startActivity(domActivity);
                            } else {
                                try {
                                    JSONObject json = new JSONObject();
                                    json.put("city", city);
                                    json.put("street", street);
                                    json.put("id_org", this.id);
                                    json.put("textpoint", "");
                                    // Stored under "tochka" plus the mode, e.g. "tochka3" for mode
                                    // "3", with an empty textpoint.
                                    app.saveJson("tochka" + mode, json);

                                } catch (Exception e) {

                                    Log.e("toast", " " + e.getMessage());
                                }

                            }

                            // Outside driver mode the map screen, if open, is closed as well as
                            // this one.
                            if (MapMyLocationChangeActivityOSM.instance != null)
                                MapMyLocationChangeActivityOSM.instance.finish();
                        }
                        finish();
                    } catch (Exception e) {
                        app.logError(e);
                    }

                }
            });

            boolean isEmpty = adapter.isEmpty();

            listView.setAdapter(adapter);

            registerForContextMenu(listView);
        } catch (Exception e) {
            app.logError(e);
        }
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    /**
     * Chooses between remote search and local filtering. Typing from "ab" to "abc" (length 3 and
     * growing) starts AddressSearchTask with the input text. Going from "abc" to "abcd" filters
     * locally while the list has rows, and "abcd" to "ab" filters the cache when one is set.
     * Pasting that jumps past length 3 starts no search.
     */
    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
        int len = s.length();

        if (len == 3 && len > prelen) {
            // Загрузка адресов
            new AddressSearchTask(app, addressInput.getText().toString(),
                    adapter, s);
        } else {
            if (len < prelen && cachedAddresses != null) {
                // Фильтруем уже загруженные адреса
                filterAddresses(cachedAddresses, s);
            } else {
                if (adapter != null && (!adapter.isEmpty())) {
                    filterAddresses(cachedAddresses, s);
                }
            }
        }
        // Must run last so the next call compares against this length.
        prelen = len;
    }

    @Override
    public void afterTextChanged(Editable s) {
    }

    /**
     * Modes "1" and "2" close normally. Any other mode sends "05:adres_cancel=" with the "idorder"
     * extra, opens SidemenuSampleActivity and closes this screen; a send failure is only logged
     * and the screen still changes.
     */
    @Override
    public void onBackPressed() {
        if (mode.equals("1") || (mode.equals("2"))) {
            super.onBackPressed();
        } else {
            try {
                String idorder = getIntent().getStringExtra("idorder");
                app.sendCommand("05:adres_cancel=" + idorder);
            } catch (Exception e) {
                app.logError(e);
            }
            app.openActivity(SidemenuSampleActivity.class);
            finish();
        }
    }

    /**
     * Handler for the layout's back button; it branches like onBackPressed, calling the base back
     * handling directly for modes "1" and "2".
     */
    public void backOnClick(View v) {

        if (mode.equals("1") || (mode.equals("2"))) {
            super.onBackPressed();
        } else {
            try {
                String idorder = getIntent().getStringExtra("idorder");
                app.sendCommand("05:adres_cancel=" + idorder);
            } catch (Exception e) {
                app.logError(e);
            }
            app.openActivity(SidemenuSampleActivity.class);
            finish();
        }

    }
    @Override
    public void onDestroy() {
        super.onDestroy();

    }



    /**
     * requestWindowFeature must precede setContentView, which must precede findViewById.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.adress_activity);
        current = this;
        app = (OsmandApplication) getApplication();

        addressInput = (MultiAutoCompleteTextView) findViewById(R.id.autoCompleteTextViewSearch);

        addressInput.addTextChangedListener(this);

        boolean right = getIntent().getBooleanExtra("first", false);

        // Получение настройки города по умолчанию
        defaultCity = app.getSetting("default_city");
        String selectedcity = "selectedcity:" + defaultCity;


        // With no extras, getExtras() returns null and the call throws, leaving mode at "1".
        try {
            mode = getIntent().getExtras().getString("hu");
        } catch (Exception e) {
            mode = "1";
            app.logError(e);
        }


    }

}
