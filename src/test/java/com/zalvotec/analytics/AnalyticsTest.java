/*
 * Tests the analytics front end A and the error handler EM. A.contextStart builds a static list of
 * providers from their names and sets the static on flag. The send methods then shape names and
 * labels and pass events, exceptions, screens and user properties to Google Analytics and
 * Firebase, whose classes here record what they receive in public lists. Tests read A's private
 * statics by reflection and check the last tracker hit or Firebase event. restore rebuilds both
 * providers after every test, so the next test starts with them.
 */
package com.zalvotec.analytics;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

import com.crashlytics.android.Crashlytics;
import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.Tracker;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.solvelin.appsupport.helper.AH;
import com.solvelin.wallpaper.LivePreferanceActivity;
import com.solvelin.wallpaper.canvas.deviceinfo.DeviceInfoCanvasLiveWallpaperService;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowBuild;

import java.io.IOException;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import static org.junit.Assert.*;

@RunWith(RobolectricTestRunner.class)
public class AnalyticsTest {
	final Application app = RuntimeEnvironment.getApplication();

	@After
	public void restore() throws Exception {
		// Clearing the failure switches first lets restart build both providers again.
		GoogleAnalytics.playServicesMissing = false;
		FirebaseAnalytics.playServicesMissing = false;
		restart("GOOGLE_ANALYTICS", "FIREBASE_ANALYTICS");
	}

	void restart(String... providers) throws Exception {
		Field f = A.class.getDeclaredField("analytics");
		f.setAccessible(true);
		f.set(null, null);
		A.contextStart(app, new ArrayList<>(Arrays.asList(providers)), true);
	}

	Object suffix(String key) throws Exception {
		Field f = A.class.getDeclaredField("viewSuffixes");
		f.setAccessible(true);
		return ((Map<?, ?>) f.get(null)).get(key);
	}

	@SuppressWarnings("unchecked")
	List<AAnalytics> providers() throws Exception {
		Field f = A.class.getDeclaredField("analytics");
		f.setAccessible(true);
		return (List<AAnalytics>) f.get(null);
	}

	GoogleAnalytics ga() { return GoogleAnalytics.getInstance(app); }
	Tracker tracker() { return ga().trackers.get(ga().trackers.size() - 1); }
	Map<String, String> lastHit() { return tracker().hits.get(tracker().hits.size() - 1); }
	FirebaseAnalytics fb() { return FirebaseAnalytics.getInstance(app); }
	Bundle lastFbParams() { return fb().eventParams.get(fb().eventParams.size() - 1); }

	List<String> actions(String prefix) {
		List<String> r = new ArrayList<>();
		for (Map<String, String> h : tracker().hits)
			if (h.get("&ea") != null && h.get("&ea").startsWith(prefix)) r.add(h.get("&ea"));
		return r;
	}

	@Test
	public void appStartsAnalyticsAndActivitiesReportTheirLifecycle() throws Exception {
		// The application's own start has already turned analytics on.
		assertTrue(A.isOn());
		ActivityController<LivePreferanceActivity> c = Robolectric.buildActivity(LivePreferanceActivity.class).setup();
		Activity a = c.get();
		assertSame(a, ga().started.get(ga().started.size() - 1));
		assertEquals("", suffix("state"));
		Robolectric.buildActivity(LivePreferanceActivity.class).setup(); // the next screen starts before this one stops
		c.pause();
		// The view suffix follows the first activity's pause and stop, even though another
		// activity started after it.
		assertEquals(" (paused)", suffix("state"));
		c.stop();
		assertEquals(" (stopped)", suffix("state"));
		assertTrue(ga().stopped.contains(a));
		for (AAnalytics provider : providers())
			provider.sendScreen("next");
		assertEquals("next", fb().currentScreen);

		AH.getSettings(app).edit().putBoolean("sett_enableanalytics", false).commit();
		// Rerunning the application start with the setting off turns analytics off but keeps the
		// configured provider names.
		app.onCreate();
		assertFalse(A.isOn());
		assertEquals(Arrays.asList("GOOGLE_ANALYTICS", "FIREBASE_ANALYTICS"), A.providers);
	}

