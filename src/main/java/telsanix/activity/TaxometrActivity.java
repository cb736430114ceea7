package telsanix.activity;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import telsanix.driver.OsmandApplication;

/**
 * The taximeter's running price: total, distance and its price, waiting price and downtime
 * price, refreshed every second. With extra "back" true a button leads back to the order.
 */
public class TaxometrActivity extends Activity {
    public OsmandApplication app;
    public Handler handler = new Handler();
    public TextView priceText;
    public boolean paused = true;

    public Runnable refresher = new Runnable() {
        @Override
        public void run() {
            refresh();
            if (!paused) {
                handler.postDelayed(this, 1000);
            }
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        app = (OsmandApplication) getApplication();

        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        priceText = new TextView(this);
        priceText.setTextSize(22);
        layout.addView(priceText);
        if (getIntent().getBooleanExtra("back", false)) {
            Button back = new Button(this);
            back.setText("Назад");
            back.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    finish();
                }
            });
            layout.addView(back);
        }
        setContentView(layout);
    }

    public void refresh() {
        try {
            String currency = app.currency;
            priceText.setText("Итого: " + Math.round(app.roundMoney(app.getPrice(true, false))) + " " + currency
                    + "\nРасстояние: " + Math.round(app.distanceSum) + " м"
                    + "\nЗа расстояние: " + Math.round(app.priceDistance) + " " + currency
                    + "\nЗа время: " + Math.round(app.priceTime) + " " + currency
                    + "\nПростой: " + Math.round(app.downtimePriceSum) + " " + currency);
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
}
