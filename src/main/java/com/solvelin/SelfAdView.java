package com.solvelin;

import android.content.Context;
import android.content.pm.PackageManager;

/**
 * Promotes the maker's own apps; here only its installed-app check is used.
 */
public class SelfAdView {

    public static boolean isAppInstalled(Context context, String packageName) {
        try {
            context.getPackageManager().getPackageInfo(packageName, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }
}
