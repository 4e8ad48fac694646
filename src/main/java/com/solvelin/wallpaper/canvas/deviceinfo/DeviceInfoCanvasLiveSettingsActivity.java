/*
 * Settings screen for the device-info wallpaper: it hands the generic canvas settings activity a
 * new DeviceInfoCanvasEngineRenderer bound to this activity.
 */
package com.solvelin.wallpaper.canvas.deviceinfo;

import com.solvelin.wallpaper.canvas.CanvasLiveSettingsActivity;
import com.solvelin.wallpaper.canvas.deviceinfo.engine.DeviceInfoCanvasEngineRenderer;

public class DeviceInfoCanvasLiveSettingsActivity extends CanvasLiveSettingsActivity<DeviceInfoCanvasEngineRenderer> {

	@Override
	protected DeviceInfoCanvasEngineRenderer getEngineRenderer() {
		return new DeviceInfoCanvasEngineRenderer(this);
	}
}
