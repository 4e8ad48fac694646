package com.zalvotec.appchooser;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.service.wallpaper.WallpaperService;

import java.util.List;

/**
 * Apps to show when the catalog gives none.
 */
public class DefaultApps {

    /**
     * Adds the live wallpapers installed on the device that can be opened (this app's among them),
     * one per package.
     */
    public static void addDefaultLiveWallpapers(List<App> apps) {
        PackageManager pm = AppChooser.activity != null ? AppChooser.activity.getPackageManager() : null;
        if (pm == null)
            return;
        for (ResolveInfo ri : pm.queryIntentServices(new Intent(WallpaperService.SERVICE_INTERFACE), PackageManager.GET_META_DATA)) {
            String pkg = ri.serviceInfo.packageName;
            if (pm.getLaunchIntentForPackage(pkg) == null)
                continue; // its tile could not open it
            boolean listed = false;
            for (App app : apps)
                listed |= app.packageName.equals(pkg);
            if (!listed)
                apps.add(new App(pkg, String.valueOf(ri.loadLabel(pm)), toBitmap(ri.loadIcon(pm))));
        }
    }

    static Bitmap toBitmap(Drawable d) {
        int w = Math.max(1, d.getIntrinsicWidth()), h = Math.max(1, d.getIntrinsicHeight());
        Bitmap b = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        d.setBounds(0, 0, w, h);
        d.draw(new Canvas(b));
        return b;
    }
}
