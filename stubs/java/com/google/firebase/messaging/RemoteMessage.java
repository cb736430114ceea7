// Stand-in for Firebase Cloud Messaging's RemoteMessage (and its Notification): a push message's bundle.
package com.google.firebase.messaging;

import android.os.Bundle;

public class RemoteMessage {

    public Bundle data;
    public Notification notification;

    public RemoteMessage(Bundle data) {
        this.data = data;
    }

    /**
     * The notification block of a message. tag, body and title come from the keys gcm.n.tag,
     * gcm.n.body, gcm.n.title (or their gcm.notification. forms). RemoteMessage.Notification has
     * no counterpart of payload: it is read from the message's data field "payload".
     */
    public static class Notification {

        public final String tag;
        public final String body;
        public final String title;
        public final String payload;

        public Notification(NotificationParams params, Object unused) {
            tag = params.getString("gcm.n.tag");
            body = params.getString("gcm.n.body");
            title = params.getString("gcm.n.title");
            payload = params.bundle.getString("payload");
        }
    }
}
