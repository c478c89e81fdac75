/*
 * Shows one outgoing message as a page inside MessageActivity: a message tab with subject, date,
 * linkified body, attachments and a position counter; a recipients tab listing each recipient with
 * one status; and a side drawer listing every status of a tapped recipient. The message comes from
 * the fragment arguments. createStatusForRecipients then builds three structures from it that the
 * recipients adapter and the row click handler read by the same index. A broadcast receiver reacts
 * to poller events: new data reloads the message, recipients, any open status drawer and the
 * replies, while a stop or new-data event clears the refresh spinner started from the menu.
 * Opening the status drawer turns off the activity's paging and closing it turns paging back on.
 */
package com.zalvenex.ui.fragment;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.text.util.Linkify;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.SlidingDrawer;
import android.widget.TextView;

import androidx.core.view.MenuItemCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;

import com.zalvenex.R;
import com.zalvenex.controller.DataAccessController;
import com.zalvenex.model.MessageStatus;
import com.zalvenex.model.OnPageContact;
import com.zalvenex.model.OnPageMessage;
import com.zalvenex.receiver.ReceiverEvents;
import com.zalvenex.ui.activity.MessageActivity;
import com.zalvenex.ui.activity.utils.CustomAlertDialog;
import com.zalvenex.ui.activity.utils.ViewUtils;
import com.zalvenex.ui.adapter.RecipientsStatusMessageAdapter;
import com.zalvenex.ui.adapter.RepliesMessageAdapter;
import com.zalvenex.ui.adapter.StatusMessageAdapter;
import com.zalvenex.worker.PollerWorker;

