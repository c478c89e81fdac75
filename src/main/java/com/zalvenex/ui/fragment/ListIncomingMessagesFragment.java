/*
 * Lists incoming messages with swipe-to-delete and undo, opens a tapped message in
 * MessageActivity, and tells a host listener when pull-to-refresh may start. onCreateView finds
 * the list and empty views and calls createUi, which wraps an IncomingMessagesAdapter over
 * _messageList inside a ContextualUndoAdapter; refreshView later hands in new data. When a swipe
 * is confirmed, the undo adapter calls deleteItem, which marks the message read if needed, deletes
 * it through DataAccessController and drops it from the list. checkEmptyList reports to the
 * refresh listener, so setOnEnableSwipeToRefreshListener must run before the list can turn out
 * empty.
 */
package com.zalvenex.ui.fragment;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.ScrollView;

import androidx.fragment.app.Fragment;

import com.nhaarman.listviewanimations.itemmanipulation.swipedismiss.contextualundo.ContextualUndoAdapter;
import com.zalvenex.R;
import com.zalvenex.controller.DataAccessController;
import com.zalvenex.controller.StatusController;
import com.zalvenex.model.MessageStatus;
import com.zalvenex.model.OnPageMessage;
import com.zalvenex.ui.activity.MessageActivity;
import com.zalvenex.ui.activity.utils.OnEnableSwipeToRefresh;
import com.zalvenex.ui.adapter.IncomingMessagesAdapter;

import es.dratafen.skeleton.util.GeneralUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * 
 * Fragment to show a list of incoming messages.
 * 
 */
