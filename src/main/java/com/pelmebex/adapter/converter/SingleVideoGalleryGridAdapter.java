/*
 * Shows a list of GridItem videos as grid rows with thumbnail, duration, path and size, plus an ad
 * banner on two fixed rows. getView inflates or recycles a row, fills it through setDataInner and
 * tags its delete and content views with the current item. The listeners that setClickListener
 * attaches once per row view read the item back from those tags. A delete tap runs the confirm
 * dialog in deleteVideo, which removes the file, the list entry and the media-store record. A
 * content tap opens PopupVideoCheckActivity with the single-video-to-audio task type.
 */
package com.pelmebex.adapter.converter;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.pelmebex.R;
import com.pelmebex.features.converter.PopupVideoCheckActivity;
import com.pelmebex.model.GridItem;
import com.pelmebex.model.TaskItem;
import com.pelmebex.utils.AdsUtils;
import com.pelmebex.utils.CommonUtils;
import com.pelmebex.utils.DateUtil;
import com.pelmebex.utils.DeviceUtil;
import com.pelmebex.widget.SwipeLayoutManager;
import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import com.google.android.gms.ads.AdView;

import java.io.File;
import java.util.ArrayList;

public class SingleVideoGalleryGridAdapter extends BaseAdapter {


    /**
     * Shared by every thumbnail load, so one drawable shows both while a thumbnail loads and when
     * its load fails.
     */
    RequestOptions options = new RequestOptions();

    private Context mContext;
    /**
     * This is the caller's own list, not a copy, so removals in deleteVideo also change the list
     * the caller holds.
     */
    public ArrayList<GridItem> videoList;

    public SingleVideoGalleryGridAdapter(Context context, ArrayList<GridItem> list){
        mContext = context;
        videoList = list;

        options.placeholder(R.drawable.pictures_load_lint)
                .error(R.drawable.pictures_load_lint);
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
        // Ids are positions, so after a deletion the id of every later item drops by one.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View gridItemView = convertView;
        ViewHolder holder;
        // With no row to recycle, a new one is inflated, its child views are looked up once into a
        // holder kept as the view's tag, and listeners are attached only here.
        if(gridItemView == null){
            holder = new ViewHolder();
            gridItemView = LayoutInflater.from(mContext).inflate(R.layout.single_convert_grid_item, null);

            holder.thumbImageView = gridItemView.findViewById(R.id.thumb_imageView);
            holder.durationTextView = gridItemView.findViewById(R.id.duration_textView);
            holder.pathTextView = gridItemView.findViewById(R.id.path_textView);
            holder.sizeTextView =  gridItemView.findViewById(R.id.size_textView);
            holder.swipeDeleteTextView =  gridItemView.findViewById(R.id.swipe_delete_textView);
            holder.mAdsViewBanner = gridItemView.findViewById(R.id.ads_view_banner);
            holder.videoGridItemContentLayout = gridItemView.findViewById(R.id.video_grid_item_content_layout);

            gridItemView.setTag(holder);

            setClickListener(holder);
        }else{
            holder = (ViewHolder) gridItemView.getTag();
        }

        setDataInner(holder, position);

        // Tags are reset on every bind because a recycled row keeps its old listeners, which must
        // act on the item now shown rather than the one the row held before.
        GridItem gridItem = videoList.get(position);
        holder.swipeDeleteTextView.setTag(gridItem);
        holder.videoGridItemContentLayout.setTag(gridItem);

        return gridItemView;
    }


