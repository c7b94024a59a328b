package com.pelmebex.features.interfaces;

/**
 * A video progress listener
 */
public interface OnProgressVideoListener {

    /**
     * called when the video progress changes
     *
     * @param time          current time
     * @param max
     * @param playProgress
     */
    void updateProgress(int time, int max, float playProgress);

}
