/*
 * Stand-in for com.google.android.gms.ads.reward.RewardedVideoAd of Google Mobile Ads
 * (play-services-ads up to 19.x), written for this project with only the members the app calls.
 * No ad network is reached: a load always fails with no fill (reported to the listener on the
 * main thread, as the SDK does), so isLoaded() stays false and show() has nothing to show.
 */
package com.google.android.gms.ads.reward;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.google.android.gms.ads.AdRequest;

public class RewardedVideoAd {

    private static final String TAG = "RewardedVideoAd";

    private RewardedVideoAdListener listener;

    public void setRewardedVideoAdListener(RewardedVideoAdListener listener) {
        this.listener = listener;
    }

    public void loadAd(String adUnitId, AdRequest adRequest) {
        Log.i(TAG, "loadAd " + adUnitId + ": no fill");
        final RewardedVideoAdListener target = listener;
        if (target != null) {
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    target.onRewardedVideoAdFailedToLoad(AdRequest.ERROR_CODE_NO_FILL);
                }
            });
        }
    }

    public boolean isLoaded() {
        return false;
    }

    /**
     * Shows the loaded ad; as no ad is ever loaded, nothing happens.
     */
    public void show() {
        Log.i(TAG, "show: no ad loaded");
    }
}
