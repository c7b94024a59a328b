/*
 * Lets the user pick a time range of one audio file, preview it with MediaPlayer and queue a trim
 * job for it. onCreate wires the views, reads the MediaAudioInfo extra, asks FFmpegService for
 * metadata that comes back as a broadcast, prepares the player and sets the initial range;
 * initData must run before initPlayer because setSeekBarPosition uses mMaxDuration. The range
 * lives in mStartPosition and mEndPosition in milliseconds and is changed by the two-thumb
 * RangeSeekBarView or the ±100 ms buttons, while the indicator position lives in seekDuration and
 * is clamped into that range. During playback a background thread posts positions to a main-thread
 * Handler, which moves the top SeekBar and so re-enters the clamping logic. Submitting stores an
 * FFmpegTaskItem, runs FFmpegService.trimAudio on ConvertTaskExecutor and hands over to
 * AudioCutterProgressActivity.
 */
package com.pelmebex.features.audio;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;

import com.pelmebex.BaseActivity;
import com.pelmebex.R;
import com.pelmebex.database.FFmpegTaskDAOImpl;
import com.pelmebex.features.interfaces.OnProgressVideoListener;
import com.pelmebex.features.interfaces.OnRangeSeekBarListener;
import com.pelmebex.model.FFmpegTaskItem;
import com.pelmebex.model.MediaAudioInfo;
import com.pelmebex.model.MetaData;
import com.pelmebex.service.FFmpegService;
import com.pelmebex.thread.ConvertTaskExecutor;
import com.pelmebex.thread.GeneralExecutor;
import com.pelmebex.utils.AdsUtils;
import com.pelmebex.utils.ApiUtils;
import com.pelmebex.utils.CommonUtils;
import com.pelmebex.utils.DateUtil;
import com.pelmebex.utils.DeviceUtil;
import com.pelmebex.utils.FFmpegUtil;
import com.pelmebex.utils.FileUtil;
import com.pelmebex.utils.StorageUtil;
import com.pelmebex.widget.ProgressBarView;
import com.pelmebex.widget.RangeSeekBarView;
import com.pelmebex.widget.Thumb;
import com.google.android.gms.ads.AdView;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

