/*
 * Downloads one DownloadItem through the system DownloadManager from an AsyncTask and mirrors its
 * progress into a ProgressBar, the item and its database row. doInBackground builds and enqueues
 * the request, then blocks in a polling loop that turns each queried row into a percentage and
 * calls publishProgress. onProgressUpdate runs on the UI thread, stores each value and, at 100,
 * records the file size, sends a download log, refreshes the media store and shows a toast.
 * remove() cancels from outside by removing the enqueued download and clearing the flag that keeps
 * the loop alive.
 */
package com.pelmebex.thread;

import android.app.DownloadManager;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.util.Log;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.pelmebex.R;
import com.pelmebex.database.DownloadTaskDAOImpl;
import com.pelmebex.model.DownloadItem;
import com.pelmebex.utils.ApiUtils;
import com.pelmebex.utils.CommonUtils;
import com.pelmebex.utils.FileUtil;
import com.pelmebex.utils.StorageUtil;

import java.io.File;
import java.io.PrintWriter;
import java.io.StringWriter;

/**
 * The first Integer given to execute() only comes back as the String result; progress is published
 * as Integer percentages.
 */
public class DownloadAsyncTask extends AsyncTask<Integer, Integer, String> {
    private Context mContext;
    /**
     * Id returned by enqueue(); set to -1 once the download reaches 100% or succeeds, so remove()
     * no longer calls DownloadManager.remove, which would also delete the downloaded file.
     */
    private long currentDownloadID;
    private ProgressBar downloadProgressBar;
    private DownloadItem downloadItem;
    /**
     * Cleared by remove(), which may run on a thread other than the polling loop's; volatile makes
     * the cleared value visible to the loop.
     */
    private volatile boolean isDownloading = true;
    /**
     * Last accepted percentage, 0 to 100, set on the UI thread; 0 until the first update arrives.
     */
    private int progressValue;
    /**
     * Raw DownloadManager status from the latest poll; it stays 0 until a row has been read and
     * the sleep after it has passed.
     */
    private int downloadStatus;

    DownloadTaskDAOImpl downloadTaskDAO;

    public DownloadAsyncTask(Context context, DownloadItem downloadItem, ProgressBar progressBar) {
        this.mContext = context;
        this.downloadProgressBar = progressBar;
        this.downloadItem = downloadItem;
        // Each task builds its own DAO, and onProgressUpdate writes the item through it on every
        // accepted update.
        downloadTaskDAO = new DownloadTaskDAOImpl(context);
    }

    @Override
    protected String doInBackground(Integer... params) {
        // Blocks this background thread until the loop ends by completion, failure or remove().
        downloadByDownloadManager(mContext, downloadItem.getUrl());
        // execute() must be given at least one Integer, or params[0] throws
        // ArrayIndexOutOfBoundsException; its value is returned as text.
        return String.valueOf(params[0].intValue());
    }

    @Override
    protected void onPreExecute() {
        // Runs on the UI thread before doInBackground, so the toast shows before the request is
        // enqueued.
        Toast.makeText(mContext, mContext.getResources().getString(R.string.download_starting), Toast.LENGTH_SHORT).show();
        super.onPreExecute();
    }

    /** A list row that now shows another item takes its bar back with null. */
    public void setDownloadProgressBar(ProgressBar downloadProgressBar) {
        this.downloadProgressBar = downloadProgressBar;
    }

    public int getProgressValue() {
        return progressValue;
    }

    public int getDownloadStatus() {
        return downloadStatus;
    }

    @Override
    protected void onProgressUpdate(Integer... values) {
        // Only the first value is read; publishDownloadProgress sends a single value per call.
        int currentProgressValue = values[0];
        // Values above 100 are dropped without touching the bar, the item or the database.
        if(currentProgressValue <= 100){
            // The bar may have been cleared with setDownloadProgressBar(null); the item and its
            // row are still updated.
            if(downloadProgressBar != null){
                downloadProgressBar.setProgress(currentProgressValue);
            }
            downloadItem.setProgressStatus(currentProgressValue);
            downloadTaskDAO.updateDownloadTask(downloadItem);
            progressValue = currentProgressValue;
            // Reached at most once per download, since the polling loop stops right after it sends
            // 100.
            if(currentProgressValue == 100) {
                // The output path was put on the item before enqueueing, so the size is read from
                // the finished file; the second DAO call saves it.
                downloadItem.setFileSize(FileUtil.getFileSize(downloadItem.getOutputFilePath()));
                downloadTaskDAO.updateDownloadTask(downloadItem);
                // The log carries status 100 and the size just measured.
                ApiUtils.sendDownloadLog(downloadItem, 100, downloadItem.getFileSize(), mContext);
                CommonUtils.refreshMediaStore(mContext, downloadItem.getOutputFilePath());
                Toast.makeText(mContext, mContext.getResources().getString(R.string.download_finished), Toast.LENGTH_SHORT).show();
            }
        }

    }

