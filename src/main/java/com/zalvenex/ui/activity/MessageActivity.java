/*
 * Shows a swipeable pager of messages passed in the launching intent, starting at the selected
 * position, and finishes itself when launched without extras or when every page has been removed.
 * Back and home navigation are held back while the current page is a MessageInFragment with its
 * reply bar visible; in that case the back event goes to that fragment instead.
 */
package com.zalvenex.ui.activity;

import android.os.Bundle;
import android.view.MenuItem;

import androidx.fragment.app.Fragment;

import com.zalvenex.R;
import com.zalvenex.ui.activity.utils.CustomViewPager;
import com.zalvenex.ui.adapter.MessagePagerAdapter;
import com.zalvenex.ui.fragment.MessageInFragment;
import com.zalvenex.ui.fragment.ListIncomingMessagesFragment;

import java.util.ArrayList;

public class MessageActivity extends BaseActivity
{
	public static final String KEY_MESSAGE_SHOW = "com.zalvenex.ui.activity.MessageActivity.message";
	public static final String KEY_MESSAGE_NUM_TOTAL_MESSAGE = "com.zalvenex.ui.activity.MessageActivity.num_total_message";
	public static final String KEY_MESSAGE_CURRENT_POSITION = "com.zalvenex.ui.activity.MessageActivity.current_position";
	private CustomViewPager _viewPager; 
	private MessagePagerAdapter _viewPagerAdapter;
	
	
	
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.pageradapter_message_screen);
		
		configActionBar();

		// Without extras there is nothing to show, so the activity finishes and the pager fields
		// stay null. A missing position defaults to 0 through getInt.
		if (getIntent()!=null && getIntent().getExtras()!=null) {
			Bundle params = getIntent().getExtras();
			int position = params.getInt(ListIncomingMessagesFragment.KEY_POSITION_SELECT_ITEM_LIST);
			boolean isInMessage = params.getBoolean(ListIncomingMessagesFragment.KEY_TYPE_MESSAGE);
			ArrayList listMessages = getIntent().getParcelableArrayListExtra(ListIncomingMessagesFragment.KEY_INTENT_LIST_MESSAGE);

			_viewPager = findViewById(R.id.message_pager_adapter);
			_viewPagerAdapter = new MessagePagerAdapter(this, getSupportFragmentManager(), listMessages, isInMessage);
			_viewPager.setAdapter(_viewPagerAdapter);
			_viewPager.setCurrentItem(position);
		}else{
			finish();
		}
		
	}
	
	@Override
	protected void onDestroy()
	{
	    super.onDestroy();
	}
	
	public boolean onOptionsItemSelected(MenuItem item)
	{
		switch (item.getItemId())
		{
			case android.R.id.home:
				// Home is reported as handled even when a visible reply bar keeps the screen open.
				if (!isBackBlocked())
					finish();
				return true;
			default:
				return super.onOptionsItemSelected(item);
		}
	}

	public void setPagingEnabled(boolean enabled) {
		// Null when onCreate finished early for lack of extras.
		if (_viewPager!=null)
			_viewPager.setPagingEnabled(enabled);
	}

	public void removePosition(int position){
		if (_viewPagerAdapter!=null) {
			_viewPagerAdapter.remove(position);
			// E.g. removing the last remaining page leaves a count of 0 and closes the screen.
			if (_viewPagerAdapter.getCount() <= 0) {
				finish();
			}
		}
	}

	@Override
	public void onBackPressed() {
		if (!isBackBlocked()) {
			try {
				super.onBackPressed();
			}catch (IllegalStateException e) {
				supportFinishAfterTransition();
			}
		}
	}

	/**
	 * When it returns true it has already passed the back event to the fragment, so callers must
	 * not handle back again. It uses the pager and adapter without null checks, relying on
	 * onCreate having set them.
	 */
	private boolean isBackBlocked() {
		boolean blockBack = false;
		Fragment f = _viewPagerAdapter.getFragment(_viewPager.getCurrentItem());
		if(f instanceof MessageInFragment){
			MessageInFragment messageInFragment = (MessageInFragment) f;
			blockBack = messageInFragment.isVisibleNewReplyBar();
			if (blockBack)
				messageInFragment.onBackPressed();
		}
		return blockBack;
	}
}