	@Test
	public void eventsReachProvidersWithNamingSamplingAndOncePerInstall() {
		A.sendBehaviorEvent("open.file", "lbl");
		// The category prefix b_ is added and the dot becomes an underscore. Google Analytics gets
		// the label separately and marks the hit non-interactive.
		assertEquals("b_open_file", lastHit().get("&ea"));
		assertEquals("lbl", lastHit().get("&el"));
		assertEquals("1", lastHit().get("&ni"));
		assertEquals("general", fb().eventNames.get(fb().eventNames.size() - 1));
		// Firebase gets a "general" event whose name joins the action and the label.
		assertEquals("b_open_file_lbl", lastFbParams().getString("name"));
		A.sendAdEvent("shown", "x", true, 1);
		// Ad events get their own Firebase event name, a_ plus the action, with the label as the
		// name. This one is sent as interactive (&ni 0).
		assertEquals("a_shown", fb().eventNames.get(fb().eventNames.size() - 1));
		assertEquals("x", lastFbParams().getString("name"));
		assertEquals("0", lastHit().get("&ni"));

		for (int i = 0; i < 200; i++) A.sendDebugEvent("s-x", "l", false, 0.5f);
		List<String> sampled = actions("d_s");
		// At rate 0.5, some but not all of 200 events go out. The rate is appended as _50p, and
		// the hyphen becomes an underscore.
		assertTrue(sampled.size() > 0 && sampled.size() < 200);
		for (String s : sampled) assertEquals("d_s_x_50p", s);

		A.sendDebugEvent("once", "l", false, 0);
		A.sendDebugEvent("once", "l", false, 0);
		// The second identical call is dropped, and the setting checked below keeps the sent mark.
		assertEquals(1, actions("d_once").size());
		assertTrue(AH.getSettings(app).contains("analytics_sent_d_once"));
	}

	@Test
	public void exceptionsAndUserPropertiesReachProviders() {
		A.sendException("desc", true);
		assertEquals("exception", lastHit().get("&t"));
		assertEquals("desc", lastHit().get("&exd"));
		assertEquals("1", lastHit().get("&exf"));
		A.sendCustomException(app, new IllegalStateException("bad"), false);
		assertTrue(lastHit().get("&exd").startsWith("java.lang.IllegalStateException \"bad\" at "));
		assertEquals(lastHit().get("&exd"), Crashlytics.logged.get(Crashlytics.logged.size() - 1).getMessage());
		A.setUserPropertyFlooredExponentially("files", 100);
		// 100 is floored to the power of two below it, 64, and stored as text.
		assertEquals("64", fb().userProperties.get("files"));
	}

	@Test
	public void failedProvidersAreSkippedAndUnknownOnesAreAnError() throws Exception {
		GoogleAnalytics.playServicesMissing = true;
		int trackers = ga().trackers.size();
		restart("GOOGLE_ANALYTICS", "FIREBASE_ANALYTICS");
		assertTrue(A.isOn());
		// When the tracker cannot be created, no tracker is added and analytics stays on with
		// Firebase alone.
		assertEquals(trackers, ga().trackers.size());
		A.sendBehaviorEvent("ok", "l");
		assertEquals("b_ok_l", lastFbParams().getString("name"));
		FirebaseAnalytics.playServicesMissing = true;
		restart("GOOGLE_ANALYTICS", "FIREBASE_ANALYTICS");
		assertFalse(A.isOn());
		try {
			restart("OTHER");
			fail();
		} catch (Error expected) {
			assertEquals("Invalid provider=OTHER", expected.getMessage());
		}
	}

