/*
 * Renderer for the device-info wallpaper: it builds its DeviceInfoCanvasViewConfig from
 * CanvasParams that carry the context, the result of AH.getSettings and the renderer itself. It
 * also sets the timer interval to 500 once the surface is created.
 */
package com.solvelin.wallpaper.canvas.deviceinfo.engine;

import android.content.Context;
import android.view.SurfaceHolder;

import com.solvelin.appsupport.helper.AH;
import com.solvelin.wallpaper.canvas.engine.CanvasEngineRenderer;
import com.solvelin.wallpaper.canvas.engine.CanvasParams;
import com.zalvotec.debug.D;

public class DeviceInfoCanvasEngineRenderer extends CanvasEngineRenderer<DeviceInfoCanvasViewConfig> {

	public DeviceInfoCanvasEngineRenderer(Context context) {
		super(context);
	}

	@Override
	protected DeviceInfoCanvasViewConfig getNewConfig() {
		return new DeviceInfoCanvasViewConfig(new CanvasParams<>(context, AH.getSettings(context), this));
	}

	@Override
	public void onSurfaceCreated(SurfaceHolder holder) {
		super.onSurfaceCreated(holder);
		// Set after the base class has finished its own setup for the new surface.
		timerHandler.setInterval(500);
	}

	@Override
	public void onSurfaceDestroyed(SurfaceHolder holder) {
		D.w();
		super.onSurfaceDestroyed(holder);

	}
}
