// Stand-in for Firebase Cloud Messaging's FirebaseMessaging (Google's push service, not available
// here). No push connection is made.
package com.google.firebase.messaging;

public class FirebaseMessaging {

    private static final FirebaseMessaging INSTANCE = new FirebaseMessaging();

    public static FirebaseMessaging getInstance() {
        return INSTANCE;
    }

    public void setAutoInitEnabled(boolean enable) {
        // The stand-in has nothing to start.
    }
}
