/*
 * Shows system CPU load as a large percentage and as an inverted tiled bar of eight segments.
 * setCalendar takes the current time and samples at most once per one-second window. getCpuUsage
 * compares each new stat snapshot from CpuLoad with the previous one, so the first sample reads 0.
 * initialize copies the block's font and color to every nested TextViewConfig, but keeps VALUE's
 * own size.
 */
package com.solvelin.wallpaper.canvas.deviceinfo.engine;

import android.graphics.Paint;
import android.support.annotation.NonNull;

import com.solvelin.wallpaper.canvas.deviceinfo.helper.CpuLoad;
import com.solvelin.wallpaper.canvas.engine.CanvasParams;
import com.solvelin.wallpaper.canvas.engine.TextViewConfig;
import com.solvelin.wallpaper.engine.Config;
import com.oajoo.wallpaper.canvas.deviceinfo.R;

import java.util.Calendar;

/** Icon & CPU Load
 *
 */
public class CpuLoadIconTextViewConfig extends IconTextViewConfig {

	String TEXT = "CPU LOAD";

	float row2Y = 1f * .034f;

	TextViewConfig VALUE = new TextViewConfig(params, .09f, .048f, "0%") {
		float FONT_SIZE = 117f;
		Paint.Align HOR_ALIGN = Paint.Align.RIGHT;
	};
	ProgressViewConfig currentProgressViewConfig = new ProgressViewConfig(
			params, 0, row2Y);

	int maxProgress = 8;

	// Performance config
	long lastTimeId = 0L;
	int delay = 1000; // ms

	private String prevStat;
	public boolean canReadProcStat = true;

	public CpuLoadIconTextViewConfig(CanvasParams params, float x, float y) {
		super(params, x, y);
	}

	@Override
	public void initialize(@NonNull String key) {
		super.initialize(key);

		runForEachFieldRecursively(TextViewConfig.class, new Config.FieldInstanceRunnable<TextViewConfig>() {
			@Override
			public void run(TextViewConfig config) {
				config.FONT_FAMILY_NAME = FONT_FAMILY_NAME;
				config.COLOR = COLOR;
				// VALUE is skipped so its own font size is not overwritten with the block's.
				if (config != VALUE)
					config.FONT_SIZE = FONT_SIZE;
				config.invalidate(null);
			}
		});

		currentProgressViewConfig.setColor(COLOR);
		currentProgressViewConfig.setTiledBar(R.drawable.bar_long_inactive, R.drawable.bar_long_active, 0, (int) (30 * params.SCALE));
		currentProgressViewConfig.setInverted(true);
		currentProgressViewConfig.setMaxProgress(maxProgress);
	}

	public float getCpuUsage() {
		if (!canReadProcStat)
			return 0;
		String cpuInfoNow = CpuLoad.readSystemStat();
		if (cpuInfoNow == null) {
			// A failed read turns sampling off for good, and later calls return 0 without reading
			// again.
			canReadProcStat = false;
			return 0;
		}

		float cpuLoad = 0;
		if (prevStat != null)
			cpuLoad = CpuLoad.getSystemCpuUsage(prevStat, cpuInfoNow);

		prevStat = cpuInfoNow;
		return cpuLoad;
	}

	public void setCalendar(Calendar calendar) {
		long nowId = calendar.getTimeInMillis() / delay;
		if (nowId > lastTimeId) {
			lastTimeId = nowId;

			float cpuLoad = getCpuUsage();
			VALUE.setText(Math.round(cpuLoad) + "%");
			// The load scales to eight segments: 43% gives 8 * 43 / 100 = 3.44, which rounds to 3,
			// and 100% fills all 8.
			currentProgressViewConfig.setProgress(Math.round(maxProgress * cpuLoad / 100));
		}
	}

	@Override
	public void setColor(int color) {
		super.setColor(color);
		currentProgressViewConfig.setColor(COLOR);
	}

}
