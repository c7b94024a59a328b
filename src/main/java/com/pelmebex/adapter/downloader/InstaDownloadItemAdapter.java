/*
 * Shows one list row per DownloadItem, each with a download button, a cancel button with a
 * progress bar, and a play button once the item has an output file path. getView inflates a row
 * once, caches its widgets in a ViewHolder tagged onto the row and its clickables, and sets the
 * click listeners that one time. setDataInner rebinds that holder to the current position on every
 * call. Starting a download saves the task through the DAO, runs it against the row's progress
 * bar, and registers it by task id in the application's threadIdHashMap, where the cancel listener
 * looks it up.
 */
package com.pelmebex.adapter.downloader;

import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.pelmebex.R;
import com.pelmebex.ZApplication;
import com.pelmebex.database.DownloadTaskDAOImpl;
import com.pelmebex.features.music.MusicPlayerActivity;
import com.pelmebex.model.DownloadItem;
import com.pelmebex.model.MediaAudioInfo;
import com.pelmebex.thread.DownloadAsyncTask;
import com.pelmebex.utils.ApiUtils;

import java.io.File;
import java.util.List;

public class InstaDownloadItemAdapter extends BaseAdapter {

    private Context mContext;
    /**
     * Listeners read this list by index at click time, so each row's holder position must match
     * the list as it stands.
     */
    public List<DownloadItem> downloadItemArrayList;
    /**
     * Supplies threadIdHashMap, the task-id-to-task map shared by the download and cancel
     * listeners.
     */
    private ZApplication zApp;

    public InstaDownloadItemAdapter(Context mContext, List<DownloadItem> downloadItemArrayList, ZApplication zApp) {
        this.mContext = mContext;
        this.downloadItemArrayList = downloadItemArrayList;
        this.zApp = zApp;
    }

    @Override
    public int getCount() {
        return downloadItemArrayList.size();
    }

    @Override
    public Object getItem(int position) {
        return downloadItemArrayList.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The id is the list index, so it changes whenever earlier items are added or removed.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // reuse views
        View rowView = null;
        ViewHolder viewHolder;
        if (convertView == null) {
            viewHolder = new ViewHolder();

            LayoutInflater inflater = LayoutInflater.from(mContext);
            rowView = inflater.inflate(R.layout.insta_downloader_item, null);

            viewHolder.downloadImageView = rowView.findViewById(R.id.download_imageView);
            viewHolder.playImageView = rowView.findViewById(R.id.play_imageView);
            viewHolder.cancelDownloadButton = rowView.findViewById(R.id.cancel_download_button);
            viewHolder.downloadProgressBar = rowView.findViewById(R.id.download_progressBar);
            viewHolder.contentTextView = rowView.findViewById(R.id.content_text_view);
            // A fresh row already has this position, so setDataInner skips its reset branch and
            // keeps the layout's initial visibilities.
            viewHolder.position = position;
            // Tagging the holder onto each clickable lets the listeners, made once per row, find
            // the holder they belong to; the row's own tag is read back when the row is recycled.
            viewHolder.playImageView.setTag(viewHolder);
            viewHolder.downloadImageView.setTag(viewHolder);
            viewHolder.cancelDownloadButton.setTag(viewHolder);
            rowView.setTag(viewHolder);

            viewHolder.playImageView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {

                }
            });

            viewHolder.cancelDownloadButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The row returns to its idle look first; if no task is registered for the id,
                    // only the view changes and the log is still sent.
                    ViewHolder viewHolder = (ViewHolder) view.getTag();
                    viewHolder.downloadImageView.setVisibility(View.VISIBLE);
                    viewHolder.downloadProgressBar.setVisibility(View.INVISIBLE);
                    viewHolder.cancelDownloadButton.setVisibility(View.INVISIBLE);

                    DownloadItem downloadItem = downloadItemArrayList.get(viewHolder.position);
                    DownloadAsyncTask downloadAsyncTask = zApp.threadIdHashMap.get(downloadItem.getTaskId());
                    if (null != downloadAsyncTask) {
                        downloadAsyncTask.remove(mContext);
                    }

