/*
 * Binds a list of MediaAudioInfo items into grid rows showing name, duration, modification time,
 * size and a type icon, and opens AudioCutterActivity with the tapped item. getView reuses
 * recycled rows through a ViewHolder stored as the row tag, then rebinds the tag and data for the
 * current position. The click listener is installed once per inflated row and reads its item from
 * the row layout's tag at click time, so it follows whatever position the row was last bound to. A
 * banner ad is shown on three fixed positions and hidden elsewhere.
 */
package com.pelmebex.adapter.audio;

import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.pelmebex.R;
import com.pelmebex.features.audio.AudioCutterActivity;
import com.pelmebex.model.MediaAudioInfo;
import com.pelmebex.utils.AdsUtils;
import com.pelmebex.utils.ApiUtils;
import com.pelmebex.utils.DateUtil;
import com.pelmebex.utils.FileUtil;
import com.google.android.gms.ads.AdView;

import java.util.ArrayList;

public class AudioCutterGridAdapter extends BaseAdapter {

    private Context mContext;

    /**
     * Public and read directly by getCount and every bind, so changes made by the caller show up
     * on the next redraw, for example after notifyDataSetChanged.
     */
    public ArrayList<MediaAudioInfo> audioList;

    public AudioCutterGridAdapter(Context context,
                                  ArrayList<MediaAudioInfo> audioList) {
        super();
        this.mContext = context;
        this.audioList = audioList;

    }

    @Override
    public int getCount() {
        return this.audioList.size();
    }

    @Override
    public Object getItem(int position) {
        return this.audioList.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Ids are just positions, so they are not stable across list changes.
        return position;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        ViewHolder viewHolder = null;
        // A null convertView means there is no row to recycle, so the row is inflated, its
        // children are looked up once and the holder is stored as the tag. Recycled rows go
        // straight to the cached holder.
        if (convertView == null) {
            viewHolder = new ViewHolder();
            convertView = LayoutInflater.from(mContext).inflate(R.layout.audio_cutter_grid_item, null);

            viewHolder.taskId = convertView.findViewById(R.id.task_id_text_view);
            viewHolder.displayName = convertView.findViewById(R.id.output_name_text_view);
            viewHolder.durationTextView = convertView.findViewById(R.id.duration_text_view);
            viewHolder.calendarTextView = convertView.findViewById(R.id.calendar_text_view);
            viewHolder.fileSizeTextView = convertView.findViewById(R.id.file_size_text_view);
            viewHolder.gridItemRelativeLayout = convertView.findViewById(R.id.grid_item_relativeLayout);
            viewHolder.icFileTypeImageView = convertView.findViewById(R.id.ic_file_type_imageView);
            viewHolder.mAdsViewBanner = convertView.findViewById(R.id.ads_view_banner);
            convertView.setTag(viewHolder);
            setClickListener(viewHolder);
        } else {
            viewHolder = (ViewHolder) convertView.getTag();
        }
        // Tags are rebound on every call, recycled or not, because otherwise a recycled row's
        // listener would open the item it showed before.
        setHolderTags(viewHolder, position);
        setDataInner(viewHolder, position);
        return convertView;
    }

    private void setHolderTags(ViewHolder viewHolder, int position) {
        MediaAudioInfo m = audioList.get(position);
        viewHolder.gridItemRelativeLayout.setTag(m);
    }

    private void setClickListener(ViewHolder holder) {
        holder.gridItemRelativeLayout.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                ApiUtils.sendAccessLog("16_0_0_0_7", mContext);
                MediaAudioInfo m = (MediaAudioInfo) v.getTag();
                Intent intent = new Intent(mContext, AudioCutterActivity.class);
                intent.putExtra("mediaAudioInfo", m);
                mContext.startActivity(intent);
            }
        });

    }

    private void setDataInner(ViewHolder holder, int position) {
        MediaAudioInfo m = audioList.get(position);
        holder.displayName.setText(m.getDisplayName());
        // Duration is in milliseconds and is truncated to whole seconds, so 125900 becomes 125
        // before formatting.
        holder.durationTextView.setText(DateUtil.convertSecondsToTime((m.getDuration() / 1000)));
        holder.calendarTextView.setText(m.getLastModified());
        holder.fileSizeTextView.setText(m.getSizeString());
        FileUtil.setFileTypeIcon(holder.icFileTypeImageView, m.getType(), true);
        // Only positions 5, 10 and 12 show a banner; every other row hides it, so a recycled row
        // that showed one does not keep it.
        if (position == 10 || position == 12 || position == 5) {
            AdsUtils.showAds(holder.mAdsViewBanner);
        } else {
            holder.mAdsViewBanner.setVisibility(View.GONE);
        }
    }

    /**
     * Rewrites name, date and size on the given holder from the paired item. The date field ends
     * up showing today's formatted date, because the second setText replaces lastModified.
     */
    public void updateView(HolderAndMediaAudioInfo holderInfo) {
        ViewHolder viewHolder = holderInfo.getHolder();
        viewHolder.displayName.setText(holderInfo.getMediaAudioInfo().getDisplayName());
        viewHolder.calendarTextView.setText(holderInfo.getMediaAudioInfo().getLastModified());
        viewHolder.fileSizeTextView.setText(holderInfo.getMediaAudioInfo().getSizeString());
        viewHolder.calendarTextView.setText(DateUtil.getTodayFormat());
    }

    public static class ViewHolder {

        public TextView taskId;
        public TextView displayName;
        public TextView durationTextView;
        public TextView calendarTextView;
        public TextView fileSizeTextView;
        public RelativeLayout gridItemRelativeLayout;
        public ImageView icFileTypeImageView;
        public AdView mAdsViewBanner;
    }

    /**
     * Pairs a row holder with the item to display in it, in the form updateView takes.
     */
    private class HolderAndMediaAudioInfo {
        private ViewHolder holder;
        private MediaAudioInfo mediaAudioInfo;

        public HolderAndMediaAudioInfo(ViewHolder viewHolder, MediaAudioInfo mediaAudioInfo) {
            this.holder = viewHolder;
            this.mediaAudioInfo = mediaAudioInfo;
        }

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
