// Stand-in for Firebase Cloud Messaging's FirebaseMessagingService (obfuscated a = onMessageReceived, c = handleIntent, as the app overrides them).
package com.google.firebase.messaging;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import unnamed.PushMessage;

/**
 * Each intent that starts the service is handled at once on the main thread by c(Intent); the
 * service then stops itself.
 */
public class FirebaseMessagingService extends Service {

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
            c(intent);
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