public class AudioCutterActivity extends BaseActivity {

private TextView audioMetaTextView;
private TextView audioFileNameTextView;
private TextView audioInfoTextView;
private TextView musicPlayTimeTextView;
private ImageView icPlayImageView;

private TextView selectedDurationTextView;
private RangeSeekBarView mRangeSeekBarView;
private RelativeLayout timeLineView;

private ImageView melodyStaticImageView;
private ImageView melodyGifImageView;

private TextView timeStartTextView;
private TextView timeEndTextView;

private ImageView increaseStartTimeImageView;
private ImageView reduceStartTimeImageView;
private ImageView increaseEndTimeImageView;
private ImageView reduceEndTimeImageView;

private RelativeLayout submitLayout;
private Spinner formatSpinner;
private Spinner bitrateSpinner;

private ImageView icFileTypeImageView;

private RelativeLayout playerControllerLayout;
private RelativeLayout advancedContentLayout;
private RelativeLayout advancedSettingLayout;

private AdView mAdView;

private SeekBar mHolderTopView;
private ProgressBarView mVideoProgressIndicator;

/**
 * Created and prepared in initPlayer, and released in onDestroy only after the polling thread has
 * been joined.
 */
private MediaPlayer mediaPlayer;

/**
 * Volatile because playerPause, playerStart and onDestroy write it on the main thread while the
 * polling thread reads it in its loop condition; true ends that loop.
 */
private volatile boolean isThreadStop = false;
/**
 * Holds only the most recently started polling thread, which is the one onDestroy joins.
 */
private Thread seekBarThread;

/**
 * Duration reported by the prepared player in milliseconds; it stays 0 if preparing fails, which
 * makes notifyProgressUpdate do nothing.
 */
private int mDuration;
/**
 * Selection bounds in milliseconds; the step buttons keep start between 0 and end, and end between
 * start and mDuration.
 */
private int mStartPosition = 0;
private int mEndPosition = 0;

/**
 * Current indicator position in milliseconds, shared by the handler, the seek callbacks and
 * notifyProgressUpdate.
 */
private int seekDuration;

/**
 * Localized seconds suffix appended after every formatted time label.
 */
private String secondsStr;

private MediaAudioInfo mediaAudioInfo;

/**
 * Duration taken from MediaAudioInfo in milliseconds, compared with the player's own duration in
 * setSeekBarPosition.
 */
private int mMaxDuration;

/**
 * Order matters: index 0 moves the top SeekBar and index 1 is the progress indicator view, which
 * notifyProgressUpdate(false) addresses by position.
 */
private List<OnProgressVideoListener> mListeners;

/**
 * Receives the metadata text that getAudioMeta requests; it is registered in initData under the
 * same action string and unregistered in onDestroy. A missing or empty extra leaves the current
 * text unchanged.
 */
private BroadcastReceiver audioMetaReceiver = new BroadcastReceiver() {
    @Override
    public void onReceive(Context context, Intent intent) {

        String audioMetaStr = intent.getStringExtra("audioMetaString");

        if(audioMetaStr != null && !"".equalsIgnoreCase(audioMetaStr)) {
            audioMetaTextView.setText(audioMetaStr);
        }
    }
};

/**
 * Created on the main thread while the activity is constructed, so handleMessage runs there;
 * msg.what carries the player position in milliseconds from SeekBarThread.
 */
private Handler handler = new Handler() {
    @Override
    public void handleMessage(Message msg) {
        super.handleMessage(msg);

        // When the value changes, setProgress fires onProgressChanged, which sets and clamps
        // seekDuration before the label below reads it, so the label shows the clamped position.
        mHolderTopView.setProgress(msg.what);
        musicPlayTimeTextView.setText(
                String.format("%s %s",
                        DateUtil.formatInterval(seekDuration, true),
                        secondsStr
                )
        );
    }
};

@Override
protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    setContentView(R.layout.audio_cutter);
    DeviceUtil.fullScreen(this);

    findView();
    startAdsThread();
    initData();
    // Runs after initData so the receiver is already registered before the metadata broadcast can
    // arrive.
    getAudioMeta();
    setUpMargins();
    setUpListeners();
    initPlayer();

    initFormatSpinner();
    initBitrateSpinner();

    initOnClickListener();

}

private void findView () {

    audioMetaTextView = findViewById(R.id.audio_meta_textView);
    audioFileNameTextView = findViewById(R.id.audio_file_name_textView);
    audioInfoTextView = findViewById(R.id.video_info_textView);
    musicPlayTimeTextView = findViewById(R.id.music_play_time_textView);
    icPlayImageView = findViewById(R.id.ic_play_imageView);

    selectedDurationTextView = findViewById(R.id.selected_duration_textView);
    mRangeSeekBarView = findViewById(R.id.timeLineBar);
    timeLineView = findViewById(R.id.timeLineView);

    melodyStaticImageView = findViewById(R.id.melody_static_imageView);
    melodyGifImageView = findViewById(R.id.melody_gif_imageView);

    timeStartTextView = findViewById(R.id.time_start_textView);
    timeEndTextView = findViewById(R.id.time_end_textView);

    increaseStartTimeImageView = findViewById(R.id.increase_start_time_imageView);
    reduceStartTimeImageView = findViewById(R.id.reduce_start_time_imageView);
    increaseEndTimeImageView = findViewById(R.id.increase_end_time_imageView);
    reduceEndTimeImageView = findViewById(R.id.reduce_end_time_imageView);

    submitLayout = findViewById(R.id.submit_layout);
    formatSpinner = findViewById(R.id.format_spinner);
    bitrateSpinner = findViewById(R.id.bitrate_spinner);
    icFileTypeImageView = findViewById(R.id.ic_file_type_imageView);

    playerControllerLayout = findViewById(R.id.player_controller_layout);
    advancedContentLayout = findViewById(R.id.advanced_content_layout);
    advancedSettingLayout = findViewById(R.id.advanced_setting_layout);

    mHolderTopView = findViewById(R.id.handlerTop);
    mVideoProgressIndicator = findViewById(R.id.timeVideoView);

    mAdView = findViewById(R.id.ads_view_banner);
}