    public void downloadByDownloadManager(Context context, String downloadUrl) {
        DownloadManager.Request request = new DownloadManager.Request(Uri.parse(downloadUrl));
        // show in the notification bar, also after completion
        request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
        // Stays empty for any source type other than 1, 2 or 3, so such a file gets no extension.
        String postfix = "";

        String uuid = FileUtil.generateAudioFileName();
        String fileName = "";
        // source type: 2 = image, 3 = audio, 1 = video
        if (downloadItem.getSourceType() == 2) {
            postfix = ".png";
        } else if (downloadItem.getSourceType() == 3) {
            postfix = ".mp3";
        } else if (downloadItem.getSourceType() == 1) {
            postfix = ".mp4";
        }
        // A named item keeps its name plus the type's extension, for example output name "clip"
        // with source type 1 gives clip.mp4; an empty name falls back to the generated one.
        if (CommonUtils.isEmpty(downloadItem.getOutputName())) {
            fileName = uuid + postfix;
        } else {
            fileName = downloadItem.getOutputName() + postfix;
        }

        // Stored on the item before enqueueing so onProgressUpdate can later size and scan this
        // file.
        String outputFile = StorageUtil.getAppDataDir() + File.separator + fileName;
        downloadItem.setOutputFilePath(outputFile);
        request.setTitle(fileName);
        request.setDestinationUri(Uri.fromFile(new File(outputFile)));
        DownloadManager downloadManager = (DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE);
        // 添加一个下载任务 再将id返回
        currentDownloadID = downloadManager.enqueue(request);
        Log.e("e", "DownloadManager start downloading ---------");
        // Does not return until polling stops, which keeps doInBackground running for the whole
        // download.
        publishDownloadProgress(downloadManager, currentDownloadID, fileName);
    }

    /**
     * publish download progress
     *
     * @param downloadManager
     * @param id
     * @param fileName
     */
    public void publishDownloadProgress(DownloadManager downloadManager, long id, String fileName) {
        // Queries the download by id every 500 ms. It stops at 100%, on a successful or failed
        // status, or once remove() clears isDownloading.
        while (isDownloading) {
            // A new filtered query on each pass; its cursor is closed on every path out of the
            // pass.
            DownloadManager.Query query = new DownloadManager.Query();
            query.setFilterById(id);
            Cursor cursor = downloadManager.query(query);
            if (cursor.moveToFirst()) {
                int downloadedBytes = cursor.getInt(cursor.getColumnIndex(DownloadManager.COLUMN_BYTES_DOWNLOADED_SO_FAR));
                int totalSize = cursor.getInt(cursor.getColumnIndex(DownloadManager.COLUMN_TOTAL_SIZE_BYTES));
                // Multiplied in long, since an int would overflow. For example, 30,000,000 bytes ×
                // 100 = 3,000,000,000, which is above Integer.MAX_VALUE; 30,000,000 of 60,000,000
                // gives 50. An unknown size (-1) counts as 0 until the status says the download is
                // done.
                int progress = totalSize > 0 ? (int) (downloadedBytes * 100l / totalSize) : 0;
                publishProgress(progress);
                Log.e("e", fileName + "download progress: " + progress + "%");
                if (progress == 100) {
                    // Cleared so remove() will not delete the completed download.
                    currentDownloadID = -1;
                    cursor.close();
                    break;
                }
            } else {
                // No row for this id yet: the pass ends here and the query repeats at once,
                // without the sleep.
                cursor.close();
                continue;
            }
            try {
                Thread.sleep(500);
            } catch (InterruptedException ex) {
                StringWriter errors = new StringWriter();
                ex.printStackTrace(new PrintWriter(errors, true));
            }
            // The status comes from the row read before the sleep, not from a fresh query.
            downloadStatus = cursor.getInt(cursor.getColumnIndexOrThrow(DownloadManager.COLUMN_STATUS));
            // Pending, paused and running only log; the loop goes on to the next poll.
            if (downloadStatus == DownloadManager.STATUS_PENDING) {
                Log.e("status", "pengding");
            } else if (downloadStatus == DownloadManager.STATUS_PAUSED) {
                Log.e("status", "paused");
            } else if (downloadStatus == DownloadManager.STATUS_RUNNING) {
                Log.e("status", "runing");
            } else if (downloadStatus == DownloadManager.STATUS_SUCCESSFUL) {
                Log.e("status", "successful");
                // Only a download of unknown size gets here without its 100%, which is sent now.
                currentDownloadID = -1;
                publishProgress(100);
                cursor.close();
                break;
            } else if (downloadStatus == DownloadManager.STATUS_FAILED) {
                // Failure ends polling without a 100 update, so no size, log or toast follows, and
                // currentDownloadID keeps the id for remove().
                Log.e("status", "failed");
                cursor.close();
                break;
            }

            cursor.close();
        }

    }

    public void remove(Context context){
        DownloadManager downloadManager = (DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE);
        // Skipped once the id is -1 after completion, so a finished file is left in place.
        if(currentDownloadID >= 0){
            downloadManager.remove(currentDownloadID);
        }
        // The loop sees this at its next check, which can be up to one sleep later.
        isDownloading = false;
    }

}
