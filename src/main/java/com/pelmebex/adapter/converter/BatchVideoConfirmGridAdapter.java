/*
 * Lists the videos chosen for batch conversion, with each row showing a thumbnail, file details
 * and the audio output settings that will be used. Rows are bound from each GridItem's
 * FFmpegTaskItem together with a batch-wide format and bitrate held by the adapter. A row's edit
 * button opens SingleConverterActivity for a result and passes the item and its index. When the
 * result comes back, the caller hands the row's view to updateView, which writes the edited
 * FFmpegTaskItem's non-empty fields into the row and stores it on the item. updateFormatBitrate
 * changes the batch-wide values in the same way.
 */
package com.pelmebex.adapter.converter;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.pelmebex.R;
import com.pelmebex.features.converter.SingleConverterActivity;
import com.pelmebex.model.FFmpegTaskItem;
import com.pelmebex.model.GridItem;
import com.pelmebex.utils.CommonUtils;
import com.pelmebex.utils.DateUtil;
import com.pelmebex.utils.RequestUtil;
import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;

import java.util.ArrayList;

public class BatchVideoConfirmGridAdapter extends BaseAdapter {

    private Context mContext;
    /**
     * The format shown on every row at bind time; it is replaced only by a non-empty value passed
     * to updateFormatBitrate.
     */
    private String selectedFormat;
    /**
     * The bitrate shown on every row at bind time; it follows the same rule as selectedFormat.
     */
    private String selectedBitrate;
    /**
     * Shows the same drawable while a thumbnail loads and when loading fails.
     */
    private RequestOptions options = new RequestOptions();

    /**
     * The caller's list, held by reference; setDataOutter writes edited task items back into it.
     */
    public ArrayList<GridItem> selectedVideoList;

    public BatchVideoConfirmGridAdapter(Context context, ArrayList<GridItem> selectedVideoList,
                                        String selectedFormat, String selectedBitrate) {
        this.mContext = context;
        this.selectedVideoList = selectedVideoList;
        this.selectedFormat = selectedFormat;
        this.selectedBitrate = selectedBitrate;
        options.placeholder(R.drawable.pictures_load_lint).error(R.drawable.pictures_load_lint);
    }

    @Override
    public int getCount() {
        return selectedVideoList.size();
    }

