package com.pelmebex.widget;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import com.pelmebex.R;
import com.pelmebex.features.interfaces.OnProgressVideoListener;
import com.pelmebex.features.interfaces.OnRangeSeekBarListener;

/**
 * Draws the region selected with a {@link RangeSeekBarView} and, inside it, the part already
 * played. It follows the range thumbs as a range listener and the playback position as a progress
 * listener. Its width is meant to match the range bar's track.
 */
public class ProgressBarView extends View implements OnRangeSeekBarListener, OnProgressVideoListener {

    private final Paint mBackgroundPaint = new Paint();
    private final Paint mProgressPaint = new Paint();
    private int mDefaultHeight;

    // percentages 0 - 100 of the whole length
    private float mStartValue = 0f;
    private float mEndValue = 100f;
    private float mProgressValue = 0f;

    public ProgressBarView(Context context) {
        this(context, null);
    }

    public ProgressBarView(Context context, AttributeSet attrs) {
        super(context, attrs);
        Resources res = getResources();
        mBackgroundPaint.setColor(res.getColor(R.color.widget_progress_background));
        mProgressPaint.setColor(res.getColor(R.color.widget_progress_played));
        mDefaultHeight = res.getDimensionPixelSize(R.dimen.widget_progress_bar_height);
    }

    /**
     * Moves one edge of the selected region: index 0 the start, 1 the end; value in percent.
     */
    public void updateBackgroundRect(int index, float value) {
        if (index == 0) {
            mStartValue = value;
        } else {
            mEndValue = value;
        }
        invalidate();
    }

    @Override
    public void updateProgress(int time, int max, float playProgress) {
        mProgressValue = max > 0 ? time * 100f / max : 0f;
        invalidate();
    }

    @Override
    public void onCreate(RangeSeekBarView seekBar, int index, float value) {
        updateBackgroundRect(index, value);
    }

    @Override
    public void onSeek(RangeSeekBarView seekBar, int index, float value) {
        updateBackgroundRect(index, value);
    }

    @Override
    public void onSeekStart(RangeSeekBarView seekBar, int index, float value) {
        updateBackgroundRect(index, value);
    }

    @Override
    public void onSeekStop(RangeSeekBarView seekBar, int index, float value) {
        updateBackgroundRect(index, value);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = getDefaultSize(getSuggestedMinimumWidth(), widthMeasureSpec);
        int height = resolveSize(mDefaultHeight, heightMeasureSpec);
        setMeasuredDimension(width, height);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        int width = getWidth();
        int height = getHeight();
        if (width == 0 || height == 0) return;

        float left = width * mStartValue / 100f;
        float right = width * mEndValue / 100f;
        if (right > left) {
            canvas.drawRect(left, 0, right, height, mBackgroundPaint);
        }

        // the played part, from the start of the selection to the position
        float position = Math.min(right, width * mProgressValue / 100f);
        if (position > left) {
            canvas.drawRect(left, 0, position, height, mProgressPaint);
        }
    }
}
