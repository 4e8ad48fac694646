package com.zalvotec.appchooser;

import android.app.Activity;

import com.solvelin.appsupport.helper.AH;

public class AppChooser {

    /** The activity that shows the app strip now. */
    public static Activity activity;

    /** Opens the app's store page. */
    public static void openMarket(Activity activity, App app) {
        AH.launchMarketUrl(activity, app.packageName, "AppChooser");
    }
}