private void initData() {

    Intent intent = getIntent();
    if(null != intent) {
        // Everything below reads mediaAudioInfo, so the activity relies on this extra being
        // present.
        mediaAudioInfo = (MediaAudioInfo) intent.getSerializableExtra("mediaAudioInfo");

        audioFileNameTextView.setText(mediaAudioInfo.getDisplayName());
    }

    selectedDurationTextView.setText(DateUtil.formatInterval(mediaAudioInfo.getDuration(),true));
    FileUtil.setFileTypeIcon(icFileTypeImageView, mediaAudioInfo.getType(), false);

    // The file's duration from MediaAudioInfo is narrowed to int; the end label and the top
    // SeekBar's maximum use the same value.
    mMaxDuration = CommonUtils.longToInt(mediaAudioInfo.getDuration());
    timeEndTextView.setText(DateUtil.formatInterval(mediaAudioInfo.getDuration(),true));

    mHolderTopView.setMax(CommonUtils.longToInt(mediaAudioInfo.getDuration()));

    // The same action string is passed to FFmpegService.getMetaByFFmpeg in getAudioMeta, which
    // routes the result back to audioMetaReceiver.
    IntentFilter filter = new IntentFilter("com.beer.audioMetaBroadcastIdx1");
    registerReceiver(audioMetaReceiver, filter);

    MetaData metaData = FileUtil.getAudioMetaData(this,mediaAudioInfo.getPath());

    String mimeType = metaData.getMimeType();
    // The bitrate is shown in kilobits using integer division, e.g. "128000" becomes 128.
    int bitrate = Integer.parseInt(metaData.getBitrate()) / 1000;
    String size = StorageUtil.getFileSize(new File(mediaAudioInfo.getPath()).length());

    audioInfoTextView.setText(
            mimeType + " | " + size + " | " + bitrate + "kb/s  | " + metaData.getDuration()
    );

    secondsStr = getString(R.string.short_seconds);
}

