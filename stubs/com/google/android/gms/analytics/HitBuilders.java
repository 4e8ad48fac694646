/*
 * Builds hit parameter maps under the library's keys. Here set is package-private, while the
 * library's HitBuilder.set is public.
 */
package com.google.android.gms.analytics;

import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for the Google Analytics hit builders (Google Play Services): build the parameter map
 * of a hit with the same keys.
 */
public class HitBuilders {
	protected static class HitBuilder<T extends HitBuilder> {
		protected final Map<String, String> map = new HashMap<>();

		@SuppressWarnings("unchecked")
		T set(String key, String value) {
			map.put(key, value);
			return (T) this;
		}

		public T setNonInteraction(boolean nonInteraction) {
			return set("&ni", nonInteraction ? "1" : "0");
		}

		public Map<String, String> build() {
			return new HashMap<>(map);
		}
	}

	public static class AppViewBuilder extends HitBuilder<AppViewBuilder> {
		public AppViewBuilder() { set("&t", "screenview"); }
	}

	public static class EventBuilder extends HitBuilder<EventBuilder> {
		public EventBuilder() { set("&t", "event"); }
		public EventBuilder setCategory(String category) { return set("&ec", category); }
		public EventBuilder setAction(String action) { return set("&ea", action); }
		public EventBuilder setLabel(String label) { return set("&el", label); }
	}

	public static class ExceptionBuilder extends HitBuilder<ExceptionBuilder> {
		public ExceptionBuilder() { set("&t", "exception"); }
		public ExceptionBuilder setDescription(String description) { return set("&exd", description); }
		public ExceptionBuilder setFatal(boolean fatal) { return set("&exf", fatal ? "1" : "0"); }
	}
}
