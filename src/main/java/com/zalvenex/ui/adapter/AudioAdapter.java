/*
 * Lists audio files as single-choice radio rows and drives playback of the selected file through
 * the shared AudioHelper. The fields selectedIndex and isPlaying are adapter state that getView
 * reads, so only the selected row shows the play/stop button and the highlight. Taps go through
 * handleClick, which changes the selection, toggles the player and redraws. updateData swaps in a
 * new list only after the player reports that it has stopped.
 */
package com.zalvenex.ui.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;

import com.zalvenex.R;
import com.zalvenex.model.AudioFile;

import es.dratafen.skeleton.util.AudioHelper;

import java.util.List;

public class AudioAdapter extends BaseAdapter {

    private LayoutInflater mInflater;
    private List<AudioFile> data;
    /**
     * -1 means no row is selected, and getSelectedAudio then returns null.
     */
    private int selectedIndex = -1;
    /**
     * Holds the player state as last reported by startPlayer or stopPlayer; getView uses it to
     * choose the stop or play icon for the selected row.
     */
    private boolean isPlaying = false;
    private Context mContext;

    public AudioAdapter(Context context, List<AudioFile> data) {
        this.mInflater = LayoutInflater.from(context);
        this.data = data;
        mContext = context;
        isPlaying = false;
    }

    @Override
    public int getCount() {
        return data.size();
    }

    @Override
    public Object getItem(int position) {
        return data.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(final int position, View convertView, final ViewGroup parent) {
        final ViewHolder holder;
        if (convertView == null) {
            convertView = mInflater.inflate(R.layout.view_item_list_audio, null);
            holder = new ViewHolder();
            holder.radioButton = (RadioButton) convertView.findViewById(R.id.audio_item_radio_button);
            holder.playerButton = (ImageView) convertView.findViewById(R.id.audio_item_player);
            holder.itemBackground = (LinearLayout) convertView.findViewById(R.id.audio_item_background);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        AudioFile item = (AudioFile) getItem(position);
        holder.radioButton.setText(item.getDisplayName());
        boolean checkedItem = selectedIndex == position;
        holder.radioButton.setChecked(checkedItem);

        int startPlayDrawable = R.drawable.ic_action_play;
        if (checkedItem) {
            holder.playerButton.setVisibility(View.VISIBLE);
            holder.playerButton.setImageResource(isPlaying ? R.drawable.ic_action_stop : startPlayDrawable);
            holder.itemBackground.setBackgroundResource(R.color.onpage_blue);
        } else {
            holder.playerButton.setVisibility(View.GONE);
            // The play icon is reset on unchecked rows so that a recycled row does not keep a stop
            // icon from an earlier bind.
            holder.playerButton.setImageResource(R.drawable.ic_action_play);
            holder.itemBackground.setBackgroundResource(android.R.color.transparent);
        }

        return convertView;
    }

    class ViewHolder {
        RadioButton radioButton;
        ImageView playerButton;
        LinearLayout itemBackground;
    }

    public void updateData(List<AudioFile> newData) {
        // If the player does not report that it stopped, the new list is ignored, and the old data
        // and selection stay.
        boolean wasStopped = stopPlayer();
        if (wasStopped) {
            data = newData;
            selectedIndex = -1;
            notifyDataSetChanged();
        }
    }

    public AudioFile getSelectedAudio() {
        AudioFile file = null;
        if (selectedIndex != -1)
            file = (AudioFile) getItem(selectedIndex);
        return file;
    }

    public boolean startPlayer(String fileUri) {
        isPlaying = AudioHelper.getInstance().startPlayer(fileUri, true);
        return isPlaying;
    }

    public boolean stopPlayer() {
        boolean stopped = AudioHelper.getInstance().stopPlayer();
        // isPlaying becomes the inverse of the stop result, so after a failed stop the adapter
        // still treats playback as running.
        isPlaying = !stopped;
        return stopped;
    }

    public void handleClick(int position) {
        // Stops any playing on, since we are going to
        // play a new one.
        if (selectedIndex != position) {
            // When the user switches rows, the old file is stopped first; a successful stop clears
            // isPlaying, so the branch below starts the new file.
            stopPlayer();
            selectedIndex = position;
        }

        // A tap on the already selected row toggles playback. For example, tapping row 2 while row
        // 0 plays stops row 0, selects row 2 and starts it; tapping row 2 again then stops it.
        if (isPlaying) {
            stopPlayer();
        } else {
            // selectedIndex equals position at this point, so getSelectedAudio returns the tapped
            // item.
            startPlayer(getSelectedAudio().getFullPath());
        }
        notifyDataSetChanged();
    }
}
