/*
 * Uses the package manager to find which activity or service declared by the app extends the
 * library's settings activity or wallpaper service, so the app's own subclass can be opened or
 * previewed. The preview is started for a result under REQUEST_CODE_SET_WALLPAPER, which the
 * caller's onActivityResult receives.
 */
package com.solvelin.wallpaper.helpers;

import android.app.Activity;
import android.app.WallpaperManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ComponentInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import com.solvelin.wallpaper.LiveSettingsActivity;
import com.solvelin.wallpaper.LiveWallpaperService;

public class WallpaperHelper {

    public static final int REQUEST_CODE_SET_WALLPAPER = 1001;

    /** The app's own LiveSettingsActivity subclass, as its manifest declares it. */
    public static Intent getWallpaperSettingsActivityIntent(Context context) {
        return new Intent(context, findComponent(context, LiveSettingsActivity.class, PackageManager.GET_ACTIVITIES));
    }

    /** Opens the system's live wallpaper preview for the app's own LiveWallpaperService. */
    public static void showWallpaperPreview(Activity activity) {
        Intent intent = new Intent(WallpaperManager.ACTION_CHANGE_LIVE_WALLPAPER);
        intent.putExtra(WallpaperManager.EXTRA_LIVE_WALLPAPER_COMPONENT,
                new ComponentName(activity, findComponent(activity, LiveWallpaperService.class, PackageManager.GET_SERVICES)));
        activity.startActivityForResult(intent, REQUEST_CODE_SET_WALLPAPER);
    }

    private static Class<?> findComponent(Context context, Class<?> base, int flags) {
        try {
            PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(), flags);
            // Only GET_SERVICES reads services; any other flag reads activities. Each listed class
            // is loaded, and the first one assignable to base wins, in the order the package
            // manager lists them. A lookup or load failure becomes an Error, and so does finding
            // no match.
            ComponentInfo[] components = flags == PackageManager.GET_SERVICES ? info.services : info.activities;
            for (ComponentInfo c : components) {
                Class<?> cls = Class.forName(c.name);
                if (base.isAssignableFrom(cls))
                    return cls;
            }
        } catch (PackageManager.NameNotFoundException | ClassNotFoundException e) {
            throw new Error(e);
        }
        throw new Error("No " + base.getSimpleName() + " in the manifest");
    }
}
