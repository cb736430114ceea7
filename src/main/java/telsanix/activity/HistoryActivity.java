package telsanix.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

/**
 * Order history: the firm's history page (driverService2/driver/history.php), opened in
 * WebViewActivity like the rating history and balance pages.
 */
public class HistoryActivity extends Activity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = new Intent(this, WebViewActivity.class);
        intent.putExtra("action", "history");
        startActivity(intent);
        finish();
    }
}
