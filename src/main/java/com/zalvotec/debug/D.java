/*
 * Debug logging helpers that tag each message with the class and method that called into D. They
 * find that caller by walking a fresh Throwable's stack trace past D's own frames. printCallers
 * uses the same search to log the frames above that caller, and getTrace turns stack elements into
 * one readable line, which getExceptionInfo reuses for a Throwable. isDebugBuild reads the running
 * application's flags by reflection and holds no state between calls.
 */
package com.zalvotec.debug;

import android.app.Application;
import android.content.pm.ApplicationInfo;
import android.util.Log;

/**
 * Debug logging through android.util.Log; each message names the calling class and method.
 */
public class D {
	/**
	 * All messages share this one log tag, so a logcat filter on it shows every D message.
	 */
	public static final String TAG = "D";

	public static void w() { Log.w(TAG, where()); }
	public static void w(String m) { Log.w(TAG, where() + " " + m); }
	public static void i() { Log.i(TAG, where()); }
	public static void i(String m) { Log.i(TAG, where() + " " + m); }
	public static void e(String m) { Log.e(TAG, where() + " " + m); }

	public static void printCallers() { printCallers(5); }

	/** Logs the n callers of the method that calls this. */
	public static void printCallers(int n) {
		// The fresh trace starts inside D, so callerIndex has D's frames to skip before it reaches
		// the caller.
		StackTraceElement[] st = new Throwable().getStackTrace();
		// One past the first non-D frame skips the method that called printCallers, leaving only
		// that method's callers.
		int first = callerIndex(st) + 1;
		// Both bounds are clamped so copyOfRange gets a valid range; for example, n = 5 from index
		// 3 on a 6-frame stack logs frames 3 to 5, and a stack too short gives an empty list.
		Log.w(TAG, where() + " callers: " + getTrace(java.util.Arrays.copyOfRange(st, Math.min(first, st.length), Math.min(first + n, st.length)), 0, null));
	}

	/** "Class.method:line" of each element from start, joined by " < "; pkgPrefix is cut from class names. */
	public static String getTrace(StackTraceElement[] st, int start, String pkgPrefix) {
		StringBuilder sb = new StringBuilder();
		for (int i = start; i < st.length; i++) {
			String cls = st[i].getClassName();
			// The prefix is cut only when the class name actually starts with it; a null prefix
			// leaves every name whole.
			if (pkgPrefix != null && cls.startsWith(pkgPrefix)) cls = cls.substring(pkgPrefix.length());
			if (sb.length() > 0) sb.append(" < ");
			sb.append(cls).append('.').append(st[i].getMethodName()).append(':').append(st[i].getLineNumber());
		}
		return sb.toString();
	}

	public static String getExceptionInfo(Throwable t) {
		// The message is quoted only when it is non-null, so a bare exception shows just its class
		// and trace.
		return t.getClass().getName() + (t.getMessage() != null ? " \"" + t.getMessage() + "\"" : "") + " at " + getTrace(t.getStackTrace(), 0, null);
	}

	/** True when the running application is debuggable (FLAG_DEBUGGABLE). */
	public static boolean isDebugBuild() {
		try {
			// ActivityThread is not in the public SDK, so it is reached by reflection; any
			// failure, including a missing class or method, falls through to false.
			Application app = (Application) Class.forName("android.app.ActivityThread").getMethod("currentApplication").invoke(null);
			return app != null && (app.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
		} catch (Throwable t) {
			return false;
		}
	}

	private static int callerIndex(StackTraceElement[] st) {
		int i = 0;
		while (i < st.length && st[i].getClassName().equals(D.class.getName())) i++;
		return i;
	}

	private static String where() {
		StackTraceElement[] st = new Throwable().getStackTrace();
		int i = callerIndex(st);
		// When every frame belongs to D, there is no caller to name and the prefix is empty.
		if (i >= st.length) return "";
		String cls = st[i].getClassName();
		// With no dot in the name, lastIndexOf gives -1 and the whole name is kept; "a.b.Foo"
		// becomes "Foo".
		return cls.substring(cls.lastIndexOf('.') + 1) + "." + st[i].getMethodName() + "()";
	}
}
