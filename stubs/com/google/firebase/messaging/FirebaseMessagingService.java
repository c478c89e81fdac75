// Stand-in for Firebase Cloud Messaging's FirebaseMessagingService (Google's push service, not
// available here). The host that delivers a push calls onMessageReceived, and onNewToken when the
// push token changes; both do nothing here unless a subclass overrides them.
package com.google.firebase.messaging;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class FirebaseMessagingService extends Service {

    public void onMessageReceived(RemoteMessage remoteMessage) {
    }

    public void onNewToken(String token) {
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
