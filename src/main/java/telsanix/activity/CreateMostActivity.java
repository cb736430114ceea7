/*
 * Collects the parameters of a "most" request in the application's shared JSON object mostParams
 * and sends them as one command. The parameters are two places, two search radii and a date range.
 * Places are chosen in MostSelectCityActivity, opened by otkudaOnClick and kudaOnClick, and their
 * descriptions and place ids arrive as intent extras that onResume stores. On save,
 * buttonSaveOnClick validates the form and turns each place id into coordinates with the Google
 * Geocoding API. It then checks the radii against the Distance Matrix distance and only then sends
 * "most:" plus the JSON. Because mostParams lives in the application, values persist while the
 * user moves between the two screens.
 */
package telsanix.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.EditText;
import android.widget.TextView;

import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import unnamed.BaseActivity;
import unnamed.DateTimeListener;
import unnamed.DateTimePicker;
import unnamed.TextBuilder;

import telsanix.driver.OsmandApplication;
import telsanix.mycityd.R;

public class CreateMostActivity extends BaseActivity {

    /**
     * Holds this instance; set in onCreate and passed to showAlert as the dialog context.
     */
    public CreateMostActivity activity;
    public OsmandApplication osmandApp;

    /**
     * Shared by both date fields and both picker listeners, so every shown date has minutes but no
     * seconds.
     */
    public SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm");


    /**
     * Null or empty values are skipped, so an earlier value under the same key is kept rather than
     * cleared. This is what lets onResume pass extras that may be absent.
     */
    public final void saveParam(String param, String value) {
        if (value != null && !value.equals("")) {
            JSONObject most = osmandApp.mostParams;
            try {
                most.put(param, value);
            } catch (JSONException e) {
                osmandApp.logError(e);
            }
        }
    }

