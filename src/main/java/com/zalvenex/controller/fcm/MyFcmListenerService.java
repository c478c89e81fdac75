/*
 * Receives Firebase push messages and token refreshes, using the push state stored by
 * DataAccessController. A message triggers a poll through PollerWorker only when the server has
 * confirmed the token, and a refreshed token is sent to the server and then stored in place of the
 * old one.
 */
package com.zalvenex.controller.fcm;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.zalvenex.controller.DataAccessController;
import com.zalvenex.worker.PollerWorker;
import com.zalvenex.ws.WSManager;
import com.zalvenex.ws.rest.request.ChangeDeviceTokenRequest;
import com.zalvenex.ws.rest.response.ChangeDeviceTokenResponse;

import es.dratafen.skeleton.util.AppLog;
import es.dratafen.skeleton.util.GeneralUtils;

public class MyFcmListenerService extends FirebaseMessagingService {

    private static final String TAG = MyFcmListenerService.class.getName();

    @SuppressWarnings("deprecation")
    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        String from = remoteMessage.getFrom();
        String message = remoteMessage.getData().get("message");
       
        AppLog.d(TAG, "PUSH Message " + remoteMessage + " received from: " + from);
        
        AppLog.d(TAG, "Data: " + message);

        // Pushes are ignored until the server has confirmed the token, so messages that arrive
        // during registration start no poll.
        if (DataAccessController.getInstance().isPushRegistered()) {
            PollerWorker.doWork();
        }
    }


    @Override
    public void onNewToken(String token) {
        DataAccessController dataAccess = DataAccessController.getInstance();

        boolean isPushRegistered = dataAccess.isPushRegistered();
        String pushRegistrationId = dataAccess.getPushRegistrationId();

        // All four conditions must hold: an unconfirmed or empty stored token leaves the new token
        // unsent and unsaved, and a token equal to the stored one needs no call.
        if (isPushRegistered && !GeneralUtils.isNullOrEmpty(pushRegistrationId) && !GeneralUtils.isNullOrEmpty(token) && !pushRegistrationId.equals(token)) {
            ChangeDeviceTokenRequest req = new ChangeDeviceTokenRequest(dataAccess.getUsername(), dataAccess.getDeviceId(), token);
            ChangeDeviceTokenResponse resp = WSManager.sendPushRegistry(req);

            if (resp.isSuccess()) {
                dataAccess.savePushRegistrationId(token);
            }
        }
    }

}
