/*
 * Renders a chat thread, laying out and colouring each message by whether it carries a sender
 * identifier, and filling in sender name, date, status icon, a body with clickable links, and
 * attachment views. Rows are inflated once and then recycled through a tagged holder that also
 * records the row's current position. The adapter registers itself as the touch listener of each
 * new row, so a touch-down reports that position to the OnTouchMessageListener given to the
 * constructor. refreshData and removeMessage change the list and trigger a redraw.
 */
package com.zalvenex.ui.adapter;

import android.app.Activity;
import android.graphics.Color;
import android.text.util.Linkify;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.zalvenex.R;
import com.zalvenex.model.OnPageMessage;
import com.zalvenex.ui.activity.utils.ViewUtils;

import es.dratafen.skeleton.ui.widget.ClickableLinksTextView;
import es.dratafen.skeleton.util.GeneralUtils;

import java.util.List;

public class ChatSubjectMessagesAdapter extends BaseAdapter implements View.OnTouchListener {

    public static final String TAG = ChatSubjectMessagesAdapter.class.getName();
    /**
     * This list may be null; getCount then returns 0, so no row is bound.
     */
    private List<OnPageMessage> m_MessagesList;
    private Activity m_Activity;
    private LayoutInflater m_Linflater;
    private OnTouchMessageListener m_Listener;
    /**
     * Shown as the sender name when a message has no sender-from value.
     */
    private String m_UserName;

    /**
     * Receives the adapter position of the row the user touched down on.
     */
    public interface OnTouchMessageListener {
        public void defineTouchMessagePosition(int position);
    }

    public ChatSubjectMessagesAdapter(Activity activity, List<OnPageMessage> dataList,
            OnTouchMessageListener l, String userName) {
        this.m_Activity = activity;
        this.m_MessagesList = dataList;
        this.m_Linflater = LayoutInflater.from(activity);
        m_Listener = l;
        m_UserName = userName;
    }

    @Override
    public int getCount() {
        return m_MessagesList != null ? m_MessagesList.size() : 0;
    }

