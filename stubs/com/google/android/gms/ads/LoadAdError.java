/* Stand-in for Google Mobile Ads (play-services-ads): only 19.0.1 is served, which lacks LoadAdError/AdError and the
 * callbacks taking them. Ads are not rebuilt; this plain stand-in only lets the project's code run. */
package com.google.android.gms.ads;

/** A load error; never raised by the stand-in. */
public class LoadAdError extends AdError { }
