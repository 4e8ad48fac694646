/*
 * Fans every analytics call out to a list of provider adapters, and holds all of its state in
 * static fields. contextStart must run first: it stores the context and provider names, sets the
 * on flag from the settings switch and the debug-build check, and builds the adapter list through
 * initAnalytics. Until it runs, canNotTrack logs an error and returns true, so the send methods do
 * nothing. Events get a category prefix ("b_", "d_" or "a_") and pass through sendEvent, which
 * handles once-only and sampled sending. Screen calls stop in sendScreen while SEND_SCREEN_EVENTS
 * is false.
 */
package com.zalvotec.analytics;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.preference.PreferenceManager;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.google.android.gms.analytics.HitBuilders;
import com.zalvotec.debug.D;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;
import java.util.SortedMap;
import java.util.TreeMap;

/**
 * Handles Analytics, from GoogleAnalytics, FireBase
 */
public class A {
	public final static boolean DEBUG = false;
	/**
	 * When true, tracking may also be on in debug builds; contextStart reads it.
	 */
	private static boolean ENABLE_ON_DEBUG_BUILD = false;
	static final boolean SEND_SCREEN_EVENTS = false;
	public static int ANR_TIMEOUT_MS = 5000;

	private static boolean isDebugBuild;
	/**
	 * Holds only adapters whose init succeeded; it is null before initAnalytics and again when no
	 * provider came up, so every loop over it checks for null first.
	 */
	private static ArrayList<AAnalytics> analytics;
	/**
	 * Stays null until contextStart runs, and canNotTrack treats null as not tracking;
	 * initAnalytics may later set it false.
	 */
	private static Boolean on;
	/**
	 * Last name that sendScreen passed on; a repeat of the same name is not sent again.
	 */
	private static String lastScreenName;
	@Nullable
	private static String viewPrefix = "";
	@NonNull
	private static SortedMap<String, String> viewSuffixes = Collections.synchronizedSortedMap(new TreeMap<String, String>());
	@NonNull private static Context context;

	/** Which providers to initialize */
	public static ArrayList<String> providers;

	/**
	 * One mutable builder per thread, created on first get, so concurrent exception reports never
	 * share a builder; AGoogleAnalytics.sendException uses it.
	 */
	protected static ThreadLocal<HitBuilders.ExceptionBuilder> exceptionBuilders = new ThreadLocal<HitBuilders.ExceptionBuilder>() {
		@Override
		protected HitBuilders.ExceptionBuilder initialValue() {
			return new HitBuilders.ExceptionBuilder();
		}
	};

	public static Boolean isOn() {
		return on;
	}

	/**
	 * Example: a debug build with ENABLE_ON_DEBUG_BUILD false gives on = false and skips provider
	 * setup entirely; a release build with tracking enabled in settings gives on = true and builds
	 * the adapter list.
	 */
	public static void contextStart(@NonNull Context c, ArrayList<String> providers, boolean enabledFromSettings) {
		A.context = c;
		A.providers = providers;
		isDebugBuild = D.isDebugBuild();
		viewPrefix = isDebugBuild ? ("[TESTER] ")  :  "";
		on = enabledFromSettings && ( ENABLE_ON_DEBUG_BUILD  ||  !isDebugBuild );
		if ( (ENABLE_ON_DEBUG_BUILD  ||  !isDebugBuild) ) {
			// On this path on equals enabledFromSettings, so this branch means tracking was
			// switched off in settings.
			if ( canNotTrack() ) {
				D.e("<<< Analytics is disabled (probably disabled from settings, sett_enableanalytics=" + enabledFromSettings + ") >>>");
			} else
			{
				initAnalytics(c);
				// Reads on after initAnalytics, which sets it false when no provider came up.
				D.w(on ? "<<< Analytics is enabled >>>" : "<<< Analytics is disabled >>>");
			}
		}
		// Runs whether or not tracking is on, so the "state" suffix always starts empty.
		updateScreenSuffix("state", "");
	}

	public static void activityStart(Activity activity) {
		if( canNotTrack() ) return;
		if (analytics != null) {
			for (AAnalytics a : analytics) {
				a.reportActivityStart(activity);
			}
		}
	}

	public static void activityStop(Activity activity) {
		if( canNotTrack() ) return;
		// Marks the stopped state before the providers hear of the stop.
		updateScreenSuffix("state", " (stopped)");
		if (analytics != null) {
			for (AAnalytics a : analytics) {
				a.reportActivityStop(activity);
			}
		}
	}