	@Test
	public void uncaughtErrorIsDescribedReportedAndHandedOn() throws Exception {
		final Throwable[] handedOn = new Throwable[1];
		Thread.UncaughtExceptionHandler before = Thread.getDefaultUncaughtExceptionHandler();
		Thread.setDefaultUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
			public void uncaughtException(Thread t, Throwable e) { handedOn[0] = e; }
		});
		try {
			// Creating the wallpaper service installs a handler that reports the error and then
			// calls the handler it replaced, which is the one set above.
			Robolectric.buildService(DeviceInfoCanvasLiveWallpaperService.class).create();
			RuntimeException boom = new RuntimeException("boom");
			Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), boom);
			assertSame(boom, handedOn[0]);
			String d = lastHit().get("&exd");
			assertTrue(d, d.startsWith("java.lang.RuntimeException \"boom\" at ") && d.contains(", extra=UNCAUGHT"));
		} finally {
			// The previous default handler is put back so that later tests are not affected.
			Thread.setDefaultUncaughtExceptionHandler(before);
		}
		new EM(app).handleProcessError(new IllegalStateException("x"), "caught");
		assertTrue(Crashlytics.logged.get(Crashlytics.logged.size() - 1).getMessage().contains(", extra=caught"));
		assertTrue(suffix("error").toString().contains(", extra=caught"));
	}

	@Test
	public void nothingIsTrackedBeforeStart() throws Exception {
		Field f = A.class.getDeclaredField("on");
		f.setAccessible(true);
		// With the on flag cleared, as before start, canNotTrack is true and events are dropped.
		f.set(null, null);
		int hits = tracker().hits.size();
		assertTrue(A.canNotTrack());
		A.sendBehaviorEvent("x", "y");
		assertEquals(hits, tracker().hits.size());
	}

	@Test
	public void readableRangesExponentsAndDevice() {
		// The bucket width grows with the value: 1 around 5, 5 around 37, 10 around 70, 20 around
		// 100 and 200 around 1234. Negative values fall in [0..1).
		assertEquals("[35..40)", A.getHumanReadableRange(37));
		assertEquals("[1200..1400)", A.getHumanReadableRange(1234));
		assertEquals("[5..6)", A.getHumanReadableRange(5));
		assertEquals("[70..80)", A.getHumanReadableRange(70));
		assertEquals("[100..120)", A.getHumanReadableRange(100));
		assertEquals("[0..1)", A.getHumanReadableRange(-3));
		// The result is the largest power of two not above the value, and 0 for values below 1.
		assertEquals(64, A.getBase2ExponentialInt(100));
		assertEquals(1, A.getBase2ExponentialInt(1));
		assertEquals(0, A.getBase2ExponentialInt(0.3));
		assertEquals(0, A.getBase2ExponentialInt(0));
		assertEquals(0, A.getBase2ExponentialInt(-2));

		ShadowBuild.setModel("MOTO_G");
		ShadowBuild.setProduct("abc");
		ShadowBuild.setDevice("abcx");
		ShadowBuild.setManufacturer("lenovo");
		ShadowBuild.setBrand("motorola");
		// Model and product are capitalised. The device shares the product's prefix abc, so only
		// ~x remains. Manufacturer and brand are joined by a slash.
		assertEquals("Moto g,Abc/~x,Lenovo/Motorola", A.getDevice());
		ShadowBuild.setModel("pixel");
		ShadowBuild.setProduct("Pixel");
		ShadowBuild.setDevice("pixel");
		ShadowBuild.setManufacturer("Google");
		ShadowBuild.setBrand("google");
		// When model, product and device match ignoring case, and manufacturer and brand do too,
		// each appears once, here joined by the given separator.
		assertEquals("Pixel;Google", A.getDevice(";"));
	}

	@Test
	public void exceptionDescriptionHoldsCauseExtraDeviceAndVersion() {
		String d = EM.getExceptionInfo(app, new IllegalStateException("bad", new IOException("io")), "m", true);
		assertTrue(d, d.startsWith("java.lang.IllegalStateException \"bad\" at com.zalvotec.analytics.AnalyticsTest."));
		assertTrue(d, d.contains(" [, cause=(java.io.IOException \"io\" at "));
		// The bracket holds the cause, the extra text, the device, and the Android release and SDK
		// level.
		assertTrue(d, d.contains(", extra=m, device=") && d.endsWith(", v=" + android.os.Build.VERSION.RELEASE + "/" + android.os.Build.VERSION.SDK_INT + "]"));
		String shortOne = EM.getExceptionInfo(app, new IOException(), null, false);
		// With no message, no extra text and false, neither the quoted message nor the bracket
		// appears.
		assertFalse(shortOne, shortOne.contains("\"") || shortOne.contains("["));
	}
}
