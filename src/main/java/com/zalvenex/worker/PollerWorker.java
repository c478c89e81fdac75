package com.zalvenex.worker;

import android.content.Context;
import android.content.Intent;

import androidx.annotation.NonNull;
import androidx.concurrent.futures.CallbackToFutureAdapter;
import androidx.work.Constraints;
import androidx.work.Data;
import androidx.work.ExistingWorkPolicy;
import androidx.work.ListenableWorker;
import androidx.work.NetworkType;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkManager;
import androidx.work.WorkerParameters;

import com.google.common.util.concurrent.ListenableFuture;
import com.zalvenex.Config;
import com.zalvenex.OnPageApp;
import com.zalvenex.controller.AlarmController;
import com.zalvenex.controller.DataAccessController;
import com.zalvenex.controller.LogoutController;
import com.zalvenex.controller.StatusController;
import com.zalvenex.model.MessageStatus;
import com.zalvenex.model.OnPageMessage;
import com.zalvenex.receiver.ReceiverEvents;
import com.zalvenex.ws.WSManager;
import com.zalvenex.ws.rest.request.PollerRequest;
import com.zalvenex.ws.rest.response.PollerResponse;

import es.dratafen.skeleton.util.AppLog;
import es.dratafen.skeleton.util.GeneralUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

/**
 * Polls the server for new messages and statuses, and schedules itself again after each run.
 */
public class PollerWorker extends ListenableWorker {

    /**
     * Logs use this tag; startWork also builds the cancellation debug string from it.
     */
    private static final String TAG = "PollerWorker";

    /**
     * Every request goes through this unique name, so at most one poller request is pending at a
     * time.
     */
    private static final String UNIQUE_WORK_NAME = "work_poller";
    private static final String DATA_ARG_KEY_IGNORABLE_ID = "ignorable_id";

    /**
     * @param appContext   The application {@link Context}
     * @param workerParams Parameters to setup the internal state of this worker
     */
    public PollerWorker(@NonNull Context appContext, @NonNull WorkerParameters workerParams) {
        super(appContext, workerParams);
    }

    @NonNull
    @Override
    public ListenableFuture<Result> startWork() {
        // The returned future completes only when PollerTask sets success or retry, so WorkManager
        // counts the work as running until the poll ends.
        return CallbackToFutureAdapter.getFuture(completer -> {
            String ignorableID = null;
            Data inputData = getInputData();
            // The key exists only when a non-empty ignorable ID was passed at enqueue time, and an
            // empty value is treated as absent.
            if (inputData.hasKeyWithValueOfType(DATA_ARG_KEY_IGNORABLE_ID, String.class)) {
                String id = inputData.getString(DATA_ARG_KEY_IGNORABLE_ID);
                if (!GeneralUtils.isNullOrEmpty(id)) {
                    ignorableID = id;
                }
            }

            PollerTask pollerTask = new PollerTask(completer, ignorableID);
            // Each run gets its own single-thread executor, so the network call never runs on the
            // WorkManager thread. The poll still runs to its end after shutdown; the thread then
            // ends.
            ExecutorService executorService = Executors.newSingleThreadExecutor();
            executorService.execute(pollerTask);
            executorService.shutdown();

            // A cancelled run, such as the one this poll replaces when it enqueues the next, stops
            // its thread rather than polling again.
            completer.addCancellationListener(executorService::shutdownNow, Runnable::run);

            // this value is used for debugging purposes
            // if ListenableFuture in which it is returned is cancelled,
            // it will have this value as toString()
            return  TAG + ": poller refresh operation";
        });
    }

    // region ==> Public Methods

    public static void doWork() {
        // Runs one poll at once outside WorkManager and with no completer, so no Result is
        // reported; a successful poll still enqueues the next scheduled run.
        PollerTask pollerTask = new PollerTask();
        ExecutorService executorService = Executors.newSingleThreadExecutor();
        executorService.execute(pollerTask);
        executorService.shutdown();
    }

    // endregion


    private static String getWorkerTag() {
        // All poller requests carry the class simple name as a tag, so they can be looked up by
        // it.
        return PollerWorker.class.getSimpleName();
    }


    // region ==> Enqueue Methods

    /**
     * Allows to enqueue the work now
     */
    public static void enqueueNow(Context context, boolean replaceExistingWork) {
        // With replaceExistingWork false, a pending run (even a delayed one) is kept and this
        // request is dropped.
        enqueue(context, false, replaceExistingWork, null);
    }

    public static void enqueueNow(Context context, String ignorableMsgID) {
        // Always replaces, so the run that carries the ignorable ID is the one that executes.
        enqueue(context, false, true, ignorableMsgID);
    }

    /**
     * Allows to enqueue the work automatically, (delayed).
     */
    public static void enqueueScheduled(Context context) {
        // Scheduled runs always replace the pending one, which keeps a single chain of polls.
        enqueue(context, true, true, null);
    }