                    ApiUtils.sendAccessLog("11_0_0_0_7", mContext);
                }
            });

            viewHolder.downloadImageView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    ViewHolder viewHolder = (ViewHolder) view.getTag();
                    viewHolder.downloadImageView.setVisibility(View.INVISIBLE);
                    viewHolder.cancelDownloadButton.setVisibility(View.VISIBLE);
                    viewHolder.downloadProgressBar.setVisibility(View.VISIBLE);

                    // The holder position is read at click time, so after recycling this is the
                    // row's current item, not the one it was inflated for.
                    DownloadItem downloadItemFromView = downloadItemArrayList.get(viewHolder.position);

                    DownloadTaskDAOImpl downloadTaskDAO = new DownloadTaskDAOImpl(mContext);
                    DownloadItem downloadItem = downloadTaskDAO.insertDownloadTask(downloadItemFromView);
                    // The task is given this row's progress bar so it can draw on it; setDataInner
                    // later detaches the bar if the row is recycled.
                    DownloadAsyncTask downloadAsyncTask = new DownloadAsyncTask(mContext, downloadItem, viewHolder.downloadProgressBar);
                    downloadAsyncTask.execute(500);

                    zApp.threadIdHashMap.put(downloadItem.getTaskId(), downloadAsyncTask);
                    // Keeping the task on the holder lets setDataInner detach it when this row is
                    // bound to another item.
                    viewHolder.downloadAsyncTask = downloadAsyncTask;

                    ApiUtils.sendAccessLog("11_0_0_0_4", mContext);

                    Toast.makeText(mContext, mContext.getResources().getString(R.string.download_starting), Toast.LENGTH_SHORT).show();
                }
            });

            viewHolder.playImageView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    ViewHolder viewHolder = (ViewHolder) view.getTag();
                    DownloadItem downloadItem = downloadItemArrayList.get(viewHolder.position);

                    Intent intent = new Intent(mContext, MusicPlayerActivity.class);
                    MediaAudioInfo mediaAudioInfo = new MediaAudioInfo();

                    mediaAudioInfo.setBitrate(downloadItem.getBitrate());
                    // The holder path and the output name are joined, e.g. "/music" and "a.mp3"
                    // give "/music/a.mp3"; the play button only shows when setDataInner found a
                    // non-empty path.
                    mediaAudioInfo.setPath(viewHolder.outputFilePath + File.separator + downloadItem.getOutputName());
                    mediaAudioInfo.setDisplayName(downloadItem.getOutputName());

                    intent.putExtra("mediaAudioInfo", mediaAudioInfo);

                    ApiUtils.sendAccessLog("11_0_0_0_6", mContext);
                    mContext.startActivity(intent);
                }
            });
        } else {
            // A recycled row already has its listeners, so only the data binding below is redone.
            viewHolder = (ViewHolder) convertView.getTag();
            rowView = convertView;
        }

        setDataInner(viewHolder, position);

        return rowView;
    }

    /**
     * Binds the holder to the item at position: it resets the row when that position changed,
     * switches to the play state if a file exists, and sets the label.
     */
    private void setDataInner(ViewHolder holder, int position) {
        DownloadItem downloadItem = downloadItemArrayList.get(position);
        // A row recycled for another item stops showing the download started from it and starts
        // from the fresh state of the layout.
        if (holder.position != position) {
            if (holder.downloadAsyncTask != null) {
                // Nulling the task's bar stops it from drawing on a bar that now shows another
                // item; the task is not cancelled here and stays in threadIdHashMap.
                holder.downloadAsyncTask.setDownloadProgressBar(null);
                holder.downloadAsyncTask = null;
            }
            holder.playImageView.setVisibility(View.INVISIBLE);
            holder.downloadImageView.setVisibility(View.VISIBLE);
            holder.cancelDownloadButton.setVisibility(View.INVISIBLE);
            holder.downloadProgressBar.setVisibility(View.INVISIBLE);
            holder.outputFilePath = null;
        }
        // recycled rows must point at the item they now show
        holder.position = position;

        // A null or empty path means no finished file; the row's visibility is then left as
        // above.
        if (null != downloadItem.getOutputFilePath() && !"".equalsIgnoreCase(downloadItem.getOutputFilePath())) {
            // For example, a path of "/music" shows only the play button and stores "/music" for
            // the play listener; a download still in progress on the same position keeps its bar
            // visible.
            holder.playImageView.setVisibility(View.VISIBLE);
            holder.cancelDownloadButton.setVisibility(View.INVISIBLE);
            holder.downloadImageView.setVisibility(View.INVISIBLE);
            holder.outputFilePath = downloadItem.getOutputFilePath();
        }
        holder.contentTextView.setText(downloadItem.getOutputName());
    }

    /**
     * Cached widgets plus per-row state; position, outputFilePath and downloadAsyncTask are
     * rewritten as the row is reused.
     */
    public static class ViewHolder {
        public ImageView playImageView;
        public ImageView downloadImageView;
        public Button cancelDownloadButton;
        public ProgressBar downloadProgressBar;
        public TextView contentTextView;
        /**
         * Index into downloadItemArrayList that every listener uses to find this row's item.
         */
        public int position;
        public String outputFilePath;
        /**
         * The task started from this row, or null if none was started or it was detached on
         * rebinding.
         */
        public DownloadAsyncTask downloadAsyncTask;
    }
}
