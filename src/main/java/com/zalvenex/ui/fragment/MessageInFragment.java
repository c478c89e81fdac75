/*
 * Shows one incoming message as a page of a paged message screen, with its thread of replies, a
 * reply composer, forward, delete and a fetch of the full body. The host passes the message, its
 * zero-based position and the page count as arguments, read in onCreate or, if the page becomes
 * visible first, in savedNewStateMessage, which marks it read once. onActivityCreated loads the
 * stored replies, looks up the views and fills them. A reply goes from the send button through
 * checkDataSendReply and SendMessageTask back to onMessageSent, and attachments for it arrive by
 * broadcast from AttachmentActivity while the receiver is registered, from onAttach to onDestroy.
 */
package com.zalvenex.ui.fragment;

import android.app.Activity;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Parcelable;
import android.text.util.Linkify;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.ScrollView;
import android.widget.SlidingDrawer;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import com.zalvenex.OnPageApp;
import com.zalvenex.R;
import com.zalvenex.controller.DataAccessController;
import com.zalvenex.controller.StatusController;
import com.zalvenex.controller.ValidatorController;
import com.zalvenex.model.Attachment;
import com.zalvenex.model.MessageStatus;
import com.zalvenex.model.OnPageMessage;
import com.zalvenex.model.PredefinedResponse;
import com.zalvenex.task.SendMessageTask;
import com.zalvenex.ui.activity.AttachmentActivity;
import com.zalvenex.ui.activity.BaseActivity;
import com.zalvenex.ui.activity.MessageActivity;
import com.zalvenex.ui.activity.NewMessageActivity;
import com.zalvenex.ui.activity.utils.AttachmentHelper;
import com.zalvenex.ui.activity.utils.CustomAlertDialog;
import com.zalvenex.ui.activity.utils.CustomAlertListAttachment;
import com.zalvenex.ui.activity.utils.ViewUtils;
import com.zalvenex.ui.adapter.RepliesMessageAdapter;
import com.zalvenex.ws.WSManager;
import com.zalvenex.ws.rest.request.GetMessageRequest;
import com.zalvenex.ws.rest.response.GetMessageResponse;
import com.zalvenex.ws.rest.response.JSONResponse;
import com.zalvenex.ws.rest.response.SendMessageResponse;

import es.dratafen.skeleton.ui.widget.ClickableLinksTextView;
import es.dratafen.skeleton.util.GeneralUtils;
import es.dratafen.skeleton.util.StringUtils;
import es.dratafen.skeleton.util.connection.HttpConnectionUtil;

import java.util.ArrayList;
import java.util.List;

/**
 * Acts as the listener for the send result (onMessageSent) and for the attachment picker shown
 * when forwarding (onCustomListAttachmentSelected).
 */
public class MessageInFragment extends Fragment implements SendMessageTask.SendMessageListener, CustomAlertListAttachment.CustomAlertListAttachmetnListener {
	
	/**
	 * The three values are stored under MessageActivity's keys so that onCreate and
	 * savedNewStateMessage can read them back with the same keys; position is zero-based.
	 */
	public static MessageInFragment newInstance(int currentPosition, int numberTotalMessages, OnPageMessage message){
		MessageInFragment newFragment = new MessageInFragment();
		
		Bundle args = new Bundle();
		args.putInt(MessageActivity.KEY_MESSAGE_CURRENT_POSITION, currentPosition);
		args.putInt(MessageActivity.KEY_MESSAGE_NUM_TOTAL_MESSAGE, numberTotalMessages);
		args.putParcelable(MessageActivity.KEY_MESSAGE_SHOW, message);
		newFragment.setArguments(args);
		
		return newFragment;
	}
	
	/**
	 * Set in onAttach and used as the Context for views, dialogs, tasks and intents; some calls
	 * also cast it to BaseActivity or MessageActivity.
	 */
	private Activity _mActivity;
	
	//Data from arguments
	private OnPageMessage _onPageMessage;
	/**
	 * Page count and zero-based index of this page, shown as "index+1/count" and passed back to
	 * MessageActivity.removePosition on delete.
	 */
	private int _numMessages ;
	private int _currentPosition ;
	
