/*
 * Performs a login whose password check happens against an Okta organisation, running the network
 * work on one background thread and returning results on the main thread. execute shows a progress
 * dialog and queues executeLogin. executeLogin asks the web service for the Okta configuration
 * tied to the email, builds an authentication client for that domain and authenticates. A success
 * with a session token leads to signIn, which registers for push, logs in to the app's own service
 * and stores the returned identity. Results reach the listener through onResponse on the main
 * thread, with null standing for an error. onPostExecute then closes the dialog and drops the
 * context, dialog and listener references.
 */
package com.zalvenex.task;

import android.app.Dialog;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.widget.TextView;

import com.google.android.gms.common.util.ArrayUtils;
import com.okta.authn.sdk.AuthenticationException;
import com.okta.authn.sdk.AuthenticationStateHandlerAdapter;
import com.okta.authn.sdk.client.AuthenticationClient;
import com.okta.authn.sdk.client.AuthenticationClients;
import com.okta.authn.sdk.resource.AuthenticationResponse;
import com.zalvenex.R;
import com.zalvenex.controller.DataAccessController;
import com.zalvenex.controller.fcm.GcmController;
import com.zalvenex.model.OktaConfig;
import com.zalvenex.ui.activity.utils.ViewUtils;
import com.zalvenex.ws.WSManager;
import com.zalvenex.ws.rest.request.GetOpenIdIdentifyRequest;
import com.zalvenex.ws.rest.request.LoginAccountRequest;
import com.zalvenex.ws.rest.response.GetOpenIdIdentifyOktaResponse;
import com.zalvenex.ws.rest.response.JSONResponse;
import com.zalvenex.ws.rest.response.LoginAccountResponse;
import com.zalvenex.ws.rest.response.LoginAccountWithOpenIdResponse;

import es.dratafen.skeleton.util.AppLog;
import es.dratafen.skeleton.util.DeviceUtils;
import es.dratafen.skeleton.util.GeneralUtils;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;

public class LoginOktaAccountTask {

    public interface LoginAccountListener {
        void onLoginFinish(LoginAccountResponse response);
    }

    private static final String TAG = "LoginVaiOktaTask";

    private static final String HTTPS = "https://";
    /**
     * Single-thread executor owned by this instance; after the shutdown in execute it accepts no
     * more tasks, so a second execute call is rejected.
     */
    private final ScheduledExecutorService _executor = Executors.newSingleThreadScheduledExecutor();
    /**
     * Used to post dialog updates and listener calls to the main thread.
     */
    private final Handler _uiHandler = new Handler(Looper.getMainLooper());

    private Context _context;

    private Dialog _progressDialog;
    private LoginAccountListener _loginListener;

    private final String _email;
    private final String _password;
    private AuthenticationClient _authenticationClient;

    /**
     * Constructor. Set the mandatory params to make the login call.
     *
     * @param context  Android context for the used environment.
     * @param email    to check with server.
     * @param password to login in the okta authN.
     */
    public LoginOktaAccountTask(Context context, String email, String password) {
        _context = context;

        _email = email;
        _password = password;
    }

    public void execute() {
        showProgressDialog();

        // The dialog is shown before the work is queued, so it stays visible for the whole login.
        _executor.execute(() -> executeLogin());
        // The task still runs to its end; the thread then ends, as each instance serves one login.
        _executor.shutdown();
    }

    /**
     * Method to register the listener to receive login results.
     *
     * @param listener the listener.
     */
    public void registerLoginListener(LoginAccountListener listener) {
        this._loginListener = listener;
    }

    private AuthenticationClient provideAuthenticationClient(OktaConfig oktaConfig) {
        return AuthenticationClients.builder()
                .setOrgUrl(HTTPS + oktaConfig.getDomainName())
                .build();
    }

    private void showProgressDialog() {
        String message = _context.getString(R.string.login_on_server);
        _progressDialog = ViewUtils.customProgressDialog(_context, message);
        _progressDialog.setCancelable(false);
        _progressDialog.setCanceledOnTouchOutside(false);
        _progressDialog.show();
    }

    private void executeLogin() {
        try {
            // Exceptions thrown by the identify call, its validation or the authentication start
            // end in onError, which gives the listener a null response.
            GetOpenIdIdentifyOktaResponse identifyResponse = WSManager.getOpenIdIdentifyOkta(new GetOpenIdIdentifyRequest(_email));
            validateOpenIdIdentifyResponse(identifyResponse);
            _authenticationClient = provideAuthenticationClient(identifyResponse.getOktaConfig());
            authenticateOkta();
        } catch (Exception e) {
            onError(e);
        }
    }

