/*
 * Holds a rolling history of twelve progress bars, with the newest in slot 0. initialize builds
 * the bars 0.015 apart on x, using the current COLOR and maxProgress. setColor and setMaxProgress
 * store the value and forward it to any bars already built, so they work before or after
 * initialize.
 */
package com.solvelin.wallpaper.canvas.deviceinfo.engine;

import android.graphics.Color;
import android.support.annotation.NonNull;

import com.solvelin.wallpaper.canvas.engine.CanvasParams;
import com.solvelin.wallpaper.canvas.engine.ViewConfig;

public class ProgressHistoryViewConfig extends ViewConfig<CanvasParams> {
	int COLOR = Color.GREEN;
	int maxProgress = 10;
	private ProgressViewConfig[] progressViewConfigs = new ProgressViewConfig[12];

	public ProgressHistoryViewConfig(CanvasParams params, float x, float y) {
		super(params, x, y);
	}

	void setBar(int inactiveBar, int activeBar, int spacingX, int spacingY) {
		for (ProgressViewConfig progress : progressViewConfigs)
			progress.setTiledBar(inactiveBar, activeBar, spacingX, spacingY);
	}

	void setInverted(boolean v) {
		for (ProgressViewConfig progress : progressViewConfigs)
			progress.setInverted(v);
	}

	/**
	 * Walking backward copies each value before it is overwritten: slots [3, 5, 7, …] and value 9
	 * give [9, 3, 5, 7, …], and slot 11's old value drops.
	 */
	void setProgress(int value) {
		// shift values one slot towards the end, the newest goes first
		for (int i = progressViewConfigs.length - 1; i > 0; i--)
			progressViewConfigs[i].setProgress(progressViewConfigs[i - 1].getProgress());

		progressViewConfigs[0].setProgress(value);
	}

	@Override
	public void initialize(@NonNull String name) {
		for (int i = 0; i < progressViewConfigs.length; i++)
			progressViewConfigs[i] = new ProgressViewConfig(this.params, i * 0.015f, 0) {
				{
					// This initializer runs after ProgressViewConfig's own field initializers, so
					// these copies replace its defaults.
					COLOR = ProgressHistoryViewConfig.this.COLOR;
					maxProgress = ProgressHistoryViewConfig.this.maxProgress;
				}
			};

		super.initialize(name);
	}

	public void setColor(int c) {
		COLOR = c;
		for (ProgressViewConfig progressViewConfig : this.progressViewConfigs)
			if (progressViewConfig != null)
				progressViewConfig.setColor(c);
	}

	public void setMaxProgress(int v) {
		maxProgress = v;
		for (ProgressViewConfig progressViewConfig : this.progressViewConfigs)
			if (progressViewConfig != null)
				progressViewConfig.setMaxProgress(v);
	}
}
