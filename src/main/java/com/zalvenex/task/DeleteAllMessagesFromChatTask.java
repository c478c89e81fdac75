/*
 * Deletes every message of one chat, replies included, in the background, wrapped by listener
 * callbacks on the UI thread before and after. Each message is routed by whether it has a sender
 * opid: without one it is deleted as outgoing, with one as incoming, and incoming unread ones are
 * first reported as READ.
 */
package com.zalvenex.task;

import android.content.Context;
import android.os.AsyncTask;

import com.zalvenex.controller.DataAccessController;
import com.zalvenex.controller.StatusController;
import com.zalvenex.model.MessageStatus;
import com.zalvenex.model.OnPageMessage;

import es.dratafen.skeleton.util.GeneralUtils;

import java.util.List;

public class DeleteAllMessagesFromChatTask extends AsyncTask<String, Void, Void> {
    
    public interface DeleteAllMessagesFromChatListener {
        void onBeforeDeletingAllChatMessages();
        void onAfterDeletingAllChatMessages();
    }
    
    private Context m_Context;
    private DeleteAllMessagesFromChatListener m_Listener;
    
    public DeleteAllMessagesFromChatTask(Context context, DeleteAllMessagesFromChatListener listener) {
        m_Context = context;
        m_Listener = listener;
    }
    
    @Override
    protected void onPreExecute() {
        if (m_Listener != null) {
            m_Listener.onBeforeDeletingAllChatMessages();
        }
    }
    
    @Override
    protected Void doInBackground(String... params) {
        // Only the first parameter, the chat id, is read; a null or empty id deletes nothing, yet
        // both callbacks still fire.
        String chatId = params[0];
        if (!GeneralUtils.isNullOrEmpty(chatId)) {
            DataAccessController dac = DataAccessController.getInstance();
            List<OnPageMessage> messages = dac.getMessageWithReplies(chatId);
            for (OnPageMessage omsg: messages) {
                // A null or empty sender opid sends the message down the outgoing delete path; a
                // reply that carries an opid is deleted as incoming instead.
                if (GeneralUtils.isNullOrEmpty(omsg.getSenderOpid())) {
                    DataAccessController.getInstance().deleteOutgoingMessage(omsg);
                } else {
                    // Unlike the inbox-wide delete, incoming messages here are deleted without
                    // checking isRemoved.
                    if (!omsg.isRead()) {
                        StatusController.getInstance().updateStatus(omsg.getId(), MessageStatus.STATUS.READ.toValue());
                    }
                    DataAccessController.getInstance().deleteIncomingMessage(omsg);
                }
            }
        }
        return null;
    }
    
    @Override
    protected void onPostExecute(Void result) {
        if (m_Listener != null) {
            m_Listener.onAfterDeletingAllChatMessages();
        }
    }
}
