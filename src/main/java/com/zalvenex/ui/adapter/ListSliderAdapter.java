/*
 * Supplies the side menu rows, each showing a label from the array given to the constructor and an
 * icon chosen by matching that label. The IDX constants give the array position of each menu
 * entry. getIconSection compares a row's label with the labels stored at those positions, so a
 * row's icon follows its label text, not its row position.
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

public class ListSliderAdapter extends BaseAdapter {

    /**
     * Array positions of the menu entries. They are not declared in numeric order: for example,
     * the predefined responses entry is at 4, after settings at 3.
     */
    public static final int IDX_MESSAGES        = 0;
    public static final int IDX_CONTACTS        = 1;
    public static final int IDX_PREDEF_RESPONSES= 4;
    public static final int IDX_SHARE           = 2;
    public static final int IDX_SETTINGS        = 3;
    public static final int IDX_INFO            = 5;
    public static final int IDX_LOGOUT          = 6;

    private Context _mContext;
    private String[] _mData;
    private LayoutInflater _mLayoutInflater;

    public ListSliderAdapter(Context context, String[] menuContent) {
        this._mContext = context;
        this._mData = menuContent;
        this._mLayoutInflater = LayoutInflater.from(context);
    }

    @Override
    public int getCount() {
        int result = 0;
        if (_mData != null) {
            result = _mData.length;
        }
        return result;
    }

    @Override
    public Object getItem(int position) {
        return _mData[position];
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;

        if (convertView == null) {

            convertView = _mLayoutInflater.inflate(R.layout.view_item_list_slider, null);

            holder = new ViewHolder();

            holder.textItem = (TextView) convertView.findViewById(R.id.item_slider_text);
            holder.image = (ImageView) convertView.findViewById(R.id.list_slider_icon);

            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        if (holder != null) {
            // The icon is looked up from the label text of this row, and both views are set on
            // every bind, so a recycled row never keeps the old label or icon.
            holder.image.setImageResource(getIconSection(_mData[position]));
            holder.textItem.setText(_mData[position]);
        }

        return convertView;
    }

    private class ViewHolder {

        private ImageView image;
        private TextView textItem;
    }

    /**
     * Checks the labels at positions 0 through 6 in ascending order and returns the icon of the
     * first match, or the messages icon if none match. A label stored at both 1 and 5 would get
     * the contacts icon both times. Each later check reads that array slot, so a label not matched
     * earlier needs the array to hold entries up to index 6.
     */
    private int getIconSection(String option) {
        int res = R.drawable.ic_menu_messages;

        if (option.equals(_mData[IDX_MESSAGES])) {
            res = R.drawable.ic_menu_messages;
        } else if (option.equals(_mData[IDX_CONTACTS])) {
            res = R.drawable.ic_menu_contact;
        } else if (option.equals(_mData[IDX_SHARE])) {
            res = R.drawable.ic_menu_share;
        } else if (option.equals(_mData[IDX_SETTINGS])) {
            res = R.drawable.ic_menu_settings ;
        } else if (option.equals(_mData[IDX_PREDEF_RESPONSES])) {
            res = R.drawable.ic_menu_predef_responses;
        } else if (option.equals(_mData[IDX_INFO])) {
            res = R.drawable.ic_menu_info;
        } else if (option.equals(_mData[IDX_LOGOUT])) {
            res = R.drawable.ic_menu_logout;
        }

        return res;
    }
}
