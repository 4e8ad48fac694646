/*
 * Sends events to Firebase Analytics and exceptions to Crashlytics. init fetches the analytics
 * instance, and a null instance makes A leave the adapter out. The activity start and stop calls
 * track the current activity, which sendScreen needs; screen calls made while no activity is set
 * are dropped. Only sendCustomException reports exceptions; sendException, dispatchLocalHits and
 * enableAdvertisingIdCollection do nothing.
 */
package com.zalvotec.analytics;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.util.Log;

import com.crashlytics.android.Crashlytics;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.zalvotec.debug.D;

class AFirebaseAnalytics implements AAnalytics {

	private com.google.firebase.analytics.FirebaseAnalytics mFirebaseAnalytics;
	private Activity currentActivity;

	public AFirebaseAnalytics() {
		D.w();
	}

	@Override
	public void sendScreen(@NonNull String analyticsViewName) {
		if ( currentActivity != null )
			mFirebaseAnalytics.setCurrentScreen(currentActivity, analyticsViewName, null/* class override */);
	}

	@Override
	@SuppressLint("InvalidAnalyticsName")
	public void send(String action, String label, boolean isInteractive) {
		// An interactive event is logged under its action, cut to 40 characters, with the label
		// cut to 100. Any other event goes under "general" with "action_label" cut to 100, so
		// "b_open" with label "menu" becomes name "b_open_menu".
		if (isInteractive) {
			Bundle bundle = new Bundle();
			bundle.putString("name", cut(label, 100));
			mFirebaseAnalytics.logEvent(cut(action, 40), bundle);
		} else {
			Bundle bundle = new Bundle();
			bundle.putString("name", cut( action + "_" + label , 100));
			mFirebaseAnalytics.logEvent("general", bundle);
		}
	}

	@Override
	public void sendException(@NonNull String description, boolean fatal) {
		// not supported, but added in custom exception
	}

	@Override
	public void sendCustomException(@NonNull String description, boolean fatal) {
		// The exception is created here, so its stack trace points to this method; fatal is
		// ignored.
		Crashlytics.logException(new Exception(description));
	}

	/**
	 * Keeps the first max characters; strings at or under max are returned as they are.
	 */
	private String cut(String s, int max) {
		return s.length() > max ? s.substring(0, max) : s;
	}

	@Override
	public boolean init(@NonNull Context ctx) {
		mFirebaseAnalytics = FirebaseAnalytics.getInstance(ctx);
		Log.e(D.TAG, "mFirebaseAnalytics=" + mFirebaseAnalytics);
		return mFirebaseAnalytics != null;
	}

	@Override
	public void reportActivityStart(@NonNull Activity activity) {
		currentActivity = activity;
	}

	@Override
	public void reportActivityStop(@NonNull Activity activity) {
		// Clears the activity only when it is the one that stopped: the next activity may have started first.
		if (currentActivity == activity)
			currentActivity = null;
	}

	@Override
	public void setUserProperty(String key, String value) {
		mFirebaseAnalytics.setUserProperty(key, value);
	}

	@Override
	public void dispatchLocalHits() {

	}

	@Override
	public void enableAdvertisingIdCollection(boolean v) {

	}

}
