// Stand-in for Firebase Cloud Messaging's FirebaseMessagingService (onMessageReceived and handleIntent, as the app overrides them; onNewToken).
package com.google.firebase.messaging;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * Each intent that starts the service is handled at once on the main thread: a new token from the
 * push host (action NEW_TOKEN, extra "token") by onNewToken, any other by handleIntent(Intent);
 * the service then stops itself.
 */
public class FirebaseMessagingService extends Service {
    public static final String NEW_TOKEN = "com.google.firebase.messaging.NEW_TOKEN";

    /** The push host has handed this device a (new) token. */
    public void onNewToken(String token) {
    }

    /** A message has arrived. */
    public void onMessageReceived(RemoteMessage message) {
    }

    /** A delivered intent's extras are the message. */
    public void handleIntent(Intent intent) {
        if (intent != null && intent.getExtras() != null) {
            onMessageReceived(new RemoteMessage(intent.getExtras()));
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // The intent is handled here at once on the main thread, whereas the library runs
        // handleIntent on a background executor.
        try {
            if (intent != null && NEW_TOKEN.equals(intent.getAction())) onNewToken(intent.getStringExtra("token"));
            else handleIntent(intent);
        } finally {
            stopSelf(startId);
        }
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
