package com.google.firebase.messaging;

import android.os.Bundle;

import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for Firebase Cloud Messaging's RemoteMessage: one push as the push service hands it
 * in. Keys starting with "gcm.notification." form its notification block, the other keys its data.
 */
public class RemoteMessage {

    private static final String NOTIFICATION = "gcm.notification.";

    private final Map<String, String> data = new HashMap<>();
    private final Notification notification;

    public RemoteMessage(Bundle bundle) {
        boolean withNotification = false;
        for (String key : bundle.keySet()) {
            if (key.startsWith(NOTIFICATION)) withNotification = true;
            else if (bundle.get(key) != null) data.put(key, String.valueOf(bundle.get(key)));
        }
        notification = withNotification ? new Notification(bundle.getString(NOTIFICATION + "title"),
                bundle.getString(NOTIFICATION + "body")) : null;
    }

    public Map<String, String> getData() {
        return data;
    }

    /** The notification block, or null for a data-only message. */
    public Notification getNotification() {
        return notification;
    }

    public static class Notification {
        private final String title;
        private final String body;

        Notification(String title, String body) {
            this.title = title;
            this.body = body;
        }

        public String getTitle() {
            return title;
        }

        public String getBody() {
            return body;
        }
    }
}
