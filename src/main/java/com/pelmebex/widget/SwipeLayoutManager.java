package com.pelmebex.widget;

/**
 * Keeps the one swipe row that is open, so that opening another row or scrolling the list can
 * close it.
 */
public class SwipeLayoutManager {

    private static final SwipeLayoutManager INSTANCE = new SwipeLayoutManager();

    private SwipeLayout currentLayout;

    private SwipeLayoutManager() {
    }

    public static SwipeLayoutManager getInstance() {
        return INSTANCE;
    }

    /**
     * Registers the row that has just been opened and closes the one open before it.
     */
    void setCurrentLayout(SwipeLayout layout) {
        if (currentLayout != null && currentLayout != layout) {
            currentLayout.close();
        }
        currentLayout = layout;
    }

    SwipeLayout getCurrentLayout() {
        return currentLayout;
    }

    /**
     * Closes the open row, if there is one.
     */
    public void closeCurrentLayout() {
        if (currentLayout != null) {
            currentLayout.close();
        }
    }

    /**
     * Forgets the open row.
     */
    public void clearCurrentLayout() {
        currentLayout = null;
    }
}
