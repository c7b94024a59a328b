/*
 * Stand-in for com.chaychan.library.BottomBarItem of chaychan's BottomBarLayout library, written
 * for this project with only the members the app calls: one tab of the bottom bar, an icon over a
 * title, showing the normal or the selected icon and title colour.
 */
package com.chaychan.library;

import android.content.Context;
import android.util.TypedValue;
import android.view.Gravity;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

public class BottomBarItem extends LinearLayout {

    private final ImageView iconImageView;
    private final TextView titleTextView;

    private int normalIconResId;
    private int selectedIconResId;
    private int titleNormalColor;
    private int titleSelectedColor;

    private BottomBarItem(Context context) {
        super(context);
        setOrientation(VERTICAL);
        setGravity(Gravity.CENTER);
        setClickable(true);

        int iconSize = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 24,
                getResources().getDisplayMetrics());
        iconImageView = new ImageView(context);
        iconImageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
        addView(iconImageView, new LayoutParams(iconSize, iconSize));

        titleTextView = new TextView(context);
        titleTextView.setGravity(Gravity.CENTER);
        titleTextView.setSingleLine(true);
        addView(titleTextView, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
    }

    /**
     * Shows the selected icon and title colour, or the normal ones.
     */
    public void setStatus(boolean isSelected) {
        setSelected(isSelected);
        iconImageView.setImageResource(isSelected ? selectedIconResId : normalIconResId);
        titleTextView.setTextColor(isSelected ? titleSelectedColor : titleNormalColor);
    }

    public static class Builder {

        private final Context context;
        private int titleTextSize = 12;
        private int titleNormalColor = android.R.color.darker_gray;
        private int titleSelectedColor = android.R.color.holo_blue_dark;

        public Builder(Context context) {
            this.context = context;
        }

        /** Title size in sp. */
        public Builder titleTextSize(int titleTextSize) {
            this.titleTextSize = titleTextSize;
            return this;
        }

        /** Colour resource of the title when the item is not selected. */
        public Builder titleNormalColor(int titleNormalColor) {
            this.titleNormalColor = titleNormalColor;
            return this;
        }

        /** Colour resource of the title when the item is selected. */
        public Builder titleSelectedColor(int titleSelectedColor) {
            this.titleSelectedColor = titleSelectedColor;
            return this;
        }

        /**
         * Builds an item showing normalIcon and title, not selected.
         */
        public BottomBarItem create(int normalIcon, int selectedIcon, String title) {
            BottomBarItem item = new BottomBarItem(context);
            item.normalIconResId = normalIcon;
            item.selectedIconResId = selectedIcon;
            item.titleNormalColor = ContextCompat.getColor(context, titleNormalColor);
            item.titleSelectedColor = ContextCompat.getColor(context, titleSelectedColor);
            item.titleTextView.setTextSize(TypedValue.COMPLEX_UNIT_SP, titleTextSize);
            item.titleTextView.setText(title);
            item.setStatus(false);
            return item;
        }
    }
}
