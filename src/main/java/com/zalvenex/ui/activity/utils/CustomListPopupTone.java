/*
 * Shows a modal ListPopupWindow anchored to a view that lists tones by name in their natural sort
 * order. A tapped tone is passed to the OnSelectTone callback, and the popup then closes. Nothing
 * appears until show is called.
 */
package com.zalvenex.ui.activity.utils;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.widget.ListPopupWindow;

import com.zalvenex.R;
import com.zalvenex.model.Tone;

import java.util.ArrayList;
import java.util.Collections;

public class CustomListPopupTone implements AdapterView.OnItemClickListener{

    private ListPopupWindow _popup;
    private OnSelectTone _listenerSelectTone;
    private Context _mContext;

    public CustomListPopupTone(Context pContext, View pAnchor, OnSelectTone callbackSelectTone, ArrayList<Tone> pTones) {

        _mContext = pContext;

        _listenerSelectTone = callbackSelectTone;

        _popup = new ListPopupWindow(pContext);

        _popup.setAnchorView(pAnchor);
        _popup.setWidth(ListPopupWindow.WRAP_CONTENT);
        _popup.setHeight(ListPopupWindow.WRAP_CONTENT);

        _popup.setAdapter(new ToneAdapter(pTones));

        // A modal popup takes touches outside it instead of passing them to views underneath.
        _popup.setModal(true);
        _popup.setDropDownAlwaysVisible(true);

        _popup.setOnItemClickListener(this);
    }

    public void show() {
        _popup.show();
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view,
                            int position, long id) {

        // The item is read from the adapter, so positions follow the sorted order rather than the
        // caller's original order.
        Tone item = (Tone) parent.getAdapter().getItem(position);

        _listenerSelectTone.changeToneSelec(item);

        _popup.dismiss();
    }

    private class ViewHolder{
        TextView texto;
        ImageView icono;
    }

    public class ToneAdapter extends BaseAdapter {

        private ArrayList<Tone> tones;

        public ToneAdapter(ArrayList<Tone> pTones) {
            // Sorts the caller's list in place, so the caller also sees the new order.
            Collections.sort(pTones);
            this.tones = pTones;
        }

        @Override
        public int getCount() {
            // A null list shows as empty here, but getItem and getView still index it directly.
            return tones != null ? tones.size() : 0;
        }

        @Override
        public Object getItem(int position) {
            return tones.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            View vi = convertView;
            ViewHolder holder;

            // New rows are inflated and their views are looked up once, then cached in a tagged
            // ViewHolder; recycled rows reuse that holder.
            if (vi == null) {
                vi = ((LayoutInflater)_mContext.getSystemService(
                        Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.custom_popup_tones, null);
                holder = new ViewHolder();


                holder.texto = vi.findViewById(R.id.popup_tone_text);
                holder.icono = vi.findViewById(R.id.popup_tone_img);
                vi.setTag(holder);
            }else {
                holder = (ViewHolder) vi.getTag();
            }

            Tone data = tones.get(position);

            holder.texto.setText(data.getName());

            // The icon is hidden on every row, so only the name is shown.
            holder.icono.setVisibility(View.GONE);

            return vi;
        }
    }

    public interface OnSelectTone {
        void changeToneSelec(Tone pToneSelected);
    }
}
