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
     * @param index
     * @param value
     */
    void onSeek(RangeSeekBarView seekBar, int index, float value);

    /**
     * called when a thumb starts moving
     *
     * @param seekBar
     * @param index
     * @param value
     */
    void onSeekStart(RangeSeekBarView seekBar, int index, float value);

    /**
     * called when a thumb stops moving
     *
     * @param seekBar
     * @param index
     * @param value
     */
    void onSeekStop(RangeSeekBarView seekBar, int index, float value);

    /**
     * called when the seek bar is created
     *
     * @param seekBar
     * @param index
     * @param value
     */
    void onCreate(RangeSeekBarView seekBar, int index, float value);
}
