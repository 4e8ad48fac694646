package com.google.firebase.analytics;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.util.Log;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for Firebase Analytics, which needs Google Play Services and Google's servers. It keeps
 * what it is given. playServicesMissing makes getInstance answer null as on a device without them.
 */
public class FirebaseAnalytics {
	public static boolean playServicesMissing;
	private static FirebaseAnalytics instance;

	public final List<String> eventNames = new ArrayList<>();
	public final List<Bundle> eventParams = new ArrayList<>();
	public final Map<String, String> userProperties = new HashMap<>();
	public String currentScreen;

	public static synchronized FirebaseAnalytics getInstance(Context context) {
		if (playServicesMissing) return null;
		if (instance == null) instance = new FirebaseAnalytics();
		return instance;
	}

	public void logEvent(String name, Bundle params) {
		Log.i("FirebaseAnalytics", name + " " + params);
		eventNames.add(name);
		eventParams.add(params);
	}

	public void setCurrentScreen(Activity activity, String screenName, String screenClassOverride) {
		currentScreen = screenName;
	}

	public void setUserProperty(String name, String value) {
		userProperties.put(name, value);
	}
}
