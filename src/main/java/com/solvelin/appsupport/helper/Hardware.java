/*
 * Reads system memory figures: each call fills a fresh ActivityManager.MemoryInfo and returns its
 * total or currently available bytes, with nothing cached.
 */
package com.solvelin.appsupport.helper;

import android.app.ActivityManager;
import android.content.Context;

public class Hardware {
	public static long getTotalMemoryBytes(Context ctx) {
		return memoryInfo(ctx).totalMem;
	}

	public static long getFreeMemoryBytes(Context ctx) {
		return memoryInfo(ctx).availMem;
	}

	private static ActivityManager.MemoryInfo memoryInfo(Context ctx) {
		ActivityManager.MemoryInfo mi = new ActivityManager.MemoryInfo();
		((ActivityManager) ctx.getSystemService(Context.ACTIVITY_SERVICE)).getMemoryInfo(mi);
		return mi;
	}
}
