/*
 * Shows a read-only list of per-recipient message statuses passed in through intent extras, under
 * a header with a name taken from another extra. onCreate reads the extras, falling back to an
 * empty list and an empty name when there are none, and then builds the list view with a
 * StatusMessageAdapter. The up button closes the screen.
 */
package com.zalvenex.ui.activity;

import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.zalvenex.R;
import com.zalvenex.model.MessageStatus;
import com.zalvenex.ui.adapter.StatusMessageAdapter;
import com.zalvenex.ui.activity.utils.ViewUtils;

import java.util.ArrayList;
import java.util.List;

public class ChatMessageStatusActivity extends BaseActivity implements AbsListView.OnScrollListener {

	private static final String TAG = ChatMessageStatusActivity.class.getName();
	
	private List<MessageStatus> mListStatuses;

	private ListView m_ListViewStatuses;
	private StatusMessageAdapter m_AdapterStatuses;
	private TextView m_InfoText;

	private TextView m_CurrentRecipientName;
	/**
	 * Filled from the KEY_OPID extra and shown in the recipient-name header.
	 */
	private String m_Name;
	
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_chat_message_status);
		
		configActionBar();
		
		m_InfoText = findViewById(R.id.recipients_list_empty2);
		
		m_CurrentRecipientName = findViewById(R.id.text_recipient_name);
		m_ListViewStatuses = findViewById(R.id.message_out_list_status);
		
		// The fallback applies only when there are no extras at all; if extras exist without the
		// list key, getParcelableArrayListExtra returns null and that null goes to the adapter.
		if(getIntent() != null && getIntent().getExtras() != null){
			mListStatuses = getIntent().getParcelableArrayListExtra(ViewUtils.KEY_CHAT_MSG_STATUSES_LIST);
			m_Name = getIntent().getStringExtra(ViewUtils.KEY_OPID);
			
		}else{
			mListStatuses = new ArrayList<MessageStatus>();
			m_Name = "";
		}
		createStatusesListView();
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

	private void createStatusesListView() {
		// m_InfoText replaces the list while the adapter holds zero statuses.
		m_ListViewStatuses.setEmptyView(m_InfoText);
		m_ListViewStatuses.setOnScrollListener(this);
		m_AdapterStatuses =  new StatusMessageAdapter(this, mListStatuses);
		m_ListViewStatuses.setAdapter(m_AdapterStatuses);

		// The header is made visible only after its text is set.
		m_CurrentRecipientName.setText(m_Name);
		m_CurrentRecipientName.setVisibility(View.VISIBLE);
		
		
		m_ListViewStatuses.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				
								
			}
		});
	}

	
	/*******************************************************/
	/***  O N    S C R O L L    L I S T E N E R S ***/
	/*****************************************************/

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
	}

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
		View firstVisibleItemView = view.getChildAt(firstVisibleItem);

        boolean firstVisible = (firstVisibleItemView != null) && ((firstVisibleItemView.getTop() ) >= view.getPaddingTop());
		
	}

	

}
