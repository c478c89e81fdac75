/*
 * Runs the chat screen for one subject. It loads the subject's messages and replies from local
 * storage, marks unread incoming messages as read, and lets the user write either the first
 * message of a new subject or a reply, with answer options and attachments. Sending goes through
 * SendMessageTask; on success the list is reloaded in the background. A broadcast receiver
 * registered in onCreate reacts to poller updates, newly picked attachments, poller stops and
 * connectivity changes. onPause saves the typed draft and onStart restores and deletes it.
 * Horizontal swipes over a message open a side drawer listing that message's per-recipient
 * statuses.
 */
package com.zalvenex.ui.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Parcelable;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.ContextMenu;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import androidx.appcompat.view.ActionMode;
import androidx.core.content.ContextCompat;
import androidx.drawerlayout.widget.DrawerLayout;

import com.zalvenex.OnPageApp;
import com.zalvenex.R;
import com.zalvenex.controller.DataAccessController;
import com.zalvenex.controller.StatusController;
import com.zalvenex.controller.ValidatorController;
import com.zalvenex.model.Attachment;
import com.zalvenex.model.ChatDraftMessage;
import com.zalvenex.model.MessageStatus;
import com.zalvenex.model.OnPageContact;
import com.zalvenex.model.OnPageMessage;
import com.zalvenex.model.OnPageSubject;
import com.zalvenex.model.PredefinedResponse;
import com.zalvenex.task.CheckLoginStatusTask;
import com.zalvenex.task.CreateChatMessagesStatusesListTask;
import com.zalvenex.task.CreateChatRecipientsListTask;
import com.zalvenex.task.DeleteAllMessagesFromChatTask;
import com.zalvenex.task.SendMessageTask;
import com.zalvenex.ui.activity.utils.AttachmentHelper;
import com.zalvenex.ui.activity.utils.CustomAlertDialog;
import com.zalvenex.ui.activity.utils.CustomAlertListAttachment;
import com.zalvenex.ui.activity.utils.CustomProgressGetAttachment;
import com.zalvenex.ui.activity.utils.OnEnableSwipeToRefresh;
import com.zalvenex.ui.activity.utils.SwipeRefreshLayout;
import com.zalvenex.ui.activity.utils.ViewUtils;
import com.zalvenex.ui.adapter.ChatSubjectMessagesAdapter;
import com.zalvenex.ui.adapter.RecipientsStatusMessageAdapter;
import com.zalvenex.ui.fragment.AttachmentView;
import com.zalvenex.worker.PollerWorker;
import com.zalvenex.ws.rest.response.SendMessageResponse;
import com.zalvenex.ws.rest.response.JSONResponse;
import com.zalvenex.receiver.ReceiverEvents;

import es.dratafen.skeleton.util.GeneralUtils;
import es.dratafen.skeleton.util.StringUtils;
import es.dratafen.skeleton.util.connection.HttpConnectionUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * The activity registers itself as the listener for its tasks, widgets, drawer and adapter, so
 * every asynchronous result lands back in the fields below on the UI thread.
 */
