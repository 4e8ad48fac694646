/*
 * Checks CpuLoad's busy share between two cpu stat lines, its -1 result for unusable input, and
 * that readSystemStat returns a cpu line.
 */
package com.solvelin.wallpaper.canvas.deviceinfo.helper;

import static org.junit.Assert.*;

import org.junit.Test;

public class CpuLoadTest {

	@Test
	public void loadIsTheBusyShareBetweenTwoStatLines() {
		// idle 900 → 940, busy 100 → 160 (user, nice, system, iowait...)
		assertEquals(60f, CpuLoad.getSystemCpuUsage("cpu  80 10 10 900 0 0 0", "cpu  120 20 20 940 0 0 0"), 0.001);
		// No elapsed ticks, and a non-numeric field, both give -1.
		assertEquals(-1f, CpuLoad.getSystemCpuUsage("cpu  80 10 10 900", "cpu  80 10 10 900"), 0);
		assertEquals(-1f, CpuLoad.getSystemCpuUsage("cpu  80 x 10 900", "cpu  90 10 10 900"), 0);
		assertTrue(CpuLoad.readSystemStat().startsWith("cpu "));
	}
}
