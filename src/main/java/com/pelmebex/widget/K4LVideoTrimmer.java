package com.pelmebex.widget;

import android.content.Context;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.VideoView;

import com.pelmebex.R;
import com.pelmebex.features.interfaces.OnK4LVideoListener;
import com.pelmebex.features.interfaces.OnRangeSeekBarListener;
import com.pelmebex.model.FFmpegTaskItem;
import com.pelmebex.model.GridItem;
import com.pelmebex.utils.DateUtil;

/**
 * Shows a video and lets the user pick a range of it with a {@link RangeSeekBarView}.
 * The selected range is kept in {@link #mStartPosition} and {@link #mEndPosition}, in ms.
 * Tapping the video plays the selected range and pauses at its end.
 */
public class K4LVideoTrimmer extends FrameLayout {

    private static final int PROGRESS_INTERVAL_MS = 100;

    public VideoView mVideoView;

    /**
     * Set by the caller before setVideoPath. In batch mode its FFmpegTaskItem carries the range
     * chosen before, which is then shown again. May be null.
     */
    public GridItem gridItem;

    public int mStartPosition = 0;
    public int mEndPosition = 0;

    // length of the whole video in ms
    private int mDuration = 0;

    private RangeSeekBarView mRangeSeekBarView;
    private ProgressBarView mProgressBarView;
    private ImageView mPlayImageView;
    private View mTimeInfoLayout;
    private TextView mStartTimeTextView;
    private TextView mSelectedTimeTextView;
    private TextView mEndTimeTextView;

    private OnK4LVideoListener mOnK4LVideoListener;

    private final Handler mHandler = new Handler(Looper.getMainLooper());

    // While playing: moves the progress bar and pauses at the end of the selection
    private final Runnable mProgressRunnable = new Runnable() {
        @Override
        public void run() {
            int position = mVideoView.getCurrentPosition();
            mProgressBarView.updateProgress(position, mDuration, 0);
            if (position >= mEndPosition) {
                pause();
                mVideoView.seekTo(mStartPosition);
                mProgressBarView.updateProgress(mStartPosition, mDuration, 0);
            } else if (mVideoView.isPlaying()) {
                mHandler.postDelayed(this, PROGRESS_INTERVAL_MS);
            }
        }
    };

    public K4LVideoTrimmer(Context context) {
        this(context, null);
    }

