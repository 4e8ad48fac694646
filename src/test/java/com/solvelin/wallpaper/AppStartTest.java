/*
 * End-to-end Robolectric test of starting the app. It first sets the device figures the app reads
 * through framework shadows: storage, battery, sensors and memory. It then runs the launcher
 * activity and takes the settings intent it starts. Next it runs the settings activity and hands
 * it a bitmap-backed preview surface before calling the surface callbacks. Last, WallpaperHost
 * runs the wallpaper engine, sensor events are sent to it and looper time is advanced so that
 * frames keep coming. The preview composite and the engine's bitmap are both saved as PNG files.
 */
package com.solvelin.wallpaper;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.PixelFormat;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.BatteryManager;
import android.os.Environment;
import android.os.Looper;
import android.view.SurfaceView;

import com.solvelin.wallpaper.canvas.deviceinfo.DeviceInfoCanvasLiveSettingsActivity;
import com.solvelin.wallpaper.canvas.deviceinfo.DeviceInfoCanvasLiveWallpaperService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSensorManager;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.ShadowSurfaceView;

import java.io.File;
import java.lang.reflect.Field;
import java.time.Duration;

/**
 * The app's start as Android runs it (README's start command): the launcher opens the settings
 * screen, whose preview draws on its surface; then the wallpaper service's engine is attached and
 * ticks. Screenshots of both go to target/screens/.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class AppStartTest {
	/**
	 * 360 × 640 dp at xhdpi (2 pixels per dp) gives 720 × 1280 pixels, matching the configured
	 * qualifiers.
	 */
	static final int W = 720, H = 1280;

	/** The preview's surface, backed by a bitmap as the system's is by the screen. */
	static class BitmapHolder extends ShadowSurfaceView.FakeSurfaceHolder {
		/**
		 * Each lockCanvas draws into this one bitmap, so it ends up holding the last frame drawn.
		 */
		final Bitmap bitmap = Bitmap.createBitmap(W, H, Bitmap.Config.ARGB_8888);

		@Override
		public Canvas lockCanvas() {
			return new Canvas(bitmap);
		}
	}

	/**
	 * Each 50 ms step sleeps in real time for background threads and also advances the looper
	 * clock by 50 ms for posted work; for example, run(100) makes two steps.
	 */
	static void run(long ms) throws InterruptedException {
		for (long t = 0; t < ms; t += 50) {
			Thread.sleep(50);
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
		}
	}

	@Test
	public void launcherOpensTheSettingsScreenAndTheWallpaperDraws() throws Exception {
		// the device's storage, battery, sensors and memory, as the system reports them
		ShadowStatFs.registerStats("/system", 4096, 1024, 1024);
		// The arguments are path, total, free and available block counts.
		ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 262144, 98304, 98304);
		// The sticky broadcast is what a later battery query receives; the framework reports
		// temperature in tenths of a degree and voltage in millivolts.
		RuntimeEnvironment.getApplication().sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
				.putExtra(BatteryManager.EXTRA_LEVEL, 80).putExtra(BatteryManager.EXTRA_SCALE, 100)
				.putExtra(BatteryManager.EXTRA_TEMPERATURE, 315).putExtra(BatteryManager.EXTRA_VOLTAGE, 4100));
		// Both sensors are registered so that the app finds them and its listeners can receive the
		// events sent later.
		ShadowSensorManager sensors = shadowOf((SensorManager) RuntimeEnvironment.getApplication().getSystemService(Context.SENSOR_SERVICE));
		Sensor accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
		Sensor magnetometer = ShadowSensor.newInstance(Sensor.TYPE_MAGNETIC_FIELD);
		sensors.addSensor(accelerometer);
		sensors.addSensor(magnetometer);
		ActivityManager.MemoryInfo memory = new ActivityManager.MemoryInfo();
		// 4 GiB total and 1.5 GiB available.
		memory.totalMem = 4L << 30;
		memory.availMem = 3L << 29;
		shadowOf((ActivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.ACTIVITY_SERVICE)).setMemoryInfo(memory);

		LivePickerActivity picker = Robolectric.buildActivity(LivePickerActivity.class).setup().get();
		// The launcher forwards to settings after posted work, so the looper must run before the
		// intent is read.
		run(100);
		Intent settingsIntent = shadowOf(picker).getNextStartedActivity();
		assertNotNull("the launcher opens the settings screen", settingsIntent);
		assertTrue(picker.isFinishing());

		DeviceInfoCanvasLiveSettingsActivity settings =
				Robolectric.buildActivity(DeviceInfoCanvasLiveSettingsActivity.class, settingsIntent).setup().get();
		BitmapHolder preview = new BitmapHolder();
		// The private surfaceHolder field is replaced by reflection, so the settings screen's
		// drawing goes into preview.bitmap.
		Field holder = LiveSettingsActivity.class.getDeclaredField("surfaceHolder");
		holder.setAccessible(true);
		holder.set(settings, preview);
		// The surface callbacks are called by hand in the system's order, created then changed,
		// with the full screen size.
		settings.surfaceCreated(preview);
		settings.surfaceChanged(preview, PixelFormat.RGBA_8888, W, H);
		// Three seconds of steps let the preview draw several frames.
		run(3000);
		// the screen as the system composes it: the window, with a hole where its surface view
		// is, over the preview surface
		Field drawn = SurfaceView.class.getDeclaredField("mDrawFinished");
		// The private draw-finished flag is set by reflection so that the window is drawn as
		// though the surface were ready.
		drawn.setAccessible(true);
		drawn.setBoolean(settings.videoSurfaceView, true);
		Bitmap window = Bitmap.createBitmap(W, H, Bitmap.Config.ARGB_8888);
		settings.getWindow().getDecorView().draw(new Canvas(window));
		// The copy keeps the preview intact, and the window drawn over it lets the preview show
		// through its transparent parts.
		Bitmap screen = preview.bitmap.copy(Bitmap.Config.ARGB_8888, true);
		new Canvas(screen).drawBitmap(window, 0, 0, null);
		WallpaperHost.savePng(screen, new File("target/screens/settings.png"));

		// preview is false, so the engine runs as the installed wallpaper; show() returns after
		// the first frame.
		WallpaperHost<DeviceInfoCanvasLiveWallpaperService> host =
				new WallpaperHost<DeviceInfoCanvasLiveWallpaperService>(DeviceInfoCanvasLiveWallpaperService.class, false).show(W, H);
		// lying flat, magnetic north to the device's right
		sensors.sendSensorEventToListeners(SensorEventBuilder.newBuilder(accelerometer, new float[]{0, 0, 9.81f}).build(), accelerometer);
		sensors.sendSensorEventToListeners(SensorEventBuilder.newBuilder(magnetometer, new float[]{30, 0, -40}).build(), magnetometer);
		// Frames are counted from here, so the assertion covers only redraws after the sensor
		// events.
		int first = host.frames();
		for (int i = 0; i < 8; i++) {
			Thread.sleep(100);
			// Eight steps of 500 ms of looper time give timer ticks 4 seconds to fall due, while
			// each 100 ms sleep lets drawing threads post.
			host.advance(500);
		}
		assertTrue("the engine redraws while visible", host.frames() > first);
		host.savePng(new File("target/screens/wallpaper.png"));
		// Detaching as the system would stops the engine and service before the test ends.
		host.destroy();
	}
}
