/*
 * Wraps one rewarded video ad. The constructor registers itself as listener and starts a load.
 * Callers check finishedLoading before calling showAds. Lifecycle callbacks log each event under
 * actionKeyPrefix with a distinct suffix, forward the reward to the callback, and reload after a
 * close.
 */
package com.pelmebex.widget;

import android.content.Context;

import com.pelmebex.R;
import com.pelmebex.utils.ApiUtils;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.reward.RewardItem;
import com.google.android.gms.ads.reward.RewardedVideoAd;
import com.google.android.gms.ads.reward.RewardedVideoAdListener;

public class RewardedVideoAdsHelper implements RewardedVideoAdListener {
    private Context mContext;
    private RewardedVideoAd mRewardedVideoAd;
    private RewardVideoAdsCallback callback;
    private String actionKeyPrefix;

    public RewardedVideoAdsHelper(Context context, RewardVideoAdsCallback callback, String actionKeyPrefix){
        mContext = context;
        this.callback = callback;
        this.actionKeyPrefix = actionKeyPrefix;
        mRewardedVideoAd = MobileAds.getRewardedVideoAdInstance(context);
        mRewardedVideoAd.setRewardedVideoAdListener(this);
        // The listener is set before this load starts, so the load result reaches this instance.
        loadRewardedVideoAd();
    }

    private void loadRewardedVideoAd() {
        mRewardedVideoAd.loadAd(mContext.getString(R.string.ads_reward_1),
                new AdRequest.Builder().build());
    }

    public boolean finishedLoading(){
        return mRewardedVideoAd.isLoaded();
    }

    /**
     * show and the access log both run whether or not an ad has loaded.
     */
    public void showAds(){
        mRewardedVideoAd.show();
        ApiUtils.sendAccessLog(actionKeyPrefix + "_0_0_1_0", mContext);
    }

    @Override
    public void onRewardedVideoAdLoaded() {

    }

    @Override
    public void onRewardedVideoAdOpened() {

    }

    @Override
    public void onRewardedVideoStarted() {

    }

    @Override
    public void onRewardedVideoAdClosed() {
        ApiUtils.sendAccessLog(actionKeyPrefix + "_0_0_1_3", mContext);
        // The next load starts here, so a later showAds has a fresh ad. Only the constructor loads
        // otherwise.
        loadRewardedVideoAd();
    }

    @Override
    public void onRewarded(RewardItem rewardItem) {
        ApiUtils.sendAccessLog(actionKeyPrefix + "_0_0_1_1", mContext);
        callback.rewardUser();
    }

    @Override
    public void onRewardedVideoAdLeftApplication() {
        ApiUtils.sendAccessLog(actionKeyPrefix + "_0_0_1_2", mContext);
    }

    @Override
    public void onRewardedVideoAdFailedToLoad(int errorCode) {
        // The error code is sent as an extra log argument. No load is retried here, so
        // finishedLoading stays false.
        ApiUtils.sendAccessLog(actionKeyPrefix + "_0_0_1_4", String.valueOf(errorCode), mContext);

    }

    @Override
    public void onRewardedVideoCompleted() {

    }
}
