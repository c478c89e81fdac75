/*
 * Shows the chat subjects held by DataAccessController, opens a chat when a row is tapped, and
 * reloads the list off the main thread on start, after poller updates and after deletions.
 * Pull-to-refresh enqueues the poller worker and opens an action mode bar with a message.
 * pollerReceiver is registered in onStart and removed in onStop. While registered, it reloads on
 * new data, ends the refresh on poller stop (the bar finishes after a 500 ms timer) and toggles
 * the offline icon on connection changes. Swiping a row away deletes that chat's messages through
 * a task whose callbacks show and dismiss a progress dialog. m_ListSubjects is shared state: each
 * reload replaces it, and add and delete change it in place.
 */
package com.zalvenex.ui.fragment;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.view.ActionMode;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.nhaarman.listviewanimations.itemmanipulation.swipedismiss.contextualundo.ContextualUndoAdapter;
import com.zalvenex.R;
import com.zalvenex.controller.DataAccessController;
import com.zalvenex.model.OnPageSubject;
import com.zalvenex.receiver.ReceiverEvents;
import com.zalvenex.task.CheckLoginStatusTask;
import com.zalvenex.task.DeleteAllMessagesFromChatTask;
import com.zalvenex.task.DeleteMessagesFromAllChatsTask;
import com.zalvenex.ui.activity.ChatActivity;
import com.zalvenex.ui.activity.NewMessageActivity;
import com.zalvenex.ui.activity.utils.CustomAlertDialog;
import com.zalvenex.ui.activity.utils.CustomProgressGetAttachment;
import com.zalvenex.ui.activity.utils.OnEnableSwipeToRefresh;
import com.zalvenex.ui.activity.utils.SwipeRefreshLayout;
import com.zalvenex.ui.activity.utils.ViewUtils;
import com.zalvenex.ui.adapter.SubjectsListAdapter;
import com.zalvenex.worker.PollerWorker;

import es.dratafen.skeleton.util.GeneralUtils;
import es.dratafen.skeleton.util.connection.HttpConnectionUtil;

import java.util.Collections;
import java.util.List;

