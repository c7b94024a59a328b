/*
 * Stand-in for com.chaychan.library.BottomBarLayout of chaychan's BottomBarLayout library, written
 * for this project with only the members the app calls: a row of BottomBarItems of equal width.
 * The first item is selected; tapping another item selects it and tells the listener.
 */
package com.chaychan.library;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;

import java.util.ArrayList;
import java.util.List;

public class BottomBarLayout extends LinearLayout {

    public interface OnItemSelectedListener {
        void onItemSelected(BottomBarItem bottomBarItem, int previousPosition, int currentPosition);
    }

    private final List<BottomBarItem> items = new ArrayList<>();
    private int currentItem = 0;
    private OnItemSelectedListener onItemSelectedListener;

    public BottomBarLayout(Context context) {
        this(context, null);
    }

    public BottomBarLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(HORIZONTAL);
    }

    public void addItem(BottomBarItem item) {
        final int position = items.size();
        items.add(item);
        addView(item, new LayoutParams(0, LayoutParams.MATCH_PARENT, 1));
        item.setStatus(position == currentItem);
        item.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                select(position);
            }
        });
    }

    private void select(int position) {
        if (position == currentItem) {
            return;
        }
        int previous = currentItem;
        items.get(previous).setStatus(false);
        items.get(position).setStatus(true);
        currentItem = position;
        if (onItemSelectedListener != null) {
            onItemSelectedListener.onItemSelected(items.get(position), previous, position);
        }
    }

    public void setOnItemSelectedListener(OnItemSelectedListener onItemSelectedListener) {
        this.onItemSelectedListener = onItemSelectedListener;
    }
}
