/*
 * Takes a pasted URL, resolves it on a background thread into an InstaDownloadItem, downloads one
 * of its DownloadItems with DownloadAsyncTask, then previews the saved file. Results come back to
 * the UI thread through downloadHandler. Message 1 follows the lookup and either shows a video
 * cover or starts the download at once. Message 2 follows a finished download and plays the video
 * or shows the image. Message 3 refreshes the playback position. While a download runs,
 * downloadingThread polls progress every second through handler. instaDownloadItem,
 * downloadingItem and inputUrl are shared by the click listeners, the handler and the logs, and
 * resetLayout restores the starting visibility before each request.
 */
package com.pelmebex.features.downloader;

import android.app.DownloadManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.VideoView;

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.pelmebex.R;
import com.pelmebex.adapter.downloader.InstaDownloadItemAdapter;
import com.pelmebex.database.DownloadTaskDAOImpl;
import com.pelmebex.model.DownloadItem;
import com.pelmebex.model.InstaDownloadItem;
import com.pelmebex.model.UserDownloadLog;
import com.pelmebex.thread.DownloadAsyncTask;
import com.pelmebex.utils.ApiUtils;
import com.pelmebex.utils.CommonUtils;
import com.pelmebex.utils.DateUtil;
import com.pelmebex.utils.DownloaderUtils;
import com.pelmebex.utils.FileUtil;
import com.bumptech.glide.Glide;

public class DownloaderFragment extends Fragment {

  private View contentView;
  private EditText urlEditText = null;
  private DownloadAsyncTask myDownLoadAsyncTask;
  private ProgressBar videoDownloadProgressBar;
  private Button goButton = null;
  private Button clearButton = null;
  private RelativeLayout instaVideoRelativeLayout;
  private RelativeLayout videoDownloadRelativeLayout;
  private RelativeLayout videoContentRelativeLayout;
  private ImageView videoContentImageView;
  private VideoView mVideoView;
  private ImageView iconVideoPlay;
  private TextView saveFolderValue;
  private RelativeLayout saveDetailRelativeLayout;
  private RelativeLayout buttonGroupWhenFinished;
  private RelativeLayout progressRelativeLayout;
  private TextView fileInfoTextView;
  private TextView durationTextView;
  private ImageView imageContentImageView;
  private RelativeLayout instaImageRelativeLayout;
  private TextView progressTextView;
  private ImageView shareImageView;
  private ImageView openWithImageView;

  /**
   * Written by the lookup thread in startHttpThread, then read in message 1 and by the video
   * download panel click.
   */
  private InstaDownloadItem instaDownloadItem;
  private InstaDownloadItemAdapter instaDownloadItemAdapter;
  /**
   * Set before every startDownload call. Share, open-with, sendDownloadLog, message 2 and the
   * progress poll all read it, so they depend on a download having been started.
   */
  private DownloadItem downloadingItem;
  /**
   * The URL as typed at the last Go press; it is sent as the source URL in every download log.
   */
  private String inputUrl;

  /**
   * Bound to the looper of the thread that creates the fragment; it is used only to schedule
   * downloadingThread.
   */
  private final Handler handler = new Handler();