    public static void enqueueScheduled(Context context, String ignorableMsgID) {
        enqueue(context, true, true, ignorableMsgID);
    }

    /**
     * This work is unique, and yet it is also scheduled to be done again at some point in the future.
     */
    public static void enqueue(Context context, boolean scheduled, boolean replaceExistingWork,
                               String ignorableMsgID) {
        // REPLACE cancels the pending request together with its remaining delay; KEEP ignores the
        // new request while one is pending.
        ExistingWorkPolicy policy = replaceExistingWork? ExistingWorkPolicy.REPLACE :
                                                         ExistingWorkPolicy.KEEP;
        WorkManager.getInstance(context)
                .enqueueUniqueWork(UNIQUE_WORK_NAME, policy,
                        createOneTimeRequest(scheduled, ignorableMsgID));
    }


    public static void cancel(Context context) {
        WorkManager manager = WorkManager.getInstance(context);
        manager.cancelUniqueWork(UNIQUE_WORK_NAME);
    }

    private static OneTimeWorkRequest createOneTimeRequest(boolean scheduled,
                                                           String ignorableID) {
        DataAccessController dataAccessController = DataAccessController.getInstance();
        // Poller interval in seconds; with 30 the next scheduled run starts 30 s after it is
        // enqueued, once the network is connected.
        int pollerTime = dataAccessController.getPollerTime();

        // Only connectivity is required; battery, charging and storage are left unrequired so
        // polling is not held back by device state.
        Constraints constraints = new Constraints.Builder()
                .setRequiredNetworkType(NetworkType.CONNECTED)
                .setRequiresBatteryNotLow(false)
                .setRequiresCharging(false)
                .setRequiresStorageNotLow(false)
                .build();
        OneTimeWorkRequest.Builder builder = new OneTimeWorkRequest.Builder(PollerWorker.class)
                .addTag(getWorkerTag())
                .setConstraints(constraints);

        // Immediate requests get no delay but still wait for a connected network.
        if (scheduled) {
            builder.setInitialDelay(pollerTime, TimeUnit.SECONDS);
        }

        // Input data is attached only for a non-empty ID, matching the check in startWork.
        if (!GeneralUtils.isNullOrEmpty(ignorableID)) {
            Data data = new Data.Builder().putString(DATA_ARG_KEY_IGNORABLE_ID, ignorableID)
                                          .build();
            builder.setInputData(data);
        }

        return builder.build();
    }

    // endregion



    // region ==> PollerTask
    private static class PollerTask implements Runnable {

        private final String ignorableID;
        private final CallbackToFutureAdapter.Completer<Result> callback;


        private PollerTask(
                CallbackToFutureAdapter.Completer<Result> callback, String ignorableID) {
            this.callback = callback;
            this.ignorableID = ignorableID;
        }


        // form run from the executor to do not use any callback.
        private PollerTask() {
            this.callback = null;
            this.ignorableID = null;
        }

        @Override
        public void run() {
            try
            {
                AppLog.d(TAG,"Launched");
                // An exception here skips the rescheduling below, so the chain then continues only
                // through WorkManager's retry, which never happens when callback is null.
                doWork();

                // Only in the case of start successfully the thread to do the PollerWorker
                // annotate the callback status success, and enqueue next execution. A logout or
                // wipe that is running cancels the polling, so no next execution is enqueued then.
                if (!LogoutController.getInstance().isProcessStarted())
                    enqueueScheduled(OnPageApp.getAppContext());

                AppLog.d(TAG,"Successfully");

                // annotate that the process ends with success:
                if (callback != null)
                    callback.set(Result.success());

            } catch (Exception e)
            {
                AppLog.d(TAG,"Error: " + e.getMessage());
                e.printStackTrace();

                // Ask WorkManager to retry the work.
                if (callback != null) {
                    // Retry keeps the unique work alive under WorkManager's backoff instead of
                    // ending the polling chain.
                    callback.set(Result.retry());
                }
            }
        }


