/*
 * Defines the contract each analytics provider adapter implements for A. A adds an adapter to its
 * list only when init returns true, and then calls the other methods on that adapter alone.
 */
package com.zalvotec.analytics;

import android.app.Activity;
import android.content.Context;
import android.support.annotation.NonNull;

public interface AAnalytics {
	boolean init(@NonNull Context ctx);
	void enableAdvertisingIdCollection(boolean v);
	void reportActivityStart(@NonNull Activity activity);
	void reportActivityStop(@NonNull Activity activity);
	void setUserProperty(String key, String value);
	void sendScreen(@NonNull String analyticsViewName);
	void send(String action, String label, boolean isInteractive);
	void sendException(@NonNull String description, boolean fatal);
	void sendCustomException(@NonNull String description, boolean fatal);
	void dispatchLocalHits();
}
