/*
 * Runs either a logout or a wipe-and-logout on a background thread, one at a time. start and
 * startWipe are synchronized and check a shared flag, so a call made while a task is running is
 * ignored. Both tasks broadcast a start event, send a server logout with the stored username and
 * device ID, and broadcast a stop event carrying the error code. They then cancel the notification
 * and clear the flag through stop. Logout tears down push, the password and scheduled work only
 * when the server reports success; wipe does this without checking, marks the given message
 * delivered and read, and resets all local data.
 */
package com.zalvenex.controller;

import android.content.Context;
import android.content.Intent;

import com.zalvenex.OnPageApp;
import com.zalvenex.controller.fcm.GcmController;
import com.zalvenex.model.MessageStatus;
import com.zalvenex.receiver.ReceiverEvents;
import com.zalvenex.worker.PollerWorker;
import com.zalvenex.ws.WSManager;
import com.zalvenex.ws.rest.request.LogoutAccountRequest;
import com.zalvenex.ws.rest.response.JSONResponse;
import com.zalvenex.ws.rest.response.LogoutAccountResponse;

import es.dratafen.skeleton.util.AppLog;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class LogoutController {

	private static LogoutController _singleton;
	private final String TAG = "LogoutController";
	/**
	 * Volatile so that clearing the flag on the worker thread is seen by threads that later call
	 * start or startWipe.
	 */
	private volatile boolean processStarted = false;

	public static LogoutController getInstance() {
		if (_singleton == null) {
			_singleton = new LogoutController();
		}
		return _singleton;
	}
	
	private LogoutController() {
		setProcessStarted(false);
	}
	
	public synchronized void start()
	{
		if(!isProcessStarted())
		{
			setProcessStarted(true);
			ExecutorService exe = Executors.newSingleThreadExecutor();
			exe.submit(new LogoutTask());
			// Shutting down lets the submitted task finish and then ends the thread; no further
			// tasks are accepted.
			exe.shutdown();
		}
	}

	public synchronized void startWipe(String messageID)
	{
		if(!isProcessStarted())
		{
			setProcessStarted(true);
			ExecutorService exe = Executors.newSingleThreadExecutor();
			exe.submit(new WipeTask(messageID));
			exe.shutdown();
		}
	}

	/**
	 * Called at the end of each task, which makes start and startWipe usable again.
	 */
	public void stop() {
		
		setProcessStarted(false);
	}

	public boolean isProcessStarted() {
		return processStarted;
	}
	
	private void setProcessStarted(boolean flag) {
		processStarted = flag;
	}

	private class LogoutTask implements Runnable {

		@Override
		public void run() {
			runLogoutAccount();
		}

		private void runLogoutAccount() {

			AppLog.d(TAG, "Logout starts...");
			Context ctx = OnPageApp.getAppContext();
				
			// Notify that the logout starts
			ctx.sendBroadcast(new Intent(ReceiverEvents.EVENT_LOGOUT_STARTS));
			
			// Logout account server request
			DataAccessController dao = DataAccessController.getInstance();
			String username = dao.getUsername();
			String deviceId = dao.getDeviceId();
			LogoutAccountRequest request = new LogoutAccountRequest(username, deviceId);
			LogoutAccountResponse response = WSManager.logoutAccount(request);
			
			// On success, unregister and stop the scheduled tasks
			if(response != null && response.isSuccess()) {
				
				// Unregister from GCM
				GcmController.getInstance().unregister();

				// Wipe the password
				dao.savePassword("");

                PollerWorker.cancel(ctx);
				ContactsController.getInstance().stopSchedule();
				AlarmController.getInstance().cancelAlarm();
				AttachmentController.getInstance().stopSchedule();
			}

			// notify the stops of this process
			String errorCode = (response != null) ? response.getErrorCode() : JSONResponse.ERROR_CODE_UNDEFINED;

			Intent logoutStop = new Intent();
			logoutStop.setAction(ReceiverEvents.EVENT_LOGOUT_ACCOUNT_STOPS);
			logoutStop.putExtra(ReceiverEvents.KEY_LOGOUT_ACCOUNT_RESPONSE, errorCode);
			ctx.sendBroadcast(logoutStop);

			OnPageApp.cancelNotification();
			
			// stop this process
			LogoutController.this.stop();
			AppLog.d(TAG, "Logout stops");
		}
	}

	private class WipeTask implements Runnable {

		private String messageId;

		public WipeTask(String messageId)
		{
			this.messageId = messageId;
		}

		@Override
		public void run() {
			runLogoutAccount();
		}

		private void runLogoutAccount()
		{
			AppLog.d(TAG, "Wipe and Logout starts...");
			Context ctx = OnPageApp.getAppContext();

			// Notify that the logout starts
			ctx.sendBroadcast(new Intent(ReceiverEvents.EVENT_LOGOUT_STARTS));

			PollerWorker.cancel(ctx);
			ContactsController.getInstance().stopSchedule();
			AlarmController.getInstance().cancelAlarm();
			AttachmentController.getInstance().stopSchedule();

			// Marks the message delivered and then read before the server logout and before
			// resetAll clears local data.
			StatusController.getInstance().updateStatus(messageId, MessageStatus.STATUS.DELIVERED.toValue());
			StatusController.getInstance().updateStatus(messageId, MessageStatus.STATUS.READ.toValue());

			DataAccessController dao = DataAccessController.getInstance();
			String username = dao.getUsername();
			String deviceId = dao.getDeviceId();

			LogoutAccountRequest request = new LogoutAccountRequest(username, deviceId);
			LogoutAccountResponse response = WSManager.logoutAccount(request);

			GcmController.getInstance().unregister();
			// Clears the database and the attachments folder whatever the server response was.
			dao.resetAll();

			String errorCode = (response != null) ? response.getErrorCode() : JSONResponse.ERROR_CODE_UNDEFINED;

			Intent logoutStop = new Intent();
			logoutStop.setAction(ReceiverEvents.EVENT_LOGOUT_ACCOUNT_STOPS);
			logoutStop.putExtra(ReceiverEvents.KEY_LOGOUT_ACCOUNT_RESPONSE, errorCode);
			ctx.sendBroadcast(logoutStop);
			OnPageApp.cancelNotification();

			// stop this process
			LogoutController.this.stop();
			AppLog.d(TAG, "Logout stops");
		}

	}
}
