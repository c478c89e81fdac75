/*
 * Spinner adapter whose entries are the strings of the messages_modes array resource, copied once
 * into a list in the constructor. Rows come from a shared spinner item layout, with the holder
 * kept in the view tag. getPosition maps a mode string back to its index.
 */
package com.zalvenex.ui.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.zalvenex.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class MessagesModeAdapter extends BaseAdapter {

    private Context m_context;
    private List<String> m_data = new ArrayList<>();
    private LayoutInflater _layoutInflater;

    public MessagesModeAdapter(Context context) {
        this.m_context = context;
        Collections.addAll(m_data, context.getResources().getStringArray(R.array.messages_modes));
        _layoutInflater = LayoutInflater.from(this.m_context);
    }

    @Override
    public int getCount() {
        return m_data != null ? m_data.size() : 0;
    }

    @Override
    public Object getItem(int position) {
        // Out-of-range positions, negative ones included, return null instead of throwing. getView
        // then leaves that row's text unchanged.
        return (m_data != null && position < m_data.size() && position >=0) ? m_data.get(position) : null;
    }


    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;

        if (convertView == null) {

            convertView = _layoutInflater.inflate(R.layout.view_item_list_spinner, null);

            holder = new ViewHolder();

            holder.text = (TextView) convertView.findViewById(R.id.spinner_text);

            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        String messageMode =  (String) getItem(position);

        if (messageMode != null) {
            holder.text.setText(messageMode);
        }

        return convertView;
    }

    private class ViewHolder {
        TextView text;
    }

    /**
     * lastIndexOf gives the highest index of an equal string, so a mode listed twice resolves to
     * its last entry. A string not in the list returns -1.
     */
    public int getPosition(String search) {
        return m_data.lastIndexOf(search);
    }
}
