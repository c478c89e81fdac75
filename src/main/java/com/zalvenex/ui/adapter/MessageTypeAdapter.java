/*
 * Spinner adapter over message type labels that colours an entry red when it equals the
 * high-priority label string resource, and black otherwise. Both the closed spinner view and every
 * drop-down row go through getItemColor, on top of the stock platform item layouts.
 */
package com.zalvenex.ui.adapter;

import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckedTextView;
import android.widget.TextView;

import com.zalvenex.R;

public class MessageTypeAdapter extends ArrayAdapter<String> {

    private Context _context;

    public MessageTypeAdapter(Context context, String[] objects) {
        super(context, android.R.layout.simple_spinner_item, objects);
        this.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        _context = context;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // The colour is set on every call because the base class reuses convertView, which may
        // still carry red text from an earlier item.
        View view = super.getView(position, convertView, parent);
        TextView text = (TextView) view.findViewById(android.R.id.text1);
        text.setTextColor(getItemColor(position));
        return view;
    }

    @Override
    public View getDropDownView(int position, View convertView, ViewGroup parent) {
        View view = super.getDropDownView(position, convertView, parent);
        // In the stock drop-down item layout, text1 is a CheckedTextView, hence the different cast
        // from the one in getView.
        CheckedTextView text = (CheckedTextView) view.findViewById(android.R.id.text1);
        text.setTextColor(getItemColor(position));
        return view;
    }

    private int getItemColor(int position) {
        int res;

        String msgType = this.getItem(position);
        if (msgType.equals(_context.getResources().getString(R.string.new_message_option_high_priority))) {
            res = Color.RED;
        } else {
            res = Color.BLACK;
        }
        return res;
    }
}