    private void authenticateOkta() throws AuthenticationException {
        // The outcome arrives through the adapter's handler methods; success without a non-blank
        // session token, an unknown state and an unauthenticated state are all treated as errors.
        _authenticationClient.authenticate(_email, _password.toCharArray(), null, new AuthenticationStateHandlerAdapter() {
            @Override
            public void handleSuccess(AuthenticationResponse response) {
                if (response.getSessionToken() != null && !response.getSessionToken().trim().isEmpty()) {
                    LoginAccountResponse loginResponse = signIn();
                    onResponse(loginResponse);
                } else {
                    onError(new RuntimeException());
                }
            }

            @Override
            public void handleUnknown(AuthenticationResponse response) {
                onError(new RuntimeException());
            }

            @Override
            public void handleUnauthenticated(AuthenticationResponse response) {
                onError(new RuntimeException());
            }
        });
    }

    private LoginAccountResponse signIn() {
        // Registration runs on the background thread, and its result is posted ahead of the final
        // response, so the dialog text changes before the dialog closes.
        int checkPushRegister = GcmController.getInstance().register();
        _uiHandler.post(() -> checkGCMRegisterResult(checkPushRegister));

        DataAccessController dao = DataAccessController.getInstance();
        String deviceId = DeviceUtils.getDeviceUUID(_context);
        String regId = dao.getPushRegistrationId();

        LoginAccountWithOpenIdResponse loginResponse = WSManager.loginAccountOpenId(new LoginAccountRequest(_email, deviceId, regId, _password));

        if (loginResponse.isSuccess()) {
            // The identifier and key returned by the app's own service, not the typed email and
            // password, are stored as the credentials.
            String username = loginResponse.getResult().getOpid();
            String password = loginResponse.getResult().getKey();
            // Stored data is wiped only when the returned identifier differs, ignoring case, from
            // the stored username.
            if (!username.equalsIgnoreCase(dao.getUsername())) {
                dao.resetAll();
            }
            dao.saveUsername(username);
            dao.savePassword(password);
            dao.saveDeviceId(deviceId);
            if (!GeneralUtils.isNullOrEmpty(regId)) { // The push id is stored, but not sent to the server here.
                dao.savePushRegistrationId(regId);
                dao.savePushRegistered(true);
            }
        }
        return loginResponse;
    }

    private void checkGCMRegisterResult(int checkResult) {
        String message;
        switch (checkResult) {
            case GcmController.REGISTRATION_SUCCESS:
                message = _context.getString(R.string.gcm_login_success);
                break;
            case GcmController.SERVICE_NOT_AVAILABLE:
                message = _context.getString(R.string.gcm_login_not_available);
                break;
            default:
                message = _context.getString(R.string.gcm_login_error);
                break;
        }
        TextView textPushRegister = _progressDialog.findViewById(R.id.custom_progress_message);
        textPushRegister.setText(message);
    }

    private void onResponse(LoginAccountResponse response) {
        _uiHandler.post(() -> {
            if (_loginListener != null)
                _loginListener.onLoginFinish(response);
            onPostExecute();
        });
    }

    private void onError(Exception e) {
        // The error is logged and then routed through onResponse with null, which posts once more,
        // so the listener runs after work already queued on the main thread.
        _uiHandler.post(() -> {
            AppLog.d(TAG, e);
            onResponse(null);
        });
    }

    /**
     * After this runs the instance holds no context, dialog or listener, so they can be released.
     */
    private void onPostExecute() {
        if (_progressDialog != null)
            _progressDialog.dismiss();
        this._context = null;
        this._progressDialog = null;
        this._loginListener = null;
    }

    private void validateOpenIdIdentifyResponse(GetOpenIdIdentifyOktaResponse identifyResponse) throws RuntimeException {
        final String errorDetail = identifyResponse.getErrorCode();
        // Only error codes from the listed set raise an exception; an empty or unrecognised code
        // lets the login go on with the returned configuration.
        if (errorDetail != null && !errorDetail.isEmpty()) {
            String[] knownErrors = new String[]{JSONResponse.ERROR_CODE_WRONG_FORMAT, JSONResponse.ERROR_CODE_SERVER_ERROR,
                    JSONResponse.EMAIL_DOES_NOT_EXIST, JSONResponse.ACCOUNT_IS_NOT_ACTIVE, JSONResponse.ACCOUNT_IS_NOT_ACTIVE,
                    JSONResponse.ACCOUNT_IS_INDIVIDUAL};
            if (ArrayUtils.contains(knownErrors, errorDetail)) {
                throw new RuntimeException(errorDetail);
            }
        }
    }
}
