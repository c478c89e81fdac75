/*
 * Hosts the ContactFragments fragment declared in the layout. It hands that fragment the
 * preselected contacts from the intent and switches its action item to the send icon. Home
 * finishes the activity.
 */
package com.zalvenex.ui.activity;

import android.os.Bundle;
import android.view.MenuItem;

import com.zalvenex.R;
import com.zalvenex.model.OnPageContact;
import com.zalvenex.ui.fragment.ContactFragments;

import java.util.List;

public class ContactActivity extends BaseActivity {

	private List<OnPageContact> _selectedContacts;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_contact);
		configActionBar();		
		
		// The fragment is declared in the layout; if it is not found, neither the preselection nor
		// the send icon is applied.
		ContactFragments contactFragment = (ContactFragments) getSupportFragmentManager().findFragmentById(R.id.fragment_contact);
		
		if(contactFragment != null){
			
			if(getIntent() != null){
				// The list may be null when the extra is absent and is passed on as it is.
				_selectedContacts = getIntent().getParcelableArrayListExtra(ContactFragments.KEY_LIST_CONTACTS_SELECTED);
				contactFragment.setPreSelectedContacts(_selectedContacts);
			}
			
			contactFragment.setIconItemSend();
		}

	}
	
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case android.R.id.home:
			finish();
			break;
		default:
			return super.onOptionsItemSelected(item);
		}
		return true;
	}
	
}
