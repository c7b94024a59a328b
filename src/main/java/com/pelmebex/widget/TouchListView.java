package com.pelmebex.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.pelmebex.R;

/**
 * A ListView whose rows can be dragged to a new place. A drag starts when a row is pressed on its
 * view with id {@code grabber}; a copy of the row follows the finger and, on release, the
 * {@link DropListener} is told the row's old and new adapter positions. The listener does the
 * reordering in the adapter.
 */
public class TouchListView extends ListView {

    public interface DropListener {
        void drop(int from, int to);
    }

    private DropListener mDropListener;

    // the copy of the dragged row, null when no drag is going on
    private Bitmap mDragBitmap;
    private int mDragFrom;
    private int mDragY;
    // distance from the row's top to the finger
    private int mDragOffsetY;
    private final Paint mDragPaint = new Paint();

    public TouchListView(Context context) {
        this(context, null);
    }

    public TouchListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mDragPaint.setAlpha(200);
    }

    public void setDropListener(DropListener listener) {
        mDropListener = listener;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        if (ev.getActionMasked() == MotionEvent.ACTION_DOWN && mDropListener != null) {
            int x = (int) ev.getX();
            int y = (int) ev.getY();
            int position = pointToPosition(x, y);
            if (position != INVALID_POSITION) {
                View row = getChildAt(position - getFirstVisiblePosition());
                View grabber = row.findViewById(R.id.grabber);
                if (grabber != null && isOnView(row, grabber, x, y)) {
                    startDrag(row, position, y);
                    return true;
                }
            }
        }
        return super.onInterceptTouchEvent(ev);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        if (mDragBitmap == null) {
            return super.onTouchEvent(ev);
        }

        int y = (int) ev.getY();
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_MOVE:
                mDragY = y;
                scrollNearEdges(y);
                invalidate();
                break;
            case MotionEvent.ACTION_UP: {
                int to = getDropPosition(y);
                int from = mDragFrom;
                stopDrag();
                if (to != INVALID_POSITION && to != from) {
                    mDropListener.drop(from, to);
                }
                break;
            }
            case MotionEvent.ACTION_CANCEL:
                stopDrag();
                break;
            default:
                break;
        }
        return true;
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        super.dispatchDraw(canvas);
        if (mDragBitmap != null) {
            canvas.drawBitmap(mDragBitmap, 0, mDragY - mDragOffsetY, mDragPaint);
        }
    }

    /**
     * True when (x, y), in this list's coordinates, lies on view, a descendant of row.
     */
    private boolean isOnView(View row, View view, int x, int y) {
        Rect rect = new Rect();
        view.getDrawingRect(rect);
        if (view != row) {
            ((ViewGroup) row).offsetDescendantRectToMyCoords(view, rect);
        }
        rect.offset(row.getLeft(), row.getTop());
        return rect.contains(x, y);
    }

    private void startDrag(View row, int position, int y) {
        Bitmap bitmap = Bitmap.createBitmap(row.getWidth(), row.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        canvas.drawColor(getResources().getColor(R.color.widget_drag_row_background));
        row.draw(canvas);

        mDragBitmap = bitmap;
        mDragFrom = position;
        mDragY = y;
        mDragOffsetY = y - row.getTop();
        if (getParent() != null) getParent().requestDisallowInterceptTouchEvent(true);
        invalidate();
    }

    private void stopDrag() {
        if (mDragBitmap != null) {
            mDragBitmap.recycle();
            mDragBitmap = null;
        }
        invalidate();
    }

    /**
     * The adapter position under y. Above the first row it is the first visible position, below
     * the last row the last one.
     */
    private int getDropPosition(int y) {
        if (getChildCount() == 0) return INVALID_POSITION;

        int position = pointToPosition(getWidth() / 2, y);
        if (position != INVALID_POSITION) return position;

        // y may fall on a divider between two rows
        for (int i = 0; i < getChildCount(); i++) {
            if (y < getChildAt(i).getTop()) {
                return getFirstVisiblePosition() + i;
            }
        }
        return Math.min(getFirstVisiblePosition() + getChildCount() - 1, getCount() - 1);
    }

    /**
     * Scrolls the list while the dragged row is held near its top or bottom edge.
     */
    private void scrollNearEdges(int y) {
        int edge = getHeight() / 6;
        int step = getHeight() / 20;
        if (y < edge) {
            smoothScrollBy(-step, 50);
        } else if (y > getHeight() - edge) {
            smoothScrollBy(step, 50);
        }
    }
}
