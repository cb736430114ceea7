package telsanix.activity;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ListView;

import org.json.JSONArray;

import telsanix.driver.OsmandApplication;
import telsanix.mycityd.R;

/**
 * Drivers' chat: the messages in app.chatMessages ([id, ?, sender, text, ...], filled by
 * ServerMessageHandler from "chat:" lines, which calls refresh()) and a field to write one,
 * sent to the server as "chat:<text>".
 */
public class ChatActivity extends Activity {
    public Handler handler = new Handler();
    public OsmandApplication app;
    public ListView listView;
    public ArrayAdapter<String> adapter;
    public EditText messageEdit;
    public OsmandApplication.TaxiMap taxiMap;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        app = (OsmandApplication) getApplication();
        // ServerMessageHandler refreshes the chat through app.taxiMap after each "chat:" line.
        taxiMap = new OsmandApplication.TaxiMap() {
            @Override
            public void refresh() {
                ChatActivity.this.refresh();
            }
        };
        taxiMap.handler = handler;
        app.taxiMap = taxiMap;

        setContentView(R.layout.chat);
        listView = (ListView) findViewById(R.id.chatList);
        adapter = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1);
        listView.setAdapter(adapter);
        messageEdit = (EditText) findViewById(R.id.chatMessage);

        refresh();
        if (app.mainActivity != null) {
            app.mainActivity.setChatText("0");
        }
    }

    public void sendOnClick(View view) {
        sendMessage();
    }

    public void refresh() {
        try {
            adapter.clear();
            if (app.chatMessages != null) {
                for (int i = 0; i < app.chatMessages.length(); i++) {
                    JSONArray message = app.chatMessages.getJSONArray(i);
                    adapter.add(message.optString(2) + ": " + message.optString(3));
                }
            }
            adapter.notifyDataSetChanged();
            listView.setSelection(adapter.getCount() - 1);
        } catch (Exception e) {
            app.logError(e);
        }
    }

    public void sendMessage() {
        String text = messageEdit.getText().toString().trim();
        if (text.equals("")) {
            return;
        }
        if (app.isConnected()) {
            app.sendCommand("chat:" + text);
            messageEdit.setText("");
        } else {
            app.showAlert(app.getResString(R.string.attention), app.getResString(R.string.first_you_need_to_connect), this);
        }
    }

    @Override
    public void onDestroy() {
        if (app.taxiMap == taxiMap) {
            app.taxiMap = null;
        }
        super.onDestroy();
    }
}
