/*
 * Fills a list from a MessageStatus list, and a new list can be swapped in through setDataModel.
 * Each row's icon is picked by ViewUtils from the status type, and its text joins that type with
 * the full creation date.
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
import com.zalvenex.ui.activity.utils.ViewUtils;

import java.util.List;

/**
 * The status history of a message for one recipient: one row per status, with its icon, type and
 * date. A null list shows as empty.
 */
public class StatusMessageAdapter extends BaseAdapter {

    private LayoutInflater _mLayoutInflater;
    private List<MessageStatus> _statuses;

    public StatusMessageAdapter(Context context, List<MessageStatus> statuses) {
        this._mLayoutInflater = LayoutInflater.from(context);
        this._statuses = statuses;
    }

    @Override
    public int getCount() {
        // Only the count guards against null; with a count of 0 the list asks for no rows, so
        // getItem and getView, which index the list directly, are not reached.
        return (_statuses != null) ? _statuses.size() : 0;
    }

    @Override
    public Object getItem(int position) {
        return _statuses.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;

        // Inflation and the two findViewById lookups happen only for a fresh row; recycled rows
        // get their ViewHolder back from the tag.
        if (convertView == null) {
            convertView = _mLayoutInflater.inflate(R.layout.view_item_list_recipients_status, null);

            holder = new ViewHolder();
            holder.text = (TextView) convertView.findViewById(R.id.status_txt_item);
            holder.icon = (ImageView) convertView.findViewById(R.id.status_icon);

            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        MessageStatus status = _statuses.get(position);
        holder.icon.setBackgroundResource(ViewUtils.getIconStatus(status.getType()));
        // The type appears in its string form, then two spaces, then the date as
        // ViewUtils.getFormattedFullDate formats it.
        holder.text.setText(status.getType() + "  " + ViewUtils.getFormattedFullDate(status.getCreatedOn()));

        return convertView;
    }

    private class ViewHolder {
        TextView text;
        ImageView icon;
    }

    /**
     * Swaps in the caller's list by reference and redraws.
     */
    public void setDataModel(List<MessageStatus> statuses) {
        this._statuses = statuses;
        notifyDataSetChanged();
    }
}
