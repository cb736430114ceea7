package telsanix.activity;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ListView;

import org.json.JSONArray;

import telsanix.driver.OsmandApplication;
import telsanix.mycityd.R;

/**
 * Chat with the client of the current order: the messages in app.clientChat ([id, ..., text (3),
 * ..., isadmin (5), status (6), zvonok (7)], filled by ServerMessageHandler from "chat_client:"
 * lines, which opens this screen and calls refresh()) and a field to write one, sent to the
 * server as "chat_client:<text>".
 */
public class ChatClientActivity extends Activity {
    public static ChatClientActivity instance = null;
    public boolean paused = true;
    public OsmandApplication app;
    public ListView listView;
    public ArrayAdapter<String> adapter;
    public EditText messageEdit;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        app = (OsmandApplication) getApplication();
        instance = this;

        setContentView(R.layout.chat);
        listView = (ListView) findViewById(R.id.chatList);
        adapter = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1);
        listView.setAdapter(adapter);
        messageEdit = (EditText) findViewById(R.id.chatMessage);

        refresh();
    }

    public void sendOnClick(View view) {
        sendMessage();
    }

    public void refresh() {
        try {
            adapter.clear();
            if (app.clientChat != null) {
                for (int i = 0; i < app.clientChat.length(); i++) {
                    JSONArray message = app.clientChat.getJSONArray(i);
                    String who = message.optString(5).equals("t") ? "Вы" : "Клиент";
                    adapter.add(who + ": " + message.optString(3));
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
            app.sendCommand("chat_client:" + text);
            messageEdit.setText("");
        } else {
            app.showAlert(app.getResString(R.string.attention), app.getResString(R.string.first_you_need_to_connect), this);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        paused = false;
        refresh();
    }

    @Override
    public void onPause() {
        paused = true;
        super.onPause();
    }

    @Override
    public void onDestroy() {
        if (instance == this) {
            instance = null;
        }
        super.onDestroy();
    }
}
