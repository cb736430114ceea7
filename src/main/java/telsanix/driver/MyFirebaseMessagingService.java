/*
 * Receives Firebase push messages and routes them by the notification tag. One tag answers a token
 * check by sending the body back as a command, another asks the open driver screen for a password,
 * and any other message with a body may become a stored, sounded and displayed alert. handleIntent
 * rebuilds each incoming intent that has extras into a RemoteMessage and hands it to
 * onMessageReceived itself. onNewToken keeps the new token in the application and in preferences.
 */
package telsanix.driver;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.NotificationParams;
import com.google.firebase.messaging.RemoteMessage;

import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONObject;

import android.util.ArrayMap;

import telsanix.activity.driverActivity;
import telsanix.mycityd.R;

public class MyFirebaseMessagingService extends FirebaseMessagingService {
    /** The token is stored and, when logged in, sent at once (otherwise with the next login). */
    @Override
    public void onNewToken(String token) {
        OsmandApplication app = (OsmandApplication) getApplication();
        app.pushToken = token;
        app.setPref("push_token", token);
        if (app.isConnected()) app.sendCommand("04:set_token=" + token);
    }

    @Override
    public void onMessageReceived(RemoteMessage message) {
        try {
            // Messages with no notification but with notification keys in their data get a
            // Notification built from that data; a message with neither is ignored just below.
            if (message.notification == null && NotificationParams.hasNotification(message.data)) {
                message.notification = new RemoteMessage.Notification(new NotificationParams(message.data), null);
            }

            if (message.notification == null) {
                return;
            }
            String data = message.notification.tag;
            OsmandApplication app = ((OsmandApplication) getApplication());
            String msg = message.notification.body;
            String title = message.notification.title;

            if (data != null && data.equals("check_token")) {
                if (!app.sendCommand("04:check_rnd=" + msg))
                    app.log("error send 04:check_rnd ");

            } else if (data != null && data.equals("GET_PASS")) {

                // The password request needs both title and body and runs only while a
                // driverActivity instance exists; otherwise the message is dropped.
                if (msg != null && title != null&&driverActivity.instance!=null) {
                    driverActivity.instance.requestPassword("slushat", title, "2" , msg );
                }
            } else if (msg != null) {
                // The payload filters by firm. The alert is shown when the payload is null or
                // empty, or when it is JSON whose id_firm equals the numfirm setting. For payload
                // {"id_firm":"12"} it shows only if numfirm is 12, and any other non-empty text
                // that does not start with a brace drops it.
                String firmNumber = message.notification.payload;
                if (firmNumber == null || firmNumber.equals("") || (firmNumber.startsWith("{") && app.getSetting("numfirm").equals(new JSONObject(firmNumber).getString("id_firm"))))
                    showPushNotification(msg, title, app);
            }
        } catch (Exception ex) {
            // Errors such as unparsable payload JSON end the handling of this message after the
            // stack trace is printed.
            ex.printStackTrace();
        }
    }

    @Override
    public void handleIntent(Intent intent) {
        try {


            // Intents with extras are turned into a RemoteMessage and handled by onMessageReceived;
            // only intents without extras, or ones that fail here, reach super.handleIntent.
            if (intent.getExtras() != null) {
                Bundle oldBundle = new Bundle();
                Map<String, String> objects = new ArrayMap<>();

                if (TextUtils.isEmpty("MyFirebaseMessagingService")) {
                    throw new IllegalArgumentException("Invalid to: ".concat("MyFirebaseMessagingService"));
                }
                // Written into oldBundle and merged after the extras, so this google.to value
                // replaces any extra with the same key.
                oldBundle.putString("google.to", "MyFirebaseMessagingService");

                for (String str2 : intent.getExtras().keySet()) {
                    // Every extra is stored as its toString form; a null value throws, and the
                    // intent then goes to super.handleIntent.
                    objects.put(str2, intent.getExtras().get(str2).toString());
                }
                Bundle bundle2 = new Bundle();
                for (Map.Entry<String, String> entry : objects.entrySet()) {
                    bundle2.putString(entry.getKey(), entry.getValue());
                }
                bundle2.putAll(oldBundle);
                oldBundle.remove("from");
                onMessageReceived(new RemoteMessage(bundle2));
                // Returning here keeps super.handleIntent from processing the same intent a second
                // time.
                return;
            }
            super.handleIntent(intent);
        } catch (Exception e) {
            super.handleIntent(intent);
        }
    }

    public final void showPushNotification(final String msg, final String title, final OsmandApplication app) {
            String sBody = msg;
            // The non-greedy pattern removes every brace-delimited block on a single line from the
            // body. For Hello {"a":1} world the stored text is Hello  world, with both spaces
            // kept.
            Pattern r2 = Pattern.compile("\\{.*?\\}");
            Matcher m2 = r2.matcher(sBody);
            while (m2.find()) {
                String json = m2.group();
                sBody = sBody.replace(json, "");
            }

            if (app != null) {

                app.storePushMessage(title, sBody);

                app.playSound(R.raw.sms_echo);//включаем звук
                app.logAction("push сообщение", sBody);
                if (app.mainActivity != null)  {

                    final String body = sBody;
                    // The alert is posted to the main activity's handler so it is shown on that
                    // handler's thread. Without a main activity the message is still stored,
                    // sounded and logged but not shown.
                    app.mainActivity._handler.post (new Runnable() {
                        @Override
                        public void run() {
                            String title2 = title;
                            // A null title falls back to the app_name2 string.
                            if(title==null)title2 = getResources().getString(R.string.app_name2);
                                app.showAlert(title2, body, app.mainActivity);
                        }
                    });
                }
            }
    }
}