  @Nullable
  @Override
  public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, Bundle savedInstanceState) {
    // Inflate the layout for this fragment
    if (contentView == null) {
      // Inflated only while contentView is null, so the view lookups and listeners are set up once
      // per fragment instance.
      contentView = inflater.inflate(R.layout.insta_downloader, container, false);
      findView();
      initClickListener();
    }
    ApiUtils.sendAccessLog("10_0_0_0_10", getContext());
    return this.contentView;
  }

  private void findView() {
    goButton = contentView.findViewById(R.id.button_go);
    clearButton = contentView.findViewById(R.id.clear_button);
    urlEditText = contentView.findViewById(R.id.url_editText);
    videoDownloadProgressBar = contentView.findViewById(R.id.video_download_progressBar);

    instaVideoRelativeLayout = contentView.findViewById(R.id.insta_video_RelativeLayout);
    videoDownloadRelativeLayout = contentView.findViewById(R.id.video_download_RelativeLayout);
    videoContentRelativeLayout = contentView.findViewById(R.id.video_content_relativeLayout);
    videoContentImageView = contentView.findViewById(R.id.content_imageView);
    mVideoView = contentView.findViewById(R.id.video_loader);
    iconVideoPlay = contentView.findViewById(R.id.icon_video_play);

    saveFolderValue = contentView.findViewById(R.id.save_folder_value);
    fileInfoTextView = contentView.findViewById(R.id.file_info_textView);
    durationTextView = contentView.findViewById(R.id.duration_text_view);

    imageContentImageView = contentView.findViewById(R.id.image_content_imageView);
    instaImageRelativeLayout = contentView.findViewById(R.id.insta_image_RelativeLayout);

    buttonGroupWhenFinished = contentView.findViewById(R.id.button_group_when_finished);
    saveDetailRelativeLayout = contentView.findViewById(R.id.save_detail_relativeLayout);
    progressRelativeLayout = contentView.findViewById(R.id.progress_relativeLayout);
    progressTextView = contentView.findViewById(R.id.progress_textView);

    shareImageView = contentView.findViewById(R.id.share_imageView);
    openWithImageView = contentView.findViewById(R.id.open_with_imageView);
  }

  private void initClickListener() {
    clearButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        resetLayout();
        urlEditText.setText("");
      }
    });

    goButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        // Clears the previous result before validating, so an empty URL also leaves the screen
        // reset.
        resetLayout();

        inputUrl = urlEditText.getText().toString();
        ApiUtils.sendAccessLog("21_0_0_0_0", inputUrl, getContext());
        // Only the exactly empty string is rejected; a URL of spaces still goes to the lookup.
        if ("".equalsIgnoreCase(inputUrl)) {
          Toast.makeText(getContext(), getResources().getString(R.string.please_input_url), Toast.LENGTH_LONG).show();
          return;
        }

        startHttpThread(inputUrl);
      }
    });

    videoDownloadRelativeLayout.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        // Depends on instaDownloadItem from an earlier lookup; a video result always downloads the
        // first entry of its list.
        downloadingItem = instaDownloadItem.getDownloadItemList().get(0);
        startDownload(downloadingItem);
      }
    });

    videoContentRelativeLayout.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        // Toggles playback; the play icon is visible only while the video is paused.
        if (mVideoView.isPlaying()) {
          mVideoView.pause();
          iconVideoPlay.setVisibility(View.VISIBLE);
        } else {
          mVideoView.start();
          iconVideoPlay.setVisibility(View.INVISIBLE);
        }
      }
    });

    shareImageView.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        ApiUtils.sendAccessLog("21_0_0_0_2", getContext());
        CommonUtils.shareWith(getContext(), downloadingItem.getOutputFilePath());
      }
    });

    openWithImageView.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        ApiUtils.sendAccessLog("21_0_0_0_3", getContext());
        CommonUtils.openWith(getContext(), downloadingItem.getOutputFilePath());
      }
    });
  }

  private void resetLayout() {
    // Hides every result panel and the progress panel, leaving only the video download panel
    // visible.
    instaVideoRelativeLayout.setVisibility(View.INVISIBLE);
    instaImageRelativeLayout.setVisibility(View.INVISIBLE);
    saveDetailRelativeLayout.setVisibility(View.INVISIBLE);
    buttonGroupWhenFinished.setVisibility(View.INVISIBLE);
    progressRelativeLayout.setVisibility(View.INVISIBLE);
    videoDownloadRelativeLayout.setVisibility(View.VISIBLE);
    videoContentRelativeLayout.setVisibility(View.INVISIBLE);
  }

  private void startHttpThread(final String inputUrl) {
    // Shown while the lookup runs; message 1 hides it again.
    progressRelativeLayout.setVisibility(View.VISIBLE);
    progressTextView.setText(getResources().getString(R.string.label_getting_download_list));

    new Thread(new Runnable() {
      @Override
      public void run() {
        // Runs off the UI thread; the result is stored in the shared field before message 1 is
        // queued, so the handler reads it after it is written.
        instaDownloadItem = DownloaderUtils.getFromInstagram(getContext(), inputUrl);
        Message msg = downloadHandler.obtainMessage();
        msg.what = 1;
        downloadHandler.sendMessage(msg);
      }
    }).start();
  }

  /**
   * Built without an explicit Looper, so it handles messages on the thread that creates the
   * fragment. Code 1 ends the lookup, 2 ends the download and 3 refreshes the playback position.
   */
  final Handler downloadHandler = new Handler() {

    @Override
    public void handleMessage(Message msg) {
      super.handleMessage(msg);
      // A message can arrive after the fragment is detached, when getString and getContext no
      // longer work, so it is dropped.
      if (!isAdded()) {
        return;
      }
      switch (msg.what) {
        case 1: {
          progressRelativeLayout.setVisibility(View.INVISIBLE);

          // A null result, a missing list or an empty list is reported as a connection error.
          if (instaDownloadItem == null || instaDownloadItem.getDownloadItemList() == null || instaDownloadItem.getDownloadItemList().size() <= 0) {
            Toast.makeText(getContext(), getString(R.string.label_connection_error), Toast.LENGTH_SHORT).show();
          } else {
            // Source type 1 takes the preview path: it loads the cover image and waits for a tap
            // on the download panel.
            if (instaDownloadItem.getSourceType() == 1) {
              instaVideoRelativeLayout.setVisibility(View.VISIBLE);
              Glide.with(getContext()).load(instaDownloadItem.getContentImageUrl()).into(videoContentImageView);
            } else {
              // Non-video results download the third entry of the list, or the last of a shorter
              // list.
              downloadingItem = instaDownloadItem.getDownloadItemList().get(Math.min(2, instaDownloadItem.getDownloadItemList().size() - 1));
              startDownload(downloadingItem);
            }
          }

          break;
        }

        case 2: {
          // Reached only when downloadingThread sees progress at 100.
          progressRelativeLayout.setVisibility(View.INVISIBLE);

          buttonGroupWhenFinished.setVisibility(View.VISIBLE);
          saveDetailRelativeLayout.setVisibility(View.VISIBLE);
          saveFolderValue.setText(downloadingItem.getOutputFilePath());

          // The downloaded item's own source type chooses video playback or image display.
          if (downloadingItem.getSourceType() == 1) {
            videoDownloadRelativeLayout.setVisibility(View.INVISIBLE);
            videoContentRelativeLayout.setVisibility(View.VISIBLE);
            startVideoPlayer();
          } else {
            fileInfoTextView.setText(downloadingItem.getOutputName());
            instaImageRelativeLayout.setVisibility(View.VISIBLE);
            Glide.with(getContext()).load(downloadingItem.getOutputFilePath()).into(imageContentImageView);
          }

          // log
          sendDownloadLog(100, FileUtil.getFileSize(downloadingItem.getOutputFilePath()));
          break;
        }

        case 3: {
          // Formats the current position of the video view with DateUtil.formatTime.
          durationTextView.setText(DateUtil.formatTime(mVideoView.getCurrentPosition()));
          break;
        }

        default:
          break;
      }
    }
  };

  /**
   * initiate download
   */
  private void startDownload(DownloadItem downloadingItem) {
    progressRelativeLayout.setVisibility(View.VISIBLE);
    progressTextView.setText(getResources().getString(R.string.download_starting));

    // The task is stored first, and the item returned by insertDownloadTask is the one handed to
    // the async task.
    DownloadItem taskItem = new DownloadTaskDAOImpl(getContext()).insertDownloadTask(downloadingItem);
    myDownLoadAsyncTask = new DownloadAsyncTask(getContext(), taskItem, videoDownloadProgressBar);
    myDownLoadAsyncTask.execute(500);
    ApiUtils.sendAccessLog("21_0_0_0_1", getContext());
    // The first progress check runs one second after the start; downloadingThread keeps
    // rescheduling itself from there.
    handler.postDelayed(downloadingThread, 1000);

    // The opening log has progress 0 and size 0; message 2 later sends 100 with the saved file's
    // size.
    sendDownloadLog(0, 0);
  }

  private void sendDownloadLog(int progress, long fileSize) {
    // Built from inputUrl and the current downloadingItem, with every numeric value converted to a
    // string.
    UserDownloadLog downloadLog = new UserDownloadLog();
    downloadLog.setFromUrl(inputUrl);
    downloadLog.setDownloadUrl(downloadingItem.getUrl());
    downloadLog.setProgressStatus(String.valueOf(progress));
    downloadLog.setTaskId(downloadingItem.getTaskId());
    downloadLog.setFileSize(String.valueOf(fileSize));
    downloadLog.setSourceType(String.valueOf(downloadingItem.getSourceType()));
    ApiUtils.sendDownloadLog(downloadLog, getContext());
  }

  private void startVideoPlayer() {
    // FileUtil.getFileUri turns the saved path into the Uri that the video view plays.
    Uri videoUri = FileUtil.getFileUri(getContext(), downloadingItem.getOutputFilePath());
    mVideoView.setVideoURI(videoUri);
    mVideoView.start();
    iconVideoPlay.setVisibility(View.INVISIBLE);
    mVideoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
      @Override
      public void onPrepared(MediaPlayer mp) {
        // The duration is known once the video is prepared, in milliseconds.
        durationTextView.setText(DateUtil.formatTime(mVideoView.getDuration()));
        fileInfoTextView.setText(DateUtil.formatInterval(mVideoView.getDuration(), false));
      }
    });
    mVideoView.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
      @Override
      public void onCompletion(MediaPlayer mp) {
        // Rewinds and shows the play icon, so the next tap on the content area restarts the video
        // from the beginning.
        mVideoView.seekTo(0);
        iconVideoPlay.setVisibility(View.VISIBLE);
      }
    });
  }

  /**
   * for showing progress
   */
  private final Runnable downloadingThread = new Runnable() {
    // Each run stops once the fragment is detached or on failure, reschedules itself after one
    // second while progress is below 100, or sends message 2; the last two are the only ways
    // polling continues or ends normally.
    public void run() {
      if (!isAdded()) {
        return;
      }
      System.out.println("********************** videoDownloadProgressBar progress: " + videoDownloadProgressBar.getProgress());
      System.out.println("********************** downloadingItem progress: " + downloadingItem.getProgressStatus());
      // Failure is checked before progress, so a failed task stops the polling and resets the
      // layout whatever its progress.
      if (myDownLoadAsyncTask.getDownloadStatus() == DownloadManager.STATUS_FAILED) {
        Toast.makeText(getContext(), getResources().getString(R.string.download_failed), Toast.LENGTH_SHORT).show();
        resetLayout();
        System.out.println("********************** myDownLoadAsyncTask failed: " + myDownLoadAsyncTask.getDownloadStatus());
      } else if (downloadingItem.getProgressStatus() < 100) {
        handler.postDelayed(this, 1000);
      } else {
        Message msg = downloadHandler.obtainMessage();
        msg.what = 2;
        downloadHandler.sendMessage(msg);
      }
    }
  };
}
