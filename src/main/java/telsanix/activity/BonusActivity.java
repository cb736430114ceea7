/*
 * Shows a list of purchasable bonuses and lets the user buy or cancel one. onCreate parses the
 * "bonusValues" string array extra into bonusArray and reads a minimum balance setting.
 * loadBonuses turns each JSON entry into a row map and builds an adapter that colors rows by
 * whether cancellation is allowed. A tap on a cancellable row confirms a "05:shop_del=" command.
 * Otherwise the price is checked against the spendable balance and a "05:shop=" purchase is
 * confirmed, both sent through sendOrder. Closing the screen calls the application's
 * onScreenClosed.
 */
package telsanix.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TableLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

import telsanix.driver.OsmandApplication;
import telsanix.mycityd.R;

public class BonusActivity extends Activity {

    public OsmandApplication app;

    public ArrayList<HashMap<String, String>> bonuses;
    public TextView emptyView;

    public JSONArray bonusArray;

    /**
     * Set in onCreate and used as the dialog owner in the click handler and the confirmation
     * callbacks.
     */
    public static BonusActivity current;
    /**
     * Minimum balance setting; the spendable amount is the application balance minus this value.
     */
    public double balance = 0;

    /**
     * Each entry needs price, descr, dlitelnost, otkazatsya_mojno and id, or getString throws and
     * the method returns with no list. The "fix" column shows the app currency beside each price.
     * A null bonusArray gives an empty list; then no adapter is set and the empty view keeps its
     * text.
     */
    public void loadBonuses() {
        int width;
        try {
            bonuses = new ArrayList<HashMap<String, String>>();
            if (bonusArray != null) {
                for (int i = 0; i < bonusArray.length(); i++) {
                    HashMap<String, String> map2 = new HashMap<String, String>();

                    JSONObject sd;
                    sd = bonusArray.getJSONObject(i);

                    map2.put("price", sd.getString("price"));
                    map2.put("descr", sd.getString("descr"));
                    map2.put("dlitelnost", sd.getString("dlitelnost"));
                    map2.put("otkazatsya_mojno",
                            sd.getString("otkazatsya_mojno"));
                    map2.put("fix", app.currency);
                    map2.put("id", sd.getString("id"));

                    String descrForDriver = app.getJsonString(sd, "descr_for_driver");
                    map2.put("descr_for_driver", descrForDriver);

                    bonuses.add(map2);
                }
            }

            DisplayMetrics displaymetrics = app.getDisplayMetrics(this);
            width = displaymetrics.widthPixels;
        } catch (Exception ex) {
            ex.printStackTrace();
            return;
        }

        // Description and duration columns get 70% of the screen width, e.g. 756 px on a 1080 px
        // wide screen.
        double w = 0.70 * width;

        final int autoWidth = (int) w;

        try {
            String[] from = { "descr", "price", "dlitelnost", "fix" };
            int[] to = { R.id.autotext1, R.id.autotext2, R.id.autotext3,
                    R.id.autotext4 };

            if (!bonuses.isEmpty()) {
                SimpleAdapter adapterAuto = new SimpleAdapter(this, bonuses,
                        R.layout.bonusitem, from, to) {
                    @Override
                    public View getView(final int position, View convertView,
                                        ViewGroup parent) {
                        // The base adapter binds the four text fields; this override then widens
                        // two columns and colors the row.
                        View view = super.getView(position, convertView, parent);

                        try {
                            TextView tv = (TextView) view
                                    .findViewById(R.id.autotext1);
                            tv.setWidth(autoWidth);

                            TextView autotext3 = (TextView) view
                                    .findViewById(R.id.autotext3);

                            autotext3.setWidth(autoWidth);

                            String otkazatsya_mojno = bonuses.get(position).get(
                                    "otkazatsya_mojno");
                            TableLayout tl = (TableLayout) view
                                    .findViewById(R.id.TableLayoutBonusItem);
                            // The color is set in both cases because convertView may be a reused
                            // row that kept another bonus's color.
                            if (otkazatsya_mojno.equals("true")){
                                tl.setBackgroundColor(Color.GREEN);
                            } else {
                                tl.setBackgroundColor(Color.WHITE);
                            }
                        } catch (Exception e) {
                            app.logError(e);
                        }
                        return view;
                    }
                };
                ListView autoListView = (ListView) findViewById(R.id.listBonus);

                autoListView
                        .setOnItemClickListener(new AdapterView.OnItemClickListener() {

                            @Override
                            public void onItemClick(AdapterView<?> parent,
                                                    final View view, final int position, long id) {

                                try {
                                    String otkazatsya_mojno = null;
                                    String cost = null;
                                    otkazatsya_mojno = bonuses
                                            .get(position).get(
                                                    "otkazatsya_mojno");
                                    String descr = bonuses.get(position).get(
                                            "descr");


                                    // A bonus whose otkazatsya_mojno is "true" offers cancellation
                                    // on tap instead of purchase.
                                    if (otkazatsya_mojno != null && otkazatsya_mojno.equals("true")) {
                                            final String TitleDLG = getResources().getString(R.string.warning);
                                            String btClickCar = getResources().getString(R.string.otkaz_ot);
                                            String confirmDeletion = btClickCar + " " + descr + "?";
                                            showConfirmDialog(TitleDLG, confirmDeletion, current, position, "05:shop_del=");
                                    } else {
                                            cost = bonuses
                                                    .get(position).get(
                                                            "price");

                                            String descrforDriver = bonuses.get(position).get(
                                                    "descr_for_driver");
                                            // The price must parse as a double; a bad value throws
                                            // into the outer catch, is logged, and no dialog
                                            // appears.
                                            double a1 = Double
                                                    .parseDouble(cost);
                                            // With app balance 500 and minimum 100, a price of 450
                                            // is refused and 400 goes on to confirmation.
                                            double b = app.balance - balance;

                                            if (a1 > b) {
                                                final String title = getResources()
                                                        .getString(R.string.error);
                                                final String MessageErr = getResources()
                                                        .getString(
                                                                R.string.your_account_has_insufficient_funds);

                                                app.showAlert(title,
                                                        MessageErr,
                                                        current);

                                            } else {
                                                final String TitleDLG = getResources()
                                                        .getString(R.string.warning);
                                                String btClickCar = getResources().getString(R.string.you_want_to_buy);
                                                String after = getResources()
                                                        .getString(R.string.your_account_will_be_debited);
                                                String confirmDeletion = getResources()
                                                        .getString(R.string.are_you_sure);
                                                // The message joins the description, the driver
                                                // description, the debit notice with price and
                                                // currency, and the closing question.
                                                showConfirmDialog(TitleDLG,btClickCar  +" "+ descr+". \n \n"+ descrforDriver +" \n \n"+ after+" " + cost+" "+app.currency+" " + confirmDeletion, current, position, "05:shop=");
                                            }
                                    }
                                } catch (Exception ex) {
                                    app.logError(ex);
                                }
                            }
                        });

                boolean isEmpty = adapterAuto.isEmpty();
                if (!isEmpty) {
                    if (emptyView != null)
                        emptyView.setText("");
                }

                autoListView.setAdapter(adapterAuto);

                registerForContextMenu(autoListView);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Handler for the layout's back button; it closes the screen and then calls onScreenClosed,
     * like onBackPressed.
     */
    public void backOnClick(View v) {
        super.onBackPressed();
        this.app.onScreenClosed();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        this.app.onScreenClosed();
    }
    /**
     * Shows a yes/no dialog and logs its title and message. "No" closes it with no action. "Yes"
     * looks up the bonus id at position and sends action plus that id, e.g. "05:shop=" with id
     * "12" gives "05:shop=12". If sending fails an error alert follows, and the press is logged
     * either way.
     */
    public void showConfirmDialog(String title, String message, Activity activ, final int position, final String action) {
        try {
            AlertDialog.Builder d = new AlertDialog.Builder(activ);
            final String yes = getResources().getString(
                    R.string.yes);
            final String no = getResources().getString(
                    R.string.no);

            app.logAction(title, message);

            d.setTitle(title)
                    .setMessage(message)
                    .setCancelable(false)
                    .setNegativeButton((no),

                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                }


                            })
                    .setCancelable(false)
                    .setPositiveButton((yes),
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    try {

                                        String igreshop = bonuses
                                                .get(position).get("id");
                                        String cost = bonuses
                                                .get(position).get("price");
                                        String descrforDriver = bonuses
                                                .get(position).get("dlitelnost");

                                        boolean rightShop = sendOrder(
                                                igreshop, action);

                                        if (!rightShop) {
                                            final String title = getResources()
                                                    .getString(R.string.error);
                                            final String MessageErr = getResources()
                                                    .getString(R.string.failed_to_save_changes);


                                            app.showAlert(title, MessageErr,current);
                                        }
                                        String pressed_button = app
                                                .getResString(R.string.pressed_button);

                                        app.logAction(pressed_button, yes);
                                    } catch (Exception e) {
                                        app.logError(e);
                                    }
                                }
                            });

            d.setInverseBackgroundForced(true);
            AlertDialog alert = d.create();
            alert.show();
        } catch (Exception ex) {
            app.logError(ex);
        }
    }

    /**
     * Returns true right after passing the command to sendCommand, so true only means the app was
     * connected. When offline it shows a connection alert on the application's current activity
     * and returns false.
     */
    public boolean sendOrder(final String igreshop, final String action) {

        if (app.isConnected()) {
            app.sendCommand(action + igreshop);
            return true;
        }

        final String title = getResources().getString(R.string.connection_error);
        final String MessageErr = getResources().getString(R.string.check_connection);
        app.showAlert(title, MessageErr, app.currentActivity);

        return false;
    }
    @Override
    public void onDestroy() {
        super.onDestroy();


    }
    /**
     * requestWindowFeature must run before setContentView, and app and emptyView must be set
     * before loadBonuses uses them.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.bonuslayout);
        current = this;

        this.app = (OsmandApplication) getApplication();
        emptyView = (TextView) findViewById(R.id.emptyBonus);
        app.initActivity();

        String[] stringArray = null;
        try {
            stringArray = getIntent().getStringArrayExtra("bonusValues");
            String stringArrayOut = Arrays.toString(stringArray);
            String strBonus = "bonusValues:" + stringArrayOut;
            // Arrays.toString wraps the elements in brackets, so one element "[{...}]" becomes
            // "[[{...}]]" and the inner array at index 0 is taken. A missing extra gives "null",
            // which fails to parse, so bonusArray stays null and no rows appear.
            if (stringArrayOut != null && stringArrayOut.startsWith("[[")){
                bonusArray = new JSONArray(stringArrayOut).getJSONArray(0);
            } else {
                bonusArray = new JSONArray(stringArrayOut);
            }
            String strBv = "bv:" + bonusArray.toString();
        } catch (Exception ex) {
            ex.printStackTrace();
        }

         // Must be set before any tap, since purchases compare prices against funds above this
         // minimum.
         double min_balans = app.getDoubleSetting("min_balans");
        balance  = min_balans;

        loadBonuses();
    }

}
