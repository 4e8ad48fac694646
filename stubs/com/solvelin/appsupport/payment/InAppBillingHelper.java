package com.solvelin.appsupport.payment;

import android.app.Activity;
import android.widget.Toast;

/**
 * Stand-in for the Google Play in-app billing of the "no ads" purchase, which needs Google Play on
 * the device: it answers unpaid and no purchase ever completes. Only test code sets noAdsPurchased.
 */
public class InAppBillingHelper {

    public static boolean noAdsPurchased = false;

    /** Whether ads may be shown: true while "no ads" is not bought (null would mean unknown). */
    public static Boolean canShowAds(Activity activity) {
        return !noAdsPurchased;
    }

    public static String getNoAdsPrice() {
        return "$1.99";
    }

    /** Tells the user that billing is unavailable; onPurchased never runs. */
    public static void launchNoAdsPurchaseFlow(Activity activity, Runnable onPurchased) {
        Toast.makeText(activity, "In-app billing is not available", Toast.LENGTH_LONG).show();
    }
}
