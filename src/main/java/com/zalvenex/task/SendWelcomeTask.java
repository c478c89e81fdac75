/*
 * Sends a one-time welcome message on a background thread. start() submits the shared Runnable
 * only while the started flag is clear. Unless the data layer already reports the welcome as sent,
 * the Runnable sends the username and device ID through WSManager and stores whether the reply
 * reported success. The Runnable clears the flag itself when it ends, so a later start() can run
 * it again.
 */
package com.zalvenex.task;

import com.zalvenex.controller.DataAccessController;
import com.zalvenex.ws.WSManager;
import com.zalvenex.ws.rest.request.SendWelcomeRequest;
import com.zalvenex.ws.rest.response.SendMessageResponse;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class SendWelcomeTask {

    private static SendWelcomeTask _singleton = null;
    private Runnable _sendWelcomeTask = new Runnable() {
        @Override
        public void run() {
            DataAccessController dao = DataAccessController.getInstance();
            if (!dao.isWelcomeSent()) {
                String username = dao.getUsername();
                String deviceId;
                SendMessageResponse response = null;

                deviceId = dao.getDeviceId();
                response = WSManager.sendWelcomeMessage(new SendWelcomeRequest(username, deviceId));

                // A null response counts as a failure, so saveWelcomeSent(false) is stored.
                boolean isSuccess = response != null && response.isSuccess();
                dao.saveWelcomeSent(isSuccess);
            }
            // Reached whether or not a message was sent, so started is false again once the check
            // finishes.
            stop();
        }
    };
    public volatile boolean started;

    private SendWelcomeTask() {
        setStarted(false);
    }

    public static SendWelcomeTask getInstance() {
        if (_singleton == null) {
            _singleton = new SendWelcomeTask();
        }
        return _singleton;
    }

    public synchronized void start() {
        if (!isStarted()) {
            setStarted(true);
            // Each start gets its own single-thread executor. shutdown() lets the submitted run
            // finish and then releases the thread instead of keeping it idle.
            ExecutorService executor = Executors.newSingleThreadExecutor();
            executor.submit(_sendWelcomeTask);
            executor.shutdown();
        }
    }

    private void stop() {
        setStarted(false);
    }

    public boolean isStarted() {
        return started;
    }

    public void setStarted(boolean started) {
        this.started = started;
    }
}
