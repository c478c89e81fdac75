/*
 * Sends an outgoing message with its attachments while a progress dialog shows the upload progress
 * and offers a cancel button. doInBackground uploads each attachment separately and keeps only
 * those the server accepted, then sends the message. On success it stores the message with its
 * server id, and on wrong credentials it starts a logout. Upload progress arrives through
 * progressUpdate on the worker thread and reaches the dialog through publishProgress and
 * onProgressUpdate.
 */
package com.zalvenex.task;

import android.content.Context;
import android.os.AsyncTask;
import android.view.View;

import com.zalvenex.controller.DataAccessController;
import com.zalvenex.controller.LogoutController;
import com.zalvenex.model.Attachment;
import com.zalvenex.model.OnPageMessage;
import com.zalvenex.ui.activity.utils.CustomProgressSendMessage;
import com.zalvenex.ws.WSManager;
import com.zalvenex.ws.rest.request.SendAttachmentRequest;
import com.zalvenex.ws.rest.request.SendMessageRequest;
import com.zalvenex.ws.rest.response.JSONResponse;
import com.zalvenex.ws.rest.response.SendAttachmentResponse;
import com.zalvenex.ws.rest.response.SendMessageResponse;

import es.dratafen.skeleton.util.AppLog;
import es.dratafen.skeleton.util.GeneralUtils;
import es.dratafen.skeleton.util.connection.ProgressUpdateListener;

import java.util.ArrayList;
import java.util.List;

/**
 * Implements ProgressUpdateListener so that each attachment request can report its upload progress
 * back to this task.
 */
public class SendMessageTask extends AsyncTask<Void, Integer, SendMessageResponse> implements ProgressUpdateListener {
    private final String TAG = "SendMessageTask";

    private SendMessageListener _listener;
    private OnPageMessage _message;
    private Context _context;
    private CustomProgressSendMessage _alertProgress;

    public SendMessageTask(final Context context, final OnPageMessage aMessage,
                           final SendMessageListener aListener) {
        _context = context;
        _message = aMessage;
        _listener = aListener;

        // The dialog is built in the constructor, so the cancel button is wired before execute
        // shows it.
        _alertProgress = new CustomProgressSendMessage(_context, _message);
        _alertProgress.setCancelable(false);
        _alertProgress.setCanceledOnTouchOutside(false);
        _alertProgress.setOnCancelClick(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                _alertProgress.dismiss();
                // cancel(true) also interrupts the worker; doInBackground checks isCancelled
                // before each attachment and before the message send.
                cancel(true);
            }
        });
    }

    @Override
    protected void onPreExecute() {
        if (_alertProgress != null)
            _alertProgress.show();
    }

    @Override
    protected SendMessageResponse doInBackground(Void... params) {
        final DataAccessController dataAccessController = DataAccessController.getInstance();
        final String username = dataAccessController.getUsername();
        final String deviceId = dataAccessController.getDeviceId();

        SendMessageResponse sendMessageResponse = null;

        List<Attachment> attachments = new ArrayList<>();
        // Failed uploads are dropped: of three attachments, if the second fails, the message is
        // sent with two.
        if (!GeneralUtils.isNullOrEmpty(_message.getAttachments())) {
            for (Attachment attachment : _message.getAttachments()) {
                if (isCancelled()) {
                    break;
                }

                final SendAttachmentRequest request = new SendAttachmentRequest(username,
                        deviceId, attachment);
                request.setProgressListener(this);

                SendAttachmentResponse attachmentResponse = WSManager.sendAttachment(request);

                if (attachmentResponse.isSuccess()) {
                    attachment.setId(attachmentResponse.getAttachmentId());
                    attachments.add(attachment);
                }
            }
        }

        // If the task was cancelled, nothing is sent and null is returned.
        if (!isCancelled()) {
            _message.setAttachments(attachments);

            final SendMessageRequest request = new SendMessageRequest(username, deviceId,
                    _message);
            sendMessageResponse = WSManager.sendMessage(request);

            if (sendMessageResponse.isSuccess()) {
                String idMessage = sendMessageResponse.getMessageId();
                // A success with no message id is turned into an undefined-error response and the
                // message is not saved.
                boolean isId = !GeneralUtils.isNullOrEmpty(idMessage);
                if (isId) {
                    _message.setId(idMessage);
                } else {
                    sendMessageResponse.setErrorCode(JSONResponse.ERROR_CODE_UNDEFINED);
                }

                // Attachments are linked to the message id before saving, so the stored message
                // and its attachments match.
                if (isId) {
                    if (!GeneralUtils.isNullOrEmpty(attachments)) {
                        for (Attachment attachment : attachments) {
                            attachment.setMessageId(idMessage);
                        }
                    }
                    DataAccessController.getInstance().saveOutgoingMessage(_message);
                }
            } else if (sendMessageResponse.isWrongCredentials()) {
                // Wrong credentials start a logout directly from the worker thread.
                LogoutController.getInstance().start();
            }
        } else {
            AppLog.d(TAG, "Task cancelled. Message was not sent");
        }

        return sendMessageResponse;
    }

    /**
     * Dismissal is wrapped so that a dialog that can't be dismissed does not stop delivery; the
     * listener is skipped when the task was cancelled or produced no response.
     */
    @Override
    protected void onPostExecute(SendMessageResponse result) {
        try {
            if (_alertProgress != null && _alertProgress.isShowing()) {
                _alertProgress.dismiss();
            }
        } catch (Exception ex) {
        } finally {
            _alertProgress = null;
        }
        if (_listener != null && !isCancelled() && result != null)
            _listener.onMessageSent(result);
    }

    /**
     * values[0] is the current progress and values[1] the maximum, in the order progressUpdate
     * publishes them.
     */
    @Override
    protected void onProgressUpdate(Integer... values) {
        _alertProgress.refreshView(values[0], values[1]);
    }

    /**
     * Called on the worker thread during an upload; publishProgress moves the values to the UI
     * thread.
     */
    @Override
    public void progressUpdate(int actualProgress, int maxProgress) {
        this.publishProgress(actualProgress, maxProgress);
    }

    public interface SendMessageListener {
        public void onMessageSent(SendMessageResponse result);
    }

}
