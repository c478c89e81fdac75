/*
 * Empties every chat by deleting all incoming messages and then all outgoing ones in the
 * background, with listener callbacks on the UI thread before and after. The incoming pass works
 * like DeleteAllMessageInTask: unread messages get a READ status update first and ones already
 * flagged removed are not deleted again.
 */
package com.zalvenex.task;

import android.os.AsyncTask;

import com.zalvenex.controller.DataAccessController;
import com.zalvenex.controller.StatusController;
import com.zalvenex.model.MessageStatus;
import com.zalvenex.model.OnPageMessage;

import es.dratafen.skeleton.util.GeneralUtils;

import java.util.List;

public class DeleteMessagesFromAllChatsTask extends AsyncTask<Void, Void, Void> {

    public interface DeleteMessagesFromAllChatListener {
        void onBeforeDeletingAllMessages();
        void onAfterDeletingAllMessages();
    }
    
    private DeleteMessagesFromAllChatListener m_Listener;
    
    public DeleteMessagesFromAllChatsTask(DeleteMessagesFromAllChatListener listener) {
        m_Listener = listener;
    }
    
    @Override
    protected void onPreExecute() {
        if (m_Listener != null) {
            m_Listener.onBeforeDeletingAllMessages();
        }
    }
    @Override
    protected Void doInBackground(final Void... params) {
        // Borramos todos los mensajes IN
        DataAccessController dac = DataAccessController.getInstance();
        List<OnPageMessage> lst = dac.getAllIncomingMessages();
        if (!GeneralUtils.isNullOrEmpty(lst)) {
            for (OnPageMessage msg : lst) {
                // The status update comes before deletion, so an unread message is reported READ
                // even when it is skipped below as already removed.
                if (!msg.isRead()) {
                    StatusController.getInstance().updateStatus(msg.getId(), MessageStatus.STATUS.READ.toValue());
                }
                if (!msg.isRemoved()) {
                    dac.deleteIncomingMessage(msg);
                }
            }
        }
        
        // Borramos todos los mensajes OUT
        lst = dac.getAllOutgoingMessages();
        // A null or empty list from either query simply skips that pass; the after-callback still
        // fires.
        if (!GeneralUtils.isNullOrEmpty(lst)) {
            for (OnPageMessage msg : lst) {
                dac.deleteOutgoingMessage(msg);
            }
        }
        
        return null;
    }
    
    @Override
    protected void onPostExecute(Void result) {
        if (m_Listener != null) {
            m_Listener.onAfterDeletingAllMessages();
        }
    }
}
