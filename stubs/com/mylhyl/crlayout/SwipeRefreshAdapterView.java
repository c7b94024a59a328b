/*
 * Stand-in for com.mylhyl.crlayout.SwipeRefreshAdapterView of mylhyl's CommonRefreshLayout
 * (com.mylhyl:commonrefreshlayout), written for this project with only the members the app
 * calls. An androidx SwipeRefreshLayout (pull down to refresh) around a list view (a GridView in
 * SwipeRefreshGridView) with a "loading more" footer below it: when the list has been scrolled to
 * its last item, the footer shows and OnListLoadListener.onListLoad() is called once, until the
 * app calls setLoading(false). setLoadCompleted(true) stops further loads until the app calls
 * setLoadCompleted(false).
 */
package com.mylhyl.crlayout;

import android.content.Context;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.widget.AbsListView;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.mylhyl.crlayout.internal.LoadConfig;

public abstract class SwipeRefreshAdapterView<T extends AbsListView> extends SwipeRefreshLayout
        implements AbsListView.OnScrollListener {

    public interface OnListLoadListener {
        void onListLoad();
    }

    private final T scrollView;
    private final LinearLayout contentLayout;
    private final LoadConfig loadConfig = new LoadConfig();

    private int loadLayoutResource;
    private View loadView;
    private boolean loadAnimator;
    private boolean loading;
    private boolean loadCompleted;
    private OnListLoadListener onListLoadListener;

    public SwipeRefreshAdapterView(Context context) {
        this(context, null);
    }

    public SwipeRefreshAdapterView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // The list view takes the list attributes of the layout tag (columns, spacing...); the
        // id stays with this view.
        scrollView = createScrollView(context, attrs);
        scrollView.setId(View.NO_ID);
        scrollView.setOnScrollListener(this);

        contentLayout = new LinearLayout(context);
        contentLayout.setOrientation(LinearLayout.VERTICAL);
        contentLayout.addView(scrollView,
                new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));
        addView(contentLayout, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }

    protected abstract T createScrollView(Context context, AttributeSet attrs);

    /**
     * The refresh gesture may start only when the list itself is at its top.
     */
    @Override
    public boolean canChildScrollUp() {
        return scrollView.canScrollVertically(-1);
    }

    public void setAdapter(ListAdapter adapter) {
        scrollView.setAdapter(adapter);
    }

    /** Layout of the footer: a ViewGroup whose direct children are a ProgressBar and a TextView. */
    public void setLoadLayoutResource(int loadLayoutResource) {
        this.loadLayoutResource = loadLayoutResource;
    }

    /** Whether the footer fades in when it shows. */
    public void setLoadAnimator(boolean loadAnimator) {
        this.loadAnimator = loadAnimator;
    }

    public void setOnListLoadListener(OnListLoadListener onListLoadListener) {
        this.onListLoadListener = onListLoadListener;
    }

    public LoadConfig getLoadConfig() {
        return loadConfig;
    }

    /** true when there is nothing more to load: the footer no longer shows. */
    public void setLoadCompleted(boolean loadCompleted) {
        this.loadCompleted = loadCompleted;
    }

    /** Shows or hides the footer; while it shows, no further load is asked for. */
    public void setLoading(boolean loading) {
        this.loading = loading;
        if (loading) {
            showLoadView();
        } else if (loadView != null) {
            loadView.clearAnimation();
            loadView.setVisibility(View.GONE);
        }
    }

    private void showLoadView() {
        if (loadView == null) {
            if (loadLayoutResource == 0) {
                return;
            }
            loadView = LayoutInflater.from(getContext()).inflate(loadLayoutResource, contentLayout, false);
            contentLayout.addView(loadView);
        }
        applyLoadConfig();
        loadView.setVisibility(View.VISIBLE);
        if (loadAnimator) {
            AlphaAnimation animation = new AlphaAnimation(0f, 1f);
            animation.setDuration(300);
            loadView.startAnimation(animation);
        }
    }

    private void applyLoadConfig() {
        if (loadConfig.getLoadViewHeight() != null) {
            ViewGroup.LayoutParams params = loadView.getLayoutParams();
            params.height = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
                    loadConfig.getLoadViewHeight(), getResources().getDisplayMetrics());
            loadView.setLayoutParams(params);
        }
        if (loadConfig.getLoadViewBackgroundColor() != null) {
            loadView.setBackgroundColor(loadConfig.getLoadViewBackgroundColor());
        }
        if (!(loadView instanceof ViewGroup)) {
            return;
        }
        ViewGroup group = (ViewGroup) loadView;
        for (int i = 0; i < group.getChildCount(); i++) {
            View child = group.getChildAt(i);
            if (child instanceof TextView) {
                TextView textView = (TextView) child;
                if (loadConfig.getLoadText() != null) {
                    textView.setText(loadConfig.getLoadText());
                }
                if (loadConfig.getLoadTextSize() != null) {
                    textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, loadConfig.getLoadTextSize());
                }
                if (loadConfig.getLoadTextColor() != null) {
                    textView.setTextColor(loadConfig.getLoadTextColor());
                }
            } else if (child instanceof ProgressBar) {
                child.setVisibility(View.VISIBLE);
            }
        }
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
        if (scrollState == SCROLL_STATE_IDLE) {
            loadIfAtEnd(view, view.getFirstVisiblePosition(), view.getChildCount(), view.getCount());
        }
    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        loadIfAtEnd(view, firstVisibleItem, visibleItemCount, totalItemCount);
    }

    /**
     * Asks for the next page when the last item is in view after the list has been scrolled down
     * to its end (a list that fits on the screen has not been scrolled and asks for nothing).
     */
    private void loadIfAtEnd(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        if (onListLoadListener == null || loading || loadCompleted || isRefreshing()) {
            return;
        }
        boolean lastItemVisible = totalItemCount > 0 && firstVisibleItem + visibleItemCount >= totalItemCount;
        if (lastItemVisible && !view.canScrollVertically(1) && view.canScrollVertically(-1)) {
            setLoading(true);
            onListLoadListener.onListLoad();
        }
    }
}
