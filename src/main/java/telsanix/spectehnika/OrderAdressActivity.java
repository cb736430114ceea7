/*
 * Lets the user pick a trip point address in steps: typing three or more characters searches
 * streets and objects, picking a street loads its houses, and for the pickup point picking a house
 * loads entrances. Each server request runs on a new background thread and posts its parsed rows
 * through the main-thread handler to showResults, whose click listener branches on the list mode.
 * The chosen city, street and house pass between steps through shared fields, so the steps only
 * work in that order. The final choice is saved as JSON under "tochka" plus the direction extra
 * before the screen finishes.
 */
package telsanix.spectehnika;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.MultiAutoCompleteTextView;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import unnamed.RequestParam;
import unnamed.TextBuilder;

import telsanix.activity.CreateMostActivity;
import telsanix.driver.OsmandApplication;
import telsanix.mycityd.R;

public class OrderAdressActivity extends Activity implements TextWatcher {
    /**
     * City and street come from a mode 0 click and are reused when the house and entrance choices
     * are saved.
     */
    public String city;
    /**
     * House number set by a mode 1 click and reused when the entrance choice is saved.
     */
    public String dom;
    /**
     * The "hu" extra read in onCreate; "1" gives the "Откуда" (from) header and "2" gives "Куда"
     * (to).
     */
    public String direction;
    public ListView lv;
    public String street;
    /**
     * Created during construction on the main thread, so posted runnables run there, where views
     * may be changed.
     */
    public Handler handler = new Handler();
    /**
     * JSON arrays behind the mode 0, 1 and 2 lists; rows are built one per element in array order,
     * so a clicked position indexes straight into them.
     */
    public JSONArray search;
    public JSONArray dommes;
    public JSONArray podezds;
    /**
     * Name and id pairs, [i][0] shown as the street text and [i][1] kept as the id, used by
     * filterSuggestions when text is edited.
     */
    public String[][] items;
    /**
     * Text length at the previous change, compared with the new length to tell typing from
     * deleting.
     */
    public int previousLength = 0;
    public SimpleAdapter adapter;
    /**
     * Static reference set in onCreate and used as the context for the intent started from a
     * filtered row.
     */
    public static OrderAdressActivity current;
    public MultiAutoCompleteTextView edit;
    public OsmandApplication app;

