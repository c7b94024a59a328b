/*
 * Shows the audio items chosen for merging in the order given by a list of numeric strings, each
 * naming an index into the selected items. Each row shows the item's name and a play button that
 * broadcasts the item so playback can be handled elsewhere.
 */
package com.pelmebex.adapter.audio;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.pelmebex.R;
import com.pelmebex.model.MediaAudioInfo;

import java.util.ArrayList;
import java.util.List;

/**
 * 音频合并确定页面表格适配器
 */
public class AudioMergerConfirmGridAdapter extends ArrayAdapter<String> {

    private Context context;
    /**
     * Every view returned by getView is appended here, including recycled ones, which are appended
     * again on each call.
     */
    private List<View> viewList = new ArrayList<View>();
    /**
     * Also the adapter's backing array; its entries are indices into selectedAudioList written as
     * decimal strings.
     */
    private ArrayList<String> sortArray;
    private List<MediaAudioInfo> selectedAudioList;

    public AudioMergerConfirmGridAdapter(Context context, ArrayList<String> sortArray,
                                         List<MediaAudioInfo> selectedAudioList) {
        super(context, R.layout.audio_merger_confirm_grid_item, sortArray);
        this.context = context;
        this.sortArray = sortArray;
        this.selectedAudioList = selectedAudioList;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // The context must be an Activity, or this cast throws ClassCastException.
        LayoutInflater inflater = ((Activity) context).getLayoutInflater();
        if (convertView == null)
            convertView = inflater.inflate(R.layout.audio_merger_confirm_grid_item, parent, false);
        // A new holder is built and the children are looked up on every call; nothing is cached in
        // the tag.
        ViewHolder viewHolder = new ViewHolder();
        viewHolder.playImageView = convertView.findViewById(R.id.play_imageView);
        viewHolder.audioTitleTextView = convertView.findViewById(R.id.label);
        // Example: with sortArray ["2", "0", "1"], position 0 shows selectedAudioList.get(2). A
        // non-numeric entry throws NumberFormatException, and an index past the end throws
        // IndexOutOfBoundsException.
        String label = sortArray.get(position);
        int index = Integer.parseInt(label);
        MediaAudioInfo audioInfo = selectedAudioList.get(index);
        setDataInner(audioInfo, viewHolder);
        setClickListener(viewHolder, index, audioInfo);
        viewList.add(convertView);
        return convertView;
    }

    private void setDataInner(MediaAudioInfo audioInfo, ViewHolder viewHolder) {
        HolderAndMediaAudioInfo holderInfo = new HolderAndMediaAudioInfo();
        holderInfo.setHolder(viewHolder);
        holderInfo.setMediaAudioInfo(audioInfo);
        viewHolder.playImageView.setTag(holderInfo);
        viewHolder.audioTitleTextView.setText(audioInfo.getDisplayName());
    }

    private void setClickListener(ViewHolder viewHolder, int index, MediaAudioInfo audioInfo) {
        viewHolder.playImageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                HolderAndMediaAudioInfo holderInfo = (HolderAndMediaAudioInfo) v.getTag();
                // Playback does not start here; the item is sent in a broadcast under this action
                // for a receiver to handle.
                Intent intent = new Intent("com.pelmebex.converter.audio.merger_player_msg");
                intent.putExtra("mediaAudioInfo", holderInfo.getMediaAudioInfo());
                context.sendBroadcast(intent);
            }
        });
    }

    public class ViewHolder {
        public TextView audioTitleTextView;
        public ImageView playImageView;
    }

    public class HolderAndMediaAudioInfo {
        private ViewHolder holder;
        private MediaAudioInfo mediaAudioInfo;

        public ViewHolder getHolder() {
            return holder;
        }

        public void setHolder(ViewHolder holder) {
            this.holder = holder;
        }

        public MediaAudioInfo getMediaAudioInfo() {
            return mediaAudioInfo;
        }

        public void setMediaAudioInfo(MediaAudioInfo mediaAudioInfo) {
            this.mediaAudioInfo = mediaAudioInfo;
        }
    }
}
