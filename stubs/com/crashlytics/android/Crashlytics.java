package com.crashlytics.android;

import android.util.Log;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for Crashlytics (Firebase crash reporting, which needs Google's servers): keeps and logs
 * the non-fatal exceptions it is given.
 */
public class Crashlytics {
	public static final List<Throwable> logged = new ArrayList<>();

	public static void logException(Throwable throwable) {
		Log.w("Crashlytics", "non-fatal: " + throwable);
		logged.add(throwable);
	}
}