    public K4LVideoTrimmer(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    private void init(Context context) {
        LayoutInflater.from(context).inflate(R.layout.view_k4l_video_trimmer, this, true);

        mVideoView = findViewById(R.id.k4l_video_view);
        mPlayImageView = findViewById(R.id.k4l_play_imageView);
        mRangeSeekBarView = findViewById(R.id.k4l_range_seek_bar_view);
        mProgressBarView = findViewById(R.id.k4l_progress_bar_view);
        mTimeInfoLayout = findViewById(R.id.k4l_time_info_layout);
        mStartTimeTextView = findViewById(R.id.k4l_start_time_textView);
        mSelectedTimeTextView = findViewById(R.id.k4l_selected_time_textView);
        mEndTimeTextView = findViewById(R.id.k4l_end_time_textView);

        setUpListeners();
    }

    private void setUpListeners() {
        findViewById(R.id.k4l_video_layout).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mVideoView.isPlaying()) {
                    pause();
                } else {
                    play();
                }
            }
        });

        mVideoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mp) {
                onVideoPrepared(mp);
            }
        });

        mVideoView.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                pause();
                mVideoView.seekTo(mStartPosition);
            }
        });

        mRangeSeekBarView.addOnRangeSeekBarListener(mProgressBarView);
        mRangeSeekBarView.addOnRangeSeekBarListener(new OnRangeSeekBarListener() {
            // the int is the thumb index, the float its value in percent

            @Override
            public void onCreate(RangeSeekBarView seekBar, int index, float value) {
            }

            @Override
            public void onSeekStart(RangeSeekBarView seekBar, int index, float value) {
                pause();
            }

            @Override
            public void onSeek(RangeSeekBarView seekBar, int index, float value) {
                onSeekThumbs(index, value);
            }

            @Override
            public void onSeekStop(RangeSeekBarView seekBar, int index, float value) {
                onSeekThumbs(index, value);
            }
        });
    }

    /**
     * Sets the length of the video in ms, known before the player is ready. The range starts as
     * the whole video.
     */
    public void setMaxDuration(int maxDuration) {
        mDuration = maxDuration;
        mStartPosition = 0;
        mEndPosition = maxDuration;
        updateRangeViews();
    }

    public void setOnK4LVideoListener(OnK4LVideoListener onK4LVideoListener) {
        mOnK4LVideoListener = onK4LVideoListener;
    }

    /**
     * Shows or hides the start / selected length / end times.
     */
    public void setVideoInformationVisibility(boolean visible) {
        mTimeInfoLayout.setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    /**
     * Loads a video file. The range is taken from gridItem's task when it carries one.
     */
    public void setVideoPath(String path) {
        applyTaskRange();
        updateRangeViews();
        mVideoView.setVideoPath(path);
    }

    /**
     * Stops the progress updates and releases the player.
     */
    public void destroy() {
        mHandler.removeCallbacks(mProgressRunnable);
        mVideoView.stopPlayback();
    }

    private void applyTaskRange() {
        if (gridItem == null || gridItem.getfFmpegTaskItem() == null) return;

        FFmpegTaskItem item = gridItem.getfFmpegTaskItem();
        if (item.getEndMs() > item.getStartMs()) {
            mStartPosition = (int) Math.min(item.getStartMs(), mDuration);
            mEndPosition = (int) Math.min(item.getEndMs(), mDuration);
        }
    }

    /**
     * The player's duration replaces the one given by setMaxDuration. A range that reached the
     * old end is extended to the new end.
     */
    private void onVideoPrepared(MediaPlayer mp) {
        int duration = mp.getDuration();
        if (duration > 0 && duration != mDuration) {
            boolean wholeEnd = mEndPosition == 0 || mEndPosition >= mDuration;
            mDuration = duration;
            if (wholeEnd || mEndPosition > duration) mEndPosition = duration;
            if (mStartPosition > mEndPosition) mStartPosition = 0;
            updateRangeViews();
        }
        mVideoView.seekTo(mStartPosition);

        if (mOnK4LVideoListener != null) {
            mOnK4LVideoListener.onVideoPrepared();
        }
    }

    private void onSeekThumbs(int index, float value) {
        int position = (int) (mDuration * value / 100f);
        if (index == 0) {
            mStartPosition = position;
            mVideoView.seekTo(mStartPosition);
            mProgressBarView.updateProgress(mStartPosition, mDuration, 0);
        } else {
            mEndPosition = position;
        }
        updateTimeTexts();
    }

    /**
     * Puts the thumbs, the selected region and the times on the current range.
     */
    private void updateRangeViews() {
        float startValue = mDuration > 0 ? mStartPosition * 100f / mDuration : 0f;
        float endValue = mDuration > 0 ? mEndPosition * 100f / mDuration : 100f;
        mRangeSeekBarView.setThumbValue(0, startValue);
        mRangeSeekBarView.setThumbValue(1, endValue);
        mProgressBarView.updateBackgroundRect(0, startValue);
        mProgressBarView.updateBackgroundRect(1, endValue);
        mProgressBarView.updateProgress(mStartPosition, mDuration, 0);
        updateTimeTexts();
    }

    private void updateTimeTexts() {
        mStartTimeTextView.setText(DateUtil.formatInterval(mStartPosition, true));
        mEndTimeTextView.setText(DateUtil.formatInterval(mEndPosition, true));
        mSelectedTimeTextView.setText(DateUtil.formatInterval(mEndPosition - mStartPosition, true));
    }

    private void play() {
        int position = mVideoView.getCurrentPosition();
        if (position < mStartPosition || position >= mEndPosition) {
            mVideoView.seekTo(mStartPosition);
        }
        mVideoView.start();
        mPlayImageView.setVisibility(View.INVISIBLE);
        mHandler.removeCallbacks(mProgressRunnable);
        mHandler.postDelayed(mProgressRunnable, PROGRESS_INTERVAL_MS);
    }

    private void pause() {
        mHandler.removeCallbacks(mProgressRunnable);
        if (mVideoView.isPlaying()) {
            mVideoView.pause();
        }
        mPlayImageView.setVisibility(View.VISIBLE);
    }
}
