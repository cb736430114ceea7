package com.example.listviewfilter.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

import telsanix.activity.driverActivity;
import telsanix.activity.myPreferencesActivity;
import telsanix.driver.OsmandApplication;
import unnamed.DataDownloader;
import unnamed.DriverSettingsFragment;
import unnamed.FormApiClient;

/**
 * Firm chooser: a filterable list of the firms the registration server names
 * (method_name=get_firms, reply body [{"id","name"}]). The pick is returned as extras name_firm /
 * id_firm, and also set as the app's firm, with its firm info loaded, for the screens that open
 * this one without a result.
 */
public class FirmsActivity extends Activity {

    public OsmandApplication app;
    public ArrayAdapter<String> adapter;
    public final ArrayList<String> names = new ArrayList<String>();
    public final HashMap<String, String> ids = new HashMap<String, String>();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        app = (OsmandApplication) getApplication();
        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        EditText filter = new EditText(this);
        filter.setHint("Поиск");
        filter.setSingleLine(true);
        ListView list = new ListView(this);
        layout.addView(filter, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        layout.addView(list, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1f));
        setContentView(layout);
        adapter = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, new ArrayList<String>());
        list.setAdapter(adapter);
        list.setTextFilterEnabled(true);
        filter.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                adapter.getFilter().filter(s);
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                String name = adapter.getItem(position);
                selectFirm(name, ids.get(name));
            }
        });
        loadFirms();
    }

    public void loadFirms() {
        HashMap<String, String> params = new HashMap<String, String>();
        params.put("method_name", "get_firms");
        new FormApiClient(app).sendRequest(params, new FormApiClient.Listener() {
            @Override
            public void onResponse(JSONObject response) {
                try {
                    JSONArray firms = response.getJSONArray("body");
                    for (int i = 0; i < firms.length(); i++) {
                        JSONObject firm = firms.getJSONObject(i);
                        names.add(firm.getString("name"));
                        ids.put(firm.getString("name"), firm.getString("id"));
                    }
                    adapter.addAll(names);
                } catch (Exception e) {
                    app.logError(e);
                }
            }
        }, new FormApiClient.ErrorListener() {
            @Override
            public void onErrorResponse(Exception error) {
                Toast.makeText(FirmsActivity.this, "Не удалось загрузить список служб", Toast.LENGTH_LONG).show();
            }
        });
    }

    public void selectFirm(String name, String id) {
        app.firmNumber = id;
        app.setPref("numfirm", id);
        if (driverActivity.instance != null) driverActivity.instance.setCity(name);
        if (DriverSettingsFragment.instance != null) DriverSettingsFragment.instance.updateCityAndFirmSummary(name);
        if (myPreferencesActivity.activityInstance != null) myPreferencesActivity.activityInstance.updateCityAndFirm(name);
        if (getCallingActivity() == null) new DataDownloader(app, true, DriverSettingsFragment.instance);
        Intent data = new Intent();
        data.putExtra("name_firm", name);
        data.putExtra("id_firm", id);
        setResult(RESULT_OK, data);
        finish();
    }
}
