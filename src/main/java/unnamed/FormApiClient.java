/*
 * Sends form-encoded POST requests on a new background thread and delivers the result back on the
 * main thread. sendRequest reads the server URL from settings and starts a thread that calls post.
 * That thread then posts either the listener with the parsed reply or the error listener with the
 * exception through the main-looper handler. post builds the url-encoded body, applies connect and
 * read timeouts, treats any non-2xx status as failure and reads the whole reply as UTF-8 text.
 * requestFirmInfo is only an alias for sendRequest.
 */
package unnamed;

import android.os.Handler;
import android.os.Looper;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

import telsanix.driver.OsmandApplication;

/**
 * Client of the registration server: each request is a form POST of the given parameters to the
 * base URL stored in the app setting "registration_server" (no built-in host). The reply is parsed
 * as a JSON object; the listeners are called on the main thread.
 */
public class FormApiClient {

    public interface Listener {
        void onResponse(JSONObject response);
    }

    public interface ErrorListener {
        void onErrorResponse(Exception error);
    }

    public static final String URL_SETTING = "registration_server";

    public final OsmandApplication app;
    /**
     * Bound to the main looper, so callbacks may touch views whatever thread started the request.
     */
    public final Handler handler = new Handler(Looper.getMainLooper());

    public FormApiClient(OsmandApplication app) {
        this.app = app;
    }

    public void requestFirmInfo(HashMap<String, String> params, Listener listener, ErrorListener errorListener) {
        sendRequest(params, listener, errorListener);
    }

    public void sendRequest(final HashMap<String, String> params, final Listener listener, final ErrorListener errorListener) {
        // The setting is read on the calling thread before the worker starts. A change made after
        // this call does not affect this request.
        final String baseUrl = app.getSetting(URL_SETTING);
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    // A reply that is not a JSON object throws here and reaches errorListener,
                    // just like network and HTTP errors do.
                    final JSONObject reply = new JSONObject(post(baseUrl, params));
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            listener.onResponse(reply);
                        }
                    });
                } catch (final Exception e) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            errorListener.onErrorResponse(e);
                        }
                    });
                }
            }
        }).start();
    }

    public static String post(String baseUrl, Map<String, String> params) throws Exception {
        StringBuilder body = new StringBuilder();
        for (Map.Entry<String, String> e : params.entrySet()) {
            // Pairs are joined by '&', and a null value is sent as empty: {a=1, b=null} gives
            // "a=1&b=". The pair order follows the map's iteration.
            if (body.length() > 0) body.append('&');
            body.append(URLEncoder.encode(e.getKey(), "UTF-8")).append('=')
                    .append(URLEncoder.encode(e.getValue() == null ? "" : e.getValue(), "UTF-8"));
        }
        HttpURLConnection conn = (HttpURLConnection) new URL(baseUrl).openConnection();
        try {
            conn.setConnectTimeout(15000);
            conn.setReadTimeout(30000);
            conn.setDoOutput(true);
            conn.setRequestMethod("POST");
            conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
            OutputStream out = conn.getOutputStream();
            out.write(body.toString().getBytes("UTF-8"));
            out.close();
            int code = conn.getResponseCode();
            // Integer division rejects anything outside 200–299. For example, 404 / 100 is 4, so
            // it throws "HTTP 404".
            if (code / 100 != 2) throw new Exception("HTTP " + code);
            InputStream in = conn.getInputStream();
            ByteArrayOutputStream buf = new ByteArrayOutputStream();
            byte[] b = new byte[4096];
            int n;
            while ((n = in.read(b)) > 0) buf.write(b, 0, n);
            in.close();
            return buf.toString("UTF-8");
        } finally {
            // The connection is released even when a step above throws.
            conn.disconnect();
        }
    }
}