	public static void activityResume() {
		updateScreenSuffix("state", "");
	}

	public static void activityPause() {
		updateScreenSuffix("state", " (paused)");
	}

	public static void updateScreenPrefix(@Nullable String viewPrefix) {
		A.viewPrefix = viewPrefix;
		sendScreen( lastScreenName );
	}

	public static void sendScreen(@Nullable String analyticsViewName) {
		if ( !SEND_SCREEN_EVENTS ) return;
		if( canNotTrack() ) return;
		// A name equal to the last one is not sent. lastScreenName changes only when adapters
		// exist, so a name dropped while there are none is tried again on the next call.
		if ( !equals(lastScreenName, analyticsViewName) ) {
			if ( analytics != null ) {
				lastScreenName = analyticsViewName;
				for (AAnalytics a : analytics) {
					a.sendScreen(analyticsViewName);
				}
			}
		}
	}

	/**
	 * A null value removes the key. Nothing is sent unless the stored value changes, so two
	 * activityPause calls in a row trigger at most one send.
	 */
	public static void updateScreenSuffix(@NonNull String key, @Nullable String value) {
		if ( !equals(value, viewSuffixes.get(key)) ) {
			if ( value != null ) {
				viewSuffixes.put(key, value);
			} else {
				viewSuffixes.remove(key);
			}
			sendScreen( lastScreenName );
		}
	}

	/**
	 * Logs the size, the calling frames, and then each entry on its own line.
	 */
	protected static void debugMap(Map<String, String> map) {
		D.i("---map.size()=" + map.size());
		D.printCallers(2);
		Iterator<String> it = map.keySet().iterator();
		while (it.hasNext()) {
			String k = it.next();
			D.i(k + "=" + map.get(k));
		}
		D.i("---");
	}

	@Deprecated
	public static SharedPreferences getSettings(Context c) {
		return PreferenceManager.getDefaultSharedPreferences(c);
	}

	/**
	 * A sampleRate of 0 sends the event only once (remembered in the default preferences),
	 * otherwise the event is sent for roughly that fraction of the calls and the action gets the percent appended.
	 */
	@Deprecated
	public static void sendEvent(String action, String label, boolean isInteractive, float sampleRate) {
		if( canNotTrack() ) return;
		if ( analytics != null ) {
			// A rate of 0 means once only: the key "analytics_sent_" + action is written before
			// anything is sent, so a later call with the same action returns here even if that
			// first send failed.
			if ( sampleRate == 0 ) {
				SharedPreferences p = getSettings(context);
				String ka = "analytics_sent_" + action;
				if ( p.contains( ka ) ) return;
				p.edit().putBoolean(ka, true).apply();
			}
			for (AAnalytics a : analytics) {
				// The draw is made separately for each adapter, so with two adapters and a rate of
				// 0.5, one may send and the other not; rates of 0 and of 1 or above always send.
				boolean send = sampleRate == 0  ||  sampleRate >= 1  ||  Math.random() <= sampleRate;
				if ( send ) { // log only x%
					double percent = sampleRate;
					// Turns the rate into a percent with two decimals. Examples: 0.25 gives 25.0
					// and "action_25p"; 0.005 gives 0.5 and "action_0.5p", which the replacement
					// below turns into "action_0_5p"; 0 gives "action_0_0p"; 1 gives 100.0, so the
					// action stays unchanged.
					percent = (Math.round(percent * 10000)) / 100d;
					String ra = percent < 100 ? action + "_"  +  ( percent >= 1 ? Long.toString(Math.round(percent)) : Double.toString(Math.round( percent * 100) / 100d) ) + "p" : action;
					// Every character other than an ASCII letter, digit or underscore becomes an
					// underscore, in the caller's action as well as in the rate suffix.
					a.send(ra.replaceAll("[^a-zA-Z0-9_]", "_"), label, isInteractive);
				}
			}
		}
	}

	/**
	 * Rate 1 always passes sampling, and the event is sent as non-interactive.
	 */
	public static void sendBehaviorEvent(String action, String label) {
		sendBehaviorEvent(action, label, false, 1);
	}

	public static void sendBehaviorEvent(String action, String label, boolean isInteractive, float sampleRate) {
		sendEvent("b_" + action, label, isInteractive, sampleRate);
	}

