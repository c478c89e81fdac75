/*
 * Lists the caller's predefined responses as text rows, each with a delete control. A delete
 * removes the entry from the held list, deletes it through DataAccessController and redraws.
 */
package com.zalvenex.ui.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.zalvenex.R;
import com.zalvenex.controller.DataAccessController;
import com.zalvenex.model.PredefinedResponse;

import java.util.List;

/**
 * The stored predefined responses, one text per row, each with a control that deletes it.
 */
public class ResponsesAdapter extends BaseAdapter {

    private LayoutInflater _layoutInflater;
    /**
     * Held by reference, so a delete through a row's control also removes the entry from the list
     * the caller passed in.
     */
    private List<PredefinedResponse> _responses;

    public ResponsesAdapter(Context context, List<PredefinedResponse> responses) {
        _layoutInflater = LayoutInflater.from(context);
        _responses = responses;
    }

    @Override
    public int getCount() {
        return (_responses != null) ? _responses.size() : 0;
    }

    @Override
    public Object getItem(int position) {
        return _responses.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Recycled rows are reused as they are; text and delete listener are set again on every
        // call so they match the current position.
        if (convertView == null) {
            convertView = _layoutInflater.inflate(R.layout.view_item_list_response, null);
        }
        TextView text = (TextView) convertView.findViewById(R.id.responses_item_text);
        text.setText(_responses.get(position).getText());
        convertView.findViewById(R.id.responses_button_delete).setOnClickListener(v -> {
            // remove returns the removed response, and that is what gets deleted; later rows shift
            // down by one, so notifyDataSetChanged must follow to rebind their positions.
            DataAccessController.getInstance().deletePredefinedResponse(_responses.remove(position));
            notifyDataSetChanged();
        });
        return convertView;
    }

    /**
     * Swaps in the caller's list and redraws.
     */
    public void refreshView(List<PredefinedResponse> responses) {
        _responses = responses;
        notifyDataSetChanged();
    }
}
