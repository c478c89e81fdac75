/*
 * Hosts the incoming and outgoing message lists as two tabs whose child fragments take turns in
 * one shared container, and loads each list off the main thread with GetAllMessageTask, which
 * hands the result to the matching child through refreshView. A broadcast receiver, registered in
 * onViewCreated and removed in onDestroyView, reacts to poller start and stop, new-data and
 * connectivity events. A pull-to-refresh enqueues a poller run and opens an action mode with a
 * status text; that mode closes half a second after the poller-stops broadcast. _activeTabs
 * records the tab on screen. It is saved across recreation and decides which list onResume reloads
 * and whether the delete-all menu item is shown. Deleting all incoming messages asks for
 * confirmation, then runs DeleteAllMessageInTask, whose callbacks show and dismiss a progress
 * dialog and reload the incoming list.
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
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.view.ActionMode;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.zalvenex.R;
import com.zalvenex.controller.DataAccessController;
import com.zalvenex.model.OnPageMessage;
import com.zalvenex.receiver.ReceiverEvents;
import com.zalvenex.task.CheckLoginStatusTask;
import com.zalvenex.task.DeleteAllMessageInTask;
import com.zalvenex.ui.activity.NewMessageActivity;
import com.zalvenex.ui.activity.utils.CustomAlertDialog;
import com.zalvenex.ui.activity.utils.CustomProgressGetAttachment;
import com.zalvenex.ui.activity.utils.OnEnableSwipeToRefresh;
import com.zalvenex.ui.activity.utils.SwipeRefreshLayout;
import com.zalvenex.ui.activity.utils.ViewUtils;
import com.zalvenex.worker.PollerWorker;

import es.dratafen.skeleton.util.connection.HttpConnectionUtil;

import java.util.ArrayList;
import java.util.List;

public class ListMessagesFragment extends Fragment implements
        SwipeRefreshLayout.OnRefreshListener, ActionMode.Callback,
        OnEnableSwipeToRefresh, DeleteAllMessageInTask.DeleteMessageInListener {

	private Activity _mActivity;
	private LinearLayout _tabInMessages, _tabOutMessages;
	private ActionMode mActionMode;
	private ListIncomingMessagesFragment _inMessagesFragment;
	private ListOutgoingMessagesFragment _outMessagesFragment;
	private CustomProgressGetAttachment m_AlertProgress;

	/**
	 * Tags for the child fragment transactions and the two tab identifiers; the TYPE_ values are
	 * what GetAllMessageTask receives and what _activeTabs holds.
	 */
	private final String KEY_IN_MESSAGES_FRAG = "in_messages_fragment",
			KEY_OUT_MESSAGES_FRAG = "out_messages_fragment", 
			TYPE_IN_MESSAGE = "in_message",
			TYPE_OUT_MESSAGE = "out_message";
	

    private SwipeRefreshLayout _swipeRefresh;
	private final String KEY_CURRENT_ACTIVE_TAB = "active_tabs";
	/**
	 * Holds TYPE_IN_MESSAGE or TYPE_OUT_MESSAGE once a child fragment has been created, and is
	 * null before that; it is written by createInMessagesFragment, createOutMessagesFragment and
	 * state restore.
	 */
	private String _activeTabs;
	private ImageView _imgNoConnection;
    /**
     * 0 means the action mode was opened by a pull-to-refresh and 1 means it was opened by
     * onShowMessage; the value picks the action bar text and decides whether onCancelRefresh
     * finishes the mode.
     */
    private int _typeMessage = 0;
	/**
	 * Assigned when the options menu is inflated; tab clicks then toggle its visibility.
	 */
	private MenuItem itemDelete;

    /**
	 * Mandatory empty constructor for the fragment manager to instantiate the
     * fragment (e.g. upon screen orientation changes).
	 */
	public ListMessagesFragment() {}
	
	/**
	 * Shows the no-connection image only while HttpConnectionUtil reports no active connection; it
	 * runs on start and on each connection-change broadcast.
	 */
	private void refreshConnectionView() {
		int visibility = (HttpConnectionUtil.isConnectionActive(_mActivity) ? View.GONE : View.VISIBLE);
		_imgNoConnection.setVisibility(visibility);
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		_mActivity = activity;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		return inflater.inflate(R.layout.fragment_list_messages, container, false);
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
        // Without this, onCreateOptionsMenu and onOptionsItemSelected would not be called for this
        // fragment.
        setHasOptionsMenu(true);

        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(ReceiverEvents.EVENT_POLLER_STARTS);
        intentFilter.addAction(ReceiverEvents.EVENT_POLLER_STOPS);
        intentFilter.addAction(ReceiverEvents.EVENT_POLLER_NEW_DATA_UPDATES);
        intentFilter.addAction(ReceiverEvents.EVENT_CONNECTION_CHANGE);

        // Registered with the host activity for each view and unregistered in onDestroyView.
        _mActivity.registerReceiver(eventReceiver, intentFilter);

		_tabInMessages = (LinearLayout) getView().findViewById(
				R.id.list_messages_tab_in);
		_tabOutMessages = (LinearLayout) getView().findViewById(
				R.id.list_messages_tab_out);
		_imgNoConnection = (ImageView) getView().findViewById(R.id.list_messages_no_connection);
		
		_swipeRefresh = (SwipeRefreshLayout) getView().findViewById(R.id.swipe_container);
		_swipeRefresh.setColorScheme(R.color.onpage_green_light,
				R.color.onpage_blue_light, R.color.onpage_green_light,
				R.color.onpage_blue_light);

        _swipeRefresh.setOnRefreshListener(this);
		_swipeRefresh.setEnabled(true);

		_tabInMessages.setOnClickListener(listenerTabs);
		_tabOutMessages.setOnClickListener(listenerTabs);
		
		// On recreation the tab saved in onSaveInstanceState is rebuilt and reloaded; on a first
		// creation the incoming tab is shown. onResume then reloads the active tab once more.
		if(savedInstanceState != null){
			this._activeTabs = savedInstanceState.getString(KEY_CURRENT_ACTIVE_TAB);
			getMessageActiveTabs();
		} else {
			createInMessagesFragment();
			getAllMessageTask(TYPE_IN_MESSAGE);
		}

	}


    @Override
    public void onStart() {
        super.onStart();
        refreshConnectionView();

        // The login status check starts only when a connection is active.
        if(HttpConnectionUtil.isConnectionActive(_mActivity)) {
            CheckLoginStatusTask.getInstance().start();
        }

    }

    @Override
    public void onStop() {
        super.onStop();

        // Dismissing here keeps the delete-all progress dialog from staying up after the fragment
        // is no longer visible.
        dismissProgressDialog();
    }

    @Override
    public void onRefresh() {
        // Asks for an immediate poller run; the action mode opened with type 0 shows the
        // refreshing text until the poller-stops broadcast reaches cancelPullToRefresh.
        requestPollerUpdates();

        _typeMessage = 0;
        mActionMode = ((AppCompatActivity) _mActivity).startSupportActionMode(this);
    }
	
	@Override
	public void onShowMessage() {
		// A new action mode starts only if none is open, so an open refresh mode is kept as is,
		// with its type.
		if(mActionMode == null){
            _typeMessage = 1;
			mActionMode = ((AppCompatActivity) _mActivity).startSupportActionMode(this);
		}
	}

    @Override
    public void onCancelRefresh() {
        // Only a mode opened by onShowMessage (type 1) is finished here; a refresh mode (type 0)
        // stays until the poller stops.
        if(mActionMode != null && _typeMessage != 0){
            mActionMode.finish();
        }

        _swipeRefresh.resetProgressBar();
    }

	@Override
	public boolean onCreateActionMode(ActionMode mode, Menu menu) {
		// The custom view replaces the action mode title. Type 0 shows swipe_refreshing and any
		// other type shows swipe_to_refresh, and both slide in with the cortin_down animation.
		LayoutInflater mInflater = (LayoutInflater)_mActivity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		RelativeLayout customNav = (RelativeLayout) mInflater.inflate(R.layout.view_refresh_action_bar, null);
		mode.setCustomView(customNav);

		TextView textActionBarRefresh = (TextView) customNav.findViewById(R.id.texto_action_bar_refresh);
		
		if(_typeMessage == 0){
			textActionBarRefresh.setVisibility(View.VISIBLE);
			textActionBarRefresh.setText(R.string.swipe_refreshing);
		}
		else{
			textActionBarRefresh.setVisibility(View.VISIBLE);
			textActionBarRefresh.setText(R.string.swipe_to_refresh);
		}
		
		Animation anim = AnimationUtils.loadAnimation(_mActivity, R.anim.cortin_down);
		textActionBarRefresh.startAnimation(anim);

		
		// Returning true lets the action mode start.
		return true;
	}



    @Override
	public void onDestroyActionMode(ActionMode mode) {
		// Clearing the reference is what lets onShowMessage open a new mode later.
		mActionMode = null;
	}

	private CountDownTimer countDown() {
		// With a 500 ms total and a 1000 ms interval, the empty onTick does nothing useful, so the
		// timer serves only as a half-second delay before the action mode is finished.
		return new CountDownTimer(500, 1000) {
			public void onTick(long millisUntilFinished) {
			}

			public void onFinish() {
				if(mActionMode != null){
					mActionMode.finish();
				}
			}
		};
	}

	
	/**
	 * Triggered by the poller-stops broadcast: it hides the swipe spinner at once and finishes the
	 * action mode 500 ms later.
	 */
	public void cancelPullToRefresh(){
		_swipeRefresh.setRefreshing(false);
		
		CountDownTimer timer = countDown();
		timer.start();
	}

    private void getAllMessageTask(String typeMessage){
        GetAllMessageTask task = new GetAllMessageTask();
        task.execute(typeMessage);
    }

    /**
     * Reads one message type from DataAccessController on a background thread, then routes the
     * result to the matching child fragment on the main thread.
     */
    private class GetAllMessageTask extends AsyncTask<String, Void, List<OnPageMessage>>{
        String typeMessage;

        GetAllMessageTask(){
            this.typeMessage = "";
        }

        @Override
        protected void onPreExecute() {
            // The progress bar starts only when the swipe gesture is not already showing its own
            // refresh indicator.
            if(!_swipeRefresh.isRefreshing()){
                _swipeRefresh.startProgressBar();
            }

            super.onPreExecute();
        }

        @Override
        protected List<OnPageMessage> doInBackground(String... params) {
            // The type is kept on the task so that onPostExecute knows which child to update; any
            // other string leaves the empty list.
            this.typeMessage = params[0];
            List<OnPageMessage> list = new ArrayList<OnPageMessage>();


            if(TYPE_IN_MESSAGE.equals(typeMessage)){
                list = DataAccessController.getInstance().getAllIncomingMessages();
            }
            else if(TYPE_OUT_MESSAGE.equals(typeMessage)){
                list = DataAccessController.getInstance().getAllOutgoingMessages();
            }

            return list;
        }

        @Override
        protected void onPostExecute(List<OnPageMessage> result) {
            if(_swipeRefresh != null){
                _swipeRefresh.stopProgressBar();
            }

            // A null result shows the error dialog, while an empty list is still passed to the
            // child. A list goes only to a child whose fragment object has been created.
            if(result!=null){
                if(_inMessagesFragment != null && TYPE_IN_MESSAGE.equals(typeMessage)){
                    _inMessagesFragment.refreshView(result);
                }
                else if(_outMessagesFragment != null && TYPE_OUT_MESSAGE.equals(typeMessage)){
                    _outMessagesFragment.refreshView(result);
                }
            }
            else{
                ViewUtils.customAlertDialog(_mActivity, getString(R.string.dialog_error_title), getString(R.string.dialog_error_msg_loading_data)).show();
            }
        }
    }

	/**
	 * The incoming fragment instance is created once and reused. executePendingTransactions runs
	 * the replace at once, so the swap has finished before _activeTabs changes and the list is
	 * loaded.
	 */
	private void createInMessagesFragment(){
		FragmentManager fragmentManager = getChildFragmentManager();

        if(_inMessagesFragment == null){
		    _inMessagesFragment = new ListIncomingMessagesFragment();
		}

		fragmentManager
				.beginTransaction()
				.replace(R.id.list_messages_fragment_content, _inMessagesFragment, KEY_IN_MESSAGES_FRAG)
				.commit();
		fragmentManager.executePendingTransactions();

		_activeTabs = TYPE_IN_MESSAGE;
		// The listener is set again on every call here, while the outgoing fragment gets it only
		// when it is first created.
		_inMessagesFragment.setOnEnableSwipeToRefreshListener(this);

	}

	private void createOutMessagesFragment(){
		FragmentManager fragmentManager = getChildFragmentManager();

        if(_outMessagesFragment == null){
		    _outMessagesFragment = new ListOutgoingMessagesFragment();
            _outMessagesFragment.setOnEnableSwipeToRefreshListener(this);
		}


		fragmentManager
				.beginTransaction()
				.replace(R.id.list_messages_fragment_content, _outMessagesFragment, KEY_OUT_MESSAGES_FRAG)
				.commit();
		fragmentManager.executePendingTransactions();

		_activeTabs = TYPE_OUT_MESSAGE;
	}
	
	@Override
	public void onDestroyView() {
		super.onDestroyView();

        _mActivity.unregisterReceiver(eventReceiver);
	}
	
	/**
	 * Each tab click highlights that tab, swaps in its fragment and reloads its list; the
	 * delete-all item is shown only for the incoming tab.
	 */
	private View.OnClickListener listenerTabs = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			if (v == _tabInMessages) {
				changeStateTabs(v);
				createInMessagesFragment();
                getAllMessageTask(TYPE_IN_MESSAGE);
                showDeleteIconAB();
			} else if (v == _tabOutMessages) {
				changeStateTabs(v);
				createOutMessagesFragment();
                getAllMessageTask(TYPE_OUT_MESSAGE);
                hideDeleteIconAB();
			}
		}
	};

	private void changeStateTabs(View viewClicked) {
		if (viewClicked == _tabInMessages) {
			changeStateTabsToSelect(_tabInMessages);
			changeStateTabsToUnSelect(_tabOutMessages);
		} else if (viewClicked == _tabOutMessages) {
			changeStateTabsToUnSelect(_tabInMessages);
			changeStateTabsToSelect(_tabOutMessages);
		}
	}

	private void changeStateTabsToSelect(View viewSelected) {
		viewSelected.setBackgroundResource(R.drawable.custom_tabs_select);
	}

	private void changeStateTabsToUnSelect(View viewUnSelected) {
		viewUnSelected.setBackgroundResource(R.drawable.custom_tabs_unselect);
	}
	
	/**
	 * Expects _activeTabs to be set already; any value other than TYPE_IN_MESSAGE rebuilds and
	 * loads the outgoing tab.
	 */
	private void getMessageActiveTabs() {

		if(_activeTabs.equals(TYPE_IN_MESSAGE)) {
			createInMessagesFragment();
            getAllMessageTask(TYPE_IN_MESSAGE);
		} else {
			createOutMessagesFragment();
            getAllMessageTask(TYPE_OUT_MESSAGE);
		}
	}
	
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		
		outState.putString(KEY_CURRENT_ACTIVE_TAB, _activeTabs);
	}

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater menuInflater) {
        menuInflater.inflate(R.menu.main, menu);
		itemDelete = menu.findItem(R.id.main_delete_all_message);
		// Visible only while the incoming tab is active; for example, after a rotation on the
		// outgoing tab the item stays hidden.
		itemDelete.setVisible(TYPE_IN_MESSAGE.equals(_activeTabs));
    }

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int itemId = item.getItemId();

		switch (itemId) {
		case R.id.main_new_message:

            // The new-message screen opens only with an active connection; otherwise an error
            // dialog is shown.
            if(HttpConnectionUtil.isConnectionActive(_mActivity)) {
                Intent intentNewMessage = new Intent(_mActivity, NewMessageActivity.class);
                _mActivity.startActivity(intentNewMessage);
            }
            else{
                ViewUtils.customAlertDialog(_mActivity,
                        getString(R.string.dialog_error_title_no_connection),
                        getString(R.string.dialog_error_msg_no_connection)).show();
            }


			break;

		case R.id.main_delete_all_message:
			deleteAllMessageIn();
			
			break;
		default:
			return false;
		}

		return false;
	}


	/**
	 * Deletion runs only if the user accepts the dialog; cancel has no action. The task reports
	 * back through onBeforeDeletetingAllMessagesIn and onAfterDeletetingAllMessagesIn.
	 */
	private void deleteAllMessageIn() {
		Runnable actionClickAccept = new Runnable() {
			@Override
			public void run() {
                DeleteAllMessageInTask.DeleteMessageInListener callback = ListMessagesFragment.this;

                DeleteAllMessageInTask deleteAllMessageIn = new DeleteAllMessageInTask(_mActivity, callback);
                deleteAllMessageIn.execute();
			}
		};

        CustomAlertDialog dialog = new CustomAlertDialog(_mActivity,
                getString(R.string.dialog_alert_title),
                getString(R.string.dialog_alert_delete_all_messageIn));

		dialog.setOnClickAccept(actionClickAccept);
		dialog.setOnClickCancel(null);
		dialog.show();
	}


    private void requestPollerUpdates() {
        // Enqueues a poller run at once with the flag set to true; the outgoing list fragment
        // enqueues with false on each start.
        PollerWorker.enqueueNow(requireContext(), true);
    }

	 private BroadcastReceiver eventReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			// The poller-starts event is ignored. New data reloads every tab whose fragment
			// exists, whether or not it is on screen.
			if(intent!=null) {
				String action = intent.getAction();

                if(ReceiverEvents.EVENT_POLLER_NEW_DATA_UPDATES.equals(action)){
                    if(_inMessagesFragment != null) {
                        getAllMessageTask(TYPE_IN_MESSAGE);
                    }
                    if(_outMessagesFragment != null) {
                        getAllMessageTask(TYPE_OUT_MESSAGE);
                    }
				} else if(!ReceiverEvents.EVENT_POLLER_STARTS.equals(action)) {
					if(ReceiverEvents.EVENT_POLLER_STOPS.equals(action)) {
						cancelPullToRefresh();
					} else if(ReceiverEvents.EVENT_CONNECTION_CHANGE.equals(action)) {
						refreshConnectionView();
					}
				}
			}
		}
	};

    @Override
    public void onResume() {
        super.onResume();
        // Reloads the active tab every time the fragment resumes, for example when returning from
        // the message or new-message screen.
        getMessageActiveTabs();
    }


	@Override
	public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
		return false;
	}

	@Override
	public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
		return true;
	}

	
	@Override
	public void setEnableSwipeToRefresh(boolean enable) {
		_swipeRefresh.setEnabled(enable);
	}
	
	private void showDeleteIconAB(){
		itemDelete.setVisible(true);
	}

    private void hideDeleteIconAB(){
		itemDelete.setVisible(false);
	}


    /**
     * After the task finishes, the progress dialog closes and the incoming list is read again so
     * it shows the result.
     */
    @Override
    public void onAfterDeletetingAllMessagesIn() {
        dismissProgressDialog();
        getAllMessageTask(TYPE_IN_MESSAGE);
    }

    @Override
    public void onBeforeDeletetingAllMessagesIn() {
        showProgressDialog();
    }

    /**
     * Each call creates a new dialog; dismissProgressDialog nulls the reference, so a second
     * dismiss, such as the one in onStop, does nothing.
     */
    private void showProgressDialog(){
        m_AlertProgress = new CustomProgressGetAttachment(_mActivity);
        m_AlertProgress.setMessage(getString(R.string.dialog_deleting_all_messages));
        m_AlertProgress.show();
    }

    private void dismissProgressDialog(){
        if (m_AlertProgress != null){
            m_AlertProgress.dismiss();
            m_AlertProgress = null;
        }
    }
}
