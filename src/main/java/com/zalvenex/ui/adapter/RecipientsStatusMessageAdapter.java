/*
 * Lists a message's recipients, each with a status icon, from two lists read by the same index:
 * contacts and status strings. A contact is labelled by its display name, or by its OPID when that
 * name is null or empty. Without any status strings, every row shows the pending icon. One
 * refreshList overload replaces both list references; the other clears the current lists in place.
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
import com.zalvenex.model.OnPageContact;
import com.zalvenex.ui.activity.utils.ViewUtils;

import es.dratafen.skeleton.util.GeneralUtils;

import java.util.ArrayList;
import java.util.List;

public class RecipientsStatusMessageAdapter extends BaseAdapter {

    private Context _mContext;
    private LayoutInflater _mLayoutInflater;
    private List<OnPageContact> _recipients;
    /**
     * Status strings read at the same position as _recipients, so when this list is not empty it
     * needs at least as many entries as there are recipients.
     */
    private List<String> _statusMessage;

    public RecipientsStatusMessageAdapter(Context context, List<OnPageContact> data, List<String> status) {
        this._mContext = context;
        this._mLayoutInflater = LayoutInflater.from(context);
        _recipients = data;
        _statusMessage = status;
    }

    /**
     * Starts with empty mutable lists, so the no-argument refreshList can clear them.
     */
    public RecipientsStatusMessageAdapter(Context context) {
        this._mContext = context;
        this._mLayoutInflater = LayoutInflater.from(context);
        _recipients = new ArrayList<>();
        _statusMessage = new ArrayList<>();
    }


    @Override
    public int getCount() {
        return (_recipients != null) ? _recipients.size() : 0;
    }

    @Override
    public Object getItem(int position) {
        return _recipients.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;

        if (convertView == null) {

            convertView = _mLayoutInflater.inflate(R.layout.view_item_list_recipients_status, null);

            holder = new ViewHolder();

            holder.txtRecipients = (TextView) convertView.findViewById(R.id.status_txt_item);
            holder.imgStatus = (ImageView) convertView.findViewById(R.id.status_icon);

            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        OnPageContact contact = _recipients.get(position);
        String label = (GeneralUtils.isNullOrEmpty(contact.getDisplayName())) ? contact.getOPID() : contact.getDisplayName();

        holder.txtRecipients.setText(label);

        // A null or empty status list means every row shows the PENDING icon. Otherwise, for
        // example, row 2 uses the status string at index 2.
        if (!GeneralUtils.isNullOrEmpty(_statusMessage)) {
            String status = _statusMessage.get(position);
            holder.imgStatus.setBackgroundResource(ViewUtils.getIconStatus(status));
        } else {
            holder.imgStatus.setBackgroundResource(ViewUtils.getIconStatus(MessageStatus.STATUS.PENDING.toValue()));
        }

        return convertView;
    }

    private class ViewHolder {
        public TextView txtRecipients;
        public ImageView imgStatus;
    }

    /**
     * Both references are replaced together, keeping contacts and statuses paired by index.
     */
    public void refreshList(List<OnPageContact> data, List<String> status) {
        this._recipients = data;
        this._statusMessage = status;
        notifyDataSetChanged();
    }

    /**
     * Clears whichever lists are held at the moment. After the other constructor or the other
     * refreshList overload, those are the caller's own lists, so their owners see them emptied
     * too.
     */
    public void refreshList() {
        this._recipients.clear();
        this._statusMessage.clear();
        notifyDataSetChanged();
    }
}