	public static void sendDebugEvent(String action, String label) {
		sendDebugEvent(action, label, false, 1);
	}

	public static void sendDebugEvent(String action, String label, boolean isInteractive, float sampleRate) {
		sendEvent("d_" + action, label, isInteractive, sampleRate);
	}

	public static void sendAdWarningEvent(String label) {
		sendAdEvent("warning", label, false, 1);
	}

	public static void sendAdEvent(String action, String label, boolean isInteractive, float sampleRate) {
		sendEvent("a_" + action, label, isInteractive, sampleRate);
	}

	/**
	 * Uses the full exception info, and descriptive is passed on as the fatal flag.
	 */
	public static void sendCustomException(@NonNull Context c, Throwable t, boolean descriptive) {
		sendCustomException(c, t, null, true, descriptive);
	}

	/**
	 * logSource selects EM's full form, which adds the cause, extra, device and OS version.
	 */
	public static void sendCustomException(@NonNull Context c, Throwable t, String extras, boolean logSource, boolean descriptive) {
		sendCustomException( EM.getExceptionInfo(c, t, extras, logSource), descriptive );
	}

	@Deprecated
	public static void sendException(@NonNull String description, boolean fatal) {
		if (canNotTrack()) return;
		if (analytics != null)
			for (AAnalytics a : analytics) {
				a.sendException(description, fatal);
			}
		// In debug builds, queued hits are flushed right away.
		if (isDebugBuild)
			A.dispatch();
	}

	public static void sendCustomException(@NonNull String description, boolean fatal) {
		if (canNotTrack()) return;
		if (analytics != null)
			for (AAnalytics a : analytics) {
				a.sendCustomException(description, fatal);
			}
		if (isDebugBuild)
			A.dispatch();
	}

	/**
	 * Does its work once, because a non-null list makes later calls do nothing. An unknown
	 * provider name throws Error; a provider whose init returns false is logged and left out.
	 */
	protected static void initAnalytics(Context c) {
		if (analytics == null) {
			analytics = new ArrayList<>();
			for (String provider : providers) {
				AAnalytics a;
				if (provider.equals("GOOGLE_ANALYTICS")) a = new AGoogleAnalytics();
				else if (provider.equals("FIREBASE_ANALYTICS")) a = new AFirebaseAnalytics();
				else throw new Error("Invalid provider=" + provider);
				if ( !a.init(c) ) {
					D.e("Analytics from provider=" + provider + " disabled (Play Services not installed on device?)");
					continue;
				}
				a.enableAdvertisingIdCollection( true );
				analytics.add(a);
			}
			// With no adapter left, tracking is switched off, so canNotTrack returns true from
			// then on.
			if( analytics.size() == 0 ) {
				D.e("No Analytics provider. Disabled.");
				on = false;
				analytics = null;
			}

		}
	}

	public static void dispatch() {
		if( canNotTrack() ) return;
		if ( analytics != null )
			for (AAnalytics a : analytics) {
				a.dispatchLocalHits();
			}
	}

	/**
	 * A null flag means contextStart never ran; this is logged with its callers and treated as not
	 * tracking.
	 */
	public static boolean canNotTrack() {
		if ( on == null ) {
			D.e("Analytics ERROR: activate() was not called!");
			D.printCallers();
			return true;
		}
		return !on;
	}

	/**
	 * Returns the half-open bucket that holds val. For 37, exp stays 10 and leading digit 3 picks
	 * width 5, giving "[35..40)". For 150, exp becomes 100 and digit 1 gives width 20 and
	 * "[140..160)". For 5, digit 0 gives width 1 and "[5..6)". Zero or negative input gives
	 * "[0..1)".
	 */
	public static String getHumanReadableRange(long val) {
		long vl = 0;
		long ve = 1;
		if (val > 0) {
			long exp = 10;
			while (exp * 10 <= val) {
				exp *= 10;
			}
			// bucket width is 1, 2, 5 or 10 tenths of the power of ten, chosen by the leading digit
			long fact = val / exp;
			long f = fact < 1 ? 1 : fact < 2 ? 2 : fact < 5 ? 5 : 10;
			long step = f * exp / 10;
			vl = ((int) (val / step)) * step;
			ve = step + vl;
		}
		return "[" + vl + ".." + ve + ")";
	}

