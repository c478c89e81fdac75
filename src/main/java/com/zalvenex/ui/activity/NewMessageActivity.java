/*
 * Composes and sends a message: recipients are picked as tokens (typed or chosen in the contact
 * screen), then a subject, body, reply options, priority and photo attachments are added. onCreate
 * wires the views, reads the launching intent (a contact selection, a message to forward, or a
 * new-chat flag) and registers a receiver that appends attachments broadcast by
 * AttachmentActivity. The send menu item runs validateFields, which both checks the inputs and
 * builds _onPageMessage, and only then sendMessage hands that message to SendMessageTask, whose
 * callback onMessageSent closes the screen or shows an error. _listAttachment is shared by the
 * receiver, the forward path, the attachment views and the back-navigation cleanup, and its
 * indexes must stay in step with the positions shown by showAttachment.
 */
package com.zalvenex.ui.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.text.InputFilter;
import android.text.Spanned;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.Toast;

import com.zalvenex.OnPageApp;
import com.zalvenex.R;
import com.zalvenex.controller.DataAccessController;
import com.zalvenex.controller.ValidatorController;
import com.zalvenex.model.Attachment;
import com.zalvenex.model.OnPageContact;
import com.zalvenex.model.OnPageMessage;
import com.zalvenex.model.OnPageSubject;
import com.zalvenex.task.SendMessageTask;
import com.zalvenex.ui.activity.utils.AttachmentHelper;
import com.zalvenex.ui.activity.utils.CustomAlertDialog;
import com.zalvenex.ui.activity.utils.CustomTokenAutoComplete;
import com.zalvenex.ui.activity.utils.ViewUtils;
import com.zalvenex.ui.adapter.ContactsListAdapter;
import com.zalvenex.ui.adapter.MessageTypeAdapter;
import com.zalvenex.ui.fragment.AttachmentView;
import com.zalvenex.ws.rest.response.SendMessageResponse;
import com.zalvenex.ws.rest.response.JSONResponse;
import com.zalvenex.ui.fragment.ContactFragments;

import es.dratafen.skeleton.util.GeneralUtils;
import es.dratafen.skeleton.util.StringUtils;
import es.dratafen.skeleton.util.connection.HttpConnectionUtil;

import java.util.ArrayList;
import java.util.List;

public class NewMessageActivity extends BaseActivity implements SendMessageTask.SendMessageListener {
    /**
     * Intent extra keys; getDataFromIntent checks them in a fixed order and only acts on the first
     * one present.
     */
    public static final String KEY_NEW_FORWARD_MESSAGE = "key_forward_message";
    public static final String KEY_REPLY_ALL_MESSAGE = "key_reply_all_message";
    public static final String KEY_NEW_CHAT_MESSAGE = "key_new_chat_message";
    /**
     * Carriage returns and line feeds are stripped from subject, reply options and the body copy
     * used for validation, so the single-line patterns in validateFields see one line.
     */
    private static final String REPLACE_BAD_CHAR_BODY = "\r";
    private static final String REPLACE_LINE_BREAKS_BODY = "\n";

    private CustomTokenAutoComplete _onPageId;
    private EditText _subject;
    private EditText _body;
    private EditText _replyOptions;
    private Spinner _spPriorityType;
    private ImageView _buttonShowContact;
    private LinearLayout _attachmentContainer;
    /**
     * Built by validateFields on a successful check and read by sendMessage and onMessageSent, so
     * it is only valid after validation has passed.
     */
    private OnPageMessage _onPageMessage;
    /**
     * Set only when the screen was opened to forward a message; its subject, body and stored
     * attachments prefill the form.
     */
    private OnPageMessage _onPageMessageForward;
    /**
     * Attachments for the outgoing message, in display order; showAttachment gives each view its
     * index in this list, which the remove action uses.
     */
    private List<Attachment> _listAttachment = new ArrayList<Attachment>();
    private DataAccessController _dac;
    private List<OnPageContact> _listContactsSelected;
    
    /**
     * When true, a successful send returns an OnPageSubject to the caller with RESULT_OK.
     */
    private boolean m_IsNewChat = false;// whether a new chat subject will be needed as result
    
