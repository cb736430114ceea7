package telsanix.activity;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import java.net.URLEncoder;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

import telsanix.driver.OsmandApplication;
import telsanix.spectehnika.MapMyLocationChangeActivityOSM;
import unnamed.RequestParam;

/**
 * House number for the street picked in AdressActivity (extras textregion, textcity, textstreet,
 * hu). The houses of the street come from the firm web server (driverService2/searchDom.php, as
 * in OrderAdressActivity); one is picked from the list or typed. In mode "driver" the address is
 * sent to the server as "05:2adr=city, street, house"; otherwise it is stored as JSON {city,
 * street, dom, textpoint} under "tochka" + hu, like the other address pickers.
 */
public class DomActivity extends Activity {
    public OsmandApplication app;
    public Handler handler = new Handler();
    public String city;
    public String street;
    public String hu;
    public EditText domEdit;
    public ArrayAdapter<String> adapter;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        app = (OsmandApplication) getApplication();
        city = getIntent().getStringExtra("textcity");
        street = getIntent().getStringExtra("textstreet");
        hu = getIntent().getStringExtra("hu");
        if (city == null) city = "";
        if (street == null) street = "";
        if (hu == null) hu = "";

        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        TextView title = new TextView(this);
        title.setText(city + ", " + street);
        title.setTextSize(20);
        layout.addView(title);

        LinearLayout row = new LinearLayout(this);
        row.setOrientation(LinearLayout.HORIZONTAL);
        domEdit = new EditText(this);
        domEdit.setHint("Дом");
        row.addView(domEdit, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        Button ok = new Button(this);
        ok.setText("OK");
        ok.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String dom = domEdit.getText().toString().trim();
                if (!dom.equals("")) {
                    chooseHouse(dom);
                }
            }
        });
        row.addView(ok);
        layout.addView(row);

        ListView listView = new ListView(this);
        adapter = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                chooseHouse(adapter.getItem(position));
            }
        });
        layout.addView(listView, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));
        setContentView(layout);

        loadHouses();
    }

    public void loadHouses() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    String uri = "http://" + app.getServerHost() + "/driverService2/searchDom.php";
                    ArrayList<RequestParam> kv = new ArrayList<RequestParam>();
                    kv.add(new RequestParam("city", URLEncoder.encode(city)));
                    kv.add(new RequestParam("street", URLEncoder.encode(street)));
                    String jStr = app.sendRequest(uri, kv);
                    if (jStr == null || !jStr.startsWith("[")) {
                        return;
                    }
                    JSONArray houses = new JSONArray(jStr);
                    final ArrayList<String> items = new ArrayList<String>();
                    for (int i = 0; i < houses.length(); i++) {
                        items.add(houses.getJSONObject(i).optString("dom"));
                    }
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            adapter.addAll(items);
                        }
                    });
                } catch (Exception e) {
                    app.logError(e);
                }
            }
        }).start();
    }

    public void chooseHouse(String dom) {
        try {
            if (hu.equals("driver")) {
                app.sendCommand("05:2adr=" + city + ", " + street + ", " + dom);
            } else {
                JSONObject json = new JSONObject();
                json.put("city", URLEncoder.encode(city, "UTF-8"));
                json.put("street", URLEncoder.encode(street, "UTF-8"));
                json.put("dom", URLEncoder.encode(dom, "UTF-8"));
                json.put("textpoint", "");
                app.saveJson("tochka" + hu, json);
                if (MapMyLocationChangeActivityOSM.instance != null)
                    MapMyLocationChangeActivityOSM.instance.finish();
            }
        } catch (Exception e) {
            app.logError(e);
        }
        finish();
    }
}