	/**
	 * Null-safe equality in which two nulls count as equal.
	 */
	private static boolean equals(@Nullable Object a, @Nullable Object b) {
		return (a == b) || ( a != null  &&  a.equals(b) );
	}

	public static void sendErrorDebugEvent(String className, String methodName, Throwable e) {
		sendErrorDebugEvent(className, methodName, e, null);
	}

	public static void sendErrorDebugEvent(String className, String methodName, Throwable e, String extra) {
		// The label is the message, followed by ", " and extra when extra is given; a null message
		// appears as "null".
		sendDebugEvent(className + "." + methodName + "() error", e.getMessage() + ((extra != null) ? (", " + extra) : ""));
	}


	/**
	 * Sets the property to the largest power of 2 not above the value.
	 */
	public static void setUserPropertyFlooredExponentially(String key, double value) {
		// Example: 100 has a base-2 log of about 6.64, which floors to 6, so 64 is stored as "64".
		setUserProperty(key, A.getBase2ExponentialInt(value));
	}

	public static void setUserProperty(String key, Object value) {
		if( canNotTrack() ) return;
		if ( analytics != null ) {
			for (AAnalytics a : analytics) {
				// String.valueOf turns a null value into "null".
				a.setUserProperty(key, String.valueOf(value));
			}
		}
	}

	/**
	 * The int cast truncates toward zero, so a value such as 0.5 gives 0; inputs of 0 or below
	 * also give 0, through a negative-infinity or NaN exponent.
	 */
	static int getBase2ExponentialInt(double i) {
		return (int) getExponentialFloor(i, 2);
	}

	static double getExponentialFloor(double i, double base) {
		return Math.pow(base, Math.floor(getExponent(i, base)));
	}

	static double getExponent(double i, double base) {
		return Math.log(i) / Math.log(base);
	}

	public static String getLocalDate() {
		Date date = GregorianCalendar.getInstance().getTime();
		// Uses the default time zone; underscores and dashes keep the result free of spaces and
		// colons.
		DateFormat format = new SimpleDateFormat("yyyy-MM-dd_HH-mm-ss-SSS", Locale.ENGLISH);
		return format.format(date);
	}

	public static String getDevice() {
		return getDevice(",");
	}

	public static String getDevice(String splitChar) {
		// Example: model "AB_12", product "xy", device "xyz" and maker "maker" with a matching
		// brand give "Ab 12,Xy/~z,Maker". The device adds only its tail after "~" because it
		// starts with the product, and the brand is dropped because it equals the maker.
		String m = n(Build.MODEL);
		String p = n(Build.PRODUCT);
		String d = n(Build.DEVICE);
		String n = n(Build.MANUFACTURER);
		String b = n(Build.BRAND);
		String device = p + (!d.equals(p) &&  !p.startsWith(d) ? ("/" + (d.startsWith(p) ? ("~" + d.substring(p.length())) : d)) : "");
		String maker = n  +  (!b.equals(n) ? ("/" + b) : "");
		return m  +  (!device.equals(m) ? (splitChar+device) : "")  +  splitChar  +  maker;
	}

	public static String getRegion() {
		Locale l = Locale.getDefault();
		// Language and country are joined with no separator, so "en" and "US" give "enUS".
		return l.getLanguage() + l.getCountry();
	}

	public static String getCountry() {
		Locale l = Locale.getDefault();
		return l.getCountry();
	}

	public static String getLanguage() {
		Locale l = Locale.getDefault();
		return l.getLanguage();
	}

	public static String getOs() {
		return "A" + Build.VERSION.SDK_INT;
	}

	public static String n(String name) {
		// A null or empty name gives an empty string.
		return capitalize(name).replace("_", " ");
	}

	public static String capitalize(String line) {
		if (line != null  &&  line.length() != 0) {
			// The whole string is lowercased before the first letter is raised, so "ACME" becomes
			// "Acme".
			line = line.toLowerCase().trim();
			char first = line.charAt(0);
			if ( Character.isUpperCase(first) ) return line;
			return (Character.toUpperCase(first) + line.substring(1));
		} else return "";
	}

	public static String YN(boolean v) {
		return v ? "Y" : "N";
	}

	@SuppressWarnings("BooleanMethodIsAlwaysInverted")
	public static String yn(boolean v) {
		return v ? "y" : "n";
	}
}
