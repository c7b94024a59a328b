package com.pelmebex.widget;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;

/**
 * One handle of a {@link RangeSeekBarView}. Index 0 is the start thumb, index 1 the end thumb.
 * The value is the position on the bar as a percentage (0 - 100); the position is in pixels of
 * the bar view. The start thumb is drawn to the left of its position and the end thumb to the
 * right of it, so the selected track lies between the two positions.
 */
public class Thumb {

    private final int mIndex;
    private final Bitmap mBitmap;

    private float mVal;
    private float mPos;
    // True after setPos until the bar has turned the pixel position into a value
    private boolean mPosPending;

    Thumb(int index, int width, int height, int color, int gripColor) {
        mIndex = index;
        mVal = index == 0 ? 0 : 100;

        mBitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(mBitmap);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setColor(color);
        float radius = width / 3f;
        canvas.drawRoundRect(new RectF(0, 0, width, height), radius, radius, paint);
        paint.setColor(gripColor);
        paint.setStrokeWidth(Math.max(1, width / 7f));
        canvas.drawLine(width / 2f, height / 3f, width / 2f, height * 2 / 3f, paint);
    }

    public int getWidthBitmap() {
        return mBitmap.getWidth();
    }

    int getHeightBitmap() {
        return mBitmap.getHeight();
    }

    Bitmap getBitmap() {
        return mBitmap;
    }

    int getIndex() {
        return mIndex;
    }

    /**
     * Places the thumb at a pixel position of the bar. The bar clamps it to its track and turns it
     * into a value once its width is known.
     */
    public void setPos(float pos) {
        mPos = pos;
        mPosPending = true;
    }

    float getPos() {
        return mPos;
    }

    float getVal() {
        return mVal;
    }

    boolean isPosPending() {
        return mPosPending;
    }

    /**
     * Sets the position and the value that belongs to it.
     */
    void place(float pos, float val) {
        mPos = pos;
        mVal = val;
        mPosPending = false;
    }

    /**
     * Sets the value only; the bar computes the position when it knows its width.
     */
    void setVal(float val) {
        mVal = val;
        mPosPending = false;
    }
}
