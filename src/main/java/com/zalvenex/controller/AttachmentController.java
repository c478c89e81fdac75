/*
 * Deletes stored attachment files and clears their records. It does this on demand for a single
 * attachment, or as a batch for those older than seven days, and schedules the batch to repeat
 * daily. The controller is a lazily created singleton bound to the application context. On
 * Lollipop and later the daily run is a JobScheduler job handled by OnPageJobService; below it, it
 * is a repeating AlarmManager broadcast to OnPageReceiver, whose intent the constructor prepares.
 * removeExpiredAttachments runs the removal task on the calling thread and uses a flag to refuse
 * overlapping runs.
 */
package com.zalvenex.controller;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import com.zalvenex.Config;
import com.zalvenex.OnPageApp;
import com.zalvenex.model.Attachment;
import com.zalvenex.receiver.OnPageReceiver;
import com.zalvenex.receiver.ReceiverEvents;
import com.zalvenex.service.OnPageJobService;

import es.dratafen.skeleton.util.AppLog;
import es.dratafen.skeleton.util.FileUtils;
import es.dratafen.skeleton.util.GeneralUtils;

import java.io.File;
import java.io.IOException;
import java.util.List;

public class AttachmentController
{
    private final String TAG = "AttachmentController";
    /**
     * One day in milliseconds: 24 * 60 * 60000 = 86,400,000, which also serves as the schedule
     * period.
     */
    private final long ONE_DAY = 24 * 60 * 60000;
    private final long TASK_PERIOD = ONE_DAY;
    /**
     * Age after which an attachment counts as expired: 7 * 86,400,000 = 604,800,000 ms.
     */
    private final long EXPIRED_TIME = 7 * ONE_DAY;
    /**
     * True while a removal task is running; set by removeExpiredAttachments and cleared at the end
     * of RemoveAttachTask.run.
     */
    private boolean isTaskStarted;

    private static AttachmentController _singleton;
    /**
     * Broadcast intent that identifies the alarm below Lollipop; it stays null on newer versions,
     * where only the JobScheduler branches use the schedule.
     */
    private static Intent _alarmIntent;
    private Context _context;

    private AttachmentController()
    {
        _context = OnPageApp.getAppContext();

        // Only the AlarmManager path needs this intent, so it is built just for pre-Lollipop
        // devices.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP)
        {
            _alarmIntent = new Intent(_context, OnPageReceiver.class);
            _alarmIntent.setAction(ReceiverEvents.ACTION_REMOVE_ATTACH);
        }
    }

    /**
     * Creates the controller on the first call and returns that same instance afterwards.
     */
    public static AttachmentController getInstance()
    {
        if (_singleton == null)
        {
            _singleton = new AttachmentController();
        }

        return _singleton;
    }

    public void removeMostOlderAttachment()
    {
        final DataAccessController daCtrl = DataAccessController.getInstance();
        // Passing the current time asks for attachments created before now; only the first one
        // returned is removed, so which one is chosen depends on the order the data layer gives.
        List<Attachment> attachments = daCtrl.getAllAttachmentsBefore(System.currentTimeMillis());
        if (!GeneralUtils.isNullOrEmpty(attachments))
        {
            Attachment attach = attachments.get(0);
            try
            {
                File file = new File(Config.getAttachmentsDir(),attach.getName());
                FileUtils.delete(file);
                // The record is changed only once the file is really gone; if deletion left the
                // file in place, the record keeps its path and date.
                if (!file.exists())
                {
                    // The record is kept but marked as having no local file, by clearing the path
                    // and zeroing the creation time.
                    attach.setPath("");
                    attach.setCreatedOn(0);
                    daCtrl.saveAttachmet(attach);
                }
            }
            catch (IOException exception)
            {
                AppLog.e(TAG,"An error occurred while trying to delete an attachment file from internal storage",exception);
            }
        }
    }


    public void removeExpiredAttachments()
    {
        // Refuses to start a second removal while one is in progress; the flag is cleared when the
        // task's run completes.
        if (!isTaskStarted)
        {
            AppLog.i(TAG,"Remove attachments started");
            isTaskStarted = true;
            // run() is called directly, so the whole cleanup happens on the caller's thread rather
            // than on a new one.
            new RemoveAttachTask(EXPIRED_TIME).run();
        }
        else
        {
            AppLog.i(TAG,"Remove attachments already started");
        }

    }

