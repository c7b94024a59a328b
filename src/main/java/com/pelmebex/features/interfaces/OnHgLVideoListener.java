package com.pelmebex.features.interfaces;

/**
 * A callback called when video is prepared
 */
public interface OnHgLVideoListener {

    /**
     * called when player is prepared
     */
    void onVideoPrepared();

}
