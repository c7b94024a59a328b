/*
 * Stand-in for com.mylhyl.crlayout.SwipeRefreshGridView of mylhyl's CommonRefreshLayout
 * (com.mylhyl:commonrefreshlayout), written for this project: SwipeRefreshAdapterView around a
 * GridView, which takes the GridView attributes (numColumns, spacing...) of the layout tag.
 */
package com.mylhyl.crlayout;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.GridView;

public class SwipeRefreshGridView extends SwipeRefreshAdapterView<GridView> {

    public SwipeRefreshGridView(Context context) {
        super(context);
    }

    public SwipeRefreshGridView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected GridView createScrollView(Context context, AttributeSet attrs) {
        return new GridView(context, attrs);
    }
}
