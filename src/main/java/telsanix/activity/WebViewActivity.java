/*
 * Shows the driver service's web pages in a WebView with JavaScript and DOM storage enabled.
 * onCreate sets up the view, installs a client that opens certain links in external apps, then
 * loads the address from buildUrl extended by loadPage. buildUrl picks the host from the server
 * address and firm number, and loadPage picks the page from the "id" and "action" extras. The back
 * key steps back through web history before the screen closes, and closing notifies
 * app.onScreenClosed.
 */
package telsanix.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.Window;
import android.webkit.SslErrorHandler;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.net.URLEncoder;

import telsanix.driver.OsmandApplication;
import telsanix.mycityd.R;

public class WebViewActivity extends Activity {

	public WebView webView;
	public OsmandApplication app;
	
	public String menuType="";
    @SuppressLint({ "SetJavaScriptEnabled", "NewApi" })
	@Override
    public void onCreate(Bundle icicle) {
        super.onCreate(icicle);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.webview);
        app = (OsmandApplication) getApplication();

        try {
			webView = (WebView)findViewById(R.id.webview);

            WebSettings webSettings = webView.getSettings();

			webSettings.setDomStorageEnabled(true);

            webSettings.setLoadWithOverviewMode(true);
            webSettings.setBuiltInZoomControls(true);
            webSettings.setDisplayZoomControls(false);
            
            webSettings.setSupportZoom(true);
            
            webSettings.setDefaultTextEncodingName("utf-8");
                        
            webSettings.setJavaScriptEnabled(true);
 			/**
 			 * ссылки на магазин приложений, платёжные формы и apk
 			 * открываются во внешнем приложении
 			 */
 			webView.setWebViewClient(new WebViewClient() {
 				@Override
 				public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
 					super.onReceivedSslError(view, handler,  error);
 					error.toString();
 					app.log(error.toString());
 				}
 				@Override
 				public boolean shouldOverrideUrlLoading(WebView view, String urlLoading) {
 				   if(urlLoading.contains("play.google.com/store/apps/details?id=")){
 					   Intent i = new Intent(Intent.ACTION_VIEW ,  Uri.parse(urlLoading));
 					   startActivity(i);
 					   return true;
					}
 				    else if (urlLoading.contains("money.yandex.ru/quickpay/shop-widget")) {
 					   Intent i = new Intent(Intent.ACTION_VIEW ,  Uri.parse(urlLoading));
 						startActivity(i);
		        		return true;
 				    }
					else if(urlLoading.contains("qiwi.com/payment/form/")) {
 					   Intent i = new Intent(Intent.ACTION_VIEW ,  Uri.parse(urlLoading));
 						startActivity(i);
		        		return true;
 				    }
 					else if(urlLoading.endsWith(".apk")){ 	//Если ссылка на установку апка
 					  	String loadMessage="urlLoading:"+urlLoading;
 					  	Intent intent = new Intent(Intent.ACTION_VIEW ,  Uri.parse(urlLoading));
 					  	startActivity(intent);
 					}
 					
 				    return false;
 				}
 			});

			loadPage(buildUrl());
			
        }
    	catch (Exception e) {
			app.logError(e);
		}
    }
    
    /**
     * Firm "1" gets plain http to the server host. Any other firm number is zero-padded to four
     * digits ("42" becomes "0042") and used as an https subdomain; a four-digit port on the server
     * host becomes "44" plus its last two digits, so 8081 gives 4481.
     */
    public final String buildUrl() {
		String textNum = "http://";
		String serverAddress = app.getServerHost();
    	String mainUrl = textNum + serverAddress;

    	if(!app.firmNumber.equals("1")){	//если не цифра 1, то организация
    		String[] phonePort = serverAddress.split(":");
    		
    		String firmId;
    		firmId = "0000".substring(app.firmNumber.length()) + app.firmNumber;
    		
    		textNum = "https://";
    		if(phonePort.length==2){
    			String port = phonePort[1];
    			
    			if(port.length()==4)
    				return textNum + firmId + ".taxi-server.example:44" + port.substring(2);
    			return  textNum + firmId + ".taxi-server.example";
    		}
    		else 
    			return  textNum + firmId + ".taxi-server.example";
    	}
    	return mainUrl;
	}
    
 	/**
 	 * The mode is "b" when the "bort_option1" setting equals the localized blig text, otherwise
 	 * "r". Every query value except id and firmId is URL-encoded. The news page is loaded when id
 	 * is set, otherwise the page named by the action extra, otherwise the index page.
 	 */
 	public void loadPage(String serverLink){
 		String rating = app.getResString(R.string.rating);
 		String blig = app.getResString(R.string.blig);

        	menuType =  rating;

			String optionText = app.getSetting("bort_option1");
			if(optionText.equals(blig))
				menuType = blig;
        	
        	else
        		//по умолчанию
				menuType = rating;

		String regim;
    	if(menuType.equals(blig))
    		regim = "b";
    	else
    		regim = "r";
	  	
    	String login = app.getLogin();
    	String id = getIntent().getStringExtra("id");
    	String action = getIntent().getStringExtra("action");
		String language = app.getSetting("language");
		String getVars = 
		 "?regim=" + regim + "&id_bort=" + URLEncoder.encode(login) 
		 + "&id=" + id//id новости
		 + "&poz=" + URLEncoder.encode(app.position)
		 + "&phone=" + URLEncoder.encode(app.phone)
		 + "&language=" + URLEncoder.encode(language)
		 + "&fbtoken=" + URLEncoder.encode(app.getFbToken())						
		 + "&firmId=" + app.firmNumber
	  	 + "&ver=" + URLEncoder.encode(app.getVersionName())
		 + "&os=android";
		
		if(id!=null && !id.equals("")){
			webView.loadUrl(serverLink + "/driverService2/driver/onenews.php" + getVars);
		}
		else if(action!=null && !action.equals("")){
			webView.loadUrl(serverLink + "/driverService2/driver/" + action + ".php" + getVars);
		}
        else{
        	webView.loadUrl(serverLink + "/driverService2/index.php" + getVars);
        }
 	}
    
    @Override
    public void onDestroy() {
    	super.onDestroy();
    	
    }
    
    @Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// While the WebView has history, the back key goes back a page; otherwise the default
		// handling runs, which ends in onBackPressed.
		if ((keyCode == KeyEvent.KEYCODE_BACK) && webView.canGoBack()) {
			String urlLoading  = "url:" + webView.getUrl();
			webView.goBack();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

    @Override
    public void onBackPressed() {
    	super.onBackPressed();
    	// Runs after the default handling has finished the activity.
    	app.onScreenClosed();
    }
}