    /**
     * Returns "" when the key is missing or cannot be read as a string.
     */
    public final String getParam(String param) {
        String value = "";
        try {
            JSONObject most = osmandApp.mostParams;
            value = most.getString(param);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return value;
    }

    /**
     * Returns true when the value is null or empty, after showing an alert that names the field,
     * so callers return on true.
     */
    public final boolean validateNotEmpty(String value, String text) {
        if (value == null || value.equals("")) {
            osmandApp.showAlert("Ошибка", TextBuilder.concat("Заполните поле ", text).toString(), activity);
            return true;
        } else {
            return false;
        }
    }

    /**
     * Base address of the Google map services: setting "google_api_url", by default
     * https://maps.googleapis.com.
     */
    public static String googleApiBase(OsmandApplication app) {
        String base = app.getSetting("google_api_url");
        return base.equals("") ? "https://maps.googleapis.com" : base;
    }

    /**
     * Returns the first geocoding result as "lng,lat", with longitude first. It returns "" if the
     * status is not OK (after an alert), if either coordinate is empty, or if the JSON cannot be
     * read.
     */
    public final String getCoordinatesByPlaceId(String placeId) {
        String url = googleApiBase(osmandApp) + "/maps/api/geocode/json?place_id=" + placeId + "&key=" + osmandApp.getSetting("api_key_google");
        String res = osmandApp.httpGet(url);
        try {
            JSONObject resJSON = new JSONObject(res);
            String resStatus = resJSON.get("status").toString();
            if (resStatus.equals("OK")) {
                JSONArray arrayResults = resJSON.getJSONArray("results");
                JSONObject firstResult = arrayResults.getJSONObject(0);
                JSONObject geometry = firstResult.getJSONObject("geometry");
                JSONObject location = geometry.getJSONObject("location");
                String lat = location.getString("lat");
                String lng = location.getString("lng");
                if (!lat.equals("") && !lng.equals("")) {
                    return lng + "," + lat;
                }
            } else {
                osmandApp.showAlert("Ошибка", "geocode status" + resStatus, this.activity);
            }
        } catch (JSONException e) {
            osmandApp.logError(e);
        }
        return "";
    }

    /**
     * Swaps the halves around the first comma, turning the "lng,lat" of getCoordinatesByPlaceId
     * into "lat,lng"; for example, "30.3,59.9" becomes "59.9,30.3". Text with no comma comes back
     * unchanged.
     */
    private static String latLngOrder(String lngLat) {
        int comma = lngLat.indexOf(',');
        if (comma < 0) return lngLat;
        return lngLat.substring(comma + 1) + "," + lngLat.substring(0, comma);
    }

    /**
     * Returns true when at least one radius was lowered, after saving it, writing it into the form
     * and showing an alert; the caller then stops so the user can save again. Returns false when
     * nothing changes or the response is not OK or unreadable. A non-numeric radius throws
     * NumberFormatException, which is not caught here.
     */
    public final boolean checkDistanceRadius(String from, String to, String radius1, String radius2) {

        String url = googleApiBase(osmandApp) + "/maps/api/distancematrix/json?" +
                "origins=" + URLEncoder.encode(latLngOrder(from)) +
                "&destinations=" + URLEncoder.encode(latLngOrder(to)) +
                "&language=en&key=" + osmandApp.getSetting("api_key_google");
        String res = osmandApp.httpGet(url);

        try {

            JSONObject rObj = new JSONObject(res);
            String resStatus = rObj.get("status").toString();
            if (resStatus.equals("OK")) {
                // Takes the first origin and destination pair; Distance Matrix reports this value
                // in meters.
                int distanceVal = rObj.getJSONArray("rows").getJSONObject(0).getJSONArray("elements").getJSONObject(0).getJSONObject("distance").getInt("value");
                // Integer division by 2000; for example, 30000 gives 15 and 1999 gives 0.
                int distanceKm = distanceVal / 2000;
                int rad1 = Integer.valueOf(radius1);
                int rad2 = Integer.valueOf(radius2);

                // A radius is cut only when it is strictly larger than the figure, so equal values
                // pass. When both are too large, both are set and one alert covers them.
                if (rad1 > distanceKm && rad2 > distanceKm)
                {
                    radius1 = String.valueOf(distanceKm);
                    radius2 = String.valueOf(distanceKm);
                    saveParam("radius1", radius1);
                    saveParam("radius2", radius2);
                    // меняем форму
                    ((EditText) findViewById(R.id.editTextRadius)).setText(radius1);
                    ((EditText) findViewById(R.id.editTextRadius2)).setText(radius2);
                    osmandApp.showAlert("Ошибка", "Радиусы поиска ограничены до " + radius1
                            + " Для продолжения нажмите сохранить"
                            , this.activity);
                    return true;
                }
                else if (rad1 > distanceKm) {
                    radius1 = String.valueOf(distanceKm);
                    saveParam("radius1", radius1);
                    ((EditText) findViewById(R.id.editTextRadius)).setText(radius1);
                    osmandApp.showAlert("Ошибка", "Радиус поиска откуда ограничен до "
                            + radius1
                            + " Для продолжения нажмите сохранить"
                            , this.activity);
                    return true;

                } else if (rad2 > distanceKm) {
                    radius2 = String.valueOf(distanceKm);
                    saveParam("radius2", radius2);
                    ((EditText) findViewById(R.id.editTextRadius2)).setText(radius2);
                    osmandApp.showAlert("Ошибка", "Радиус поиска куда ограничен до "
                            + radius2
                            + " Для продолжения нажмите сохранить"
                            , this.activity);
                    return true;
                }
            } else {
                osmandApp.showAlert("Ошибка", "distancematrix status" + resStatus, this.activity);
            }
        } catch (JSONException e) {
            osmandApp.logError(e);
        }
        return false;
    }

    /**
     * Order matters: empty fields and date order are checked first, then the form values are
     * stored, then the two geocoding requests run. Any failed check returns before the command is
     * sent. Exceptions from any step, including a radius that is not a number, land in the catch
     * below and nothing is sent.
     */
    public void buttonSaveOnClick(View v) {
        try {
            String radius1 = ((EditText) findViewById(R.id.editTextRadius)).getText().toString();
            String radius2 = ((EditText) findViewById(R.id.editTextRadius2)).getText().toString();
            String date1 = ((EditText) findViewById(R.id.editTextdatePicker1)).getText().toString();
            String date2 = ((EditText) findViewById(R.id.editTextdatePicker2)).getText().toString();

            if (validateNotEmpty(radius1, "радиус поиска откуда")) return;
            if (validateNotEmpty(radius2, "радиус поиска куда")) return;
            if (validateNotEmpty(date1, "с даты ")) return;
            if (validateNotEmpty(date2, "по дату")) return;

            // Compares dateFrom and dateTo, set by the pickers or onCreate, not the text fields,
            // which only have to be non-empty.
            if (this.dateFrom.getTime() > this.dateTo.getTime()) {
                osmandApp.showAlert("Ошибка", "Поле по дату должно быть меньше поля с даты", this.activity);
                return;
            }


            this.saveParam("radius1", radius1);
            this.saveParam("radius2", radius2);
            this.saveParam("date1", date1);
            this.saveParam("date2", date2);
            String fromId = getParam("id1");
            // получение координат по placeid
            String from = getCoordinatesByPlaceId(fromId);
            if (validateNotEmpty(from, "откуда")) return;
            this.saveParam("coord1", from);

            if (validateNotEmpty(fromId, "откуда")) return;

            String toId = getParam("id2");
            String to = getCoordinatesByPlaceId(toId);
            if (validateNotEmpty(to, "куда")) return;
            this.saveParam("coord2", to);

            if (validateNotEmpty(toId, "куда")) return;

            // коррекция радиуса поиска при большом расстоянии между точками
            boolean showAlert = checkDistanceRadius(from, to, radius1, radius2);

            // Firm number and the getBortId value are added just before serializing, so each send
            // carries the current values.
            this.saveParam("id_firm", osmandApp.firmNumber);
            this.saveParam("id_bort", osmandApp.getBortId());

            JSONObject most = osmandApp.mostParams;

            String mostStr = most.toString();
            // When a radius was clamped, the command is not sent and the screen stays open for
            // another save.
            if (!showAlert) {
                osmandApp.sendCommand("most:" + mostStr);
                this.finish();
            }
        } catch (Exception e) {
            osmandApp.logError(e);
        }
    }

    public void backOnClick(View v) {
        backPressedDispatcher.dispatch();

    }

    @Override
    public void onBackPressed()
    {
        backPressedDispatcher.dispatch();

    }


    @Override
    public void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);


    }

    /**
     * Opens the place picker with "hu" set to "1" for the starting point; kudaOnClick does the
     * same with "2". This activity finishes whether or not the start succeeded.
     */
    public void otkudaOnClick(View v) {
        try {

            Intent intent = new Intent();
            intent.setClass(CreateMostActivity.this, MostSelectCityActivity.class);
            intent.putExtra("hu", "1");
            startActivity(intent);
        } catch (Exception e) {
            osmandApp.logError(e);
        }

        finish();


    }

    public void kudaOnClick(View v) {
        try {

            Intent intent = new Intent();
            intent.setClass(CreateMostActivity.this, MostSelectCityActivity.class);
            intent.putExtra("hu", "2");
            startActivity(intent);
        } catch (Exception e) {
            osmandApp.logError(e);
        }


        finish();
    }

    public Date dateFrom;
    public Date dateTo;
    public DateTimeListener fromDateListener = new DateTimeListener() {
        @Override
        public void onDateTimeSet(Date date) {
            EditText editTextdatePicker1 = (EditText) findViewById(R.id.editTextdatePicker1);
            editTextdatePicker1.setText(dateFormat.format(date));

            // 1000 * 60 * 60 * 24 = 86,400,000 ms (one day), which still fits in an int. The end
            // field and dateTo become the start plus one day.
            dateTo = new Date(date.getTime() + 1000 * 60 * 60 * 24);
            EditText editTextdatePicker2 = (EditText) findViewById(R.id.editTextdatePicker2);
            editTextdatePicker2.setText(dateFormat.format(dateTo));

            dateFrom = date;
        }

        @Override
        public void onDateTimeCancel() {
        }
    };

    /**
     * Stores the chosen end as it is; the check that it is not before dateFrom happens only on
     * save.
     */
    public DateTimeListener toDateListener = new DateTimeListener() {
        @Override
        public void onDateTimeSet(Date date) {
            EditText editTextdatePicker2 = (EditText) findViewById(R.id.editTextdatePicker2);
            editTextdatePicker2.setText(dateFormat.format(date));
            dateTo = date;
        }

        @Override
        public void onDateTimeCancel() {
        }
    };

    /**
     * Extras missing from the intent come back null and saveParam skips them, so stored
     * descriptions and ids remain. The labels are then filled from mostParams rather than from the
     * intent.
     */
    @Override
    public void onResume() {
        super.onResume();

        Intent intent = getIntent();
        String description1 = intent.getStringExtra("description1");
        String description2 = intent.getStringExtra("description2");

        String id1 = intent.getStringExtra("id1");
        String id2 = intent.getStringExtra("id2");

        this.saveParam("description1", description1);
        this.saveParam("description2", description2);

        this.saveParam("id1", id1);
        this.saveParam("id2", id2);

        String otkuda = getParam("description1");
        String kuda = getParam("description2");

        // The upper labels are only ever made visible, never hidden again.
        if (otkuda != null && !otkuda.equals("")) {
            TextView otkudaVerh = (TextView) findViewById(R.id.textViewOtkudaVerh);
            otkudaVerh.setVisibility(View.VISIBLE);
        }

        if (kuda != null && !kuda.equals("")) {
            TextView kudaVerh = (TextView) findViewById(R.id.textViewOtkudaVerh2);
            kudaVerh.setVisibility(View.VISIBLE);
        }

        TextView otkudaNiz = (TextView) findViewById(R.id.textViewOtkudaNiz);
        otkudaNiz.setText(otkuda);

        TextView kudaNiz = (TextView) findViewById(R.id.textViewOtkudaNiz2);
        kudaNiz.setText(kuda);


    }

    /**
     * The earliest selectable date is the current moment, and the picker opens there.
     */
    public void buttonDatePicker1OnClick(View v) {
        Date max = new Date();
        DateTimePicker.Builder dpb = new DateTimePicker.Builder(getFragmentManagerCompat());
        dpb.listener = fromDateListener;
        dpb.initialDate = new Date();
        dpb.minDate = max;
        dpb.fixedTimeFormat = true;
        dpb.use24HourTime = true;
        DateTimePicker dp = dpb.build();
        dp.show();
    }

    /**
     * initialDate is set twice and the second assignment wins, so the picker opens one day after
     * dateFrom while the earliest selectable date is still now. dateFrom must not be null;
     * onCreate sets it.
     */
    public void buttonDatePicker2OnClick(View v) {
        Date max = new Date();

        Date min = new Date(this.dateFrom.getTime() + 1000 * 60 * 60 * 24);
        DateTimePicker.Builder dpb = new DateTimePicker.Builder(getFragmentManagerCompat());
        dpb.listener = toDateListener;
        dpb.initialDate = new Date();
        dpb.minDate = max;
        dpb.initialDate = min;
        dpb.fixedTimeFormat = true;
        dpb.use24HourTime = true;
        DateTimePicker dp = dpb.build();
        dp.show();
    }

    /**
     * The defaults, now and now plus one day, fill both text fields and both Date fields, so save
     * and the second picker work before any date is picked.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        setContentView(R.layout.most_activity);

        this.activity = this;
        osmandApp = (OsmandApplication) getApplication();
        osmandApp.initActivity();

        Date dateFrom1 = new Date();


        EditText editTextdatePicker1 = (EditText) findViewById(R.id.editTextdatePicker1);
        editTextdatePicker1.setText(dateFormat.format(dateFrom1));
        dateFrom = dateFrom1;

        Date dateTo1 = new Date(dateFrom1.getTime() + 1000 * 60 * 60 * 24);
        EditText editTextdatePicker2 = (EditText) findViewById(R.id.editTextdatePicker2);
        editTextdatePicker2.setText(dateFormat.format(dateTo1));

        dateTo = dateTo1;
    }
}
