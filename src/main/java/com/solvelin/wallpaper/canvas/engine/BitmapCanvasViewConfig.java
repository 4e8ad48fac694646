/*
 * Draws a resource bitmap as the background layer, then its children. initialize loads the bitmap
 * once, each draw asks CachedSizedTintedBitmap for a bitmap at the current background size, and
 * destroy disposes it.
 */
package com.solvelin.wallpaper.canvas.engine;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.support.annotation.NonNull;

import com.solvelin.wallpaper.graphics.CachedSizedTintedBitmap;
import com.zalvotec.debug.D;

public class BitmapCanvasViewConfig extends CanvasViewConfig {
	protected int drawableResId;
	protected CachedSizedTintedBitmap cstBitmap;

	public BitmapCanvasViewConfig(CanvasParams params, int drawableResId) {
		super(params);
		this.drawableResId = drawableResId;
	}

	@Override
	public void initialize(@NonNull String parentPath) {
		super.initialize(parentPath);

		Bitmap bitmap = CanvasEngineRenderer.getBitmap(params, drawableResId);
		cstBitmap = new CachedSizedTintedBitmap(bitmap);
	}

	@Override
	public void drawWithChildren(Canvas canvas, int bgLeft, int bgTop, int bgWidth, int bgHeight, float parentX, float parentY) {
		try {
			if (!cstBitmap.isImp()) {
				Bitmap bitmap = cstBitmap.getBitmap(bgWidth, bgHeight, 0);
				canvas.drawBitmap(bitmap, bgLeft, bgTop, null);
			}

			// Children get 0, 0 as their parent origin, not the parentX and parentY passed in.
			super.drawWithChildren(canvas, bgLeft, bgTop, bgWidth, bgHeight, 0, 0);
		} catch (Throwable ex) {
			D.w("canvas=" + canvas);
			D.printCallers();
			// The canvas and callers are logged, then the error still propagates.
			throw ex;
		}
	}

	@Override
	public void destroy() {
		// cstBitmap stays null if initialize never ran.
		if (cstBitmap != null)
			cstBitmap.dispose();

		super.destroy();
	}
}
