/*
 * Lists contacts from DataAccessController so they can be selected, marking those passed to
 * setPreSelectedContacts. The marking happens in onActivityCreated, so setPreSelectedContacts has
 * to be called before then. Tapping a row toggles its selection; the menu either sends the
 * selection to NewMessageActivity or, when permitted and online, resyncs all contacts in the
 * background. The expand control of a group opens GroupMembersActivity with the current selection,
 * and the selection it returns is applied back in onActivityResult.
 */
package com.zalvenex.ui.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.os.Parcelable;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;

import androidx.fragment.app.FragmentActivity;

import com.zalvenex.R;
import com.zalvenex.controller.ContactsController;
import com.zalvenex.controller.DataAccessController;
import com.zalvenex.model.OnPageContact;
import com.zalvenex.ui.activity.GroupMembersActivity;
import com.zalvenex.ui.activity.MainActivity;
import com.zalvenex.ui.activity.NewMessageActivity;
import com.zalvenex.ui.adapter.ContactsListAdapter;

import es.dratafen.skeleton.util.GeneralUtils;
import es.dratafen.skeleton.util.connection.HttpConnectionUtil;

import java.util.ArrayList;
import java.util.List;

public class ContactFragments extends BaseContactsFragment {
	
	/**
	 * Extra key for the selected-contacts list, used both for the lists this fragment sends and
	 * for the one it reads back.
	 */
	public static final String KEY_LIST_CONTACTS_SELECTED = "contacts_selected";
	private final int REQUEST_SELECT_GROUP_MEMBERS = 1;
	
	private List<OnPageContact> preSelectedContacts;
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);		
		
		List<OnPageContact> readContacts = DataAccessController.getInstance().getAllContacts();
		
		// Pre-select the contacts requested by the starter activity
		if (preSelectedContacts != null) {
			for (int i = 0; i < preSelectedContacts.size(); i++) {
				// Matching relies on OnPageContact equality; a pre-selected contact with no match
				// is skipped.
				int index = readContacts.indexOf(preSelectedContacts.get(i));
				if (index >= 0) {
					OnPageContact contact = readContacts.get(index);
					contact.setIsSelected(true);
				}
			}
		}
		
		m_AdapterContacts = new ContactsListAdapter(
				m_Activity, readContacts, ContactsController.getInstance().getContactsStatus(), onGroupExpandClick);
		m_ListViewContacts.setAdapter(m_AdapterContacts);
	}
	
	public void setPreSelectedContacts(List<OnPageContact> contacts) {
		preSelectedContacts = contacts;
	}
	
	@Override
	protected void onItemClickHandler(AdapterView<?> parent, View v, int position, long id) {
		Object object = parent.getAdapter().getItem(position);
		if (object != null) {
			OnPageContact contact = (OnPageContact)object;
			// Flips the tapped contact's selection and redraws the list.
			m_AdapterContacts.setContactSelected(contact, !contact.isSelected());
			m_AdapterContacts.notifyDataSetChanged();
		}
	}
	
	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		m_Menu = menu;
		inflater.inflate(R.menu.contacts_fragment, menu);
		MenuItem newMsgItem = menu.findItem(R.id.contacts_new_message);
		MenuItem acceptItem = menu.findItem(R.id.contacts_accept);
		// The flag shows exactly one of the new-message and accept items.
		if(m_IsEditItemMenu){
			newMsgItem.setVisible(true);
			acceptItem.setVisible(false);
		}else{
			newMsgItem.setVisible(false);
			acceptItem.setVisible(true);			
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case R.id.contacts_accept:
		case R.id.contacts_new_message:
			Intent intent = new Intent(m_Activity, NewMessageActivity.class);
			// Accept and new message both send the current selection to NewMessageActivity.
			intent.putParcelableArrayListExtra(KEY_LIST_CONTACTS_SELECTED, (ArrayList<OnPageContact>)getSelectedContacts());
			m_Activity.startActivity(intent);
			// Inside MainActivity, the main screen also switches back to its default fragment.
			if (m_Activity instanceof MainActivity) {
				((MainActivity)m_Activity).openDefaultFragment();
			}
			break;
		case R.id.contacts_refresh:
			// Flujo simple. Si hay permiso, usar
			if (checkContacsPermissions()) {
				syncContacts();
			}
			break;
		}
		return false;
	}	
	
	@Override
	protected void syncContacts() {
		if (HttpConnectionUtil.isConnectionActive(m_Activity)) {
			new SyncAllContactsTask().execute();
		} else {
			showAlertDialog(R.string.dialog_error_title_no_connection,
					R.string.dialog_error_msg_no_connection);
		}
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (requestCode) {
		case REQUEST_SELECT_GROUP_MEMBERS:
			if (resultCode == FragmentActivity.RESULT_OK) {
				if (data != null) {
					List<? extends Parcelable> readParcels =
							data.getParcelableArrayListExtra(KEY_LIST_CONTACTS_SELECTED);
					if (!GeneralUtils.isNullOrEmpty(readParcels)) {
						for (Parcelable parcel: readParcels) {
							OnPageContact contact = (OnPageContact)parcel;
							if (contact != null) {
								// Each returned contact's own flag is applied, so members
								// deselected in the group screen are deselected here too.
								m_AdapterContacts.setContactSelected(contact, contact.isSelected());
							}
						}
						m_AdapterContacts.notifyDataSetChanged();
					}
				}
			}
			break;
		default:
			break;
		}
	}
	
	private List<OnPageContact> getSelectedContacts() {
		return m_AdapterContacts.getSelectedContacts();
	}
	
	@Override
	protected int getFragmentLayout() {
		return R.layout.fragment_contacts;
	}
	
	private class SyncAllContactsTask extends BaseContactsFragment.SyncContactsTask {
		
		@Override
		protected List<OnPageContact> doInBackground(String... params) {
			
			// Rebuilds contacts from scratch, then returns the freshly stored list.
			ContactsController.getInstance().startSyncFromScratch();
			
			return DataAccessController.getInstance().getAllContacts();
		}
	}
	
	private View.OnClickListener onGroupExpandClick = new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {
			// The clicked view's tag is read as the row position in the adapter.
			int position = (Integer)v.getTag();
			OnPageContact group = (OnPageContact)m_AdapterContacts.getItem(position);
			// Type 3 is a group
			if (3 == group.getType()) {
				// Group members are only opened when online; offline, an error dialog is shown
				// instead.
				if (HttpConnectionUtil.isConnectionActive(m_Activity)) {
					Intent intent = new Intent(m_Activity, GroupMembersActivity.class);
					intent.putExtra(GroupMembersActivity.KEY_GROUP_ID, group.getUID());
					intent.putParcelableArrayListExtra(
							KEY_LIST_CONTACTS_SELECTED, (ArrayList<? extends Parcelable>) getSelectedContacts());
					startActivityForResult(intent, REQUEST_SELECT_GROUP_MEMBERS);
				} else {
					showAlertDialog(R.string.dialog_error_title_no_connection, R.string.dialog_error_msg_no_connection);
				}
			}
		}
	};
	
}
