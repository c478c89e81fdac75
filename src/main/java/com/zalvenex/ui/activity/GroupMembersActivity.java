/*
 * Lists the members of one group fetched from the web service and lets the user toggle their
 * selection, then returns the adapter's list to the caller. The first fetch starts in
 * onCreateOptionsMenu, once the refresh and accept items exist, and replaces the list. The
 * load-more footer starts a full-info fetch that appends to it. Contacts preselected by the caller
 * are marked after each fetch. _isLoading stops a second fetch while one is running, and a
 * receiver subclass adds contact-status refreshes to the base logout handling.
 */
package com.zalvenex.ui.activity;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Parcelable;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Adapter;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.view.MenuItemCompat;

import com.zalvenex.OnPageApp;
import com.zalvenex.R;
import com.zalvenex.controller.ContactsController;
import com.zalvenex.controller.DataAccessController;
import com.zalvenex.model.OnPageContact;
import com.zalvenex.ui.adapter.ContactsListAdapter;
import com.zalvenex.ws.WSManager;
import com.zalvenex.ws.rest.request.GroupMembersRequest;
import com.zalvenex.ws.rest.response.GroupMembersResponse;
import com.zalvenex.ws.rest.response.JSONResponse;
import com.zalvenex.receiver.ReceiverEvents;
import com.zalvenex.ui.fragment.ContactFragments;

import es.dratafen.skeleton.util.GeneralUtils;
import es.dratafen.skeleton.util.connection.HttpConnectionUtil;

import java.util.ArrayList;
import java.util.List;

public class GroupMembersActivity extends BaseActivity implements View.OnClickListener {

	/**
	 * Intent extra holding the group id; without it, onCreateOptionsMenu starts no fetch.
	 */
	public static final String KEY_GROUP_ID = "key_group_id";
	protected class ContactsStatusBroadcastReceiver extends BaseBroadcastReceiver{

		/**
		 * Status updates push the controller's current statuses into the adapter; every other
		 * action falls through to the base logout handling.
		 */
		@Override
		public void onReceive(Context context, Intent intent) {
			
			if(intent != null){
				
				String action = intent.getAction();
				
				if(ReceiverEvents.EVENT_CONTACTS_STATUS_UPDATE.equals(action)){
					_adapterContacts.refreshStatus(ContactsController.getInstance().getContactsStatus());
				}else{
					super.onReceive(context, intent);
				}
			}
		}
	
	};
	
	/**
	 * Inflated once in onCreate; added below the list when the first fetch reports more
	 * information and removed after a load-more.
	 */
	private View _footerView;
	private Button _loadMoreButton;
	
	private ListView _listViewContacts;

	private ContactsListAdapter _adapterContacts;
	private List<OnPageContact> _contacts;
	private List<OnPageContact> _preSelectedContacts;
	private TextView _infoText;

	/**
	 * Assigned in onCreateOptionsMenu and null before it, so the state setters check for null.
	 */
	private MenuItem _refreshItem, _acceptItem;

	private String _groupId;
	/**
	 * Set in onPreExecute and cleared at the end of onPostExecute, on success or failure.
	 */
	private boolean _isLoading = false;

	public GroupMembersActivity(){
		super();
		// The base field initializer has already run, so this replaces its receiver before
		// BaseActivity.onCreate registers it.
		receiverLogout = new ContactsStatusBroadcastReceiver();
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_group_members);
		configActionBar();
		
		//MANAGE DATA
		_contacts= new ArrayList<OnPageContact>();
		
        _listViewContacts = findViewById(R.id.contacts_list);
		_listViewContacts.setOnItemClickListener(onContactClick);
		
        _infoText = findViewById(R.id.contacts_list_empty);
        _listViewContacts.setEmptyView(_infoText);
        
        _adapterContacts = new ContactsListAdapter(
        		this,
	        		_contacts,
	        		ContactsController.getInstance().getContactsStatus()
        );
        
		LayoutInflater layoutInflater = (LayoutInflater) getApplicationContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// Inflated without a parent because it is attached later through addFooterView.
		_footerView = layoutInflater.inflate(R.layout.view_item_list_footer, null, false);

