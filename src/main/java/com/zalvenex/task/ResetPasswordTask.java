/*
 * Requests a forgotten-password reset for an operator id or email from an AsyncTask. A
 * non-cancellable progress dialog is shown first, the request carrying this device's id runs in
 * the background, and the response goes to the listener after the dialog is dismissed.
 */
package com.zalvenex.task;

import android.app.Dialog;
import android.content.Context;
import android.os.AsyncTask;

import com.zalvenex.R;
import com.zalvenex.ui.activity.utils.ViewUtils;
import com.zalvenex.ws.WSManager;
import com.zalvenex.ws.rest.request.ResetPasswordRequest;
import com.zalvenex.ws.rest.response.ResetPasswordResponse;

import es.dratafen.skeleton.util.DeviceUtils;

public class ResetPasswordTask extends AsyncTask<Void, Void, ResetPasswordResponse> {

    private Context m_Context;
    private ResetPasswordListener m_Listener;
    private String m_opidOrEmail;

    private Dialog m_alertProgress;

    public ResetPasswordTask(Context aContext, String aOpidOrEmail,
                             ResetPasswordListener aListener) {
        m_Context = aContext;
        m_Listener = aListener;
        m_opidOrEmail = aOpidOrEmail;
    }

    /**
     * Runs on the UI thread; setCancelable(false) and setCanceledOnTouchOutside(false) keep the
     * dialog up until onPostExecute.
     */
    @Override
    protected void onPreExecute() {
        String message = m_Context.getString(R.string.forget_password_sendind_data);
        m_alertProgress = ViewUtils.customProgressDialog(m_Context, message);
        m_alertProgress.setCancelable(false);
        m_alertProgress.setCanceledOnTouchOutside(false);
        m_alertProgress.show();
    }

    /**
     * Background thread; the single value may be an operator id or an email and is sent as given,
     * together with the device UUID.
     */
    @Override
    protected ResetPasswordResponse doInBackground(Void... arg0) {
        final String deviceId = DeviceUtils.getDeviceUUID(m_Context);

        return WSManager.resetPassword(new ResetPasswordRequest(m_opidOrEmail, deviceId));
    }

    /**
     * The dialog is dismissed before the listener is called with the raw response.
     */
    @Override
    protected void onPostExecute(ResetPasswordResponse result) {
        if (m_alertProgress != null) {
            m_alertProgress.dismiss();
        }
        if (m_Listener != null) {
            m_Listener.onResetPasswordFinish(result);
        }
    }

    public interface ResetPasswordListener {
        public void onResetPasswordFinish(ResetPasswordResponse result);
    }
}
