/*
 * Canvas root that fills the whole canvas with one solid color, then draws the child views on top.
 */
package com.solvelin.wallpaper.canvas.engine;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.support.annotation.NonNull;

public class ColorCanvasViewConfig extends CanvasViewConfig {

    int BACKGROUND_COLOR = Color.LTGRAY;


    public ColorCanvasViewConfig(@NonNull CanvasParams params) {
        super(params);
    }


    @Override
    public void drawWithChildren(Canvas canvas, int canvasLeft, int canvasTop, int w, int h, float offsetX, float offsetY) {
        // SRC mode replaces every pixel, alpha included, instead of blending over what the canvas
        // held before.
        canvas.drawColor(BACKGROUND_COLOR, PorterDuff.Mode.SRC);

        super.drawWithChildren(canvas, canvasLeft, canvasTop, w, h, 0, 0);
    }
}