public class ChatSubjectsFragment extends Fragment implements 
		ContextualUndoAdapter.DeleteItemCallback, 
		DeleteAllMessagesFromChatTask.DeleteAllMessagesFromChatListener,
		DeleteMessagesFromAllChatsTask.DeleteMessagesFromAllChatListener,
		SwipeRefreshLayout.OnRefreshListener,
		OnEnableSwipeToRefresh, 
		AbsListView.OnScrollListener,
		ActionMode.Callback {

	/**
	 * Request code that onActivityResult matches to take the subject created in
	 * NewMessageActivity.
	 */
	private final int REQUEST_NEW_SUBJECT = 1;

	private List<OnPageSubject> m_ListSubjects;
	
	private ListView m_ListViewSubjects;
	private ImageView m_ImgNoConnection;
	private TextView m_EmptyInfoText;
	private Activity m_Activity;
	
	/**
	 * Non-null while an action mode bar is shown; onDestroyActionMode clears it, which lets
	 * onShowMessage start a new one.
	 */
	private ActionMode m_ActionMode;
	/**
	 * Chooses the bar text: 0 is set by onRefresh (refreshing), 1 by onShowMessage (swipe hint);
	 * onCancelRefresh only finishes a type 1 bar.
	 */
	private int m_TypeMessage = 0;
	
	private SwipeRefreshLayout m_SwipeRefresh;
	private SubjectsListAdapter m_AdapterSubjects;
	
	private ContextualUndoAdapter m_UndoAdapter;
	private CustomProgressGetAttachment m_AlertProgress;
	
	private boolean m_IsEditItemMenu = true;
	private OnEnableSwipeToRefresh m_ListenerSwipeToRefresh;


	public ChatSubjectsFragment() {}
	
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		// Kept as the Context for inflating, dialogs, receivers and intents; adapters built in
		// onActivityCreated depend on it being set first.
		m_Activity = activity;
	}
	
    @Override
    public void onDetach(){
        super.onDetach();
        // The undo adapter exists only after onActivityCreated, hence the null check before
        // cancelling its pending countdown.
        if (m_UndoAdapter != null) {
			m_UndoAdapter.cancelCountDown();
		}
    }

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
				
		View layout = inflater.inflate(R.layout.fragment_chat_subjects, container, false);
		m_ListViewSubjects = (ListView) layout.findViewById(R.id.subjects_list);
		m_EmptyInfoText = (TextView) layout.findViewById(R.id.subjects_list_empty);
		m_ImgNoConnection = (ImageView) layout.findViewById(R.id.list_messages_no_connection);
		m_SwipeRefresh = (SwipeRefreshLayout) layout.findViewById(R.id.swipe_container);
	    // Sheme colors for animations
		m_SwipeRefresh.setColorScheme(R.color.onpage_green_light, 
				R.color.onpage_blue_light, 
				R.color.onpage_green_light, 
				R.color.onpage_blue_light);
		m_SwipeRefresh.setOnRefreshListener(this);
		m_SwipeRefresh.setEnabled(true);
		return layout;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		setHasOptionsMenu(true);
		
		// First load runs synchronously so the adapters have data at once; later loads come from
		// UpdateChatSubjectsAsyncTask and replace this list.
		m_ListSubjects = DataAccessController.getInstance().getAllSubjects();
		m_ListViewSubjects.setEmptyView(m_EmptyInfoText);
		m_AdapterSubjects = new SubjectsListAdapter(m_Activity, m_ListSubjects);
		// The undo adapter wraps the subjects adapter and is what the list view shows, so swipe
		// dismissals call back deleteItem on this fragment.
		m_UndoAdapter = new ContextualUndoAdapter(m_AdapterSubjects, R.layout.view_undo_row, R.id.undo_row_undobutton, this);
		m_UndoAdapter.setAbsListView(m_ListViewSubjects);
		m_ListViewSubjects.setAdapter(m_UndoAdapter);
		m_ListViewSubjects.setOnItemClickListener(m_OnSubjectClick);
		m_ListViewSubjects.setOnScrollListener(this);
	}
	
	@Override
	public void onStart() {
		super.onStart();
		
		// Order matters: the offline icon is set first, the login check runs only when online,
		// then the list reloads before the receiver starts delivering poller events.
		refreshConnectionView();
		if (HttpConnectionUtil.isConnectionActive(m_Activity)) {
				CheckLoginStatusTask.getInstance().start();
		}
		
		refreshView();
		m_Activity.registerReceiver(pollerReceiver, makeBroadcastIntentFilter());
		
	}

	@Override
	public void onResume() {
		super.onResume();		
		m_ListenerSwipeToRefresh = this;
	}

	@Override
	public void onStop() {
		super.onStop();		
		dismissProgressDialog();
		if (pollerReceiver != null) {
			m_Activity.unregisterReceiver(pollerReceiver);
		}
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (requestCode) {
		case REQUEST_NEW_SUBJECT:
			if (resultCode == FragmentActivity.RESULT_OK) {
				if (data != null) {
					OnPageSubject subject = data.getParcelableExtra(OnPageSubject.NEW_SUBJECT);
					
					// The new subject is inserted, the list re-sorted by OnPageSubject's natural
					// order and pushed to the adapter before the chat itself is opened.
					m_ListSubjects.add(subject);
					Collections.sort(m_ListSubjects);
					m_AdapterSubjects.refreshData(m_ListSubjects);
					m_AdapterSubjects.notifyDataSetChanged();

					startChat(subject);
				}
			}
			break;
		default:
			break;
		}
	}

	@Override
	public void onDestroyView() {		
		super.onDestroyView();
	}
	
	private void requestPollerUpdates() {
		// Runs the poller now; its start, stop and new-data broadcasts come back through
		// pollerReceiver.
		PollerWorker.enqueueNow(requireContext(), true);
	}
	
	private void refreshConnectionView() {
		// The no-connection image is shown only while offline.
		int visibility = (HttpConnectionUtil.isConnectionActive(m_Activity)) ? View.GONE : View.VISIBLE;
		m_ImgNoConnection.setVisibility(visibility);
	}

	@Override
	public void onDestroyActionMode(ActionMode mode) {		
		m_ActionMode = null;
	}

	@Override
	public boolean onCreateActionMode(ActionMode mode, Menu menu) {
	
		LayoutInflater layoutInflater = (LayoutInflater) 
				m_Activity.getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
		RelativeLayout rl = (RelativeLayout) layoutInflater.inflate(R.layout.view_refresh_action_bar, null);
		// The inflated view replaces the default action mode title.
		mode.setCustomView(rl);
		TextView texto = (TextView) rl.findViewById(R.id.texto_action_bar_refresh);
		// m_TypeMessage must be set before startSupportActionMode, because this callback reads it
		// when the mode is created.
		if(m_TypeMessage == 0){
			texto.setVisibility(View.VISIBLE);
			texto.setText(R.string.swipe_refreshing);
		}else{
			texto.setVisibility(View.VISIBLE);
			texto.setText(R.string.swipe_to_refresh);
		}
		Animation cortinadown = AnimationUtils .loadAnimation(m_Activity, R.anim.cortin_down);
		texto.startAnimation(cortinadown);

		return true;
	}
	
	@Override
	public boolean onActionItemClicked(ActionMode mode, MenuItem item) {

		// The bar has no menu items, so no click is handled.
		return false;
	}

	@Override
	public boolean onPrepareActionMode(ActionMode mode, Menu menu) {

		return true;
	}

	// Definir el listener
	@Override
	public void onRefresh() {
		// Al actualizar mandar el poller
		requestPollerUpdates();
		m_TypeMessage = 0;
		// Type 0 keeps the bar up past onCancelRefresh; it finishes only when the poller stop
		// broadcast runs the countdown.
		m_ActionMode = ((AppCompatActivity) m_Activity).startSupportActionMode(this);
	}
	
	@Override
	public void onShowMessage() {
		// Starts an action mode only when none is shown, so a running refresh keeps its own bar
		// and its type.
		if (m_ActionMode == null) {
			m_TypeMessage = 1;
			m_ActionMode = ((AppCompatActivity) m_Activity).startSupportActionMode(this);
		}
	}

	
	@Override
	public void onCancelRefresh() {
		// A refreshing bar (type 0) stays; only the swipe hint is finished here, while the
		// progress bar is reset in both cases.
		if (m_ActionMode != null && m_TypeMessage != 0) {
			m_ActionMode.finish();
		}
		m_SwipeRefresh.resetProgressBar();
	}
	
	/**
	 * Called on poller stop: the spinner stops at once, and the action mode bar is finished half a
	 * second later.
	 */
	public void cancelPullToRefresh() {
		m_SwipeRefresh.setRefreshing(false);
		countDown().start();
	}
	
	private BroadcastReceiver pollerReceiver = new BroadcastReceiver() {
		
		@Override
		public void onReceive(Context context, Intent intent) {
			if (intent != null) {
				final String action = intent.getAction();
				if (ReceiverEvents.EVENT_POLLER_NEW_DATA_UPDATES.equals(action)) {
					refreshView();
				} else if (ReceiverEvents.EVENT_POLLER_STARTS.equals(action)) {
					// Do nothing
				} else if (ReceiverEvents.EVENT_POLLER_STOPS.equals(action)) {
					cancelPullToRefresh();
				} else if (ReceiverEvents.EVENT_CONNECTION_CHANGE.equals(action)) {
					refreshConnectionView();
				}
			}
		}
	};
	
	private CountDownTimer countDown() {
		// Total 500 ms with a 1000 ms interval, so only onFinish does work.
		return new CountDownTimer(500, 1 * 1000) {

			@Override
			public void onTick(long millisUntilFinished) {
			}

			@Override
			public void onFinish() {
				if (m_ActionMode != null) {
					m_ActionMode.finish();
				}
			}
		};
	}

	@Override
	public void setEnableSwipeToRefresh(boolean enable) {
		m_SwipeRefresh.setEnabled(enable);
	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
	}

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
		// Enable the swipe refresh when the list is scrolled to top.
		View v = view.getChildAt(firstVisibleItem);
		// Swipe-to-refresh is enabled only when the looked-up child exists and its top sits at the
		// list's top padding; otherwise it is disabled so scrolling is not taken as a refresh.
		if (v != null && v.getTop() == view.getPaddingTop()) {
			setEnableSwipeToRefresh(true);
		} else {
			setEnableSwipeToRefresh(false);
		}
	}
	
	private void refreshView() {
		// The empty/visible state is set from the current list before the asynchronous reload
		// replaces it.
		checkEmptyList();
		new UpdateChatSubjectsAsyncTask().execute();
	}
	
	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		inflater.inflate(R.menu.chat_subjects_fragment, menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case R.id.chat_list_new_message:
			if (HttpConnectionUtil.isConnectionActive(m_Activity)){
				Intent pantMessage = new Intent(m_Activity, NewMessageActivity.class);
				pantMessage.putExtra(NewMessageActivity.KEY_NEW_CHAT_MESSAGE, 1);
				// The created subject comes back through onActivityResult with
				// REQUEST_NEW_SUBJECT.
				startActivityForResult(pantMessage, REQUEST_NEW_SUBJECT);
			}else{
				var dialog = ViewUtils.customAlertDialog(m_Activity, 
						getString(R.string.dialog_error_title_no_connection),
						getString(R.string.dialog_error_msg_no_connection));
				dialog.show();
			}
			break;
		case R.id.delete_chats:
			deleteAllChats();
			break;
		}
		// Returns false for every item, handled or not.
		return false;
	}

	@Override
	public void deleteItem(int position) {
		try {
			// A position that no longer exists in m_ListSubjects throws IndexOutOfBoundsException,
			// which is caught below, so nothing is deleted.
			String idSubject = m_ListSubjects.get(position).getID();
			
			// The deletion task gets the subject ID before the row leaves the local list; the
			// adapter is refreshed only in onAfterDeletingAllChatMessages.
			new DeleteAllMessagesFromChatTask(m_Activity, this).execute(new String[] {
					idSubject
			});
			
			m_ListSubjects.remove(position);
			checkEmptyList();
		} catch (IndexOutOfBoundsException e) {
			// Do nothing
		}
	}
	
	private void checkEmptyList() {
		if (!GeneralUtils.isNullOrEmpty(m_ListSubjects)) {
			m_ListViewSubjects.setVisibility(View.VISIBLE);
			m_EmptyInfoText.setVisibility(View.GONE);
		} else {
			m_ListViewSubjects.setVisibility(View.GONE);
			m_EmptyInfoText.setVisibility(View.VISIBLE);
			// With the list hidden, onScroll cannot re-enable swipe-to-refresh, so it is turned on
			// here to keep refresh reachable.
			setEnableSwipeToRefresh(true);
		}
	}

	// DeleteAllMessagesFromChatListener callback
	@Override
	public void onBeforeDeletingAllChatMessages() {
		showProgressDialog();
	}

	@Override
	public void onAfterDeletingAllChatMessages() {
		dismissProgressDialog();
		// The adapter receives the list already missing the deleted subject, and the undo wrapper
		// is notified too so its rows redraw.
		m_AdapterSubjects.refreshData(m_ListSubjects);
		m_AdapterSubjects.notifyDataSetChanged();
		m_UndoAdapter.notifyDataSetChanged();
	}

	@Override
	public void onBeforeDeletingAllMessages() {
		showProgressDialog();
	}
	
	@Override
	public void onAfterDeletingAllMessages() {
		dismissProgressDialog();
		// After deleting every chat the list is reloaded from the data store rather than cleared
		// by hand.
		refreshView();
	}
	
	private void showProgressDialog() {
		// getActivity() is used so no dialog is created once the fragment is detached.
		Activity activity = getActivity();
		if (activity != null) {
			m_AlertProgress = new CustomProgressGetAttachment(activity);
			m_AlertProgress.setMessage(getString(R.string.dialog_deleting_all_messages));
			m_AlertProgress.show();
		}
	}
	
	private void dismissProgressDialog() {
		if (m_AlertProgress != null) {
			m_AlertProgress.dismiss();
			// Cleared after dismissing, so onStop and the task callbacks can both call this
			// without dismissing twice.
			m_AlertProgress = null;
		}
	}
	
	private IntentFilter makeBroadcastIntentFilter() {
		final IntentFilter filter = new IntentFilter();
		
		// These four actions are the ones pollerReceiver distinguishes.
		filter.addAction(ReceiverEvents.EVENT_POLLER_NEW_DATA_UPDATES);
		filter.addAction(ReceiverEvents.EVENT_POLLER_STARTS);
		filter.addAction(ReceiverEvents.EVENT_POLLER_STOPS);
		filter.addAction(ReceiverEvents.EVENT_CONNECTION_CHANGE);
		
		return filter;
	}
	
	private void startChat(OnPageSubject subject) {
		Intent intent = new Intent(m_Activity, ChatActivity.class);
		intent.putExtra(ChatActivity.KEY_CHAT_SUBJECT, subject);
		m_Activity.startActivity(intent);
	}
	
	private AdapterView.OnItemClickListener m_OnSubjectClick = new AdapterView.OnItemClickListener() {
		
		@Override
		public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
			// The item comes from the list's adapter, which is the undo wrapper.
			Object object = parent.getAdapter().getItem(position);
			if (object != null) {
				startChat((OnPageSubject)object);
			}
		}
	};
	
	private void deleteAllChats() {		
		Runnable runOk = new Runnable() {
			
			@Override
			public void run() {
				// The task runs only when the user accepts; its before and after callbacks return
				// to this fragment.
				new DeleteMessagesFromAllChatsTask(ChatSubjectsFragment.this).execute();
			}
		};
		
		CustomAlertDialog dialog = new CustomAlertDialog(
				m_Activity, getString(R.string.dialog_alert_title), getString(R.string.dialog_alert_delete_all_messageIn));
		dialog.setOnClickAccept(runOk);
		// Cancelling only closes the dialog.
		dialog.setOnClickCancel(null);
		dialog.show();
	}
	
	private class UpdateChatSubjectsAsyncTask extends AsyncTask<Void, Void, List<OnPageSubject>> {

		@Override
		protected void onPreExecute() {
			// When a pull refresh is already showing, no second progress indicator is started.
			if (!m_SwipeRefresh.isRefreshing()) {
				m_SwipeRefresh.startProgressBar();
			}
		}

		@Override
		protected List<OnPageSubject> doInBackground(Void... params) {
			// The subject list is read on a background thread.
			return DataAccessController.getInstance().getAllSubjects();
		}

		@Override
		protected void onPostExecute(List<OnPageSubject> result) {
			if (m_SwipeRefresh != null) {
				m_SwipeRefresh.stopProgressBar();
			}
			
			// The field is replaced by the new list, so later deleteItem positions refer to this
			// result.
			m_ListSubjects = result;
			m_AdapterSubjects.refreshData(m_ListSubjects);
			m_AdapterSubjects.notifyDataSetChanged();
		}
	}
	public void setIconItemSend(){
		this.m_IsEditItemMenu = false;
	}
}
