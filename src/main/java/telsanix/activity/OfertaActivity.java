/*
 * Shows an offer page in a WebView. The page is fetched by POSTing the vehicle's bort id, firm
 * number and firm group to oferta.php, either on the host passed in the "webServerAdress" extra or
 * on each configured host. JavaScript and file access are off, so the page renders as plain
 * content. The Back key first steps back through the WebView history and closes the screen only
 * when there is none left.
 */
package telsanix.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;

import java.net.URLEncoder;
import java.util.ArrayList;

import telsanix.driver.OsmandApplication;
import telsanix.mycityd.R;

public class OfertaActivity extends Activity {

	public OsmandApplication	osmandApp;
	public WebView				webView;

	public OfertaActivity() {
		// The Handler is created and not kept.
		new Handler();
	}

	@Override
	@SuppressLint({"SetJavaScriptEnabled", "NewApi"})
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.webview_oferta);

		// Any failure in setup, including the POST, is only printed, so the screen still opens
		// with whatever the WebView shows.
		try {
			osmandApp = (OsmandApplication) getApplication();
			webView = (WebView) findViewById(R.id.webview);
			WebSettings webSetings = webView.getSettings();
			webSetings.setJavaScriptEnabled(false);
			webSetings.setAllowFileAccessFromFileURLs(false);
			webSetings.setAllowUniversalAccessFromFileURLs(false);
			webSetings.setAllowFileAccess(false);

			webView.setWebChromeClient(new WebChromeClient());

			// The settings above are applied before the first load, so the offer page loads with
			// them already in force.
			postOfferToServers();

			webView.setOnKeyListener(new View.OnKeyListener() {
				@Override
				public boolean onKey(View v, int keyCode, KeyEvent event) {
					// Only ACTION_DOWN is handled, so one Back press steps back one page rather
					// than two.
					if ((event.getAction() == KeyEvent.ACTION_DOWN) && (keyCode == KeyEvent.KEYCODE_BACK)) {
						WebView webView = (WebView) v;

						if (webView.canGoBack()) {
							webView.goBack();
							return true;
						}
					}
					return false;
				}
			});

		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// This catches Back when the WebView does not have focus, and also covers the key listener
		// above.
		if ((keyCode == KeyEvent.KEYCODE_BACK) && webView.canGoBack()) {
			webView.goBack();
			return true;
		} else {
			return super.onKeyDown(keyCode, event);
		}
	}

	/**
	 * Always returns null; the page is loaded into webView as a side effect.
	 */
	public final String postOfferToServers() {
		try {
			String firm_group = osmandApp.getFirmGroup();
			String webServerAdress = this.getIntent().getStringExtra("webServerAdress");
			// A missing or empty extra means no host was chosen, so the form is posted to every
			// host in the list, one after another, into the same WebView.
			if ((webServerAdress == null) || webServerAdress.equals("")) {
				ArrayList<String> webServers = osmandApp.getServerHosts();

				for (int i = 0; i < webServers.size(); ++i) {
					String url = "http://" + webServers.get(i) + "/driverService2/oferta.php";
					// Each value is URL-encoded as UTF-8, so the body is plain ASCII and
					// getBytes() gives the same bytes in any default charset.
					String formData = "id_bort=" + URLEncoder.encode(osmandApp.getBortId(), "UTF-8")
										+ "&firmId=" + URLEncoder.encode(osmandApp.firmNumber, "UTF-8")
										+ "&firm_group=" + URLEncoder.encode(firm_group, "UTF-8");
					webView.postUrl(url, formData.getBytes());
				}
			} else {
				String url = "http://" + webServerAdress + "/driverService2/oferta.php";
				String formData = "id_bort=" + URLEncoder.encode(osmandApp.getBortId(), "UTF-8")
									+ "&firmId=" + URLEncoder.encode(osmandApp.firmNumber, "UTF-8")
									+ "&firm_group=" + URLEncoder.encode(firm_group, "UTF-8");
				webView.postUrl(url, formData.getBytes());
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	/**
	 * Bound from the layout; closes the screen without stepping back through the WebView history.
	 */
	public void backOnClick(View view) {
		super.onBackPressed();
	}
}
