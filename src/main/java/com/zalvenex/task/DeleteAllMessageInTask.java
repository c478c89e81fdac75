/*
 * Deletes every incoming message in the background, between listener callbacks fired on the UI
 * thread before and after. For each message an unread one is first reported as READ through
 * StatusController, then deleted unless already flagged removed.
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

public class DeleteAllMessageInTask extends AsyncTask<String, Void, Void> {

    public interface DeleteMessageInListener {
        void onBeforeDeletetingAllMessagesIn();
        void onAfterDeletetingAllMessagesIn();
    }
    
    private Context _context;
    private DeleteMessageInListener _listener;

    public DeleteAllMessageInTask(Context context, DeleteMessageInListener listener) {
        _context = context;
        _listener = listener;
    }

    @Override
    protected void onPreExecute() {
        if(_listener != null) {
            _listener.onBeforeDeletetingAllMessagesIn();
        }
    }

    @Override
    protected Void doInBackground(String... params) {
        // Borramos todos los mensajes IN
        DataAccessController dac = DataAccessController.getInstance();
        List<OnPageMessage> lst = dac.getAllIncomingMessages();
        if (!GeneralUtils.isNullOrEmpty(lst)) {
            for (OnPageMessage msg : lst) {
                // The READ update is sent before deletion, so each unread message gets its status
                // reported even though it is then removed.
                if (!msg.isRead()) {
                    StatusController.getInstance().updateStatus(msg.getId(), MessageStatus.STATUS.READ.toValue());
                }
                // Messages already flagged removed are not deleted again, though an unread removed
                // one still receives its READ update above.
                if (!msg.isRemoved()) {
                    dac.deleteIncomingMessage(msg);
                }
            }
        }
        return null;
    }

    @Override
    protected void onPostExecute(Void result) {
        if(_listener != null) {
            _listener.onAfterDeletetingAllMessagesIn();
        }
    }
}
