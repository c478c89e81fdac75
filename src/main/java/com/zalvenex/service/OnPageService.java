/*
 * Handles intents forwarded by OnPageReceiver on a worker thread, dispatching on the action string
 * to the same controller calls OnPageJobService makes per job id. IntentService queues intents and
 * handles them one at a time, so two branches never run at once. After whichever branch runs, or
 * none, the wake lock taken by the receiver is released.
 */
package com.zalvenex.service;

import android.app.IntentService;
import android.content.Intent;

import com.zalvenex.controller.AlarmController;
import com.zalvenex.controller.AttachmentController;
import com.zalvenex.controller.ContactsController;
import com.zalvenex.controller.DataAccessController;
import com.zalvenex.controller.StatusController;
import com.zalvenex.controller.fcm.GcmController;
import com.zalvenex.model.OnPageMessage;
import com.zalvenex.receiver.OnPageReceiver;
import com.zalvenex.receiver.ReceiverEvents;
import com.zalvenex.worker.PollerWorker;

import es.dratafen.skeleton.util.GeneralUtils;

import java.util.List;

public class OnPageService extends IntentService {

    public static final String TAG = "OnPage-Service";

    public OnPageService() {
        super("OnPage Service");
    }

    @Override
    public void onStart(Intent intent, int startId) {
        super.onStart(intent, startId);
    }

    @Override
    public void onHandleIntent(Intent intent) {
        // A null intent, or an action matching none of the ReceiverEvents constants, skips every
        // branch.
        if (intent != null) {
            String action = intent.getAction();
            if (ReceiverEvents.ACTION_POLL_REQUEST.equals(action)) {
                PollerWorker.enqueueNow(this, false);
            } else if (ReceiverEvents.ACTION_CONTACTS_SYNC.equals(action)) {
                ContactsController.getInstance().startSyncRequest();
            } else if (ReceiverEvents.ACTION_PLAY_ALARM.equals(action)) {
                List<OnPageMessage> msgs = DataAccessController.getInstance().getIncomingUnreadMessages();
                AlarmController.getInstance().playAlarm(msgs);
            } else if (ReceiverEvents.ACTION_INIT.equals(action)) {
                AttachmentController.getInstance().startSchedule();
                GcmController.getInstance().checkRegistry();
                StatusController.getInstance().sendOfflineStatus(false);
                PollerWorker.enqueueScheduled(this);
                ContactsController.getInstance().startSchedule();
                if (!GeneralUtils.isNullOrEmpty(DataAccessController.getInstance().getIncomingUnreadMessages())) {
                    AlarmController.getInstance().resetReminderCount();
                    AlarmController.getInstance().scheduleNextAlarm();
                }
            } else if (ReceiverEvents.ACTION_REMOVE_ATTACH.equals(action)) {
                AttachmentController.getInstance().removeExpiredAttachments();
            }
        }

        // Must be reached on every path: the wake lock acquired by startWakefulService in
        // OnPageReceiver is held until this call.
        OnPageReceiver.completeWakefulIntent(intent);
    }
}
