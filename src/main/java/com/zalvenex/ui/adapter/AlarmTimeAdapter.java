/*
 * Supplies a spinner with alarm durations read from an integer array resource and labels each one
 * in whole seconds with a " sec" suffix. The constructor loads the array once. getView recycles
 * rows through a holder kept in the view tag. getPosition maps a stored value back to its index so
 * a caller can preselect the matching entry.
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
 * Class used for fill spinner of alarms.
 */
public class AlarmTimeAdapter extends BaseAdapter {

    private Context _context;
    private int[] _data;
    private LayoutInflater _layoutInflater;
    private final String UNIT = " sec";

    public AlarmTimeAdapter(Context context) {
        super();
        _context = context;
        // The values are treated as milliseconds, since getView divides them by 1000 before
        // labelling them in seconds.
        _data = _context.getResources().getIntArray(R.array.alarm_time);
        _layoutInflater = LayoutInflater.from(context);
    }

    @Override
    public int getCount() {
        return _data != null ? _data.length : 0;
    }

    @Override
    public Object getItem(int position) {
        return _data != null ? _data[position] : null;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        ViewHolder holder;

        if (convertView == null) {
            convertView = _layoutInflater.inflate(R.layout.view_item_list_spinner, null);
            holder = new ViewHolder();
            holder.text = (TextView) convertView.findViewById(R.id.spinner_text);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        int time = _data[position];
        // Integer division truncates, so 1500 shows as "1 sec" and 999 shows as "0 sec".
        holder.text.setText(String.valueOf(time / 1000) + UNIT);

        return convertView;
    }

    /**
     * Get position of alarm with specified time parameter.
     * 
     * 
     * @param time Time for search.
     * @return Position on adapter, 0 if time can't be found.
     */
    public int getPosition(int time) {
        boolean found = false;
        int i = 0;

        if (_data != null) {
            // The scan stops at the first match, and i is post-incremented, so after a match it
            // points one past that entry. For data {5000, 10000} and time 10000, the loop ends
            // with i = 2 and the method returns 1.
            while (!found && i < _data.length) {
                found = time == _data[i++];
            }

            if (found) {
                return i - 1;
            } else {
                // Returning 0 on a miss makes an unknown time look the same as a match on the
                // first entry.
                return 0;
            }
        }
        return 0;
    }

    private class ViewHolder {
        TextView text;
    }

}
