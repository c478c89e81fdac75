/*
 * Clears the stored push registration on the IntentService worker thread, then runs checkRegistry
 * so a logged-in user registers again.
 */
package com.zalvenex.controller.fcm;

import android.app.IntentService;
import android.content.Intent;

public class RegistrationIntentService extends IntentService {

    private static final String TAG = "RegIntentService";

    public RegistrationIntentService() {
        super(TAG);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        GcmController.getInstance().unregister();
        GcmController.getInstance().checkRegistry();
    }
}
