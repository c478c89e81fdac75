/*
 * Outgoing variant of the incoming list fragment: it reuses the parent's message list, undo
 * adapter and empty-list handling, but supplies OutgoingMessagesAdapter, deletes through the
 * outgoing store of DataAccessController and opens messages marked as outgoing. Each start also
 * enqueues an immediate poller run with the flag set to false.
 */
package com.zalvenex.ui.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;

import com.nhaarman.listviewanimations.itemmanipulation.swipedismiss.contextualundo.ContextualUndoAdapter;
import com.zalvenex.controller.DataAccessController;
import com.zalvenex.model.OnPageMessage;
import com.zalvenex.ui.activity.MessageActivity;
import com.zalvenex.ui.adapter.OutgoingMessagesAdapter;
import com.zalvenex.worker.PollerWorker;

import java.util.ArrayList;
import java.util.List;

public class ListOutgoingMessagesFragment extends ListIncomingMessagesFragment implements ContextualUndoAdapter.DeleteItemCallback, AbsListView.OnScrollListener, AdapterView.OnItemClickListener {

	private OutgoingMessagesAdapter _outMessagesAdapter;

    @Override
    public void onStart() {
        super.onStart();
        PollerWorker.enqueueNow(requireContext(), false);
    }

	/**
	 * Replaces the parent's list reference, updates the empty-list state, then pushes the new list
	 * into the adapter built by getCustomAdapter.
	 */
	@Override
	public void refreshView(List<OnPageMessage> list){
		_messageList = list;
		checkEmptyList();

		_outMessagesAdapter.refreshData(_messageList);
	}
	
	@Override
	protected BaseAdapter getCustomAdapter(){
		// The reference is kept so that refreshView can hand later lists to this adapter.
		_outMessagesAdapter = new OutgoingMessagesAdapter(_mActivity, _messageList);

		return _outMessagesAdapter;
	}

	@Override
	public void deleteItem(int position) {
		// position indexes _messageList. The stored message is deleted before the in-memory entry
		// is removed, then the undo adapter redraws.
		OnPageMessage item = _messageList.get(position);

        DataAccessController.getInstance().deleteOutgoingMessage(item);
        _messageList.remove(position);
		
		checkEmptyList();
		
		_undoAdapter.notifyDataSetChanged();
	}

	@Override
	public void onItemClick(AdapterView<?> parent, final View view, int position, long id) {
		OnPageMessage message = (OnPageMessage) parent.getAdapter().getItem(position);
		
		Intent intent = new Intent(_mActivity, MessageActivity.class);
		
		Bundle bundle = new Bundle();
		bundle.putParcelable(KEY_ITEMLIST_MESSAGE, message);
		bundle.putInt(KEY_POSITION_SELECT_ITEM_LIST, position);
		// false marks the message as outgoing; the clicked position and a copy of the current list
		// travel with it.
		bundle.putBoolean(KEY_TYPE_MESSAGE, false);
		
		intent.putExtras(bundle);
		intent.putParcelableArrayListExtra(KEY_INTENT_LIST_MESSAGE, new ArrayList<OnPageMessage>(_messageList));

        startActivity(intent);

	}
}
