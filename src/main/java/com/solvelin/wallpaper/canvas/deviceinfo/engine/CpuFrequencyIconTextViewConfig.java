/*
 * Shows cpu0's minimum, maximum and current clock in a scrolling text beneath the icon, with six
 * lines in landscape and three in portrait. setCalendar takes the current time and starts a
 * background thread at most once per ten-second window, and only while the text is not scrolling.
 * The thread runs cat on three cpufreq files and passes the formatted lines to INFO.showText.
 */
package com.solvelin.wallpaper.canvas.deviceinfo.engine;

import android.support.annotation.NonNull;

import com.solvelin.wallpaper.canvas.engine.CanvasParams;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.Calendar;

/** Icon & CPU Frequencies
 *
 */
public class CpuFrequencyIconTextViewConfig extends IconTextViewConfig {

	public String TEXT = "CPU HZ";

	ScrollingTextViewConfig INFO = new ScrollingTextViewConfig(params, 0, .03f);

	long lastTimeId = 0;
	int delay = 10000;

	public CpuFrequencyIconTextViewConfig(CanvasParams params, float x, float y) {
		super(params, x, y);
	}

	@Override
	public void initialize(@NonNull String key) {
		super.initialize(key);

		if (params.isLandscape)
			INFO.setMaxLines(6);
		else
			INFO.setMaxLines(3);
		INFO.setFontSize(FONT_SIZE);
	}

	String getFrequency(String name) {
		String freq = getFileContent("/sys/devices/system/cpu/cpu0/cpufreq/"
				+ name);
		if (freq == null || freq.length() == 0)
			freq = "n/a";
		else
			try {
				// The files hold kilohertz: 1512000 becomes 1.512, times 10 is 15.12, which
				// truncates to 15, and dividing by 10 gives "1.5 GHZ". Text that does not parse is
				// shown as it is, followed by " KHZ".
				freq = ((int) (Double.parseDouble(freq) / 1000000f * 10)) / 10f
						+ " GHZ";
			} catch (Throwable t) {
				t.printStackTrace();
				freq = (freq + " KHZ");
			}
		return freq;
	}

	public String getCpuFrequencies() {
		return "MIN: " + getFrequency("cpuinfo_min_freq") + "\n" +
				"MAX: " + getFrequency("cpuinfo_max_freq") + "\n" +
				"NOW: " + getFrequency("scaling_cur_freq");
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
			// This local array shadows the params field within this method; it is the command line
			// for a cat child process whose output lines are joined with newlines.
			String[] params = {"/system/bin/cat", filePath};
			Process process = new ProcessBuilder(params).start();
			BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream()));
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
		// Millis 20000 and 29999 both give id 2, and 30000 gives 3. lastTimeId advances only when
		// a refresh starts, so a window skipped while the text scrolls is caught up on the first
		// call after scrolling stops.
		long nowId = calendar.getTimeInMillis() / delay;
		if (nowId > lastTimeId && !INFO.isScrolling()) {
			lastTimeId = nowId;
			new Thread(new Runnable() {
				@Override
				public void run() {
					if (params == null) return;
					String info = getCpuFrequencies();
					if (params != null)
						INFO.showText(info);
				}
			}).start();
		}
	}

}
