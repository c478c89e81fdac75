/*
 * Runs one login through an external identity provider on a single background thread, then signs
 * the device into the app account. executeLogin chains the web calls: look up the provider config
 * for the email, get an API access token (revoking and refetching it if it has expired),
 * authenticate the user against the issuer's subdomain, log in with the returned user id, then
 * call signIn, which stores the credentials. Any exception anywhere in that chain is caught and
 * turned into a null result. Results, push-registration messages and cleanup are all posted to the
 * main thread through _uiHandler. The listener must be registered before the work finishes, and
 * execute can run only once per instance because the executor is shut down right after the first
 * submission.
 */
package com.zalvenex.task;

import android.app.Dialog;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Patterns;
import android.widget.TextView;

import com.zalvenex.R;
import com.zalvenex.controller.DataAccessController;
import com.zalvenex.controller.fcm.GcmController;
import com.zalvenex.model.OneLoginAuthenticateConfig;
import com.zalvenex.model.OneLoginConfig;
import com.zalvenex.ui.activity.utils.ViewUtils;
import com.zalvenex.ws.WSManager;
import com.zalvenex.ws.rest.request.AuthenticateOneLoginRequest;
import com.zalvenex.ws.rest.request.GetOneLoginAuthenticateConfigRequest;
import com.zalvenex.ws.rest.request.GetOpenIdIdentifyRequest;
import com.zalvenex.ws.rest.request.LoginAccountRequest;
import com.zalvenex.ws.rest.request.LoginOneLoginRequest;
import com.zalvenex.ws.rest.request.RevokeOneLoginTokenRequest;
import com.zalvenex.ws.rest.response.GetOneLoginAuthenticateConfigResponse;
import com.zalvenex.ws.rest.response.LoginAccountResponse;
import com.zalvenex.ws.rest.response.LoginAccountWithOpenIdResponse;

