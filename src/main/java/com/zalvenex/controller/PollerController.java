package com.zalvenex.controller;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Build;

import com.zalvenex.Config;
import com.zalvenex.OnPageApp;
import com.zalvenex.R;
import com.zalvenex.model.MessageStatus;
import com.zalvenex.model.OnPageMessage;
import com.zalvenex.receiver.OnPageReceiver;
import com.zalvenex.receiver.ReceiverEvents;
import com.zalvenex.service.OnPageJobService;
import com.zalvenex.ws.WSManager;
import com.zalvenex.ws.rest.request.PollerRequest;
import com.zalvenex.ws.rest.response.PollerResponse;

import es.dratafen.skeleton.util.AppLog;
import es.dratafen.skeleton.util.GeneralUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * Poller CORE! All the POLLER logic is done here.
 * This class is responsible for periodically request NEW information to the ONPAGE WS and
 * requesting to the AlarmController to play an alarm if NEW pages are found.
 *
 */
@Deprecated
public class PollerController {

    private static final String TAG = "PollerController";

    private boolean isRequestStarted;

    private static PollerController _singleton;
    private static Intent _alarmIntent;

    private String _ignorableID;

    private PollerController() {

        Context app = OnPageApp.getAppContext();
        _ignorableID = "";

        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {

            _alarmIntent = new Intent(app, OnPageReceiver.class);
            _alarmIntent.setAction(ReceiverEvents.ACTION_POLL_REQUEST);
        }
    }

    /**
     * Singleton
     *
     * @return the POLLER controller instance
     */
    public static PollerController getInstance() {

        if (_singleton == null) {

            _singleton = new PollerController();
        }

        return _singleton;
    }

    public void startRequestOnBackground() {

        new AsyncTaskOnBackground().execute();
    }

    public synchronized void startRequest() {
        //prevents running two poller requests at the same time
        if (!isRequestStarted()) {

            AppLog.i(TAG, "Poller request started");

            setRequestStarted(true);

            OnPageApp.getAppContext().sendBroadcast(new Intent(ReceiverEvents.EVENT_POLLER_STARTS));

            new PollerTask().run();

        } else {

            AppLog.i(TAG, "Poller request already started");
        }
    }

    private synchronized void stopRequest() {

        Context context = OnPageApp.getAppContext();

        setRequestStarted(false);

        context.sendBroadcast(new Intent(ReceiverEvents.EVENT_POLLER_STOPS));

        AppLog.i(TAG, "Poller request finished");

        scheduleNextWakeUp();
    }

    /**
     * Start the Poller Update Interval
     */
    public void startSchedule() {

        scheduleNextWakeUp();
    }

    /**
     * Stop the Poller Update Interval
     */
    public void stopSchedule() {

        Context context = OnPageApp.getAppContext();

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {

            JobScheduler scheduler = (JobScheduler) context.getSystemService(Context.JOB_SCHEDULER_SERVICE);
            scheduler.cancel(OnPageJobService.ACTION_POLL_REQUEST);
        } else {

            PendingIntent pendingIntent = PendingIntent.getBroadcast(context, Config.POLLER_REQUEST_CODE, _alarmIntent, PendingIntent.FLAG_NO_CREATE);

            if (pendingIntent != null) {

                AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
                alarmManager.cancel(pendingIntent);

                AppLog.i(TAG, "Poller updates canceled");
            }
        }
    }

