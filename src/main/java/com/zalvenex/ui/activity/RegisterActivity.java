/*
 * Collects new-account details, checks them field by field and submits them to a background
 * account-creation task, then logs the user in when the server accepts. A click on register first
 * passes through the login permission check inherited from the base class; if the permission is
 * missing, registration resumes from onPermissionsSuccess once it is granted. Validation stops at
 * the first bad field and shows a popup anchored to it. Only a fully valid form is copied into
 * _tempDataUserReg, which is both the task's input and the source of the login credentials after
 * success. Network availability is checked before the task starts, and result codes from the task
 * are mapped to error dialogs.
 */
package com.zalvenex.ui.activity;

import android.os.Bundle;
import android.text.method.LinkMovementMethod;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ScrollView;
import android.widget.TextView;

import com.zalvenex.R;
import com.zalvenex.controller.DataAccessController;
import com.zalvenex.controller.ValidatorController;
import com.zalvenex.task.CreateNewAccountTask;
import com.zalvenex.task.LoginAccountTask;
import com.zalvenex.ui.activity.utils.ViewUtils;
import com.zalvenex.ws.rest.response.JSONResponse;

import es.dratafen.skeleton.util.GeneralUtils;
import es.dratafen.skeleton.util.connection.HttpConnectionUtil;

