/*
 * Stand-in for the Google Mobile Ads SDK's RewardedVideoAd (stubs/, see README). The app only
 * declares a field of this type; the ad service itself is not rebuilt.
 */
package com.google.android.gms.ads.reward;

/**
 * Empty here, unlike the SDK's interface, which has loadAd and show.
 */
public interface RewardedVideoAd {
}
