package com.google.android.gms.analytics;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for Google Analytics (Google Play Services), which needs Play Services on the device and
 * Google's servers. It keeps what it is given. playServicesMissing makes newTracker fail as on a
 * device without Play Services.
 */
public class GoogleAnalytics {
	public static boolean playServicesMissing;
	private static GoogleAnalytics instance;
	private Context context;

	public final List<Tracker> trackers = new ArrayList<>();
	public final List<Activity> started = new ArrayList<>();
	public final List<Activity> stopped = new ArrayList<>();
	public int dispatches;

	public static synchronized GoogleAnalytics getInstance(Context context) {
		if (instance == null) instance = new GoogleAnalytics();
		instance.context = context.getApplicationContext();
		return instance;
	}

	/** A tracker configured by the xml resource (its ga_trackingId). */
	public Tracker newTracker(int configResId) {
		if (playServicesMissing) throw new NoClassDefFoundError("com.google.android.gms.analytics.internal");
		Tracker t = new Tracker(Tracker.readTrackingId(context, configResId));
		trackers.add(t);
		return t;
	}

	public void reportActivityStart(Activity activity) {
		started.add(activity);
	}

	public void reportActivityStop(Activity activity) {
		stopped.add(activity);
	}

	public void dispatchLocalHits() {
		dispatches++;
		Log.i("GoogleAnalytics", "dispatch of " + trackers.size() + " trackers");
	}
}
