// Stand-in for Firebase Cloud Messaging's FirebaseMessagingService (obfuscated a = onMessageReceived, c = handleIntent, as the app overrides them; onNewToken).
package com.google.firebase.messaging;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import unnamed.PushMessage;

/**
 * Each intent that starts the service is handled at once on the main thread: a new token from the
 * push host (action NEW_TOKEN, extra "token") by onNewToken, any other by c(Intent); the service
 * then stops itself.
 */
public class FirebaseMessagingService extends Service {
    public static final String NEW_TOKEN = "com.google.firebase.messaging.NEW_TOKEN";

    /** The push host has handed this device a (new) token. */
    public void onNewToken(String token) {
    }

    /** onMessageReceived: a message has arrived. */
    public void a(PushMessage message) {
    }

    /** handleIntent: a delivered intent's extras are the message. */
    public void c(Intent intent) {
        if (intent != null && intent.getExtras() != null) {
            a(new PushMessage(intent.getExtras()));
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        try {
            if (intent != null && NEW_TOKEN.equals(intent.getAction())) onNewToken(intent.getStringExtra("token"));
            else c(intent);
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
