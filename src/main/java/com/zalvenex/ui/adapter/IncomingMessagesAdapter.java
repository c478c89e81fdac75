/*
 * Binds a list of incoming OnPageMessage objects to list rows, reusing inflated rows through a
 * ViewHolder kept in each row's tag. getView fills in the sender, the formatted creation date, the
 * subject and a cleaned first line of the body. It then picks the envelope, message-type and
 * attachment icons from the message's read, replied, type and attachment data. refreshData swaps
 * in a new list and asks the list view to redraw; the adapter holds the caller's list itself, not
 * a copy.
 */
package com.zalvenex.ui.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.zalvenex.R;
import com.zalvenex.model.OnPageMessage;
import com.zalvenex.ui.activity.utils.ViewUtils;

import es.dratafen.skeleton.util.GeneralUtils;
import es.dratafen.skeleton.util.StringUtils;

import java.util.List;

public class IncomingMessagesAdapter extends BaseAdapter {

    private Context _mContext;
    private LayoutInflater _inflater;
    /**
     * The list given to the constructor or to refreshData, held by reference. getCount treats null
     * as zero rows, while getItem and getView index into it directly.
     */
    private List<OnPageMessage> _inMessageList;

    public IncomingMessagesAdapter(Context context, List<OnPageMessage> data) {
        this._inflater = LayoutInflater.from(context);
        this._mContext = context;
        _inMessageList = data;
    }

    @Override
    public int getCount() {
        int result = 0;
        if (_inMessageList != null) {
            result = _inMessageList.size();
        }
        return result;
    }

    @Override
    public Object getItem(int position) {
        return _inMessageList.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;

        // Inflation and the eight findViewById lookups happen only for a new row; a recycled row
        // gets the same holder back from its tag.
        if (convertView == null) {
            convertView = _inflater.inflate(R.layout.view_item_list_messages, null);
            holder = new ViewHolder();

            holder.name = (TextView) convertView.findViewById(R.id.list_messages_name);
            holder.date = (TextView) convertView.findViewById(R.id.list_messages_date);
            holder.subject = (TextView) convertView.findViewById(R.id.list_messages_subject);
            holder.firstLine = (TextView) convertView.findViewById(R.id.list_messages_firstline);
            holder.icEnvelope = (ImageView) convertView.findViewById(R.id.list_messages_ic_envelope);
            holder.icTypeCorner = (ImageView) convertView.findViewById(R.id.list_messages_ic_type_corner);
            holder.icType = (ImageView) convertView.findViewById(R.id.list_messages_ic_type);
            holder.icAttachment = (ImageView) convertView.findViewById(R.id.list_messages_ic_attach);

            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        OnPageMessage msg = _inMessageList.get(position);
        // Attachment visibility is set on every bind, both on and off, because a recycled row may
        // still show the icon of the message it displayed before.
        boolean hasAttachment = !GeneralUtils.isNullOrEmpty(msg.getAttachments());
        int hasAttachmentVisibility = (hasAttachment) ? View.VISIBLE : View.GONE;
        holder.icAttachment.setVisibility(hasAttachmentVisibility);
        holder.name.setText(msg.getSenderFrom());
        holder.date.setText(ViewUtils.getFormattedDate(_mContext, msg.getCreatedOn()));
        holder.subject.setText(msg.getSubject());
        holder.firstLine.setText(StringUtils.cleanFirstLine(msg.getBody()));

        // A read and replied message gets the replied icon, and a read but unreplied one gets the
        // read icon. An unread message gets the unread icon whatever its replied flag says.
        if (msg.isRead()) {
            if (msg.isReplied()) {
                holder.icEnvelope.setBackgroundResource(R.drawable.ic_message_out_replied);
            } else {
                holder.icEnvelope.setBackgroundResource(R.drawable.ic_message_in_read);
            }
        } else {
            holder.icEnvelope.setBackgroundResource(R.drawable.ic_message_in_unread);
        }

        String messageType = msg.getMessageType();
        // REPLY and REPLYALL share the reply corner and type icons, PAGE uses the page icons, and
        // MESSAGE hides both type icons.
        if (messageType.equals("REPLY") || messageType.equals("REPLYALL")) {
            holder.icTypeCorner.setImageResource(R.drawable.ic_type_reply_corner);
            holder.icTypeCorner.setVisibility(View.VISIBLE);

            holder.icType.setImageResource(R.drawable.ic_type_reply);
            holder.icType.setVisibility(View.VISIBLE);
        } else if (messageType.equals("PAGE")) {
            holder.icTypeCorner.setImageResource(R.drawable.ic_type_page_corner);
            holder.icTypeCorner.setVisibility(View.VISIBLE);

            holder.icType.setImageResource(R.drawable.ic_type_page);
            holder.icType.setVisibility(View.VISIBLE);
        } else if (messageType.equals("MESSAGE")) {
            holder.icTypeCorner.setVisibility(View.GONE);
            holder.icType.setVisibility(View.GONE);
        }

        return convertView;
    }

    private class ViewHolder {
        private TextView name;
        private TextView date;
        private TextView subject;
        private TextView firstLine;

        private ImageView icEnvelope;
        private ImageView icTypeCorner;
        private ImageView icType;

        private ImageView icAttachment;
    }

    /**
     * Replaces the list reference, not its contents. notifyDataSetChanged then makes the list view
     * call getCount and getView again for the visible rows.
     */
    public void refreshData(List<OnPageMessage> data) {
        this._inMessageList = data;
        notifyDataSetChanged();
    }
}
