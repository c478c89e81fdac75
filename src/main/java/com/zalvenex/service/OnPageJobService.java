/*
 * Runs one-off background work chosen by the job's id: ids 1 to 5 each map to controller calls
 * such as arming schedules, polling, syncing contacts, playing the unread-message alarm or purging
 * expired attachments. The work mirrors the action branches of OnPageService, keyed by an integer
 * job id instead of an intent action. Every branch only starts or enqueues work and then returns
 * false at once, telling the scheduler the job is already finished.
 */
package com.zalvenex.service;

import android.app.job.JobParameters;
import android.app.job.JobService;

import androidx.work.Configuration;

import com.zalvenex.controller.AlarmController;
import com.zalvenex.controller.AttachmentController;
import com.zalvenex.controller.ContactsController;
import com.zalvenex.controller.DataAccessController;
import com.zalvenex.controller.StatusController;
import com.zalvenex.controller.fcm.GcmController;
import com.zalvenex.model.OnPageMessage;
import com.zalvenex.worker.PollerWorker;

import es.dratafen.skeleton.util.GeneralUtils;

import java.util.List;

public class OnPageJobService extends JobService {
    
    /**
     * Job ids double as action codes, so a job must be scheduled with exactly one of these ids;
     * any other id falls into the default branch and does nothing.
     */
    public static final int ACTION_INIT= 1;
    public static final int ACTION_POLL_REQUEST = 2;
    public static final int ACTION_CONTACTS_SYNC = 3;
    public static final int ACTION_PLAY_ALARM = 4;
    public static final int ACTION_REMOVE_ATTACH = 5;
    
    public OnPageJobService() {
        Configuration.Builder builder = new Configuration.Builder();
        builder.setJobSchedulerJobIdRange(0, 1000);
    }
    
    @Override
    public boolean onStartJob(JobParameters params) {
        final int type = params.getJobId();
        
        switch(type) {
            // Initialisation starts the attachment and contact schedules, checks push
            // registration, sends an offline status with true, queues the scheduled poll, and arms
            // the reminder alarm only when unread incoming messages exist.
            case ACTION_INIT:
                AttachmentController.getInstance().startSchedule();
                GcmController.getInstance().checkRegistry();
                StatusController.getInstance().sendOfflineStatus(true);
                PollerWorker.enqueueScheduled(this);
                ContactsController.getInstance().startSchedule();
                // With, say, three unread messages the reminder count is reset to start over
                // before the next alarm is scheduled; with a null or empty list no alarm is set.
                if (!GeneralUtils.isNullOrEmpty(DataAccessController.getInstance().getIncomingUnreadMessages())) {
                    AlarmController.getInstance().resetReminderCount();
                    AlarmController.getInstance().scheduleNextAlarm();
                }
                break;
            case ACTION_POLL_REQUEST:
                PollerWorker.enqueueNow(this, false);
                break;
            case ACTION_CONTACTS_SYNC:
                ContactsController.getInstance().startSyncRequest();
                break;
            case ACTION_PLAY_ALARM:
                List<OnPageMessage> msgs = DataAccessController.getInstance().getIncomingUnreadMessages();
                AlarmController.getInstance().playAlarm(msgs);
                break;
            case ACTION_REMOVE_ATTACH:
                AttachmentController.getInstance().removeExpiredAttachments();
                break;
            default:
                break;
        }
        
        return false;
    }
    
    @Override
    public boolean onStopJob(JobParameters params) {
        // Returning true asks the scheduler to reschedule the job if the system stops it before it
        // completes.
        return true;
    }
}
