/*
 * Drives a canvas wallpaper service through WallpaperHost on a 320×470 surface and checks the
 * rendered bitmap and the renderer's state. BackgroundService gives each engine a renderer whose
 * getNewConfig builds a bitmap config when the static drawable id is non-zero and a red colour
 * config otherwise, counting every build in the static built. start must set drawable before the
 * host is shown, because the config is built from it then.
 */
package com.solvelin.wallpaper.canvas.engine;

import static org.junit.Assert.*;

import android.graphics.Color;

import com.oajoo.wallpaper.canvas.deviceinfo.R;
import com.solvelin.appsupport.helper.AH;
import com.solvelin.wallpaper.LiveWallpaperService;
import com.solvelin.wallpaper.WallpaperHost;
import com.solvelin.wallpaper.canvas.CanvasLiveWallpaperService;
import com.solvelin.wallpaper.engine.EngineRenderer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.util.concurrent.Callable;

/** The canvas engine's colour and bitmap backgrounds, and swipe panning, from a wallpaper service. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class CanvasBackgroundsTest {

	public static class BackgroundService extends CanvasLiveWallpaperService {
		/**
		 * Resource id of the bitmap background; 0 selects the colour config.
		 */
		static int drawable;
		/**
		 * Count of configs built by all renderers. It is never reset, so tests compare it with a
		 * value read beforehand.
		 */
		static int built;

		@Override
		protected EngineRenderer getEngineBase() {
			// Each call gives a new renderer, which lets the lifecycle test drive renderers that
			// no engine owns.
			return new CanvasEngineRenderer<CanvasViewConfig>(this) {
				@Override
				protected CanvasViewConfig getNewConfig() {
					built++;
					CanvasParams params = new CanvasParams<>(context, AH.getSettings(context), this);
					if (drawable != 0)
						return new BitmapCanvasViewConfig(params, drawable);
					return new ColorCanvasViewConfig(params) {
						// Redeclaring the field is enough to make the background red, as
						// colourBackgroundShows checks.
						int BACKGROUND_COLOR = Color.RED;
					};
				}
			};
		}
	}

	WallpaperHost<BackgroundService> start(int drawable) {
		BackgroundService.drawable = drawable;
		return new WallpaperHost<>(BackgroundService.class, false).show(320, 470);
	}

	@Test
	public void colourBackgroundShows() {
		assertEquals(Color.RED, start(0).bitmap.getPixel(160, 235));
	}

	@Test
	public void bitmapBackgroundIsScaledToTheBackground() {
		// a 48 px white square (decoded at 1/8) drawn over the whole 470 px background square
		WallpaperHost<BackgroundService> host = start(R.drawable.paragraph);
		assertEquals(Color.WHITE, host.bitmap.getPixel(0, 0));
		assertEquals(Color.WHITE, host.bitmap.getPixel(319, 469));
	}

	@Test
	public void surfaceChangesBuildOneConfigAndNoneAfterDestroy() throws Exception {
		WallpaperHost<BackgroundService> host = start(0);
		final CanvasEngineRenderer<?> r = (CanvasEngineRenderer<?>) host.service.getEngineBase();
		int built = BackgroundService.built;
		r.onSurfaceCreated(host.holder);
		synchronized (r) { // the initialization waits for this lock
			// Two surface changes while initialization is held must still build only one config.
			r.onSurfaceChanged(host.holder, 0, 320, 470, null);
			r.onSurfaceChanged(host.holder, 0, 320, 470, null);
		}
		host.await(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return r.initialized;
			}
		});
		assertEquals(built + 1, BackgroundService.built);

		CanvasEngineRenderer<?> destroyed = (CanvasEngineRenderer<?>) host.service.getEngineBase();
		Thread initialization;
		destroyed.onSurfaceCreated(host.holder);
		synchronized (destroyed) {
			destroyed.onSurfaceChanged(host.holder, 0, 320, 470, null);
			// Read inside the lock, so the initialization thread exists but cannot finish before
			// onDestroy runs.
			initialization = destroyed.initializationThread;
			destroyed.onDestroy();
		}
		initialization.join();
		host.advance(100);
		assertEquals(built + 1, BackgroundService.built);
		assertNull(destroyed.getConfig());
		assertFalse(destroyed.initialized);
	}

	@Test
	public void swipePansASwipeableBackground() {
		WallpaperHost<BackgroundService> host = start(0);
		CanvasEngineRenderer<?> renderer = (CanvasEngineRenderer<?>) ((LiveWallpaperService.LiveEngine) host.engine).engineRenderer;
		// The 470 px background is 150 px wider than the surface; centred, its left edge sits at
		// -150 / 2 = -75.
		assertEquals(-75, renderer.bgX);
		host.engine.onOffsetsChanged(0, 0, 0.25f, 0, 0, 0);
		assertEquals(0, renderer.bgX);
		// An x offset of 1 aligns the right edges: 320 - 470 = -150, so bgX = -xOffset × 150.
		host.engine.onOffsetsChanged(1, 0, 0.25f, 0, 0, 0);
		assertEquals(320 - 470, renderer.bgX);
	}
}