private void initOnClickListener() {

    ImageView backImageView = findViewById(R.id.ic_icon_back);

    backImageView.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            finish();
        }
    });

    playerControllerLayout.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            ApiUtils.sendAccessLog("17_0_0_0_1", AudioCutterActivity.this);
            playOrPause();
        }
    });

    increaseStartTimeImageView.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            ApiUtils.sendAccessLog("17_0_0_0_2", AudioCutterActivity.this);
            // The step buttons move a boundary by 100 ms, e.g. a start of 5000 becomes 5100 or
            // 4900.
            changeStartTime(100);
        }
    });

    reduceStartTimeImageView.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            ApiUtils.sendAccessLog("17_0_0_0_3", AudioCutterActivity.this);
            changeStartTime(-100);
        }
    });

    advancedSettingLayout.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            ApiUtils.sendAccessLog("17_0_0_0_6", AudioCutterActivity.this);
            // Toggling between VISIBLE and INVISIBLE keeps the panel's layout space when hidden;
            // any state other than INVISIBLE, including GONE, leads to hiding.
            if(advancedContentLayout.getVisibility() == View.INVISIBLE) {
                advancedContentLayout.setVisibility(View.VISIBLE);
            } else {
                advancedContentLayout.setVisibility(View.INVISIBLE);
            }
        }
    });

    increaseEndTimeImageView.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            ApiUtils.sendAccessLog("17_0_0_0_4", AudioCutterActivity.this);
            changeEndTime(100);
        }
    });

    reduceEndTimeImageView.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            ApiUtils.sendAccessLog("17_0_0_0_5", AudioCutterActivity.this);
            changeEndTime(-100);
        }
    });

    submitLayout.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            ApiUtils.sendAccessLog("17_0_0_0_7", AudioCutterActivity.this);

            // The item captures the range, format and bitrate as they are at the moment of the
            // tap.
            final FFmpegTaskItem fFmpegTaskItem = getFFmpegTaskItem();
            final FFmpegTaskDAOImpl fFmpegTaskDAO = new FFmpegTaskDAOImpl(AudioCutterActivity.this);
            // Inserted with status 1; the returned id becomes the task id inside the background
            // job, which stores status 2 before starting the trim.
            final String tid =fFmpegTaskDAO.insertConvertTask(fFmpegTaskItem);
            ConvertTaskExecutor.execute(new ConvertTaskExecutor.Task(tid, 2000L, "") {
                @Override
                public void execute() {
                    try {
                        fFmpegTaskItem.setTaskId(tid);
                        fFmpegTaskItem.setConvertStatus(2);
                        fFmpegTaskDAO.updateFFmpegTask(fFmpegTaskItem);
                        FFmpegService.trimAudio(AudioCutterActivity.this,fFmpegTaskItem);
                    } catch (Throwable t) {
                        // Any failure in the job is handed to the default uncaught exception
                        // handler rather than being lost on the executor thread.
                        Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), t);
                    }
                }
            });

            // The activity finishes right after queueing; the trim continues on the executor and
            // the progress screen receives the same item object.
            Intent intent = new Intent(AudioCutterActivity.this, AudioCutterProgressActivity.class);
            intent.putExtra("fFmpegTaskItem", fFmpegTaskItem);
            startActivity(intent);

            finish();
        }
    });
}

/**
 * Format choices come from CommonUtils.AUDIO_TYPE_SPINNER_ITEMS with the first entry preselected;
 * the selected view can be cast to TextView because android.R.layout.simple_spinner_item is a
 * TextView.
 */
public void initFormatSpinner() {

    // Application of the Array to a Spinner
    ArrayAdapter<String> spinnerArrayAdapter = new ArrayAdapter<String>(
            this, android.R.layout.simple_spinner_item, CommonUtils.AUDIO_TYPE_SPINNER_ITEMS);
    spinnerArrayAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
    formatSpinner.setAdapter(spinnerArrayAdapter);
    formatSpinner.setSelection(0, true);
    View v = formatSpinner.getSelectedView();
    ((TextView)v).setTextColor(Color.WHITE);
    ((TextView)v).setTextSize(18);

    formatSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
        // Each newly selected item view is recolored white so the closed spinner keeps white text
        // after every change.
        @Override
        public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
            ((TextView)view).setTextColor(Color.WHITE);
        }

        @Override
        public void onNothingSelected(AdapterView<?> adapterView) {

        }
    });
}

/**
 * Bitrate choices come from CommonUtils.BITRATE_SPINNER_ITEMS with index 3 preselected; the chosen
 * string goes unchanged into the task item.
 */
public void initBitrateSpinner() {

    ArrayAdapter<String> spinnerArrayAdapter = new ArrayAdapter<String>(
            this, android.R.layout.simple_spinner_item, CommonUtils.BITRATE_SPINNER_ITEMS);
    spinnerArrayAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
    bitrateSpinner.setAdapter(spinnerArrayAdapter);
    bitrateSpinner.setSelection(3,true);
    View v = bitrateSpinner.getSelectedView();
    ((TextView)v).setTextColor(Color.WHITE);

    bitrateSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
        @Override
        public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
            ((TextView)view).setTextColor(Color.WHITE);
        }

        @Override
        public void onNothingSelected(AdapterView<?> adapterView) {

        }
    });
}

/**
 * Builds the trim job from current state: a fresh random batch id, the input path, an output path
 * in the input file's folder named by FFmpegUtil from the selected format, the bitrate string and
 * the selection in milliseconds. Status 1 and task type 3 are set here, and the submit handler
 * moves the status to 2 once the job runs.
 */
