/*
 * Runs the real wallpaper service engine through WallpaperHost at the device's size and checks
 * what it draws and how it tracks state. Before each test, a sticky battery broadcast, /system
 * storage stats and an accelerometer and magnetometer are registered, so the engine's readers find
 * data when it starts. Tests then advance the host's clock, read the renderer's config tree by
 * field-name paths through at(), and count pixels in the host's bitmap. Destroy is checked to give
 * back the engine's bitmaps, receivers and sensor listeners.
 */
package com.solvelin.wallpaper.canvas.deviceinfo.engine;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.BatteryManager;
import android.text.TextPaint;

import com.solvelin.appsupport.graphics.Size;
import com.solvelin.appsupport.helper.AH;
import com.solvelin.wallpaper.LiveWallpaperService;
import com.solvelin.wallpaper.WallpaperHost;
import com.solvelin.wallpaper.canvas.deviceinfo.DeviceInfoCanvasLiveWallpaperService;
import com.solvelin.wallpaper.canvas.engine.CanvasParams;
import com.solvelin.wallpaper.canvas.engine.TextViewConfig;
import com.solvelin.wallpaper.engine.Config;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSensorManager;
import org.robolectric.shadows.ShadowStatFs;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.Callable;

/** The wallpaper service's engine, run as Android runs it. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class DeviceInfoWallpaperTest {
	Application app = RuntimeEnvironment.getApplication();
	WallpaperHost<DeviceInfoCanvasLiveWallpaperService> host;
	DeviceInfoCanvasEngineRenderer renderer;
	ShadowSensorManager sensors = shadowOf((SensorManager) app.getSystemService(Context.SENSOR_SERVICE));
	Sensor accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
	Sensor magnetometer = ShadowSensor.newInstance(Sensor.TYPE_MAGNETIC_FIELD);

	@Before
	public void start() {
		// Battery temperature comes in tenths of a degree: 315 is 31.5 °C, shown as 32 °C, or 31.5
		// × 1.8 + 32 = 88.7, shown as 89 °F.
		app.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra(BatteryManager.EXTRA_LEVEL, 80)
				.putExtra(BatteryManager.EXTRA_TEMPERATURE, 315).putExtra(BatteryManager.EXTRA_VOLTAGE, 4100));
		// 1000 blocks with 250 free make 75% used.
		ShadowStatFs.registerStats("/system", 1000, 250, 250);
		sensors.addSensor(accelerometer);
		sensors.addSensor(magnetometer);
		Size size = AH.getDeviceSize(app);
		host = new WallpaperHost<>(DeviceInfoCanvasLiveWallpaperService.class, false).show(size.width, size.height);
		// The renderer is reached through the engine's engineRenderer, so the tests read the same
		// config that it draws.
		renderer = (DeviceInfoCanvasEngineRenderer) ((LiveWallpaperService.LiveEngine) host.engine).engineRenderer;
	}

	/**
	 * Walks a path of field names with Config.get; each step except the last must be a Config, or
	 * the cast throws.
	 */
	static Object at(Object config, String... path) {
		for (String name : path)
			config = ((Config) config).get(name);
		return config;
	}

	String text(String... path) {
		return ((TextViewConfig) at(renderer.getConfig(), path)).TEXT;
	}

	static boolean monospaced(TextViewConfig view) {
		TextPaint p = (TextPaint) view.get("textPaint");
		// Narrow and wide letters measure the same only in a monospaced typeface.
		return p.measureText("iiii") == p.measureText("WWWW");
	}

	int count(int color) {
		Bitmap b = host.bitmap;
		int[] px = new int[b.getWidth() * b.getHeight()];
		b.getPixels(px, 0, b.getWidth(), 0, 0, b.getWidth(), b.getHeight());
		int n = 0;
		for (int p : px)
			if (p == color) n++;
		return n;
	}

	@Test
	public void drawsThePanelWithReadingsInItsFont() throws Exception {
		// lying flat, magnetic north to the device's right: its top faces west
		sensors.sendSensorEventToListeners(SensorEventBuilder.newBuilder(accelerometer, new float[]{0, 0, 9.81f}).build(), accelerometer);
		// With this magnetic reading, the sensor view's azimuth is expected at 270° and the
		// compass needle at the opposite-turning 90°.
		sensors.sendSensorEventToListeners(SensorEventBuilder.newBuilder(magnetometer, new float[]{30, 0, -40}).build(), magnetometer);
		// One 500 ms frame, so the readings get drawn.
		host.advance(500);
		DeviceInfoCanvasViewConfig c = renderer.getConfig();
		assertEquals("DATE AND TIME", text("TIME"));
		assertEquals(410, ((TextViewConfig) at(c, "TIME", "HOUR")).FONT_SIZE, 0);
		// The default hour format is 12-hour, "h".
		assertEquals(new SimpleDateFormat("h", Locale.US).format(new Date()), text("TIME", "HOUR"));
		assertTrue(text("SYSTEM", "CPU_LOAD", "VALUE").matches("\\d+%"));
		assertEquals("80%", text("SYSTEM", "BATTERY", "LEVEL_VALUE"));
		assertEquals("32 °C", text("SYSTEM", "BATTERY", "TEMP_VALUE"));
		assertEquals("4100 MV", text("SYSTEM", "BATTERY", "VOLT_VALUE"));
		List<String> rows = new ArrayList<>();
		for (Object drive : (List<?>) at(c, "SYSTEM", "STORAGE", "drives"))
			rows.add(((TextViewConfig) drive).TEXT);
		assertEquals("System Usage 75%", rows.get(0));
		assertTrue(rows.get(1).startsWith("Memory Usage"));
		assertTrue(monospaced((TextViewConfig) at(c, "TIME", "HOUR")));
		assertEquals(270, (Double) at(c, "SYSTEM", "SENSORS", "azimuthDg"), 0.01);
		assertEquals(90, (Double) at(c, "SYSTEM", "COMPASS", "azimuthDg"), 0.01); // the needle turns back to north
		Bitmap needle = (Bitmap) at(c, "SYSTEM", "COMPASS", "magnet");
		// At the centre column, the needle's upper third must be more than twice as opaque as its
		// lower part.
		assertTrue(Color.alpha(needle.getPixel(needle.getWidth() / 2, needle.getHeight() / 3))
				> 2 * Color.alpha(needle.getPixel(needle.getWidth() / 2, needle.getHeight() * 2 / 3)));
		assertEquals(false, at(c, "SYSTEM", "COMPASS", "INFO", "VISIBLE"));
		// The info lines are filled only by updateInfo; no humidity sensor was added, hence n/a.
		c.SYSTEM.SENSORS.updateInfo();
		List<?> lines = (List<?>) at(c, "SYSTEM", "SENSORS", "INFO", "pendingLines");
		assertTrue(lines.contains("AZIMUTH: 270°") && lines.contains("HUMIDITY: n/a"));
		CpuLoadIconTextViewConfig cpu = c.SYSTEM.CPU_LOAD;
		cpu.VALUE.setText("90%");
		java.lang.reflect.Field params = Config.class.getDeclaredField("params");
		params.setAccessible(true);
		// The VALUE text's left edge in pixels is bgWidth × POSITION.X plus its alignment shift,
		// with params read from Config by reflection; it must lie past the bar's width so that
		// "90%" clears the bar.
		float valueLeft = ((CanvasParams) params.get(cpu)).bgWidth * cpu.VALUE.POSITION.X + (Float) cpu.VALUE.get("alignDeltaX");
		assertTrue(valueLeft > cpu.currentProgressViewConfig.barActive.getWidth());
		assertTrue(count(0xffddeeff) > 200);
		// Alpha is forced to 0xff, so only the top-left pixel's RGB, 0x001115, is compared.
		assertEquals(Color.rgb(0, 0x11, 0x15), host.bitmap.getPixel(0, 0) | 0xff000000);
	}

	@Test
	public void storageRowsRefreshTheirBarWithTheirText() {
		// Now half the blocks are free; hiding and showing the engine makes the rows read the new
		// stats.
		ShadowStatFs.registerStats("/system", 1000, 500, 500);
		host.engine.onVisibilityChanged(false);
		host.engine.onVisibilityChanged(true); // shown again: the rows refresh, as every 30 s
		DriveIconTextViewConfig system = (DriveIconTextViewConfig) ((List<?>) at(renderer.getConfig(), "SYSTEM", "STORAGE", "drives")).get(0);
		assertEquals("System Usage 50%", system.TEXT);
		// The bar reads 5 for 50%.
		assertEquals(5, system.progressViewConfig.getProgress());
	}

	@Test
	public void redrawsEvery500msWhileVisibleAndFreesAllOnDestroy() {
		int frames = host.frames();
		host.advance(2000);
		// 2000 ms while visible gives four frames, one per 500 ms; while hidden the count stays
		// the same.
		assertEquals(frames + 4, host.frames());
		host.engine.onVisibilityChanged(false);
		host.advance(2000);
		assertEquals(frames + 4, host.frames());

		// Taken before destroy, because getConfig() returns null afterwards.
		Bitmap dial = (Bitmap) at(renderer.getConfig(), "SYSTEM", "COMPASS", "compass");
		host.destroy();
		assertNull(renderer.getConfig());
		assertTrue(dial.isRecycled());
		// Destroy must unregister the battery receiver and every sensor listener and leave the
		// service with no engine.
		assertTrue(shadowOf(app).getReceiversForIntent(new Intent(Intent.ACTION_BATTERY_CHANGED)).isEmpty());
		assertTrue(sensors.getListeners().isEmpty());
		assertNull(host.service.getLastEngine());
	}

	@Test
	@org.robolectric.annotation.Config(qualifiers = "land")
	public void landscapeUsesTheLandscapeLayout() {
		// The land qualifier selects the landscape layout: CPU_LOAD at X 0.1, and CPU_INFO showing
		// up to 22 lines.
		assertEquals(0.1f, ((Config) at(renderer.getConfig(), "SYSTEM", "CPU_LOAD", "POSITION")).get("X"));
		assertEquals(22, at(renderer.getConfig(), "SYSTEM", "CPU_INFO", "INFO", "maxLines"));
	}

	@Test
	public void savedSettingsReachTheRunningEngine() {
		final SharedPreferences prefs = AH.getSettings(app);
		prefs.edit().putInt("CONFIG.COLORS.textColor", Color.RED).putString("CONFIG.FONT_FAMILY_NAME", "serif")
				.putString("CONFIG.OPTIONS.TEMPERATURE_UNIT", "FAHRENHEIT").putString("CONFIG.OPTIONS.HOUR_FORMAT", "_24_HOURS")
				.putBoolean("CONFIG.OPTIONS.BLINK_SECONDS", true).apply();
		// One frame after the edit is applied, the running engine is expected to show red text, 89
		// °F for the 31.5 °C battery, a 24-hour hour, blinking seconds and a serif face that is
		// not monospaced.
		host.advance(500);
		assertTrue(count(Color.RED) > 200);
		assertEquals("89 °F", text("SYSTEM", "BATTERY", "TEMP_VALUE"));
		assertEquals(new SimpleDateFormat("HH", Locale.US).format(new Date()), text("TIME", "HOUR"));
		assertEquals(true, at(renderer.getConfig(), "TIME", "SEC_SEP", "blinkSeconds"));
		assertFalse(monospaced((TextViewConfig) at(renderer.getConfig(), "TIME", "HOUR")));

		final Config before = renderer.getConfig();
		prefs.edit().remove("CONFIG.COLORS.textColor").remove("CONFIG.FONT_FAMILY_NAME").apply();
		// Removing keys is expected to make the renderer build a new config object; await waits
		// until getConfig() no longer returns the old one, and only then is the next frame drawn.
		host.await(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return renderer.getConfig() != before;
			}
		});
		host.advance(500);
		assertEquals(0, count(Color.RED));
		// With the font key gone, the default monospaced face returns.
		assertTrue(monospaced((TextViewConfig) at(renderer.getConfig(), "TIME", "HOUR")));
	}
}