public class ChatActivity extends BaseActivity implements SendMessageTask.SendMessageListener,
        CustomAlertListAttachment.CustomAlertListAttachmetnListener,
        DeleteAllMessagesFromChatTask.DeleteAllMessagesFromChatListener, SwipeRefreshLayout.OnRefreshListener,
        OnEnableSwipeToRefresh, AbsListView.OnScrollListener, CompoundButton.OnCheckedChangeListener,
        ActionMode.Callback, DrawerLayout.DrawerListener, View.OnTouchListener,
        CreateChatRecipientsListTask.OnMessageContactsList,
        CreateChatMessagesStatusesListTask.OnChatMessagesStatusesList,
        ChatSubjectMessagesAdapter.OnTouchMessageListener {

    public static final String TAG = ChatActivity.class.getName();
    /**
     * Intent extra holding the parcelable OnPageSubject. onCreate finishes the activity when the
     * intent carries no extras at all.
     */
    public static final String KEY_CHAT_SUBJECT = "chat_subject";

    /**
     * Becomes true once the chat's recipients are known, either from getContactsList or because
     * the first message is outgoing. It stops sendReplyAll from starting the recipients task
     * again.
     */
    private boolean m_IsRecipients = false;
    /**
     * Chooses the "REPLYALL" instead of the "REPLY" message type when checkReplyMessage builds a
     * reply.
     */
    private boolean m_IsReplyAll = false;
    /**
     * True when the touched message has an empty sender OPID, which this class treats as an
     * outgoing message. It selects both the swipe direction that counts and which drawer opens.
     */
    private boolean m_IsSelectedOutputMsg = false;
    /**
     * m_NavigationVisible is whichever side drawer showMessageRecipientsList opened last; the
     * drawer callbacks switch its lock mode.
     */
    private DrawerLayout m_DrawerLayout;
    private LinearLayout m_NavigationVisible;
    private LinearLayout m_NavigationLayoutLeft;
    private LinearLayout m_NavigationLayoutRight;
    private MessageRecipientsHolder m_RecipientsHolderVisible;
    private MessageRecipientsHolder m_RecipientsLeftHolder;
    private MessageRecipientsHolder m_RecipientsRightHolder;
    private ToggleButton m_CheckBoxReplyAll;
    /**
     * A single adapter serves both drawer lists, so its rows always mirror m_ListRecipients
     * whichever side is shown.
     */
    private RecipientsStatusMessageAdapter m_AdapterMsgRecipientsStatus;
    private ChatSubjectMessagesAdapter m_ChatAdapter;
    private TextView m_InfoText;
    private ImageView m_ImgNoConnection;
    /**
     * Backs m_ChatAdapter and is replaced by a fresh list on each reload. Positions from the
     * adapter, the context menu and the touch callback all index into it.
     */
    private List<OnPageMessage> m_ChatMessages;
    private SwipeRefreshLayout m_SwipeRefresh;
    private List<PredefinedResponse> m_ListPredefinedResponses;
    /**
     * Built as a side effect of checkReplyMessage or checkPrimaryMessage, and then sent by
     * execTaskSendReply.
     */
    private OnPageMessage m_ReplyMessage;
    private OnPageSubject m_ChatSubject;
    private OnPageMessage m_ForwardMessage;
    /**
     * Message under the finger, set by defineTouchMessagePosition and cleared on ACTION_UP or
     * ACTION_CANCEL. showMessageRecipientsList only acts while it is set.
     */
    private OnPageMessage m_TouchMsg = null;
    /**
     * Distinct recipients in order of first appearance, paired with their grouped statuses. The
     * index of a drawer row equals the index in this list.
     */
    private List<OnPageContact> m_ListRecipients;
    private HashMap<OnPageContact, List<MessageStatus>> m_RecipientsMessageStatuses;
    private String m_MyName;
    /**
     * Newest incoming message found by setVisibleStateForLastMessages; it is the target of a
     * reply. When no incoming message exists it keeps its previous value.
     */
    private OnPageMessage m_LastReceivedMessage;
    /**
     * The reply target captured when a reply was built. After a successful send it is marked
     * REPLIED and reset to null.
     */
    private OnPageMessage m_RepliedMessage;
    private ListView m_ListViewMessages;
    private ScrollView m_NewReplyScrollContent;
    private EditText m_ReplyInput;
    private RadioGroup m_ReplyRadioGroup;
    private LinearLayout m_ReplyAttachContent;
    /**
     * Attachments pending for the next send. restoreDraft may replace the whole list with the
     * draft's list.
     */
    private List<Attachment> m_ReplyAttachments = new ArrayList<Attachment>();
    private View m_ReplyAddAttach;
    private ActionMode m_ActionMode;
    private View m_ReplySend;
    /**
     * m_TypeMessage is 0 for a pull-to-refresh and 1 for the swipe hint; it picks the action-mode
     * text and whether onCancelRefresh finishes the mode. m_MoveCalculation counts MOVE events in
     * the qualifying direction since the last DOWN.
     */
    private int m_TypeMessage = 0, m_MoveCalculation = 0;
    private LinearLayout m_ReplyBar;
    /**
     * The counter must exceed this value, so the drawer opens on the sixth qualifying MOVE event
     * of a gesture.
     */
    private static final int m_MaxCalculation = 5;
    /**
     * Set once a move is mostly horizontal and cleared on UP or CANCEL. While set,
     * onCreateContextMenu adds no items, so a swipe does not also open the message menu.
     */
    private boolean m_IsHorizontalDrawing = false;
    /**
     * Position picked from the context menu, kept until the confirmation dialog runs deleteItem.
     */
    private int m_DeletingPosition = -1;
    private float m_X1, m_Y1;
    /**
     * A private copy made by MotionEvent.obtain. It is non-null only between DOWN and UP/CANCEL
     * and must be recycled when the gesture ends.
     */
    private MotionEvent m_DownEvent;
    /**
     * Progress dialog shown while all chat messages are being deleted. It is dismissed by
     * onAfterDeletingAllChatMessages or onStop.
     */
    private CustomProgressGetAttachment m_AlertProgress;

    /**
     * Receiver for manage the incoming broadcast intents
     */
    private BroadcastReceiver pollerReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Only the four actions tested below do anything here; any other action in the filter
            // falls through with no effect.
            if (intent != null) {
                String action = intent.getAction();
                //Received when the remote server sent changes for update into subject_chat
                if (ReceiverEvents.EVENT_POLLER_NEW_DATA_UPDATES.equals(action)) {
                    // Reloads the chat from local storage, which the poller has already updated.
                    refreshMessages();
                //Received when a new attachment has been selected
                } else if (AttachmentActivity.INTENTFILTER_NEW_ATTACHMENT.equals(action)) {
                    // The new attachment is appended to the pending list. The attachment views are
                    // rebuilt even when the bundle is missing, which just redraws the current
                    // list.
                    Bundle bundle = intent.getExtras();
                    if (bundle != null) {
                        Attachment attachment = bundle.getParcelable(AttachmentActivity.KEY_NEW_ATTACHMENT);
                        m_ReplyAttachments.add(attachment);
                    }
                    showAttachmentReplies();
                //Received when poller run has been finished
                } else if (ReceiverEvents.EVENT_POLLER_STOPS.equals(action)) {
                    // Ends the pull-to-refresh spinner; the action-mode banner is closed half a
                    // second later by countDown.
                    cancelPullToRefresh();
                } else if (ReceiverEvents.EVENT_CONNECTION_CHANGE.equals(action)) {
                    refreshConnectionView();
                }
            }
        }
    };

    /**
     * Shows the no-connection icon only while HttpConnectionUtil reports no active connection.
     */
    private void refreshConnectionView() {
        int visibility = HttpConnectionUtil.isConnectionActive(this) ? View.GONE : View.VISIBLE;
        m_ImgNoConnection.setVisibility(visibility);
    }

    //----------------------------------------------------------------------------------------------
    //		Inherited methods
    //----------------------------------------------------------------------------------------------

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_chat);
        configActionBar();
        configDrawerLayout();
        m_ImgNoConnection = findViewById(R.id.list_messages_no_connection);
        // Load the layout components
        m_SwipeRefresh = findViewById(R.id.swipe_container);
        // The four colours of the refresh indicator alternate between the light green and light
        // blue resources.
        m_SwipeRefresh.setColorScheme(R.color.onpage_green_light, R.color.onpage_blue_light,
                R.color.onpage_green_light, R.color.onpage_blue_light);
        m_SwipeRefresh.setOnRefreshListener(this);
        m_SwipeRefresh.setEnabled(true);
        m_ListViewMessages = findViewById(R.id.messages_list);
        m_InfoText = findViewById(R.id.messages_list_empty);
        m_CheckBoxReplyAll = findViewById(R.id.check_box_reply_all);
        m_CheckBoxReplyAll.setOnCheckedChangeListener(this);
        // Load the message information
        if (getIntent() != null && getIntent().getExtras() != null) {
            m_ChatSubject = getIntent().getParcelableExtra(KEY_CHAT_SUBJECT);
            // The subject read here is used by both view builders below. The messages list must be
            // built first, because createReplyMessagesView reads m_ChatMessages to decide whether
            // to offer possible answers.
            if (m_ChatSubject != null) {
                TextView subject = findViewById(R.id.chat_subject);
                subject.setText(m_ChatSubject.getSubject());
                TextView contact = findViewById(R.id.chat_contact);
                contact.setText(m_ChatSubject.getContactName());
            }
            // Load chat messages
            createMessagesListView();
            // Create replies view
            createReplyMessagesView();
            //  Register broadcast poller
            ContextCompat.registerReceiver(this, pollerReceiver, makeBroadcastPollerIntentFilter(),
                    ContextCompat.RECEIVER_NOT_EXPORTED);
        } else {
            // The receiver was never registered, so it must not be unregistered in onDestroy
            pollerReceiver = null;
            // Without extras there is no subject to show, so the screen closes right away.
            finish();
        }
    }

    @Override
    public void onStart() {
        // The draft is restored before the reload so the reply input is refilled on every return
        // to the screen. The login check only starts when a connection is active.
        super.onStart();
        restoreDraft();
        refreshConnectionView();
        if (HttpConnectionUtil.isConnectionActive(this)) {
            CheckLoginStatusTask.getInstance().start();
        }
        refreshMessages();
    }

    @Override
    public void onStop() {
        super.onStop();
        // Dismissing here ensures the delete-all progress dialog does not outlive the visible
        // activity.
        dismissProgressDialog();
    }

    @Override
    public void onPause() {
        super.onPause();
        // Pairs with restoreDraft in onStart, which deletes the stored draft after reading it, so
        // a draft exists only while the screen is away.
        saveDraft();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Null only when onCreate finished early without registering the receiver.
        if (pollerReceiver != null) {
            unregisterReceiver(pollerReceiver);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.subject_chat, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Each handled item returns false after running its action; unhandled items go to the base
        // class.
        switch (item.getItemId()) {
            case android.R.id.home:
                this.finish();
                return false;
            case R.id.chat_recipients:
                showRecipientsList();
                return false;
            case R.id.chat_refresh:
                requestPollerUpdates();
                return false;
            case R.id.delete_message:
                deleteAllChatMessages();
                return false;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);
        // A long press that happens during a horizontal swipe produces an empty menu.
        if (m_IsHorizontalDrawing) {
            return;
        }
        getMenuInflater().inflate(R.menu.chat_context_menu, menu);
        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
        OnPageMessage message = m_ChatMessages.get(info.position);
        // The reply-all entry is hidden for every message, so only the delete and forward entries
        // are offered.
        MenuItem replyAllItem = menu.findItem(R.id.chat_message_reply_all);
        if (replyAllItem != null) {
            replyAllItem.setVisible(false);
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The menu info can be null, in which case each handled item is consumed without acting.
        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
        int itemId = item.getItemId();
        switch (itemId) {
            case R.id.message_fragment_delete:
                if (info != null) {
                    // Stored because the deletion runs later, from the confirmation dialog's
                    // accept callback.
                    m_DeletingPosition = info.position;
                    deleteMessage();
                }
                return true;
            case R.id.chat_message_forward:
                if (info != null) {
                    m_ForwardMessage = m_ChatMessages.get(info.position);
                    showAlertSendForwardMessage(true);
                }
                return true;
            case R.id.chat_message_reply_all:
                if (info != null) {
                    m_ForwardMessage = m_ChatMessages.get(info.position);
                    showAlertSendForwardMessage(false);
                }
                return true;
        }
        return super.onContextItemSelected(item);
    }

    @Override
    public void onBackPressed() {
        // Back closes whichever drawer is open, start side first, and only finishes the screen
        // when both are closed.
        if (m_DrawerLayout.isDrawerOpen(Gravity.START)) {
            m_DrawerLayout.closeDrawer(Gravity.START);
        } else if (m_DrawerLayout.isDrawerOpen(Gravity.END)) {
            m_DrawerLayout.closeDrawer(Gravity.END);
        } else {
            finish();
        }
    }

    @Override
    public void onDestroyActionMode(ActionMode mode) {
        m_ActionMode = null;
    }

    @Override
    public void onRefresh() {
        // A pull starts a poller run and shows the action-mode banner with the "refreshing" text.
        // The banner is finished 500 ms after EVENT_POLLER_STOPS arrives.
        requestPollerUpdates();
        m_TypeMessage = 0;
        m_ActionMode = startSupportActionMode(ChatActivity.this);
    }

    @Override
    public void onShowMessage() {
        // Shows the "swipe to refresh" hint banner, reusing the current action mode if one is
        // already open.
        m_TypeMessage = 1;
        if (m_ActionMode == null) {
            m_ActionMode = this.startSupportActionMode(ChatActivity.this);
        }
    }

    @Override
    public void onCancelRefresh() {
        // Only the hint banner (type 1) is closed here; a running refresh banner stays until the
        // poller stops.
        if (m_ActionMode != null && m_TypeMessage != 0) {
            m_ActionMode.finish();
        }
        m_SwipeRefresh.resetProgressBar();
    }

    @Override
    public boolean onCreateActionMode(ActionMode mode, Menu menu) {
        // The action mode shows a custom layout instead of menu items. Its text depends on
        // m_TypeMessage and drops in with the cortin_down animation.
        LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
        RelativeLayout customView = (RelativeLayout) inflater.inflate(R.layout.view_refresh_action_bar, null);
        mode.setCustomView(customView);
        TextView text = customView.findViewById(R.id.texto_action_bar_refresh);
        if (m_TypeMessage == 0) {
            text.setVisibility(View.VISIBLE);
            text.setText(R.string.swipe_refreshing);
        } else {
            text.setVisibility(View.VISIBLE);
            text.setText(R.string.swipe_to_refresh);
        }
        Animation anim = AnimationUtils.loadAnimation(this, R.anim.cortin_down);
        text.startAnimation(anim);
        return true;
    }

    @Override
    public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
        // The banner has no menu items, so there is nothing to handle.
        return false;
    }

    @Override
    public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
        return true;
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
        // Swipe-to-refresh is enabled only when the child found at that index starts exactly at
        // the list's top padding. For example, at the top of the list firstVisibleItem is 0, child
        // 0's top equals the padding, and pulling is allowed.
        View currentChild = view.getChildAt(firstVisibleItem);
        if (currentChild != null && currentChild.getTop() == view.getPaddingTop()) {
            setEnableSwipeToRefresh(true);
        } else {
            setEnableSwipeToRefresh(false);
        }
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        // Every branch returns false, so the ListView still gets each event for scrolling, clicks
        // and long presses; this method only records the gesture.
        int action = event.getActionMasked();
        switch (action) {
            case MotionEvent.ACTION_DOWN:

                Log.d(TAG, "onTouch: DOWN");
                // Note down the touch swipe start point
                m_DownEvent = MotionEvent.obtain(event);
                m_X1 = event.getX();
                m_Y1 = event.getY();
                // The move counter restarts with each new gesture.
                m_MoveCalculation = 0;
                break;
            case MotionEvent.ACTION_UP:
                // Fallthrough
            case MotionEvent.ACTION_CANCEL:
                Log.d(TAG, "onTouch: ACTION_UP");
                // Recycling returns the copied event to the pool; setting it to null makes later
                // MOVE events ignored until the next DOWN.
                if (m_DownEvent != null) {
                    m_DownEvent.recycle();
                    m_DownEvent = null;
                }
                m_IsHorizontalDrawing = false;
                m_TouchMsg = null;
                break;
            case MotionEvent.ACTION_MOVE:
                Log.d(TAG, "onTouch: MOVE");
                // MOVE events are ignored until a DOWN has been recorded.
                if (m_DownEvent != null) {
                    float x2 = event.getX();
                    float y2 = event.getY();
                    float dx = (x2 - m_X1);
                    float dy = (y2 - m_Y1);

                    // A move counts as horizontal when |dx| > |dy|; for example dx = 40, dy = 10
                    // is horizontal, while dx = 10, dy = -30 is vertical.
                    if (Math.abs(dx) > Math.abs(dy)) {
                        m_IsHorizontalDrawing = true;
                        // We have a horizontal swipe
                        if (dx > 0 && !m_IsSelectedOutputMsg) {
                            m_MoveCalculation++;
                            Log.d("", "direction is RIGHT");
                            if (m_MoveCalculation > m_MaxCalculation) {
                                showMessageRecipientsList();
                                return false;
                            } else if (m_MoveCalculation == 1) {
                                m_AdapterMsgRecipientsStatus.refreshList();
                            }
                        } else if (dx <= 0 && m_IsSelectedOutputMsg) {
                            m_MoveCalculation++;
                            Log.d("", "direction is LEFT");
                            if (m_MoveCalculation > m_MaxCalculation) {
                                showMessageRecipientsList();
                                return false;
                            } else if (m_MoveCalculation == 1) {
                                m_AdapterMsgRecipientsStatus.refreshList();
                                return false;
                            }
                        }
                    } else {
                        // We have a vertical swipe
                        if (dy > 0) {
                            Log.d("", "direction is DOWN");
                        } else {
                            Log.d("", "direction is UP");
                        }
                    }
                }
                break;
        }
        return false;
    }

    @Override
    public void onDrawerSlide(View drawerView, float slideOffset) {
        Log.d(TAG, "onDrawerSlide");
    }

    @Override
    public void onDrawerOpened(View drawerView) {
        Log.d(TAG, "onDrawerOpened");
        if (m_NavigationVisible != null) {
            // The opened drawer is unlocked so the user can drag it closed. onDrawerClosed locks
            // it again, so only code can open it.
            m_DrawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED, m_NavigationVisible);
        }
    }

    @Override
    public void onDrawerClosed(View drawerView) {
        Log.d(TAG, "onDrawerClosed");
        if (m_NavigationVisible != null) {
            m_DrawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED, m_NavigationVisible);
        }
    }

    @Override
    public void onDrawerStateChanged(int newState) {
        Log.d(TAG, "onDrawerStateChanged");
    }

    @Override
    public void getContactsList(List<String> contacts) {
        // Result of CreateChatRecipientsListTask: the contacts are added to the subject and the
        // recipients count as known.
        m_ChatSubject.addContactsList(contacts);
        m_IsRecipients = true;
    }

    @Override
    public void getChatMessagesStatusesList(List<MessageStatus> statuses) {
        // Result of CreateChatMessagesStatusesListTask for the touched message; fills the visible
        // drawer's list.
        createStatusesForRecipients(statuses);
    }

    @Override
    public void defineTouchMessagePosition(int position) {
        Log.d(TAG, "defineTouchMessagePosition. position is " + position);
        // Called by the adapter when a row is touched. Any exception, such as an out-of-range
        // position, is swallowed and leaves the previous touch state as it was.
        try {
            m_TouchMsg = m_ChatMessages.get(position);
            Log.d(TAG, "defineTouchMessagePosition. OPID is " + m_TouchMsg.getSenderOpid());
            m_IsSelectedOutputMsg = GeneralUtils.isNullOrEmpty(m_TouchMsg.getSenderOpid());
        } catch (Exception e) {
        }
    }

    private void createStatusesForRecipients(List<MessageStatus> statuses) {
        // Both collections are rebuilt from scratch on each call, so the drawer shows only the
        // statuses from the latest result.
        m_RecipientsMessageStatuses = new HashMap<OnPageContact, List<MessageStatus>>();
        m_ListRecipients = new ArrayList<OnPageContact>();

        List<String> messageStatus = new ArrayList<String>();
        /*
            group the statuses by the OPID
         */
        DataAccessController dac = DataAccessController.getInstance();
        for (MessageStatus msgStatus : statuses) {
            String recipientOpid = msgStatus.getOpid();
            // Statuses without an OPID are skipped. A known OPID is resolved to the stored
            // contact; an unknown one gets a bare contact with only the OPID set. Grouping relies
            // on the map finding equal keys for the same OPID.
            if (!GeneralUtils.isNullOrEmpty(recipientOpid)) {
                OnPageContact recoveredRecipient = dac.getContactByOpid(recipientOpid);
                if (recoveredRecipient == null) {
                    recoveredRecipient = new OnPageContact();
                    recoveredRecipient.setOPID(recipientOpid);
                }
                List<MessageStatus> messages = m_RecipientsMessageStatuses.get(recoveredRecipient);
                if (messages == null) {
                    messages = new ArrayList<MessageStatus>();
                    m_RecipientsMessageStatuses.put(recoveredRecipient, messages);
                    m_ListRecipients.add(recoveredRecipient);
                }
                messages.add(msgStatus);

            }
        }

        for (OnPageContact contact : m_ListRecipients) {
            List<MessageStatus> messages = m_RecipientsMessageStatuses.get(contact);
            if (messages != null && !messages.isEmpty()) {
                // The last status in arrival order summarises each recipient. For example,
                // statuses [SENT, DELIVERED, READ] for one contact yield READ, and the row gets
                // that type.
                MessageStatus lastRecipientMsgStatus = messages.get(messages.size() - 1);
                messageStatus.add(lastRecipientMsgStatus.getType());
            } else {
                messageStatus.add("");
            }
        }

        // The two lists are parallel: the status at index i belongs to m_ListRecipients at index
        // i.
        m_AdapterMsgRecipientsStatus.refreshList(m_ListRecipients, messageStatus);
    }

    public void cancelPullToRefresh() {
        m_SwipeRefresh.setRefreshing(false);
        countDown().start();
    }

    private CountDownTimer countDown() {
        // The tick interval is longer than the 500 ms total, so no tick fires before onFinish and
        // the timer just delays closing the banner.
        return new CountDownTimer(500, 1000) {
            public void onTick(long millisUntilFinished) {
            }

            public void onFinish() {
                if (m_ActionMode != null)
                    m_ActionMode.finish();
            }
        };
    }

    private void requestPollerUpdates() {
        PollerWorker.enqueueNow(this, true);
    }

    private void configDrawerLayout() {
        // Both drawers start locked closed, so edge swipes cannot open them; only
        // showMessageRecipientsList does. This must run before any touch handling, because it
        // creates the status adapter that onTouch refreshes.
        m_DrawerLayout = findViewById(R.id.chat_drawer_layout);
        // Define the Listener when the drawer is opened/closed
        m_DrawerLayout.addDrawerListener(this);
        m_NavigationLayoutLeft = findViewById(R.id.recipients_left_layout);
        m_NavigationLayoutRight = findViewById(R.id.recipients_right_layout);
        m_DrawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED, m_NavigationLayoutLeft);
        m_DrawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED, m_NavigationLayoutRight);

        m_RecipientsLeftHolder = new MessageRecipientsHolder();
        m_RecipientsRightHolder = new MessageRecipientsHolder();
        createRecipientsHolder(m_NavigationLayoutLeft, m_RecipientsLeftHolder);
        createRecipientsHolder(m_NavigationLayoutRight, m_RecipientsRightHolder);
        createRecipientsStatusesListView();
    }

    /**
     * Both drawer layouts contain views with the same ids, so each holder is filled from its own
     * layout.
     */
    private void createRecipientsHolder(LinearLayout navigationLayout, MessageRecipientsHolder holder) {
        holder.m_MsgDate = navigationLayout.findViewById(R.id.message_date);
        holder.m_MsgSender = navigationLayout.findViewById(R.id.message_sender);
        holder.m_MsgText = navigationLayout.findViewById(R.id.message_text);
        holder.m_MsgEmptyText = navigationLayout.findViewById(R.id.chat_message_recipients_list_empty);
        holder.m_ListRecipients = navigationLayout.findViewById(R.id.chat_message_recipients_list);
    }

    /**
     * Sets each drawer's width to the screen width in pixels so a drawer covers the whole screen.
     */
    private void setNavigationViewFullWidth() {
        // Get screen width
        DisplayMetrics metrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(metrics);
        int widthPx = metrics.widthPixels;
        // Set layout width to be screen width
        DrawerLayout.LayoutParams params = (DrawerLayout.LayoutParams) m_NavigationLayoutLeft.getLayoutParams();
        params.width = widthPx;
        m_NavigationLayoutLeft.setLayoutParams(params);
        // Set layout width to be screen width
        params = (DrawerLayout.LayoutParams) m_NavigationLayoutRight.getLayoutParams();
        params.width = widthPx;
        m_NavigationLayoutRight.setLayoutParams(params);
    }

    /**
     * Creates the list view that will show the status list from the message
     */
    private void createRecipientsStatusesListView() {
        // Both lists share one adapter and route row clicks by position into m_ListRecipients.
        m_AdapterMsgRecipientsStatus = new RecipientsStatusMessageAdapter(this);
        m_RecipientsLeftHolder.m_ListRecipients.setAdapter(m_AdapterMsgRecipientsStatus);
        m_RecipientsRightHolder.m_ListRecipients.setAdapter(m_AdapterMsgRecipientsStatus);
        m_RecipientsLeftHolder.m_ListRecipients.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                showMessageStatuses(position);
            }
        });
        m_RecipientsRightHolder.m_ListRecipients.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                showMessageStatuses(position);
            }
        });
    }

    private void createMessagesListView() {
        DataAccessController dataAccesController = DataAccessController.getInstance();
        // chat messages
        if (m_ChatSubject != null && !m_ChatSubject.isNewSubject()) {
            m_ChatMessages = dataAccesController.getMessageWithReplies(m_ChatSubject.getID());
            // Get chat message delivery statuses for last outgoing and incoming messages
            setVisibleStateForLastMessages();
        } else {
            m_ChatMessages = new ArrayList<OnPageMessage>();
        }
        // The info text replaces the list while it has no rows.
        m_ListViewMessages.setEmptyView(m_InfoText);
        //--SET MY NAME
        m_MyName = dataAccesController.getUsername();
        // set adapter
        m_ChatAdapter = new ChatSubjectMessagesAdapter(this, m_ChatMessages, this, m_MyName);
        m_ListViewMessages.setAdapter(m_ChatAdapter);
        m_ListViewMessages.setOnScrollListener(this);
        m_ListViewMessages.setOnTouchListener(this);

        // Long presses on rows open the chat context menu built in onCreateContextMenu.
        registerForContextMenu(m_ListViewMessages);
    }

    private void createReplyMessagesView() {
        m_ReplyBar = findViewById(R.id.message_new_reply_bar);
        m_NewReplyScrollContent = findViewById(R.id.message_new_reply_scroll_content);
        // Get radio group possible answers
        m_ReplyRadioGroup = findViewById(R.id.message_new_reply_checkbox);
        List<String> possibleAnswers = null;
        // Possible answers are offered only when the chat holds exactly one message, taken from
        // that message.
        if (m_ChatSubject != null && !m_ChatSubject.isNewSubject() && m_ChatMessages.size() == 1) {
            OnPageMessage message = m_ChatMessages.get(0);
            possibleAnswers = message.getPossibleAnswers();
        }
        m_ListPredefinedResponses = DataAccessController.getInstance().getAllPredefinedResponse();
        createPossibleAnswersView(possibleAnswers);
        // Initialize the views
        m_ReplyInput = findViewById(R.id.message_new_reply_input);
        m_ReplySend = findViewById(R.id.message_new_reply_send_button);
        m_ReplySend.setOnClickListener(m_ListenerSendReply);
        m_ReplyAddAttach = findViewById(R.id.message_new_reply_add_attach_button);
        m_ReplyAddAttach.setOnClickListener(m_ListenerAddAttach);
        m_ReplyAttachContent = findViewById(R.id.message_new_reply_attach_content);
        // Replies that are not allowed hide the reply bar but keep its space in the layout.
        if (!m_ChatSubject.isReplyAllowed()) {
            m_ReplyBar.setVisibility(View.INVISIBLE);
        }
    }

    private void createPossibleAnswersView(List<String> possibleAnswers) {
        // Buttons get sequential ids starting at 0. For example, 2 possible answers and 3
        // predefined responses give ids 0 and 1, a one-pixel divider inserted at index 2 with no
        // id, then ids 2, 3 and 4 for the predefined responses.
        int radioGroupNewId = 0;
        if (possibleAnswers != null) {
            for (String str : possibleAnswers) {
                RadioButton rdbtn = new RadioButton(this);
                rdbtn.setId(radioGroupNewId);
                rdbtn.setText(str);
                rdbtn.setChecked(false);
                m_ReplyRadioGroup.addView(rdbtn);
                radioGroupNewId++;
            }
        }
        // Create a divider between possible answers and predefined responses
        if (radioGroupNewId > 0) {
            View divider = new View(this);
            divider.setLayoutParams(new RadioGroup.LayoutParams(RadioGroup.LayoutParams.MATCH_PARENT, 1));
            divider.setBackgroundResource(R.color.grey);
            m_ReplyRadioGroup.addView(divider, radioGroupNewId);
        }
        // Add predefined responses
        for (PredefinedResponse response : m_ListPredefinedResponses) {
            String predefinedInputText = response.getText();
            RadioButton rdbtn = new RadioButton(this);
            rdbtn.setId(radioGroupNewId);
            rdbtn.setText(predefinedInputText);
            rdbtn.setChecked(false);
            m_ReplyRadioGroup.addView(rdbtn);
            radioGroupNewId++;
        }
        // Show radio group if there's at list one element
        if (radioGroupNewId > 0) {
            // The group is only made visible here, never hidden. Called with null, it shows just
            // the predefined responses, if there are any.
            m_ReplyRadioGroup.setVisibility(View.VISIBLE);
        }
    }

    private View.OnClickListener m_ListenerSendReply = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            // Validation also builds m_ReplyMessage, so the task below always sends the message
            // built for this click.
            boolean isValidToSend = true;
            if (m_ChatSubject.isNewSubject()) {
                isValidToSend = checkPrimaryMessage();
            } else {
                isValidToSend = checkReplyMessage();
            }
            if (isValidToSend) {
                // Sending is not attempted offline; a dialog explains why.
                if (HttpConnectionUtil.isConnectionActive(ChatActivity.this)) {
                    execTaskSendReply();
                } else {
                    showAlertDialog(R.string.dialog_error_title_no_connection, R.string.dialog_error_msg_no_connection);
                }
            }
        }
    };

    private View.OnClickListener m_ListenerAddAttach = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            // The picked file comes back as an INTENTFILTER_NEW_ATTACHMENT broadcast, which
            // pollerReceiver appends to m_ReplyAttachments.
            Intent intent = new Intent(ChatActivity.this, AttachmentActivity.class);
            startActivity(intent);
        }
    };

    private boolean checkReplyMessage() {
        // Get new reply input
        String inputText = m_ReplyInput.getText().toString().trim();
        // A checked option is placed before the typed text. For example, option "Yes" plus text
        // "see you" gives "Yes, see you", and "Yes" alone gives "Yes".
        int checkedId = m_ReplyRadioGroup.getCheckedRadioButtonId();
        RadioButton rbtn = m_ReplyRadioGroup.findViewById(checkedId);
        String selectButtonText = "";
        if (rbtn != null) {
            selectButtonText = rbtn.getText().toString();
        }
        if (selectButtonText.length() > 0) {
            if (!GeneralUtils.isNullOrEmpty(inputText)) {
                inputText = selectButtonText + ", " + inputText;
            } else {
                inputText = selectButtonText;
            }
        }

        // Check if input is not null
        if (GeneralUtils.isNullOrEmpty(inputText) && GeneralUtils.isNullOrEmpty(m_ReplyAttachments)) {
            showAlertDialog(R.string.dialog_error_title, R.string.new_message_input_required);
            return false;
        }
        // Create the message
        String replyMessageId = "";
        String receiver = "";
        // The reply goes to the sender of the newest incoming message. Without one, it targets the
        // subject id and the user's own username.
        if (m_LastReceivedMessage != null) {
            replyMessageId = m_LastReceivedMessage.getId();
            receiver = m_LastReceivedMessage.getSenderOpid();
        } else {
            replyMessageId = m_ChatSubject.getID();
            receiver = DataAccessController.getInstance().getUsername();
        }
        m_ReplyMessage = new OnPageMessage();
        if (m_IsReplyAll) {
            m_ReplyMessage.setMessageType("REPLYALL");
        } else {
            m_ReplyMessage.setMessageType("REPLY");
        }
        m_ReplyMessage.setSenderType("OPID");
        m_ReplyMessage.setCreatedOn(System.currentTimeMillis());
        m_ReplyMessage.setParentMessageId(m_ChatSubject.getID());
        m_ReplyMessage.setRepliedMessageId(replyMessageId);
        // Kept so the replied message can be marked REPLIED once the send succeeds.
        m_RepliedMessage = m_LastReceivedMessage;
        List<String> receiverList = new ArrayList<String>();
        receiverList.add(receiver);
        m_ReplyMessage.setRecipients(receiverList);
        // The subject is kept as is when ValidatorController.isReFirstLetters accepts it;
        // otherwise the replies_message_re string is prefixed to it.
        if (ValidatorController.isReFirstLetters(m_ChatSubject.getSubject())) {
            m_ReplyMessage.setSubject(m_ChatSubject.getSubject());
        } else {
            m_ReplyMessage.setSubject(getString(R.string.replies_message_re) + m_ChatSubject.getSubject());
        }
        m_ReplyMessage.setBody(inputText);
        //Set the attachments
        if (!GeneralUtils.isNullOrEmpty(m_ReplyAttachments)) {
            m_ReplyMessage.setAttachments(m_ReplyAttachments);
        }
        return true;
    }

    /**
     * Builds the first message of a new subject. Recipients, possible answers and type come from
     * the subject, and the body goes through cleanBodyForValidation, which replies do not.
     */
    private boolean checkPrimaryMessage() {
        // Check all parameters
        String bodyTxt = m_ReplyInput.getText().toString().trim();
        // Compare the text body and attachments
        if (GeneralUtils.isNullOrEmpty(bodyTxt) && GeneralUtils.isNullOrEmpty(m_ReplyAttachments)) {
            showAlertDialog(R.string.dialog_error_title, R.string.new_message_input_required);
            return false;
        }
        m_ReplyMessage = new OnPageMessage();
        m_ReplyMessage.setRecipients(m_ChatSubject.getContactsList());
        m_ReplyMessage.setSubject(m_ChatSubject.getSubject());
        m_ReplyMessage.setBody(ValidatorController.cleanBodyForValidation(bodyTxt));
        m_ReplyMessage.setPossibleAnswers(m_ChatSubject.getPossibleAnswers());
        m_ReplyMessage.setCreatedOn(System.currentTimeMillis());
        m_ReplyMessage.setMessageType(m_ChatSubject.getSubjectType());
        if (!GeneralUtils.isNullOrEmpty(m_ReplyAttachments)) {
            m_ReplyMessage.setAttachments(m_ReplyAttachments);
        }
        return true;
    }

    private void execTaskSendReply() {
        new SendMessageTask(this, m_ReplyMessage, this).execute();
    }

    @Override
    public void onMessageSent(SendMessageResponse response) {
        // A null response is ignored without any message to the user.
        if (response != null) {
            if (response.isSuccess()) {
                // The server's message id is handed on; for a new subject it becomes the subject's
                // id.
                new UpdateChatAfterSendingMessageAsyncTask().execute(response.getMessageId());
            } else {
                // Show error alert for not success
                showAlertError(response);
            }
        }
    }

    /**
     * Clear the reply input, its attachments and its answer options
     */
    private void prepareNewReplyInput() {
        // New reply
        m_ReplyInput.getText().clear();
        // Delete attachments
        if (m_ReplyAttachContent.getVisibility() == View.VISIBLE) {
            // Attachment views and the list are only cleared when their container is visible;
            // after a send the list is emptied this way.
            m_ReplyAttachContent.setVisibility(View.GONE);
            m_ReplyAttachContent.removeAllViews();
            m_ReplyAttachments.clear();
        }
        // Delete radio group options
        if (m_ReplyRadioGroup.getVisibility() == View.VISIBLE) {
            // The group is rebuilt with predefined responses only, so the possible answers of a
            // single-message chat disappear after a send.
            m_ReplyRadioGroup.setVisibility(View.GONE);
            m_ReplyRadioGroup.removeAllViews();
            createPossibleAnswersView(null);
        }
    }

    private void showReplyBar() {
        m_NewReplyScrollContent.setVisibility(View.VISIBLE);
    }

    private void hideReplyBar() {
        m_ReplyRadioGroup.clearCheck();
    }

    /// -------------------------------------- Draft and messages ----------------------------------------------------------------/////


    private void saveDraft() {
        // A draft needs a subject id, which a new subject may not have yet. Nothing is stored when
        // both text and attachments are empty.
        if (m_ChatSubject != null && !TextUtils.isEmpty(m_ChatSubject.getID())) {
            if (!TextUtils.isEmpty(m_ReplyInput.getText().toString()) || !m_ReplyAttachments.isEmpty()) {
                DataAccessController dac = DataAccessController.getInstance();
                String message = !TextUtils.isEmpty(m_ReplyInput.getText().toString()) ?
                        m_ReplyInput.getText().toString() : "";
                ChatDraftMessage draft = new ChatDraftMessage(m_ChatSubject.getID(), message);
                if (!m_ReplyAttachments.isEmpty()) {
                    draft.setAttachments(m_ReplyAttachments);
                }
                dac.saveDraft(draft);
            }
        }
    }

    private void restoreDraft() {
        if (m_ChatSubject != null) {
            DataAccessController dac = DataAccessController.getInstance();
            // The draft is deleted as soon as it is read, so a later saveDraft is what keeps
            // unsent text.
            ChatDraftMessage draft = dac.getDraft(m_ChatSubject.getID());
            if (draft != null) {
                dac.deleteDraft(m_ChatSubject.getID(), draft.isAttachment());
            }
            if (draft != null) {
                m_ReplyInput.setText(draft.getMessage());
                // A reply that still holds its attachments keeps them, with any picked since the draft.
                if (draft.isAttachment() && m_ReplyAttachments.isEmpty()) {
                    m_ReplyAttachments = draft.getAttachments();
                    showAttachmentReplies();
                }
            }
        }
    }

    /**
     * Create a intent Filter for PollerWorker
     *
     * @return the filter with the poller, attachment and connection actions
     */
    protected IntentFilter makeBroadcastPollerIntentFilter() {
        // Get standard filter for Notifications
        final IntentFilter intentFilter = super.makeBroadcastIntentFilter();
        // Add filters for new data updates
        intentFilter.addAction(ReceiverEvents.EVENT_POLLER_NEW_DATA_UPDATES);
        // Add filter for new attachment picked
        intentFilter.addAction(AttachmentActivity.INTENTFILTER_NEW_ATTACHMENT);
        // Add broadcast for activate and desactivate the progress bar
        intentFilter.addAction(ReceiverEvents.EVENT_POLLER_STARTS);
        intentFilter.addAction(ReceiverEvents.EVENT_POLLER_STOPS);
        intentFilter.addAction(ReceiverEvents.EVENT_CONNECTION_CHANGE);
        return intentFilter;
    }

    /**
     * checkEmptyList uses the list held before the reload; the reload for the subject id then runs
     * in the background.
     */
    private void refreshMessages() {
        checkEmptyList();
        new UpdateChatMessagesAsyncTask().execute(m_ChatSubject.getID());
    }

    /**
     * Walks from the newest message back. The first message with a sender OPID becomes
     * m_LastReceivedMessage. Each unread incoming message is marked read, saved and reported as
     * READ, and the walk stops at the first incoming message already read. For example, [in1 read,
     * out2, in3 unread, in4 unread] sets in4 as the reply target, marks in4 and in3, then stops at
     * in1; out2 is skipped.
     */
    private void setVisibleStateForLastMessages() {
        // Get the ones that we have to get the status from
        DataAccessController dac = DataAccessController.getInstance();
        boolean isFoundMessageForReplied = true;
        for (int i = m_ChatMessages.size() - 1; i >= 0; i--) {
            OnPageMessage currentMessage = m_ChatMessages.get(i);
            // Process only incoming messages
            if (!TextUtils.isEmpty(currentMessage.getSenderOpid())) {
                if (isFoundMessageForReplied) {
                    isFoundMessageForReplied = false;
                    // Save incoming message for reply
                    m_LastReceivedMessage = m_ChatMessages.get(i);
                }
                // Define if the message is already READ
                if (currentMessage.isRead()) {
                    // All messages before are read
                    break;
                } else {
                    // Set READ status for current message
                    currentMessage.setRead(true);
                    currentMessage.setLastStatus(MessageStatus.STATUS.READ.toValue());
                    // Replace message in chat list
                    m_ChatMessages.set(i, currentMessage);
                    dac.saveIncomingMessage(currentMessage);
                    // Send the READ status
                    StatusController statusController = StatusController.getInstance();
                    statusController.updateStatus(currentMessage.getId(), MessageStatus.STATUS.READ.toValue());
                }
            }
        }
    }

    /**
     * Runs after a successful send. It skips the progress bar start but still stops it through the
     * parent's onPostExecute, then clears the reply input.
     */
    private class UpdateChatAfterSendingMessageAsyncTask extends UpdateChatMessagesAsyncTask {

        @Override
        protected void onPreExecute() {
        }

        @Override
        protected List<OnPageMessage> doInBackground(String... params) {
            // Get the message id from the response and set it to the chat subject
            String messageId = params[0];
            // A new subject takes the server id and stops being new, so the reload and later
            // drafts use that id.
            if (m_ChatSubject.isNewSubject()) {
                m_ChatSubject.setID(messageId);
                m_ChatSubject.setNewSubject(false);
            } else if (m_RepliedMessage != null) {
                m_RepliedMessage.setLastStatus(MessageStatus.STATUS.REPLIED.toValue());
                DataAccessController.getInstance().saveIncomingMessage(m_RepliedMessage);
                m_RepliedMessage = null;
            }
            return super.doInBackground(m_ChatSubject.getID());
        }

        @Override
        protected void onPostExecute(List<OnPageMessage> messages) {
            super.onPostExecute(messages);
            prepareNewReplyInput();
        }

    }

    /**
     * Loads messages off the UI thread. The list swap, the read marking and the adapter refresh
     * happen in onPostExecute, on the UI thread.
     */
    private class UpdateChatMessagesAsyncTask extends AsyncTask<String, Void, List<OnPageMessage>> {

        @Override
        protected void onPreExecute() {
            // Starts the progress bar only when a pull-to-refresh is not already showing its own
            // indicator.
            if (!m_SwipeRefresh.isRefreshing()) {
                m_SwipeRefresh.startProgressBar();
            }
        }

        @Override
        protected List<OnPageMessage> doInBackground(String... params) {
            String chatId = params[0];
            return DataAccessController.getInstance().getMessageWithReplies(chatId);
        }

        @Override
        protected void onPostExecute(List<OnPageMessage> messages) {
            if (m_SwipeRefresh != null) {
                m_SwipeRefresh.stopProgressBar();
            }
            // Update chat message list
            m_ChatMessages = messages;
            // Get chat message delivery statuses for last outgoing and incoming messages
            setVisibleStateForLastMessages();
            m_ChatAdapter.refreshData(m_ChatMessages);
            // Scrolls to the newest message, which is the last row.
            m_ListViewMessages.setSelection(m_ChatAdapter.getCount() - 1);
        }
    }

    private void deleteAllChatMessages() {
        Runnable onclickAccept = new Runnable() {
            @Override
            public void run() {
                // Runs only after the user accepts the dialog. The task calls back onBefore and
                // onAfterDeletingAllChatMessages around the deletion.
                new DeleteAllMessagesFromChatTask(ChatActivity.this, ChatActivity.this).execute(m_ChatSubject.getID());
            }
        };
        CustomAlertDialog customAlertDialog = new CustomAlertDialog(this, getString(R.string.dialog_alert_title),
                getString(R.string.dialog_alert_delete_all_messageIn));
        customAlertDialog.setOnClickAccept(onclickAccept);
        customAlertDialog.setOnClickCancel(null);
        customAlertDialog.show();
    }

    @Override
    public void onBeforeDeletingAllChatMessages() {
        showProgressDialog();
    }

    @Override
    public void onAfterDeletingAllChatMessages() {
        dismissProgressDialog();
        // With every message gone the chat has nothing to show, so the screen closes.
        finish();
    }

    private void showProgressDialog() {
        m_AlertProgress = new CustomProgressGetAttachment(this);
        m_AlertProgress.setMessage(getString(R.string.dialog_deleting_all_messages));
        m_AlertProgress.show();
    }

    private void dismissProgressDialog() {
        if (m_AlertProgress != null) {
            m_AlertProgress.dismiss();
            m_AlertProgress = null;
        }
    }

    /**
     * Show the error of a message that could not be sent
     */
    protected void showAlertError(SendMessageResponse response) {
        // Maps each known error code to its own message. A non-existing recipient lists the
        // rejected recipients joined by spaces, and every other code gets the general send error.
        String errorCode = response.getErrorCode();
        if (JSONResponse.ERROR_CODE_CONNECTION_ERROR.equals(errorCode)) {
            showAlertDialog(R.string.dialog_error_title_no_connection, R.string.dialog_error_msg_no_connection);
        } else if (JSONResponse.ERROR_CODE_WRONG_CREDENTIALS.equals(errorCode)) {
            // Shown as a toast with the application context rather than a dialog.
            Toast.makeText(OnPageApp.getAppContext(), getString(R.string.dialog_error_wrong_credentials), Toast.LENGTH_LONG).show();
        } else if (JSONResponse.ERROR_CODE_NON_EXISTING_RECIPIENT.equals(errorCode)) {
            String recipients = StringUtils.toString(response.getRecipients(), " ");
            showAlertDialog(getString(R.string.dialog_error_title),
                    getString(R.string.new_message_send_error_non_existing_recipient, recipients));
        } else {
            showAlertDialog(R.string.dialog_error_title, R.string.new_message_send_error_general);
        }
    }

    /**
     * Show the attachments from the Reply content
     */
    private void showAttachmentReplies() {
        // The views are rebuilt from scratch and each one gets its list index. Removing an
        // attachment takes it out by that index, deletes its file and rebuilds, so the indexes are
        // renumbered. For example, removing index 1 of three leaves the former index 2 at index 1.
        m_ReplyAttachContent.removeAllViews();
        if (!GeneralUtils.isNullOrEmpty(m_ReplyAttachments)) {
            m_ReplyAttachContent.setVisibility(View.VISIBLE);
            for (int index = 0; index < m_ReplyAttachments.size(); index++) {
                Attachment attach = m_ReplyAttachments.get(index);
                final AttachmentView attachmentView = new AttachmentView(this, index, attach);
                m_ReplyAttachContent.addView(attachmentView);
                attachmentView.setRemoveOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        CustomAlertDialog customAlertDialog = new CustomAlertDialog(ChatActivity.this,
                                ChatActivity.this.getString(R.string.dialog_alert_title),
                                ChatActivity.this.getString(R.string.dialog_alert_msg_confirm_delete_attachment));
                        customAlertDialog.setOnClickAccept(new Runnable() {
                            @Override
                            public void run() {
                                int pos = attachmentView.getPosition();
                                Attachment attach = m_ReplyAttachments.remove(pos);
                                AttachmentHelper.deleteAttachmentFile(attach);
                                showAttachmentReplies();
                            }
                        });
                        customAlertDialog.setOnClickCancel(null);
                        customAlertDialog.show();
                    }
                });
            }
            // The scroll is posted so it runs after the new views are laid out, keeping the latest
            // attachment in sight.
            m_NewReplyScrollContent.post(new Runnable() {

                @Override
                public void run() {
                    m_NewReplyScrollContent.fullScroll(View.FOCUS_DOWN);
                }
            });
        } else {
            m_ReplyAttachContent.setVisibility(View.GONE);
        }
    }

    /**
     * @param isForward, true - forward message, else - replyAll message
     */
    private void showAlertSendForwardMessage(boolean isForward) {
        // Messages with attachments first show a dialog to choose which attachments to keep. The
        // choice returns through onCustomListAttachmentSelected, which forwards the message.
        // Without attachments the message goes straight to forward or reply-all.
        if (m_ForwardMessage != null && m_ForwardMessage.getAttachments().size() > 0) {
            CustomAlertListAttachment alertAttachment = new CustomAlertListAttachment();
            alertAttachment.registerListener(this);
            Bundle info = new Bundle();
            info.putParcelableArrayList(CustomAlertListAttachment.KEY_LIST_ATTACH_ALERT,
                    (ArrayList<? extends Parcelable>) m_ForwardMessage.getAttachments());
            alertAttachment.setArguments(info);
            alertAttachment.show(getSupportFragmentManager(), "alertAttach");
        } else {
            if (isForward) {
                sendForwardMessage(m_ForwardMessage);
            } else {
                sendReplyAllMessage(m_ForwardMessage);
            }
        }
    }

    private void sendForwardMessage(OnPageMessage message) {
        // Forward and reply-all both open NewMessageActivity; only the extra key differs.
        Intent intent = new Intent(this, NewMessageActivity.class);
        intent.putExtra(NewMessageActivity.KEY_NEW_FORWARD_MESSAGE, message);
        startActivity(intent);
    }

    private void sendReplyAllMessage(OnPageMessage message) {
        Intent intent = new Intent(this, NewMessageActivity.class);
        intent.putExtra(NewMessageActivity.KEY_REPLY_ALL_MESSAGE, message);
        startActivity(intent);
    }

    private void sendReplyAll(String chatMessageId) {
        // An outgoing first message counts as already knowing its recipients. Otherwise
        // CreateChatRecipientsListTask fetches them and getContactsList records the result.
        if (!m_IsRecipients) {
            OnPageMessage message = m_ChatMessages.get(0);
            if (GeneralUtils.isNullOrEmpty(message.getSenderOpid())) {
                m_IsRecipients = true;
            } else {
                new CreateChatRecipientsListTask(this).execute(message.getId());
            }
        }
    }

    private void deleteItem(int position) {
        // An empty sender OPID marks an outgoing message. An unread incoming message is reported
        // as READ before it is deleted. Removing the last message closes the screen.
        OnPageMessage message = m_ChatMessages.get(position);
        if (GeneralUtils.isNullOrEmpty(message.getSenderOpid())) {
// DELETE OUTGOING MESSAGE
            DataAccessController.getInstance().deleteOutgoingMessage(message);
        } else {
// DELETE INCOMING MESSAGE
// Define if the message is already READ
            if (!message.isRead()) {
                StatusController statusController = StatusController.getInstance();
                statusController.updateStatus(message.getId(), MessageStatus.STATUS.READ.toValue());
            }
            DataAccessController.getInstance().deleteIncomingMessage(message);
        }
        m_ChatMessages.remove(position);
        m_ChatAdapter.notifyDataSetChanged();
        if (m_ChatAdapter.getCount() <= 0) {
            finish();
        }
    }

    private void checkEmptyList() {
        // Shows the list or the empty text. With no messages, swipe-to-refresh is enabled because
        // onScroll finds no child to enable it.
        if (!GeneralUtils.isNullOrEmpty(m_ChatMessages)) {
            m_ListViewMessages.setVisibility(View.VISIBLE);
            m_InfoText.setVisibility(View.GONE);
        } else {
            m_ListViewMessages.setVisibility(View.GONE);
            m_InfoText.setVisibility(View.VISIBLE);
            setEnableSwipeToRefresh(true);
        }
    }

    @Override
    public void onCustomListAttachmentSelected(List<Attachment> listAttach) {
        // The stored message is cloned, so the chosen attachments do not change the one in the
        // chat list.
        OnPageMessage message = (OnPageMessage) m_ForwardMessage.clone();
        message.setAttachments(listAttach);
        sendForwardMessage(message);
        m_ForwardMessage = null;
    }

    private void showRecipientsList() {
        if (m_ChatSubject != null) {
            Intent intent = new Intent(this, RecipientsListActivity.class);
            intent.putExtra(ViewUtils.KEY_CHAT_ID_RECIPIENTS, m_ChatSubject.getID());
            startActivity(intent);
        }
    }

    private void showMessageStatus(OnPageMessage message) {
        if (message != null) {
            // IF is an outgoing message, the contact have to be my username aka OPID
            if (GeneralUtils.isNullOrEmpty(message.getSenderFrom())) {
                message.setSenderOpid(m_MyName);
            }
            Intent intent = new Intent(this, ChatMessageStatusActivity.class);
            intent.putExtra(ViewUtils.KEY_CHAT_MSG_ID_STATUSES, message);
            startActivity(intent);
        }
    }

    private void showMessageStatuses(int position) {
        // The drawer row position indexes m_ListRecipients; a contact without an OPID is shown
        // under the user's own name.
        if (!GeneralUtils.isNullOrEmpty(m_ListRecipients) && !GeneralUtils.isNullOrEmpty(m_RecipientsMessageStatuses)) {
            OnPageContact contact = m_ListRecipients.get(position);
            if (contact != null) {
                String opid = contact.getOPID();
                if (GeneralUtils.isNullOrEmpty(opid)) {
                    opid = m_MyName;
                }
                // The cast holds because createStatusesForRecipients only stores ArrayList values.
                ArrayList<MessageStatus> messages = (ArrayList<MessageStatus>) m_RecipientsMessageStatuses.get(contact);
                if (messages != null) {
                    Intent intent = new Intent(this, ChatMessageStatusActivity.class);
                    intent.putParcelableArrayListExtra(ViewUtils.KEY_CHAT_MSG_STATUSES_LIST, messages);
                    intent.putExtra(ViewUtils.KEY_OPID, opid);
                    startActivity(intent);
                }
            }
        }
    }

    void showMessageRecipientsList() {
        // Outgoing messages use the right drawer and incoming ones the left. The header is filled
        // at once, while the status rows arrive later through getChatMessagesStatusesList.
        if (m_TouchMsg != null) {
            if (m_IsSelectedOutputMsg) {
                m_NavigationVisible = m_NavigationLayoutRight;
                m_RecipientsHolderVisible = m_RecipientsRightHolder;
            } else {
                m_NavigationVisible = m_NavigationLayoutLeft;
                m_RecipientsHolderVisible = m_RecipientsLeftHolder;
            }
            // populate the header view
            m_RecipientsHolderVisible.m_MsgDate.setText(ViewUtils.getFormattedFullDate(m_TouchMsg.getCreatedOn()));
            m_RecipientsHolderVisible.m_MsgSender.setText(m_TouchMsg.getSenderFrom());
            m_RecipientsHolderVisible.m_MsgText.setText(m_TouchMsg.getBody());
            // populate the statuses list
            new CreateChatMessagesStatusesListTask(this).execute(m_TouchMsg.getId());
            // Opening with animation triggers onDrawerOpened, which unlocks this drawer.
            m_DrawerLayout.openDrawer(m_NavigationVisible, true);
        }
    }

    private void deleteMessage() {
        Runnable onclickAccept = new Runnable() {
            @Override
            public void run() {
                // Uses the position stored when the menu item was chosen.
                deleteItem(m_DeletingPosition);
            }
        };
        CustomAlertDialog customAlertDialog = new CustomAlertDialog(this, getString(R.string.dialog_alert_title),
                getString(R.string.dialog_alert_msg_confirm_delete_message));
        customAlertDialog.setOnClickAccept(onclickAccept);
        customAlertDialog.setOnClickCancel(null);
        customAlertDialog.show();
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

    }


    /**
     * Views of one drawer's header and recipients list, filled once by createRecipientsHolder.
     */
    private class MessageRecipientsHolder {
        private TextView m_MsgDate;
        private TextView m_MsgSender;
        private TextView m_MsgText;
        private TextView m_MsgEmptyText;
        private ListView m_ListRecipients;
    }
}
