// Stand-in for Firebase Cloud Messaging's NotificationParams: reads the notification keys of a push message's bundle.
package com.google.firebase.messaging;

import android.os.Bundle;

public class NotificationParams {

    public final Bundle bundle;

    public NotificationParams(Bundle bundle) {
        this.bundle = bundle;
    }

    /** A key "gcm.n.x" is also found under its older form "gcm.notification.x". */
    public String getString(String key) {
        String value = bundle.getString(key);
        if (value == null && key.startsWith("gcm.n.")) {
            value = bundle.getString("gcm.notification." + key.substring("gcm.n.".length()));
        }
        return value;
    }

    /** A message carries a notification when "gcm.n.e" is "1". */
    public static boolean hasNotification(Bundle bundle) {
        return "1".equals(new NotificationParams(bundle).getString("gcm.n.e"));
    }
}
