/*
 * Full-screen alert for incoming messages that wakes the device and appears over the lock screen.
 * It shows the pending-message count and the last sender, both taken from intent extras.
 * AlarmController's alarm keeps running while it is shown. Either button, leaving via Home, or
 * destruction stops the alarm, and the View button also restarts the app at MainActivity in a
 * fresh task. Back is disabled, so the user leaves through a button or by switching away.
 */
package com.zalvenex.ui.activity;

import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;

import com.zalvenex.R;
import com.zalvenex.controller.AlarmController;
import com.zalvenex.model.OnPageMessage;

public class AlertMessageActivity extends BaseActivity {

    /**
     * Extra keys read by updateViewByIntent: an OnPageMessage parcelable under KEY_LAST_MESSAGE
     * and an int count under KEY_PENDING_MESSAGES.
     */
    public static String KEY_LAST_MESSAGE = "KEY_LAST_MESSAGE";
    public static String KEY_PENDING_MESSAGES = "KEY_PENDING_MESSAGES";
    private TextView _txtPendingMessages, _txtFrom;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        final Window window = getWindow();

        window.setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);

        // From API 27 Activity has its own methods for showing over the lock screen and turning
        // the screen on. Older versions need the equivalent window flags instead.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1) {
            setShowWhenLocked(true);
            setTurnScreenOn(true);
        } else {
            window.addFlags(WindowManager.LayoutParams.FLAG_ALLOW_LOCK_WHILE_SCREEN_ON);
            window.addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);
            window.addFlags(WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);
        }

        if (getSupportActionBar() != null)
            getSupportActionBar().hide();

        setContentView(R.layout.activity_alert_message);

        _txtPendingMessages = findViewById(R.id.alert_message_txt_pending);
        _txtFrom = findViewById(R.id.alert_message_txt_from);

        Button btnClose = findViewById(R.id.alert_message_button_close);
        Button btnView = findViewById(R.id.alert_message_button_view_messages);

        btnClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AlarmController.getInstance().stopAlarm();
                finish();
            }
        });

        btnView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(AlertMessageActivity.this, MainActivity.class);
                // NEW_TASK with CLEAR_TASK discards the existing task, so MainActivity becomes its
                // only activity and the alert is not left behind it.
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK |
                        Intent.FLAG_ACTIVITY_CLEAR_TASK);

                startActivity(intent);
                AlarmController.getInstance().stopAlarm();
                finish();
            }
        });

        updateViewByIntent(getIntent());
    }

    @Override
    public void onBackPressed() {
        //do nothing
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);

        // When an alert intent is delivered to this existing instance, the labels are refreshed
        // from it.
        updateViewByIntent(intent);
    }

    @Override
    protected void onUserLeaveHint() {
        super.onUserLeaveHint();

        // Called when the user presses Home or otherwise switches away. The alarm is stopped and
        // the screen closed so it does not stay behind ringing.
        AlarmController.getInstance().stopAlarm();
        finish();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // Stops the alarm for exits that bypass the buttons, such as the system finishing the
        // activity.
        AlarmController.getInstance().stopAlarm();
    }

    private void updateViewByIntent(Intent intent) {
        if (intent != null) {
            int pendingMessages = intent.getIntExtra(KEY_PENDING_MESSAGES, 0);
            OnPageMessage lastMessage = intent.getParcelableExtra(KEY_LAST_MESSAGE);

            // A count of zero or a missing extra leaves the label unchanged. For example, a later
            // intent without the count keeps showing "3 Pending". The sender label likewise keeps
            // its text when no message is attached.
            if (pendingMessages > 0)
                _txtPendingMessages.setText(pendingMessages + " Pending");
            if (lastMessage != null)
                _txtFrom.setText(lastMessage.getSenderFrom());
        }
    }

}
