/*
 * Shows the progress of one conversion task by polling its database row until it reports 100
 * percent, then swaps the converting buttons for ones that act on the output file. The task
 * arrives as an intent extra; its id keys each poll and its output path feeds the share, open,
 * play and set-as buttons. The poll runs on a main-thread Handler, first after one second and then
 * every half second, is guarded by the run flag and is removed in onDestroy. Both back paths show
 * a rating dialog with the last polled progress, and a banner ad is loaded through a queued
 * message.
 */
package com.pelmebex.features.audio;

import android.content.Intent;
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
import com.pelmebex.features.music.MusicPlayerActivity;
import com.pelmebex.model.FFmpegTaskItem;
import com.pelmebex.model.MediaAudioInfo;
import com.pelmebex.utils.AdsUtils;
import com.pelmebex.utils.ApiUtils;
import com.pelmebex.utils.CommonUtils;
import com.pelmebex.utils.FileUtil;
import com.pelmebex.utils.RateUtil;
import com.pelmebex.utils.WidgetUtils;
import com.google.android.gms.ads.AdView;

public class AudioProgressActivity extends BaseActivity {

    private Button runInBackgroundButton;
    private ImageView shareImageView;
    private ImageView openWithImageView;
    private ImageView icFileTypeImageView;
    private ImageView icPlayImageView;
    private TextView icPlayTextView;
    private ImageView icSetAsImageView;
    private TextView icSetAsTextView;
    private ImageView icIconBack;
    private RelativeLayout buttonGroupWhenFinishedLayout;
    private RelativeLayout buttonGroupConvertingLayout;
    private TextView saveFolderTextView;
    private TextView outputNameTextView;
    private TextView convertStatusTextView;
    /**
     * Polling guard: set true in initData, cleared when the task reaches 100, and checked at the
     * start of every poll.
     */
    private boolean run = false;
    /**
     * Created on the main thread, so the polling task runs there and may update views.
     */
    private final Handler handler = new Handler();
    private ProgressBar progressBar = null;
    private FFmpegTaskItem fFmpegTaskItem = null;
    private TextView progressPercentageTextView = null;
    /**
     * Last polled progress, 0 until the first row is read; passed to the rating dialog from both
     * back paths.
     */
    private int convertProgress = 0;
    private AdView mAdView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.single_converter_progress);
        // Views must be looked up before the listeners and initData use them.
        findView();
        setClickListener();
        initData();
        startAdsThread();
    }

    /**
     * Reads the task from the intent, fills the name, folder and type icon, then schedules the
     * first poll one second later.
     */
    private void initData(){
        //init
        run = true;
        // The intent must carry this extra; the following lines dereference it without a check.
        fFmpegTaskItem = (FFmpegTaskItem) getIntent().getSerializableExtra("fFmpegTaskItem");
        outputNameTextView.setText(fFmpegTaskItem.getOutputName());

        saveFolderTextView.setText(fFmpegTaskItem.getOutputFilePath());

        String outputFilePath = fFmpegTaskItem.getOutputFilePath();
        // Takes the text after the last dot as the type: a path ending in song.mp3 gives mp3; with
        // no dot lastIndexOf returns -1, so the substring starts at 0 and the whole path is used.
        String fileExtension = outputFilePath.substring(outputFilePath.lastIndexOf(".") + 1, outputFilePath.length());
        FileUtil.setFileTypeIcon(icFileTypeImageView, fileExtension, true);

        //thread
        handler.postDelayed(task, 1000);
    }

    private void findView(){
        progressBar = findViewById(R.id.audio_convert_progress_bar);
        progressPercentageTextView = findViewById(R.id.progress_percentage_text_view);

        buttonGroupConvertingLayout = findViewById(R.id.button_group_converting);
        buttonGroupWhenFinishedLayout = findViewById(R.id.button_group_when_finished);
        saveFolderTextView = findViewById(R.id.save_folder_value);
        convertStatusTextView = findViewById(R.id.convert_status_text_view);

        runInBackgroundButton = findViewById(R.id.run_in_background_button);
        shareImageView = findViewById(R.id.share_imageView);
        openWithImageView = findViewById(R.id.open_with_imageView);
        icPlayImageView = findViewById(R.id.ic_play_imageView);
        icPlayTextView = findViewById(R.id.ic_play_textView);
        icSetAsImageView = findViewById(R.id.ic_set_as_imageView);
        icSetAsTextView = findViewById(R.id.ic_set_as_textView);
        outputNameTextView = findViewById(R.id.output_name_text_view);
        icFileTypeImageView = findViewById(R.id.ic_file_type_imageView);
        icIconBack = findViewById(R.id.ic_icon_back);
        mAdView = findViewById(R.id.ads_view_banner);

    }

    /**
     * The back icon and run-in-background both show the rating dialog rather than finishing
     * directly; the result buttons all act on the output path of the task from the intent.
     */
    private void setClickListener(){

        icIconBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                RateUtil.showRatingDialog(AudioProgressActivity.this, convertProgress);
            }
        });


        runInBackgroundButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ApiUtils.sendAccessLog("12_0_0_0_5", AudioProgressActivity.this);
                RateUtil.showRatingDialog(AudioProgressActivity.this, convertProgress);
            }
        });

        shareImageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ApiUtils.sendAccessLog("12_0_0_0_3", AudioProgressActivity.this);
                CommonUtils.shareWith(AudioProgressActivity.this, fFmpegTaskItem.getOutputFilePath());
            }
        });

        openWithImageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ApiUtils.sendAccessLog("12_0_0_0_4", AudioProgressActivity.this);
                CommonUtils.openWith(AudioProgressActivity.this, fFmpegTaskItem.getOutputFilePath());
            }
        });

        // The play icon and its label do the same thing: wrap the output file in a MediaAudioInfo
        // with path, name and bitrate and open the music player with it.
        icPlayImageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ApiUtils.sendAccessLog("12_0_0_0_2", AudioProgressActivity.this);

                MediaAudioInfo mediaAudioInfo = new MediaAudioInfo();
                mediaAudioInfo.setPath(fFmpegTaskItem.getOutputFilePath());
                mediaAudioInfo.setDisplayName(fFmpegTaskItem.getOutputName());
                mediaAudioInfo.setBitrate(fFmpegTaskItem.getBitrate());

                Intent intent = new Intent(AudioProgressActivity.this, MusicPlayerActivity.class);
                intent.putExtra("mediaAudioInfo", mediaAudioInfo);
                startActivity(intent);
            }
        });

        icPlayTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ApiUtils.sendAccessLog("12_0_0_0_2", AudioProgressActivity.this);

                MediaAudioInfo mediaAudioInfo = new MediaAudioInfo();
                mediaAudioInfo.setPath(fFmpegTaskItem.getOutputFilePath());
                mediaAudioInfo.setDisplayName(fFmpegTaskItem.getOutputName());
                mediaAudioInfo.setBitrate(fFmpegTaskItem.getBitrate());

                Intent intent = new Intent(AudioProgressActivity.this, MusicPlayerActivity.class);
                intent.putExtra("mediaAudioInfo", mediaAudioInfo);
                startActivity(intent);
            }
        });

        // The set-as icon and its label share the same action.
        icSetAsImageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ApiUtils.sendAccessLog("12_0_0_0_8", AudioProgressActivity.this);
                WidgetUtils.setAs(AudioProgressActivity.this, fFmpegTaskItem.getOutputFilePath());
            }
        });

        icSetAsTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ApiUtils.sendAccessLog("12_0_0_0_8", AudioProgressActivity.this);
                WidgetUtils.setAs(AudioProgressActivity.this, fFmpegTaskItem.getOutputFilePath());
            }
        });
    }

    /**
     * One poll: reads the task row fresh through a new DAO, mirrors progress, name and path into
     * the views, and reschedules itself after 500 ms unless the task is done.
     */
    private final Runnable task = new Runnable() {
        @Override
        public void run() {
            if(run == true) {
                boolean isNotFinished = false;

                // The row is looked up by the id of the task from the intent; a null result keeps
                // polling instead of ending it.
                FFmpegTaskItem item = new FFmpegTaskDAOImpl(AudioProgressActivity.this).queryAudioConvertTaskById(fFmpegTaskItem.getTaskId());
                if (item != null) {
                    convertProgress = item.getProgressStatus();
                    progressBar.setProgress(item.getProgressStatus());
                    progressPercentageTextView.setText("converting..." + item.getProgressStatus() + "%");
                    outputNameTextView.setText(item.getOutputName());
                    saveFolderTextView.setText(item.getOutputFilePath());
                    // Any progress above 0 switches the status text to processing; at exactly 0
                    // the text is left as it was.
                    if (item.getProgressStatus() > 0) {
                        convertStatusTextView.setText(getResources().getString(R.string.task_processing));
                    }

                    // Worked case: 99 keeps the converting buttons and polls again; 100 or more
                    // clears run, shows the finished buttons and stops rescheduling.
                    if (item.getProgressStatus() >= 100) {
                        run = false;
                        buttonGroupConvertingLayout.setVisibility(View.GONE);
                        buttonGroupWhenFinishedLayout.setVisibility(View.VISIBLE);
                        convertStatusTextView.setText(getResources().getString(R.string.task_finished));
                        isNotFinished = false;
                    } else {
                        isNotFinished = true;
                    }
                } else {
                    isNotFinished = true;
                }

                if (isNotFinished) {
                    handler.postDelayed(this, 500);
                }
            }
        }
    };

    @Override
    protected void onDestroy() {
        // The poll ends with the screen, finished or not.
        handler.removeCallbacks(task);
        super.onDestroy();
    }

    /**
     * The system back key shows the same rating dialog as the on-screen back, with the last polled
     * progress, in place of the default back handling.
     */
    @Override
    public void onBackPressed() {
        RateUtil.showRatingDialog(this, convertProgress);
    }

    /**
     * Bound to the main looper; message 1 loads the banner into mAdView.
     */
    private Handler adsHandler = new Handler(){
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            if(msg.what == 1){
                AdsUtils.showAds(mAdView);
            }
        }
    };

    /**
     * Sending a message instead of calling AdsUtils directly defers the banner load until onCreate
     * has returned and the main looper reaches the queued message.
     */
    private void startAdsThread(){
        Message message = adsHandler.obtainMessage();
        message.what = 1;
        adsHandler.sendMessage(message);
    }
}
