/*
 * Backs a grid of audio files in which tapping a row toggles whether that file is selected for
 * merging, and tapping its play icon asks for a preview. getView inflates a row or reuses one,
 * attaches the click listeners, then binds the item's data. Each row's layout and play icon carry
 * a tag that pairs the row's holder with its MediaAudioInfo, so a listener acts on whatever item
 * the row shows at click time. Selection is kept in step in the item's checked flag, in
 * selectedAudioList and in a running count and total duration. After each toggle the count and
 * duration are broadcast, and a play tap sends a separate broadcast carrying the item.
 */
package com.pelmebex.adapter.audio;

import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.pelmebex.R;
import com.pelmebex.model.MediaAudioInfo;
import com.pelmebex.utils.AdsUtils;
import com.pelmebex.utils.DateUtil;
import com.pelmebex.utils.FileUtil;
import com.google.android.gms.ads.AdView;

import java.util.ArrayList;
import java.util.List;

public class AudioMergerGridAdapter extends BaseAdapter {

    /**
     * Used to inflate rows and to send both the selection broadcast and the playback broadcast.
     */
    private Context context;

    /**
     * Items in row order; each position indexes straight into this list.
     */
    public List<MediaAudioInfo> audioList;

    /**
     * Checked items in the order they were checked; unchecking removes an item by equals.
     */
    public ArrayList<MediaAudioInfo> selectedAudioList = new ArrayList<>();

    /**
     * Changed only by row taps, one per toggle, starting from zero; it is not recomputed from
     * audioList.
     */
    private int selectedFilesAmount;

    /**
     * Sum of getDuration() over the items checked by taps, in the unit MediaAudioInfo reports.
     */
    private long selectedDuration;

    /**
     * getView appends the view it returns on every call, so a reused row is added again each time
     * it is rebound.
     */
    private List<View> viewList = new ArrayList<>();


    /**
     * Holds the caller's list itself, so getCount and getView see later changes the caller makes
     * to it.
     */
    public AudioMergerGridAdapter(Context context, List<MediaAudioInfo> audioList) {
        this.context = context;
        this.audioList = audioList;
    }

    @Override
    public int getCount() {
        return audioList.size();
    }

    @Override
    public Object getItem(int position) {
        return audioList.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The position doubles as the id, so ids follow row order rather than item identity.
        return position;
    }

    @Override
    public View getView(int position, View view, ViewGroup adapterView) {
        ViewHolder holder = null;
        if (view == null) {
            view = LayoutInflater.from(context).inflate(R.layout.audio_merger_grid_item, adapterView, false);
            holder = new ViewHolder();
            holder.playImageView = view.findViewById(R.id.play_imageView);
            holder.gridItemRelativeLayout = view.findViewById(R.id.grid_item_relativeLayout);
            holder.icCheckBox = view.findViewById(R.id.ic_checkbox);
            holder.icFileTypeImageView = view.findViewById(R.id.ic_file_type_imageView);
            holder.displayName = view.findViewById(R.id.output_name_text_view);
            holder.durationTextView = view.findViewById(R.id.duration_text_view);
            holder.calendarTextView = view.findViewById(R.id.calendar_text_view);
            holder.fileSizeTextView = view.findViewById(R.id.file_size_text_view);
            holder.mAdsViewBanner = view.findViewById(R.id.ads_view_banner);
            view.setTag(holder);
        } else {
            holder = (ViewHolder) view.getTag();
        }
        MediaAudioInfo mediaAudioInfo = audioList.get(position);

        // The listeners are set again on each bind, but they read the item from the clicked view's
        // tag rather than from the captured position.
        setClickListener(holder, position, mediaAudioInfo);

        setDataInner(holder, position, mediaAudioInfo);

        // Stores the position under a separate key, alongside the holder kept by setTag(Object).
        view.setTag(R.id.audio_list_view, position);
        viewList.add(view);
        return view;
    }

