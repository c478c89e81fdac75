/*
 * Forwards a received broadcast's action to OnPageService under a wake lock, but only on releases
 * below Lollipop; on newer releases it does nothing. OnPageService later calls
 * completeWakefulIntent on the forwarded intent to let the wake lock go.
 */
package com.zalvenex.receiver;

import android.content.Context;
import android.content.Intent;
import android.os.Build;

import androidx.legacy.content.WakefulBroadcastReceiver;

import com.zalvenex.service.OnPageService;

import es.dratafen.skeleton.util.AppLog;

public class OnPageReceiver extends WakefulBroadcastReceiver {
    
    private static final String TAG = "OnPageReceiver";
    
    @Override
    public void onReceive(Context context, Intent intent) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            if (intent != null) {
                String action = intent.getAction();
                AppLog.d(TAG, "receiver starts with action: " + action);
                Intent onPageIntent = new Intent(context, OnPageService.class);
                onPageIntent.setAction(action);
                // startWakefulService takes a wake lock tied to this intent, so the device stays
                // awake until OnPageService finishes handling it; a null intent starts nothing.
                startWakefulService(context, onPageIntent);
            }
        }
        
    }
    
}
