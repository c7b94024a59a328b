package com.pelmebex.widget;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.pelmebex.R;
import com.pelmebex.features.interfaces.OnRangeSeekBarListener;

import java.util.ArrayList;
import java.util.List;

/**
 * A bar with two draggable thumbs that select a range. The track runs from one thumb width in
 * from the left edge to one thumb width in from the right edge, so views placed under it with
 * margins of {@link Thumb#getWidthBitmap()} line up with the track.
 * Listeners get (this, thumb index 0 = start / 1 = end, value in percent 0 - 100).
 */
public class RangeSeekBarView extends View {

    private final List<Thumb> mThumbs = new ArrayList<>();
    private final List<OnRangeSeekBarListener> mListeners = new ArrayList<>();

    private final Paint mShadowPaint = new Paint();
    private final Paint mBorderPaint = new Paint();
    private final Paint mThumbPaint = new Paint(Paint.FILTER_BITMAP_FLAG);
    private final RectF mRect = new RectF();

    private int mThumbWidth;
    private int mThumbHeight;

    private int mCurrentThumb = -1;
    private float mTouchOffset;
    private boolean mFirstRun = true;

    public RangeSeekBarView(Context context) {
        this(context, null);
    }

    public RangeSeekBarView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    private void init() {
        Resources res = getResources();
        mThumbWidth = res.getDimensionPixelSize(R.dimen.widget_thumb_width);
        mThumbHeight = res.getDimensionPixelSize(R.dimen.widget_thumb_height);
        int thumbColor = res.getColor(R.color.widget_thumb);
        int gripColor = res.getColor(R.color.widget_thumb_grip);

        // The thumbs exist before the first layout, callers read them in onCreate
        mThumbs.add(new Thumb(0, mThumbWidth, mThumbHeight, thumbColor, gripColor));
        mThumbs.add(new Thumb(1, mThumbWidth, mThumbHeight, thumbColor, gripColor));

        mShadowPaint.setColor(res.getColor(R.color.widget_range_shadow));
        mBorderPaint.setColor(res.getColor(R.color.widget_range_border));
        mBorderPaint.setStrokeWidth(res.getDimensionPixelSize(R.dimen.widget_range_border_width));
    }

    public List<Thumb> getThumbs() {
        return mThumbs;
    }

    public void addOnRangeSeekBarListener(OnRangeSeekBarListener listener) {
        mListeners.add(listener);
    }

    /**
     * Moves a thumb to a value in percent and redraws it. Listeners are not called.
     */
    public void setThumbValue(int index, float value) {
        mThumbs.get(index).setVal(clampValue(value));
        if (hasTrack()) {
            Thumb thumb = mThumbs.get(index);
            thumb.place(valueToPixel(thumb.getVal()), thumb.getVal());
        }
        invalidate();
    }

