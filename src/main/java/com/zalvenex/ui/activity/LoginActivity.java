/*
 * Drives the sign-in screen, which switches between three containers in one layout: the login
 * form, a forgotten-password form and a change-password form. Button clicks validate the input,
 * check the network and start LoginAccountTask, ResetPasswordTask or ReplacePasswordTask. Each
 * task hands its result back to this activity through a listener callback, which then shows an
 * error, moves to another container or logs in. Every click on the login form saves the typed id
 * in _tempOnPageId, and the change-password flow reuses it, so a login with a temporary password
 * has to come before a password change. A flag records when a secondary form is open, so the back
 * key returns to the login form instead of closing the activity.
 */
package com.zalvenex.ui.activity;

import android.content.Intent;
import android.os.Bundle;
import android.text.InputType;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zalvenex.R;
import com.zalvenex.controller.DataAccessController;
import com.zalvenex.controller.ValidatorController;
import com.zalvenex.task.LoginAccountTask;
import com.zalvenex.task.ReplacePasswordTask;
import com.zalvenex.task.ResetPasswordTask;
import com.zalvenex.ui.activity.utils.CustomAlertDialog;
import com.zalvenex.ui.activity.utils.ViewUtils;
import com.zalvenex.ws.rest.response.LoginAccountResponse;
import com.zalvenex.ws.rest.response.ReplacePasswordResponse;
import com.zalvenex.ws.rest.response.ResetPasswordResponse;
import com.zalvenex.ws.rest.response.JSONResponse;

import es.dratafen.skeleton.util.GeneralUtils;
import es.dratafen.skeleton.util.connection.HttpConnectionUtil;

/**
 * Activity que contiene los campo de introduccion de usuario y
 * contraseña
 */

