/*
 * Loads a chat's recipients from the web service in the background, then on the UI thread reduces
 * them to pager numbers, leaves out the current user's own, and passes that list to the listener.
 */
package com.zalvenex.task;

import android.os.AsyncTask;

import com.zalvenex.controller.DataAccessController;
import com.zalvenex.model.RecipientInfo;
import com.zalvenex.ws.WSManager;
import com.zalvenex.ws.rest.request.RecipientsRequest;

import es.dratafen.skeleton.util.GeneralUtils;

import java.util.ArrayList;
import java.util.List;

public class CreateChatRecipientsListTask extends AsyncTask<String, Void, List<RecipientInfo>> {
    
    
    private OnMessageContactsList m_Listener;

    public interface OnMessageContactsList {
        void getContactsList(List<String> contacts);
    }
    
    public CreateChatRecipientsListTask(OnMessageContactsList listener) {
        m_Listener = listener;
    }
    
    @Override
    protected List<RecipientInfo> doInBackground(String... params) {
        // Only the first parameter is used, as the chat id, and it goes into the request as given.
        String chatId = params[0];
        DataAccessController dac = DataAccessController.getInstance();
        String username = dac.getUsername();
        String deviceId = dac.getDeviceId();
        RecipientsRequest req = new RecipientsRequest(username, deviceId, chatId);
        return WSManager.getRecipients(req).getRecipientsList();
    }
    
    @Override
    protected void onPostExecute(List<RecipientInfo> recipients) {
        super.onPostExecute(recipients);
        
        if (!GeneralUtils.isNullOrEmpty(recipients)) {
            String userPager = DataAccessController.getInstance().getUsername();
            List<String> opids = new ArrayList<String>();
            for (RecipientInfo ri : recipients) {
                // Each pager number is compared with the logged-in username; for recipients A, B
                // and the user, the result is [A, B].
                if (!ri.getPagerNumber().equals(userPager)) {
                    opids.add(ri.getPagerNumber());
                }
            }
            // When the user was the only recipient the filtered list is empty and the listener is
            // not called.
            if (!opids.isEmpty() && m_Listener != null) {
                m_Listener.getContactsList(opids);
            }
        }
    }
}
