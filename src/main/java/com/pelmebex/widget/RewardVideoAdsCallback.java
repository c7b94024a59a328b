/*
 * Single-method hook that the rewarded video helper calls when an ad grants its reward.
 */
package com.pelmebex.widget;

public interface RewardVideoAdsCallback {
    void rewardUser();
}