    /**
     * Takes the thumbs where they have been placed as the initial range and reports it to the
     * listeners as the end of a seek, one call per thumb.
     */
    public void initMaxWidth() {
        syncPendingPositions();
        for (Thumb thumb : mThumbs) {
            onSeekStop(thumb.getIndex(), thumb.getVal());
        }
        invalidate();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = getDefaultSize(getSuggestedMinimumWidth(), widthMeasureSpec);
        int height = resolveSize(mThumbHeight, heightMeasureSpec);
        setMeasuredDimension(width, height);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        if (!hasTrack()) return;

        syncPendingPositions();
        for (Thumb thumb : mThumbs) {
            thumb.place(valueToPixel(thumb.getVal()), thumb.getVal());
        }

        if (mFirstRun) {
            mFirstRun = false;
            for (Thumb thumb : mThumbs) {
                for (OnRangeSeekBarListener listener : mListeners) {
                    listener.onCreate(this, thumb.getIndex(), thumb.getVal());
                }
            }
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (!hasTrack()) return;
        syncPendingPositions();

        int height = getHeight();
        float min = getTrackMin();
        float max = getTrackMax();
        float start = valueToPixel(mThumbs.get(0).getVal());
        float end = valueToPixel(mThumbs.get(1).getVal());

        // shade the track outside the selection
        if (start > min) canvas.drawRect(min, 0, start, height, mShadowPaint);
        if (end < max) canvas.drawRect(end, 0, max, height, mShadowPaint);

        // border of the selection
        float half = mBorderPaint.getStrokeWidth() / 2;
        canvas.drawLine(start, half, end, half, mBorderPaint);
        canvas.drawLine(start, height - half, end, height - half, mBorderPaint);

        // start thumb left of its position, end thumb right of it
        mRect.set(start - mThumbWidth, 0, start, height);
        canvas.drawBitmap(mThumbs.get(0).getBitmap(), null, mRect, mThumbPaint);
        mRect.set(end, 0, end + mThumbWidth, height);
        canvas.drawBitmap(mThumbs.get(1).getBitmap(), null, mRect, mThumbPaint);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!isEnabled() || !hasTrack()) return false;
        syncPendingPositions();

        float x = event.getX();
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN: {
                mCurrentThumb = getClosestThumb(x);
                if (mCurrentThumb == -1) return false;

                Thumb thumb = mThumbs.get(mCurrentThumb);
                mTouchOffset = valueToPixel(thumb.getVal()) - x;
                if (getParent() != null) getParent().requestDisallowInterceptTouchEvent(true);
                onSeekStart(mCurrentThumb, thumb.getVal());
                return true;
            }
            case MotionEvent.ACTION_MOVE: {
                if (mCurrentThumb == -1) return false;
                moveThumb(mCurrentThumb, x + mTouchOffset);
                onSeek(mCurrentThumb, mThumbs.get(mCurrentThumb).getVal());
                invalidate();
                return true;
            }
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL: {
                if (mCurrentThumb == -1) return false;
                int index = mCurrentThumb;
                mCurrentThumb = -1;
                onSeekStop(index, mThumbs.get(index).getVal());
                invalidate();
                return true;
            }
            default:
                return false;
        }
    }

    /**
     * Moves a thumb to a pixel position on the track without passing the other thumb.
     */
    private void moveThumb(int index, float pos) {
        float min = getTrackMin();
        float max = getTrackMax();
        if (index == 0) {
            max = valueToPixel(mThumbs.get(1).getVal());
        } else {
            min = valueToPixel(mThumbs.get(0).getVal());
        }
        pos = Math.max(min, Math.min(max, pos));
        mThumbs.get(index).place(pos, pixelToValue(pos));
    }

    /**
     * The thumb whose drawn handle centre is nearest to x, or -1 when both are further than a
     * thumb width away.
     */
    private int getClosestThumb(float x) {
        float startCentre = valueToPixel(mThumbs.get(0).getVal()) - mThumbWidth / 2f;
        float endCentre = valueToPixel(mThumbs.get(1).getVal()) + mThumbWidth / 2f;
        float toStart = Math.abs(x - startCentre);
        float toEnd = Math.abs(x - endCentre);
        int index = toStart <= toEnd ? 0 : 1;
        if (Math.min(toStart, toEnd) > mThumbWidth) return -1;
        return index;
    }

    /**
     * Turns positions given through Thumb.setPos into values, once the width is known.
     */
    private void syncPendingPositions() {
        if (!hasTrack()) return;
        for (Thumb thumb : mThumbs) {
            if (thumb.isPosPending()) {
                float pos = Math.max(getTrackMin(), Math.min(getTrackMax(), thumb.getPos()));
                thumb.place(pos, pixelToValue(pos));
            }
        }
    }

    private void onSeekStart(int index, float value) {
        for (OnRangeSeekBarListener listener : mListeners) {
            listener.onSeekStart(this, index, value);
        }
    }

    private void onSeek(int index, float value) {
        for (OnRangeSeekBarListener listener : mListeners) {
            listener.onSeek(this, index, value);
        }
    }

    private void onSeekStop(int index, float value) {
        for (OnRangeSeekBarListener listener : mListeners) {
            listener.onSeekStop(this, index, value);
        }
    }

    private boolean hasTrack() {
        return getTrackMax() > getTrackMin();
    }

    private float getTrackMin() {
        return mThumbWidth;
    }

    private float getTrackMax() {
        return getWidth() - mThumbWidth;
    }

    private float valueToPixel(float value) {
        return getTrackMin() + (getTrackMax() - getTrackMin()) * value / 100f;
    }

    private float pixelToValue(float pos) {
        return clampValue((pos - getTrackMin()) * 100f / (getTrackMax() - getTrackMin()));
    }

    private static float clampValue(float value) {
        return Math.max(0f, Math.min(100f, value));
    }
}
