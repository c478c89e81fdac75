/*
 * Sends message status updates to the web service on a shared cached thread pool. Any update whose
 * response is not a success is stored as an offline status through DataAccessController. A later
 * sendOfflineStatus call walks the stored statuses, resends each one and deletes only those the
 * service accepts. A volatile flag guards that resend pass, so overlapping calls start at most one
 * pass at a time, and the flag is cleared when the pass ends.
 */
package com.zalvenex.controller;

import com.zalvenex.model.MessageStatus;
import com.zalvenex.ws.WSManager;
import com.zalvenex.ws.rest.request.AddMessageStatusRequest;
import com.zalvenex.ws.rest.response.AddMessageStatusResponse;

import es.dratafen.skeleton.util.AppLog;
import es.dratafen.skeleton.util.GeneralUtils;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * This controller is responsible for sending the status of an incoming message
 * to the ONPAGE WS, keeping failed updates offline to be sent later.
 *
 */
public class StatusController {

    private static final String TAG = "StatusController";

    private static StatusController _singleton;

    /**
     * Set by sendOfflineStatus and cleared at the end of SendOfflineStatusTask.run; volatile
     * because the clearing can happen on a pool thread while another thread reads it.
     */
    private volatile boolean _sendOfflineStarted;

    /**
     * A cached pool reuses idle threads or creates new ones, so several status sends can be in
     * flight at once.
     */
    private ExecutorService _updateStatusExecutor;

    private StatusController() {

        _updateStatusExecutor = Executors.newCachedThreadPool();
    }

    public static StatusController getInstance() {

        if (_singleton == null) {

            _singleton = new StatusController();
        }

        return _singleton;
    }

    /**
     * An id or type that GeneralUtils.isNullOrEmpty rejects is dropped without any error.
     * Otherwise the send runs off the calling thread, and the caller gets no result.
     */
    public void updateStatus(String messageId, String statusType) {

        if (!GeneralUtils.isNullOrEmpty(messageId)
                && !GeneralUtils.isNullOrEmpty(statusType)) {

            _updateStatusExecutor.submit(new AddMessageStatusTask(messageId, statusType));
        }
    }

    /**
     * With asyncMode true the pass is queued on the pool and the call returns at once. With false
     * the pass runs on the caller's thread before returning. Calls made while a pass is running do
     * nothing.
     */
    public synchronized void sendOfflineStatus(boolean asyncMode) {

        if (!_sendOfflineStarted) {

            _sendOfflineStarted = true;

            Runnable task = new SendOfflineStatusTask();

            if (asyncMode) {

                _updateStatusExecutor.submit(task);

            } else {

                task.run();
            }
        }
    }

    private class SendOfflineStatusTask implements Runnable {

        @Override
        public void run() {

            DataAccessController dac = DataAccessController.getInstance();

            // When no user is logged in, the stored statuses are left untouched and only the flag
            // is reset below.
            if (dac.isUserLoggedIn()) {

                AppLog.i(TAG, "Send offline status starts...");

                String opid = dac.getUsername();
                String deviceId = dac.getDeviceId();
                AddMessageStatusRequest request;
                AddMessageStatusResponse response;

                for (MessageStatus status : dac.getAllOfflineMessageStatus()) {

                    request = new AddMessageStatusRequest(opid, deviceId, status.getMessageId(), status.getType());
                    response = WSManager.addMessageStatus(request);

                    // A failed resend leaves the status stored for the next pass, with no limit on
                    // retries.
                    if (response.isSuccess()) {

                        dac.deleteOfflineMessageStatus(status);
                    }
                }

                AppLog.i(TAG, "Send offline status stops...");
            }

            // Reset even when logged out, so a later call can start a new pass.
            _sendOfflineStarted = false;
        }
    }

    private class AddMessageStatusTask implements Runnable {

        private String statusType;
        private String messageId;

        // The caller is read when the update is asked for: a wipe resets the account right after.
        private boolean loggedIn;
        private String opid;
        private String deviceId;

        private AddMessageStatusTask(String messageId, String statusType) {

            this.statusType = statusType;
            this.messageId = messageId;
            DataAccessController dac = DataAccessController.getInstance();
            loggedIn = dac.isUserLoggedIn();
            opid = dac.getUsername();
            deviceId = dac.getDeviceId();
        }

        @Override
        public void run() {

            DataAccessController dac = DataAccessController.getInstance();

            // A task created while logged out sends nothing and stores nothing, even if a user
            // logs in before it runs.
            if (loggedIn) {

                AppLog.i(TAG, "Send status update starts...");

                AddMessageStatusRequest request = new AddMessageStatusRequest(opid, deviceId, messageId, statusType);
                AddMessageStatusResponse response = WSManager.addMessageStatus(request);

                // Any non-success response is saved for sendOfflineStatus to resend; a success
                // stores nothing.
                if (!response.isSuccess()) {

                    MessageStatus offlineStatus = new MessageStatus();
                    offlineStatus.setMessageId(messageId);
                    offlineStatus.setType(statusType);

                    dac.saveOfflineMessageStatus(offlineStatus);
                }

                AppLog.i(TAG, "Send status update stops...");
            }
        }
    }
}
