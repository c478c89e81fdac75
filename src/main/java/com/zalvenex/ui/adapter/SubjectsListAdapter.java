/*
 * Builds the chat list's rows from OnPageSubject entries. Each row shows the contact name, short
 * date, subject and cleaned first line of the text, with an envelope icon for the chat's status
 * and, for pages and replies, a pair of type icons. View lookups are cached in a ViewHolder on the
 * row. Every text, typeface and icon visibility is set again on each bind, because rows are
 * recycled and would otherwise keep a previous chat's look.
 */
package com.zalvenex.ui.adapter;

import android.content.Context;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.zalvenex.R;
import com.zalvenex.model.OnPageSubject;
import com.zalvenex.ui.activity.utils.ViewUtils;

import es.dratafen.skeleton.util.StringUtils;

import java.util.List;

/**
 * Rows of the chat list: contacts, date, subject and first line of the last message, with the
 * chat's status and type icons. Unread chats are bold and drafts are marked. ContextualUndoAdapter
 * wraps it, so it stays a BaseAdapter.
 */
public class SubjectsListAdapter extends BaseAdapter {

    private Context _mContext;
    private LayoutInflater _inflater;
    private List<OnPageSubject> _subjects;

    public SubjectsListAdapter(Context context, List<OnPageSubject> subjects) {
        this._mContext = context;
        this._inflater = LayoutInflater.from(context);
        this._subjects = subjects;
    }

    @Override
    public int getCount() {
        return (_subjects != null) ? _subjects.size() : 0;
    }

    @Override
    public Object getItem(int position) {
        return _subjects.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;

        if (convertView == null) {
            convertView = _inflater.inflate(R.layout.view_item_list_messages, null);
            holder = new ViewHolder();

            holder.name = (TextView) convertView.findViewById(R.id.list_messages_name);
            holder.date = (TextView) convertView.findViewById(R.id.list_messages_date);
            holder.subject = (TextView) convertView.findViewById(R.id.list_messages_subject);
            holder.firstLine = (TextView) convertView.findViewById(R.id.list_messages_firstline);
            holder.icStatus = (ImageView) convertView.findViewById(R.id.list_messages_ic_envelope);
            holder.icTypeCorner = (ImageView) convertView.findViewById(R.id.list_messages_ic_type_corner);
            holder.icType = (ImageView) convertView.findViewById(R.id.list_messages_ic_type);
            // The attachment icon is hidden once, when the row is inflated, and nothing here shows
            // it again, so it stays hidden on recycled rows too.
            convertView.findViewById(R.id.list_messages_ic_attach).setVisibility(View.GONE);

            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        OnPageSubject subject = _subjects.get(position);
        holder.name.setText(subject.getContactName());
        holder.date.setText(ViewUtils.getFormattedDate(_mContext, subject.getCreatedOn()));
        holder.subject.setText(subject.getSubject());
        // The result of cleanFirstLine is what is shown; for drafts it becomes the argument of the
        // chat_subject_draft format string.
        String firstLine = StringUtils.cleanFirstLine(subject.getText());
        holder.firstLine.setText(subject.isDraft() ? _mContext.getString(R.string.chat_subject_draft, firstLine) : firstLine);
        // getSubjectStatus already holds the drawable id.
        holder.icStatus.setBackgroundResource(subject.getSubjectStatus());

        // Both typefaces are set in either case, because a recycled row may still be bold from an
        // unread chat.
        int style = subject.isUnRead() ? Typeface.BOLD : Typeface.NORMAL;
        holder.name.setTypeface(null, style);
        holder.subject.setTypeface(null, style);

        // The constant is compared first, so a null type falls through to the last branch and
        // hides both icons. REPLY and REPLYALL share the reply icons, and any other value hides
        // them.
        String type = subject.getSubjectType();
        if ("PAGE".equals(type)) {
            showType(holder, R.drawable.ic_type_page_corner, R.drawable.ic_type_page);
        } else if ("REPLY".equals(type) || "REPLYALL".equals(type)) {
            showType(holder, R.drawable.ic_type_reply_corner, R.drawable.ic_type_reply);
        } else {
            holder.icTypeCorner.setVisibility(View.GONE);
            holder.icType.setVisibility(View.GONE);
        }

        return convertView;
    }

    /**
     * Sets both type icons and makes them visible, undoing the GONE that a recycled row may carry
     * from a chat of another type.
     */
    private void showType(ViewHolder holder, int corner, int icon) {
        holder.icTypeCorner.setImageResource(corner);
        holder.icTypeCorner.setVisibility(View.VISIBLE);
        holder.icType.setImageResource(icon);
        holder.icType.setVisibility(View.VISIBLE);
    }

    private class ViewHolder {
        private TextView name;
        private TextView date;
        private TextView subject;
        private TextView firstLine;

        private ImageView icStatus;
        private ImageView icTypeCorner;
        private ImageView icType;
    }

    /**
     * Swaps in the caller's list by reference; the caller notifies.
     */
    public void refreshData(List<OnPageSubject> subjects) {
        this._subjects = subjects;
    }
}
