/*
 * Keeps the device's Firebase push token registered in two stages that run on one scheduled
 * thread. A registry task obtains a token and stores it through DataAccessController, then a
 * notify task sends that token with the username and device id to the server until the server
 * accepts it. checkRegistry is the entry point and picks the stage from stored state: an empty
 * token starts the registry task, and a stored but unconfirmed token starts the notify task. The
 * start and stop methods are synchronized and hold at most one future per task.
 */
package com.zalvenex.controller.fcm;

import android.content.Context;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.firebase.iid.FirebaseInstanceId;
import com.zalvenex.OnPageApp;
import com.zalvenex.R;
import com.zalvenex.controller.DataAccessController;
import com.zalvenex.ws.WSManager;
import com.zalvenex.ws.rest.request.ChangeDeviceTokenRequest;
import com.zalvenex.ws.rest.response.ChangeDeviceTokenResponse;

import es.dratafen.skeleton.util.AppLog;
import es.dratafen.skeleton.util.GeneralUtils;
import es.dratafen.skeleton.util.connection.HttpConnectionUtil;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

public class GcmController {
    
    private final String TAG = "GcmController"; 
    
    /**
     * Number of REGISTRATION_ERROR results the registry task accepts before it stops;
     * stopRetryRegistry restores _retries to this value, so the next start gets the full count
     * again.
     */
    private final int MAX_RETRY = 3;
    /**
     * Both periods are in milliseconds, so each task repeats every 10 seconds while it is
     * scheduled.
     */
    private final int RETRY_REGISTRY_PERIOD = 10 * 1000;
    private final int RETRY_UPDATE_PUSH_PERIOD = 10 * 1000;
    
    /**
     * Result codes of register(), which also returns -1 when a token was already stored; the
     * registry task handles -1 in the default branch and stops, like SERVICE_NOT_AVAILABLE.
     */
    public static final int REGISTRATION_SUCCESS = 0;
    public static final int REGISTRATION_ERROR = 1;
    public static final int SERVICE_NOT_AVAILABLE = 2;
    
    private int _retries = MAX_RETRY;
    
    private static GcmController _singleton;
    
    /**
     * Non-null only while the matching task is scheduled; the start methods read null as idle.
     */
    private ScheduledFuture<?> _retryRegistry;
    private ScheduledFuture<?> _retryNotify;
    /** Runs both tasks, so their starts add no threads. */
    private final ScheduledExecutorService _executor = Executors.newSingleThreadScheduledExecutor();
    
    /**
     * Example with three failures: the runs at 0, 10 and 20 seconds each return REGISTRATION_ERROR
     * and take _retries from 3 to 0, so the run at 30 seconds finds no retries left and stops the
     * task.
     */
    private Runnable _retryRegistryTask = new Runnable() {
        public void run() {
            if (_retries > 0) {
                int result = register();
                switch (result) {
                    case REGISTRATION_SUCCESS:
                        // The notify task is scheduled before this task stops itself; both share
                        // the single executor thread, so the first notify run starts only after
                        // this run returns.
                        startNotifyPushRegistration();
                        stopRetryRegistry();
                        break;
                    case REGISTRATION_ERROR:
                        _retries--;
                        AppLog.d(TAG, "GCM registry fails. Remaining retries[" + _retries + "]");
                        break;
                    case SERVICE_NOT_AVAILABLE:
                    default:
                        stopRetryRegistry();
                        break;
                }
            } else {
                AppLog.d(TAG, "GCM registry has no more retries.");
                stopRetryRegistry();
            }
        }
    };
    
    private Runnable _retryNotifyTask = new Runnable() {
        public void run() {
            // Without a connection the run does nothing and waits for the next period; this task
            // has no retry limit and repeats until the server accepts or it is stopped.
            if (HttpConnectionUtil.isConnectionActive(OnPageApp.getAppContext())) {
                DataAccessController dataAccess = DataAccessController.getInstance();
                
                ChangeDeviceTokenRequest req = new 
                        ChangeDeviceTokenRequest(dataAccess.getUsername(),
                        dataAccess.getDeviceId(), dataAccess.getPushRegistrationId());
                
                ChangeDeviceTokenResponse resp = WSManager.sendPushRegistry(req);
                
                if (resp != null && resp.isSuccess()) {
                    AppLog.d(TAG, "Registration ID updated on the server");
                    // checkRegistry and the message listener read this flag to decide whether the
                    // token still needs sending and whether pushes are acted on.
                    dataAccess.savePushRegistered(true);
                    
                    stopNotifyPushRegistration();
                } else {
                    AppLog.d(TAG, "Registration ID not updated on the server");
                    dataAccess.savePushRegistered(false);
                }
            }
        }
    };
    
    
    private GcmController() {}
    