	//reference UIObjects
	private ListView _listViewReplies;
	private TextView _subjectMessage;
	
	private ClickableLinksTextView _bodyMessage;
	private TextView _dateMessage;
	
	//Data Information
	private TextView _messageNum;
	private TextView _messageFrom;
	
	//Options
	private RadioGroup _newReplyRadioGroup;
	private EditText _newReplyInput;
	private LinearLayout _newReplyAttachContent;
	private LinearLayout _attachmentContainer;
	private View _replySend;
	private View _replyAddAttach;
	private View _buttonMore;
	
	private SlidingDrawer _slidingRepliesPanel;
	private LinearLayout _shootUpReplies;
	private LinearLayout _shootDownReplies;
	private LinearLayout _newReplyBar;
	private ScrollView _newReplyScrollContent;
	
	//List Replies
	private List<OnPageMessage> _messageReplies;
	/**
	 * Built by checkDataSendReply and only then sent by execTaskSendreply, so a send always uses
	 * the reply from the latest successful check.
	 */
	private OnPageMessage _onPageMessageReply;
	private List<PredefinedResponse> _listPredefResponses;
	
	//new Atachment
	private List<Attachment> _newReplyAttachments = new ArrayList<Attachment>();
	
	/**
	 * Pending reply attachments are kept in _newReplyAttachments, which this receiver fills,
	 * showAttachmentReplies draws and hideNewReplyBar empties.
	 */
	private BroadcastReceiver newAttachmentReceiver = new BroadcastReceiver() {
        @Override 
        public void onReceive(Context context, Intent intent) {
        	// Broadcasts without extras are ignored, and so is every page but the one shown, whose
        	// reply asked for the attachment. Every accepted one appends to the pending reply
        	// attachments and redraws them.
        	if(null!= intent && null!= intent.getExtras() && getUserVisibleHint()){
  	    		Attachment newAttachment = intent.getExtras().getParcelable(AttachmentActivity.KEY_NEW_ATTACHMENT);
  	    		_newReplyAttachments.add(newAttachment);
  		   		showAttachmentReplies();
  	    	}
        }
    };
    
    //new Reply
  	private RepliesMessageAdapter _repliesAdapter;

