/*
 * Picker screen. It receives a JSON array of objects with a name field through the model extra,
 * lists their names and narrows the list on each keystroke by case-insensitive substring match.
 * Tapping a row or pressing Next passes the chosen text to driverActivity.instance when one
 * exists. When a session exists, it also saves the text as editTextModel, and then the screen
 * closes.
 */
package telsanix.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.MultiAutoCompleteTextView;
import android.widget.TextView;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;

import sidemenu.SidemenuSampleActivity;

import telsanix.driver.OsmandApplication;
import telsanix.mycityd.R;

public class modelActivity extends Activity implements TextWatcher {
	private Handler handler = new Handler();
	public MultiAutoCompleteTextView searchView;
	public OsmandApplication app;
	public ListView resultList;
	public JSONArray models; // список для поиска
	public ListView addressList;
	public ArrayAdapter<String> adapter = null;

	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.modelactivity);
		app = (OsmandApplication)getApplication();
		searchView = (MultiAutoCompleteTextView) findViewById(R.id.autoCompleteTextViewSearch);
		searchView.addTextChangedListener(this);
		String model = this.getIntent().getStringExtra("model");
		try {
			// A missing or malformed extra falls back to an empty array, so the list starts empty
			// instead of failing.
			models = new JSONArray(model);
		} catch (Exception e) {
			models = new JSONArray();
			e.printStackTrace();
		}
		resultList = (ListView)findViewById(R.id.AdresslistView);
		filterModels(""); // если в строке поиска пусто, показываем весь список
	}

	public void onBackPressed()
	{
		// Without a session, back first opens SidemenuSampleActivity; with a session it only
		// closes.
		if(app.session == null){
			Intent intent = new Intent(this, SidemenuSampleActivity.class);
			startActivity(intent);
		}
		finish();
	}

	/**
	 * Rebuilds the adapter on each call. A query "ab" keeps the names Cab and ABC. An entry
	 * without a readable name becomes an empty string, which is listed only when the query is
	 * empty.
	 */
	public void filterModels(CharSequence s){
		try {
        	ArrayList<String> model = new ArrayList<String>();
			for (int i = 0; i < models.length(); i++) {
				String m = "";
				try {
					m = models.getJSONObject(i).getString("name");
				} catch (JSONException e) {
					e.printStackTrace();
				}
				if (s.length() == 0 || m.toLowerCase().contains(s.toString().toLowerCase())) {
					model.add(m);
				}
			}
            addressList = (ListView) findViewById(R.id.AdresslistView);
            // Reattached on every pass. It reads the tapped row's text, which relies on rows being
            // TextViews, as simple_list_item_1 provides.
            addressList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> arg0, View arg1, int arg2, long arg3) {
                    try {
                        String adr = ((TextView) arg1).getText().toString();
                        selectModel(adr);
                    } catch (Exception e) {
                        app.logError(e);
                    }
                }
            });
            adapter = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, model);
            resultList.setAdapter(adapter);
        } catch(Exception e){
        	app.logError(e);
        }
	}

	/**
	 * With a session the choice is saved whether or not driverActivity.instance is set; a running
	 * instance also receives it through setModel.
	 */
	public void selectModel(String model){
        driverActivity activity = driverActivity.instance;
        if(activity != null){
            activity.setModel(model);
            if(app.session != null){
            	app.setPref("editTextModel", model);
            }
        }else{
        	if(app.session != null){
        		app.setPref("editTextModel", model);
            }
        }
		finish();
	}

	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count) {
		filterModels(s);
	}

	@Override
	public void beforeTextChanged(CharSequence s, int start, int count, int after) {
		
	}

	@Override
	public void afterTextChanged(Editable s) {
		
	}

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

	/**
	 * Next takes whatever is typed, even text that matches no listed name.
	 */
	public void ButtonNextOnClick(View v) {
		TextView searchViewText = (TextView)searchView;
		String searchText = searchViewText.getText().toString();
		selectModel(searchText);
	}
}
