/*
 * Whatever broadcast reaches it, it calls OnPageApp.initServices() without looking at the intent's
 * action or extras.
 */
package com.zalvenex.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.zalvenex.OnPageApp;

public class BootReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        OnPageApp.initServices();
    }
}
