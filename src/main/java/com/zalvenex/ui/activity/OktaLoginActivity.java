/*
 * Logs in with an email and password through LoginOktaAccountTask. Pressing login first checks
 * permissions via the base class, then validates the email and the password, checks connectivity
 * and starts the task. When permissions are granted later, onPermissionsSuccess resumes the same
 * request through the shared request code. A null task result is shown as a connection error, any
 * other result is passed to onLoginFinish in the base class.
 */
package com.zalvenex.ui.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.zalvenex.R;
import com.zalvenex.controller.ValidatorController;
import com.zalvenex.task.LoginOktaAccountTask;
import com.zalvenex.ui.activity.utils.ViewUtils;

import es.dratafen.skeleton.util.GeneralUtils;
import es.dratafen.skeleton.util.connection.HttpConnectionUtil;

public class OktaLoginActivity extends LoginRegisterBaseActivity {

    /**
     * Identifies this screen's permission request so onPermissionsSuccess only resumes login for
     * it.
     */
    private static final int REQUEST_CODE_LOGIN = 101;

    private EditText _emailEditText;
    private EditText _passwordEditText;
    private Button _loginButton;
    private View _backButton;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_okta_login);

        _emailEditText = findViewById(R.id.email_edit_text);
        _passwordEditText = findViewById(R.id.password_edit_text);
        _loginButton = findViewById(R.id.login_button);
        _backButton = findViewById(R.id.back_arrow_image_view);

        _loginButton.setOnClickListener(_onLoginButtonClickListener);
        _backButton.setOnClickListener(_onBackButtonClickListener);
    }

    /**
     * Listeners are detached and view fields cleared before the base teardown.
     */
    @Override
    protected void onDestroy() {
        _loginButton.setOnClickListener(null);
        _backButton.setOnClickListener(null);

        _emailEditText = null;
        _passwordEditText = null;
        _backButton = null;
        _loginButton = null;
        super.onDestroy();
    }

    private final View.OnClickListener _onLoginButtonClickListener = (v) -> {
        // When permissions are already granted the login starts now; otherwise it starts from
        // onPermissionsSuccess.
        boolean hasPermissions = checkLoginPermissions(REQUEST_CODE_LOGIN);
        if (hasPermissions) {
            requestOktaLogin();
        }
    };

    private final View.OnClickListener _onBackButtonClickListener = (v) -> onBackPressed();


    private void requestOktaLogin() {
        // The && stops at a bad email, so only one popup is shown. With no connection nothing is
        // sent and no message is shown here.
        boolean isValid = isValidEmail() && isValidPassword();
        if (isValid && HttpConnectionUtil.isConnectionActive(this)) {
            String email = _emailEditText.getText().toString().trim();
            // The password is trimmed before sending, the same as the email.
            String password = _passwordEditText.getText().toString().trim();
            LoginOktaAccountTask task = new LoginOktaAccountTask(this, email, password);
            task.registerLoginListener((result) -> {
                if (result == null) {
                    showMessageError(getString(R.string.dialog_error_title),
                            getString(R.string.dialog_error_msg_no_connection));
                } else {
                    OktaLoginActivity.this.onLoginFinish(result);

                }
            });
            task.execute();
        }
    }

    @Override
    public void onPermissionsSuccess(int requestCode) {
        if (requestCode == REQUEST_CODE_LOGIN) {
            requestOktaLogin();
        }
    }

    /**
     * Codes other than 0, 6 and 1 count as invalid but show no popup.
     */
    private boolean isValidEmail() {
        int resultValidation = ValidatorController.validateEmail(_emailEditText.getText().toString().trim());
        String message = null;
        boolean isValid = false;

        // 0: valid address, 6: malformed address, 1: empty email
        switch (resultValidation) {
            case 0:
                isValid = true;
                break;
            case 6:
                message = getString(R.string.register_email_bad_format);
                break;
            case 1:
                message = getString(R.string.register_fill_email);
                break;
        }

        if (message != null) {
            ViewUtils.popupView(this, _emailEditText, message);
        }

        return isValid;
    }

    /**
     * Shows a popup and returns false when the password field is empty.
     */
    private boolean isValidPassword() {
        boolean isValid = true;
        if (GeneralUtils.isNullOrEmpty(_passwordEditText.getText().toString())) {
            ViewUtils.popupView(this, _passwordEditText, getString(R.string.login_fill_password));
            isValid = false;
        }
        return isValid;
    }
}