    @Override
    public Object getItem(int position) {
        return selectedVideoList.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder = null;

        if (convertView == null) {
            holder = new ViewHolder();
            convertView = LayoutInflater.from(mContext).inflate(R.layout.batch_video_confirm_grid_item, null);
            holder.videoThumbImageView = convertView.findViewById(R.id.video_thumb_image_view);
            holder.displayName = convertView.findViewById(R.id.video_display_name_text_view);
            holder.duration = convertView.findViewById(R.id.duration_text_view);
            holder.sizeString = convertView.findViewById(R.id.file_size_text_view);
            holder.itemIndex = convertView.findViewById(R.id.batch_convert_item_index);
            holder.audioTitleTextView = convertView.findViewById(R.id.output_audio_title_textView);
            holder.audioFormatTextView = convertView.findViewById(R.id.output_audio_format_value_textView);
            holder.audioBitrateTextView = convertView.findViewById(R.id.output_audio_bitrate_value_textView);
            holder.audioStartMsTextView = convertView.findViewById(R.id.output_audio_startMs_value_textView);
            holder.audioEndMsTextView = convertView.findViewById(R.id.output_audio_endMs_value_textView);
            holder.audioArtistTextView = convertView.findViewById(R.id.output_audio_artist_value_textView);
            holder.audioAlbumTextView = convertView.findViewById(R.id.output_audio_album_value_textView);
            holder.audioAlbumArtistTextView = convertView.findViewById(R.id.output_audio_album_artist_value_textView);

            holder.editButton = convertView.findViewById(R.id.edit_convert_item_button);


            // Attached once per inflated row. At click time it reads the index from the button's
            // tag, which is reset on every bind, so a reused row edits the item it currently
            // shows.
            holder.editButton.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    GridItem gridItem = selectedVideoList.get(Integer.valueOf(v.getTag().toString()));

                    // Context must be an Activity, since it is cast to one to start the editor for
                    // a result.
                    Intent intent = new Intent(mContext, SingleConverterActivity.class);
                    intent.putExtra("targetMode", CommonUtils.BATCH_CONVERT);
                    intent.putExtra("EXTRA_VIDEO_PATH", gridItem.getPath());
                    intent.putExtra("VIDEO_TOTAL_DURATION", CommonUtils.longToInt(gridItem.getDuration()));
                    intent.putExtra("gridItem", gridItem);
                    // The index comes back with the result, so the caller can tell which row and
                    // item to update.
                    intent.putExtra("itemIndex", Integer.valueOf(v.getTag().toString()));
                    ((Activity) mContext).startActivityForResult(intent, RequestUtil.BATCH_CONVERT_EDIT_ITEM_REQUEST_CODE);
                }
            });
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        // Stores the current position as the edit button's tag for the click listener above.
        holder.editButton.setTag(position);
        GridItem gridItem = selectedVideoList.get(position);

        setDataInner(holder, position, gridItem);

        return convertView;
    }

    /**
     * Binds the file details, a 1-based index and the output settings drawn from the item's task
     * item and the batch-wide format and bitrate.
     */
    private void setDataInner(ViewHolder holder, int position, GridItem gridItem) {
        try {
            // Glide loads a frame from the video path into the thumbnail, and any exception it
            // throws is only printed.
            Glide.with(mContext).load(gridItem.getPath()).apply(options).into(holder.videoThumbImageView);
        } catch (Exception e) {
            e.printStackTrace();
        }
        holder.displayName.setText(gridItem.getDisplayName());
        // The duration is narrowed to int and then divided by 1000; for example, 95000 becomes 95
        // before formatting.
        holder.duration.setText(DateUtil.parseTimeMinSec(CommonUtils.longToInt(gridItem.getDuration()) / 1000));
        holder.sizeString.setText(gridItem.getSizeString());
        holder.itemIndex.setText(String.valueOf(position + 1));
        holder.audioTitleTextView.setText(gridItem.getfFmpegTaskItem().getOutputName());
        holder.audioBitrateTextView.setText(selectedBitrate);
        holder.audioFormatTextView.setText(selectedFormat);
        // The tags are the row's own, so a recycled row does not keep another item's edit.
        holder.audioArtistTextView.setText(gridItem.getfFmpegTaskItem().getArtist());
        holder.audioAlbumTextView.setText(gridItem.getfFmpegTaskItem().getAlbum());
        holder.audioAlbumArtistTextView.setText(gridItem.getfFmpegTaskItem().getAlbumArtist());
        // Start is always shown as zero and end as the full duration, whatever range the task item
        // holds; only updateView shows an edited range.
        holder.audioStartMsTextView.setText(DateUtil.convertSecondsToTime(0L));
        holder.audioEndMsTextView.setText(DateUtil.parseTimeMinSec(CommonUtils.longToInt(gridItem.getDuration()) / 1000));
    }

    /**
     * Each text field is overwritten only when the edited value is non-empty, so an empty field
     * keeps what the row already shows.
     */
    private void setDataOutter(ViewHolder holder, int position, FFmpegTaskItem fFmpegTaskItem) {

        if (!"".equalsIgnoreCase(fFmpegTaskItem.getOutputName())) {
            // Cuts the name at its last dot and saves the shortened name back on the task item;
            // for example, "clip.mp3" becomes "clip".
            String title = fFmpegTaskItem.getOutputName().substring(0, fFmpegTaskItem.getOutputName().lastIndexOf("."));
            fFmpegTaskItem.setOutputName(title);
            holder.audioTitleTextView.setText(title);
        }

        if (!"".equalsIgnoreCase(fFmpegTaskItem.getTargetFormat())) {
            holder.audioFormatTextView.setText(fFmpegTaskItem.getTargetFormat());
        }

        if (!"".equalsIgnoreCase(fFmpegTaskItem.getBitrate())) {
            holder.audioBitrateTextView.setText(fFmpegTaskItem.getBitrate());
        }

        if (!"".equalsIgnoreCase(fFmpegTaskItem.getArtist())) {
            holder.audioArtistTextView.setText(fFmpegTaskItem.getArtist());
        }

        if (!"".equalsIgnoreCase(fFmpegTaskItem.getAlbum())) {
            holder.audioAlbumTextView.setText(fFmpegTaskItem.getAlbum());
        }

        if (!"".equalsIgnoreCase(fFmpegTaskItem.getAlbumArtist())) {
            holder.audioAlbumArtistTextView.setText(fFmpegTaskItem.getAlbumArtist());
        }

        // The start and end values are divided by 1000 before formatting, so 90000 is formatted as
        // 90.
        holder.audioStartMsTextView.setText(DateUtil.convertSecondsToTime(fFmpegTaskItem.getStartMs() / 1000L));
        holder.audioEndMsTextView.setText(DateUtil.convertSecondsToTime(fFmpegTaskItem.getEndMs() / 1000L));

        // Storing the task item on the GridItem lets later binds show the edited title, artist and
        // album, while format, bitrate and range still come from setDataInner's own sources.
        selectedVideoList.get(position).setfFmpegTaskItem(fFmpegTaskItem);

    }

    /**
     * A null view means the row is not on screen, and nothing is updated, not even the item's
     * stored task item.
     */
    public void updateView(View view, int position, FFmpegTaskItem fFmpegTaskItem) {

        if (view == null) return;

        ViewHolder holder = (ViewHolder) view.getTag();

        setDataOutter(holder, position, fFmpegTaskItem);

    }

    /**
     * Updates the batch-wide values and only the row passed in; other visible rows show the new
     * values when they are next bound.
     */
    public void updateFormatBitrate(View view, String selectedFormat, String selectedBitrate) {
        if (view == null) return;

        ViewHolder holder = (ViewHolder) view.getTag();

        if (!"".equalsIgnoreCase(selectedFormat)) {
            this.selectedFormat = selectedFormat;
            holder.audioFormatTextView.setText(selectedFormat);
        }

        if (!"".equalsIgnoreCase(selectedBitrate)) {
            holder.audioBitrateTextView.setText(selectedBitrate);
            this.selectedBitrate = selectedBitrate;
        }

    }

    /**
     * Views of one row, looked up once on inflation and read from the row's tag on later binds and
     * updates.
     */
    public static class ViewHolder {

        public ImageView videoThumbImageView;

        public TextView displayName;

        public TextView duration;

        public TextView sizeString;

        public TextView itemIndex;

        public Button editButton;

        public TextView audioTitleTextView;

        public TextView audioFormatTextView;

        public TextView audioBitrateTextView;

        public TextView audioStartMsTextView;

        public TextView audioEndMsTextView;

        public TextView audioArtistTextView;

        public TextView audioAlbumTextView;

        public TextView audioAlbumArtistTextView;


    }


}
