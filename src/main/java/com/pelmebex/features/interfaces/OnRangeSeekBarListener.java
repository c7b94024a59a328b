package com.pelmebex.features.interfaces;

import com.pelmebex.widget.RangeSeekBarView;

/**
 * Listener for range seek bar events
 */
public interface OnRangeSeekBarListener {

    /**
     * called while a thumb is being moved
     *
     * @param seekBar
     * @param currentValue
     * @param thumbIndex
     */
    void onSeek(RangeSeekBarView seekBar, int currentValue, float thumbIndex);

    /**
     * called when a thumb starts moving
     *
     * @param seekBar
     * @param currentValue
     * @param thumbIndex
     */
    void onSeekStart(RangeSeekBarView seekBar, int currentValue, float thumbIndex);

    /**
     * called when a thumb stops moving
     *
     * @param seekBar
     * @param currentValue
     * @param thumbIndex
     */
    void onSeekStop(RangeSeekBarView seekBar, int currentValue, float thumbIndex);

    /**
     * called when the seek bar is created
     *
     * @param seekBar
     * @param currentValue
     * @param thumbIndex
     */
    void onCreate(RangeSeekBarView seekBar, int currentValue, float thumbIndex);
}
