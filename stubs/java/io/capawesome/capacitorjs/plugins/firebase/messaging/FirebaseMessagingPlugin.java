package io.capawesome.capacitorjs.plugins.firebase.messaging;

import com.google.firebase.messaging.RemoteMessage;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the Capacitor Firebase Messaging plug-in: keeps each message it is handed until
 * the page takes them.
 */
public class FirebaseMessagingPlugin {

    private static final List<RemoteMessage> waiting = new ArrayList<>();

    public static synchronized void onMessageReceived(RemoteMessage message) {
        waiting.add(message);
    }

    /** The messages kept since the last call, oldest first. */
    public static synchronized List<RemoteMessage> takeMessages() {
        List<RemoteMessage> messages = new ArrayList<>(waiting);
        waiting.clear();
        return messages;
    }
}