    public void startSchedule()
    {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
        {
            ComponentName componentName = new ComponentName(_context, OnPageJobService.class);
            // The job id is also the key stopSchedule uses to cancel it; the job repeats once a
            // day and waits for an unmetered network.
            JobInfo jobInfo = new JobInfo.Builder(OnPageJobService.ACTION_REMOVE_ATTACH,componentName)
                                         .setPeriodic(TASK_PERIOD) //Set interval
                                         .setRequiredNetworkType(JobInfo.NETWORK_TYPE_UNMETERED)
                                         .build();
            JobScheduler jobScheduler = (JobScheduler)_context.getSystemService(Context.JOB_SCHEDULER_SERVICE);
            jobScheduler.schedule(jobInfo);
        }
        else
        {
            // FLAG_UPDATE_CURRENT reuses an existing PendingIntent with the same request code and
            // intent, so a repeated start replaces the alarm rather than adding a second one.
            PendingIntent intent = PendingIntent.getBroadcast(_context,Config.ATTACH_REQUEST_CODE,_alarmIntent
                                                             ,PendingIntent.FLAG_UPDATE_CURRENT);
            AlarmManager alarm = (AlarmManager)_context.getSystemService(Context.ALARM_SERVICE);
            // RTC_WAKEUP with a start time of now makes the first removal fire immediately, then
            // every 86,400,000 ms.
            alarm.setRepeating(AlarmManager.RTC_WAKEUP, System.currentTimeMillis(), TASK_PERIOD,intent);
            // FLAG_NO_CREATE returns null when no matching PendingIntent exists, so this lookup
            // only checks, for the log, whether the alarm was registered.
            PendingIntent retrievedIntent = PendingIntent.getBroadcast(_context, Config.ATTACH_REQUEST_CODE, _alarmIntent
                    , PendingIntent.FLAG_NO_CREATE);
            if (retrievedIntent != null)
                AppLog.i(TAG,"Remove attachments scheduled");
            else
                AppLog.i(TAG,"Remove attachments NOT scheduled");
        }
    }

    public void stopSchedule()
    {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
        {
            JobScheduler jobScheduler = (JobScheduler)_context.getSystemService(Context.JOB_SCHEDULER_SERVICE);
            jobScheduler.cancel(OnPageJobService.ACTION_REMOVE_ATTACH);
        }
        else
        {
            // Looks up the alarm's PendingIntent without creating one; null means nothing was
            // scheduled, so there is nothing to cancel.
            PendingIntent intent = PendingIntent.getBroadcast(_context,Config.ATTACH_REQUEST_CODE,_alarmIntent
                                                              ,PendingIntent.FLAG_NO_CREATE);

            if (intent != null)
            {
                AlarmManager alarm = (AlarmManager)_context.getSystemService(Context.ALARM_SERVICE);
                alarm.cancel(intent);
                AppLog.i(TAG,"Remove attachments canceled");
            }
        }
    }

    private class RemoveAttachTask implements Runnable
    {
        private long expiredTime = 0;

        public RemoveAttachTask(final long expiredTime)
        {
            this.expiredTime = expiredTime;
        }

        @Override
        public void run()
        {
            final long now = System.currentTimeMillis();
            // Expiry cutoff; for example, now = 1,000,000,000 ms gives 1,000,000,000 − 604,800,000
            // = 395,200,000, and the attachments returned as created before that are removed.
            final long timeLimit = now - expiredTime;
            final DataAccessController daCtrl = DataAccessController.getInstance();
            List<Attachment> attachments = daCtrl.getAllAttachmentsBefore(timeLimit);
            for (Attachment attach : attachments) {
                try {
                    File file = new File(Config.getAttachmentsDir(), attach.getName());
                    FileUtils.delete(file);
                    if (!file.exists()) {
                        attach.setPath("");
                        attach.setCreatedOn(0);
                        daCtrl.saveAttachmet(attach);
                    }
                } catch (IOException exception) {
                    // A failed delete is logged, and the loop moves on to the next attachment.
                    AppLog.e(TAG, "An error occurred while trying to delete an attachment file from internal storage", exception);
                }
            }

            // Clears the guard so the next call to removeExpiredAttachments can start a new run.
            isTaskStarted = false;
            AppLog.i(TAG,"Remove attachments stops");
        }

    }
}