    private void setClickListener(ViewHolder holder){

        holder.swipeDeleteTextView.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View view) {
                GridItem gridItem = (GridItem) view.getTag();
                deleteVideo(gridItem);
                // deleteVideo only shows the dialog and returns, so the swiped-open row closes
                // before the user answers it.
                SwipeLayoutManager.getInstance().closeCurrentLayout();
                SwipeLayoutManager.getInstance().clearCurrentLayout();
            }
        });

        holder.videoGridItemContentLayout.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View view) {

                GridItem gridItem = (GridItem) view.getTag();
                Intent intent = new Intent(mContext, PopupVideoCheckActivity.class);
                intent.putExtra("gridItem", gridItem);
                // The task type is what sets this click apart from VideoTrimmerGridAdapter, which
                // opens the same activity with TASK_TYPE_VIDEO_TRIM.
                intent.putExtra("taskType", TaskItem.TASK_TYPE_SINGLE_VIDEO_TO_AUDIO);
                mContext.startActivity(intent);

            }
        });

    }

    private void setDataInner(ViewHolder holder, int position){

        GridItem gridItem = videoList.get(position);

        // An exception while starting the load is only printed, and the row's text fields are
        // still filled.
        try{
            Glide.with(mContext)
                    .load(gridItem.getPath())
                    .apply(options)
                    .into(holder.thumbImageView);

        }catch(Exception e){
            e.printStackTrace();
        }

        holder.durationTextView.setText(DateUtil.formatInterval(gridItem.getDuration(),false));

        holder.pathTextView.setText(gridItem.getPath());

        holder.sizeTextView.setText(gridItem.getSizeString());

        // Only rows 5 and 12 carry a banner; every other row sets it GONE so a view recycled from
        // an ad row does not show a stale one. A list of fewer than 6 items shows no banner.
        if(position == 5 || position == 12){
            AdsUtils.showAds(holder.mAdsViewBanner);
        }else{
            holder.mAdsViewBanner.setVisibility(View.GONE);
        }

    }

    private void deleteVideo(final GridItem gridItem){
        AlertDialog.Builder builder = new AlertDialog.Builder(mContext);

        LayoutInflater inflater = LayoutInflater.from(mContext);
        View dialogView = inflater.inflate(R.layout.popup_delete_video_dialog, null);
        Button comfirmDeleteButton = dialogView.findViewById(R.id.submit_delete_textView);
        Button cancelDeleteButton = dialogView.findViewById(R.id.cancel_delete_button);
        TextView descTextView = dialogView.findViewById(R.id.desc_textView);

        descTextView.setText(gridItem.getDisplayName());

        builder.setView(dialogView);

        final AlertDialog alertDialog = builder.create();
        alertDialog.show();

        Window window = alertDialog.getWindow();
        WindowManager.LayoutParams params = window.getAttributes();

        // Integer math, multiplying before dividing: a 1080 x 1920 screen gives a 1047 x 1152
        // dialog. The window is read after show(), so the size applies to the dialog on screen.
        params.width = DeviceUtil.getDeviceWidth() * 97 / 100;
        params.height = DeviceUtil.getDeviceHeight() * 60 / 100;
        window.setAttributes(params);

        cancelDeleteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                alertDialog.cancel();
            }
        });

        comfirmDeleteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                File gridItemFile = new File(gridItem.getPath());

                // A missing file is skipped, but the media-store removal and the toast below still
                // run. A file that is there and can't be deleted keeps its row and entry.
                if (gridItemFile.exists() && !gridItemFile.delete()) {
                    // A failed delete closes the dialog and leaves the list, the grid and the
                    // media store untouched.
                    alertDialog.cancel();
                    Toast.makeText(mContext, R.string.delete_failed, Toast.LENGTH_LONG).show();
                    return;
                }

                // Removes the first element equal to gridItem.
                videoList.remove(gridItem);

                // The grid re-queries getCount and getView only after this call, so without it the
                // removed row would stay on screen.
                notifyDataSetChanged();

                alertDialog.cancel();

                //删除视频库
                CommonUtils.deleteVideoFromMediaStore(mContext, gridItem.getPath());

                Toast.makeText(mContext, mContext.getResources().getString(R.string.delete_successfully),
                        Toast.LENGTH_LONG).show();
            }
        });

    }

    /**
     * Caches one row's child views so that rebinding a recycled row skips findViewById.
     */
    public static class ViewHolder {
        public ImageView thumbImageView;
        public TextView durationTextView;
        public TextView pathTextView;
        public TextView sizeTextView;
        public TextView swipeDeleteTextView;
        public AdView mAdsViewBanner;
        public RelativeLayout videoGridItemContentLayout;
    }


}