public FFmpegTaskItem getFFmpegTaskItem() {
    FFmpegTaskItem fFmpegTaskItem = new FFmpegTaskItem();

    fFmpegTaskItem.setBatchId(UUID.randomUUID().toString());
    fFmpegTaskItem.setInputFilePath(mediaAudioInfo.getPath());

    String outputName = FFmpegUtil.getTitleWithSuffix(formatSpinner.getSelectedItem().toString(),"");
    String outputDir = FileUtil.getFileFolder(mediaAudioInfo.getPath());
    String outputFilePath = outputDir + outputName;
    String bitrate = bitrateSpinner.getSelectedItem().toString();

    fFmpegTaskItem.setOutputFilePath(outputFilePath);
    fFmpegTaskItem.setOutputName(outputName);
    fFmpegTaskItem.setBitrate(bitrate);
    fFmpegTaskItem.setStartMs(mStartPosition);
    fFmpegTaskItem.setEndMs(mEndPosition);
    fFmpegTaskItem.setConvertStatus(1);
    fFmpegTaskItem.setTaskType(3);

    return fFmpegTaskItem;
}
/**
 * Wires three flows: range-thumb events into onSeekThumbs and onStopSeekThumbs, top SeekBar events
 * into the indicator handlers, and progress updates out to mListeners.
 */
