package com.solvelin.wallpaper.canvas.engine;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.service.wallpaper.WallpaperService;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.view.SurfaceHolder;

import com.solvelin.appsupport.graphics.Size;
import com.solvelin.appsupport.helper.AH;
import com.solvelin.wallpaper.canvas.CanvasLiveSettingsActivity;
import com.solvelin.wallpaper.canvas.CanvasLiveWallpaperService;
import com.solvelin.wallpaper.engine.Config;
import com.solvelin.wallpaper.engine.EngineRenderer;
import com.zalvotec.Common.BitmapLoader;
import com.zalvotec.debug.D;
import com.zalvotec.messagers.TimerHandler;

import java.io.IOException;
import java.util.ArrayList;

/**
 * config is built on a background thread; draw() skips until it exists.
 */
public abstract class CanvasEngineRenderer<CVC extends CanvasViewConfig> extends EngineRenderer { // Handles rendering too (draw())
	protected CVC config; // Initialized asynchronously
	Thread pendingResetThread;
	protected SurfaceHolder sh;

	/**
	 * Failures, including a zero-sized result, surface as Error, so callers need no checked
	 * handling.
	 */
	public static Bitmap getBitmap(@NonNull CanvasParams params, int bgBitmapId) {
		try {
			Bitmap bgBitmap = BitmapLoader.getNativeBitmapFromResource(params.context, bgBitmapId, new BitmapLoader.LoadOptions(params.SAMPLE_SIZE));
			if (bgBitmap == null)
				throw new Error("Invalid bmp=" + bgBitmap);

			if (bgBitmap.getWidth() <= 0)
				throw new Error("Invalid bmp.getWidth()=" + bgBitmap.getWidth());

			if (bgBitmap.getHeight() <= 0)
				throw new Error("Invalid bmp.getHeight()<=0=" + bgBitmap.getHeight());

			return bgBitmap;
		} catch (IOException e) {
			throw new Error(e);
		}
	}

	public static Bitmap getScaledBitmap(@NonNull CanvasParams params, int bgBitmapId) {
		// The decode is already subsampled by SAMPLE_SIZE, and BITMAP_SCALE = scale * sampleSize
		// brings the result to original * scale. Example: scale 0.333, sample 2 → half size ×
		// 0.667.
		return getBitmap(getBitmap(params, bgBitmapId), params.BITMAP_SCALE);
	}

	public static Bitmap getBitmap(Bitmap bmp, float scale) {
		// Truncation: a scale below 1/width gives a width of 0, which createScaledBitmap rejects.
		int width = (int) (bmp.getWidth() * scale);
		int height = (int) (bmp.getHeight() * scale);
		return Bitmap.createScaledBitmap(bmp, width, height, true);
	}


	protected float scale = 1;
	protected int bgX = 0;
	protected int bgY = 0;
	protected int bgWidth = 0;
	protected int bgHeight = 0;

	protected int sampleSize = 1;


	protected int screenWidth = 0;
	protected int screenHeight = 0;
	protected boolean visible = true;
	/**
	 * -1 means no offset has been received yet; initConfig replaces it with the background center.
	 */
	float xOffset = -1; // pending value
	float yOffset = -1; // pending value


	// -------------------------------------
	// Callbacks
	public interface OnVisibilityChangedListener {
		void onVisibilityChanged(boolean visible);
	}

	ArrayList<OnVisibilityChangedListener> onVisibilityChangedListeners = new ArrayList<OnVisibilityChangedListener>();


	@Nullable
	Thread initializationThread = null;


	public CanvasEngineRenderer(Context context) {
		super(context);
	}