public class RegisterActivity extends LoginRegisterBaseActivity
        implements  CreateNewAccountTask.NewAccountListener,
                    LoginAccountTask.LoginAccountListener,
                    View.OnClickListener{

    private EditText _firstName, _lastName, _emailUser, _mobileNumber, _onPageId, _password, _retypePass, _agentReferral;
    private CheckBox _acceptTerms;
    private Button _registerButton, _cancelButton;


    /**
     * Fixed order: 0 first name, 1 last name, 2 email, 3 mobile number, 4 on-page id, 5 password,
     * 6 agent referral. It is filled only at the end of a successful validationSuccess, so a
     * failed validation leaves the previous contents untouched.
     */
    private String[] _tempDataUserReg = new String[7];

    private ScrollView _scrollView;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_register);

        _scrollView = findViewById(R.id.register_scrollview);
        _firstName = findViewById(R.id.register_input_firstname);
        _lastName = findViewById(R.id.register_input_lastname);
        _emailUser = findViewById(R.id.register_email);
        _mobileNumber = findViewById(R.id.register_mobile_number);
        _onPageId = findViewById(R.id.register_onpage_id);
        _password = findViewById(R.id.register_password);
        _retypePass = findViewById(R.id.register_retype_password);
        _agentReferral = findViewById(R.id.register_agent);
        _acceptTerms = findViewById(R.id.register_check_terms);

        TextView terms = findViewById(R.id.register_text_terms);
        terms.setMovementMethod(LinkMovementMethod.getInstance());

        _registerButton = findViewById(R.id.register_button);
        _cancelButton = findViewById(R.id.register_cancel_button);

        _registerButton.setOnClickListener(this);
        _cancelButton.setOnClickListener(this);
    }

    @Override
    public void onPermissionsSuccess(int requestCode){
        switch(requestCode){
            // Only the registration request code is handled; other codes are ignored here.
            case REQUEST_PERMISSIONS_FOR_REGISTER:{
                requestRegistration();
                break;
            }
        }
    }

    @Override
    public void onClick(View v) {
        if(v == _registerButton){
            // True means the permission is already held and registration can run now; false means
            // a dialog or system prompt is pending and the flow continues in onPermissionsSuccess.
            if(checkLoginPermissions(REQUEST_PERMISSIONS_FOR_REGISTER)){
                requestRegistration();
            }
        }
        else if(v == _cancelButton)
                this.finish();
    }

    /**
     * Validation runs before the connection check, so an offline user still sees field errors
     * first.
     */
    private void requestRegistration(){
        if(validationSuccess()){
            if(HttpConnectionUtil.isConnectionActive(RegisterActivity.this))
                startRegisterTaskJSON();
            else
                showMessageError(getString(R.string.dialog_error_title_no_connection),
                        getString(R.string.dialog_error_msg_no_connection));
        }
    }

    private void startRegisterTaskJSON(){
        CreateNewAccountTask task = new CreateNewAccountTask(this);
        task.registerNewAccountListener(this);
        task.execute(_tempDataUserReg);
    }

    /**
     * Returns false at the first failing check, after showing a popup on that field. Names, email,
     * mobile and agent are trimmed, while the on-page id and passwords are used exactly as typed,
     * so surrounding spaces count there.
     */
    private boolean validationSuccess() {
        String temp;
        temp = _firstName.getText().toString().trim();
        if (!isValidFirstName(temp))
            return false;

        temp = _lastName.getText().toString().trim();
        if (!isValidLastName(temp))
            return false;

        temp = _emailUser.getText().toString().trim();
        if (!isValidEmail(temp))
            return false;

        temp = _mobileNumber.getText().toString().trim();
        if(!isValidPhoneNumber(temp))
            return false;

        temp = _onPageId.getText().toString();
        if(!isValidOpid(temp))
            return false;

        temp = _password.getText().toString();
        if (!isValidPassword(temp))
            return false;

        // The retype field is compared as typed with the password field; an empty retype gets its
        // own message before the mismatch check.
        if(GeneralUtils.isNullOrEmpty(_retypePass.getText().toString())){
            ViewUtils.popupView(this, _retypePass,
                    getString(R.string.register_fill_retype_pass));
            return false;
        }else if(!_retypePass.getText().toString().equals(_password.getText().toString()))
        {
            ViewUtils.popupView(this, _retypePass,
                    getString(R.string.reset_password_no_match));
            return false;
        }

        temp = _agentReferral.getText().toString().trim();
        // Agent referral is optional: an empty value passes, and a non-empty one must satisfy the
        // free-field rule.
        if(!GeneralUtils.isNullOrEmpty(temp) && !ValidatorController.isValidFreeField(temp))
        {
            ViewUtils.popupView(this, _agentReferral,
                    getString(R.string.register_invalid_char_agent));
            return false;
        }

        if(!_acceptTerms.isChecked()){
            ViewUtils.popupView(this,_acceptTerms,getString(R.string.register_accept_term));
            // Scrolls to the checkbox's bottom edge so the popup target is on screen in the long
            // form.
            _scrollView.scrollTo(0, _acceptTerms.getBottom());
            return false;
        }
        // Values are read again from the fields rather than reused from temp, with the same
        // trimming as in the checks above.
        _tempDataUserReg[0] = _firstName.getText().toString().trim();
        _tempDataUserReg[1] = _lastName.getText().toString().trim();
        _tempDataUserReg[2] = _emailUser.getText().toString().trim();
        _tempDataUserReg[3] = _mobileNumber.getText().toString().trim();
        _tempDataUserReg[4] = _onPageId.getText().toString();
        _tempDataUserReg[5] = _password.getText().toString();
        _tempDataUserReg[6] = _agentReferral.getText().toString().trim();

        return true;
    }

    private boolean isValidEmail(String data){
        boolean result = false;
        // Code 0 means valid, and codes 1 and 6 get their own popups; any other code returns false
        // with no popup.
        switch (ValidatorController.validateEmail(data)) {
            case 0:
                result = true;
                break;
            case 1:
                ViewUtils.popupView(this, _emailUser,
                        getString(R.string.register_fill_email));
                break;
            case 6:
                ViewUtils.popupView(this, _emailUser,
                        getString(R.string.register_email_bad_format));
                break;
        }
        return result;
    }

    private boolean isValidFirstName(String data) {
        boolean result = false;
        // First and last name share this validator with the same mapping: 0 is valid, 1 shows the
        // fill-in message, 3 the too-short one and 4 the invalid-character one.
        switch (ValidatorController.validateStringRegister(data)){
            case 0:
                result = true;
                break;
            case 1:
                ViewUtils.popupView(this, _firstName,
                        getString(R.string.register_fill_first_name));
                break;
            case 3:
                ViewUtils.popupView(this, _firstName,
                        getString(R.string.register_first_name_short));
                break;
            case 4:
                ViewUtils.popupView(this, _firstName,
                        getString(R.string.register_first_name_invalid_char));
                break;
        }
        return result;
    }

    private boolean isValidLastName(String data){
        boolean result = false;
        switch (ValidatorController.validateStringRegister(data)){
            case 0:
                result = true;
                break;
            case 1:
                ViewUtils.popupView(this, _lastName,
                        getString(R.string.register_fill_last_name));
                break;
            case 3:
                ViewUtils.popupView(this, _lastName,
                        getString(R.string.register_last_name_short));
                break;
            case 4:
                ViewUtils.popupView(this, _lastName,
                        getString(R.string.register_last_name_invalid_char));
                break;
        }
        return result;
    }

    private boolean isValidPhoneNumber(String data){
        boolean result = false;
        // Only codes 0, 3 and 6 are mapped; any other code returns false without a popup.
        switch(ValidatorController.validatePhoneNumber(data)){
            case 0:
                result = true;
                break;
            case 3:
                ViewUtils.popupView(this, _mobileNumber,
                        getString(R.string.register_phone_lenght_number));
                break;
            case 6:
                ViewUtils.popupView(this, _mobileNumber,
                        getString(R.string.register_phone_dashes));
                break;
        }
        return result;
    }

    private boolean isValidOpid(String data){
        boolean result = false;
        // Codes 1 and 3 share the short-id message, and codes 2 and 4 share the character message;
        // any other code returns false without a popup.
        switch (ValidatorController.validateOnPageId(data)){
            case 0:
                result = true;
                break;
            case 1:
                ViewUtils.popupView(this, _onPageId,
                        getString(R.string.register_onpageid_short));
                break;
            case 2:
                ViewUtils.popupView(this, _onPageId,
                        getString(R.string.register_onpageid_char));
                break;
            case 3:
                ViewUtils.popupView(this, _onPageId,
                        getString(R.string.register_onpageid_short));
                break;
            case 4:
                ViewUtils.popupView(this, _onPageId,
                        getString(R.string.register_onpageid_char));
                break;
        }
        return result;
    }

    private boolean isValidPassword(String data){
        boolean result = false;
        // Mapped like the name checks: 0 is valid, 1 shows the fill-in message, 3 the too-short
        // one and 4 the illegal-character one.
        switch (ValidatorController.validatePass(data)){
            case 0:
                result = true;
                break;
            case 1:
                ViewUtils.popupView(this, _password,
                        getString(R.string.login_fill_password));
                break;
            case 3:
                ViewUtils.popupView(this, _password,
                        getString(R.string.reset_password_short));
                break;
            case 4:
                ViewUtils.popupView(this, _password,
                        getString(R.string.reset_password_illegal_char));
                break;
        }
        return result;
    }

    @Override
    public void onNewAccountRegisterFinish(String result) {
        checkResultRegister(result);
    }

    private void checkResultRegister(String result){
        // On success, DataAccessController is reset before logging in with the on-page id and
        // password from the submitted array (entries 4 and 5).
        if(JSONResponse.ERROR_CODE_NONE.equals(result)){
            DataAccessController.getInstance().resetAll();
            login(_tempDataUserReg[4], _tempDataUserReg[5]);
        }else if(JSONResponse.ERROR_CODE_EMAIL_ALREADY_IN_USE.equals(result)){
            showMessageError(getString(R.string.dialog_error_title),
                    getString(R.string.register_email_already_use));
        }else if(JSONResponse.ERROR_CODE_OPID_ALREADY_IN_USE.equals(result)){
            showMessageError(getString(R.string.dialog_error_title),
                    getString(R.string.register_opid_already_use));
        }else if(JSONResponse.ERROR_CODE_CONNECTION_ERROR.equals(result))
                showMessageError(getString(R.string.dialog_error_title_no_connection),
                        getString(R.string.dialog_error_msg_no_connection));
        else
            showMessageError(getString(R.string.dialog_error_title),
                    getString(R.string.dialog_error_msg_undefined));

    }
}
