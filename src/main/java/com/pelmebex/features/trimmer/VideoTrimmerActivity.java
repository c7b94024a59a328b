/*
 * Lets the user pick a trim range, a resolution and an output format for the video named by the
 * "EXTRA_VIDEO_PATH" extra, shows the video's metadata, and submits a trim job. Metadata is
 * fetched by FFmpegService on GeneralExecutor and comes back as a broadcast whose action matches
 * the one given to getMetaByFFmpeg; videoMetaReceiver copies it into the two text views.
 * Submitting builds an FFmpegTaskItem from the spinners and the trimmer's positions, stores it to
 * get a task id, queues the trim on ConvertTaskExecutor, then opens VideoTrimProgressActivity with
 * the item and closes this screen. The receiver is registered in onCreate before the metadata task
 * starts and unregistered in onDestroy.
 */
package com.pelmebex.features.trimmer;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.pelmebex.BaseActivity;
import com.pelmebex.R;
import com.pelmebex.database.FFmpegTaskDAOImpl;
import com.pelmebex.features.interfaces.OnK4LVideoListener;
import com.pelmebex.model.FFmpegTaskItem;
import com.pelmebex.model.TaskItem;
import com.pelmebex.service.FFmpegService;
import com.pelmebex.thread.ConvertTaskExecutor;
import com.pelmebex.thread.GeneralExecutor;
import com.pelmebex.utils.AdsUtils;
import com.pelmebex.utils.CommonUtils;
import com.pelmebex.utils.DeviceUtil;
import com.pelmebex.utils.FileUtil;
import com.pelmebex.widget.K4LVideoTrimmer;
import com.google.android.gms.ads.AdView;

import java.util.UUID;

