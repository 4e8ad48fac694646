package com.zalvotec.Common;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.IOException;
import java.io.InputStream;

public class BitmapLoader {

	public static class LoadOptions {
		/** Power of 2: 2 decodes every other pixel of each row and column. */
		public int sampleSize;

		public LoadOptions(int sampleSize) {
			this.sampleSize = sampleSize;
		}
	}

	/**
	 * Decodes a drawable's own pixels, not scaled to the screen density, sub-sampled by
	 * options.sampleSize. Null when it cannot be decoded.
	 */
	public static Bitmap getNativeBitmapFromResource(Context context, int resId, LoadOptions options) throws IOException {
		BitmapFactory.Options o = new BitmapFactory.Options();
		o.inScaled = false;
		o.inSampleSize = Math.max(1, options.sampleSize);
		o.inPreferredConfig = Bitmap.Config.ARGB_8888;
		InputStream in = context.getResources().openRawResource(resId);
		try {
			return BitmapFactory.decodeStream(in, null, o);
		} finally {
			in.close();
		}
	}
}