	/**
	 * Registration is tied to the activity here and undone in onDestroy.
	 */
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		_mActivity = activity;
		IntentFilter filter = new IntentFilter();
        filter.addAction(AttachmentActivity.INTENTFILTER_NEW_ATTACHMENT);
        // RECEIVER_NOT_EXPORTED limits delivery to broadcasts from this app, such as the one
        // AttachmentActivity sends.
        ContextCompat.registerReceiver(_mActivity, newAttachmentReceiver, filter, ContextCompat.RECEIVER_NOT_EXPORTED);
	}
	
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Without arguments the fields keep their defaults and onActivityCreated builds no UI.
		if (getArguments() != null) {
			_onPageMessage = getArguments().getParcelable(MessageActivity.KEY_MESSAGE_SHOW);
			_numMessages = getArguments().getInt(MessageActivity.KEY_MESSAGE_NUM_TOTAL_MESSAGE);
			_currentPosition = getArguments().getInt(MessageActivity.KEY_MESSAGE_CURRENT_POSITION);
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.fragment_message_in_screen, container, false);
	}
	
	/**
	 * The view exists by this point, which referenceUi needs because it calls getView() for every
	 * lookup.
	 */
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// Lets this fragment add the reply, forward and delete items through onCreateOptionsMenu.
		setHasOptionsMenu(true);
		if (getArguments() != null) {
			//Mark the message as read if this page is already visible
			if(getUserVisibleHint())
				savedNewStateMessage();
			
			// This runs before referenceUi, because referenceUi reads
			// _messageReplies.size() to decide whether the replies panel is shown.
			_messageReplies = DataAccessController.getInstance().getReplies(_onPageMessage.getId());
			referenceUi();
			// Must follow referenceUi, which looks up the ListView the adapter is set on.
			createRepliesList();
		}
	}

	private void referenceUi(){
		_subjectMessage = (TextView) getView().findViewById(R.id.message_subject);
		_dateMessage = (TextView) getView().findViewById(R.id.message_date);
		_bodyMessage = (ClickableLinksTextView) getView().findViewById(R.id.message_body);

		_messageNum = (TextView) getView().findViewById(R.id.message_num_message);
		_messageFrom = (TextView) getView().findViewById(R.id.message_from);

		//Reply
		_newReplyBar = (LinearLayout) getView().findViewById(R.id.message_new_reply_bar);
		_newReplyScrollContent = (ScrollView) getView().findViewById(R.id.message_new_reply_scroll_content);
		_buttonMore = getView().findViewById(R.id.message_button_more);
		// The button that fetches the full body is made visible and wired only when isFullInfo()
		// is true; otherwise it keeps its layout visibility.
		if (_onPageMessage.isFullInfo()){
			_buttonMore.setVisibility(View.VISIBLE);
			_buttonMore.setOnClickListener(listenerButtonMore);
		}
		_newReplyRadioGroup = (RadioGroup) getView().findViewById(R.id.message_new_reply_checkbox);
		_listViewReplies = (ListView) getView().findViewById(R.id.message_list_replys_content);
		_newReplyInput = (EditText) getView().findViewById(R.id.message_new_reply_input);
		_replySend = getView().findViewById(R.id.message_new_reply_send_button);
		_replySend.setOnClickListener(listenerSendReply);
		_replyAddAttach = getView().findViewById(R.id.message_new_reply_add_attach_button);
		_replyAddAttach.setOnClickListener(listenerAddAttach);
		_newReplyAttachContent = (LinearLayout) getView().findViewById(R.id.message_new_reply_attach_content);
		_attachmentContainer = (LinearLayout) getView().findViewById(R.id.message_attachments_container);

		//Panel Reply
		_shootUpReplies = (LinearLayout) getView().findViewById(R.id.replies_shoot_up);
		_shootDownReplies = (LinearLayout) getView().findViewById(R.id.replies_shoot_down);
		
		// The open and close listeners swap the up and down indicators of the replies drawer.
		_slidingRepliesPanel = (SlidingDrawer) getView().findViewById(R.id.message_send_slidin_panel);
		_slidingRepliesPanel.setOnDrawerOpenListener(onDrawerOpenListener);
		_slidingRepliesPanel.setOnDrawerCloseListener(onDrawerCloseListener);

		if (_messageReplies.size() > 0){
			showRepliesPanel();
		}

		//INIT UI
		_subjectMessage.setText(_onPageMessage.getSubject());
		_dateMessage.setText(ViewUtils.getFormattedFullDate(_onPageMessage.getCreatedOn()));
		_bodyMessage.setText(_onPageMessage.getBody());
		_bodyMessage.addClickableExtendedLinks();
		// The auto-link mask is cleared so the TextView does no linking of its own; the links come
		// from addClickableExtendedLinks and from Linkify.addLinks with every Linkify link kind.
		_bodyMessage.setAutoLinkMask(0);
		Linkify.addLinks(_bodyMessage, Linkify.ALL);
		_bodyMessage.setTextIsSelectable(true);

		// Turns the zero-based index into a counter, e.g. position 0 of 4 messages shows "1/4".
		_messageNum.setText((_currentPosition +1) + "/" + _numMessages);
		_messageFrom.setText(_onPageMessage.getSenderFrom());

		//Options answers
		_listPredefResponses = DataAccessController.getInstance().getAllPredefinedResponse();
		// The answer choices are built when the message has its own possible answers or any
		// predefined responses are stored.
		if(_onPageMessage.getPossibleAnswers().size() >0 || _listPredefResponses.size() >0){
			createPossibleAnswersView();
		}

		//Attachments
		if (_onPageMessage.getAttachments().size()>0){
			_attachmentContainer.setVisibility(View.VISIBLE);
			ViewUtils.createAttachmentView(_mActivity, _onPageMessage.getAttachments(), _attachmentContainer, false);
		}
	}
  
	/**
	 * The result comes back through onMessageSent, since this fragment is passed as the task's
	 * listener.
	 */
	private void execTaskSendreply(){
		new SendMessageTask(_mActivity, _onPageMessageReply, this).execute();
	}
	
	
	/**
	 * The adapter starts with the replies loaded in onActivityCreated and is refreshed with a
	 * reloaded list in onMessageSent.
	 */
	private void createRepliesList(){
		_repliesAdapter = new RepliesMessageAdapter(_mActivity, _messageReplies);
		_listViewReplies.setAdapter(_repliesAdapter);
	}

	/**
	 * Validates the composer and, when it passes, builds _onPageMessageReply; returns false after
	 * showing an error dialog if there is nothing to send.
	 */
	private boolean checkDataSendReply(){

		String body = _newReplyInput.getText().toString().trim();
		int checkedAnswer = _newReplyRadioGroup.getCheckedRadioButtonId();
		RadioButton radioButtonSelected = (RadioButton) _newReplyRadioGroup.findViewById(checkedAnswer);
		String text = "";
		if (null != radioButtonSelected){
			text = radioButtonSelected.getText().toString();
		}
		// A chosen answer goes in front of the typed text, e.g. answer "Yes" and text "see you"
		// give "Yes, see you"; an answer alone gives "Yes" and text alone stays as typed.
		if(text.length() > 0){
			body = (!GeneralUtils.isNullOrEmpty(body)) ? text + ", " + body : text;
		}
		// The text was trimmed, so input of only spaces with no answer chosen counts as empty.
		if (GeneralUtils.isNullOrEmpty(body)){
			showAlertDialog(R.string.dialog_error_title, R.string.new_message_input_required);
			return false;
		}
		
		_onPageMessageReply = new OnPageMessage();

		_onPageMessageReply.setMessageType("REPLY");
		_onPageMessageReply.setSenderType("OPID");
		// Creation time is the device clock in milliseconds.
		_onPageMessageReply.setCreatedOn(System.currentTimeMillis());
		//Si el mensaje ORIGINAL es un REPLY (o REPLYALL)
		//el parentMessageID es identico al de su padre
		//En caso contrario, su mensajePadreId es identico al mensaje al que respondo
		if (_onPageMessage.getMessageType().equals("REPLY")
				|| _onPageMessage.getMessageType().equals("REPLYALL")){
			_onPageMessageReply.setParentMessageId(_onPageMessage.getParentMessageId());
		}else{
			_onPageMessageReply.setParentMessageId(_onPageMessage.getId());
		}

		// Unlike the parent id, the replied id always points at the message on this page.
		_onPageMessageReply.setRepliedMessageId(_onPageMessage.getId());

		// The sender's opid string is split on ";" so each part becomes one recipient.
		_onPageMessageReply.setRecipients(StringUtils.toList(_onPageMessage.getSenderOpid(), ";"));
		String subject = null ;
		// When isReFirstLetters accepts the subject it is reused unchanged; otherwise the
		// replies_message_re string is put in front of it.
		if (ValidatorController.isReFirstLetters(_onPageMessage.getSubject())){
			subject = _onPageMessage.getSubject();
		}else{
			subject = getString(R.string.replies_message_re) + _onPageMessage.getSubject(); 
		}

		_onPageMessageReply.setSubject(subject);
		_onPageMessageReply.setBody(body);
		// Attachments are set on the reply only when the user added at least one.
		if(!GeneralUtils.isNullOrEmpty(_newReplyAttachments)){
			_onPageMessageReply.setAttachments(_newReplyAttachments);
		}
	
		return true;
	}
	
	//This method is called when the fragment become visible or invisible
	@Override
	public void setUserVisibleHint(boolean isVisibleToUser) {
		super.setUserVisibleHint(isVisibleToUser);
		// Each time the page becomes visible it tries to mark the message read;
		// savedNewStateMessage writes only while the message is still unread.
		if (isVisibleToUser){
			savedNewStateMessage();
		}
     }
	
	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		inflater.inflate(R.menu.message_fragment, menu);
		MenuItem menuReply = menu.findItem(R.id.message_fragment_reply);
		// The reply item is hidden when no message is loaded or the message does not allow
		// replies.
		if (null == _onPageMessage || !_onPageMessage.isReplyAllowed()){
			menuReply.setVisible(false);
		}
		super.onCreateOptionsMenu(menu, inflater);
	}
	
	@Override
    public boolean onOptionsItemSelected(MenuItem item) {
    	// Reply swaps the replies drawer for the composer; delete returns true as soon as its
    	// confirmation dialog is shown, before any deletion happens.
    	switch (item.getItemId()) {
	        case android.R.id.home:
	            break;
	        case R.id.message_fragment_reply:
	        	hideRepliesPanel();
	        	showNewReplyBar();
	            return true;
	        case R.id.message_fragment_forward:
	        	showAlertSendForwardMessage();
	        	return true;
	        case R.id.message_fragment_delete:
	        	deleteMessage();
	           break;
	        default:
	        	return super.onOptionsItemSelected(item);
        }
        return true;
    }

	private void showAlertSendForwardMessage(){
		// With attachments, a picker dialog lets the user choose which to forward and reports back
		// through onCustomListAttachmentSelected; without any, the message is forwarded at once.
		if (_onPageMessage.getAttachments().size() > 0){
			CustomAlertListAttachment alertList = new CustomAlertListAttachment();
			alertList.registerListener(this);
			Bundle mBundle = new Bundle();
			mBundle.putParcelableArrayList(CustomAlertListAttachment.KEY_LIST_ATTACH_ALERT,	(ArrayList<? extends Parcelable>) (_onPageMessage.getAttachments()));
			alertList.setArguments(mBundle);
			alertList.show(getChildFragmentManager(), "alertAttach");
		}else{
			sendForwardMessage(_onPageMessage);
		}
	}
	
	/**
	 * Forwarding is handed to NewMessageActivity, which gets the message as an extra.
	 */
	private void sendForwardMessage(OnPageMessage onPageMessage){
		Intent intent = new Intent(_mActivity, NewMessageActivity.class);
		intent.putExtra(NewMessageActivity.KEY_NEW_FORWARD_MESSAGE, onPageMessage);
		_mActivity.startActivity(intent);
	}
	

	private void showNewReplyBar(){
		_newReplyBar.setVisibility(View.VISIBLE);
	}
	
	/**
	 * Closes and resets the composer. Emptying the list only drops the entries; attachment files
	 * are deleted by the remove action in showAttachmentReplies and by the discard path in
	 * onBackPressed.
	 */
	private void hideNewReplyBar(){
		_newReplyBar.setVisibility(View.GONE);
		//clear  attach
		_newReplyRadioGroup.clearCheck();
		_newReplyInput.setText("");
		_newReplyAttachContent.removeAllViews();
		_newReplyAttachments.clear();
		
		// The drawer hidden by the reply menu item comes back only when there are replies to show.
		if (!GeneralUtils.isNullOrEmpty(_messageReplies)){
			showRepliesPanel();
		}
	}

	/**
	 * Asks for confirmation first; cancel passes null, so cancelling does nothing.
	 */
	private void deleteMessage(){

		Runnable event = new Runnable(){
			@Override
			public void run(){
				DataAccessController.getInstance().deleteIncomingMessage(_onPageMessage);
				// Only a MessageActivity host is told to drop this page, using its zero-based
				// position.
				if (_mActivity instanceof MessageActivity){
					((MessageActivity)_mActivity).removePosition(_currentPosition);
				}
			}
		};

		CustomAlertDialog customAlert = new CustomAlertDialog(_mActivity,
				getString(R.string.dialog_alert_title),
				getString(R.string.dialog_alert_msg_confirm_delete_message));
		customAlert.setOnClickAccept(event);
		customAlert.setOnClickCancel(null);
		customAlert.show();
	}
	
	/**
	 * Marks the message read once: sets the flag and last status READ, saves it locally and
	 * reports READ through StatusController.
	 */
	private void savedNewStateMessage(){
		//May run before onCreate, so read the arguments here if needed
		if (null == _onPageMessage && null != getArguments()){
			// Reads the same keys as onCreate, for the case where the page became visible before
			// onCreate ran.
			_onPageMessage = getArguments().getParcelable(MessageActivity.KEY_MESSAGE_SHOW);
			_numMessages = getArguments().getInt(MessageActivity.KEY_MESSAGE_NUM_TOTAL_MESSAGE);
			_currentPosition = getArguments().getInt(MessageActivity.KEY_MESSAGE_CURRENT_POSITION);
		}
		if (!_onPageMessage.isRead()){
			_onPageMessage.setRead(true);
			_onPageMessage.setLastStatus(MessageStatus.STATUS.READ.toValue());
			DataAccessController.getInstance().saveIncomingMessage(_onPageMessage);
			StatusController.getInstance().updateStatus(_onPageMessage.getId(), MessageStatus.STATUS.READ.toValue());
		}
	}

	private void createPossibleAnswersView() {
		int i = 0;		
		//The possible antwers of a message 
		for (String text : _onPageMessage.getPossibleAnswers()){
			// Radio button ids count from 0 across both groups, and checkDataSendReply finds the
			// checked button by id inside the group.
			RadioButton radioBtn = new RadioButton(_mActivity);
			radioBtn.setId(i);
			radioBtn.setText(text);
			radioBtn.setChecked(false);
			_newReplyRadioGroup.addView(radioBtn);
			i++;
		}
		//Create a line between two element of the list
		if (i > 0){
			// A 1-pixel grey divider goes after the message's own answers, e.g. with 2 answers and
			// 3 predefined responses the group holds ids 0 and 1, the divider at index 2, then ids
			// 2, 3 and 4.
			View v = new View(_mActivity);
			v.setLayoutParams(new RadioGroup.LayoutParams(RadioGroup.LayoutParams.MATCH_PARENT, 1));
			v.setBackgroundResource(R.color.grey);
			_newReplyRadioGroup.addView(v, i);
		}
		for (PredefinedResponse response : _listPredefResponses){
			String text = response.getText();
			RadioButton radioBtn = new RadioButton(_mActivity);
			radioBtn.setId(i);
			radioBtn.setText(text);
			radioBtn.setChecked(false);
			_newReplyRadioGroup.addView(radioBtn);
			i++;
		}
	}
	
	
	
	/**
	 * Both panel helpers do nothing while the drawer has not been looked up yet.
	 */
	private void hideRepliesPanel(){
		if (_slidingRepliesPanel != null){
			_slidingRepliesPanel.setVisibility(View.GONE);
		}
	}
	
	
	private void showRepliesPanel(){
		if (_slidingRepliesPanel != null){
			_slidingRepliesPanel.setVisibility(View.VISIBLE);
		}
	}
	
	/**
	 * A null response is ignored. On success a background task records REPLIED and reloads the
	 * replies, then on the UI thread the adapter is refreshed and the composer closed and reset;
	 * on failure the error is shown and the draft stays in the composer.
	 */
	@Override
	public void onMessageSent(SendMessageResponse response) {
		if (null!= response){
			if (response.isSuccess()){
				// The store is written and read off the UI thread; onPostExecute runs on the UI
				// thread only after doInBackground has finished, so it sees the new list.
				AsyncTask<Void, Void, Void> task = new AsyncTask<Void, Void, Void>(){

					@Override
					protected Void doInBackground(Void... params) {
						//*Updates the state of the current message
						_onPageMessage.setLastStatus(MessageStatus.STATUS.REPLIED.toValue());
						DataAccessController.getInstance().saveIncomingMessage(_onPageMessage);
						
						//*Updates the list of messages
						List<OnPageMessage> updatedList = DataAccessController.getInstance().getReplies(_onPageMessage.getId());
						_messageReplies = updatedList;
						return null;
					}
					
					protected void onPostExecute(Void result) {
						_repliesAdapter.refreshData(_messageReplies);
						hideNewReplyBar();
						
						if (_messageReplies.size() > 0){
							showRepliesPanel();
						}
					}
				};
				
				task.execute();
				
	
			}else{
				showAlertError(response);
			}
		}
	}
	
	/**
	 * Each known error code gets its own message; an unknown or null code falls through to the
	 * general send error.
	 */
	protected void showAlertError(SendMessageResponse response) {
		String errorCode = response.getErrorCode();
		//Tolerancia a error de conexion
		if (JSONResponse.ERROR_CODE_CONNECTION_ERROR.equals(errorCode)) {
			showAlertDialog(R.string.dialog_error_title_no_connection,
					R.string.dialog_error_msg_no_connection);
		} else if (JSONResponse.ERROR_CODE_WRONG_CREDENTIALS.equals(errorCode)) {
			String msg = getString(R.string.dialog_error_wrong_credentials);
			// Wrong credentials are shown as a long toast through the application context rather
			// than as a dialog.
			Toast.makeText(OnPageApp.getAppContext(),msg,Toast.LENGTH_LONG).show();
		} else if (JSONResponse.ERROR_CODE_NON_EXISTING_RECIPIENT.equals(errorCode)) {
			// The rejected recipients are joined with spaces into the error text.
			String recipeints  = StringUtils.toString(response.getRecipients()," ");
			showAlertDialog(getString(R.string.dialog_error_title), getString(R.string.new_message_send_error_non_existing_recipient, recipeints));
		} else {	
			showAlertDialog(R.string.dialog_error_title, R.string.new_message_send_error_general);
		}
	}
	
	/**
	 * Both dialog helpers need the host activity to be a BaseActivity, as they cast to it.
	 */
	private void showAlertDialog(int title, int msg){
		((BaseActivity)_mActivity).showAlertDialog(title, msg);
	}
	
	private void showAlertDialog(String title, String msg){
		((BaseActivity)_mActivity).showAlertDialog(title, msg);
	}
	
	/**
	 * Undoes the registration made in onAttach.
	 */
	@Override
	public void onDestroy() {
		super.onDestroy();
		_mActivity.unregisterReceiver(newAttachmentReceiver);
	}
	
	/**
	 * Called by the host. The composer counts as holding data when there is an attachment, any
	 * non-blank text or a checked answer (-1 means none); empty composers close at once, otherwise
	 * a confirmation dialog decides.
	 */
	public void onBackPressed(){
		boolean showAlert = false;
		//Check if has data
		String body = _newReplyInput.getText().toString().trim();
		int checkedAnswer = _newReplyRadioGroup.getCheckedRadioButtonId();
		
		if(_newReplyAttachments.size() >0 || !GeneralUtils.isNullOrEmpty(body) || checkedAnswer != -1)
			showAlert = true;
		
		if(!showAlert)
			hideNewReplyBar();
		else{
			Runnable event = new Runnable(){
				@Override
				public void run(){
					// The discarded reply's attachment files go, as a single removal deletes its file.
					for (Attachment attach : _newReplyAttachments) {
						AttachmentHelper.deleteAttachmentFile(attach);
					}
					hideNewReplyBar();
				}
			};

			CustomAlertDialog customAlert = new CustomAlertDialog(_mActivity, getString(R.string.dialog_alert_title), getString(R.string.dialog_alert_msg_unsaved_data));
			customAlert.setOnClickAccept(event);
			customAlert.setOnClickCancel(null);
			customAlert.show();
		}
	}
	
	/**
	 * Reads the composer's visibility, so it needs referenceUi to have run.
	 */
	public boolean isVisibleNewReplyBar(){
		return _newReplyBar.getVisibility() == View.VISIBLE;
	}
	
	/**
	 * Rebuilds all attachment views from the list, so each view's index always matches its place
	 * in it, e.g. after removing index 1 of three, the two left are redrawn as 0 and 1.
	 */
	private void showAttachmentReplies(){
        _newReplyAttachContent.removeAllViews();
		if (! GeneralUtils.isNullOrEmpty(_newReplyAttachments)){
			_newReplyAttachContent.setVisibility(View.VISIBLE);
			
	        for (int i = 0 ; i< _newReplyAttachments.size(); i++){
	        	 final Attachment attach = _newReplyAttachments.get(i);
	        	 final AttachmentView attachmentView = new AttachmentView(_mActivity, i, attach); 
	        	 _newReplyAttachContent.addView(attachmentView);
	        	 attachmentView.setRemoveOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						CustomAlertDialog customAlert = new CustomAlertDialog(
								_mActivity,
								getString(R.string.dialog_alert_title),
								getString(R.string.dialog_alert_msg_confirm_delete_attachment));
						customAlert.setOnClickAccept(new Runnable(){
							@Override
							public void run() {
								// Takes the index stored in the view, which matches the list
								// because every change redraws the views.
								int position = attachmentView.getPosition();
								//Remove attachment and delete its file
								AttachmentHelper.deleteAttachmentFile(_newReplyAttachments.remove(position));
								showAttachmentReplies();
							}
						});
						customAlert.setOnClickCancel(null);
						customAlert.show();
					}
				});
	        }
	        
	        // Posted so the scroll runs after layout and reaches the new bottom, including the
	        // views just added.
	        _newReplyScrollContent.post(new Runnable() {        
	            @Override
	            public void run() {
	            	_newReplyScrollContent.fullScroll(View.FOCUS_DOWN);
	            }
	        });
		}else{
			_newReplyAttachContent.setVisibility(View.GONE);
		}
	}


	/**
	 * The chosen attachment does not come back as an activity result but as the broadcast handled
	 * by newAttachmentReceiver.
	 */
	private View.OnClickListener listenerAddAttach = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			Intent intent = new Intent(_mActivity, AttachmentActivity.class);
			_mActivity.startActivity(intent);
		}
	};
	
	private View.OnClickListener listenerButtonMore = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			GetFullBodyMessageTask task = new GetFullBodyMessageTask();
			task.execute();
		}
	};
	
	private SlidingDrawer.OnDrawerOpenListener onDrawerOpenListener = new SlidingDrawer.OnDrawerOpenListener() {
        @Override
        public void onDrawerOpened() {
        	_shootUpReplies.setVisibility(View.GONE);
			_shootDownReplies.setVisibility(View.VISIBLE);
        }
    };

    private SlidingDrawer.OnDrawerCloseListener onDrawerCloseListener = new SlidingDrawer.OnDrawerCloseListener() {
        @Override
        public void onDrawerClosed() {
    		_shootUpReplies.setVisibility(View.VISIBLE);
			_shootDownReplies.setVisibility(View.GONE);
        }
    };

    /**
     * Validation and building of the reply come first; without a connection a dialog is shown and
     * the draft stays in the composer.
     */
    private View.OnClickListener listenerSendReply = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			if(checkDataSendReply()){
				if (HttpConnectionUtil.isConnectionActive(_mActivity)){
					execTaskSendreply();
				}else{
					showAlertDialog(R.string.dialog_error_title_no_connection, R.string.dialog_error_msg_no_connection);
				}
			}
		}
	};
	
	/**
	 * Fetches the full message from the server by id, using the stored username and device id,
	 * behind a progress dialog, saves it locally and shows its body.
	 */
	private class GetFullBodyMessageTask extends AsyncTask<Void, Void, OnPageMessage>{

		private OnPageMessage _message;
		private Dialog _alertProgress;
		
		@Override
		protected void onPreExecute() {
			String message = getString(R.string.message_getting_full_body);
			_alertProgress = ViewUtils.customProgressDialog(_mActivity, message);
			if (null != _alertProgress){
				_alertProgress.show();
			}
		};
		
		@Override
		protected OnPageMessage doInBackground(Void... params) {
			DataAccessController daoController = DataAccessController.getInstance();
			GetMessageResponse response =  WSManager.getMessage(new GetMessageRequest(
					daoController.getUsername(),
					daoController.getDeviceId(),
					_onPageMessage.getId()));
			
			// On a failed response _message stays null, so onPostExecute only dismisses the
			// dialog.
			if (response.isSuccess()){
				_message = response.getMessage();
				// The server's copy carries no read state: the page keeps its own.
				_message.setRead(_onPageMessage.isRead());
				_message.setLastStatus(_onPageMessage.getLastStatus());
				daoController.saveIncomingMessage(_message);
			}
			return _message;
		}
	
		@Override
		protected void onPostExecute(OnPageMessage result) {
			if (null != _alertProgress){
				_alertProgress.dismiss();
			}
			// The more button is hidden only after a successful fetch, so a failed one can be
			// tried again.
			if (null != _message){
				_buttonMore.setVisibility(View.GONE);
				_bodyMessage.setText(result.getBody());
			}
		};	
	}
	
	@Override
	public void onCustomListAttachmentSelected(List<Attachment> listSeletedAttachment) {
		// The selected attachments are set on a clone so that setAttachments is applied to it
		// rather than to _onPageMessage.
		OnPageMessage cloneMessage = (OnPageMessage) _onPageMessage.clone();
		cloneMessage.setAttachments(listSeletedAttachment);
		sendForwardMessage(cloneMessage);
	}
}
