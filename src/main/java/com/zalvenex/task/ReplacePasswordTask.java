/*
 * Sends a password change for an operator id to the server from an AsyncTask. onPreExecute shows a
 * blocking progress dialog, doInBackground sends the request with this device's id, and
 * onPostExecute dismisses the dialog and passes the server response to the listener.
 */
package com.zalvenex.task;

import android.app.Dialog;
import android.content.Context;
import android.os.AsyncTask;

import com.zalvenex.R;
import com.zalvenex.ui.activity.utils.ViewUtils;
import com.zalvenex.ws.WSManager;
import com.zalvenex.ws.rest.request.ReplacePasswordRequest;
import com.zalvenex.ws.rest.response.ReplacePasswordResponse;

import es.dratafen.skeleton.util.DeviceUtils;

public class ReplacePasswordTask extends AsyncTask<Void, Void, ReplacePasswordResponse> {

    private Context m_Context;
    private ReplacePasswordListener m_Listener;
    private String m_opId;
    private String m_Password;

    private Dialog m_alertProgress;

    public ReplacePasswordTask(Context aContext, String opId, String password,
                               ReplacePasswordListener aListener) {
        m_Context = aContext;
        m_Listener = aListener;
        this.m_opId = opId;
        this.m_Password = password;
    }

    /**
     * Runs on the UI thread before doInBackground; the dialog can't be cancelled, so the user
     * waits for the request to finish.
     */
    @Override
    protected void onPreExecute() {

        String message = m_Context.getString(R.string.reset_password_sendind_data);
        m_alertProgress = ViewUtils.customProgressDialog(m_Context, message);
        m_alertProgress.setCancelable(false);
        m_alertProgress.setCanceledOnTouchOutside(false);
        m_alertProgress.show();
    }

    /**
     * Runs on a background thread; the device UUID is sent along with the operator id and the new
     * password.
     */
    @Override
    protected ReplacePasswordResponse doInBackground(Void... arg0) {
        final String deviceId = DeviceUtils.getDeviceUUID(m_Context);

        return WSManager.changePassword(new ReplacePasswordRequest(m_opId, deviceId,
                m_Password));
    }

    /**
     * Back on the UI thread: the dialog is dismissed before the listener is called, and the
     * response is passed unchanged.
     */
    @Override
    protected void onPostExecute(ReplacePasswordResponse result) {
        if (m_alertProgress != null) {
            m_alertProgress.dismiss();
        }
        if (m_Listener != null) {
            m_Listener.onChangePasswordFinish(result);
        }
    }

    public interface ReplacePasswordListener {
        public void onChangePasswordFinish(ReplacePasswordResponse result);
    }
}
