/*
 * Spinner adapter over the integers of the reminder_max_repeat array resource, each shown as its
 * plain number. Rows reuse a shared spinner item layout through a tagged holder, and getPosition
 * maps a stored value back to its index for preselection.
 */
package com.zalvenex.ui.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.zalvenex.R;

public class ReminderMaxRepeatAdapter extends BaseAdapter {

    private Context _context;
    private int[] _data;
    private LayoutInflater _layoutInflater;

    public ReminderMaxRepeatAdapter(Context context) {
        this._context = context;
        this._data = context.getResources().getIntArray(R.array.reminder_max_repeat);
        _layoutInflater = LayoutInflater.from(context);
    }

    @Override
    public int getCount() {
        return (_data != null) ? _data.length : 0;
    }

    @Override
    public Object getItem(int position) {
        // The int is autoboxed to an Integer. A position outside the array throws; null comes back
        // only when the array itself is null, and getCount already reports that case as zero rows.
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
            // String.valueOf shows the number unchanged, so 3 appears as "3", unlike the poller
            // time adapter, which divides by 60.
            holder.text.setText(String.valueOf(value));
        }

        return convertView;
    }

    private class ViewHolder {
        TextView text;
    }

    /**
     * Stops at the first equal value, so duplicates map to the earliest index. An absent value or
     * a null array returns 0, which selects the first entry.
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
