/*
 * Feeds a spinner with the intervals of the reminder_time integer array, which is read once in the
 * constructor. Each row shows one interval in whole minutes, and getPosition turns a stored
 * interval back into the index of the row to select.
 */
package com.zalvenex.ui.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.zalvenex.R;

/**
 * Spinner of times between reminders, taken from the reminder_time integer array (ms).
 */
public class ReminderTimeAdapter extends BaseAdapter {

    /**
     * Intervals in milliseconds, in resource order; a row's position is its index here.
     */
    private int[] _data;
    private LayoutInflater _layoutInflater;

    private final String UNIT = " min";

    public ReminderTimeAdapter(Context context) {
        this._data = context.getResources().getIntArray(R.array.reminder_time);
        _layoutInflater = LayoutInflater.from(context);
    }

    @Override
    public int getCount() {
        return (_data != null) ? _data.length : 0;
    }

    @Override
    public Object getItem(int position) {
        // Returns the int boxed as an Integer, or null instead when there is no array.
        return (_data != null) ? _data[position] : null;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;

        // A row is inflated only when the spinner has none to recycle; its TextView is kept in the
        // ViewHolder tag so reused rows skip findViewById.
        if (convertView == null) {
            convertView = _layoutInflater.inflate(R.layout.view_item_list_spinner, null);

            holder = new ViewHolder();
            holder.text = (TextView) convertView.findViewById(R.id.spinner_text);

            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        // Shown in whole minutes: 60000 gives "1 min".
        holder.text.setText(_data[position] / 60000 + UNIT);

        return convertView;
    }

    private class ViewHolder {
        TextView text;
    }

    /**
     * Returns the first index holding the value, or 0 when it is not there.
     */
    public int getPosition(int search) {
        if (_data != null) {
            for (int i = 0; i < _data.length; i++) {
                if (search == _data[i]) {
                    return i;
                }
            }
        }
        // The fallback selects the first interval, so a saved value missing from the array shows
        // row 0.
        return 0;
    }
}