    /**
     * Receives each new attachment broadcast by AttachmentActivity, appends it and redraws the
     * whole attachment row.
     */
    private BroadcastReceiver newAttachmentReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent != null) {
                Attachment attachment = intent.getParcelableExtra(AttachmentActivity.KEY_NEW_ATTACHMENT);
                _listAttachment.add(attachment);
                showAttachment();
            }

        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_new_message);
        configActionBar();

        _onPageId = findViewById(R.id.new_message_to);

        //add filter that rejects single typed characters not allowed in an OPID list
        InputFilter opidFilter = new InputFilter() {
            @Override
            public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
                // Each single typed character is tested against the full recipient-list pattern,
                // so a letter, digit, space or one of : , ! . - = passes, while a lone "(", ")",
                // ";" or "@" does not because the pattern must start with a permitted character.
                // Multi-character input such as a paste is not checked here.
                String pattern = "[a-zA-Z0-9:,!.\\-= ]+(\\([a-zA-Z0-9:,!.\\-=]+\\))?(;[a-zA-Z0-9:,!.\\-= ]+(\\([a-zA-Z0-9:,!.\\-=]+\\))?)*;?";
                if (source.length() == 1 && !String.valueOf(source.charAt(0)).matches(pattern)) {
                    // Returning an empty string drops the typed character; returning null keeps
                    // the input unchanged.
                    return "";
                }
                return null;
            }
        };

        InputFilter[] filters, allFilters;

        // The existing filters are copied into a longer array before the new one is appended, so
        // filters already set on the view (such as a length limit) keep working.
        filters = _onPageId.getFilters();
        allFilters = new InputFilter[(filters.length + 1)];
        System.arraycopy(filters, 0, allFilters, 0, filters.length);
        allFilters[filters.length] = opidFilter;
        _onPageId.setFilters(allFilters);

        _subject = findViewById(R.id.new_message_subject);
        _body = findViewById(R.id.new_message_body);
        _replyOptions = findViewById(R.id.new_message_reply_options);
        _spPriorityType = findViewById(R.id.new_message_spinner);
        _buttonShowContact = findViewById(R.id.message_button_more);
        _buttonShowContact.setOnClickListener(listenerButtonShowContact);
        _attachmentContainer = findViewById(R.id.item_attach_content);
        createMessagePrioritySpinner();
        // The intent may prefill recipients or a forwarded message, so it is read after all views
        // exist.
        if (getIntent() != null) {
            getDataFromIntent(getIntent());
        }
        _onPageId.setOnFocusChangeListener(listenerInputOnPageId);

        //add filter for NewAttachmentReceiver
        IntentFilter intf = new IntentFilter();
        intf.addAction(AttachmentActivity.INTENTFILTER_NEW_ATTACHMENT);
        // Android 13 and later require an export flag; RECEIVER_NOT_EXPORTED limits delivery to
        // broadcasts from this app.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            this.registerReceiver(newAttachmentReceiver, intf, Context.RECEIVER_NOT_EXPORTED);
        } else {
            this.registerReceiver(newAttachmentReceiver, intf);
        }
    }

    /**
     * Also called from onNewIntent when this running instance receives a new intent. A contact
     * list takes precedence over a forward, which takes precedence over the new-chat key. Without
     * extras the new-chat flag is read as an int defaulting to 0, so it ends up false.
     */
    private void getDataFromIntent(Intent data) {
        Bundle bundle = data.getExtras();
        if (bundle != null) {
            if (bundle.containsKey(ContactFragments.KEY_LIST_CONTACTS_SELECTED)) {
                _listContactsSelected = bundle.getParcelableArrayList(ContactFragments.KEY_LIST_CONTACTS_SELECTED);
                showContactsOnInput();
            } else if (bundle.containsKey(KEY_NEW_FORWARD_MESSAGE)) {
                _onPageMessageForward = bundle.getParcelable(KEY_NEW_FORWARD_MESSAGE);
                if (_onPageMessageForward != null) {
                    showDataForwardMessage();
                }
                // The forward's attachments are copied only when it has at least one.
                if (_onPageMessageForward != null && _onPageMessageForward.getAttachments().size() > 0) {
                    createListAttachFor();
                }
            } else if (bundle.containsKey(KEY_NEW_CHAT_MESSAGE)) {
                m_IsNewChat = true;
            } else if (bundle.containsKey(KEY_REPLY_ALL_MESSAGE)) {
            }
        } else {
            m_IsNewChat = data.getIntExtra(NewMessageActivity.KEY_NEW_CHAT_MESSAGE, 0) != 0;
        }
    }

    /**
     * Prefills subject and body for a forward: the subject gets the localized forward prefix, and
     * the body is formatted by StringUtils from the current username and the original message. The
     * recipient field is left empty.
     */
    private void showDataForwardMessage() {
        String to;
        String subject;
        String body;

        to = DataAccessController.getInstance().getUsername();
        subject = getString(R.string.new_message_subject_forward) + _onPageMessageForward.getSubject();
        body = StringUtils.getFormattedBody(this, to, _onPageMessageForward);

        _subject.setText(subject);
        _body.setText(body);
    }

    /**
     * Looks up each forwarded attachment by id in local storage and keeps only those whose stored
     * path is not empty, then redraws the attachment row.
     */
    private void createListAttachFor() {
        String path;
        DataAccessController dac = DataAccessController.getInstance();
        for (Attachment attachment : _onPageMessageForward.getAttachments()) {
            path = dac.getAttachmetById(attachment.getId()).getPath();
            if (!"".equals(path)) {
                _listAttachment.add(attachment);
            }
        }
        showAttachment();
    }

    private View.OnClickListener listenerButtonShowContact = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            // The current tokens are passed to the contact screen so it opens with them already
            // selected.
            ArrayList arrayList = (ArrayList) _onPageId.getObjects();
            Intent intent = new Intent(NewMessageActivity.this, ContactActivity.class);
            intent.putParcelableArrayListExtra(ContactFragments.KEY_LIST_CONTACTS_SELECTED, arrayList);
            startActivity(intent);
        }
    };

    /**
     * Makes the recipient tokens match _listContactsSelected: an empty selection clears every
     * token; otherwise tokens missing from the selection are removed and selected contacts not yet
     * shown are added, so a contact in both lists stays once. Example: tokens {A,B} and selection
     * {B,C} become {B,C}.
     */
    private void showContactsOnInput() {
        if (_listContactsSelected.size() < 1) {
            _onPageId.removeAllObjects();
        } else {
            List<Object> listCurrentContacts = _onPageId.getObjects();

            //remove contacts that are not listed, it's actual list
            for (Object obj : listCurrentContacts) {
                if (!_listContactsSelected.contains(obj)) {
                    _onPageId.removeObject(obj);
                }
            }

            //add selected contacts actually non listed
            for (int i = 0; i < _listContactsSelected.size(); i++) {
                if (!listCurrentContacts.contains(_listContactsSelected.get(i))) {
                    _onPageId.addObject(_listContactsSelected.get(i));
                }
            }
        }
    }

    /**
     * Returns false on the first failed check after showing a popup on the offending field. On
     * success it also builds _onPageMessage and fetches _dac, which onOptionsItemSelected then
     * uses.
     */
    private boolean validateFields() {
        StringBuilder builder = new StringBuilder();
        List<Object> list = _onPageId.getObjects();
        OnPageContact contact;
        for (int i = 0; i < list.size(); i++) {
            contact = (OnPageContact) list.get(i);
            // Each token contributes its OPID, or its display name when it has none, followed by a
            // comma; for example OPIDs "a1" and "b2" give "a1,b2,".
            builder.append(contact.getOPID() != null ? contact.getOPID() : contact.getDisplayName());
            builder.append(",");
        }
        String onPage = builder.toString();
        String subject = _subject.getText().toString().trim();
        subject = subject.replaceAll(REPLACE_LINE_BREAKS_BODY, "").replaceAll(REPLACE_BAD_CHAR_BODY, "");
        String body = _body.getText().toString().trim();
        String bodyForValidation = ValidatorController.cleanBodyForValidation(body.replaceAll(REPLACE_LINE_BREAKS_BODY, "").replaceAll(REPLACE_BAD_CHAR_BODY, ""));
        String replyOptions = _replyOptions.getText().toString().trim();
        replyOptions = replyOptions.replaceAll(REPLACE_LINE_BREAKS_BODY, "").replaceAll(REPLACE_BAD_CHAR_BODY, "");

        if (GeneralUtils.isNullOrEmpty(onPage)) {
            ViewUtils.popupView(this, _onPageId, getString(R.string.new_message_input_required));
            return false;
        } else if (!onPage.matches("[a-zA-Z0-9:,!.\\-= ]+(\\([a-zA-Z0-9:,!.\\-=]+\\))?(;[a-zA-Z0-9:,!.\\-= ]+(\\([a-zA-Z0-9:,!.\\-=]+\\))?)*;?")) {
            ViewUtils.popupView(this, _onPageId, getString(R.string.new_message_opid_invalid_characters));
            return false;
        } else if (GeneralUtils.isNullOrEmpty(subject)) {
            ViewUtils.popupView(this, _subject, getString(R.string.new_message_input_required));
            return false;
        } else if (!subject.matches(".*")) {
            ViewUtils.popupView(this, _subject, getString(R.string.new_message_subject_invalid_characters));
            return false;
        } else if (!bodyForValidation.matches(".*")) {
            ViewUtils.popupView(this, _body, getString(R.string.new_message_body_invalid_characters));
            return false;
        } else if (!replyOptions.matches(".*")) {
            ViewUtils.popupView(this, _replyOptions, getString(R.string.new_message_reply_invalid_characters));
            return false;
        }

        // Reply options are split on semicolons into possible answers, and the recipient string on
        // commas before ValidatorController filters the OPIDs.
        List<String> listPossibleAnswers = StringUtils.toList(replyOptions, ";");
        List<String> listRecipients = ValidatorController.getListValidOpids(StringUtils.toList(onPage, ","));

        //look for duplicate contacts and show them
        String duplicateContacts = ValidatorController.existDuplicateContacts(listRecipients);
        // A non-empty result names the repeated recipients and is shown in the popup.
        if (!"".equals(duplicateContacts)) {
            ViewUtils.popupView(this, _onPageId, getString(R.string.new_message_opid_repeated, duplicateContacts));
            return false;
        }

        _dac = DataAccessController.getInstance();
        _onPageMessage = new OnPageMessage();
        _onPageMessage.setRecipients(listRecipients);
        _onPageMessage.setSubject(subject);
        // The body is stored with its line breaks kept; only the copy used for validation had them
        // stripped.
        _onPageMessage.setBody(ValidatorController.cleanBodyForValidation(body));
        _onPageMessage.setPossibleAnswers(listPossibleAnswers);
        _onPageMessage.setCreatedOn(System.currentTimeMillis());
        // The spinner's displayed text is compared with the two priority labels: high maps to
        // "PAGE", low to "MESSAGE".
        String msgType = (String) _spPriorityType.getSelectedItem();
        if (msgType.equals(getResources().getString(R.string.new_message_option_high_priority))) {
            _onPageMessage.setMessageType("PAGE");
        } else if (msgType.equals(getResources().getString(R.string.new_message_option_low_priority))) {
            _onPageMessage.setMessageType("MESSAGE");
        }

        // Attachments are set only when at least one exists, so a message without attachments
        // keeps the default of OnPageMessage.
        if (_listAttachment.size() > 0) {
            _onPageMessage.setAttachments(_listAttachment);
        }

        return true;
    }

    /**
     * Must follow a successful validateFields, because the task sends _onPageMessage.
     */
    private void sendMessage() {
        if (HttpConnectionUtil.isConnectionActive(this)) {
            new SendMessageTask(this, _onPageMessage, this).execute();
        } else {
            showAlertDialog(R.string.dialog_error_title_no_connection, R.string.dialog_error_msg_no_connection);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.new_message, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        switch (item.getItemId()) {
            case (R.id.new_message_take_photo): {
                Intent intent = new Intent(NewMessageActivity.this, AttachmentActivity.class);
                startActivity(intent);
                return true;
            }

            // validateFields runs first so that _dac is assigned before isUserLoggedIn is called;
            // if validation fails the && skips the login check.
            case (R.id.new_message_send): {
                if (validateFields() && _dac.isUserLoggedIn()) {
                    sendMessage();
                }
                return true;
            }

            // The toolbar's up arrow follows the same unsaved-data check as the back button.
            case android.R.id.home:
                checkContentOnInput();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public void onMessageSent(SendMessageResponse sendMessageResponse) {
        // A null response produces neither an error nor a close.
        if (sendMessageResponse != null) {
            if (sendMessageResponse.isSuccess()) {
                if (m_IsNewChat) {
                    OnPageSubject subject = new OnPageSubject(_onPageMessage);
                    Intent intent = new Intent();
                    intent.putExtra(OnPageSubject.NEW_SUBJECT, subject);
                    setResult(RESULT_OK, intent);
                }
                finish();
            } else {
                showAlertError(sendMessageResponse);
            }
        }
    }

    /**
     * Maps the response error code to feedback: connection errors and unknown codes get a dialog,
     * wrong credentials get a long toast through the application context, and a missing-recipient
     * error lists the rejected recipients separated by spaces.
     */
    protected void showAlertError(SendMessageResponse result) {
        String errorCode = result.getErrorCode();
        if (JSONResponse.ERROR_CODE_CONNECTION_ERROR.equals(errorCode)) {
            showAlertDialog(R.string.dialog_error_title_no_connection, R.string.dialog_error_msg_no_connection);
        } else if (JSONResponse.ERROR_CODE_WRONG_CREDENTIALS.equals(errorCode)) {
            Toast.makeText(OnPageApp.getAppContext(), getString(R.string.dialog_error_wrong_credentials), Toast.LENGTH_LONG).show();
        } else if (JSONResponse.ERROR_CODE_NON_EXISTING_RECIPIENT.equals(errorCode)) {
            String errorMsg = StringUtils.toString(result.getRecipients(), " ");
            showAlertDialog(getString(R.string.dialog_error_title), getString(R.string.new_message_send_error_non_existing_recipient, errorMsg));
        } else {
            showAlertDialog(R.string.dialog_error_title, R.string.new_message_send_error_general);
        }
    }

    /**
     * Listener input of OnPageId,display data
     */
    private View.OnFocusChangeListener listenerInputOnPageId = new View.OnFocusChangeListener() {
        @Override
        public void onFocusChange(View view, boolean isFocused) {
            if (isFocused) {
                refreshOpidInput();
            }
        }
    };

    /**
     * Reloads every stored contact into the suggestion adapter each time the recipient field gains
     * focus, so contacts added elsewhere appear in the suggestions.
     */
    private void refreshOpidInput() {
        List<OnPageContact> list = new ArrayList<OnPageContact>();
        DataAccessController dac = DataAccessController.getInstance();
        list = dac.getAllContacts();

        ContactsListAdapter adapter = new ContactsListAdapter(this, list, null);
        _onPageId.setAdapter(adapter);
    }

    private void createMessagePrioritySpinner() {
        // The order of these labels sets the spinner order, so high priority is selected by
        // default; validateFields compares against the same strings.
        String TYPE_PRIORITY[] = {getResources().getString(R.string.new_message_option_high_priority),
                getResources().getString(R.string.new_message_option_low_priority)};

        MessageTypeAdapter adap = new MessageTypeAdapter(NewMessageActivity.this, TYPE_PRIORITY);
        _spPriorityType.setAdapter(adap);
    }

    @Override
    public void onBackPressed() {
        checkContentOnInput();
    }

    /**
     * Asks for confirmation before leaving when there are recipients, subject text, body text or
     * attachments; accepting deletes the attachment files and then closes the screen. With none of
     * these it closes at once.
     */
    private void checkContentOnInput() {
        if ((_onPageId.getObjects().size() > 0)
                || !GeneralUtils.isNullOrEmpty(_subject.getText().toString())
                || !GeneralUtils.isNullOrEmpty(_body.getText().toString())
                || (_listAttachment.size() > 0)) {
            Runnable onAcceptAction = new Runnable() {
                @Override
                public void run() {
                    //delete attachment when go back
                    for (Attachment a : _listAttachment) {
                        AttachmentHelper.deleteAttachmentFile(a);
                    }

                    finish();
                }
            };

            CustomAlertDialog dialog = new CustomAlertDialog(this, getString(R.string.dialog_alert_title),
                    getString(R.string.dialog_alert_msg_unsaved_data));
            dialog.setOnClickAccept(onAcceptAction);
            dialog.setOnClickCancel(null);
            dialog.show();
        } else {
            finish();
        }
    }

    /**
     * Rebuilds every attachment view from _listAttachment so each view's index matches its list
     * position; removing one item and redrawing renumbers the rest. For example, removing index 0
     * of three shifts the others to 0 and 1.
     */
    private void showAttachment() {
        _attachmentContainer.removeAllViews();
        for (int index = 0; index < _listAttachment.size(); index++) {
            final Attachment a = _listAttachment.get(index);
            final AttachmentView attachmentView = new AttachmentView(this, index, a);
            _attachmentContainer.addView(attachmentView);

            attachmentView.setRemoveOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    CustomAlertDialog dialog = new CustomAlertDialog(NewMessageActivity.this
                            , getString(R.string.dialog_alert_title),
                            getString(R.string.dialog_alert_msg_confirm_delete_attachment));
                    dialog.setOnClickAccept(new Runnable() {
                        @Override
                        public void run() {
                            // The position comes from the view, not from the loop variable, and is
                            // used to remove the attachment and delete its file before the row is
                            // redrawn.
                            int position = attachmentView.getPosition();
                            Attachment attachment = _listAttachment.remove(position);
                            AttachmentHelper.deleteAttachmentFile(attachment);
                            showAttachment();
                        }
                    });
                    dialog.setOnClickCancel(null);
                    dialog.show();
                }
            });
        }

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Pairs with the registration in onCreate.
        if (newAttachmentReceiver != null)
            unregisterReceiver(newAttachmentReceiver);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Reuses the same parsing as onCreate so, for example, a new contact selection replaces
        // the current tokens.
        getDataFromIntent(intent);
    }
}
