/*
 * Spinner adapter over the integers of the poller_time array resource, each shown as the value
 * divided by 60 with a " min" suffix. getPosition turns a stored value back into its spinner
 * index, so a saved setting can be preselected.
 */
package com.zalvenex.ui.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.zalvenex.R;

public class PollerTimeAdapter extends BaseAdapter {

    private Context _context;
    private int[] _data;
    private LayoutInflater _layoutInflater;

    private final String UNIT = " min";

    public PollerTimeAdapter(Context context) {
        this._context = context;
        this._data = context.getResources().getIntArray(R.array.poller_time);
        _layoutInflater = LayoutInflater.from(context);
    }

    @Override
    public int getCount() {
        return (_data != null) ? _data.length : 0;
    }

    @Override
    public Object getItem(int position) {
        // The int is autoboxed to an Integer. A position outside the array throws instead of
        // returning null.
        return (_data != null) ? _data[position] : null;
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

        Integer value =  (Integer) getItem(position);

        if (value != null) {
            // This is integer division: 300 shows as "5 min", while 90 shows as "1 min" because
            // the remainder is dropped.
            holder.text.setText(value/60 + UNIT);
        }

        return convertView;
    }

    private class ViewHolder {
        TextView text;
    }

    /**
     * A linear scan that stops at the first equal value, so duplicates resolve to the earliest
     * index. A value not in the array, or a null array, gives 0, the first entry.
     */
    public int getPosition(int search) {
        int res = 0;
        boolean found = false;

        if (this._data != null) {

            for (int i=0; !found && i < _data.length; i++) {
                if (search==_data[i]) {
                    res = i;
                    found = true;
                }
            }
        }
        return res;
    }
}
