/*
 * Start screen that sends a logged-in user straight to the main activity and anyone else to the
 * login activity after a two-second pause. It finishes itself in both cases, so back does not
 * return to it. SMultiWindow setup is attempted first, and any failure there is only logged.
 */
package com.zalvenex.ui.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;

import com.zalvenex.R;
import com.zalvenex.controller.DataAccessController;
import com.samsung.android.sdk.multiwindow.SMultiWindow;

import es.dratafen.skeleton.util.AppLog;

public class SplashActivity extends Activity {

    /**
     * Delay in milliseconds before the login screen opens.
     */
    private final static int TIME_SPLASH = 2000;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_splash);

        handleInit();
    }

    private void initMultiwindow(){
        try {
            // Exceptions are caught and logged, so devices without multi-window support still
            // continue to the next screen.
            new SMultiWindow().initialize(this);
        }catch (Exception e){
            AppLog.e("Multiwindow not supported",e);
        }
    }

    private void handleInit(){
        initMultiwindow();
        if(isUserLoggedIn()){
            // A logged-in user gets no delay.
            openMainActivity();
            finish();
        }
        else{
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    // Left with back during the wait: the login screen is not opened
                    if(isFinishing()){
                        return;
                    }
                    openLoginActivity();
                    finish();
                }
            }, TIME_SPLASH);
        }
    }

    private void openMainActivity(){
        Intent i = new Intent(SplashActivity.this, MainActivity.class);
        startActivity(i);
    }

    private void openLoginActivity(){
        Intent i = new Intent(SplashActivity.this, LoginActivity.class);
        startActivity(i);
    }

    private boolean isUserLoggedIn(){
        return DataAccessController.getInstance().isUserLoggedIn();
    }
}
