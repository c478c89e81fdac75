/*
 * Binds outgoing OnPageMessage objects to list rows, using the same row layout and holder pattern
 * as the incoming list. Instead of a sender, it shows the recipients' names. Its envelope icon
 * comes from the message's first status through ViewUtils.getIconStatus, not from read and replied
 * flags. Date, subject, first body line, attachment and type icons are filled as in the incoming
 * list, and refreshData swaps the held list reference and triggers a redraw.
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
import com.zalvenex.model.MessageStatus;
import com.zalvenex.model.OnPageMessage;
import com.zalvenex.ui.activity.utils.ViewUtils;

import es.dratafen.skeleton.util.GeneralUtils;
import es.dratafen.skeleton.util.StringUtils;

import java.util.List;

public class OutgoingMessagesAdapter extends BaseAdapter {

    private Context _mContext;
    private LayoutInflater _inflater;
    /**
     * Held by reference. getCount returns 0 for null, but getItem and getView index into it
     * directly.
     */
    private List<OnPageMessage> _outMessageList;

    public OutgoingMessagesAdapter(Context context, List<OnPageMessage> data) {
        this._mContext = context;
        this._inflater = LayoutInflater.from(context);
        _outMessageList = data;
    }

    @Override
    public int getCount() {
        int result = 0;
        if (_outMessageList != null) {
            result = _outMessageList.size();
        }
        return result;
    }

    @Override
    public Object getItem(int position) {
        return _outMessageList.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;

        // A new row inflates and looks up its eight views once; a recycled row reuses the holder
        // stored in its tag.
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

        OnPageMessage msg = _outMessageList.get(position);
        // Visibility is set either way on every bind, since a recycled row can still show the
        // attachment icon of its previous message.
        boolean hasAttachment = !GeneralUtils.isNullOrEmpty(msg.getAttachments());
        int hasAttachmentVisibility = (hasAttachment) ? View.VISIBLE : View.GONE;
        holder.icAttachment.setVisibility(hasAttachmentVisibility);

        // The recipient names go to StringUtils.toString with " - " as the separator, so several
        // recipients share the one name field.
        String names = StringUtils.toString(msg.getRecipientsName(), " - ");
        holder.name.setText(names);

        holder.date.setText(ViewUtils.getFormattedDate(_mContext, msg.getCreatedOn()));
        holder.subject.setText(msg.getSubject());
        holder.firstLine.setText(StringUtils.cleanFirstLine(msg.getBody()));

        // The status icon replaces any envelope left on a recycled row, because it is set on every
        // bind.
        int resource = getMessageStatus(msg);
        holder.icEnvelope.setBackgroundResource(resource);

        String messageType = msg.getMessageType();
        // Reply and reply-all messages share the reply icons, pages use the page icons, and plain
        // messages hide both type icons.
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

    /**
     * Only the first entry of the status list is read. With an empty list, the type stays the
     * empty string, and that is what ViewUtils.getIconStatus receives.
     */
    private static int getMessageStatus(OnPageMessage message) {
        String status = "";
        List<MessageStatus> messageStatusList = message.getStatuses();
        if(messageStatusList.size() > 0)
            status = messageStatusList.get(0).getType();

        return ViewUtils.getIconStatus(status);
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
     * Replaces the reference without copying, then notifies so the list view rebinds its visible
     * rows.
     */
    public void refreshData(List<OnPageMessage> data) {
        this._outMessageList = data;
        notifyDataSetChanged();
    }

}