private void setUpListeners() {
    mListeners = new ArrayList<>();
    mListeners.add(new OnProgressVideoListener() {

            @Override
            public void updateProgress(int time, int max, float scale) {
                // Moving the top SeekBar here re-enters onPlayerIndicatorSeekChanged with fromUser
                // false; a value already inside the range passes through unclamped, which ends the
                // re-entry.
                mHolderTopView.setProgress(time);
            }

    });
    mListeners.add(mVideoProgressIndicator);
    // The indicator view also listens to the range bar directly, alongside the activity's own
    // listener below.
    mRangeSeekBarView.addOnRangeSeekBarListener(mVideoProgressIndicator);
    mRangeSeekBarView.addOnRangeSeekBarListener(new OnRangeSeekBarListener() {
                @Override
                public void onCreate(RangeSeekBarView rangeSeekBarView, int index, float value) {
                }

                @Override
                public void onSeek(RangeSeekBarView rangeSeekBarView, int index, float value) {
                    onSeekThumbs(index, value);
                }

                @Override
                public void onSeekStart(RangeSeekBarView rangeSeekBarView, int index, float value) {
                }

                @Override
                public void onSeekStop(RangeSeekBarView rangeSeekBarView, int index, float value) {
                    onStopSeekThumbs();
                }
    });

    mHolderTopView.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
        @Override
        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            onPlayerIndicatorSeekChanged(progress, fromUser);
        }

        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {
            onPlayerIndicatorSeekStart();
        }

        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {
            onPlayerIndicatorSeekStop(seekBar);
        }
    });
}

    /**
     * Called for user drags and for every position the polling thread posts. The clamp below is
     * what stops playback at the end of the selection: once the position passes mEndPosition, the
     * player pauses and goes back to the selection start, and the indicator snaps to the boundary.
     */
    private void onPlayerIndicatorSeekChanged(int progress, boolean fromUser) {

        this.seekDuration = progress;

        // Keep the indicator inside the selected range
        if (this.seekDuration < mStartPosition) {
            // Example: with a range of 10000 to 20000, a drag to 8000 pauses playback and snaps
            // the indicator to 10000 without seeking the player.
            playerPause();
            this.seekDuration = mStartPosition;
            notifyProgressUpdate(true);
        }
        else if (this.seekDuration > mEndPosition) {
            playerPause();
            // The next play starts the selection again.
            mediaPlayer.seekTo(mStartPosition);
            this.seekDuration = mEndPosition;
            notifyProgressUpdate(true);
        }

        // A user drag pauses playback and only updates the label; the player is moved once, in
        // onPlayerIndicatorSeekStop.
        if (fromUser) {
            if(mediaPlayer.isPlaying()) playerPause();

            DateUtil.formatInterval(this.seekDuration, true);
            musicPlayTimeTextView.setText(String.format("%s %s",
                    DateUtil.formatInterval(this.seekDuration, true),
                    secondsStr));
        }
    }

    private void onPlayerIndicatorSeekStart() {
    }

    private void notifyProgressUpdate(boolean all) {
        // mDuration is 0 until the player is prepared, so nothing is pushed before that or after a
        // failed prepare.
        if (mDuration == 0) return;

        if (all) {
            musicPlayTimeTextView.setText(String.format("%s %s",
                    DateUtil.formatInterval(this.seekDuration, true),
                    secondsStr));
            for (OnProgressVideoListener item : mListeners) {
                item.updateProgress(this.seekDuration, mDuration, 0);
            }
        } else {
            // Index 1 is mVideoProgressIndicator, given the order set in setUpListeners, so only
            // that view is updated here.
            mListeners.get(1).updateProgress(this.seekDuration,mDuration,0);
        }
    }

    private void onPlayerIndicatorSeekStop(@NonNull SeekBar seekBar) {

        // Applies the drag result to the player once the finger lifts; seekDuration already holds
        // the position clamped during the drag.
        mediaPlayer.seekTo(this.seekDuration);
        musicPlayTimeTextView.setText(String.format("%s %s",
                DateUtil.formatInterval(this.seekDuration, true),
                secondsStr));
        notifyProgressUpdate(true);
    }

    /**
     * Called when a thumb drag ends; it recomputes the selected length, e.g. 20000 − 10000 gives
     * 10000 ms.
     */
    private void onStopSeekThumbs() {
        selectedDurationTextView.setText(DateUtil.formatInterval(mEndPosition - mStartPosition,true));
        notifyProgressUpdate(true);
    }

    /**
     * Index 0 is the start thumb and 1 the end thumb; value is a percentage of the MediaAudioInfo
     * duration, e.g. 25.0 on a 200000 ms file gives 50000 ms.
     */
    private void onSeekThumbs(int index, float value) {
        switch (index) {
            case 0: {

                mStartPosition = (int) ((mediaAudioInfo.getDuration() * value) / 100.0F);
                timeStartTextView.setText(DateUtil.formatInterval(mStartPosition,true));

                System.out.println("********** mStartPosition : " + DateUtil.formatInterval(mStartPosition, true));
                System.out.println("********** mStartPosition : " + mStartPosition);
                System.out.println("********** mStartPosition float value : " + value);

                if(mediaPlayer.isPlaying()) {
                    playerPause();
                }

                // Moving the start thumb also moves playback to the new start, while moving the
                // end thumb only pauses.
                mediaPlayer.seekTo(mStartPosition);

                this.seekDuration = mStartPosition;
                notifyProgressUpdate(true);
                break;
            }
            case 1: {
                if(mediaPlayer.isPlaying()) {
                    playerPause();
                }

                mEndPosition = (int) ((mediaAudioInfo.getDuration() * value) / 100.0F);
                timeEndTextView.setText(DateUtil.formatInterval(mEndPosition,true));
                break;
            }
            default:
                break;
        }

        selectedDurationTextView.setText(DateUtil.formatInterval(mEndPosition - mStartPosition,true));
    }

    /**
     * Each tap moves the start by offset milliseconds, here ±100. The start is clamped at 0 and at
     * the end. The player seeks to the new start, so playback resumes from there.
     */
    private void changeStartTime(int offset) {

        mStartPosition += offset;
        if (mStartPosition < 0) mStartPosition = 0;
        if (mStartPosition > mEndPosition) mStartPosition = mEndPosition;

        // Converts back to the range bar's percentage scale, e.g. 50000 ms of 200000 ms gives
        // 25.0, so the thumb and the shaded indicator area follow the buttons.
        float value = (float) (mStartPosition * 100) / mDuration;
        mRangeSeekBarView.setThumbValue(0, value);
        mVideoProgressIndicator.updateBackgroundRect(0, value);

        this.seekDuration = mStartPosition;
        timeStartTextView.setText(DateUtil.formatInterval(mStartPosition,true));
        selectedDurationTextView.setText(DateUtil.formatInterval(mEndPosition - mStartPosition,true));
        if(mediaPlayer.isPlaying()) {
            playerPause();
        }
        mediaPlayer.seekTo(mStartPosition);
        notifyProgressUpdate(true);
    }

    /**
     * The end is clamped to the player's duration and to the start. The playback position is left
     * where it is, and clamping happens on the next progress update.
     */
    private void changeEndTime(int offset) {
        mEndPosition += offset;
        // Unlike the thumbs, the buttons clamp against the player's duration mDuration rather than
        // the MediaAudioInfo duration.
        if (mEndPosition > mDuration) mEndPosition = mDuration;
        if (mEndPosition < mStartPosition) mEndPosition = mStartPosition;

        if(mediaPlayer.isPlaying()) {
            playerPause();
        }

        float value = (float) (mEndPosition * 100) / mDuration;
        mRangeSeekBarView.setThumbValue(1, value);
        mVideoProgressIndicator.updateBackgroundRect(1, value);

        timeEndTextView.setText(DateUtil.formatInterval(mEndPosition,true));
        selectedDurationTextView.setText(DateUtil.formatInterval(mEndPosition - mStartPosition,true));
        notifyProgressUpdate(true);
    }

    private void playOrPause() {
        if(mediaPlayer.isPlaying()) {
            playerPause();
        } else {
            playerStart();
        }
    }

    /**
     * Setting isThreadStop ends the polling loop, so positions stop arriving until playerStart
     * launches a new thread.
     */
    private void playerPause() {
        mediaPlayer.pause();
        icPlayImageView.setImageResource(R.drawable.play);
        isThreadStop = true;

        melodyStaticImageView.setVisibility(View.VISIBLE);
        melodyGifImageView.setVisibility(View.INVISIBLE);
    }

    private void playerStart() {
        mediaPlayer.start();
        icPlayImageView.setImageResource(R.drawable.pause);
        // The flag must be cleared before startSeekBarThread, or the new loop would exit at once;
        // a thread is launched only if start() left the player playing.
        isThreadStop = false;
        startSeekBarThread();

        melodyStaticImageView.setVisibility(View.INVISIBLE);
        melodyGifImageView.setVisibility(View.VISIBLE);
    }

