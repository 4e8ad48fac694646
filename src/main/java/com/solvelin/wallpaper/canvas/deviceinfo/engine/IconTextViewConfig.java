/*
 * A text view that also draws an optional bitmap at a fixed offset from the text's drawing point.
 * The bitmap is tinted to the current text color through an SRC_IN filter, and setColor rebuilds
 * that filter so the icon keeps matching the text.
 */
package com.solvelin.wallpaper.canvas.deviceinfo.engine;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;

import com.solvelin.wallpaper.canvas.engine.CanvasParams;
import com.solvelin.wallpaper.canvas.engine.TextViewConfig;

public class IconTextViewConfig extends TextViewConfig {
	
	Bitmap iconBitmap;
	Paint iconPaint = new Paint();
	float iconPositionX, iconPositionY;
	
	public IconTextViewConfig(CanvasParams params, float xPct, float yPct) {
		super(params, xPct, yPct);
	}
	
	public void setIcon(Bitmap bitmap, float positionX, float positionY) {
		iconBitmap = bitmap;
		iconPaint.setColorFilter(new PorterDuffColorFilter(COLOR, PorterDuff.Mode.SRC_IN));
		iconPositionX = positionX;
		iconPositionY = positionY;
	}
	
	@Override
	public void draw(Canvas canvas, int x, int y) {
		super.draw(canvas, x, y);
		
		if(iconBitmap != null) {
			// The icon offsets are added to the x and y passed to draw, so the icon moves together
			// with the text.
			canvas.drawBitmap(iconBitmap, x + iconPositionX, y + iconPositionY, iconPaint);
		}
	}
	
	@Override
	public void setColor(int color) {
		super.setColor(color);
		// COLOR is read after super.setColor, so the filter uses the color just set.
		iconPaint.setColorFilter(new PorterDuffColorFilter(COLOR, PorterDuff.Mode.SRC_IN));
	}
}