	public void initConfigAsync(final Runnable onFinishedListener) {
		initializationThread = new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					initConfig();
					// A thread cancelled by destroyConfig leaves the engine uninitialised.
					if (Thread.currentThread().isInterrupted())
						return;
					// The finish listener always runs on the UI thread.
					AH.runOnUI(context, new Runnable() {
						@Override
						public void run() {
							runListener(onFinishedListener);
						}
					});

				} catch (Throwable ex) {
					// Errors are rethrown unless disposeInitializationThread interrupted this
					// thread to cancel it.
					if (!Thread.currentThread().isInterrupted())
						throw ex;
					else {
						D.e("ERROR IGNORED (we cancelled thread)");
						ex.printStackTrace();
					}
				}
			}
		});
		initializationThread.start();
	}

	public void initConfig() {
		// Shares the lock with destroyConfig, so config cannot be destroyed mid-build.
		synchronized (this) {
			// An initialization thread cancelled before it got the lock builds nothing.
			if (Thread.currentThread().isInterrupted())
				return;
			try {
				Size screen = AH.getDeviceSize(context);
				screenWidth = screen.width;
				screenHeight = screen.height;

				// The 3840-pixel square background must cover the larger screen side. Example:
				// 1080x2340 → max(0.281, 0.609) = 0.609, so bg = 2340.
				scale = Math.max(screenWidth / (float) 3840, screenHeight / (float) 3840);    // BG is square (width = height)


				// Hint to make better down-scaling
				sampleSize = (int) (Math.pow(2, (int) (Math.log(1 / scale) / Math.log(2))));
				// We keep the square: WIDTH = HEIGHT
				bgWidth = (int) (3840 * scale);
				bgHeight = (int) (3840 * scale);

				config = getNewConfig();
				config.params.SAMPLE_SIZE = sampleSize;
				config.params.BITMAP_SCALE = scale * sampleSize;    // Compute it once
				config.params.SCALE = scale;    // Compute it once, default for subclasses
				config.params.bgWidth = bgWidth;
				config.params.bgHeight = bgHeight;
				config.params.isLandscape = Boolean.valueOf(screenWidth > screenHeight);
				config.initialize("CONFIG");

				// Keeps an offset that arrived before config was ready.
				if (xOffset == -1)
					xOffset = config.BACKGROUND_CENTER_X;
				if (yOffset == -1)
					yOffset = config.BACKGROUND_CENTER_Y;

				updateOffset();
			} catch (Throwable ex) {
				ex.printStackTrace();
				throw ex;
			}
		}
	}

	protected abstract CVC getNewConfig();

	void updateOffset() {
		// bg is never smaller than the screen, so bgX ≤ 0. Example: screen 1080, bg 2340, offset
		// 0.5 → bgX = -630.
		bgX = (int) ((screenWidth - bgWidth) * xOffset);
		bgY = (int) ((screenHeight - bgHeight) * yOffset);
		invalidate();    // Trigger redraw (especially useful when config is ready xOFfset is known, but no extra onOffsetsChanged() is called)
	}

	@Override
	public void onCreate(SurfaceHolder surfaceHolder) {
		D.w("this=" + this);
		this.sh = surfaceHolder;
	}

	@Override
	public void onVisibilityChanged(boolean visible) {
		this.visible = visible;
		// timerHandler is null until the first onSurfaceCreated.
		if (timerHandler != null) {
			if (visible)
				startTimer();
			else
				timerHandler.stop();
		}

		for (OnVisibilityChangedListener l : onVisibilityChangedListeners)
			l.onVisibilityChanged(visible);
	}

	void startTimer() {
		if (initialized) { // Needed when preference changes that alters visibility and surface is not created before
			if (visible)
				timerHandler.start();
		}
	}

	@Override
	public void onSurfaceCreated(SurfaceHolder sh) {
		D.w();
		visible = true;    // Ensure we are visible when surface is created
		// Ticks every 33 ms, roughly 30 redraws per second.
		timerHandler = new TimerHandler(new TimerController(), 33, false);
	}

	private void init(SurfaceHolder surfaceHolder, Runnable onFinishedListener) {
		this.sh = surfaceHolder;

		// We have to init config here, not on creation, because some settings depend on surface dimensions itself
		if (this.config == null) {
			// One initialization at a time: its listener finishes what a second call would.
			if (initializationThread == null)
				initConfigAsync(onFinishedListener);
		} else
			runListener(onFinishedListener);
	}

	protected void runListener(Runnable onFinishedListener) {
		if (onFinishedListener != null)
			onFinishedListener.run();
	}

	/**
	 * Can be called multiple times during lifecycle (ex: on scaling / screen lock / unlock)
	 */
	@Override
	public void onSurfaceChanged(SurfaceHolder surfaceHolder, int format, int width, int height, final Runnable onFinishedListener) {
		D.w();

		// destroy() is empty here, so an existing config is kept and the listener runs
		// immediately.
		destroy();
		init(surfaceHolder, new Runnable() {
			public void run() {
				disposeInitializationThread();
				// Set only after config is ready; onOffsetsChanged and startTimer depend on it.
				initialized = true;
				startTimer();
				runListener(onFinishedListener);
			}
		});
	}

	boolean initialized = false;

	void disposeInitializationThread() {
		if (initializationThread != null)
			initializationThread.interrupt();    // Stop non-UI thread
		initializationThread = null;
	}


	@Override
	public void onDestroy() {
		destroyConfig();
		super.onDestroy();
	}

	void destroyConfig() {
		synchronized (this) {
			if (config != null) {
				config.destroy();
				config = null;

				D.w("config=null for context=" + context);
				D.w("config=null for this=" + this);
			}

			// Interrupting marks a running initialization as cancelled, so its errors are logged
			// rather than thrown.
			disposeInitializationThread();

			initialized = false;
		}
	}



	@Override
	public void onSurfaceDestroyed(SurfaceHolder surfaceHolder) {
		D.w();
		// With sh null, invalidate stops drawing.
		sh = null;

		// We always destroy graphics resources, because they take up memory and may not be released imediately by GC
		destroy();    // Does nothing in Renderer base class
	}

	/**
	 * Show a part of the BG wallpaper, to simulate "scrolling"; called on wallpaper swipe
	 * Invalidates whole screen - no local optimization
	 */
	@Override
	public void onOffsetsChanged(float xOffset, float yOffset, float xOffsetStep, float yOffsetStep, int xPixelOffset, int yPixelOffset) {
		if (initialized && config != null && config.swipeable) {
			// Offsets are ignored when both steps are 0 or both are -1, and in landscape xOffset
			// is left unchanged. yOffset is never updated here.
			if (xOffsetStep != 0 || yOffsetStep != 0)
				if (xOffsetStep != -1 || yOffsetStep != -1)
					if (!config.params.isLandscape) {
						// Make the middle swipe pos consistent with the background center position
						if (xOffset < 0.5)
							this.xOffset = +config.BACKGROUND_CENTER_X * (xOffset / 0.5f);
						else
							this.xOffset = config.BACKGROUND_CENTER_X + (1 - config.BACKGROUND_CENTER_X) * ((xOffset - 0.5f) / 0.5f);
					}

			updateOffset();
		}
	}

	@Override
	public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
		if (context instanceof WallpaperService)
			D.w("context=" + context);
		if (context instanceof WallpaperService)
			D.w("this=" + this);
		if (context instanceof WallpaperService)
			D.w("key=" + key);
		if (context instanceof WallpaperService)
			D.w("config=" + config);

		if (config == null || key == null) // Do not set value if not ready
			return;

		if (context instanceof WallpaperService)
			D.w("sharedPreferences.contains(key)=" + sharedPreferences.contains(key));
		if (sharedPreferences.contains(key)) { // It's a pref, not a background setting
			// Keys look like prefix.a.b: the first component is skipped, middle ones resolve
			// nested Configs, and the last names the field. A null saved value is not applied.
			String[] comps = key.split("\\.");
			Config prev = config;
			for (int i = 1; i < comps.length; i++) {
				String comp = comps[i];
				Object v = prev.get(comp);
				if (v instanceof Config) // We have further components to resolve
					prev = (Config) v;
				else {    // Last component - field
					Config.FieldInfo fi = (Config.FieldInfo) prev.getFields().get(comp);
					v = prev.getSavedSettingValue(fi);
					if (v != null)
						prev.setSetting(context, fi, v);
				}
			}
		} else { // Key was removed: reset the whole config shortly after

			if (context instanceof WallpaperService)
				D.w("pendingResetThread=" + pendingResetThread);

			// Debounce: a burst of removals within 100 ms schedules a single reset; removals while
			// one is pending are ignored.
			if (pendingResetThread == null) {
				pendingResetThread = new Thread(new Runnable() {
					@Override
					public void run() {

						if (context instanceof WallpaperService)
							D.w("wait start context=" + context);

						try {
							Thread.sleep(100);
						} catch (InterruptedException e) {
							// Interruption drops the reset.
							return;
						}

						if (context instanceof WallpaperService)
							D.w("wait fin context=" + context);

						// Cleared before resetting, so a later removal can schedule a new reset.
						pendingResetThread = null;
						if (context instanceof WallpaperService)
							D.w("pendingResetThread=" + pendingResetThread);

						// Only these two context types are reset, and always on the UI thread.
						if (context instanceof CanvasLiveSettingsActivity) {
							final CanvasLiveSettingsActivity a = (CanvasLiveSettingsActivity) context;
							AH.runOnUI(context, new Runnable() {
								@Override
								public void run() {
									a.resetConfig();
								}
							});
						}

						if (context instanceof CanvasLiveWallpaperService) {
							final CanvasLiveWallpaperService s = (CanvasLiveWallpaperService) context;

							if (context instanceof WallpaperService)
								D.w("run on UI context=" + context);

							AH.runOnUI(context, new Runnable() {
								@Override
								public void run() {
									s.resetConfig();
								}
							});
						}
					}
				});

				if (context instanceof WallpaperService)
					D.w("pendingResetThread=" + pendingResetThread);
				pendingResetThread.start();
			}
		}
	}

	@Override
	public void setVolume(float volume) {
		// No audio here; to be overridden
	}


	public void draw(Canvas c) {
		if (config != null)
			config.drawWithChildren(c, bgX, bgY, bgWidth, bgHeight, 0, 0);
	}


	public CVC getConfig() {
		return config;
	}


	public void invalidate() {
		// Read once: onSurfaceDestroyed may clear the field while another thread draws.
		SurfaceHolder sh = this.sh;
		if (sh != null && visible) {
			// lockCanvas returns null when the surface is not ready; that frame is then skipped.
			Canvas c = sh.lockCanvas();
			if (c != null) {
				draw(c);

				try {
					sh.unlockCanvasAndPost(c);
				} catch (Throwable ex) {
					ex.printStackTrace();
				}
			} else
				D.w("canvas could not be locked to draw");
		}
	}

    /*
     * TIMER
     */

	protected TimerHandler timerHandler;

	class TimerController implements TimerHandler.ITimerController {
		@Override
		public void tick() {
			invalidate();
		}

		@Override
		public boolean shouldTimerBeRunning() {
			// Never stops itself; only visibility changes stop the timer.
			return true;
		}

	}

	public void addOnVisibilityChangedListener(OnVisibilityChangedListener l) {
		onVisibilityChangedListeners.add(l);
	}


	void destroy() { // To be overriden
	}

}
