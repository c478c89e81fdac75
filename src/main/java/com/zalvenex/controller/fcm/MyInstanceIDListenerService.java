package com.zalvenex.controller.fcm;

import android.util.Log;

import com.google.firebase.messaging.FirebaseMessagingService;

/**
 * Receives token refreshes and only logs them. No server request is made, and the stored id is not
 * changed here.
 */
public class MyInstanceIDListenerService extends FirebaseMessagingService {

    private static final String TAG = "MyInstanceIDLS";

    /**
     * Called when a new token is generated.
     */
    @Override
    public void onNewToken(String token) {
        Log.d(TAG, "Refreshed token: " + token);

        sendRegistrationToServer(token);
    }

    /**
     * Does nothing.
     *
     * @param token The new token.
     */
    private void sendRegistrationToServer(String token) {
    }
}
