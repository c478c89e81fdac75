/*
 * Fetches the statuses of one chat's messages from the web service in the background and hands
 * them, sorted by creation time oldest first, to a listener on the UI thread. doInBackground makes
 * the request and onPostExecute sorts and delivers.
 */
package com.zalvenex.task;

import android.os.AsyncTask;

import com.zalvenex.controller.DataAccessController;
import com.zalvenex.model.MessageStatus;
import com.zalvenex.ws.WSManager;
import com.zalvenex.ws.rest.request.GetMessageStatusesRequest;

import es.dratafen.skeleton.util.GeneralUtils;

import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class CreateChatMessagesStatusesListTask extends AsyncTask<String, Void, List<MessageStatus>> {
    
    private OnChatMessagesStatusesList m_Listener;
    
    public interface OnChatMessagesStatusesList {
        void getChatMessagesStatusesList(List<MessageStatus> statuses);
    }
    
    public CreateChatMessagesStatusesListTask(OnChatMessagesStatusesList listener) {
        m_Listener = listener;
    }
    
    @Override
    protected List<MessageStatus> doInBackground(String... params) {
        List<MessageStatus> messageStatuses = null;
        // Only the first parameter is read, as the chat id; a null or empty id skips the request
        // and yields null.
        String chatId = params[0];
        
        if (!GeneralUtils.isNullOrEmpty(chatId)) {
            DataAccessController dac = DataAccessController.getInstance();
            String username = dac.getUsername();
            String deviceId = dac.getDeviceId();
            GetMessageStatusesRequest req = new GetMessageStatusesRequest(username, deviceId, chatId, null);
            messageStatuses = WSManager.getMessageStatuses(req).getStatuses();
        }
        return messageStatuses;
    }
    
    @Override
    protected void onPostExecute(List<MessageStatus> messageStatuses) {
        super.onPostExecute(messageStatuses);
        
        // A null or empty result is dropped without calling the listener, so the listener never
        // receives an empty list.
        if (!GeneralUtils.isNullOrEmpty(messageStatuses)) {
            Collections.sort(messageStatuses, MESSAGE_STATUS_DATE_COMPARATOR);
            
            if(m_Listener != null) {
                m_Listener.getChatMessagesStatusesList(messageStatuses);
            }
        }
    }

    /**
     * Orders by getCreatedOn ascending: for 5 and 9 it returns -1, placing 5 first; equal values
     * return 0, and since Collections.sort is stable they keep their received order.
     */
    private final Comparator<MessageStatus> MESSAGE_STATUS_DATE_COMPARATOR = new Comparator<MessageStatus>() {
        @Override
        public int compare(MessageStatus s1, MessageStatus s2) {
            return s1.getCreatedOn() > s2.getCreatedOn() ? 1 : (s1.getCreatedOn() < s2.getCreatedOn() ? -1 : 0);
        }
    };
}
