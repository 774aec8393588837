/* Stand-in for Google Mobile Ads (play-services-ads): only 19.0.1 is served, which lacks LoadAdError/AdError and the
 * callbacks taking them. Ads are not rebuilt; this plain stand-in only lets the project's code run. */
package com.google.android.gms.ads.rewarded;

/** The reward a shown rewarded ad gives. */
public class RewardItem {
    private final int amount;
    private final String type;

    public RewardItem(int amount, String type) { this.amount = amount; this.type = type; }

    public int getAmount() { return amount; }

    public String getType() { return type; }
}
