/*
 * Shows the progress of a video trim task passed in as the "fFmpegTaskItem" extra, by polling the
 * task's database row instead of listening to the converter. initData starts the poll one second
 * after creation; each run re-reads the row by task id, updates the bar, percentage and status,
 * and schedules itself again every 500 ms until progress reaches 100, when the finished button
 * group replaces the converting one. The run flag and the callback removal in onDestroy together
 * stop the poll. Back and the back icon show a rating dialog with the last polled progress, while
 * the run-in-background button just closes the screen.
 */
package com.pelmebex.features.trimmer;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.pelmebex.BaseActivity;
import com.pelmebex.R;
import com.pelmebex.database.FFmpegTaskDAOImpl;
import com.pelmebex.model.FFmpegTaskItem;
import com.pelmebex.utils.AdsUtils;
import com.pelmebex.utils.CommonUtils;
import com.pelmebex.utils.DeviceUtil;
import com.pelmebex.utils.RateUtil;
import com.google.android.gms.ads.AdView;

public class VideoTrimProgressActivity extends BaseActivity {
    /**
     * Gates the poll: set true in initData and false once progress reaches 100, so a queued run
     * after that does nothing.
     */
    private boolean run = false;
    private final Handler handler = new Handler();
    private ProgressBar progressBar = null;

    private TextView outputNameTextView;
    private TextView progressPercentageTextView = null;
    private TextView saveFolderTextView;
    private TextView convertStatusTextView;

    private RelativeLayout buttonGroupConvertingLayout;
    private RelativeLayout buttonGroupWhenFinishedLayout;

    private FFmpegTaskItem fFmpegTaskItem = null;
    /**
     * Last progress read from the database, handed to the rating dialog; it stays 0 until a poll
     * finds the row.
     */
    private int trimProgress = 0;
    private ImageView icIconBack;
    private Button runInBackgroundButton;
    private ImageView shareImageView;
    private ImageView openWithImageView;

    private AdView mAdView;

    /**
     * Message 1 shows the banner ad; startAdsThread sends it from the main thread, so no new
     * thread is started and the ad call runs on a later pass of the message loop.
     */
    private Handler adsHandler = new Handler() {
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            if (msg.what == 1) {
                AdsUtils.showAds(mAdView);
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.video_trim_progress);

        DeviceUtil.fullScreen(this);
        findView();
        startAdsThread();
        // findView must run first because initData writes to the name and folder views.
        initData();
        initOnClickListener();
    }

    private void findView() {
        progressBar = findViewById(R.id.audio_convert_progress_bar);
        outputNameTextView = findViewById(R.id.output_name_text_view);
        progressPercentageTextView = findViewById(R.id.progress_percentage_text_view);

        buttonGroupConvertingLayout = findViewById(R.id.button_group_converting);
        buttonGroupWhenFinishedLayout = findViewById(R.id.button_group_when_finished);

        saveFolderTextView = findViewById(R.id.save_folder_value);
        convertStatusTextView = findViewById(R.id.convert_status_text_view);

        this.runInBackgroundButton = findViewById(R.id.run_in_background_button);
        icIconBack = findViewById(R.id.ic_icon_back);
        this.openWithImageView = findViewById(R.id.open_with_imageView);
        this.shareImageView = findViewById(R.id.share_imageView);

        this.mAdView = findViewById(R.id.ads_view_banner);
    }

    private void initData() {
        // The extra must be present and carry a task id, since both the text views here and every
        // poll read from it.
        fFmpegTaskItem = (FFmpegTaskItem) getIntent().getSerializableExtra("fFmpegTaskItem");

        outputNameTextView.setText(fFmpegTaskItem.getOutputName());
        saveFolderTextView.setText(fFmpegTaskItem.getOutputFilePath());

        this.run = true;
        handler.postDelayed(task, 1000);
    }

    private void initOnClickListener() {
        icIconBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                RateUtil.showRatingDialog(VideoTrimProgressActivity.this, trimProgress);

            }
        });

        runInBackgroundButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                VideoTrimProgressActivity.this.finish();
            }
        });

        shareImageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                CommonUtils.shareWith(VideoTrimProgressActivity.this, fFmpegTaskItem.getOutputFilePath());
            }
        });

        openWithImageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                CommonUtils.openWith(VideoTrimProgressActivity.this, fFmpegTaskItem.getOutputFilePath());
            }
        });
    }

    /**
     * Worked cases: a row at 0 only sets the bar and "converting...0%" and polls again; at 45 it
     * also shows the processing text and polls again; at 100 or above it stops and shows the
     * finished layout; a missing row is retried after 500 ms.
     */
    private final Runnable task = new Runnable() {
        @Override
        public void run() {
            if (run) {
                // A fresh DAO and query on each pass, so the screen follows whatever the converter
                // last wrote to the row.
                FFmpegTaskDAOImpl fFmpegTaskDAOImpl = new FFmpegTaskDAOImpl(VideoTrimProgressActivity.this);
                FFmpegTaskItem fFmpegTaskItem = fFmpegTaskDAOImpl.queryAudioConvertTaskById(VideoTrimProgressActivity.this.fFmpegTaskItem.getTaskId());

                if (fFmpegTaskItem != null) {
                    VideoTrimProgressActivity.this.trimProgress = fFmpegTaskItem.getProgressStatus();

                    progressBar.setProgress(fFmpegTaskItem.getProgressStatus());
                    progressPercentageTextView.setText("converting..." + fFmpegTaskItem.getProgressStatus() + "%");

                    // The processing status appears only after the first non-zero progress, so
                    // until then the layout's own status text stays.
                    if (fFmpegTaskItem.getProgressStatus() > 0) {
                        convertStatusTextView.setText(getResources().getString(R.string.task_processing));
                    }

                    if (fFmpegTaskItem.getProgressStatus() >= 100) {
                        run = false;

                        buttonGroupConvertingLayout.setVisibility(View.GONE);
                        buttonGroupWhenFinishedLayout.setVisibility(View.VISIBLE);

                        convertStatusTextView.setText(getResources().getString(R.string.task_finished));
                    } else {
                        handler.postDelayed(this, 500);
                    }
                } else {
                    handler.postDelayed(this, 500);
                }
            }
        }
    };


    private void startAdsThread() {
        Message msg = adsHandler.obtainMessage();
        msg.what = 1;
        adsHandler.sendMessage(msg);
    }

    @Override
    protected void onDestroy() {
        // The poll ends with the screen, finished or not.
        handler.removeCallbacks(task);
        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        // super is not called, so the system back action is not performed here; the screen only
        // shows the rating dialog with the last progress.
        RateUtil.showRatingDialog(this, trimProgress);
    }
}