        /**
         * Call the web service poller and save the new messages and statuses it returns.
         */
        private void doWork()
        {
            // STARTS and STOPS are both always sent unless an exception escapes in between, in
            // which case STOPS is never sent.
            notifyOnLaunched();

            DataAccessController dataAccessController = DataAccessController.getInstance();

            //1st check if it is logged in.
            if (dataAccessController.isUserLoggedIn()
                    && !LogoutController.getInstance().isProcessStarted())
            {
                //2nd Onpage:call the service poller
                String opid = dataAccessController.getUsername();
                String deviceId = dataAccessController.getDeviceId();
                // The stored revision is sent, and it is replaced by the response's revision only
                // after this poll's messages are saved.
                String revision = dataAccessController.getPollerRevision();

                PollerRequest pollerRequest = new PollerRequest(opid, deviceId, revision);
                PollerResponse pollerResponse = WSManager.getPoller(pollerRequest);
                if (pollerResponse != null)
                {
                    if (pollerResponse.isSuccess())
                    {

                        // Read once per poll; 4 is the pager-off profile tested below.
                        int toneProfile = dataAccessController.getToneProfile();

                        //3rd Process the information and save the results:
                        List<OnPageMessage> receivedMessages = new ArrayList<>();
                        for (OnPageMessage onPageMessage : pollerResponse.getMessages())
                        {
                            // A wipe message stops the loop: messages after it in this response
                            // are not examined, and those before it are saved only if no logout
                            // process is running afterwards.
                            if (isWipeMessage(onPageMessage))
                            {
                                AppLog.d(TAG, "WIPE Request found! Starting wipe...");
                                LogoutController.getInstance().startWipe(onPageMessage.getId());
                                break;
                            } else
                            {
                                // If the message is new add it.
                                if (dataAccessController.getIncomingMessage(onPageMessage.getId()) == null)
                                {
                                    MessageStatus.STATUS status = MessageStatus.STATUS.DELIVERED;
                                    // With the pager off the message is still acknowledged, as
                                    // PAGEROFF, but it is neither stored nor alarmed.
                                    if (toneProfile == 4)// pager is off.
                                        status = MessageStatus.STATUS.PAGEROFF;

                                    StatusController.getInstance()
                                            .updateStatus(onPageMessage.getId(), status.toValue());

                                    if (toneProfile == 4) // pager is off
                                        continue;

                                    receivedMessages.add(onPageMessage);
                                }
                            }
                        }

                        // Checked again after the loop: if a logout process is running by now,
                        // nothing is saved and the revision is not advanced.
                        if (!LogoutController.getInstance().isProcessStarted())
                        {

                            // Save the Incoming Messages
                            dataAccessController.saveAllIncomingMessages(receivedMessages);

                            // Save the new Poller Revision Number
                            dataAccessController.savePollerRevision(pollerResponse.getRevision());

                            //4th check if there is new status and save it.
                            List<MessageStatus> statuses = new ArrayList<>();
                            // Only statuses for messages found in outgoing storage are kept; the
                            // rest are dropped.
                            for (MessageStatus status : pollerResponse.getStatuses())
                            {
                                if (dataAccessController.getOutgoingMessage(status.getMessageId()) != null)
                                    statuses.add(status);
                            }
                            dataAccessController.saveAllMessageStatus(statuses);


                            // If there are any new messages or any new status
                            // Notify ou refresh in the foreground.
                            if (!GeneralUtils.isNullOrEmpty(receivedMessages) ||
                                    !GeneralUtils.isNullOrEmpty(statuses))
                            {
                                // The refresh broadcast is sent only when something new was
                                // stored.
                                notifyOnPollerNewDataUpdates();
                            }

                            // Start the Alarm
                            if (!GeneralUtils.isNullOrEmpty(receivedMessages))
                            {
                                if (!isOnlyIgnorableID(receivedMessages)) {
                                    // The reminder count is reset only when these messages are not
                                    // already among the pages the alarm holds.
                                    if (!AlarmController.getInstance().containsPages(receivedMessages)) {
                                        AlarmController.getInstance().resetReminderCount();
                                    }
                                    AlarmController.getInstance().playAlarm(receivedMessages);
                                }
                            }
                        }

                    } else if (pollerResponse.isWrongCredentials())
                    {
                        AppLog.d(TAG, "Wrong credentials");
                        // Wrong credentials start a logout. Any other failure does nothing here,
                        // and run() still reports success and reschedules.
                        LogoutController.getInstance().start();
                    }
                }
            }

            notifyOnFinished();
        }


        private boolean isOnlyIgnorableID(List<OnPageMessage> receivedMessages) {
            return false;
        }


        private boolean isWipeMessage(OnPageMessage onPageMessage)
        {
            // Exact, case-sensitive match of the whole subject against a fixed literal; a null
            // message never matches.
            return onPageMessage != null && Config.WIPE_MESSAGE_STRING.equals(onPageMessage.getSubject());
        }


        private void notifyOnLaunched()
        {
            notifyOnEvent(ReceiverEvents.EVENT_POLLER_STARTS);
        }

        private void notifyOnFinished()
        {
            notifyOnEvent(ReceiverEvents.EVENT_POLLER_STOPS);
        }

        // Sends a broadcast that there is new data to refresh.
        private void notifyOnPollerNewDataUpdates() {
            notifyOnEvent(ReceiverEvents.EVENT_POLLER_NEW_DATA_UPDATES);
        }


        /**
         * Implicit broadcast carrying only the action string; receivers have to register for these
         * exact action names.
         */
        private void notifyOnEvent(String event) {
            Intent intent = new Intent(event);
            OnPageApp.getAppContext().sendBroadcast(intent);
        }
    }
    // endregion
}
