/*
 * Runs a chain of checks on a chosen video, then hands it to the converter or trimmer screen. For
 * audio tasks it asks FFmpegService for metadata and polls a flag that the metadata receiver sets;
 * on success it checks free storage, then the duration and bitrate read by FileUtil. Trim tasks
 * hide the audio row and start at the storage check. A failed audio or storage check leaves the
 * dialog showing the error. A failed duration check reuses a cached temp copy or has FFmpeg
 * generate one, and that broadcast reports progress and forwards the copy once its file exists.
 */
package com.pelmebex.features.converter;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.pelmebex.BaseActivity;
import com.pelmebex.R;
import com.pelmebex.features.trimmer.VideoTrimmerActivity;
import com.pelmebex.model.GridItem;
import com.pelmebex.model.TaskItem;
import com.pelmebex.model.VideoItem;
import com.pelmebex.service.FFmpegService;
import com.pelmebex.utils.CommonUtils;
import com.pelmebex.utils.DeviceUtil;
import com.pelmebex.utils.FileUtil;
import com.pelmebex.utils.StorageUtil;

import org.jsoup.helper.StringUtil;

public class PopupVideoCheckActivity extends BaseActivity {
    private ImageView cancelImageView;
    private ProgressBar audioCheckProgressBar, durationCheckProgressBar, storageCheckProgressBar;
    private ImageView audioCheckImageView, durationCheckImageView,storageCheckImageView;
    private TextView  storageCheckTextView, audioCheckTextView, durationCheckTextView;
    private RelativeLayout durationCheckRelativeLayout, storageCheckRelativeLayout,audioCheckRelativeLayout;
    /**
     * Created while the activity is constructed on the main thread, so the polling runnable runs
     * there too and can touch the views directly.
     */
    private final Handler handler = new Handler();
    private GridItem gridItem;
    /**
     * Set by videoMetaReceiver and read by hasAudioCheck; both run on the main thread, so no
     * locking is used.
     */
    private boolean isMetaThreadFinished;
    /**
     * Audio stream description from the metadata broadcast; a blank or null value means the video
     * counts as having no audio.
     */
    private String audioMetaString;
    /**
     * Holds one of the TaskItem task-type constants, which picks both the checks that run and the
     * screen getTargetIntent opens.
     */
    private int taskType = 0;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.popup_video_check_dialog);
        // Below Android O the dialog is locked to portrait; later versions keep the default
        // orientation.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O)
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        DeviceUtil.fullScreen(this);
        findView();
        // Must run before the checks below, since they read gridItem and taskType and need the
        // receivers already registered.
        initData();
        setOnClickListener();

        // Any task type other than these three starts no check, leaving only the cancel button
        // active.
        if (taskType == TaskItem.TASK_TYPE_SINGLE_VIDEO_TO_AUDIO || taskType == TaskItem.TASK_TYPE_BATCH_VIDEO_TO_AUDIO) {
            startAudioCheck();
        } else if (taskType == TaskItem.TASK_TYPE_VIDEO_TRIM) {
            audioCheckRelativeLayout.setVisibility(View.GONE);
            startStorageCheck();
        }
    }

    private void findView() {
        cancelImageView = findViewById(R.id.cancel_imageView);
        audioCheckProgressBar = findViewById(R.id.audio_check_progressBar);
        durationCheckProgressBar = findViewById(R.id.duration_check_progressBar);
        storageCheckProgressBar = findViewById(R.id.storage_check_progressBar);
        audioCheckImageView = findViewById(R.id.audio_check_imageView);
        durationCheckImageView = findViewById(R.id.duration_check_imageView);
        storageCheckImageView = findViewById(R.id.storage_check_imageView);
        storageCheckTextView = findViewById(R.id.storage_check_textView);
        audioCheckTextView = findViewById(R.id.audio_check_textView);
        durationCheckTextView = findViewById(R.id.duration_check_textView);
        durationCheckRelativeLayout = findViewById(R.id.duration_check_relativeLayout);
        storageCheckRelativeLayout=findViewById(R.id.storage_check_relativeLayout);
        audioCheckRelativeLayout = findViewById(R.id.audio_check_relativeLayout);
    }

    private void initData() {
        Intent intent = getIntent();
        gridItem = (GridItem) intent.getSerializableExtra("gridItem");
        // Without a taskType extra, the dialog behaves as a single video-to-audio task.
        taskType = intent.getIntExtra("taskType", TaskItem.TASK_TYPE_SINGLE_VIDEO_TO_AUDIO);
        // register receivers for the video meta and temp video broadcasts
        IntentFilter videoMetaFilter = new IntentFilter("com.beer.videoMetaBroadcastIdx1");
        // Both receivers are registered on every launch, which keeps the unconditional
        // unregisterReceiver calls in onDestroy valid.
        registerAppReceiver(videoMetaReceiver, videoMetaFilter);
        IntentFilter tempVideoFilter = new IntentFilter("com.beer.generateTempVideoBroadcastIdx1");
        registerAppReceiver(generateTempVideoReceiver, tempVideoFilter);
    }

    private void registerAppReceiver(BroadcastReceiver receiver, IntentFilter filter) {
        // From Tiramisu on, RECEIVER_NOT_EXPORTED keeps broadcasts sent by other apps from
        // reaching these receivers.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(receiver, filter);
        }
    }
    private void startAudioCheck(){
        // The action string must match the filter registered in initData, or the reply never
        // reaches videoMetaReceiver and the poll keeps waiting.
        FFmpegService.getMetaByFFmpeg(this, gridItem.getPath(), "com.beer.videoMetaBroadcastIdx1");
        // The first poll happens one second later; hasAudioCheck reschedules itself each second
        // until the metadata has arrived.
        handler.postDelayed(hasAudioCheck, 1000L);
    }

    private void startDurationCheck(){
        durationCheckRelativeLayout.setVisibility(View.VISIBLE);
        VideoItem videoItem = FileUtil.getVideoItem(this,gridItem.getPath());
        // Passes only when the duration is positive and a bitrate string is present; a duration of
        // 0 or a missing bitrate sends the video down the temp-video path.
        if (videoItem.getDuration() > 0 && !CommonUtils.isEmpty(videoItem.getBitrate()) && videoItem.getBitrate()!=null) {
            durationCheckProgressBar.setVisibility(View.GONE);
            durationCheckImageView.setVisibility(View.VISIBLE);
            durationCheckImageView.setImageResource(R.drawable.ic_check_green);
            durationCheckTextView.setText(getString(R.string.label_duration_checking) + getString(R.string.lable_ok));
            allCheckPassed();
        } else {
            durationCheckTextView.setTextColor(getResources().getColor(R.color.red));
            durationCheckTextView.setText(getString(R.string.label_duration_error));
            // The row keeps the error label, and generateTempVideoReceiver later appends
            // generation progress to it, for example the label followed by 45%.
            tryToGenerateTempVideo();
        }

    }

    private void startStorageCheck(){
        storageCheckRelativeLayout.setVisibility(View.VISIBLE);
        long stoargeSize = DeviceUtil.getAvailableRomSize();
        System.out.println(" available rom size:" + stoargeSize);
        System.out.println("MIN_STORAGE_REQUIRE:" + StorageUtil.MIN_STORAGE_REQUIRE);
        // Free space below StorageUtil.MIN_STORAGE_REQUIRE ends the chain here, so the duration
        // check and forwarding never run.
        if (stoargeSize < StorageUtil.MIN_STORAGE_REQUIRE) {
            storageCheckProgressBar.setVisibility(View.GONE);
            storageCheckImageView.setVisibility(View.VISIBLE);
            storageCheckImageView.setImageResource(R.drawable.ic_error);
            storageCheckTextView.setText(R.string.label_storage_no_enough);
            storageCheckTextView.setTextColor(getResources().getColor(R.color.red));
        } else {
            storageCheckProgressBar.setVisibility(View.GONE);
            storageCheckImageView.setVisibility(View.VISIBLE);
            storageCheckTextView.setText(getString(R.string.label_storage_checking) + getString(R.string.lable_ok));
            storageCheckImageView.setImageResource(R.drawable.ic_check_green);
            startDurationCheck();
        }
    }

    private void tryToGenerateTempVideo() {
        // The cache path is derived from the source path, so a temp copy made on an earlier
        // attempt for the same video is reused without running FFmpeg again.
        String tempVideo = FileUtil.getFileCachePath(gridItem.getPath());
        if (FileUtil.isFileExist(tempVideo)) {
            goForwardByTempVideo(tempVideo);
        }else {
            // execute FFmpeg to generate a temp video to replace original one
            FFmpegService.generateTempVideoByFFmpeg(this, gridItem.getPath(), "com.beer.generateTempVideoBroadcastIdx1", null);
        }
    }

    private void setOnClickListener() {
        cancelImageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Finishing leads to onDestroy, which stops the poll and unregisters both
                // receivers.
                finish();
            }
        });
    }

    private final Runnable hasAudioCheck = new Runnable() {
        public void run() {
            // Polling continues at one-second intervals until videoMetaReceiver sets the flag or
            // onDestroy removes this callback.
            if (!isMetaThreadFinished) {
                handler.postDelayed(this, 1000L); // not finished, continue to check
            } else { // meta received, update check view
                // Blank covers null, empty and whitespace-only strings, all treated as no audio;
                // the chain stops with the error shown.
                if (StringUtil.isBlank(audioMetaString)) {
                    audioCheckProgressBar.setVisibility(View.GONE);
                    audioCheckImageView.setVisibility(View.VISIBLE);
                    audioCheckImageView.setImageResource(R.drawable.ic_error);
                    audioCheckTextView.setText(R.string.label_no_audio);
                    audioCheckTextView.setTextColor(getResources().getColor(R.color.red));
                } else {
                    audioCheckProgressBar.setVisibility(View.GONE);
                    audioCheckImageView.setVisibility(View.VISIBLE);
                    audioCheckTextView.setText(getString(R.string.label_audio_checking) + getString(R.string.lable_ok));
                    audioCheckImageView.setImageResource(R.drawable.ic_check_green);
                    startStorageCheck();
                }
            }
        }
    };

    private BroadcastReceiver videoMetaReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // A broadcast without this extra leaves null, which the poll then treats as no audio.
            audioMetaString = intent.getStringExtra("audioMetaString");
            isMetaThreadFinished = true;
        }
    };

    private BroadcastReceiver generateTempVideoReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String outPutFilePath = intent.getStringExtra("tempVideoFilePath");
            // Each broadcast may carry a finished output path, a progress value, or both;
            // forwarding happens only once the path is non-empty and the file exists.
            if (!CommonUtils.isEmpty(outPutFilePath) && FileUtil.isFileExist(outPutFilePath)) {
                goForwardByTempVideo(outPutFilePath);
            }
            // A zero or missing progress leaves the text unchanged; any positive value is appended
            // to the error label as a percentage.
            int progress = intent.getIntExtra("progress", 0);
            if (progress > 0) {
                durationCheckTextView.setText(getString(R.string.label_duration_error) + progress + "%");
            }
        }
    };

    private void allCheckPassed() {
        Intent intent = getTargetIntent();
        if (intent != null) {
            // Forwards the original file, with the duration taken from gridItem and narrowed from
            // long to int by CommonUtils.longToInt.
            intent.putExtra("EXTRA_VIDEO_PATH", gridItem.getPath());
            intent.putExtra("VIDEO_TOTAL_DURATION", CommonUtils.longToInt(gridItem.getDuration()));
            startActivity(intent);
            finish();
        }
    }

    private void goForwardByTempVideo(String outPutFilePath) {
        // Used for temp copies, so the duration comes from the copy's own metadata rather than
        // from gridItem.
        VideoItem videoItem = FileUtil.getVideoItem(this, outPutFilePath);
        Intent intent = getTargetIntent();
        if (intent != null) {
            intent.putExtra("EXTRA_VIDEO_PATH", outPutFilePath);
            intent.putExtra("VIDEO_TOTAL_DURATION", CommonUtils.longToInt(videoItem.getDuration()));
            startActivity(intent);
            finish();
        }
    }

    /**
     * Task types 1 and 6 (both take the audio check) map to the converter, 2 to the trimmer. For
     * any other type this returns null, and the callers then neither start anything nor finish.
     */
    private Intent getTargetIntent() {
        Intent intent = null;
        if (this.taskType == TaskItem.TASK_TYPE_SINGLE_VIDEO_TO_AUDIO || this.taskType == TaskItem.TASK_TYPE_BATCH_VIDEO_TO_AUDIO) {
            intent = new Intent(this, SingleConverterActivity.class);
        } else if (this.taskType == TaskItem.TASK_TYPE_VIDEO_TRIM) {
            intent = new Intent(this, VideoTrimmerActivity.class);
        }
        return intent;
    }

    @Override
    protected void onDestroy() {
        // Removing the pending poll keeps hasAudioCheck from running against a destroyed activity.
        handler.removeCallbacks(hasAudioCheck);
        unregisterReceiver(videoMetaReceiver);
        unregisterReceiver(generateTempVideoReceiver);
        super.onDestroy();
    }
}
