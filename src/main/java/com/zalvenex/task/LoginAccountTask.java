/*
 * Logs a user in against the web service on a background thread behind a non-cancelable progress
 * dialog. doInBackground first registers for push messages and publishes the result code, which
 * onProgressUpdate shows as the dialog text. It then sends the login request and, on success,
 * stores the credentials, device id and push id. onPostExecute closes the dialog and passes the
 * response to the listener, provided registerLoginListener was called before the task finished.
 */
package com.zalvenex.task;

import android.app.Dialog;
import android.content.Context;
import android.os.AsyncTask;
import android.widget.TextView;

import com.zalvenex.R;
import com.zalvenex.controller.DataAccessController;
import com.zalvenex.controller.fcm.GcmController;
import com.zalvenex.ui.activity.utils.ViewUtils;
import com.zalvenex.ws.WSManager;
import com.zalvenex.ws.rest.request.ChangeDeviceTokenRequest;
import com.zalvenex.ws.rest.request.LoginAccountRequest;
import com.zalvenex.ws.rest.response.LoginAccountResponse;

import es.dratafen.skeleton.util.DeviceUtils;
import es.dratafen.skeleton.util.GeneralUtils;

/**
 * Class to handle login async task with WS.
 */

public class LoginAccountTask extends AsyncTask<Void, Integer, LoginAccountResponse> {

    /**
     * Interface to receive notifications of login process status.
     */
    public interface LoginAccountListener {
        void onLoginFinish(LoginAccountResponse response);
    }

    private String m_username;
    private String m_password;
    private Context m_Context;
    private Dialog m_alertProgress;
    private LoginAccountListener m_LoginListener;

    /**
     * Constructor. Set the mandatory params to make the login call.
     *
     * @param context  Android context for the used environment.
     * @param user     to login in the system.
     * @param password to login in the system.
     */
    public LoginAccountTask(Context context, String user, String password) {
        m_Context = context;
        // Null credentials become empty strings, so the request and the later equalsIgnoreCase
        // call never receive null.
        m_username = user == null ? "" : user;
        m_password = password == null ? "" : password;
    }

    @Override
    protected void onPreExecute() {
        String message = m_Context.getString(R.string.login_on_server);
        m_alertProgress = ViewUtils.customProgressDialog(m_Context, message);
        // The user cannot dismiss the dialog; it closes only in onPostExecute.
        m_alertProgress.setCancelable(false);
        m_alertProgress.setCanceledOnTouchOutside(false);
        m_alertProgress.show();
    }

    @Override
    protected LoginAccountResponse doInBackground(Void... voids) {
        // The registration result code reaches the UI thread through publishProgress, where
        // checkGCMRegisterResult writes it into the dialog's message view.
        int checkPushRegister = GcmController.getInstance().register();
        publishProgress(checkPushRegister);

        DataAccessController dao = DataAccessController.getInstance();
        String deviceId = DeviceUtils.getDeviceUUID(m_Context);
        String regId = dao.getPushRegistrationId();
        LoginAccountResponse response = WSManager.loginAccount(new LoginAccountRequest(m_username, deviceId, regId, m_password));
        if (response.isSuccess() == true) {
            // Stored data is wiped only when a different user logs in; the comparison ignores
            // case, so logging in as "Ana" after "ana" keeps it.
            if (!m_username.equalsIgnoreCase(dao.getUsername())) {
                dao.resetAll();
            }
            dao.saveUsername(m_username);
            dao.savePassword(m_password);
            dao.saveDeviceId(deviceId);
            // The push id is saved and sent to the server only when registration produced one.
            if (!GeneralUtils.isNullOrEmpty(regId)) {
                dao.savePushRegistrationId(regId);
                dao.savePushRegistered(true);
                WSManager.sendPushRegistry(new ChangeDeviceTokenRequest(dao.getUsername(), dao.getDeviceId(), regId));
            }
        }
        return response;
    }

    @Override
    protected void onProgressUpdate(Integer... values) {
        checkGCMRegisterResult(values[0]);
    }

    @Override
    protected void onPostExecute(LoginAccountResponse loginAccountResponse) {
        if (m_alertProgress != null) {
            m_alertProgress.dismiss();
        }
        // Without a registered listener, the response is dropped after the dialog closes.
        if (m_LoginListener != null) {
            m_LoginListener.onLoginFinish(loginAccountResponse);
        }
    }

    private void checkGCMRegisterResult(int checkResult) {
        String message;
        // Any code other than the two named ones shows the generic error message.
        switch (checkResult) {
            case GcmController.REGISTRATION_SUCCESS:
                message = m_Context.getString(R.string.gcm_login_success);
                break;
            case GcmController.SERVICE_NOT_AVAILABLE:
                message = m_Context.getString(R.string.gcm_login_not_available);
                break;
            default:
                message = m_Context.getString(R.string.gcm_login_error);
                break;
        }
        TextView textPushRegister = m_alertProgress.findViewById(R.id.custom_progress_message);
        textPushRegister.setText(message);
    }

    /**
     * Method to register the listener to receive login results.
     *
     * @param listener the listener.
     */
    public void registerLoginListener(LoginAccountListener listener) {
        m_LoginListener = listener;
    }
}
