package com.solvelin.wallpaper.graphics;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.Rect;

/**
 * A source bitmap drawn at a requested size and tint; the result is kept while size and tint stay.
 */
public class CachedSizedTintedBitmap {
	private Bitmap source;
	private Bitmap cached;
	private int width, height, tint;

	public CachedSizedTintedBitmap(Bitmap source) {
		this.source = source;
	}

	/** True when there is no usable source (none, or disposed). */
	public boolean isImp() {
		return source == null || source.isRecycled();
	}

	/** The source scaled to width x height, tinted (SRC_IN) when tint != 0. */
	public Bitmap getBitmap(int width, int height, int tint) {
		if (cached == null || width != this.width || height != this.height || tint != this.tint) {
			if (cached != null)
				cached.recycle();
			cached = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
			Paint p = new Paint(Paint.FILTER_BITMAP_FLAG);
			if (tint != 0)
				p.setColorFilter(new PorterDuffColorFilter(tint, PorterDuff.Mode.SRC_IN));
			new Canvas(cached).drawBitmap(source, null, new Rect(0, 0, width, height), p);
			this.width = width;
			this.height = height;
			this.tint = tint;
		}
		return cached;
	}

	public void dispose() {
		if (cached != null)
			cached.recycle();
		if (source != null)
			source.recycle();
		cached = null;
		source = null;
	}
}
