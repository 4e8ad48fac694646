package com.zalvotec.ads;

import android.content.SharedPreferences;

public class AdHelper {

    /** Setting: the time (System.currentTimeMillis()) until which a rewarded ad keeps the app ad-free. */
    public static final String SETT_REWARDED_NO_ADS_UNTIL = "rewarded_no_ads_until";

    /** Milliseconds of rewarded ad-free time left, 0 when none. */
    public static long getRemainingRewardedNoAdsTime(SharedPreferences prefs) {
        return Math.max(0, prefs.getLong(SETT_REWARDED_NO_ADS_UNTIL, 0) - System.currentTimeMillis());
    }
}
