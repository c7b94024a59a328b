/*
 * Backs a video picker grid in which each row shows a thumbnail, duration, bitrate and title, and
 * marks its checked state with both a checkbox and a cover image. getView binds a row from the
 * GridItem at its position. updateView, given a row's view and position, flips the check state of
 * the row's widgets and of the item together. The item's checked flag is the state that carries
 * across row reuse.
 */
package com.pelmebex.adapter.converter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import com.pelmebex.R;
import com.pelmebex.model.GridItem;
import com.pelmebex.utils.DateUtil;
import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;

import java.util.ArrayList;

public class BatchVideoGalleryGridAdapter extends BaseAdapter {

    private Context mContext;
    public ArrayList<GridItem> videoList;

    /**
     * Shows the same drawable while a thumbnail loads and when loading fails.
     */
    RequestOptions options = new RequestOptions();

    public BatchVideoGalleryGridAdapter(Context context, ArrayList<GridItem> videoList) {
        this.mContext = context;
        // Holds the caller's list itself, and updateView writes checked flags straight into its
        // items.
        this.videoList = videoList;
        options.placeholder(R.drawable.pictures_load_lint).error(R.drawable.pictures_load_lint);
    }

    @Override
    public int getCount() {
        return videoList.size();
    }

    @Override
    public Object getItem(int position) {
        return videoList.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View v, ViewGroup parent) {
        ViewHolder holder = null;
        if (v == null) {

            holder = new ViewHolder();

            v = LayoutInflater.from(mContext).inflate(R.layout.batch_video_gallery_grid_item, null);

            holder.thumbImageView = v.findViewById(R.id.thumb_imageView);
            holder.mVideoDuration = v.findViewById(R.id.video_duration);
            holder.mVideoBitrate = v.findViewById(R.id.video_bitrate_textView);
            holder.mVideoTitle = v.findViewById(R.id.video_title);
            holder.mCheckBox = v.findViewById(R.id.checkBox);
            holder.mCover = v.findViewById(R.id.grid_item_cover);
            v.setTag(holder);
        } else {
            holder = (ViewHolder) v.getTag();
        }

        setDataInner(holder, position);

        return v;
    }

    private void setDataInner(ViewHolder holder, int position) {
        GridItem gridItem = videoList.get(position);

        try {
            // Glide loads a frame from the video path, and any exception it throws is only
            // printed.
            Glide.with(mContext).load(gridItem.getPath()).apply(options).into(holder.thumbImageView);
        } catch (Exception e) {
            e.printStackTrace();
        }
        holder.mVideoDuration.setText(DateUtil.formatInterval(gridItem.getDuration(), false));
        holder.mVideoBitrate.setText(gridItem.getBitrate());
        holder.mVideoTitle.setText(gridItem.getDisplayName());
        // Taken from the item on every bind so a recycled row does not show another item's check
        // state or cover.
        holder.mCheckBox.setChecked(gridItem.isChecked());
        holder.mCover.setVisibility(gridItem.isChecked() ? View.VISIBLE : View.GONE);

    }


    /**
     * The toggle follows the checkbox's current state, not the item's flag; the two agree when the
     * row was last bound for this same position. A null view changes neither the row nor the item.
     */
    public void updateView(View view, int position) {

        if (view == null) return;

        ViewHolder holder = (ViewHolder) view.getTag();
        // Looks the views up again on each call and overwrites the holder's references with them.
        holder.mCheckBox = view.findViewById(R.id.checkBox);
        holder.mCover = view.findViewById(R.id.grid_item_cover);

        if (holder.mCheckBox.isChecked()) {

            holder.mCheckBox.setChecked(false);
            holder.mCover.setVisibility(View.GONE);
            GridItem item = videoList.get(position);
            item.setChecked(false);
        } else {
            holder.mCheckBox.setChecked(true);
            holder.mCover.setVisibility(View.VISIBLE);
            GridItem item = videoList.get(position);
            item.setChecked(true);
        }

    }

    /**
     * Views of one row, stored as its tag.
     */
    public static class ViewHolder {

        private ImageView thumbImageView;

        private TextView mVideoDuration;

        private TextView mVideoBitrate;

        private TextView mVideoTitle;

        private CheckBox mCheckBox;

        private ImageView mCover;
    }


}
