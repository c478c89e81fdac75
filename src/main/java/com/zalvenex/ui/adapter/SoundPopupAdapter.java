/*
 * Backs the sound button's popup with five fixed rows, one per tone profile index. Each row's text
 * and icon come from ViewUtils lookups by that index, and getItem builds a ToneProfile for it.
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
import com.zalvenex.model.ToneProfile;
import com.zalvenex.ui.activity.utils.ViewUtils;

/**
 * The five sound profiles (0 to 4) of the action bar's sound button, each with its icon and text.
 */
public class SoundPopupAdapter extends BaseAdapter {

    private static final int PROFILES = 5;

    private Context _mContext;
    private LayoutInflater _layoutInflater;

    public SoundPopupAdapter(Context context) {
        _mContext = context;
        _layoutInflater = LayoutInflater.from(context);
    }

    @Override
    public int getCount() {
        return PROFILES;
    }

    @Override
    public Object getItem(int position) {
        // A new ToneProfile is made on each call, so two calls for one position give distinct
        // objects holding the same index.
        return new ToneProfile(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // There is no holder here: both views are looked up on every call, whether the row is
        // recycled or not.
        if (convertView == null) {
            convertView = _layoutInflater.inflate(R.layout.custom_popup_tones, null);
        }
        TextView text = (TextView) convertView.findViewById(R.id.popup_tone_text);
        ImageView icon = (ImageView) convertView.findViewById(R.id.popup_tone_img);
        text.setText(ViewUtils.getTextToneProfile(_mContext, position));
        icon.setBackgroundResource(ViewUtils.getIconToneProfile(position));
        return convertView;
    }
}