public class LoginActivity extends LoginRegisterBaseActivity
        implements LoginAccountTask.LoginAccountListener, ResetPasswordTask.ResetPasswordListener,
        ReplacePasswordTask.ReplacePasswordListener{

    /**
     * Set as the tag of the id field in onCreate.
     */
    private static final String TAG_INPUT_ID = "inputId";

    private TextView _loginForgetPassword;

	private Button _loginButton;
    private Button _loginOktaButton;
    private Button _loginOneLoginButton;
	private Button _registerButton;

	private EditText _loginInputId;

    private EditText _loginInputPass;

    private LinearLayout _loginContGen;
	private LinearLayout _forgetContGen;
    private LinearLayout _resetContGen;

    private EditText _forgetInput;
    private EditText _resetInputPass;
    private EditText _resetInputPassAgain;

    private Button _forgetButton;
    private Button _resetButton;

    /**
     * The trimmed id from the login field, saved on every click that listenerLogin handles.
     * ReplacePasswordTask and the follow-up login read it, because the change-password form only
     * has the two password fields.
     */
    private String _tempOnPageId;
    /**
     * True while the forgotten-password or change-password form is open. showContForgetPassword
     * and showContResetPassword set it, and in this class only onBackPressed clears it.
     */
    private boolean _isOpenForgetResetPass;

	@Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);

		_loginForgetPassword = findViewById(R.id.login_forget_password);
		_loginButton = findViewById(R.id.login_button_login);
        _loginOktaButton = findViewById(R.id.login_okta_button_login);
        _loginOneLoginButton = findViewById(R.id.login_one_login_button_login);
        _loginContGen = findViewById(R.id.login_cont_login);

        _loginInputId = findViewById(R.id.login_input_opid);
        _loginInputId.setTag(TAG_INPUT_ID);
        // Turns off keyboard suggestions for the id field; the forgotten-password field gets the
        // same input type below.
        _loginInputId.setInputType(InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
        _loginInputPass = findViewById(R.id.login_input_password);

		_registerButton = findViewById(R.id.login_register_button);

        _resetContGen = findViewById(R.id.login_cont_reset_password);
        _resetButton = findViewById(R.id.reset_button_login);
        _resetInputPass = findViewById(R.id.reset_input_pass);
        _resetInputPassAgain = findViewById(R.id.reset_input_pass_again);

        _forgetContGen = findViewById(R.id.login_cont_forget_password);
        _forgetButton = findViewById(R.id.forget_button_login);
        _forgetInput = findViewById(R.id.forget_input_password);
        _forgetInput.setInputType(InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);

        // The four login-form controls share one listener, which decides what to do from the
        // clicked view.
        _loginForgetPassword.setOnClickListener(listenerLogin);
		_loginButton.setOnClickListener(listenerLogin);
        _loginOktaButton.setOnClickListener(listenerLogin);
        _loginOneLoginButton.setOnClickListener(listenerLogin);
		_registerButton.setOnClickListener(listenerRegister);
        _forgetButton.setOnClickListener(listenerForget);
        _resetButton.setOnClickListener(listenerReset);
	}

	private View.OnClickListener listenerLogin = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
            // Saved before the branch, so _tempOnPageId always holds the latest typed id,
            // whichever control was pressed, including the forgotten-password link.
            _tempOnPageId = _loginInputId.getText().toString().trim();

			if(v == _loginForgetPassword) {
                hideContLogin();
                showContForgetPassword();
			} else if (v == _loginButton) {
                // The login request code lets onPermissionsSuccess resume requestLogin when
                // permissions are granted through the callback.
                if(checkLoginPermissions(REQUEST_PERMISSIONS_FOR_LOGIN))
                    requestLogin();
			} else if (v == _loginOktaButton){
                openOktaLoginActivity();
            } else if (v == _loginOneLoginButton) {
                openOneLoginLoginActivity();
            }

		}
	};

    private View.OnClickListener listenerForget = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            String onPageIdOrEmail = _forgetInput.getText().toString();

            // Accepts either an id or an email. Invalid input shows a popup on the field and
            // nothing is sent.
            final boolean isValidOnPageIdOrEmail = ValidatorController.isValidOpidOrEmail(onPageIdOrEmail);
            if(isValidOnPageIdOrEmail) {
                // Comprobar conexión.
                if (HttpConnectionUtil.isConnectionActive(LoginActivity.this))
                    requestForgetPassword(onPageIdOrEmail);
                else
                    showMessageError(getString(R.string.dialog_error_title), getString(R.string.dialog_error_msg_no_connection));
            } else {
                ViewUtils.popupView(LoginActivity.this, _forgetInput, getString(R.string.forget_password_opid_or_email_invalid));
            }
        }
    };

    private View.OnClickListener listenerReset = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            // Uses the change-password request code, so onPermissionsSuccess resumes
            // requestChangePassword rather than the login.
            if(checkLoginPermissions(REQUEST_PERMISSIONS_FOR_CHANGE_PASSWORD))
                requestChangePassword();
        }
    };

	private View.OnClickListener listenerRegister = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
            openRegisterActivity();
		}

	};

    @Override
    public void onPermissionsSuccess(int permissionsIdRequested) {
        // Any code other than the login one, including the register code 103, goes to the password
        // change.
        if(permissionsIdRequested == REQUEST_PERMISSIONS_FOR_LOGIN)
            requestLogin();
        else
            requestChangePassword();
    }

    private void requestLogin() {
        String onPageId = _loginInputId.getText().toString().trim();
        String password = _loginInputPass.getText().toString().trim();
        // The id is checked first, so an empty password is reported only once the id passes. The
        // connection is checked and the login task started only when both checks pass.
        if (isValidOpid(onPageId, _loginInputId) && isValidPassword()) {
            // Realiza login.
            if (HttpConnectionUtil.isConnectionActive(this))
                login(onPageId, password);
            else
                showMessageError(getString(R.string.dialog_error_title), getString(R.string.dialog_error_msg_no_connection));
        }
    }

    private void requestForgetPassword(String onPageIdOrEmail) {
        // The activity passes itself as the listener, so the result arrives in
        // onResetPasswordFinish.
        new ResetPasswordTask(LoginActivity.this, onPageIdOrEmail, LoginActivity.this).execute();
    }

    private void requestChangePassword() {
        String newPass = _resetInputPass.getText().toString();
        String newPassVerify = _resetInputPassAgain.getText().toString();
        // Both fields must match and pass the password rules before the connection is checked. Any
        // popup is anchored to the first password field.
        if(isValidResetPass(newPass, newPassVerify, _resetInputPass)) {
            if(HttpConnectionUtil.isConnectionActive(this))
                new ReplacePasswordTask(this, _tempOnPageId, newPass, this).execute();
            else
                showMessageError(getString(R.string.dialog_error_title), getString(R.string.dialog_error_msg_no_connection));
        }
    }

    private void loginAfterChangePassword() {
        // Read here, before onChangePasswordFinish hides the reset form. The new password becomes
        // the login credential, paired with _tempOnPageId.
        String password = _resetInputPass.getText().toString();

        // Borra la contraseña guardada y vuelve a hacer login con la nueva
        DataAccessController.getInstance().savePassword("");
        // The result comes back through onLoginFinish, so a successful change leads into the
        // normal welcome or main-screen path.
        login(_tempOnPageId, password);
    }

	private boolean isValidPassword() {
		boolean isValid = false;
		// Only emptiness is checked here; the password rules are applied only in the
		// change-password form.
		if (GeneralUtils.isNullOrEmpty(_loginInputPass.getText().toString())) {
			ViewUtils.popupView(this, _loginInputPass, getString(R.string.login_fill_password));
		} else {
			isValid = true;
		}
		return isValid;
	}

	private boolean isValidOpid(String onPageId, View tagView) {
		// Any result code outside 1 to 4 counts as valid, because validOpid starts true and only
		// those four cases set it to false.
		int validateOnPageId = ValidatorController.validateOnPageId(onPageId);
		boolean validOpid = true;
		// 1: vacío, 2: no válido, 3: corto, 4: no reconocido
		switch (validateOnPageId) {
		case 3:
			ViewUtils.popupView(this, tagView, getString(R.string.login_opid_short));
			validOpid = false;
			break;
		case 1:
			ViewUtils.popupView(this, tagView, getString(R.string.login_fill_onpageid));
			validOpid = false;
			break;
		case 2:
			ViewUtils.popupView(this, tagView, getString(R.string.login_opid_not_valid));
			validOpid = false;
			break;
        case 4:
            ViewUtils.popupView(this, tagView, getString(R.string.login_opid_not_recognized));
            validOpid = false;
            break;
		}
		return validOpid;
	}

    private boolean isValidResetPass(String newPass, String newPassVerify, View tagView) {
        // Starts false, so a matching password whose code is not 0, 1, 3 or 4 is rejected without
        // a popup.
        boolean validResetPass = false;
        // Equality is checked first. For example, "abc" and "abd" show the no-match popup without
        // consulting the password rules.
        if (newPass.equals(newPassVerify)) {
            int validatePass = ValidatorController.validatePass(newPass);
            // 0: correcta, 1: vacía, 3: corta, 4: carácter no permitido
            switch(validatePass) {
                case 0:
                    validResetPass = true;
                    break;
                case 1:
                    ViewUtils.popupView(this, tagView, getString(R.string.login_fill_password));
                    break;
                case 3:
                    ViewUtils.popupView(this, tagView, getString(R.string.reset_password_short));
                    break;
                case 4:
                    ViewUtils.popupView(this, tagView, getString(R.string.reset_password_illegal_char));
                    break;
            }
        } else {
            ViewUtils.popupView(this, tagView, getString(R.string.reset_password_no_match));
        }
        return validResetPass;
    }

	/**
	 * This and the two methods below start their activity without finishing this one, so the back
	 * key returns here.
	 */
	private void openRegisterActivity() {
        Intent intent = new Intent(this, RegisterActivity.class);
		startActivity(intent);
	}

    private void openOktaLoginActivity() {
        Intent intent = new Intent(this, OktaLoginActivity.class);
        startActivity(intent);
    }

    private void openOneLoginLoginActivity() {
        Intent intent = new Intent(this, OneLoginLoginActivity.class);
        startActivity(intent);
    }

    private void hideContLogin() {
        // Animación para ocultar el contenedor de Login
        Animation anim = AnimationUtils.loadAnimation(this, R.anim.fade_out);
        _loginContGen.setAnimation(anim);

        // Ocultar el contenedor de Login
        _loginContGen.setVisibility(View.GONE);
    }

    private void showContLogin() {
        // Animación para mostrar el contenedor de Login
        Animation anim = AnimationUtils.loadAnimation(this, R.anim.fade_in);
        _loginContGen.setAnimation(anim);

        // Mostrar el contenedor de Login
        _loginContGen.setVisibility(View.VISIBLE);
    }

    private void hideContForgetPassword() {
        // Animación para ocultar el contenedor de contraseña olvidada
        Animation anim = AnimationUtils.loadAnimation(this, R.anim.to_right);
        _forgetContGen.setAnimation(anim);

        // Ocultar el contenedor de contraseña olvidada
        _forgetContGen.setVisibility(View.GONE);
    }

    private void showContForgetPassword() {
        // Animación para mostrar el contenedor de contraseña olvidada
        Animation anim = AnimationUtils.loadAnimation(this, R.anim.to_left);
        _forgetContGen.setAnimation(anim);

        // Mostrar el contenedor de contraseña olvidada
        _forgetContGen.setVisibility(View.VISIBLE);
        // Clears any earlier entry each time the form is opened.
        _forgetInput.setText("");

        _isOpenForgetResetPass = true;
    }

    /**
     * Hidden without an animation, unlike the other containers, so it disappears at once after a
     * successful change or on back.
     */
    private void hideContResetPassword() {
        // Ocultar el contenedor de cambio de contraseña
        _resetContGen.setVisibility(View.GONE);
    }

    private void showContResetPassword() {
        // Animación para mostrar el contenedor de cambio de contraseña
        Animation anim = AnimationUtils.loadAnimation(this, R.anim.to_left);
        _resetContGen.setAnimation(anim);

        // Mostrar el contenedor de cambio de contraseña
        _resetContGen.setVisibility(View.VISIBLE);

        _isOpenForgetResetPass = true;
    }

    @Override
    public void onLoginFinish(LoginAccountResponse response) {
        // A login with a temporary password is not treated as an error. The user confirms a dialog
        // and is moved to the change-password form, and _tempOnPageId is kept for the follow-up
        // request. All other results go to the base-class handling.
        if(JSONResponse.ERROR_CODE_PASSWORD_TEMPORARY.equals(response.getErrorCode())) {
            Runnable callback = new Runnable() {
                @Override
                public void run() {
                    hideContLogin();
                    showContResetPassword();
                }
            };
            CustomAlertDialog alert = new CustomAlertDialog(this, getString(R.string.general_success), getString(R.string.login_change_password_required));
            alert.setOnClickAccept(callback);
            alert.show();
        } else {
            super.onLoginFinish(response);
        }
    }

    @Override
    public void onResetPasswordFinish(ResetPasswordResponse response) {
        // On success the dialog shows the email address taken from the response. Accepting it
        // slides back to the login form.
        if(response.isSuccess()) {
            // Muestra el diálogo para indicar que se ha enviado el correo
            Runnable callback = new Runnable() {
                @Override
                public void run() {
                    hideContForgetPassword();
                    showContLogin();
                }
            };
            CustomAlertDialog alert = new CustomAlertDialog(this, getString(R.string.general_success), getString(R.string.login_temporary_password_has_been_sent, response.getEmailAddress()));
            alert.setOnClickAccept(callback);
            alert.show();
        } else {
            handleResultError(response);
        }
    }

    @Override
    public void onChangePasswordFinish(ReplacePasswordResponse response) {
        // The new login starts before the reset form is hidden. Failures use the shared base-class
        // error messages.
        if(response.isSuccess()) {
            loginAfterChangePassword();
            hideContResetPassword();
        } else {
            handleResultError(response);
        }
    }

    @Override
    public void onBackPressed() {
        // Hides both secondary containers without tracking which one is open, then restores the
        // login form. When neither form is open, back closes the activity.
        if(_isOpenForgetResetPass) {
            hideContResetPassword();
            hideContForgetPassword();
            showContLogin();
            _isOpenForgetResetPass = false;
        }
        else
            finish();
    }
}
