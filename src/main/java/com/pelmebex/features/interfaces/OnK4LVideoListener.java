package com.pelmebex.features.interfaces;

/**
 * A callback called when video is prepared
 */
public interface OnK4LVideoListener {

    /**
     * called when player is prepared
     */
    void onVideoPrepared();

}