    /**
     * Creates the instance lazily on first call; all callers then share its futures and retry
     * count.
     */
    public static GcmController getInstance() {
        if (_singleton == null) {
            _singleton = new GcmController();
        }
        return _singleton;
    }
    
    
    /**
     * Firebase registry
     */
    public int register() {
        // -1 when a registration id was already stored and nothing was done
        int errorCode = -1;
        // A token is fetched only when none is saved; the finally block writes registrationId back
        // in every case, so an existing token is rewritten unchanged, while an error or missing
        // Play Services stores an empty string.
        DataAccessController dataAccess = DataAccessController.getInstance();
        String registrationId = "";

        try {
            Context ctx = OnPageApp.getAppContext();
            GoogleApiAvailability googleAPI = GoogleApiAvailability.getInstance();
            int resultCode = googleAPI.isGooglePlayServicesAvailable(ctx);

            // Any result other than SUCCESS, such as Play Services missing or out of date, returns
            // SERVICE_NOT_AVAILABLE without asking Firebase.
            if (resultCode == ConnectionResult.SUCCESS) {
                //Registrado previamente.
                registrationId = dataAccess.getPushRegistrationId(); 
                if (GeneralUtils.isNullOrEmpty(registrationId)) {
                    ctx.getString(R.string.gcm_defaultSenderId);
                    registrationId = FirebaseInstanceId.getInstance().getToken();
                    errorCode = REGISTRATION_SUCCESS;
    
                    // Marking the migration here keeps checkRegistry from clearing this token on
                    // its next call.
                    dataAccess.setGCMMigrated(true);
                }
            } else {
                errorCode = SERVICE_NOT_AVAILABLE;
                AppLog.e(TAG, "Google Play Services no available or not updated");
            }
        } catch (Exception e) {
            errorCode = REGISTRATION_ERROR;
            AppLog.e(TAG, "An error occurred while trying to register on GCM", e);
            registrationId = "";
        } finally {
            AppLog.d(TAG, ((errorCode == REGISTRATION_SUCCESS)?"GCM register succeed":"GCM register fails"));
            dataAccess.savePushRegistrationId(registrationId);
        }

        return errorCode;
    }

    /**
     * Stops both tasks and clears the token and the flag, so the next checkRegistry with a
     * logged-in user starts registration from the beginning.
     */
    public void unregister() {
        stopAllPendingTask();
        DataAccessController dataAccess = DataAccessController.getInstance();
        dataAccess.savePushRegistered(false);
        dataAccess.savePushRegistrationId("");
    }

    /**
     * Does nothing unless a user is logged in. An install not yet marked as migrated is cleared
     * first, which leaves the token empty and so leads to the registry task.
     */
    public void checkRegistry() {
        DataAccessController dataAccess = DataAccessController.getInstance();
        if (dataAccess.isUserLoggedIn()) {
            if (!dataAccess.isGCMMigrated()) {
                unregister();
            }
            String pushRegistrationId = dataAccess.getPushRegistrationId();
            if (GeneralUtils.isNullOrEmpty(pushRegistrationId)) {
                startRetryRegistry();
            } else if ( !dataAccess.isPushRegistered() ) {
                startNotifyPushRegistration();
            }
        }
    }
    
    public void stopAllPendingTask() { 
        stopRetryRegistry();
        stopNotifyPushRegistration();
    }
    
    
    /**
     * Retry Registry
     */
    private synchronized void startRetryRegistry() {
        // The null check keeps at most one scheduled registry task.
        if (_retryRegistry == null) {
            AppLog.d("Retry GCM register starts");
            //Start retry task
            _retryRegistry = _executor.scheduleAtFixedRate(
                    _retryRegistryTask, 0, RETRY_REGISTRY_PERIOD, TimeUnit.MILLISECONDS);
        }
    }
    
    /**
     * Has no effect when no task is scheduled, and _retries is reset only when a task was
     * scheduled.
     */
    private synchronized void stopRetryRegistry() {
        if (_retryRegistry != null) {
            _retries = MAX_RETRY;
            // isDone is already true for a finished or cancelled future, so cancel is needed only
            // for one that is still pending.
            if (!_retryRegistry.isDone()) {
                _retryRegistry.cancel(true);
            }
            _retryRegistry = null;
            AppLog.d(TAG, "Retry GCM register stops");
        }
    }
    
    /**
     * Notify on the server the Firebase push registry has been processed and saved
     */
    private synchronized void startNotifyPushRegistration() {
        if (_retryNotify == null) {
            AppLog.d(TAG, "Notify push registration starts");
            //Start retry task
            _retryNotify = _executor.scheduleAtFixedRate(
                    _retryNotifyTask, 0, RETRY_UPDATE_PUSH_PERIOD, TimeUnit.MILLISECONDS);
        }
    }
    
    /**
     * Unlike stopRetryRegistry, there is no counter to reset here, since the notify task has no
     * retry limit.
     */
    private synchronized void stopNotifyPushRegistration() {
        if (_retryNotify != null) {
            if (!_retryNotify.isDone()) {
                _retryNotify.cancel(true);
            }
            _retryNotify = null;
            AppLog.d(TAG, "Notify push registration stops");
        }
    }
}
