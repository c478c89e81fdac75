/*
 * Provides the login handling shared by the activities that extend this class. It starts
 * LoginAccountTask with itself as the listener. It then sends the result either to the main
 * screen, through a one-time welcome dialog when needed, or to an error message. Subclasses call
 * login and use the request codes declared here to tell permission results apart. Only one error
 * dialog is tracked at a time, in _alertDialog.
 */
package com.zalvenex.ui.activity;

import android.Manifest;
import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import com.zalvenex.OnPageApp;
import com.zalvenex.R;
import com.zalvenex.controller.DataAccessController;
import com.zalvenex.task.LoginAccountTask;
import com.zalvenex.task.SendWelcomeTask;
import com.zalvenex.ui.activity.utils.ViewUtils;
import com.zalvenex.ws.rest.response.JSONResponse;
import com.zalvenex.ws.rest.response.LoginAccountResponse;

public abstract class LoginRegisterBaseActivity extends PermissionsActivity implements LoginAccountTask.LoginAccountListener {

    /**
     * Request codes passed with the permission check, so the grant callback knows which action to
     * resume.
     */
    protected static final int REQUEST_PERMISSIONS_FOR_LOGIN = 101;
    protected static final int REQUEST_PERMISSIONS_FOR_CHANGE_PASSWORD = 102;
    protected static final int REQUEST_PERMISSIONS_FOR_REGISTER = 103;

    /**
     * The error dialog last opened by showMessageError, or null once it has been closed through
     * closeMessageError.
     */
    private Dialog _alertDialog;

    /**
     * If phone state is refused as well, nothing happens and the action is dropped until the user
     * presses the button again.
     */
    @Override
    public void onPermissionsDenied(int permissionsIdRequested, String[] permissionsDenied) {
        // Si el permiso phone-state está concedido se continúa igualmente.
        if(isGranted(Manifest.permission.READ_PHONE_STATE))
            onPermissionsSuccess(permissionsIdRequested);
    }

    @Override
    public void onLoginFinish(LoginAccountResponse loginAccountResponse) {
        checkResultLoginAccount(loginAccountResponse);
    }

    protected void login(String onPageId, String password) {
        loginJSON(onPageId, password);
    }

    private void loginJSON(String onPageId, String password) {
        final LoginAccountTask loginAccountTask = new LoginAccountTask(this, onPageId, password);
        // The listener is registered before execute, so the result reaches onLoginFinish.
        loginAccountTask.registerLoginListener(this);
        loginAccountTask.execute();
    }

    protected void checkResultLoginAccount(JSONResponse response) {
        if(response.isSuccess()){
            // The welcome dialog appears only while the stored flag says no welcome has been sent;
            // after that, a successful login goes straight to the main screen.
            if(DataAccessController.getInstance().isWelcomeSent())
                openMainActivity();
            else
                showWelcomeMessageAlert();
        } else {
            handleResultError(response);
        }
    }

    protected void handleResultError(JSONResponse response) {
        // Four known codes map to specific messages; any other code, including null, shows the
        // generic error.
        String errorCode = response.getErrorCode();
        if(JSONResponse.ERROR_CODE_WRONG_CREDENTIALS.equals(errorCode)) {
            showMessageError(getString(R.string.dialog_error_title), getString(R.string.login_wrong_credentials));
        } else if (JSONResponse.ERROR_CODE_TEMP_PASSWORD_EXPIRED.equals(errorCode)) {
            showMessageError(getString(R.string.dialog_error_title), getString(R.string.login_temp_password_expired));
        } else if(JSONResponse.ERROR_CODE_USER_SUSPENDED.equals(errorCode)) {
            showMessageError(getString(R.string.dialog_error_title), getString(R.string.login_suspended_account_json));
        } else if (JSONResponse.ERROR_CODE_ACCOUNT_IS_BLOCKED.equals(errorCode)) {
            showMessageError(getString(R.string.dialog_error_title), getString(R.string.login_account_is_blocked));
        } else {
            showMessageError(getString(R.string.dialog_error_title), getString(R.string.dialog_error_msg_undefined));
        }
    }

    private void openMainActivity() {
        Intent intent = new Intent(this, MainActivity.class);
        startActivity(intent);
        // finishAffinity closes this activity and those below it in the task, so back from the
        // main screen does not return to login.
        finishAffinity();
        // Se inician los servicios
        OnPageApp.initServices();
    }

    protected void showWelcomeMessageAlert() {
        final Dialog _customDialog = new Dialog(this);
        _customDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        // Not cancelable, so pressing Accept is the only way past the dialog and into the main
        // screen.
        _customDialog.setCancelable(false);
        _customDialog.setContentView(R.layout.custom_dialog_alert);
        TextView titulo = _customDialog.findViewById(R.id.titulo);
        titulo.setText(getString(R.string.general_success));
        TextView contenido = _customDialog.findViewById(R.id.contenido);
        contenido.setText(getString(R.string.login_welcome_message));
        Button btnAccept = _customDialog.findViewById(R.id.accept);
        btnAccept
                .setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The welcome sending task starts before the main screen opens.
                        SendWelcomeTask.getInstance().start();
                        _customDialog.dismiss();
                        openMainActivity();
                    }
                });
        _customDialog.show();
    }

    protected void showMessageError(String title, String message) {
        // Dismisses any previous error first, so a new message never stacks on an old one.
        closeMessageError();
        _alertDialog = ViewUtils.customAlertDialog(this, title, message);
        _alertDialog.show();
    }

    protected void closeMessageError() {
        // A dialog the user has already dismissed keeps its reference until the next
        // showMessageError replaces it.
        if(_alertDialog != null && _alertDialog.isShowing()){
            _alertDialog.dismiss();
            _alertDialog = null;
        }
    }

}
