/*
 * Sends hits through Google Analytics. init takes the shared GoogleAnalytics instance and a
 * tracker configured from R.xml.analytics; if this fails, it clears the instance and returns
 * false, so A drops the adapter. Events go under category "all" with nonInteraction set to the
 * inverse of isInteractive. Screens use a per-thread AppViewBuilder, and exceptions use A's
 * per-thread ExceptionBuilder. Activity start and stop are passed to the library, and
 * setUserProperty does nothing.
 */
package com.zalvotec.analytics;

import android.app.Activity;
import android.content.Context;
import android.support.annotation.NonNull;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.zalvotec.debug.D;

import java.util.Map;

class AGoogleAnalytics implements AAnalytics {
	private GoogleAnalytics analytics;
	private Tracker appTracker;

	public AGoogleAnalytics() {}

	@Override
	public void sendScreen(@NonNull String analyticsViewName) {
		appTracker.setScreenName(analyticsViewName);
		appTracker.send(appViewBuilders.get().build());
	}

	@Override
	public void send(String action, String label, boolean isInteractive) {
        // Only logs a warning; the action is still sent unchanged.
        if (action != null && action.length() > 512) {
            D.w("Analytics action length limit is 512 and may be truncated: " + action);
        }

        Map<String, String> cm = eventBuilders.get()
				.setCategory("all")
				.setAction(action)
				.setLabel(label)
				.setNonInteraction(!isInteractive)
				.build();
		appTracker.send(cm);

	}

	@Override
	public void sendException(@NonNull String description, boolean fatal) {
		Map<String, String> m = A.exceptionBuilders.get().setDescription(description).setFatal(fatal).build();
		appTracker.send(m);
	}

	@Override
	public void sendCustomException(@NonNull String description, boolean fatal) {
		sendException(description, fatal);
	}

	protected static ThreadLocal<HitBuilders.AppViewBuilder> appViewBuilders = new ThreadLocal<HitBuilders.AppViewBuilder>() {
		@Override
		protected HitBuilders.AppViewBuilder initialValue() {
			return new HitBuilders.AppViewBuilder();
		}
	};

	protected static ThreadLocal<HitBuilders.EventBuilder> eventBuilders = new ThreadLocal<HitBuilders.EventBuilder>() {
		@Override
		protected HitBuilders.EventBuilder initialValue() {
			return new HitBuilders.EventBuilder();
		}
	};

	@Override
	public boolean init(@NonNull Context ctx) {
		// A second init on an adapter that is already set up returns true without creating a new
		// tracker.
		if (analytics == null) {
			analytics = GoogleAnalytics.getInstance(ctx);
			try {
				appTracker = analytics.newTracker(R.xml.analytics);	// app tracker
			} catch ( Throwable e ) {
				// A NoClassDefFoundError is logged as missing Play Services, and any other failure
				// prints its stack trace; both return false.
				if ( !(e instanceof NoClassDefFoundError) ) {
					e.printStackTrace();
				} else {
					D.e("Analytics disabled: Play Services not installed on device");
				}
				analytics = null;
				return false;
			}
			// Advertising ID collection is turned on here, and A turns it on again through
			// enableAdvertisingIdCollection(true).
			appTracker.enableAdvertisingIdCollection(true);
		}
		return true;
	}

	@Override
	public void enableAdvertisingIdCollection(boolean v) {
		appTracker.enableAdvertisingIdCollection(v);
	}

	@Override
	public void dispatchLocalHits() {
		// Any Throwable from the flush is printed and not passed to the caller.
		try {
			analytics.dispatchLocalHits();		// send logs now
		} catch (Throwable e) {
			e.printStackTrace();
		}
	}

	@Override
	public void reportActivityStart(@NonNull Activity activity) {
		analytics.reportActivityStart(activity);
	}

	@Override
	public void reportActivityStop(@NonNull Activity activity) {
		analytics.reportActivityStop(activity);
	}

	@Override
	public void setUserProperty(String key, String value) {

	}

}
