/*
 * Shows the driver's rating entries from a JSON array passed in the "ratingValues" intent extra.
 * Each element needs "price", "descr", "dt_end" and "ost". The prices are summed into an overall
 * figure in the header, and the entries are listed with column widths set from the screen width.
 * The screen width is read in onCreate before loadRatings builds the adapter that uses it.
 */
package telsanix.activity;

import android.app.Activity;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

import telsanix.driver.OsmandApplication;
import telsanix.mycityd.R;

public class RatingActivity extends Activity {

	public ArrayList<HashMap<String, String>>	ratings;
	public OsmandApplication			osmandApp;
	public TextView					emptyView, headerView;

	public int screenWidth;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.autolayout);
		this.osmandApp = (OsmandApplication) this.getApplication();
		osmandApp.initActivity();
		this.emptyView = (TextView) findViewById(R.id.empty);
		this.headerView = (TextView) findViewById(R.id.headerTextView);
		DisplayMetrics m = osmandApp.getDisplayMetrics(this);
		// Read before loadRatings, because getView sizes the columns from this value.
		screenWidth = m.widthPixels;
		loadRatings();
	}

	public void loadRatings() {

		try {

			ratings = new ArrayList<HashMap<String, String>>();

			// Parsing stops at the first bad element. Entries added before it are still listed,
			// but the header is not updated.
			try {
				JSONArray array = new JSONArray(this.getIntent().getStringExtra("ratingValues"));

				double ratingValues = 0.0;

				for (int i = 0; i < array.length(); ++i) {

					JSONObject ratingJson = array.getJSONObject(i);

					// Each price is read as an int, so the total for prices 3 and 4 is 7.0, and
					// the header shows "<overall rating> 7".
					ratingValues += ratingJson.getInt("price");

					HashMap<String, String> itemHashMap = new HashMap<String, String>();
					itemHashMap.put("price", ratingJson.getString("price"));
					itemHashMap.put("descr", ratingJson.getString("descr"));
					itemHashMap.put("dt_end", ratingJson.getString("dt_end"));
					// getString returns the text "null" for a JSON null, so such entries leave
					// "ost" out and autotext4 stays blank.
					if (!ratingJson.getString("ost").equals("null")) {
						itemHashMap.put("ost",
								osmandApp.getResString(R.string.left_orders) + " " + ratingJson.getString("ost"));
					}
					ratings.add(itemHashMap);
				}

				String headerText = osmandApp.getResString(R.string.overall_rating);

				headerView.setText(headerText + " " + Math.round(ratingValues));

			} catch (Exception e) {
				e.printStackTrace();
			}

			// With no entries the list gets no adapter and the empty view keeps its text.
			if (!ratings.isEmpty()) {
				String[] from = new String[]{"descr", "price", "dt_end", "ost"};
				int[] to = new int[]{R.id.autotext1, R.id.autotext2, R.id.autotext3, R.id.autotext4};
				SimpleAdapter itemAdapter = new SimpleAdapter(this, ratings, R.layout.autoitem, from,
						to) {
					@Override
					public View getView(int position, View convertView, ViewGroup parent) {
						View view = super.getView(position, convertView, parent);

						// Description columns take 70% of the screen and price columns 20%; on a
						// 1080 px screen that is 756 px and 216 px.
						int _70percents = (int) Math.round(screenWidth * 0.7);
						int _20percents = (int) Math.round(screenWidth * 0.2);
						TextView autoModel = (TextView) view.findViewById(R.id.autotext1);
						autoModel.setWidth(_70percents);

						TextView autoModelOst = (TextView) view.findViewById(R.id.autotext3);
						autoModelOst.setWidth(_70percents);

						TextView autoLicensePlate = (TextView) view.findViewById(R.id.autotext2);
						autoLicensePlate.setWidth(_20percents);

						TextView autoLicensePlateTarif = (TextView) view.findViewById(R.id.autotext4);
						autoLicensePlateTarif.setWidth(_20percents);

						return view;
					}
				};

				ListView list = (ListView) findViewById(R.id.listRating);

				if (!itemAdapter.isEmpty() && (emptyView != null)) {
					emptyView.setText("");
				}
				list.setAdapter(itemAdapter);
				registerForContextMenu(list);
			}

		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Returns true without adding items, so the options menu is empty.
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		return false;
	}

}