public class ListIncomingMessagesFragment extends Fragment implements ContextualUndoAdapter.DeleteItemCallback,
                                                                      AbsListView.OnScrollListener,
                                                                      AdapterView.OnItemClickListener {

    public static final String KEY_INTENT_LIST_MESSAGE = "list_message";
    public static final String KEY_ITEMLIST_MESSAGE = "itemlist_incomming";
    public static final String KEY_TYPE_MESSAGE = "is_inMessage";
    public static final String KEY_POSITION_SELECT_ITEM_LIST = "position";
    
    protected final int TIME_COUNT_DOWN_DELETE_MESSAGE = 5000;

    protected Activity _mActivity;
    protected ListView _listView;
    protected ScrollView _emptyListView;
    protected List<OnPageMessage> _messageList;

    protected ContextualUndoAdapter _undoAdapter;
    private IncomingMessagesAdapter _inMessagesAdapter;

    private OnEnableSwipeToRefresh _listenerSwipeToRefresh;


    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        this._mActivity = activity;
    }

    @Override
    public void onDetach() {
        // The undo adapter exists only once createUi has run, hence the null check before
        // cancelling its countdown on detach.
        super.onDetach();
        if (_undoAdapter != null) {
            _undoAdapter.cancelCountDown();
        }
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        ViewGroup rootView = (ViewGroup) inflater.inflate(R.layout.fragment_list_message, container, false);

        _listView = (ListView) rootView.findViewById(R.id.message_list_view);
        _emptyListView = (ScrollView) rootView.findViewById(R.id.message_list_empty);

        // Created only when null, so a list handed in earlier through refreshView is kept when the
        // view is rebuilt.
        if (_messageList == null) {
            _messageList = new ArrayList<>();
        }

        createUi();
        return rootView;
    }

    protected void createUi() {

        // getCustomAdapter also stores the inner adapter in _inMessagesAdapter, which refreshView
        // and the listener sync rely on.
        _undoAdapter = new ContextualUndoAdapter(getCustomAdapter(), R.layout.view_undo_row, R.id.undo_row_undobutton, this);
        _undoAdapter.setAbsListView(_listView);
        _listView.setAdapter(_undoAdapter);

        _listView.setOnItemClickListener(this);
        _listView.setOnScrollListener(this);
    }

    protected void checkEmptyList() {

        // A null or empty list hides the list, shows the empty scroll view and enables
        // swipe-to-refresh, since there is nothing to scroll.
        if (!GeneralUtils.isNullOrEmpty(_messageList)) {
            _listView.setVisibility(View.VISIBLE);
            _emptyListView.setVisibility(View.GONE);
        } else {
            _listView.setVisibility(View.GONE);
            _emptyListView.setVisibility(View.VISIBLE);
            _listenerSwipeToRefresh.setEnableSwipeToRefresh(true);
        }
    }

    /**
     * Needs onCreateView to have run, since the views and the inner adapter are created there;
     * visibility is updated before the adapter gets the new list.
     */
    public void refreshView(List<OnPageMessage> messageList) {
        _messageList = messageList;
        checkEmptyList();
        _inMessagesAdapter.refreshData(messageList);
    }

    @SuppressWarnings("rawtypes")
    protected BaseAdapter getCustomAdapter() {

        _inMessagesAdapter = new IncomingMessagesAdapter(_mActivity, _messageList);
        return _inMessagesAdapter;
    }

    @Override
    public void deleteItem(int position) {

        // The message is fetched before removal so its id and read state are still available;
        // position indexes _messageList directly.
        OnPageMessage message = _messageList.get(position);

        // Unread messages are first marked READ through StatusController and only then deleted.
        if (!message.isRead()) {
            StatusController.getInstance().updateStatus(message.getId(), MessageStatus.STATUS.READ.toValue());
        }

        DataAccessController dac = DataAccessController.getInstance();
        dac.deleteIncomingMessage(message);

        _messageList.remove(position);
        checkEmptyList();
        _undoAdapter.notifyDataSetChanged();
    }

    public void setOnEnableSwipeToRefreshListener(OnEnableSwipeToRefresh listenerSwipeToRefresh) {
        this._listenerSwipeToRefresh = listenerSwipeToRefresh;

        // sync the new listener with the list's current scroll position
        if (_listView != null && listenerSwipeToRefresh != null && _inMessagesAdapter != null) {
            final int firstVisible = _listView.getFirstVisiblePosition();
            // Example: first visible 3 and last visible 8 give 5; with no children laid out the
            // difference is -1, which the clamp turns into 0.
            final int visibleCount = Math.max(0, _listView.getLastVisiblePosition() - firstVisible);
            final int totalCount = _inMessagesAdapter.getCount();
            // Runs the same check a real scroll would, so a listener attached after layout gets
            // the current state at once.
            onScroll(_listView, firstVisible, visibleCount, totalCount);
        }
    }

    @Override
    public void onScroll(AbsListView listview, int firstVisible, int visibleCount, int totalCount) {
        if (_listenerSwipeToRefresh != null) {
            // Refresh is enabled only when a child view exists at index firstVisible and its top
            // sits flush with the list's top padding; an empty adapter always disables it.
            final View firstItem = totalCount > 0 ? listview.getChildAt(firstVisible) : null;
            _listenerSwipeToRefresh.setEnableSwipeToRefresh(firstItem != null && firstItem.getTop() == listview.getPaddingTop());
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // The item comes from the parent's adapter, which is the undo wrapper, at the clicked
        // position.
        OnPageMessage selectItemList = (OnPageMessage) parent.getAdapter().getItem(position);
        Intent openMessageScreen = new Intent(_mActivity, MessageActivity.class);

        Bundle mBundle = new Bundle();
        mBundle.putParcelable(KEY_ITEMLIST_MESSAGE, selectItemList);
        mBundle.putInt(KEY_POSITION_SELECT_ITEM_LIST, position);
        mBundle.putBoolean(KEY_TYPE_MESSAGE, true);
        openMessageScreen.putExtras(mBundle);

        // Copied into an ArrayList because this extra requires that type, whatever List
        // implementation _messageList holds.
        openMessageScreen.putParcelableArrayListExtra(KEY_INTENT_LIST_MESSAGE,
                                                      new ArrayList<>(_messageList));
        startActivity(openMessageScreen);
    }
}
