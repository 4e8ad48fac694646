package com.solvelin.wallpaper.engine;

import android.content.Context;
import android.content.SharedPreferences;
import android.view.SurfaceHolder;

import com.solvelin.appsupport.helper.AH;

/**
 * Draws a wallpaper for a live engine or a settings preview. It listens to the app's settings
 * from creation until onDestroy, so a saved change reaches every running renderer.
 */
public abstract class EngineRenderer implements SharedPreferences.OnSharedPreferenceChangeListener {
	protected Context context;
	public boolean isPreview;

	public EngineRenderer(Context context) {
		this.context = context;
		AH.getSettings(context).registerOnSharedPreferenceChangeListener(this);
	}

	public abstract void onCreate(SurfaceHolder surfaceHolder);

	public abstract void onVisibilityChanged(boolean visible);

	public abstract void onSurfaceCreated(SurfaceHolder surfaceHolder);

	public abstract void onSurfaceChanged(SurfaceHolder surfaceHolder, int format, int width, int height, Runnable onFinishedListener);

	public abstract void onSurfaceDestroyed(SurfaceHolder surfaceHolder);

	public abstract void onOffsetsChanged(float xOffset, float yOffset, float xOffsetStep, float yOffsetStep, int xPixelOffset, int yPixelOffset);

	public abstract void setVolume(float volume);

	public void onDestroy() {
		AH.getSettings(context).unregisterOnSharedPreferenceChangeListener(this);
	}
}
