// Stands in for the maker's app catalog service (a promotion feed of its other apps, loaded from
// its servers), which can't be had: the catalog has no entries. openApp still opens an installed app.
package com.zalvotec.appchooser;

import android.app.Activity;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import com.solvelin.appsupport.runnables.Runnable1;

import java.util.ArrayList;
import java.util.List;

public class AppsService {

    public List<App> apps = new ArrayList<App>();

    public AppsService(Activity activity, String category, boolean cacheOnly) {
        AppChooser.activity = activity;
    }

    /** Calls back on the main thread with an empty catalog (first load: true). */
    public void loadApps(int page, boolean refresh, final Runnable1<Boolean> onLoaded) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                onLoaded.run(true);
            }
        });
    }

    /** Opens the installed app with the int extra. */
    public static void openApp(Activity activity, String packageName, String extraName, int extraValue) {
        Intent intent = activity.getPackageManager().getLaunchIntentForPackage(packageName);
        if (intent == null)
            return;
        intent.putExtra(extraName, extraValue);
        activity.startActivity(intent);
    }
}