public class VideoTrimmerActivity extends BaseActivity implements
        OnK4LVideoListener {

    private K4LVideoTrimmer mVideoTrimmer;

    private Spinner resolutionSpinner;
    private Spinner videoFormatSpinner;

    /**
     * Input video path; stays "" if the activity has no intent, and becomes null if the intent
     * lacks the extra, since getStringExtra returns null for a missing key.
     */
    private String path = "";
    private TextView audioMetaTextView;
    private TextView videoMetaTextView;
    private RelativeLayout submitRelativeLayout;

    private AdView mAdView;

    /**
     * Message 1 shows the banner ad; startAdsThread sends it from the main thread, so the ad call
     * runs on a later pass of the message loop.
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
        setContentView(R.layout.video_trimmer);

        DeviceUtil.fullScreen(this);
        findView();
        startAdsThread();
        initOnClickListener();

        // This action must match the one passed to getMetaByFFmpeg, which the receiver below
        // listens for. It is registered before initData starts the metadata task.
        IntentFilter videoMetaFilter = new IntentFilter(
                "com.beer.videoMetaBroadcastIdx1");
        ContextCompat.registerReceiver(this, videoMetaReceiver, videoMetaFilter,
                ContextCompat.RECEIVER_NOT_EXPORTED);
        initData();
    }

    private void findView() {
        resolutionSpinner = findViewById(R.id.resolution_spinner);
        videoFormatSpinner = findViewById(R.id.video_format_spinner);
        submitRelativeLayout = findViewById(R.id.submit_relativeLayout);

        audioMetaTextView = findViewById(R.id.audio_meta_textView);
        videoMetaTextView = findViewById(R.id.video_meta_textView);
        this.mVideoTrimmer = findViewById(R.id.timeLine);

        mAdView = findViewById(R.id.ads_view_banner);
    }

    private void initData() {
        // Used as the trimmer's maximum duration when there is no intent or no
        // "VIDEO_TOTAL_DURATION" extra.
        int totalDuration = 10;

        Intent intent = getIntent();
        if (intent != null) {
            this.path = intent.getStringExtra("EXTRA_VIDEO_PATH");
            totalDuration = intent.getIntExtra("VIDEO_TOTAL_DURATION", 10);
        }

        // Runs in the background; the metadata reaches the screen later through videoMetaReceiver,
        // not through a return value.
        getVideoMeta();

        // init resolution spinner
        initResolutionSpinner();

        initVideoFormatSpinner();

        // The trimmer gets its maximum duration and listener before the video path, and only if
        // the view was found in the layout.
        if (null != mVideoTrimmer) {
            mVideoTrimmer.setMaxDuration(totalDuration);
            mVideoTrimmer.setOnK4LVideoListener(this);
            mVideoTrimmer.setVideoPath(path);
            mVideoTrimmer.setVideoInformationVisibility(true);
        }
    }

    private void initOnClickListener() {
        submitRelativeLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The item is built from the current spinner selections and trim positions at the
                // moment of the tap.
                final FFmpegTaskItem fFmpegTaskItem = getFFmpegTaskItem();
                final FFmpegTaskDAOImpl fFmpegTaskDAO = new FFmpegTaskDAOImpl(VideoTrimmerActivity.this);
                // The insert returns the id under which the row is stored; the queued task writes
                // that id into the item and marks it processing before trimming.
                final String taskId = fFmpegTaskDAO.insertConvertTask(fFmpegTaskItem);

                ConvertTaskExecutor.execute(new ConvertTaskExecutor.Task(taskId, 1000, "") {
                    @Override
                    public void execute() {
                        try {
                            fFmpegTaskItem.setTaskId(taskId);
                            fFmpegTaskItem.setConvertStatus(FFmpegTaskItem.CONVERT_STATUS_PROCESSING);
                            fFmpegTaskDAO.updateFFmpegTask(fFmpegTaskItem);

                            FFmpegService.trimVideo(
                                    VideoTrimmerActivity.this, fFmpegTaskItem);
                        } catch (Throwable e) {
                            // Any error in the background trim, including Errors, is passed to the
                            // process-wide default handler instead of being lost inside the
                            // executor.
                            Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
                        }
                    }
                });

                // The progress screen receives the same item object that is handed to the queued
                // task, then this screen closes so back does not return to it.
                Intent intent = new Intent(VideoTrimmerActivity.this, VideoTrimProgressActivity.class);
                intent.putExtra("fFmpegTaskItem", fFmpegTaskItem);
                VideoTrimmerActivity.this.startActivity(intent);

                VideoTrimmerActivity.this.finish();
            }
        });

        ImageView icIconBack = findViewById(R.id.ic_icon_back);
        icIconBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                VideoTrimmerActivity.this.finish();
            }
        });
    }

    private void getVideoMeta() {
        GeneralExecutor.execute(new GeneralExecutor.Task("", 0, "") {
            @Override
            public void execute() {

                try {
                    // The third argument is the broadcast action for the result; it must equal the
                    // action registered for videoMetaReceiver in onCreate.
                    FFmpegService.getMetaByFFmpeg(VideoTrimmerActivity.this, path, "com.beer.videoMetaBroadcastIdx1");
                } catch (Throwable e) {
                    Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
                }
            }
        });
    }

    /**
     * Each call yields a new item with a fresh random batch id. For the format "mp4", the output
     * name is the generated name plus ".mp4", written into the same folder as the input file.
     */
    public FFmpegTaskItem getFFmpegTaskItem() {
        FFmpegTaskItem fFmpegTaskItem = new FFmpegTaskItem();

        fFmpegTaskItem.setBatchId(UUID.randomUUID().toString());
        fFmpegTaskItem.setInputFilePath(this.path);

        String videoFormat = this.videoFormatSpinner.getSelectedItem().toString();

        String outputFileName = FileUtil.generateAudioFileName() + "." + videoFormat;
        fFmpegTaskItem.setOutputFilePath(FileUtil.getFileFolder(this.path) + outputFileName);
        fFmpegTaskItem.setOutputName(outputFileName);
        // Start and end come straight from the trimmer's current positions, so they reflect the
        // range selected when submit is tapped.
        fFmpegTaskItem.setStartMs(this.mVideoTrimmer.mStartPosition);
        fFmpegTaskItem.setEndMs(this.mVideoTrimmer.mEndPosition);
        fFmpegTaskItem.setConvertStatus(FFmpegTaskItem.CONVERT_STATUS_WAITING);

        // The resolution is stored as the spinner's display text, in the same way as the format
        // above.
        fFmpegTaskItem.setTargetResolution(this.resolutionSpinner.getSelectedItem().toString());

        fFmpegTaskItem.setTaskType(TaskItem.TASK_TYPE_VIDEO_TRIM);

        return fFmpegTaskItem;
    }

    private void initVideoFormatSpinner() {
        ArrayAdapter adapter = new ArrayAdapter(this, android.R.layout.simple_spinner_item, CommonUtils.VIDEO_FORMAT_SPINNER_ITEMS);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        videoFormatSpinner.setAdapter(adapter);
        videoFormatSpinner.setSelection(0, true);

        // The selected view is read right after selecting item 0, so the first item is shown white
        // at 18 before any selection event fires.
        TextView selectedTextView = ((TextView) videoFormatSpinner.getSelectedView());
        selectedTextView.setTextColor(Color.WHITE);
        selectedTextView.setTextSize(18);

        // Each newly selected view is recolored white; the text size of 18 is applied only to the
        // first selection above.
        videoFormatSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                ((TextView) view).setTextColor(Color.WHITE);
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });
    }

    private int getVideoFormatSelectIndex() {
        int selectIndex = 0;

        String fileSuffix = FileUtil.getFileSuffix(this.path, false);

        for (int i = 0; i < CommonUtils.VIDEO_FORMAT_SPINNER_ITEMS.length; i++) {
            if (CommonUtils.VIDEO_FORMAT_SPINNER_ITEMS[i].equalsIgnoreCase(
                    fileSuffix)) {
                selectIndex = i;
                break;
            }
        }

        return selectIndex;
    }

    private void initResolutionSpinner() {
        ArrayAdapter adapter = new ArrayAdapter(this, android.R.layout.simple_spinner_item, CommonUtils.RESOLUTION_SPINNER_ITEMS);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        resolutionSpinner.setAdapter(adapter);
        resolutionSpinner.setSelection(0, true);

        ((TextView) resolutionSpinner.getSelectedView()).setTextColor(Color.WHITE);
        // As with the format spinner, each newly selected resolution view is recolored white.
        resolutionSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                ((TextView) view).setTextColor(Color.WHITE);
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        Log.e("tg", "resultCode = " + resultCode + " data " + data);
    }

    /**
     * Metadata arrives as two string extras; a null or empty one leaves its text view as it was,
     * so an update with only audio metadata does not clear the video text.
     */
    private BroadcastReceiver videoMetaReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String videoMeta = intent.getStringExtra("videoMetaString");
            String audioMeta = intent.getStringExtra("audioMetaString");
            if (null != videoMeta && !"".equalsIgnoreCase(videoMeta)) {
                videoMetaTextView.setText(videoMeta);
            }

            if (null != audioMeta && !"".equalsIgnoreCase(audioMeta)) {
                audioMetaTextView.setText(audioMeta);
            }
        }
    };

    @Override
    protected void onDestroy() {
        // Pairs with the register in onCreate, so a metadata broadcast arriving after this screen
        // is gone no longer reaches these views.
        unregisterReceiver(videoMetaReceiver);
        super.onDestroy();
    }

    @Override
    public void onVideoPrepared() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {

            }
        });
    }

    /**
     * Sends message 1 to adsHandler from the current thread; no separate thread is started.
     */
    private void startAdsThread() {
        Message msg = adsHandler.obtainMessage();
        msg.what = 1;
        adsHandler.sendMessage(msg);
    }
}
