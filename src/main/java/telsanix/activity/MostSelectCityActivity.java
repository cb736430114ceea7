/*
 * A city search screen that sends each typed prefix to the Google Places Autocomplete endpoint
 * limited to cities, on a background thread, and lists the returned predictions. lastLength and
 * lastPredictions let the screen show cached predictions again when text is deleted, instead of
 * sending a new request. Tapping a row starts CreateMostActivity with the description and place
 * id, under keys suffixed by the launching intent's "hu" extra. Back also returns to a new
 * CreateMostActivity.
 */
package telsanix.activity;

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

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import unnamed.PostErrorTask;
import unnamed.TextBuilder;

import telsanix.driver.OsmandApplication;
import telsanix.mycityd.R;

@SuppressLint("DefaultLocale") public class MostSelectCityActivity extends Activity implements TextWatcher {

	/**
	 * Set in onCreate and used as the context for starting CreateMostActivity.
	 */
	public static MostSelectCityActivity instance;
	public OsmandApplication osmandApp;
	/**
	 * Text length seen at the previous onTextChanged call, compared with the new length to choose
	 * between fetching and reusing.
	 */
	public int lastLength = 0;
	public SimpleAdapter addressAdapter;
	public ListView addressList;
	public Handler handler = new Handler();
	public MultiAutoCompleteTextView cityInput;
	/**
	 * The last non-empty "OK" result, each row holding a description and a place_id.
	 */
	public String[][] lastPredictions;
    /** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    	requestWindowFeature(Window.FEATURE_NO_TITLE);
    	setContentView(R.layout.most_city_activity);
    	instance = this;
    	osmandApp = (OsmandApplication) getApplication();
    	try {
    		cityInput = (MultiAutoCompleteTextView) findViewById(R.id.autoCompleteTextViewSearch);
    		cityInput.addTextChangedListener(MostSelectCityActivity.this);

    		getIntent().getBooleanExtra("first", false);
    		osmandApp.getSetting("default_city");
		} catch (Exception e) {
			osmandApp.logError(e);
		}

    }
	@Override
	public void onDestroy() {
		super.onDestroy();
	}
    @Override
    public void onBackPressed() {
    	// Back starts a new CreateMostActivity and finishes this screen, rather than only popping
    	// the stack.
    	Intent intent =null;
    	intent = new Intent(instance, CreateMostActivity.class);
		instance.startActivity(intent);
    	finish();
    }
	@Override
	public void afterTextChanged(Editable s) {
		
	}
	@Override
	public void beforeTextChanged(CharSequence s, int start, int count,
			int after) {
			
	}
	
	@Override
	public void onTextChanged(final CharSequence s, int start, int before, int count) {
		try {
			// For example, typing "Mos" (length 3 after 2) starts a request. Deleting back to "Mo"
			// (length 2) shows lastPredictions again, without any network call.
			int currentLength = s.length();
			if (currentLength >= 3 && currentLength > lastLength) {
				Thread t = new Thread() {
					public void run() {
						// The request uses the field's current text rather than s, and runs off
						// the main thread because httpGet blocks.
						requestPredictions(cityInput.getText().toString(), s);
					}
				};
				t.start();
			} else if(currentLength < 3 || lastLength != 0){
				if (currentLength < lastLength && lastPredictions != null) {
					showPredictions(lastPredictions, s);
				} else {
					if ((addressAdapter != null && !addressAdapter.isEmpty())) {
						showPredictions(lastPredictions, s);
					}
				}				
			} else {
				Thread t = new Thread() {
					public void run() {
						requestPredictions(cityInput.getText().toString(), s);
					}
				};
				t.start();
				
			}
			lastLength = currentLength;
		} catch (Exception e) {
			osmandApp.logError(e);
		}
	}

	public final void requestPredictions(String inputAddress, final CharSequence s) {
		try {
			String language = osmandApp.getSetting("language");
			String APIid = osmandApp.getSetting("api_key_google");
			// The input is URL-encoded. The key and language come from the settings
			// "api_key_google" and "language".
			String url = CreateMostActivity.googleApiBase(osmandApp) + "/maps/api/place/autocomplete/json?input=" +
			URLEncoder.encode(inputAddress) + "&types=(cities)&key=" + APIid + "&language=" + language;
			String result_string = osmandApp.httpGet(url);
			try {
				JSONObject jObject = new JSONObject(result_string);
						
				final String status = jObject.get("status").toString();
				
				// Only "OK" yields predictions. ZERO_RESULTS empties the shown list. Any other
				// status becomes an error dialog built from the status and error_message.
				// OVER_QUERY_LIMIT gets its own fixed prefix.
				if(status.equals("OK")){
					JSONArray nearbyPlaces = null;
					nearbyPlaces = jObject.getJSONArray("predictions");
					final int count = nearbyPlaces.length();
					final String[][] predictions = new String[count][2];
					
					for (int i = 0; i < count; i++) {
						predictions[i][0] = nearbyPlaces.getJSONObject(i).getString("description");
						predictions[i][1] = nearbyPlaces.getJSONObject(i).getString("place_id");
					}
					handler.post(new Runnable() { 
						public void run() {
							try {
								// An empty "OK" result is neither shown nor cached, so the
								// previous list stays.
								if(predictions.length>0){
									showPredictions(predictions, s);
									lastPredictions = predictions;
								}
							}catch (Exception ex) {
								TextBuilder.log(ex, TextBuilder.create(" "), "toast");
							}
						} });
				
				} else if(status.equals("ZERO_RESULTS")){
					handler.post(new Runnable() {
						public void run() {
							try {
								// ZERO_RESULTS clears the shown list but keeps lastPredictions for
								// later reuse.
								showPredictions(new String[0][2], s);
							}catch (Exception ex) {
								TextBuilder.log(ex, TextBuilder.create(" "), "toast");
							}
						} });
				} else {
					String message = "";
					if(status.equals("OVER_QUERY_LIMIT")){
						try {
							// error_message is optional; when it is missing, the message stays
							// empty before the prefix is added.
							message = jObject.get("error_message").toString();
						} catch (JSONException f) {
							f.printStackTrace();
						}
						message = "Превышен лимит запросов в google  " + message;
					}else{
						try {
							message = jObject.get("error_message").toString();
						} catch (JSONException f) {
							f.printStackTrace();
						}
						// For example, status "INVALID_REQUEST" with no error_message gives
						// "INVALID_REQUEST " as the text.
						message = status + " " + message;
					}
					postErrorMessage("Ошибка", message);
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
			} catch (Exception e) {
				osmandApp.logError(e);
			}
	}
	public void postErrorMessage(String error, String message) {
		// Called from the request thread; posting through the handler shows the dialog on the main
		// thread.
		handler.post(new PostErrorTask(this, error, message));
	}
	@SuppressLint("DefaultLocale")
	public void showPredictions(String[][] predictions, CharSequence s) {
		try {
			final ArrayList<HashMap<String, String>> items = new ArrayList<HashMap<String, String>>();
			if(s.length()!=0){
				
				for (int i = 0; i < predictions.length; i++) {
					HashMap<String, String> item = new HashMap<String, String>();
					item.put("object", "");
					item.put("street", predictions[i][0]);
					item.put("id",predictions[i][1]);
					items.add(item);
				}
				
			}
			
			String[] from = { "object", "street" };
			int[] to = { R.id.hystorytext1, R.id.hystorytext3 };
	
			addressAdapter = new SimpleAdapter(
					this, items, R.layout.adress_item, from,
					to);
			addressList = (ListView) findViewById(R.id.AdresslistView);
	
			@SuppressWarnings("deprecation")
					AdapterView.OnItemClickListener  clickLitener2 = new AdapterView.OnItemClickListener() {
						public void onItemClick(AdapterView<?> parent, View v,
												int position, long id) {
							try {
								// The description is read back from the tapped row's view, while
								// the id comes from items at the same position.
								String streetandnum = ((TextView) v.findViewById(R.id.hystorytext3)).getText().toString(); 
								// The "hu" extra is appended to both keys, so "2" gives
								// "description2" and "id2". A launching intent with no extras
								// throws here, and the catch logs it.
								String hu = getIntent().getExtras().getString("hu");
								Intent intent = new Intent (MostSelectCityActivity.instance, CreateMostActivity.class); 
								intent.putExtra("description"+hu, streetandnum);
								intent.putExtra("id"+hu, items.get(position).get("id"));
								MostSelectCityActivity.instance.startActivity(intent);
								MostSelectCityActivity.this.finish();

							} catch (Exception e) {
								osmandApp.logError(e);
							}
						}
						
					};
			addressAdapter.isEmpty();
			
			addressList.setOnItemClickListener(clickLitener2); 
			addressList.setAdapter(addressAdapter);
			registerForContextMenu(addressList);

		} catch (Exception e) {
			osmandApp.logError(e);
		}
	}
	public void backOnClick(View v){
    	// Does the same as onBackPressed: starts CreateMostActivity and closes this screen.
    	Intent intent = new Intent(instance, CreateMostActivity.class);
		instance.startActivity(intent);
    	this.finish();
    }
}
