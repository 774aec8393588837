/* Stand-in for Google Mobile Ads (play-services-ads): only 19.0.1 is served, which lacks LoadAdError/AdError and the
 * callbacks taking them. Ads are not rebuilt; this plain stand-in only lets the project's code run. */
package com.google.android.gms.ads.rewarded;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.ads.AdRequest;

/**
 * A rewarded ad that always loads (later, on the main thread) and, when shown, calls onRewardedAdOpened,
 * onUserEarnedReward with {@link #AMOUNT} of type {@link #TYPE}, then onRewardedAdClosed.
 */
public class RewardedAd {
    public static final int AMOUNT = 10;
    public static final String TYPE = "points";
    private boolean loaded;

    public RewardedAd(Context context, String adUnitId) { }

    public void loadAd(AdRequest request, RewardedAdLoadCallback callback) {
        new Handler(Looper.getMainLooper()).post(() -> {
            loaded = true;
            callback.onRewardedAdLoaded();
        });
    }

    public boolean isLoaded() { return loaded; }

    public void show(Activity activity, RewardedAdCallback callback) {
        loaded = false;
        callback.onRewardedAdOpened();
        callback.onUserEarnedReward(new RewardItem(AMOUNT, TYPE));
        callback.onRewardedAdClosed();
    }
}
