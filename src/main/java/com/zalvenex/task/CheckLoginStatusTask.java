/*
 * Checks once, on a background thread, whether the server still accepts the logged-in user's
 * session, and starts the logout process if the server reports a failure carrying a real error
 * code. One shared instance guards against overlapping runs with a volatile started flag: start()
 * sets it before submitting the runnable, and the runnable clears it when done.
 */
package com.zalvenex.task;

import com.zalvenex.controller.DataAccessController;
import com.zalvenex.controller.LogoutController;
import com.zalvenex.ws.WSManager;
import com.zalvenex.ws.rest.request.CheckLoginStatusRequest;
import com.zalvenex.ws.rest.response.CheckLoginStatusResponse;
import com.zalvenex.ws.rest.response.JSONResponse;

import es.dratafen.skeleton.util.AppLog;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class CheckLoginStatusTask {

    private final String TAG = CheckLoginStatusTask.class.getName();

    private static CheckLoginStatusTask _singleton;
    
    private volatile boolean started;

    /**
     * Runs off the calling thread; if no user is logged in it sends no request and only clears the
     * flag.
     */
    private final Runnable TASK = new Runnable() {

        @Override
        public void run() {
            AppLog.i(TAG, "started");
            DataAccessController dac = DataAccessController.getInstance();
            if (dac.isUserLoggedIn()) {
                String username = dac.getUsername();
                String deviceId = dac.getDeviceId();
                CheckLoginStatusRequest req = new CheckLoginStatusRequest(username, deviceId);
                CheckLoginStatusResponse res = WSManager.checkLoginStatus(req);
                // Logout starts only when the call failed and the error code is not
                // ERROR_CODE_NONE; a failure that carries ERROR_CODE_NONE leaves the session
                // alone.
                if (!res.isSuccess() && !JSONResponse.ERROR_CODE_NONE.equals(res.getErrorCode())) {
                    LogoutController.getInstance().start();
                }
            }
            // Clearing the flag here is what lets a later start() submit a new check.
            stop();
            AppLog.i(TAG, "stopped");
        }
    };

    private CheckLoginStatusTask() {
        setStarted(false);
    }

    public static CheckLoginStatusTask getInstance() {
        if (_singleton == null) {
            _singleton = new CheckLoginStatusTask();
        }
        return _singleton;
    }
    
    /**
     * synchronized makes the test and set of the flag atomic among callers, so concurrent calls
     * submit at most one run; calls are also ignored while a logout is in progress.
     */
    public synchronized void start() {
        if (!isStarted() && !LogoutController.getInstance().isProcessStarted()) {
            setStarted(true);
            // A fresh single-thread executor per run; shutdown() still lets the submitted task
            // finish and then lets the thread end.
            ExecutorService executor = Executors.newSingleThreadExecutor();
            executor.submit(TASK);
            executor.shutdown();
        }
    }
    
    private void stop() {
        setStarted(false);
    }

    public boolean isStarted() {
        return started;
    }

    private void setStarted(boolean started) {
        this.started = started;
    }
}