import es.dratafen.skeleton.ui.widget.ClickableLinksTextView;
import es.dratafen.skeleton.ui.widget.FullDrawerLayout;
import es.dratafen.skeleton.util.GeneralUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class MessageOutFragment extends Fragment implements DrawerLayout.DrawerListener {

    // *******************************************************************************************************************
    // ** ATTRS
    // *******************************************************************************************************************
    
    private Activity _mActivity;
    /**
     * Created in the constructor, registered in onActivityCreated and unregistered in
     * onDestroyView, so it only delivers events while a view exists.
     */
    private BroadcastReceiver pollerReceiver;

    // Slide panel and drawer
    private SlidingDrawer _slidingPanelReplies;
    private TextView _subjectMessage;
    private TextView _dateMessage;
    private ClickableLinksTextView _bodyMessage;
    private TextView _messageNum;
    /**
     * Total page count, shown as the denominator of the counter.
     */
    private int _numMessages;
    /**
     * Zero-based page index. It is shown one-based in the counter and passed to
     * MessageActivity.removePosition when the message is deleted.
     */
    private int _currentPosition;
    private FullDrawerLayout _drawerLayout;
    private RelativeLayout _contSliderStatus;
    // list views
    private ListView _listViewReplies;
    private ListView _listViewRecipients, _listViewStatus;
    /**
     * Recipient whose statuses fill the drawer. It is set on a row click and cleared when the
     * drawer closes, so refreshView only updates the drawer while it is showing.
     */
    private OnPageContact _selectedRecipient;
    // data
    private OnPageMessage _onPageMessage;
    private RepliesMessageAdapter _replyAdapter;
    private RecipientsStatusMessageAdapter _adapterRecipients;
    /**
     * _listRecipients and _listLastStatusRecipient are filled in step, so index i of both
     * describes the same recipient; the map holds that recipient's full status list.
     */
    private List<OnPageMessage> _listReplies;
    private List<OnPageContact> _listRecipients;
    private List<String> _listLastStatusRecipient;
    private HashMap<OnPageContact, List<MessageStatus>> _messageStatusRecipient;
    // Tabs
    private LinearLayout _tabMessage, _tabRecipients, _shootUpReplies, _shootDownReplies;
    private LinearLayout _contBodyMessage, _contBodyRecipients;
    // attachments container
    private LinearLayout _attachmentContainer;

    /**
     * Kept from onCreateOptionsMenu so the refresh spinner can be toggled later. It is null until
     * the menu is created, and every use checks for that.
     */
    private Menu _menu;

    private boolean drawerStatusOpened;

    // *******************************************************************************************************************
    // ** STATIC METHODS
    // *******************************************************************************************************************
    public static MessageOutFragment newInstance(int position, int numMessages, OnPageMessage message) {
        // Packs the page index, total and message into the arguments bundle; onActivityCreated
        // reads them back with the same keys.
        MessageOutFragment detail = new MessageOutFragment();
        Bundle args = new Bundle();
        args.putInt(MessageActivity.KEY_MESSAGE_CURRENT_POSITION, position);
        args.putInt(MessageActivity.KEY_MESSAGE_NUM_TOTAL_MESSAGE, numMessages);
        args.putParcelable(MessageActivity.KEY_MESSAGE_SHOW, message);
        detail.setArguments(args);
        return detail;

    }

    public MessageOutFragment() {
        pollerReceiver = new BroadcastReceiver() {
           @Override
           public void onReceive(Context context, Intent intent) {
              if (intent != null) {
                 String action = intent.getAction();

                 // New data ends a poll, so the spinner is cleared before the screen is rebuilt
                 // from stored data.
                 if (ReceiverEvents.EVENT_POLLER_NEW_DATA_UPDATES.equals(action)) {
                    setRefreshActionButtonState(false);
                    refreshView();
                 }
                 else if (!ReceiverEvents.EVENT_POLLER_STARTS.equals(action)) {
                    if (ReceiverEvents.EVENT_POLLER_STOPS.equals(action)) {
                       setRefreshActionButtonState(false);
                    }
                 }
              }
           }
        };
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Kept for context uses, dialogs, receiver registration and the MessageActivity checks
        // used for paging and deletion.
        this._mActivity = activity;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_message_out_screen, container, false);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Needed for onCreateOptionsMenu and onOptionsItemSelected to be called for this fragment.
        setHasOptionsMenu(true);
        // All three poller events are registered, so the spinner can be cleared when a poll ends
        // with or without new data. Registered for each view and unregistered in onDestroyView.
        IntentFilter pollerFilter = new IntentFilter();
        pollerFilter.addAction(ReceiverEvents.EVENT_POLLER_STARTS);
        pollerFilter.addAction(ReceiverEvents.EVENT_POLLER_STOPS);
        pollerFilter.addAction(ReceiverEvents.EVENT_POLLER_NEW_DATA_UPDATES);
        _mActivity.registerReceiver(pollerReceiver, pollerFilter);
        // Without arguments referenceUi is skipped, so the view fields and data stay null and the
        // page shows only the inflated layout.
        if (getArguments() != null) {
            _onPageMessage = getArguments().getParcelable(MessageActivity.KEY_MESSAGE_SHOW);
            _numMessages = getArguments().getInt(MessageActivity.KEY_MESSAGE_NUM_TOTAL_MESSAGE);
            _currentPosition = getArguments().getInt(MessageActivity.KEY_MESSAGE_CURRENT_POSITION);

            referenceUi();
        }
    }

    /**
     * Binds the views and fills them from _onPageMessage. Status data must be built before the
     * recipients list because the adapter is created from the lists that createStatusForRecipients
     * fills.
     */
    private void referenceUi() {
        // textviews
        _subjectMessage = (TextView) getView().findViewById(R.id.message_subject);
        _dateMessage = (TextView) getView().findViewById(R.id.message_date);
        _bodyMessage = (ClickableLinksTextView) getView().findViewById(R.id.message_body);
        _messageNum = (TextView) getView().findViewById(R.id.message_num_message);
        // Replies
        _listViewReplies = (ListView) getView().findViewById(R.id.message_list_replys_content);
        _listViewRecipients = (ListView) getView().findViewById(R.id.message_out_list_recipients);
        // tabs
        _tabMessage = (LinearLayout) getView().findViewById(R.id.list_tab_message);
        _tabRecipients = (LinearLayout) getView().findViewById(R.id.list_tab_recipients);
        _tabMessage.setOnClickListener(listenerTabs);
        _tabRecipients.setOnClickListener(listenerTabs);
        // cont de tabs
        _contBodyMessage = (LinearLayout) getView().findViewById(R.id.cont_message_body);
        _contBodyRecipients = (LinearLayout) getView().findViewById(R.id.cont_recipientes_body);
        // sliding panel
        _shootUpReplies = (LinearLayout) getView().findViewById(R.id.replies_shoot_up);
        _shootDownReplies = (LinearLayout) getView().findViewById(R.id.replies_shoot_down);
        _slidingPanelReplies = (SlidingDrawer) getView().findViewById(R.id.message_send_slidin_panel);
        _slidingPanelReplies.setOnDrawerOpenListener(onDrawerOpenListener);
        _slidingPanelReplies.setOnDrawerCloseListener(onDrawerCloseListener);
        // sliding receipt panel
        _drawerLayout = (FullDrawerLayout) getView().findViewById(R.id.message_out_drawerlayout);

        _drawerLayout.addDrawerListener(this);
        _contSliderStatus = (RelativeLayout) getView().findViewById(R.id.message_out_include_list_status);
        _listViewStatus = (ListView) _contSliderStatus.findViewById(R.id.message_out_list_status);

        // assign data to fields
        _subjectMessage.setText(_onPageMessage.getSubject());
        _dateMessage.setText(ViewUtils.getFormattedFullDate(_onPageMessage.getCreatedOn()));
        _bodyMessage.setText(_onPageMessage.getBody());
        _bodyMessage.addClickableExtendedLinks();
        // Clearing the auto-link mask stops the TextView from applying its own linking to text set
        // later; the links shown come from the explicit Linkify.addLinks call below.
        _bodyMessage.setAutoLinkMask(0);
        Linkify.addLinks(_bodyMessage, Linkify.ALL);
        _bodyMessage.setTextIsSelectable(true);

        // current position / size
        _messageNum.setText((_currentPosition + 1) + "/" + _numMessages);

        // attachments
        _attachmentContainer = (LinearLayout) getView().findViewById(R.id.message_attachments_container);

        // create status data for recipients
        createStatusForRecipients();

        // create list of recipients
        createListRecipients();

        // The container is made visible only when there are attachments; otherwise it keeps the
        // visibility set in the layout.
        if (!GeneralUtils.isNullOrEmpty(_onPageMessage.getAttachments())) {
            _attachmentContainer.setVisibility(View.VISIBLE);
            ViewUtils.createAttachmentView(_mActivity, _onPageMessage.getAttachments(), _attachmentContainer, false);
        }

        // replies
        updateReplies();
    }

    /**
     * Reloads replies for this message's id. If there are any, it shows the sliding panel and
     * gives the list a new adapter; if there are none, it hides the panel. Both referenceUi and
     * refreshView call it, so the panel follows the current reply count.
     */
    private void updateReplies() {
        // replies
        _listReplies = DataAccessController.getInstance().getReplies(_onPageMessage.getId());
        if (!GeneralUtils.isNullOrEmpty(_listReplies)) {
            showRepliesPanel();
            _replyAdapter = new RepliesMessageAdapter(_mActivity, _listReplies);
            _listViewReplies.setAdapter(_replyAdapter);
        } else
            hideRepliesPanel();
    }

    /**
     * The click handler uses the row position as an index into _listRecipients, the list the
     * adapter was built from. The drawer opens only when that recipient has statuses. Paging is
     * turned off at once rather than waiting for onDrawerOpened.
     */
    private void createListRecipients() {
        // arrange data
        _adapterRecipients = new RecipientsStatusMessageAdapter(_mActivity, _listRecipients, _listLastStatusRecipient);
        _listViewRecipients.setAdapter(_adapterRecipients);
        // Sizes the list to the full height of its rows, so every recipient is shown without the
        // list scrolling by itself.
        setListViewHeightBasedOnChildren(_listViewRecipients);
        _listViewRecipients.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                _selectedRecipient = _listRecipients.get(position);
                List<MessageStatus> list = _messageStatusRecipient.get(_selectedRecipient);
                if (!GeneralUtils.isNullOrEmpty(list)) {
                    _listViewStatus.setAdapter(new StatusMessageAdapter(_mActivity, list));
                    _drawerLayout.openDrawer(_contSliderStatus);
                    notifyPagingDisabled();
                }

            }
        });
    }

    /**
     * Reloads the message by id and rebuilds all status data as new collections, which the adapter
     * receives through refreshList. An open drawer is refreshed by looking up the old
     * _selectedRecipient in the rebuilt map, so the match depends on OnPageContact's equals and
     * hashCode.
     */
    private void refreshView() {
        _onPageMessage = DataAccessController.getInstance().getOutgoingMessage(_onPageMessage.getId());
        createStatusForRecipients();
        _adapterRecipients.refreshList(_listRecipients, _listLastStatusRecipient);
        setListViewHeightBasedOnChildren(_listViewRecipients);
        // status opened
        if (this.isDrawerStatusOpened() && _selectedRecipient != null) {
            List<MessageStatus> list = _messageStatusRecipient.get(_selectedRecipient);
            if (!GeneralUtils.isNullOrEmpty(list)) {
                ((StatusMessageAdapter)_listViewStatus.getAdapter()).setDataModel(list);
            }
        }
        updateReplies();
    }

    /**
     * Measures every adapter row and sets the list height to the sum of the rows plus the dividers
     * between them. A list with no adapter is left unchanged.
     */
    private void setListViewHeightBasedOnChildren(ListView listView) {
        ListAdapter listAdapter = listView.getAdapter();
        if (listAdapter == null) {
            // pre-condition
            return;
        }

        int totalHeight = 0;
        // Uses the ListView's current width in UNSPECIFIED mode as the width spec for each row.
        int desiredWidth = View.MeasureSpec.makeMeasureSpec(listView.getWidth(), View.MeasureSpec.UNSPECIFIED);
        View listItem = null;
        for (int i = 0; i < listAdapter.getCount(); i++) {
            // The previous row view is passed back as the convert view, so the adapter may reuse
            // one view to measure every row. The first row gets layout params so that measure has
            // params to work with.
            listItem = listAdapter.getView(i, listItem, listView);
            if (i == 0) {
                listItem.setLayoutParams(new ViewGroup.LayoutParams(desiredWidth, ViewGroup.LayoutParams.WRAP_CONTENT));
            }
            listItem.measure(desiredWidth, View.MeasureSpec.UNSPECIFIED);
            totalHeight += listItem.getMeasuredHeight();
        }

        ViewGroup.LayoutParams params = listView.getLayoutParams();
        // For example, 3 rows of 48 px with a 2 px divider give 144 + 2 × 2 = 148 px.
        params.height = totalHeight + (listView.getDividerHeight() * (listAdapter.getCount() - 1));
        listView.setLayoutParams(params);
        listView.requestLayout();
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        _menu = menu;
        inflater.inflate(R.menu.message_fragment_out, menu);
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        switch (item.getItemId()) {
            case android.R.id.home:
                // Consumed without any action.
                return true;

            case R.id.message_fragment_delete:
                deleteMessage();
                return true;

            case R.id.message_fragment_refresh:
                // The spinner is shown only when the menu exists. The receiver clears it on a stop
                // or new-data event.
                if (_menu != null) {
                    setRefreshActionButtonState(true);
                    requestPollerUpdates();
                }
                return true;

            default:
                return super.onOptionsItemSelected(item);
        }
    }

    /**
     * Shows the progress layout as the refresh item's action view while refreshing; a null action
     * view restores the normal item.
     */
    private void setRefreshActionButtonState(final boolean refreshing) {
        if(_menu != null){
            final MenuItem refreshItem = _menu.findItem(R.id.message_fragment_refresh);
            if (refreshItem != null) {
                if (refreshing) {
                    MenuItemCompat.setActionView(refreshItem, R.layout.custom_progress_action_bar);
                } else {
                    MenuItemCompat.setActionView(refreshItem, null);
                }
            }
        }
    }

    /**
     * Asks for confirmation first. On accept, it deletes the message through DataAccessController
     * and, if the host is MessageActivity, removes this page at _currentPosition. Cancel has no
     * action.
     */
    private void deleteMessage() {
        Runnable onAcceptDelete = new Runnable() {
            @Override

            public void run() {
                DataAccessController.getInstance().deleteOutgoingMessage(_onPageMessage);
                Activity activity = _mActivity;
                if (activity instanceof MessageActivity) {
                    MessageActivity messageActivity = (MessageActivity) activity;
                    messageActivity.removePosition(_currentPosition);
                }
            }
        };
        CustomAlertDialog customAlertDialog = new CustomAlertDialog(_mActivity, getString(R.string.dialog_alert_title),
                getString(R.string.dialog_alert_msg_confirm_delete_message));
        customAlertDialog.setOnClickAccept(onAcceptDelete);
        customAlertDialog.setOnClickCancel(null);
        customAlertDialog.show();
    }

    /**
     * Swaps the up and down indicators of the replies panel to match the drawer's state.
     */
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

    private void hideRepliesPanel() {
        if (_slidingPanelReplies != null)
            _slidingPanelReplies.setVisibility(View.GONE);
    }

    private void showRepliesPanel() {
        if (_slidingPanelReplies != null)
            _slidingPanelReplies.setVisibility(View.VISIBLE);
    }

    /**
     * Paging is changed only when the host is MessageActivity; any other activity is left as it
     * is.
     */
    private void notifyPagingEnabled() {
        Activity activity = _mActivity;
        if (activity instanceof MessageActivity) {
            MessageActivity messageActivity = (MessageActivity) activity;
            messageActivity.setPagingEnabled(true);
        }
    }

    private void notifyPagingDisabled() {
        Activity activity = _mActivity;
        if (activity instanceof MessageActivity) {
            MessageActivity messageActivity = (MessageActivity) activity;
            messageActivity.setPagingEnabled(false);
        }
    }

    /**
     * Groups the message's statuses by recipient, for example [A:sent, A:read, B:sent] gives
     * recipients [A, B], types [sent, sent] and the map A→[sent, read], B→[sent]. Statuses with an
     * empty opid are skipped. Every call replaces all three collections with new ones.
     */
    private void createStatusForRecipients() {

        _messageStatusRecipient = new HashMap<OnPageContact, List<MessageStatus>>();
        _listRecipients = new ArrayList<OnPageContact>();
        _listLastStatusRecipient = new ArrayList<String>();
        DataAccessController dataAccessController = DataAccessController.getInstance();
        for (MessageStatus messageStatus : _onPageMessage.getStatuses()) {
            String opid = messageStatus.getOpid();
            if(GeneralUtils.isNullOrEmpty(opid)){
                continue; // skip
            }
            OnPageContact contact = dataAccessController.getContactByOpid(opid);
            // A placeholder contact with only the OPID set stands in for an opid with no stored
            // contact. Grouping several statuses under it depends on OnPageContact equality, since
            // each placeholder is a new object.
            if (contact == null) {
                // unknown contact
                contact = new OnPageContact();
                contact.setOPID(opid);
            }
            List<MessageStatus> list = _messageStatusRecipient.get(contact);
            if (list == null) {
                list = new ArrayList<MessageStatus>();
                _messageStatusRecipient.put(contact, list);
                // store first status seen for this recipient
                _listLastStatusRecipient.add(messageStatus.getType());
                _listRecipients.add(contact);
            }
            list.add(messageStatus);
        }
    }

    /**
     * Clearing the selection stops refreshView from writing into a drawer that is no longer shown.
     */
    @Override
    public void onDrawerClosed(View view) {
        notifyPagingEnabled();
        setDrawerStatusOpened(false);
        _selectedRecipient = null;
    }

    @Override
    public void onDrawerOpened(View view) {
        notifyPagingDisabled();
        setDrawerStatusOpened(true);
    }

    @Override
    public void onDrawerSlide(View view, float slideOffset) {
    }

    @Override
    public void onDrawerStateChanged(int newState) {
    }

    private View.OnClickListener listenerTabs = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            // The tabs are matched by view identity, so only the two bound tab views change the
            // content.
            if (_tabMessage == view)
                showContMessageTabs();
            else if (_tabRecipients == view)
                showContRecipientsTabs();
        }
    };

    /**
     * Shows the message body, hides the recipients content and swaps the tab backgrounds.
     */
    private void showContMessageTabs() {
        _contBodyMessage.setVisibility(View.VISIBLE);
        _contBodyRecipients.setVisibility(View.GONE);
        _tabMessage.setBackgroundResource(R.drawable.custom_tabs_select_message_out);
        _tabRecipients.setBackgroundResource(R.drawable.custom_tabs_unselect);
    }

    /**
     * The reverse of showContMessageTabs: the recipients content is shown and the recipients tab
     * is marked selected.
     */
    private void showContRecipientsTabs() {
        _contBodyMessage.setVisibility(View.GONE);
        _contBodyRecipients.setVisibility(View.VISIBLE);
        _tabMessage.setBackgroundResource(R.drawable.custom_tabs_unselect);
        _tabRecipients.setBackgroundResource(R.drawable.custom_tabs_select_message_out);
    }

    /**
     * Set only by the DrawerLayout callbacks; refreshView reads it.
     */
    public boolean isDrawerStatusOpened() {
        return drawerStatusOpened;
    }

    public void setDrawerStatusOpened(boolean drawerStatusOpened) {
        this.drawerStatusOpened = drawerStatusOpened;
    }

   private void requestPollerUpdates() {
      // Queues an immediate poll. The outcome comes back through pollerReceiver.
      PollerWorker.enqueueNow(this.requireContext(), true);
   }

   @Override
   public void onDestroyView() {
      super.onDestroyView();
      
      // Balances the registration in onActivityCreated, which runs once for each new view.
      _mActivity.unregisterReceiver(pollerReceiver);
   }
}