    /**
     * Schedule next wake up
     */
    private void scheduleNextWakeUp() {

        DataAccessController dac = DataAccessController.getInstance();

        // the poller time is in seconds, so the schedule time should be in milliseconds
        // every interval represent the amount of milliseconds the system should wait when scheduling the next registered intent
        int interval = dac.getPollerTime() * 1000;
        long triggerTime = System.currentTimeMillis() + interval;

        int sdkVersion = Build.VERSION.SDK_INT;
        Context context = OnPageApp.getAppContext();

        if (sdkVersion >= Build.VERSION_CODES.LOLLIPOP) {

            ComponentName jobService = new ComponentName(context, OnPageJobService.class);

            JobInfo jobInfo =
                    new JobInfo.Builder(OnPageJobService.ACTION_POLL_REQUEST, jobService)
                            .setMinimumLatency(interval)
                            .build();

            ((JobScheduler) context.getSystemService(Context.JOB_SCHEDULER_SERVICE)).schedule(jobInfo);

        } else {

            PendingIntent pendingIntent = PendingIntent.getBroadcast(context, Config.POLLER_REQUEST_CODE, _alarmIntent, PendingIntent.FLAG_UPDATE_CURRENT);
            AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);

            if (sdkVersion < Build.VERSION_CODES.KITKAT) {

                am.set(AlarmManager.RTC_WAKEUP, triggerTime, pendingIntent);

            } else if (sdkVersion < Build.VERSION_CODES.M) {

                am.setExact(AlarmManager.RTC_WAKEUP, triggerTime, pendingIntent);
            } else {

                am.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, triggerTime, pendingIntent);
            }
        }

        AppLog.i(TAG, "Poller schedules next wakeup");
    }


    /**
     * Value to know if a poller is in progress or not.
     *
     * @return true if poller request started, false otherwise
     */
    private boolean isRequestStarted() {

        return isRequestStarted;
    }

    /**
     * Sets whether a poller request is in progress
     *
     * @param isRequestStarted
     */
    private void setRequestStarted(boolean isRequestStarted) {

        this.isRequestStarted = isRequestStarted;
    }

    public void setIgnorableID(String id) {
        _ignorableID = id;
    }

    private class PollerTask implements Runnable {

        @Override
        public void run() {

            DataAccessController dac = DataAccessController.getInstance();
            LogoutController logoutC = LogoutController.getInstance();

            Context context = OnPageApp.getAppContext();

            dac.getMessagesMode().equals(context.getString(R.string.messages_mode_chat));

            if (dac.isUserLoggedIn() && !logoutC.isProcessStarted()) {

                String opid = dac.getUsername();
                String deviceId = dac.getDeviceId();
                String revision = dac.getPollerRevision();

                PollerRequest request = new PollerRequest(opid, deviceId, revision);
                PollerResponse response = WSManager.getPoller(request);

                if (response != null) {

                    if (response.isSuccess()) {

                        int toneProfile = dac.getToneProfile();

                        List<OnPageMessage> newIncomingMessages = new ArrayList<OnPageMessage>();

                        // if pager is off we set all messages as "pager off", not delivered.
                        MessageStatus.STATUS initialStatus = toneProfile != 4 ? MessageStatus.STATUS.DELIVERED : MessageStatus.STATUS.PAGEROFF;

                        //Identifier for the wipe process
                        for (OnPageMessage message : response.getMessages()) {
                            if (isWipeMessage(message)) {
                                AppLog.d(TAG, "WIPE Request found! Starting wipe...");
                                LogoutController.getInstance().startWipe(message.getId());
                                break;
                            }

                            //verify if a received message is not on our Database
                            if ((dac.getIncomingMessage(message.getId()) == null)) {

                                StatusController.getInstance().updateStatus(message.getId(), initialStatus.toValue());

                                if (toneProfile != 4) {
                                    newIncomingMessages.add(message);
                                }
                            }
                        }

                        if (!logoutC.isProcessStarted()) {
                            List<MessageStatus> newMessageStatuses = new ArrayList<MessageStatus>();

                            dac.saveAllIncomingMessages(newIncomingMessages);
                            dac.savePollerRevision(response.getRevision());

                            for (MessageStatus newStatus : response.getStatuses()) {
                                if (dac.getOutgoingMessage(newStatus.getMessageId()) != null) {
                                    newMessageStatuses.add(newStatus);
                                }
                            }
                            dac.saveAllMessageStatus(newMessageStatuses);

                            if (!GeneralUtils.isNullOrEmpty(newIncomingMessages) || !GeneralUtils.isNullOrEmpty(newMessageStatuses)) {

                                context.sendBroadcast(new Intent(ReceiverEvents.EVENT_POLLER_NEW_DATA_UPDATES));
                            }

                            // alert the AlarmController that new pages are in to notify
                            if (!GeneralUtils.isNullOrEmpty(newIncomingMessages) && !isOnlyIgnorableID(newIncomingMessages)) {

                                // if the alarm does not already contain these pages, reset the reminder count
                                if (!AlarmController.getInstance().containsPages(newIncomingMessages)) {
                                    AlarmController.getInstance().resetReminderCount();
                                }

                                AlarmController.getInstance().playAlarm(newIncomingMessages);
                            }
                        }
                    } else if (response.isWrongCredentials()) {
                        // wrong credentials: log the user out
                        AppLog.d(TAG, "Wrong credentials");
                        LogoutController.getInstance().start();
                    }
                }
            }

            stopRequest();
        }

        /*
        Verify if a message is to wipe the user account
         */
        private boolean isWipeMessage(OnPageMessage message) {

            return message != null
                    && Config.WIPE_MESSAGE_STRING.equals(message.getSubject());
        }
    }

    /**
     * Ignorable messages are not filtered; always returns false.
     */
    private boolean isOnlyIgnorableID(List<OnPageMessage> messages) {

        return false;
    }

    /*
    Runs the poller request off the calling thread
     */
    private static class AsyncTaskOnBackground extends AsyncTask<Void, Void, Void> {

        @Override
        protected Void doInBackground(Void... params) {

            PollerController.getInstance().startRequest();

            return null;
        }
    }

}
