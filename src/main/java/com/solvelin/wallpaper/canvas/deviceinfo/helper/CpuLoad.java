package com.solvelin.wallpaper.canvas.deviceinfo.helper;

import com.zalvotec.debug.D;

import java.io.IOException;
import java.io.RandomAccessFile;

public class CpuLoad {

	/**
	 * The aggregated line starts "cpu" plus two spaces, so splitting on single whitespace leaves
	 * an empty token at index 1. User is then index 2 and idle is index 5.
	 */
	private static final int IDLE_SYS_CPU_COLUMN_INDEX   = 5; // Column number
	private static final int FIRST_SYS_CPU_COLUMN_INDEX  = 2; // Column number

	/**
	 * readSystemStat
	 * <p>
	 * Reads the first line of /proc/stat (the aggregated cpu line)
	 *
	 * @return the line as a String or null if an error occurred
	 */
	public static String readSystemStat() {

		RandomAccessFile reader = null;
		String line = null;
		try {

			reader = new RandomAccessFile("/proc/stat", "r");
			line = reader.readLine();
		} catch (IOException e) {
			// On failure the line stays null and is returned.
			D.e("WARNING (this is normal for Android 8+): " + e.getMessage());
		} finally {
			if (reader != null) {
				try {
					reader.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		return line;
	}


	/**
	 * getSystemIdleTime
	 * Given a string array of values, parse the time from the column specified
	 */
	public static long getSystemIdleTime(String[] cpuInfoArray) {
		// -1 marks a non-numeric idle column.
		long sysIdle = -1;
		try {

			sysIdle = Long.parseLong(cpuInfoArray[IDLE_SYS_CPU_COLUMN_INDEX]);
		} catch (NumberFormatException e) {
			e.printStackTrace();
		}
		return sysIdle;
	}

	/**
	 * getSystemUptime
	 * Given a string array of values parse the time from all columns from index x to y
	 */
	public static long getSystemUptime(String[] cpuInfoArray) {
		long sysUpTime = 0;
		// Sums every column from user onward except idle, so busy time includes iowait, irq and
		// later columns.
		for (int i = FIRST_SYS_CPU_COLUMN_INDEX; i < cpuInfoArray.length; i++) {
			// we are interested in all values from position x to y, except IDLE_SYS_CPU_COLUMN_INDEX
			if (i != IDLE_SYS_CPU_COLUMN_INDEX) {
				try {
					sysUpTime += Long.parseLong(cpuInfoArray[i]);
				} catch (NumberFormatException e) {
					e.printStackTrace();
					return -1;
				}
			}
		}
		return sysUpTime;
	}


	public static float getSystemCpuUsage(String before, String after) {
		String[] cpuInfosBefore = before.split("\\s");
		long sysIdleBefore = getSystemIdleTime(cpuInfosBefore);
		long sysUptimeBefore = getSystemUptime(cpuInfosBefore);

		String[] cpuInfosAfter = after.split("\\s");
		long sysIdleAfter = getSystemIdleTime(cpuInfosAfter);
		long sysUptimeAfter = getSystemUptime(cpuInfosAfter);

		// Any -1 from parsing makes the whole result -1.
		if (sysIdleBefore >= 0 && sysUptimeBefore >= 0 && sysIdleAfter >= 0 && sysUptimeAfter >= 0) {
			long systemTimeBefore = sysIdleBefore + sysUptimeBefore;
			long systemTimeAfter = sysIdleAfter + sysUptimeAfter;

			if (systemTimeAfter > systemTimeBefore && sysUptimeAfter >= sysUptimeBefore) {
				long cpuUsageTime = sysUptimeAfter - sysUptimeBefore;

				// Example: idle 900→940 and busy 100→160 give a total delta of 100 and a busy
				// delta of 60, so the result is 60%.
				return ((float) cpuUsageTime) / (systemTimeAfter - systemTimeBefore) * 100f;
			}
		}
		return -1;
	}
}
