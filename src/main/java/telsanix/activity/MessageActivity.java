/*
 * Lets the driver write a message to the operator by typing it, dictating it through speech
 * recognition, or picking it from a predefined list taken from osmandApp.messageNames and
 * messageIndexes. Picking a "dial" entry hands its text to the work screen instead of the text
 * field. Sending builds one of two command formats, depending on whether the launching intent
 * carries a "command" extra. It then passes a copy of the text to storePushMessage and closes the
 * screen.
 */
package telsanix.activity;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.speech.RecognizerIntent;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.HashMap;

import telsanix.driver.OsmandApplication;
import telsanix.mycityd.R;

public class MessageActivity extends Activity {

	/**
	 * Set in onCreate and passed to workScreen.handleCallCommand for dial entries.
	 */
	static public MessageActivity instance;
	public OsmandApplication osmandApp;
	Handler handler = new Handler();
	public EditText messageEdit;
	public String lastSpokenText = "";
	/**
	 * Each map has "name" and "index" keys, and its position matches the list row that shows it.
	 */
	public ArrayList<HashMap<String, String>> predefinedItems;

	public TextView emptyView;

	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		osmandApp=(OsmandApplication) getApplication();
		osmandApp.initActivity();
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.messagelayout);
		instance = this;
		messageEdit = (EditText) findViewById(R.id.textMessage);

		osmandApp.initActivity();
		
		emptyView = (TextView)findViewById(R.id.emptyMessage);
		
		// Runs after emptyView is found, because loadPredefinedList clears that view's text when
		// entries exist.
		loadPredefinedList();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}
 public void buttonRecordOnClick(View v){
	 try{
			 Intent intent = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
			 intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL,"free_form");
			 // Request code 3000 is matched in onActivityResult. With no recognizer installed, the
			 // ActivityNotFoundException becomes an alert.
			 startActivityForResult(intent, 3000);
	 }catch (ActivityNotFoundException e) {
		 String title =osmandApp.getResString(R.string.error);
		 String message=osmandApp.getResString(R.string.install_speech_synthesizer);
		 osmandApp.showAlert(title, message, this);

	 }
 }
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		 if (requestCode == 3000 && resultCode == RESULT_OK) {
			 ArrayList<String> matches = data.getStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS);
			 // Only the top match, at index 0, is used, and it replaces whatever the field held.
			 lastSpokenText=matches.get(0);
			 messageEdit.setText(lastSpokenText);
			
		 }
	}
	@Override
	public void onBackPressed() {
	    super.onBackPressed();
	}

	public void loadPredefinedList(){
		try {
		predefinedItems = new ArrayList<HashMap<String, String>>();

		// messageNames and messageIndexes are read in parallel by position, so messageIndexes must
		// be at least as long as messageNames.
		for (int i = 0; i < osmandApp.messageNames.length; i++) {
			HashMap<String, String> firmItem = new HashMap<String, String>();
			firmItem.put("name", osmandApp.messageNames[i]);
			firmItem.put("index", osmandApp.messageIndexes[i]);
			predefinedItems.add(firmItem);
		}

		String[] from = { "name" };
		int[] to = { R.id.firmname };

		@SuppressWarnings("deprecation")
		SimpleAdapter adapter = new SimpleAdapter(this, predefinedItems, R.layout.firmsitem,
				from, to);

		ListView loadPredefinedList = (ListView) findViewById(R.id.messagePredz);

		loadPredefinedList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> v, View v2, int position, long id) {
                try {
                    String index = predefinedItems.get(position).get("index");
                    String predefMess = predefinedItems.get(position).get("name");
                    // A "dial" entry dials its text through the work screen when it exists. Otherwise
                    // the text is copied into the message field.
                    if (index.equals("dial") && osmandApp.workScreen != null) {
                        osmandApp.workScreen.handleCallCommand(predefMess, MessageActivity.instance);
                    } else {
                        TextView messageTV = (TextView) findViewById(R.id.textMessage);
                        messageTV.setText(predefMess);

                    }
                } catch (Exception e) {
                    osmandApp.logError(e);
                }
            }
        });
		// emptyView keeps its layout text only when the list has no entries.
		if(adapter.isEmpty()){}else{
			if(emptyView!=null){
				emptyView.setText("");
			}
		}
		loadPredefinedList.setAdapter(adapter);
		registerForContextMenu(loadPredefinedList);
		}catch (Exception e) {
			osmandApp.logError(e);
		}
	}
	public void setHeaderText(String buserid){
		TextView v=(TextView)findViewById(R.id.headerTextView);
		String headerMessage = osmandApp.getResString(R.string.message_to_operator);
		// The operator id is appended directly after the resource text, with no separator added.
		v.setText(headerMessage+buserid);
	}
	public void backOnClick(View v) {
	    super.onBackPressed();
		osmandApp.onScreenClosed();
	}
	public void buttonSendMessage(View v) {
		// Without a network nothing is sent, but the screen still closes at the end.
		if(osmandApp.isNetworkAvailable()){
			EditText messageEmailET=(EditText) findViewById(R.id.textMessage);
			String text = messageEmailET.getText().toString();
			// Blank or whitespace-only text shows a toast and returns without closing the screen.
			if(text.trim().length()==0){
				Toast.makeText(
						this,
						osmandApp.getResString(R.string.blank_email),
						Toast.LENGTH_LONG).show();
				return;
			}else{
				try{
					  Intent intent  = getIntent();
					  // The "command" extra carries an id. If it is absent or empty, "05
					  // mes=<text>" is sent. Otherwise, for id "17" and text "hi", it sends
					  // "02:17;mes=hi" and opens a waiting dialog for the server's reply.
					  String oid = intent.getStringExtra("command");
					  if(oid == null || oid.equals("")){
								osmandApp.sendCommand("05 mes=" + text);
					  }else{
							osmandApp.sendCommand("02:" + oid + ";mes=" + text);
							String title = osmandApp.getResString(R.string.expect_a_response_from_the_server);
							osmandApp.showWaiting(title, osmandApp.waitCallback);
					  }
					String title = osmandApp.getResString(R.string.wrote_the_operator);
					// The sent text is stored with the "wrote the operator" label followed by ": "
					// as its prefix.
					osmandApp.storePushMessage(title+": ", text);
				}catch(Exception ex){
					osmandApp.logError(ex);
				}
				
			}
		}
		this.finish();
		  
	}

}
