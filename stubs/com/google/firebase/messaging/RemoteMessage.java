// Stand-in for Firebase Cloud Messaging's RemoteMessage (Google's push service, not available
// here): a push as handed to FirebaseMessagingService.onMessageReceived, with its sender and its
// data pairs.
package com.google.firebase.messaging;

import java.util.HashMap;
import java.util.Map;

public class RemoteMessage {

    private final String from;
    private final Map<String, String> data;

    public RemoteMessage(String from, Map<String, String> data) {
        this.from = from;
        this.data = (data != null) ? new HashMap<String, String>(data) : new HashMap<String, String>();
    }

    public String getFrom() {
        return from;
    }

    public Map<String, String> getData() {
        return data;
    }

    @Override
    public String toString() {
        return "RemoteMessage [from=" + from + ", data=" + data + "]";
    }
}
