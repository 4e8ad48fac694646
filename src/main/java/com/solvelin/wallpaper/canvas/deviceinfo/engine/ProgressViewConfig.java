/*
 * Draws one progress bar from an inactive and an active bitmap, both tinted by COLOR. In tiled
 * mode it draws maxProgress copies stepped by spacingX and spacingY, and the first progress of
 * them are active. In stretched mode the active bitmap is scaled over the inactive one to the
 * filled fraction. setTiledBar and setStretchedBar load bitmaps by resource id and pass setGraph
 * only the values their mode uses.
 */
package com.solvelin.wallpaper.canvas.deviceinfo.engine;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.Rect;

import com.solvelin.wallpaper.canvas.engine.CanvasEngineRenderer;
import com.solvelin.wallpaper.canvas.engine.CanvasParams;
import com.solvelin.wallpaper.canvas.engine.CanvasViewConfig;
import com.solvelin.wallpaper.canvas.engine.ViewConfig;

public class ProgressViewConfig extends ViewConfig<CanvasParams> {
	int COLOR = Color.BLUE;

	Bitmap barInactive, barActive;
	float spacingX, spacingY;
	int width, height;
	int maxProgress = 10;

	int progress = 0;

	boolean inverted = false, isTiled = false;

	Rect tmpRect = new Rect();

	public ProgressViewConfig(CanvasParams params, float x, float y) {
		super(params, x, y);
	}

	public void setTiledBar(int barInactiveRes, int barActiveRes, float spacingX, float spacingY) {
		setGraph(
				CanvasEngineRenderer.getScaledBitmap(params, barInactiveRes),
				CanvasEngineRenderer.getScaledBitmap(params, barActiveRes),
				spacingX, spacingY,
				0, 0,
				true);
	}

	public void setStretchedBar(int barInactiveRes, int barActiveRes, float width, float height) {
		setGraph(
				CanvasEngineRenderer.getScaledBitmap(params, barInactiveRes),
				CanvasEngineRenderer.getScaledBitmap(params, barActiveRes),
				0, 0, width, height,
				false);
	}

	public void setGraph(Bitmap barInactive, Bitmap barActive, float spacingXDp, float spacingYDp, float widthDp, float heightDp, boolean tiled) {
		this.barInactive = barInactive;
		this.barActive = barActive;
		// SRC_IN keeps each bitmap's alpha and paints it in COLOR; the filter captures the color
		// now, which is why setColor rebuilds it.
		paint.setColorFilter(new PorterDuffColorFilter(this.COLOR, PorterDuff.Mode.SRC_IN));
		this.spacingX = spacingXDp;
		this.spacingY = spacingYDp;
		// Only width and height pass through getPx; the spacing values are used as given.
		this.width = (int) CanvasViewConfig.getPx(this.params, widthDp);
		this.height = (int) CanvasViewConfig.getPx(this.params, heightDp);
		this.isTiled = tiled;
	}

	@Override
	public void draw(Canvas c, int x, int y) {
		if (isTiled)
			for (int i = 0; i < maxProgress; i++) {
				boolean active = i < progress;
				// Inverted mirrors the slot, so filling starts from the far end: with maxProgress
				// 10 and progress 3, the active bars sit at slots 9, 8 and 7.
				int j = inverted ? (maxProgress - 1) - i : i;
				Bitmap b = active ? barActive : barInactive;
				c.drawBitmap(b, x + spacingX * j, y + spacingY * j, paint);
			}
		else {
			// inactive
			tmpRect.set(x, y, x + width, y + height);
			c.drawBitmap(barInactive, null, tmpRect, paint);
			// active
			tmpRect.set(x, y, x + width * progress / maxProgress, y + height);
			c.drawBitmap(barActive, null, tmpRect, paint);
		}
		super.draw(c, x, y);
	}

	public void setInverted(boolean value) {
		inverted = value;
	}

	public int getProgress() {
		return progress;
	}

	public void setProgress(int value) {
		progress = value;
	}

	public void setColor(int COLOR) {
		this.COLOR = COLOR;
		this.paint.setColorFilter(new PorterDuffColorFilter(this.COLOR, PorterDuff.Mode.SRC_IN));
	}

	public void setMaxProgress(int maxProgress) {
		this.maxProgress = maxProgress;
	}
}