/**
 * Prepares synchronously on the main thread. On IOException a toast reports the file as
 * unsupported, mDuration stays 0 and the initial range is not set.
 */
private void initPlayer() {
    try {

        mediaPlayer = new MediaPlayer();

        mediaPlayer.setDataSource(mediaAudioInfo.getPath());
        mediaPlayer.prepare();
        mDuration = mediaPlayer.getDuration();
        setSeekBarPosition();

    } catch (IOException e) {
        e.printStackTrace();
        Toast.makeText(AudioCutterActivity.this, AudioCutterActivity.this.getResources().getString(R.string.file_not_supported), Toast.LENGTH_LONG).show();

    }
}

private void setSeekBarPosition() {

    // When the player's duration is at least the MediaAudioInfo duration, the range centers
    // mMaxDuration inside it, e.g. 181000 and 180000 give 500 to 180500, and the thumbs go to the
    // bar's two ends; otherwise the range is the whole player duration.
    if (mDuration >= mMaxDuration) {
        mStartPosition = mDuration / 2 - mMaxDuration / 2;
        mEndPosition = mDuration / 2 + mMaxDuration / 2;

        Thumb thumbHead = mRangeSeekBarView.getThumbs().get(0);
        thumbHead.setPos(thumbHead.getWidthBitmap());

        Thumb thumbTail = mRangeSeekBarView.getThumbs().get(1);
        thumbTail.setPos(DeviceUtil.getDeviceWidth());

    } else {
        mStartPosition = 0;
        mEndPosition = mDuration;
    }
    // Starts the preview at the selection start; initMaxWidth is called after the thumb positions
    // have been set.
    mediaPlayer.seekTo(mStartPosition);
    mRangeSeekBarView.initMaxWidth();
}