    @Override
    public Object getItem(int position) {
        return m_MessagesList.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    public void refreshData(List<OnPageMessage> messagesList) {
        this.m_MessagesList = messagesList;
        notifyDataSetChanged();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        final ViewHolder holder;

        if (convertView == null) {
            convertView = m_Linflater.inflate(R.layout.view_item_chat2, null);

            holder = createViewHolder(convertView);
            convertView.setTag(holder);
            // The listener is attached only at inflation and stays on recycled rows; because the
            // position is read from the holder at touch time, it stays correct after reuse.
            convertView.setOnTouchListener(this);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        OnPageMessage message = m_MessagesList.get(position);

        // A non-empty sender identifier marks the message as the user's own, which setAlignment
        // places on the left with the outgoing background.
        boolean isUserMessage = !GeneralUtils.isNullOrEmpty(message.getSenderOpid());
        setAlignment(holder, isUserMessage);
        holder.icStatus.setBackgroundResource(ViewUtils.getChatMessageStatus(message));

        if (GeneralUtils.isNullOrEmpty(message.getSenderFrom())) {
            holder.name.setText(m_UserName);
        } else {
            holder.name.setText(message.getSenderFrom());
        }
        holder.date.setText(ViewUtils.getFormattedFullDate(message.getCreatedOn()));

        holder.setBodyText(message.getBody());
        // Stored on every bind so that onTouch reports the row's current position, not the
        // position it was inflated for.
        holder.position = position;

        // Clears attachment views left over from a recycled row's previous message before this
        // message's attachments are added.
        holder.attachmentContainer.removeAllViews();

        if (!GeneralUtils.isNullOrEmpty(message.getAttachments())) {
            holder.attachmentContainer.setVisibility(View.VISIBLE);
            ViewUtils.createAttachmentView(m_Activity, message.getAttachments(),
                    holder.attachmentContainer, false);
        } else {
            holder.attachmentContainer.setVisibility(View.GONE);
        }
        return convertView;
    }

    @Override
    public boolean onTouch(View view, MotionEvent event) {
        boolean result = true;

        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            Log.d(TAG, "onTouch: DOWN");
            ViewHolder holder = (ViewHolder) view.getTag();
            // Returning false for ACTION_DOWN leaves the event to the view's own handling; every
            // other action returns true and is consumed here.
            result = false;
            // The click fires on touch-down itself, before the position callback runs.
            view.performClick();

            if (holder != null) {
                Log.d(TAG, "Position is " + holder.position);
                m_Listener.defineTouchMessagePosition(holder.position);
            }
        }
        return result;
    }

    private class ViewHolder {
        private ImageView icStatus;
        private TextView name, date;
        private ClickableLinksTextView bodyFull;
        private LinearLayout contentHead, contentMain, contentBG;
        private LinearLayout attachmentContainer;
        private boolean isFull;
        private int position;

        /**
         * Sets the text to the "full" text view, creates the links
         */
        private void setBodyText(String text) {
            bodyFull.setText(text);
            // Both link steps work on the text already set, so the text must be set before them.
            bodyFull.addClickableExtendedLinks();
            // We deactivate here the mask for attaching links, we do it manually to add the custom
            // OnClick action.
            bodyFull.setAutoLinkMask(0);
            Linkify.addLinks(bodyFull, Linkify.ALL);
            bodyFull.setTextIsSelectable(false);
        }
    }

    public void removeMessage(int position) {
        // A null or empty list, or a position at or past the end, is ignored, and no redraw
        // happens.
        if (m_MessagesList != null && !m_MessagesList.isEmpty()
                && position < m_MessagesList.size()) {
            m_MessagesList.remove(position);
            notifyDataSetChanged();
        }
    }

    private void setAlignment(ViewHolder holder, boolean isUserMessage) {
        // Each branch sets the same properties: the background, the gravity of three views, the
        // parent-alignment rules and the text colours. As a result, a recycled row never keeps the
        // layout of the other side.
        if (isUserMessage) {
            // Content in the left part.
            holder.contentBG.setBackgroundResource(R.drawable.chat_message_out_bg);
            LinearLayout.LayoutParams params =
                    (android.widget.LinearLayout.LayoutParams) holder.contentBG.getLayoutParams();
            params.gravity = Gravity.LEFT;
            holder.contentBG.setLayoutParams(params);

            params =
                    (android.widget.LinearLayout.LayoutParams) holder.contentHead.getLayoutParams();
            params.gravity = Gravity.LEFT;
            holder.contentHead.setLayoutParams(params);

            android.widget.RelativeLayout.LayoutParams paramsR =
                    (android.widget.RelativeLayout.LayoutParams) holder.contentMain.getLayoutParams();
            // addRule with 0 removes that rule. The opposite alignment is cleared first because a
            // view with both ALIGN_PARENT_LEFT and ALIGN_PARENT_RIGHT stretches across its parent.
            paramsR.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, 0);
            paramsR.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
            holder.contentMain.setLayoutParams(paramsR);


            holder.bodyFull.setTextColor(Color.BLACK);
            holder.bodyFull.setLinkTextColor(Color.BLUE);
            params = (android.widget.LinearLayout.LayoutParams) holder.bodyFull.getLayoutParams();
            params.gravity = Gravity.LEFT;
            holder.bodyFull.setLayoutParams(params);
        } else {
            holder.contentBG.setBackgroundResource(R.drawable.chat_message_in_bg);
            LinearLayout.LayoutParams params =
                    (android.widget.LinearLayout.LayoutParams) holder.contentBG.getLayoutParams();
            params.gravity = Gravity.RIGHT;
            holder.contentBG.setLayoutParams(params);

            params =
                    (android.widget.LinearLayout.LayoutParams) holder.contentHead.getLayoutParams();
            params.gravity = Gravity.RIGHT;
            holder.contentHead.setLayoutParams(params);

            android.widget.RelativeLayout.LayoutParams paramsR =
                    (android.widget.RelativeLayout.LayoutParams) holder.contentMain.getLayoutParams();
            paramsR.addRule(RelativeLayout.ALIGN_PARENT_LEFT, 0);
            paramsR.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
            holder.contentMain.setLayoutParams(paramsR);


            holder.bodyFull.setTextColor(Color.WHITE);
            holder.bodyFull.setLinkTextColor(Color.LTGRAY);
            params = (android.widget.LinearLayout.LayoutParams) holder.bodyFull.getLayoutParams();
            params.gravity = Gravity.RIGHT;
            holder.bodyFull.setLayoutParams(params);
        }
    }

    public View.OnClickListener listenerShowBody = new View.OnClickListener() {
        public void onClick(View v) {
        }
    };

    /**
     * Looks up every child view once at inflation, so that later rebinds in getView need no
     * findViewById calls.
     */
    private ViewHolder createViewHolder(View v) {
        ViewHolder holder = new ViewHolder();
        holder.icStatus = (ImageView) v.findViewById(R.id.item_chat_ic_status);
        holder.name = (TextView) v.findViewById(R.id.item_chat_replies_name);
        holder.date = (TextView) v.findViewById(R.id.item_chat_replies_date);
        holder.bodyFull = (ClickableLinksTextView) v.findViewById(R.id.item_chat_replies_full_body);
        holder.contentHead = (LinearLayout) v.findViewById(R.id.chat_head);
        holder.contentMain = (LinearLayout) v.findViewById(R.id.chat_content);
        holder.contentBG = (LinearLayout) v.findViewById(R.id.chat_content_bg);
        holder.attachmentContainer =
                (LinearLayout) v.findViewById(R.id.item_chat_replies_attachment_cont);
        holder.isFull = false;
        return holder;
    }
}