import es.dratafen.skeleton.util.AppLog;
import es.dratafen.skeleton.util.DeviceUtils;
import es.dratafen.skeleton.util.GeneralUtils;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.TimeZone;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class LoginOneLoginAccountTask {
    /**
     * Log tag used by onError when it records the exception that ended the login.
     */
    private static final String TAG = "LoginVaiOneLoginTask";

    private static final String SERVER_TIMEZONE_NAME = "UTC";
    /**
     * Format of the token creation timestamps sent by the server; the trailing Z is matched as a
     * literal, so the UTC zone set in the constructor is what makes the parsed milliseconds
     * correct.
     */
    private static final String SERVER_DATETIME_FORMAT = "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'";
    private static final String PROTOCOL_REGEX_PATTERN = "(?i:http|https|rtsp)://";
    private static final String SUBDOMAIN_REGEX_PATTERN = "https://([^/\\.]+)";
    private static final int SUBDOMAIN_REGEX_GROUP_INDEX = 1;

    /**
     * Single worker thread: executeLogin and getOneLoginAuthenticateConfig run only here.
     */
    private final ScheduledExecutorService _executor = Executors.newSingleThreadScheduledExecutor();

    /**
     * Not final because onPostExecute clears it once the result has been delivered.
     */
    private Context _context;
    private final String _email;
    private final String _password;
    private Dialog _progressDialog;
    private LoginAccountListener _loginListener;
    /**
     * Android's domain-name pattern; its first match in the issuer supplies the host part of
     * serverUrl.
     */
    private final Pattern _domainNameRegex = Patterns.DOMAIN_NAME;
    /**
     * SimpleDateFormat is not thread-safe, but it is only used from the executor thread.
     */
    private final SimpleDateFormat _accessTokenCreatedAtFormat;
    /**
     * Main-thread handler; every listener call and every dialog update goes through it.
     */
    private final Handler _uiHandler = new Handler(Looper.getMainLooper());

    public LoginOneLoginAccountTask(final Context aContext, final String aEmail,
                                    final String aPassword) {
        _context = aContext;
        _email = aEmail;
        _password = aPassword;
        _accessTokenCreatedAtFormat = new SimpleDateFormat(SERVER_DATETIME_FORMAT);
        _accessTokenCreatedAtFormat.setTimeZone(TimeZone.getTimeZone(SERVER_TIMEZONE_NAME));
    }

    /**
     * Must be called on the main thread because it shows a Dialog before queuing the background
     * work.
     */
    public void execute() {
        showProgressDialog();
        _executor.execute(this::executeLogin);
        // The task still runs to its end; the thread then ends, as each instance serves one login.
        _executor.shutdown();
    }

    /**
     * The listener is read on the main thread when the result is posted, so it has to be set
     * before then.
     */
    public void registerLoginListener(final LoginAccountListener aLoginListener) {
        _loginListener = aLoginListener;
    }

    /**
     * The dialog can't be cancelled, so it stays up until onPostExecute; checkGCMRegisterResult
     * later overwrites its message text.
     */
    private void showProgressDialog() {
        final String message = _context.getString(R.string.login_on_server);
        _progressDialog = ViewUtils.customProgressDialog(_context, message);
        _progressDialog.setCancelable(false);
        _progressDialog.setCanceledOnTouchOutside(false);
        _progressDialog.show();
    }


    /**
     * Each step depends on the one before, and any failure, including a missing level in a
     * response chain, throws and ends in onError.
     */
    private void executeLogin() {
        try {
            final OneLoginConfig oneLoginConfig = WSManager.getOpenIdIdentifyOneLogin(new GetOpenIdIdentifyRequest(_email))
                    .getOneLoginConfig();
            // Without a provider config there is no issuer or API credentials, so the login is
            // aborted as a failure.
            if (oneLoginConfig == null) {
                throw new RuntimeException();
            }

            final String accessToken = getOneLoginAuthenticateConfig(oneLoginConfig).getAccessToken();

            String subdomain = null;
            final Matcher subdomainMatcher = Pattern
                    .compile(SUBDOMAIN_REGEX_PATTERN)
                    .matcher(oneLoginConfig.getIssuer());
            // find() takes the first match anywhere in the issuer; if there is none, subdomain
            // stays null and the next check aborts.
            if (subdomainMatcher.find()) {
                subdomain = subdomainMatcher.group(SUBDOMAIN_REGEX_GROUP_INDEX);
            }

            if (GeneralUtils.isNullOrEmpty(subdomain)) {
                throw new RuntimeException();
            }
            final AuthenticateOneLoginRequest authenticateRequest = new AuthenticateOneLoginRequest(
                    accessToken, oneLoginConfig.getIssuer(), _email, _password, subdomain
            );
            // The user id returned by authentication is what the later login request identifies
            // the user by.
            final long identifier = WSManager.authenticateOneLogin(authenticateRequest)
                    .getOneLoginAuthenticationInfo().getData().getUser().getId();

            String domainName = null;
            String protocol = null;
            String serverUrl;
            final Matcher nameMatcher = _domainNameRegex.matcher(oneLoginConfig.getIssuer());
            final Matcher protocolMatcher = Pattern.compile(PROTOCOL_REGEX_PATTERN).matcher(oneLoginConfig.getIssuer());
            if (nameMatcher.find()) {
                domainName = nameMatcher.group();
            }
            if (protocolMatcher.find()) {
                protocol = protocolMatcher.group();
            }

            serverUrl = protocol + domainName;
            final LoginOneLoginRequest loginOneLoginRequest = new LoginOneLoginRequest(identifier, accessToken,
                    serverUrl);

            // An error status from the provider login stops the flow before the app sign-in is
            // attempted.
            if (WSManager.loginOneLoginAccount(loginOneLoginRequest).getOneLoginLoginInfo().getStatus().isError()) {
                throw new RuntimeException();
            }

            // The sign-in response is delivered even when it reports failure, so the listener must
            // check it.
            final LoginAccountResponse loginAccountResponse = signIn();

            onResponse(loginAccountResponse);
        } catch (Exception e) {
            onError(e);
        }
    }

    /**
     * Checks expiry by parsing createdAt as UTC milliseconds and adding expiresIn unchanged;
     * created at 1,000,000 ms with expiresIn "36000", the token counts as expired once the clock
     * reaches 1,036,000 ms.
     */
    private OneLoginAuthenticateConfig getOneLoginAuthenticateConfig(final OneLoginConfig aOneLoginConfig) throws ParseException {
        final GetOneLoginAuthenticateConfigRequest authenticateConfigRequest = new GetOneLoginAuthenticateConfigRequest(aOneLoginConfig.getApiClientId(), aOneLoginConfig.getApiSecret());
        GetOneLoginAuthenticateConfigResponse response = WSManager.getOneLoginAuthenticateConfig(authenticateConfigRequest);
        final long tokenCreationTime = _accessTokenCreatedAtFormat.parse(response.getOneLoginAuthenticateConfig().getCreatedAt()).getTime();
        final long tokenTtl = Long.parseLong(response.getOneLoginAuthenticateConfig().getExpiresIn());
        final boolean isAccessTokenExpired = tokenCreationTime + tokenTtl <= System.currentTimeMillis();
        if (isAccessTokenExpired) {
            final String oldAccessToken = response.getOneLoginAuthenticateConfig().getAccessToken();
            // Revocation reuses the credentials carried by the config request built above.
            final RevokeOneLoginTokenRequest revokeTokenRequest = new RevokeOneLoginTokenRequest(oldAccessToken, authenticateConfigRequest.getUserName(), authenticateConfigRequest.getPassword());
            WSManager.revokeOneLoginAuthenticateConfig(revokeTokenRequest);
            // The refetched config is returned without a second expiry check.
            response = WSManager.getOneLoginAuthenticateConfig(authenticateConfigRequest);
        }
        return response.getOneLoginAuthenticateConfig();
    }

    /**
     * GCM registration runs before the push registration id is read, and both run on the executor
     * thread.
     */
    private LoginAccountResponse signIn() {
        final int resultGCMRequest = GcmController.getInstance().register();
        // The dialog's views can only be touched on the main thread, so the result is posted
        // there.
        _uiHandler.post(() -> checkGCMRegisterResult(resultGCMRequest));

        final DataAccessController dataAccessController = DataAccessController.getInstance();
        final String deviceId = DeviceUtils.getDeviceUUID(_context);
        final String pushRegistrationId = dataAccessController.getPushRegistrationId();
        final LoginAccountRequest request = new LoginAccountRequest(_email, deviceId, pushRegistrationId, _password);
        final LoginAccountWithOpenIdResponse response = WSManager.loginAccountOpenId(request);
        if (response.isSuccess()) {
            final String username = response.getResult().getOpid();
            final String password = response.getResult().getKey();
            // A stored username that differs (ignoring case) or is absent triggers resetAll, so
            // one account's data is not kept under another.
            if (!username.equalsIgnoreCase(dataAccessController.getUsername())) {
                dataAccessController.resetAll();
            }

            dataAccessController.saveUsername(username);
            dataAccessController.savePassword(password);
            dataAccessController.saveDeviceId(deviceId);

            // The push id and its registered flag are saved only when an id exists.
            if (!GeneralUtils.isNullOrEmpty(pushRegistrationId)) {
                dataAccessController.savePushRegistrationId(pushRegistrationId);
                dataAccessController.savePushRegistered(true);
            }
        }

        return response;
    }

    /**
     * Maps the registration code to a message; any code other than the two named ones shows the
     * generic error text.
     */
    private void checkGCMRegisterResult(int gCMRegisterResult) {
        String message;
        switch (gCMRegisterResult) {

            case GcmController.REGISTRATION_SUCCESS: {
                message = _context.getString(R.string.gcm_login_success);
            }
            break;
            case GcmController.SERVICE_NOT_AVAILABLE:
                message = _context.getString(R.string.gcm_login_not_available);
                break;
            default: {
                message = _context.getString(R.string.gcm_login_error);
            }
        }

        TextView textPushRegister = _progressDialog.findViewById(R.id.custom_progress_message);
        textPushRegister.setText(message);
    }

    /**
     * Calls the listener first, then dismisses the dialog and drops references, on the main
     * thread.
     */
    private void onResponse(final LoginAccountResponse aResponse) {
        _uiHandler.post(
                () -> {
                    if (_loginListener != null)
                        _loginListener.onLoginFinish(aResponse);

                    onPostExecute();
                }
        );
    }

    /**
     * After logging, the listener receives null as the result.
     */
    private void onError(Exception e) {
        _uiHandler.post(
                () -> {
                    AppLog.d(TAG, e);
                    onResponse(null);
                }
        );
    }

    private void onPostExecute() {
        if (_progressDialog != null)
            _progressDialog.dismiss();

        // Clearing these lets the finished task keep no context, dialog or listener alive.
        _context = null;
        _progressDialog = null;
        _loginListener = null;
    }

    public interface LoginAccountListener {
        public void onLoginFinish(LoginAccountResponse result);
    }
}