    // mode: 0 - streets and objects, 1 - houses, 2 - entrances
    public void showResults(ArrayList<HashMap<String, String>> items, final int mode) {
        try {
            // Each row map supplies both keys; "object" fills the upper text view and "street" the
            // lower one.
            String[] from = {"object", "street"};
            int[] to = {R.id.hystorytext1, R.id.hystorytext3};

            adapter = new SimpleAdapter(this, items, R.layout.adress_item, from, to);
            lv = (ListView) findViewById(R.id.AdresslistView);

            // The listener captures mode, so one list reacts as streets, houses or entrances; for
            // example the third row in mode 1 reads dommes[2].
            lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View itemClicked, int position, long id) {

                    Bundle extras = getIntent().getExtras();
                    // Same value as direction; it suffixes the storage key so the start and
                    // destination points are saved apart.
                    final String hu = extras.getString("hu");

                    try {
                        if (mode == 0) {
                            JSONObject add = search.getJSONObject(position);

                            // A plain street keeps city and street for the next steps and fetches
                            // its houses off the UI thread; the early return keeps the screen open
                            // for the house list.
                            if (!app.getJsonBoolean(add, "bobject")) {
                                city = app.getJsonString(add, "city");
                                street = app.getJsonString(add, "street");

                                Thread t1 = new Thread() {
                                    @Override
                                    public void run() {
                                        searchHouses(street, city);
                                    }
                                };

                                t1.start();

                                return;
                            } else {

                                // An object is saved at once, with its name as the street and its
                                // id as id_org, skipping the house step.
                                String orgCity = app.getJsonString(add, "city");
                                String orgName = app.getJsonString(add, "name");
                                app.getJsonString(add, "dom");

                                String id_org = app.getJsonString(add, "id");

                                JSONObject obj = new JSONObject();
                                obj.put("city", app.prepareValue(orgCity));
                                obj.put("street", app.prepareValue(orgName));
                                obj.put("id_org", app.prepareValue(id_org));

                                // For example hu "2" saves under "tochka2".
                                app.saveJson("tochka" + hu, obj);
                            }
                        } else if (mode == 1) {
                            JSONObject add = dommes.getJSONObject(position);
                            dom = app.getJsonString(add, "dom");

                            // Only the start point goes on to an entrance choice; a destination is
                            // saved with city, street and house.
                            if(hu.equals("1")) {
                                Thread t1TaxiTimed = new Thread() {
                                    @Override
                                    public void run() {
                                        loadPodezdFrom(OrderAdressActivity.this);
                                    }
                                };

                                t1TaxiTimed.start();

                                return;
                            }
                            else {
                                JSONObject obj = new JSONObject();
                                obj.put("city", app.prepareValue(city));
                                obj.put("street", app.prepareValue(street));
                                obj.put("dom", app.prepareValue(dom));

                                app.saveJson("tochka" + hu, obj);
                            }
                        } else if(mode == 2) {
                            // The entrance is saved together with the city, street and house
                            // picked in the two earlier steps.
                            JSONObject add = podezds.getJSONObject(position);
                            String podezd = app.getJsonString(add, "name");

                            JSONObject obj = new JSONObject();
                            obj.put("city", app.prepareValue(city));
                            obj.put("street", app.prepareValue(street));
                            obj.put("dom", app.prepareValue(dom));
                            obj.put("podezd", app.prepareValue(podezd));

                            app.saveJson("tochka" + hu, obj);
                        } else {
                            return;
                        }

                        // Reached only after a save; branches that start another lookup, and
                        // unknown modes, return before it.
                        finish();
                    } catch (JSONException e) {
                        e.printStackTrace();
                    } catch (Exception e) {
                        app.logError(e);
                    }
                }
            });

            adapter.isEmpty();
            lv.setAdapter(adapter);

            registerForContextMenu(lv);
        }
        catch (Exception e){
            app.logError(e);
        }
    }

    /**
     * Static entry used from the worker thread started for the entrance list; it just delegates to
     * the instance.
     */
    public static void loadPodezdFrom(OrderAdressActivity code) {
        code.loadPodezd();
    }

    public final void loadPodezd() {
        try {
            String serviceIP = app.getServerHost();
            String uri = "http://" + serviceIP + "/driverService2/getPodezd.php";

            ArrayList<RequestParam> kv = new ArrayList<>();

            // The device language code, for example "ru", is the only parameter, so the entrance
            // list does not depend on the chosen street or house.
            String locale = Locale.getDefault().getLanguage();
            kv.add(new RequestParam("locale", locale));

            String jStr = app.sendRequest(uri, kv);

            // Replies that contain "error", are empty or do not start as a JSON array are dropped
            // silently, leaving the previous list on screen.
            if (!jStr.contains("error")) {
                if (jStr.equals(""))
                    return;

                if (!jStr.startsWith("[")) {
                    return;
                }

                // Stored for mode 2 clicks, which look up the entrance by row position.
                podezds = new JSONArray(jStr);

                final ArrayList<HashMap<String, String>> items = new ArrayList<HashMap<String, String>>();

                for (int i = 0; i < podezds.length(); i++) {
                    JSONObject person = podezds.getJSONObject(i);

                    String oName = app.getJsonString(person, "name");
                    app.getJsonString(person, "key");

                    HashMap<String, String> nm = new HashMap<String, String>();

                    // An empty object text leaves only the entrance name visible in the row.
                    nm.put("object", "");
                    nm.put("street", oName);

                    items.add(nm);
                }

                // The list is built here but shown through the handler, because views belong to
                // the main thread.
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            showResults(items, 2);
                        } catch (Exception e) {
                            TextBuilder.logError(e, TextBuilder.newBuilder(" "), "toast");
                        }
                    }
                });
            }
        } catch (Exception e) {
            app.logError(e);
        }
    }

    public final void searchStreets(String term) {
        try {
            String serviceIP = app.getServerHost();
            String uri = "http://" + serviceIP + "/driverService2/search.php";

            ArrayList<RequestParam> kv = new ArrayList<>();

            // The typed term is URL-encoded, so for example a space is sent as "+".
            kv.add(new RequestParam("text", URLEncoder.encode(term)));

            String jStr = app.sendRequest(uri, kv);

            // Same reply filtering as the entrance request: error text, empty or non-array replies
            // change nothing.
            if (!jStr.contains("error")) {
                if (jStr.equals(""))
                    return;

                if (!jStr.startsWith("[")) {
                    return;
                }

                // Assigned to search on the UI thread together with the new list, so a click reads
                // the array its list was built from.
                final JSONArray found = new JSONArray(jStr);

                final ArrayList<HashMap<String, String>> items = new ArrayList<HashMap<String, String>>();

                for (int i = 0; i < found.length(); i++) {
                    JSONObject person = found.getJSONObject(i);

                    String oName = app.getJsonString(person, "name");
                    // The "object" value is shown in the upper text view, above the name.
                    String oObject = app.getJsonString(person, "object");
                    app.getJsonString(person, "id");

                    HashMap<String, String> nm = new HashMap<String, String>();

                    nm.put("object", oObject);
                    nm.put("street", oName);

                    items.add(nm);
                }

                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            search = found;
                            showResults(items, 0);
                        } catch (Exception e) {
                            TextBuilder.logError(e, TextBuilder.newBuilder(" "), "toast");
                        }
                    }
                });
            }
        } catch (Exception e) {
            app.logError(e);
        }
    }

    public final void searchHouses(final String street, String city) {
        try {
            String serviceIP = app.getServerHost();
            String uri = "http://" + serviceIP + "/driverService2/searchDom.php";

            ArrayList<RequestParam> kv = new ArrayList<RequestParam>();

            // City and street are the ones taken from the clicked search result.
            kv.add(new RequestParam("city", URLEncoder.encode(city)));
            kv.add(new RequestParam("street", URLEncoder.encode(street)));

            String jStr = app.sendRequest(uri, kv);

            if (!jStr.contains("error")) {
                if (jStr.equals("")) return;

                if (!jStr.startsWith("["))
                    return;

                // Stored before the rows are posted, so a mode 1 click reads the houses it was
                // shown.
                dommes = new JSONArray(jStr);

                final ArrayList<HashMap<String, String>> items = new ArrayList<HashMap<String, String>>();

                for (int i = 0; i < dommes.length(); i++) {
                    JSONObject person = dommes.getJSONObject(i);

                    String oName = app.getJsonString(person, "dom");

                    HashMap<String, String> nm = new HashMap<String, String>();

                    // House rows carry only the house value in the lower text view.
                    nm.put("object", "");
                    nm.put("street", oName);

                    items.add(nm);
                }

                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            showResults(items, 1);
                        } catch (Exception e) {
                            TextBuilder.logError(e, TextBuilder.newBuilder(" "), "toast");
                        }
                    }
                });
            }
        } catch (Exception e) {
            app.logError(e);
        }
    }

    @Override
    public void afterTextChanged(Editable arg0) {
    }

    public void backOnClick(View view) {
        // Runs the default back handling, which closes this screen without saving a choice.
        super.onBackPressed();
    }

    @Override
    public void beforeTextChanged(CharSequence arg0, int arg1, int arg2, int arg3) {
    }

    public void mapOnClick(View view) {

        // Without storage permission the tap does nothing on this screen.
        if (!app.hasPermission(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
            return;
        }

        Intent intent = new Intent(this, MapMyLocationChangeActivityOSM.class);
        // The direction goes along so the map screen knows which point it sets; this screen then
        // finishes.
        intent.putExtra("hu", direction);
        startActivity(intent);

        finish();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A window feature must be requested before setContentView, so this order is required.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.most_city_activity);
        getWindow().getDecorView().findViewWithTag("map").setVisibility(View.VISIBLE); // the shared layout's map button is this screen's only
        // Published for filterSuggestions, whose row clicks start the next screen from it.
        current = this;
        app = (OsmandApplication) getApplication();

        try {
            edit = (MultiAutoCompleteTextView) findViewById(R.id.autoCompleteTextViewSearch);
            edit.addTextChangedListener(this);

            Intent intent = getIntent();
            intent.getBooleanExtra("first", false);

            // The hint reads "Enter street...".
            edit.setHint("Введите улицу...");

            app.getSetting("default_city");

            Bundle extras = getIntent().getExtras();
            // If the extras are missing the exception is logged and the header keeps its layout
            // text.
            direction = extras.getString("hu");

            TextView headerText = (TextView) findViewById(R.id.headerTextView);

            // Any other direction value leaves the header text from the layout.
            if (direction.equals("1"))
                headerText.setText("Откуда");
            else if (direction.equals("2"))
                headerText.setText("Куда");
        } catch (Exception e) {
            app.logError(e);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onTextChanged(CharSequence arg0, int arg1, int arg2, int arg3) {
        try {
            // Example: going from "Ле" (2) to "Лен" (3) meets both tests, so a new street search
            // starts; deleting from 5 characters to 4 goes to the filter branch instead.
            final int curr = arg0.length();

            Thread t1;

            if (curr >= 3 && curr > previousLength) {
                t1 = new Thread() {
                    @Override
                    public void run() {
                        // The text is read when the thread runs, not taken from arg0, so quick
                        // typing can search a later text than the one that started it.
                        searchStreets(edit.getText().toString());
                    }
                };
                t1.start();
            } else {
                if (curr >= 3 && previousLength == 0) {
                    t1 = new Thread() {
                        @Override
                        public void run() {
                            searchStreets(edit.getText().toString());
                        }
                    };

                    t1.start();
                } else {

                    // Shorter text with a stored name list refilters it; otherwise a non-empty
                    // current list is refiltered.
                    if (curr < previousLength && items != null) {
                            filterSuggestions(items, arg0);
                    }
                    else if (adapter != null) {
                        if (!adapter.isEmpty())
                            filterSuggestions(items, arg0);
                    }
                }
            }
            // Recorded after every change so the next call compares against it.
            previousLength = curr;
        }
        catch (Exception e){
            app.logError(e);
        }
    }

    @SuppressLint("DefaultLocale")
    public void filterSuggestions(String[][] jsonNamesSearched, CharSequence arg0) {
        try {

            // One row per stored pair, ignoring the typed text except that an empty text gives an
            // empty list and clears the view.
            ArrayList<HashMap<String, String>> items = new ArrayList<HashMap<String, String>>();

            // The same list is captured by the click listener to find the id of the clicked
            // position.
            final ArrayList<HashMap<String, String>> fitems = items;

            if (arg0.length() != 0) {
                for (int i = 0; i < jsonNamesSearched.length; i++) {
                    String oID = jsonNamesSearched[i][1];

                    HashMap<String, String> nm = new HashMap<String, String>();

                    nm.put("object", "");
                    nm.put("street", jsonNamesSearched[i][0]);
                    nm.put("id", oID);

                    items.add(nm);
                }
            }

            String[] from = {"object", "street"};
            int[] to = {R.id.hystorytext1, R.id.hystorytext3};

            adapter = new SimpleAdapter(this, items, R.layout.adress_item, from, to);
            lv = (ListView) findViewById(R.id.AdresslistView);

            lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View itemClicked, int position, long id) {
                    try {

                        // The description is taken from the lower text view of the clicked row,
                        // which holds the stored name.
                        TextView txtview = (TextView) itemClicked.findViewById(R.id.hystorytext3);
                        String description = txtview.getText().toString();

                        Intent intent = new Intent(OrderAdressActivity.current, CreateMostActivity.class);
                        // Keys carry the direction suffix, for example "description1" and "id1"
                        // for the start point.
                        intent.putExtra("description" + direction, description);
                        intent.putExtra("id" + direction, (String) fitems.get(position).get("id"));

                        // Started through the static current instance, then this screen finishes.
                        OrderAdressActivity.current.startActivity(intent);
                        finish();
                    } catch (Exception e) {
                        app.logError(e);
                    }
                }
            });

            adapter.isEmpty();
            lv.setAdapter(adapter);

            registerForContextMenu(lv);
        }
        catch (Exception e){
            app.logError(e);
        }
    }
}
