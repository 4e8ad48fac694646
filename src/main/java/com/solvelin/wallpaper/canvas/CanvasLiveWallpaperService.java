/*
 * Re-creates the configuration of every running wallpaper engine: each renderer's current config,
 * if any, is destroyed, and then the renderer initialises a fresh one.
 */
package com.solvelin.wallpaper.canvas;

import com.solvelin.wallpaper.LiveWallpaperService;
import com.solvelin.wallpaper.canvas.engine.CanvasEngineRenderer;
import com.solvelin.wallpaper.engine.Config;
import com.zalvotec.debug.D;

public abstract class CanvasLiveWallpaperService extends LiveWallpaperService {

    public void resetConfig() {
        D.w("this=" + this);
        for(LiveWallpaperService.LiveEngine le : engines) {
            CanvasEngineRenderer renderer = (CanvasEngineRenderer) le.engineRenderer;
            Config config = renderer.getConfig();
            if(config != null)
                config.destroy();
            renderer.initConfig();
        }
    }
}