		_loadMoreButton = _footerView.findViewById(R.id.list_item_load);
        _loadMoreButton.setOnClickListener(this);
		
		if(getIntent()!=null){
			_groupId = getIntent().getStringExtra(KEY_GROUP_ID);
			_preSelectedContacts = getIntent().getParcelableArrayListExtra(ContactFragments.KEY_LIST_CONTACTS_SELECTED);
		}
		else{
			_groupId = null;
			_preSelectedContacts = null;
		}
	}
	

	@Override
	public void onClick(View v) {
		// Taps are ignored while a fetch runs; the button reads "loading" until onPostExecute
		// restores its label.
		if(v == _loadMoreButton && !_isLoading){
            if(HttpConnectionUtil.isConnectionActive(this)){
            	_loadMoreButton.setText(getResources().getString(R.string.general_loading));
            	// true selects the full-info request, whose results are appended to the current
            	// list.
            	new GetGroupMembersTask(true).execute(_groupId);
            }
            else{
     	        showAlertDialog(R.string.dialog_error_title_no_connection, R.string.dialog_error_msg_no_connection);
            }
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.group_members, menu);
		
		_refreshItem = menu.findItem(R.id.group_members_refresh);
		_acceptItem = menu.findItem(R.id.group_members_accept);
		
		// Fetching here guarantees _refreshItem exists for the spinner; if the menu is recreated
		// while not loading, the first fetch runs again.
		if( !GeneralUtils.isNullOrEmpty(_groupId) && !_isLoading){
			new GetGroupMembersTask().execute(_groupId);
		}
		return super.onCreateOptionsMenu(menu);
	}


	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case android.R.id.home:
			finish();
			break;
			
		case R.id.group_members_accept:
			Intent intent = new Intent();
			// The extra needs an ArrayList, so getDataContacts must return one at runtime or the
			// cast throws ClassCastException.
			intent.putParcelableArrayListExtra(ContactFragments.KEY_LIST_CONTACTS_SELECTED, (ArrayList<? extends Parcelable>) _adapterContacts.getDataContacts());
			
			setResult(RESULT_OK, intent);
			finish();
			break;
		default:
			return super.onOptionsItemSelected(item);
		}
		return true;
	}

	/**
	 * Shows a spinner as the refresh item's action view while loading and hides it afterwards; the
	 * accept item is hidden during loading so no result is returned mid-fetch.
	 */
	private void setRefreshActionButtonState(boolean refreshing) {
		
		if (_refreshItem != null) {
			
			if (refreshing) {
				MenuItemCompat.setActionView(_refreshItem, R.layout.custom_progress_action_bar);
				_refreshItem.setVisible(true);
			} else {
				MenuItemCompat.setActionView(_refreshItem, null);
				_refreshItem.setVisible(false);
			}
		}
		setAcceptButtonState(!refreshing);
	}

	private void setAcceptButtonState(boolean enable) {
		
		if(_acceptItem != null){
			_acceptItem.setVisible(enable);
		}
	}	
	
	/* M A N A G E   C O N T A C T S */

	private final AdapterView.OnItemClickListener onContactClick = new AdapterView.OnItemClickListener(){

		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position,	long id) {
			
			// With the footer attached, parent's adapter wraps ours, and the footer row's item is
			// null, which the check below skips.
			Adapter adapter = parent.getAdapter();
			
			OnPageContact item = (OnPageContact)adapter.getItem(position);
			
			if(item != null){
				// Toggles the contact's selection; notifyDataSetChanged redraws its row.
				_adapterContacts.setContactSelected(item, !item.isSelected());
				_adapterContacts.notifyDataSetChanged();
			}
		}
	};

	/*******************************/
	/***     W S     T A S K     ***/
	/*******************************/

	private class GetGroupMembersTask extends AsyncTask<String, Void, GroupMembersResponse> {
		
		/**
		 * false is the first fetch that replaces the list; true is the load-more fetch that
		 * appends.
		 */
		private boolean isFullInfoRequest = false;
		
		public GetGroupMembersTask(){
			isFullInfoRequest = false;
		}
		
		public GetGroupMembersTask(boolean fullInfoRequest){
			isFullInfoRequest = fullInfoRequest;
		}

		@Override
		protected void onPreExecute() {
			// _infoText is the list's empty view, so "loading" shows only while no rows are
			// displayed.
			_infoText.setText(getResources().getString(R.string.general_loading));
			_isLoading = true;
			setRefreshActionButtonState(true);
		}

		@Override
		protected GroupMembersResponse doInBackground(String... params) {
			
			String groupId 	= params[0];
			String username = DataAccessController.getInstance().getUsername();
			String deviceId = DataAccessController.getInstance().getDeviceId();

			GroupMembersRequest groupMembersRequest = new GroupMembersRequest(username, deviceId, groupId, isFullInfoRequest);
			
			return WSManager.getGroupMembers(groupMembersRequest);
		}

		@Override
		protected void onPostExecute(GroupMembersResponse result) {
			// The spinner is cleared and accept re-enabled before the result is inspected.
			setRefreshActionButtonState(false);

			if(result.isSuccess()){
				List<OnPageContact> newMembers = result.getContacts();
            	if(!GeneralUtils.isNullOrEmpty(newMembers)){
            		// On the first fetch the footer is added only if the server reports more, and
            		// the response list becomes _contacts.
            		if(!isFullInfoRequest){
	            		if(result.isMoreInformation()){
	            			_listViewContacts.addFooterView(_footerView);
	            		}
	            		
	            		_contacts = newMembers;
            		}else {
            			// Load-more appends and drops the footer, so only one load-more is
            			// offered.
            			_contacts.addAll(newMembers);
            			_listViewContacts.removeFooterView(_footerView);
            		}

            		if(!GeneralUtils.isNullOrEmpty(_preSelectedContacts)){
            			
            			OnPageContact contact;
            	        	
            			// Matching uses indexOf, and so OnPageContact.equals; for example,
            			// preselected [A, C] against members [A, B] flags only A, and C is
            			// ignored.
            			for(int i=0; i<_preSelectedContacts.size(); i++){
            				contact = _preSelectedContacts.get(i);
            	        		
            				int pos = _contacts.indexOf(contact);
            	        		
            				if(pos >= 0){
            					_contacts.get(pos).setIsSelected(true);
            				}
            	        }
            		}
            		
	            	_adapterContacts.refreshData(_contacts);
	        		_listViewContacts.setAdapter(_adapterContacts);
            	}
            	else{
            		// An empty response keeps the current rows and sets the empty-view text.
            		_infoText.setText(getResources().getString(R.string.general_no_contacts_for_group));
            	}
            }
            else{
            	showAlertError(result);
            }
			
			// Reset on every outcome so the load-more button works again.
			_isLoading = false;
			_loadMoreButton.setText(getResources().getString(R.string.lbl_load_more));
		}
	}

	/***********************************
	 *******      B R O A D C A S T      *******
	 ***********************************/

	@Override
	protected IntentFilter makeBroadcastIntentFilter() {
		IntentFilter intentFilter = super.makeBroadcastIntentFilter();

		// The status-update action is added on top of the base logout actions, so the replacing
		// receiver gets both.
		intentFilter.addAction(ReceiverEvents.EVENT_CONTACTS_STATUS_UPDATE);

		return intentFilter;
	}

	protected void showAlertError(JSONResponse response){
		// A connection error and any other unknown code show dialogs, while wrong credentials show
		// a long toast through the application context.
		String errorCode = response.getErrorCode();
		
     	if(JSONResponse.ERROR_CODE_CONNECTION_ERROR.equals(errorCode)){
            showAlertDialog(R.string.dialog_error_title_no_connection, R.string.dialog_error_msg_no_connection);
     	}
     	else if(JSONResponse.ERROR_CODE_WRONG_CREDENTIALS.equals(errorCode)){
        	Context context = OnPageApp.getAppContext();
        	Toast.makeText(context, getString(R.string.dialog_error_wrong_credentials), Toast.LENGTH_LONG).show();
     	}
     	else{
            showAlertDialog(R.string.dialog_error_title, R.string.dialog_error_msg_undefined);
     	}
	}
}
