package com.solvelin.wallpaper;

import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.os.Looper;
import android.service.wallpaper.WallpaperService;
import android.view.SurfaceHolder;

import org.robolectric.Robolectric;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * The system's part in running a live wallpaper under Robolectric: creates the service and one
 * engine, attaches the engine (so isPreview() answers) and drives it on a SurfaceHolder whose
 * canvas draws into {@link #bitmap}.
 */
public class WallpaperHost<S extends WallpaperService> {
	public final S service;
	public final WallpaperService.Engine engine;
	public final SurfaceHolder holder;
	public Bitmap bitmap;
	private final AtomicInteger frames = new AtomicInteger();

	public WallpaperHost(Class<S> serviceClass, boolean preview) {
		service = Robolectric.setupService(serviceClass);
		engine = service.onCreateEngine();
		attach(engine, preview);
		holder = (SurfaceHolder) Proxy.newProxyInstance(SurfaceHolder.class.getClassLoader(),
				new Class<?>[]{SurfaceHolder.class}, new InvocationHandler() {
					@Override
					public Object invoke(Object proxy, Method m, Object[] args) {
						String name = m.getName();
						if (name.startsWith("lock"))
							return new Canvas(bitmap);
						if (name.equals("unlockCanvasAndPost"))
							frames.incrementAndGet();
						if (name.equals("getSurfaceFrame"))
							return new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight());
						if (name.equals("hashCode"))
							return System.identityHashCode(proxy);
						if (name.equals("equals"))
							return proxy == args[0];
						return m.getReturnType() == boolean.class ? Boolean.FALSE : null;
					}
				});
	}

	/** What the system does on binding: gives the engine its connection (allocated bare). */
	static void attach(WallpaperService.Engine engine, boolean preview) {
		try {
			Field connection = WallpaperService.Engine.class.getDeclaredField("mIWallpaperEngine");
			Field unsafeField = Class.forName("sun.misc.Unsafe").getDeclaredField("theUnsafe");
			unsafeField.setAccessible(true);
			Object unsafe = unsafeField.get(null);
			Object wrapper = unsafe.getClass().getMethod("allocateInstance", Class.class).invoke(unsafe, connection.getType());
			Field isPreview = connection.getType().getDeclaredField("mIsPreview");
			isPreview.setAccessible(true);
			isPreview.setBoolean(wrapper, preview);
			connection.setAccessible(true);
			connection.set(engine, wrapper);
		} catch (Exception e) {
			throw new AssertionError(e);
		}
	}

	/** create → surface created → surface changed → visible; returns once the first frame is posted. */
	public WallpaperHost<S> show(int width, int height) {
		bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		engine.onCreate(holder);
		engine.onSurfaceCreated(holder);
		engine.onSurfaceChanged(holder, PixelFormat.RGBA_8888, width, height);
		engine.onVisibilityChanged(true);
		await(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return frames.get() > 0;
			}
		});
		// lets what other threads do after a first frame reach the main looper
		for (int i = 0; i < 20; i++)
			step();
		return this;
	}

	/** Frames posted so far. */
	public int frames() {
		return frames.get();
	}

	/** Runs the main looper, letting other threads work, until done answers true (20 s at most). */
	public void await(Callable<Boolean> done) {
		long end = System.currentTimeMillis() + 20000;
		try {
			while (!done.call()) {
				if (System.currentTimeMillis() > end)
					throw new AssertionError("timed out");
				step();
			}
		} catch (Exception e) {
			throw new AssertionError(e);
		}
	}

	private void step() {
		try {
			Thread.sleep(10);
		} catch (InterruptedException e) {
			throw new AssertionError(e);
		}
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Moves the main looper's clock on, running what falls due (timer ticks). */
	public void advance(long ms) {
		shadowOf(Looper.getMainLooper()).idleFor(ms, TimeUnit.MILLISECONDS);
	}

	/** Hidden, surface destroyed, engine destroyed, service destroyed: as the system detaches. */
	public void destroy() {
		engine.onVisibilityChanged(false);
		engine.onSurfaceDestroyed(holder);
		engine.onDestroy();
		service.onDestroy();
	}

	public void savePng(File file) throws IOException {
		savePng(bitmap, file);
	}

	public static void savePng(Bitmap bitmap, File file) throws IOException {
		file.getParentFile().mkdirs();
		FileOutputStream out = new FileOutputStream(file);
		try {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		} finally {
			out.close();
		}
	}
}
