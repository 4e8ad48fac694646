// Stands in for the ad network's full-screen (interstitial and rewarded) ads, which can't be had:
// it never has an ad to show and tells the listener so.
package com.zalvotec.ads;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import com.solvelin.ads.AdType;

public class FullscreenAd {

    /** Status of onInterstitialAdFinished when no ad was there to show (-1 means an ad was shown). */
    public static final int ERROR_NO_FILL = 3;

    public interface FullscreenAdListener {
        void onInterstitialAdOpened();

        void onInterstitialAdFinished(int statusCode);

        void onInterstitialAdLeftApplication(String location, int statusCode);

        void onInterstitialAdRewarded();

        boolean onInterstitialAdBeforeOpened();
    }

    public FullscreenAd(Activity activity) {
    }

    /** The ad request fails for lack of fill: the listener hears it on the main thread. */
    public void showInterstitialAdWithProgress(AdType type, final FullscreenAdListener listener) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                listener.onInterstitialAdFinished(ERROR_NO_FILL);
            }
        });
    }
}
