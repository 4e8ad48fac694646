package com.solvelin.appsupport.helper;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Point;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.v4.content.ContextCompat;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Toast;

import com.solvelin.appsupport.adapter.item.ThemeInfo;
import com.solvelin.appsupport.graphics.Size;
import com.zalvotec.helpers.Str;

import java.io.File;
import java.util.ArrayList;

/** App helpers: settings, theme, screen sizes, UI thread, store links, storage volumes. */
public class AH {
	public static SharedPreferences getSettings(Context ctx) {
		return PreferenceManager.getDefaultSharedPreferences(ctx);
	}

	public static void setSetting(Context ctx, String key, String value) {
		getSettings(ctx).edit().putString(key, value).apply();
	}

	/** Applies the theme saved in "sett_theme" (a style name) to the activity and returns its id. */
	public static int getTheme(Activity activity, SharedPreferences prefs) {
		String name = prefs.getString("sett_theme", ThemeInfo.defaultThemeResourceId);
		int id = name == null ? 0 : activity.getResources().getIdentifier(name, "style", activity.getPackageName());
		if (id == 0 && ThemeInfo.defaultThemeResourceId != null)
			id = activity.getResources().getIdentifier(ThemeInfo.defaultThemeResourceId, "style", activity.getPackageName());
		if (id != 0) activity.setTheme(id);
		return id;
	}

	/** The real size of the default display in pixels. */
	public static Size getDeviceSize(Context ctx) {
		Point p = new Point();
		((WindowManager) ctx.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay().getRealSize(p);
		return new Size(p.x, p.y);
	}

	/** True on a tablet-wide screen (at least 600 dp wide). */
	public static boolean isDeviceWidthBig(Context ctx) {
		return ctx.getResources().getConfiguration().screenWidthDp >= 600;
	}

	public static int px(Context ctx, float dp) {
		return Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, ctx.getResources().getDisplayMetrics()));
	}

	public static void setWH(View view, int wDp, int hDp) {
		Context c = view.getContext();
		ViewGroup.LayoutParams lp = view.getLayoutParams();
		if (lp == null) lp = new ViewGroup.LayoutParams(0, 0);
		lp.width = px(c, wDp);
		lp.height = px(c, hDp);
		view.setLayoutParams(lp);
	}

	public static void runOnUI(Context ctx, Runnable r) {
		new Handler(Looper.getMainLooper()).post(r);
	}

	public static void msg(final Context ctx, final String text) {
		runOnUI(ctx, new Runnable() {
			@Override
			public void run() {
				Toast.makeText(ctx, text, Toast.LENGTH_SHORT).show();
			}
		});
	}

	/** The string resource named key; when there is none and readable, the key made readable ("FONT_FAMILY_NAME" → "Font family name"). */
	public static String getTranslatedString(Context ctx, String key, boolean readable) {
		int id = ctx.getResources().getIdentifier(key, "string", ctx.getPackageName());
		if (id != 0) return ctx.getString(id);
		if (!readable) return key;
		String s = key.replaceAll("([a-z0-9])([A-Z])", "$1 $2").replace('_', ' ').trim().toLowerCase();
		return Str.capitalize(s);
	}

	/** Roots of the external storage volumes (from the app's external files dirs); the first is primary. */
	public static ArrayList<VolumeInfo> getVolumesInfo(Context ctx) {
		ArrayList<VolumeInfo> list = new ArrayList<>();
		File[] dirs = ContextCompat.getExternalFilesDirs(ctx, null);
		for (int i = 0; i < dirs.length; i++) {
			if (dirs[i] == null) continue;
			String path = dirs[i].getAbsolutePath();
			int a = path.indexOf("/Android/data/");
			VolumeInfo v = new VolumeInfo(a > 0 ? path.substring(0, a) : path, true);
			v.primary = i == 0;
			list.add(v);
		}
		return list;
	}

	public static void launchMarketUrl(Activity activity, String pkg, String source) {
		String ref = "&referrer=utm_source%3D" + Uri.encode(source);
		open(activity, "market://details?id=" + pkg + ref, "https://play.google.com/store/apps/details?id=" + pkg + ref);
	}

	public static void launchDeveloperMarketUrl(Activity activity, String devName, String source) {
		open(activity, "market://search?q=pub:" + devName, "https://play.google.com/store/apps/developer?id=" + devName);
	}

	/** Opens the store link, or the web link where no app handles it. */
	private static void open(Activity activity, String market, String web) {
		Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(market));
		if (i.resolveActivity(activity.getPackageManager()) == null) i.setData(Uri.parse(web));
		activity.startActivity(i);
	}
}
