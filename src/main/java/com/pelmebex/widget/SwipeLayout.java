package com.pelmebex.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.FrameLayout;

/**
 * A list row that can be swiped left to show a delete view. It holds two children: the first is
 * the row's content, laid out across the whole width; the second (e.g. swipe_delete_textView) is
 * laid out right of it and comes into view when the row is swiped. Only one row is open at a
 * time: an opened row registers with {@link SwipeLayoutManager}, which closes the one before.
 */
public class SwipeLayout extends FrameLayout {

    private View mContentView;
    private View mDeleteView;

    private final int mTouchSlop;
    private float mDownX;
    private float mDownY;
    private int mDownScrollX;
    private boolean mDragging;
    private boolean mOpen;
    // a tap on the content of an open row closes it instead of clicking it
    private boolean mCloseOnUp;

    public SwipeLayout(Context context) {
        this(context, null);
    }

    public SwipeLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        mTouchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        mContentView = getChildAt(0);
        mDeleteView = getChildAt(1);
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        if (mContentView == null || mDeleteView == null) return;

        int contentWidth = mContentView.getMeasuredWidth();
        mContentView.layout(0, 0, contentWidth, mContentView.getMeasuredHeight());
        mDeleteView.layout(contentWidth, 0, contentWidth + mDeleteView.getMeasuredWidth(),
                mDeleteView.getMeasuredHeight());
        if (mOpen) scrollTo(getDeleteWidth(), 0);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN: {
                startTouch(ev);
                SwipeLayoutManager manager = SwipeLayoutManager.getInstance();
                if (manager.getCurrentLayout() != null && manager.getCurrentLayout() != this) {
                    manager.closeCurrentLayout();
                }
                if (mOpen && ev.getX() + getScrollX() < mContentView.getRight()) {
                    mCloseOnUp = true;
                    return true;
                }
                return false;
            }
            case MotionEvent.ACTION_MOVE:
                return checkDragStart(ev);
            default:
                return mDragging;
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                if (!mCloseOnUp) startTouch(ev);
                return true;
            case MotionEvent.ACTION_MOVE:
                if (checkDragStart(ev)) {
                    mCloseOnUp = false;
                    int scrollX = mDownScrollX - (int) (ev.getX() - mDownX);
                    scrollTo(Math.max(0, Math.min(getDeleteWidth(), scrollX)), 0);
                }
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (mDragging) {
                    if (getScrollX() > getDeleteWidth() / 2) {
                        open();
                    } else {
                        close();
                    }
                } else if (mCloseOnUp) {
                    close();
                }
                mDragging = false;
                mCloseOnUp = false;
                return true;
            default:
                return true;
        }
    }

    private void startTouch(MotionEvent ev) {
        mDownX = ev.getX();
        mDownY = ev.getY();
        mDownScrollX = getScrollX();
        mDragging = false;
        mCloseOnUp = false;
    }

    /**
     * A drag starts once the finger has moved further sideways than the touch slop and more
     * sideways than up or down. From then on the list may not take the gesture for scrolling.
     */
    private boolean checkDragStart(MotionEvent ev) {
        if (!mDragging) {
            float dx = Math.abs(ev.getX() - mDownX);
            float dy = Math.abs(ev.getY() - mDownY);
            if (dx > mTouchSlop && dx > dy) {
                mDragging = true;
                if (getParent() != null) getParent().requestDisallowInterceptTouchEvent(true);
            }
        }
        return mDragging;
    }

    private int getDeleteWidth() {
        return mDeleteView == null ? 0 : mDeleteView.getWidth();
    }

    /**
     * Shows the delete view and makes this the open row.
     */
    void open() {
        scrollTo(getDeleteWidth(), 0);
        mOpen = true;
        SwipeLayoutManager.getInstance().setCurrentLayout(this);
    }

    /**
     * Hides the delete view.
     */
    void close() {
        scrollTo(0, 0);
        mOpen = false;
        SwipeLayoutManager manager = SwipeLayoutManager.getInstance();
        if (manager.getCurrentLayout() == this) {
            manager.clearCurrentLayout();
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        // the manager must not keep a row of a closed screen
        if (SwipeLayoutManager.getInstance().getCurrentLayout() == this) {
            SwipeLayoutManager.getInstance().clearCurrentLayout();
        }
        super.onDetachedFromWindow();
    }
}