    private void setDataInner(ViewHolder holder, int position, MediaAudioInfo mediaAudioInfo) {
        // Check state comes from the item on every bind, so a reused row does not keep the
        // previous item's tick.
        holder.icCheckBox.setChecked(mediaAudioInfo.isChecked());

        // A fresh pairing is tagged onto both clickable views, replacing the one left by this
        // row's previous item.
        HolderAndMediaAudioInfo holderAndMediaAudioInfo = new HolderAndMediaAudioInfo();
        holderAndMediaAudioInfo.setHolder(holder);
        holderAndMediaAudioInfo.setMediaAudioInfo(mediaAudioInfo);
        holder.gridItemRelativeLayout.setTag(holderAndMediaAudioInfo);
        holder.playImageView.setTag(holderAndMediaAudioInfo);

        holder.displayName.setText(mediaAudioInfo.getDisplayName());
        // The duration is divided by 1000 before formatting; for example, 125000 becomes 125.
        holder.durationTextView.setText(DateUtil.convertSecondsToTime(mediaAudioInfo.getDuration() / 1000L));
        holder.calendarTextView.setText(mediaAudioInfo.getLastModified());
        holder.fileSizeTextView.setText(mediaAudioInfo.getSizeString());

        FileUtil.setFileTypeIcon(holder.icFileTypeImageView, mediaAudioInfo.getType(), true);

        // Only positions 3 and 12 show the banner; every other row hides it, which also hides a
        // banner left visible on a reused row.
        if (position == 3 || position == 12)
            AdsUtils.showAds(holder.mAdsViewBanner);
        else
            holder.mAdsViewBanner.setVisibility(View.GONE);

    }

    private void setClickListener(ViewHolder holder, int position, MediaAudioInfo mediaAudioInfo) {
        holder.gridItemRelativeLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                HolderAndMediaAudioInfo holderAndMediaAudioInfo = (HolderAndMediaAudioInfo) view.getTag();
                ViewHolder holder = holderAndMediaAudioInfo.getHolder();
                MediaAudioInfo mediaAudioInfo = holderAndMediaAudioInfo.getMediaAudioInfo();
                // Toggles the item. For example, with the count at 2 and the total at 60000,
                // checking an item of 30000 gives a count of 3 and a total of 90000, and both
                // values go out in the broadcast.
                if (mediaAudioInfo.isChecked()) {
                    holder.icCheckBox.setChecked(false);
                    mediaAudioInfo.setChecked(false);
                    selectedFilesAmount--;
                    selectedDuration -= mediaAudioInfo.getDuration();
                    selectedAudioList.remove(mediaAudioInfo);

                    Intent intent = new Intent("com.pelmebex.converter.audio.merger_msg");
                    intent.putExtra("selectedFilesAmount", selectedFilesAmount);
                    intent.putExtra("selectedDuration", selectedDuration);
                    context.sendBroadcast(intent);
                } else {
                    holder.icCheckBox.setChecked(true);
                    mediaAudioInfo.setChecked(true);
                    selectedFilesAmount++;
                    selectedDuration += mediaAudioInfo.getDuration();
                    selectedAudioList.add(mediaAudioInfo);
                    Intent intent = new Intent("com.pelmebex.converter.audio.merger_msg");
                    intent.putExtra("selectedFilesAmount", selectedFilesAmount);
                    intent.putExtra("selectedDuration", selectedDuration);
                    context.sendBroadcast(intent);
                }
            }
        });


        // A play tap changes no selection state; it only broadcasts the item taken from the icon's
        // tag.
        holder.playImageView.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                HolderAndMediaAudioInfo holderAndMediaAudioInfo = (HolderAndMediaAudioInfo) view.getTag();
                Intent intent = new Intent("com.pelmebex.audio.merger_gallery_player_msg");
                intent.putExtra("mediaAudioInfo", holderAndMediaAudioInfo.getMediaAudioInfo());
                context.sendBroadcast(intent);
            }
        });

    }


    /**
     * Views of one row, looked up once when the row is inflated and reused for each later bind.
     */
    public class ViewHolder {

        public RelativeLayout gridItemRelativeLayout;

        public ImageView playImageView;

        private ImageView icFileTypeImageView;

        public CheckBox icCheckBox;

        private TextView displayName;

        private TextView durationTextView;

        private TextView calendarTextView;

        private TextView fileSizeTextView;


        public AdView mAdsViewBanner;


    }

    /**
     * Pairs a row's holder with the item it currently shows, so click listeners can reach both
     * from a single tag.
     */
    private class HolderAndMediaAudioInfo {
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
