/*
 * Stand-in for com.google.android.gms.ads.reward.RewardItem of Google Mobile Ads (play-services-ads
 * up to 19.x), written for this project. The app only receives it in onRewarded and reads nothing
 * from it.
 */
package com.google.android.gms.ads.reward;

public interface RewardItem {
}