/**
 * Runs metadata extraction off the main thread; the result arrives through audioMetaReceiver.
 */
private void getAudioMeta () {
    GeneralExecutor.execute(new GeneralExecutor.Task("", 0L, "") {
        @Override
        public void execute() {
            try {
                FFmpegService.getMetaByFFmpeg(AudioCutterActivity.this,mediaAudioInfo.getPath(),"com.beer.audioMetaBroadcastIdx1");

            } catch (Throwable t) {
                Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), t);
            }
        }
    });
}

    @Override
    protected void onDestroy() {
        unregisterReceiver(audioMetaReceiver);
        // Stopping the polling loop and waiting for it, then dropping the positions it queued,
        // keeps both from reaching the released player.
        isThreadStop = true;
        if (seekBarThread != null) {
            try {
                seekBarThread.join();
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
        handler.removeCallbacksAndMessages(null);

        if(mediaPlayer != null) {
            mediaPlayer.release();
        }

        super.onDestroy();
    }

/**
 * Called from playerStart; each start creates a new thread whose reference replaces the previous
 * one.
 */
public void startSeekBarThread() {
    if (mediaPlayer.isPlaying()) {
        seekBarThread = new Thread(new SeekBarThread());
        seekBarThread.start();
    }
}

    // Posts the current playback position to the UI handler every 50 ms until stopped
    class SeekBarThread implements Runnable {

        @Override
        public void run() {

            while (mediaPlayer != null && !isThreadStop) {
                // getCurrentPosition is called from this background thread, and the position
                // travels to the main thread as msg.what.
                handler.sendEmptyMessage(mediaPlayer.getCurrentPosition());
                try {
                    // An interrupt is printed and the loop carries on; only isThreadStop or a null
                    // player ends it.
                    Thread.sleep(50);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        }
    }

private void setUpMargins() {
    // marge is the range thumb's bitmap width; the timeline and indicator are inset by it on both
    // sides, while the top SeekBar is inset by marge minus half its own thumb width, e.g. 40 and a
    // 30 px thumb give 25.
    int marge = mRangeSeekBarView.getThumbs().get(0).getWidthBitmap();
    int widthSeek = mHolderTopView.getThumb().getMinimumWidth() / 2;
    RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) mHolderTopView.getLayoutParams();
    lp.setMargins(marge - widthSeek, 0, marge - widthSeek, 0);

    mHolderTopView.setLayoutParams(lp);

    RelativeLayout.LayoutParams lp2 = (RelativeLayout.LayoutParams) timeLineView.getLayoutParams();
    lp2.setMargins(marge, 0, marge, 0);
    timeLineView.setLayoutParams(lp2);

    RelativeLayout.LayoutParams lp3 = (RelativeLayout.LayoutParams) mVideoProgressIndicator.getLayoutParams();
    lp3.setMargins(marge, 0, marge, 0);
    mVideoProgressIndicator.setLayoutParams(lp3);
}

private void startAdsThread() {
    // Posting through adsHandler makes AdsUtils.showAds run in a later main-looper pass rather
    // than inside onCreate.
    Message message = adsHandler.obtainMessage();
    message.what = 1;
    adsHandler.sendMessage(message);
}

/**
 * Handles only what == 1; as a field initializer it exists before onCreate posts to it.
 */
private Handler adsHandler = new Handler() {
    @Override
    public void handleMessage(Message msg) {
        super.handleMessage(msg);

        if(msg.what == 1) {
            AdsUtils.showAds(mAdView);
        }

    }
};

}
