/*
 * Live wallpaper service for the device-info canvas: each call to getEngineBase builds a new
 * DeviceInfoCanvasEngineRenderer bound to this service, which the base class then drives.
 */
package com.solvelin.wallpaper.canvas.deviceinfo;

import com.solvelin.wallpaper.canvas.CanvasLiveWallpaperService;
import com.solvelin.wallpaper.canvas.deviceinfo.engine.DeviceInfoCanvasEngineRenderer;
import com.solvelin.wallpaper.engine.EngineRenderer;

public class DeviceInfoCanvasLiveWallpaperService extends CanvasLiveWallpaperService {

	@Override
	protected EngineRenderer getEngineBase() {
		return new DeviceInfoCanvasEngineRenderer(this);
	}
}
