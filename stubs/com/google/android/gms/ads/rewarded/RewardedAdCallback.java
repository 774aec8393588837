/* Stand-in for Google Mobile Ads (play-services-ads): only 19.0.1 is served, which lacks LoadAdError/AdError and the
 * callbacks taking them. Ads are not rebuilt; this plain stand-in only lets the project's code run. */
package com.google.android.gms.ads.rewarded;

import com.google.android.gms.ads.AdError;

/** Rewarded ad display events. */
public abstract class RewardedAdCallback {
    public void onRewardedAdOpened() { }
    public void onRewardedAdClosed() { }
    public abstract void onUserEarnedReward(RewardItem reward);
    public void onRewardedAdFailedToShow(AdError adError) { }
}
