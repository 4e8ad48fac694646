/*
 * Holds values that CanvasEngineRenderer.initConfig computes once before initializing a config:
 * sample size, scales, orientation and background size, plus the renderer itself.
 */
package com.solvelin.wallpaper.canvas.engine;

import android.content.Context;
import android.content.SharedPreferences;
import android.support.annotation.NonNull;

import com.solvelin.wallpaper.engine.Params;

public class CanvasParams<CER extends CanvasEngineRenderer> extends Params {

    public int SAMPLE_SIZE = 1;
    /**
     * The renderer sets this to SCALE times SAMPLE_SIZE.
     */
    public float BITMAP_SCALE = 1;
    public float SCALE = 1;

	@NonNull
	public CER renderer;


	/**
	 * A boxed Boolean, so it is null until the renderer sets it.
	 */
	public Boolean isLandscape;
	public int bgWidth;
	public int bgHeight;


	public CanvasParams(@NonNull Context context, @NonNull SharedPreferences preferences, @NonNull CER renderer) {
		super(context, preferences);
		this.renderer = renderer;
	}
}
