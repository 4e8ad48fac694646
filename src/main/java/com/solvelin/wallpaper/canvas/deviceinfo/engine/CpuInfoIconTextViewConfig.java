/*
 * Shows the text of /proc/cpuinfo in a scrolling view beneath the icon, read through a cat child
 * process at most once per minute. setCalendar takes the current time and starts the read on a
 * background thread only when a new one-minute window begins and INFO is not scrolling. The thread
 * then passes the text, or null when the read failed, to INFO.showText.
 */
package com.solvelin.wallpaper.canvas.deviceinfo.engine;

import android.support.annotation.NonNull;

import com.solvelin.wallpaper.canvas.engine.CanvasParams;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.Calendar;

/** Icon & Device Info
 *
 */
public class CpuInfoIconTextViewConfig extends IconTextViewConfig {

	public String TEXT = "DEVICE INFO";

	ScrollingTextViewConfig INFO = new ScrollingTextViewConfig(params, 0, .03f);

	long lastTimeId = 0;
	int delay = 60000;

	public CpuInfoIconTextViewConfig(CanvasParams params, float x, float y) {
		super(params, x, y);
	}

	@Override
	public void initialize(@NonNull String key) {
		super.initialize(key);

		INFO.setFontSize(FONT_SIZE);
	}

	public String getCpuInfo() {
		return getFileContent("/proc/cpuinfo");
	}

	/**
	 * Reads a file line by line
	 *
	 * @param filePath
	 * @return The contents of the file, null if an error occurred
	 */
	public String getFileContent(String filePath) {
		String line;
		StringBuilder stringBuilder = new StringBuilder();
		try {
			String[] params = {"/system/bin/cat", filePath};
			Process process = new ProcessBuilder(params).start();
			BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream()));
			// Lines are joined with newlines and no trailing newline; empty output gives an empty
			// string, not null.
			while ((line = reader.readLine()) != null) {
				if (stringBuilder.length() > 0)
					stringBuilder.append("\n");
				stringBuilder.append(line);
			}
			reader.close();
			process.destroy();
		} catch (IOException e) {
			e.printStackTrace();
			return null;
		}
		return stringBuilder.toString();
	}

	public void setCalendar(Calendar calendar) {
		INFO.setCalendar(calendar);
		long nowId = calendar.getTimeInMillis() / delay;
		// lastTimeId advances only when a read starts, so a window skipped during scrolling is
		// caught up once scrolling stops.
		if (nowId > lastTimeId && !INFO.isScrolling()) {
			lastTimeId = nowId;
			new Thread(new Runnable() {
				@Override
				public void run() {
					if (CpuInfoIconTextViewConfig.this.params == null) return;
					String info = getCpuInfo();
					INFO.showText(info);
				}
			}).start();
		}
	}
}
