/*
 * Unit checks on engine helpers that share one CanvasParams set to a 400×400 portrait background.
 * They cover file size and temperature labels, when TextViewConfig invalidates, how
 * ScrollingTextViewConfig reveals lines over time, and how StorageIconTextViewConfig groups
 * drives.
 */
package com.solvelin.wallpaper.canvas.deviceinfo.engine;

import static com.solvelin.wallpaper.canvas.deviceinfo.engine.DeviceInfoCanvasViewConfig.TemperatureUnit.*;
import static org.junit.Assert.*;

import android.app.Application;
import android.graphics.Bitmap;
import android.graphics.Canvas;

import com.solvelin.appsupport.helper.AH;
import com.solvelin.wallpaper.canvas.engine.CanvasParams;
import com.solvelin.wallpaper.canvas.engine.TextViewConfig;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowStatFs;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class DeviceInfoRulesTest {
	Application app = RuntimeEnvironment.getApplication();
	CanvasParams params = new CanvasParams<>(app, AH.getSettings(app), null);

	{
		// JUnit makes a new instance for each test, so every test starts at 400×400 portrait, even
		// after another one switched to landscape.
		params.bgWidth = params.bgHeight = 400;
		params.isLandscape = false;
	}

	@Test
	public void fileSizesKeepTwoThenOneThenNoDecimals() {
		// 1024 stays in bytes. Values below 10 units keep two decimals, below 100 one, and above
		// that none; digits are cut, not rounded. For example, 5000000000 / 1024³ ≈ 4.6566 gives
		// 4.65, 50000000 / 1024² ≈ 47.68 gives 47.6, and 125000 / 1024 ≈ 122.07 gives 122.
		assertEquals("1024 B", DriveIconTextViewConfig.fileSize(1024));
		assertEquals("1.5 KB", DriveIconTextViewConfig.fileSize(1536));
		assertEquals("4.65 GB", DriveIconTextViewConfig.fileSize(5000000000L));
		assertEquals("47.6 MB", DriveIconTextViewConfig.fileSize(50000000));
		assertEquals("122 KB", DriveIconTextViewConfig.fileSize(125000));
	}

	@Test
	public void temperatureLabelsConvertAndMarkMissingReadings() {
		assertEquals("25 °C", DeviceInfoCanvasViewConfig.getTemperatureLabel(25, CELSIUS));
		// 36.6 °C is 36.6 × 9/5 + 32 = 97.88, rounded to 98; -1 marks a missing reading and is
		// left unconverted, with n/a.
		assertEquals("98 °F", DeviceInfoCanvasViewConfig.getTemperatureLabel(36.6f, FAHRENHEIT));
		assertEquals("-1 n/a", DeviceInfoCanvasViewConfig.getTemperatureLabel(-1, FAHRENHEIT));
	}

	@Test
	public void aTextFieldSetBeforeInitializeIsKeptAndOneSetAfterIsAppliedOnce() {
		final int[] invalidations = {0};
		TextViewConfig t = new TextViewConfig(params) {
			@Override
			public void invalidate(FieldInfo fi) {
				invalidations[0]++;
				super.invalidate(fi);
			}
		};
		// A set before initialize keeps the value without invalidating, and initialize does not
		// overwrite it; after initialize, each set invalidates exactly once.
		t.set(t.getFields().get("TEXT"), "A");
		assertEquals(0, invalidations[0]);
		t.initialize("T");
		assertEquals("A", t.TEXT);
		invalidations[0] = 0;
		t.set(t.getFields().get("TEXT"), "B");
		assertEquals(1, invalidations[0]);
	}

	@Test
	public void textScrollsInOneLinePerHalfSecond() {
		ScrollingTextViewConfig s = new ScrollingTextViewConfig(params, 0, 0);
		s.initialize("S");
		s.setMaxLines(2);
		Calendar time = Calendar.getInstance();
		// The clock starts at 10000 ms, and the four draws happen at 10200, 10700, 11200 and 11700
		// ms.
		time.setTimeInMillis(10000);
		s.setCalendar(time);
		s.showText("A\nB");
		Canvas canvas = new Canvas(Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888));
		String[] shown = new String[4];
		for (int i = 0; i < 4; i++) {
			time.setTimeInMillis(10200 + 500 * i);
			s.draw(canvas, 0, 0);
			shown[i] = ((TextViewConfig) s).TEXT;
		}
		// Each half second reveals one more step: "", "\n", "\nA_" with an underscore while a line
		// is still coming, then the full "A\nB", after which scrolling has stopped.
		assertArrayEquals(new String[]{"", "\n", "\nA_", "A\nB"}, shown);
		assertFalse(s.isScrolling());

		params.isLandscape = true;
		// In landscape, showText breaks this text after the label, behind an empty first line.
		s.showText("MAX: 1.5 GHZ");
		assertEquals(Arrays.asList("", "MAX:", "1.5 GHZ"), s.pendingLines);
	}

	@Test
	public void systemVolumesMergeIntoOneRowAndDuplicatesAreSkipped() {
		// Stats use 4096-byte blocks: /system has 1000 blocks with 250 free, /cache 500 with 100
		// free, and the USB path 2000 with half free.
		ShadowStatFs.registerStats("/system", 1000, 250, 250);
		ShadowStatFs.registerStats("/cache", 500, 100, 100);
		ShadowStatFs.registerStats("/sdcard/usbStorage", 2000, 1000, 1000);
		StorageIconTextViewConfig storage = new StorageIconTextViewConfig(params, 0, 0);
		storage.updateDrives(app);
		List<String> rows = new ArrayList<>();
		for (DriveIconTextViewConfig d : storage.drives)
			rows.add(d.name);
		assertEquals(Arrays.asList("SD-Card Usage", "System Usage", "Memory Usage"), rows);
		// /system and /cache merge into the one System Usage row: the total is (1000 + 500) × 4096
		// bytes, and the progress is the used blocks, (750 + 400) × 4096.
		assertEquals(Arrays.asList("/system", "/cache"), storage.driveSystem.systemDrivePaths);
		assertEquals(1500 * 4096, storage.driveSystem.total);
		assertEquals((750 + 400) * 4096, storage.driveSystem.progress);

		// Same total as the USB drive and used bytes only 1024 apart, so addDrive is expected to
		// skip it as a duplicate, leaving three rows.
		DriveIconTextViewConfig same = new DriveIconTextViewConfig(params, 0, 0, "/mnt/usb");
		same.total = 2000 * 4096;
		same.progress = 1000 * 4096 + 1024;
		storage.addDrive(same);
		assertEquals(3, storage.drives.size());
	}
}
