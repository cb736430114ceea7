package telsanix.activity;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import java.util.ArrayList;

import telsanix.driver.OsmandApplication;
import telsanix.mycityd.R;

/**
 * The order pool as a list (tab "TabSquare" when squares are shown as a list): one row per
 * square with its order count, from app.squareNames / app.squareCounts (kept by
 * ServerMessageHandler from "hotorders:" lines), refreshed every 3 s. Tapping a square with
 * orders requests them with "getorders:<name>", like SquareActivity.
 */
public class OrdersSquareActivity2 extends Activity {
    public OsmandApplication app;
    public Handler handler = new Handler();
    public ListView listView;
    public ArrayAdapter<String> adapter;
    public ArrayList<String> names = new ArrayList<String>();
    public boolean paused = true;

    public Runnable refresher = new Runnable() {
        @Override
        public void run() {
            refresh();
            if (!paused) {
                handler.postDelayed(this, 3000);
            }
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        instance = this;
        app = (OsmandApplication) getApplication();
        listView = new ListView(this);
        adapter = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                openSquare(position);
            }
        });
        setContentView(listView);
    }

    public void refresh() {
        try {
            names.clear();
            adapter.clear();
            for (int i = 0; i < app.squareNames.size(); i++) {
                String name = app.squareNames.get(i);
                names.add(name);
                adapter.add(name + " (" + app.squareCounts.get(i) + ")");
            }
            adapter.notifyDataSetChanged();
        } catch (Exception e) {
            app.logError(e);
        }
    }

    public void openSquare(int position) {
        try {
            String name = names.get(position);
            int index = app.squareNames.indexOf(name);
            if (index >= 0 && app.squareCounts.get(index) > 0 && app.isConnected()) {
                app.showProgress(app.getResString(R.string.expect_a_response_from_the_server), this);
                app.receivedOrders = null;
                app.currentSquare = name;
                app.sendCommand("getorders:" + name);
            }
        } catch (Exception e) {
            app.logError(e);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        paused = false;
        handler.post(refresher);
    }

    @Override
    public void onPause() {
        paused = true;
        handler.removeCallbacks(refresher);
        super.onPause();
    }

    @Override
    public void onDestroy() {
        instance = null;
        super.onDestroy();
    }

    public static OrdersSquareActivity2 instance;
}
