/*
 * Kinds of fullscreen ad; showInterstitial asks FullscreenAd for Interstitial.
 */
package com.solvelin.ads;

public enum AdType {
    Interstitial, Rewarded
}
