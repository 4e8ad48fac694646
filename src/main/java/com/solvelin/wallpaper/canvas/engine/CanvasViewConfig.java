/*
 * Root config for a canvas-drawn wallpaper. It draws its child views from its own POSITION,
 * starting at (0,0), and ignores the offsets passed in. On initialize it calls invalidate with no
 * particular field.
 */
package com.solvelin.wallpaper.canvas.engine;

import android.graphics.Canvas;
import android.support.annotation.NonNull;

import com.solvelin.wallpaper.engine.Config;

public class CanvasViewConfig extends ViewConfig<CanvasParams> {

    float BACKGROUND_CENTER_X = .5f;
    float BACKGROUND_CENTER_Y = .5f;
    boolean swipeable = true;


    /**
     * Turns a fraction of the background width into pixels. For example, 0.25 of a 1080-wide
     * background gives 270.
     */
    public static float getPx(@NonNull CanvasParams params, float prc) {
        return params.bgWidth * prc;
    }

    public CanvasViewConfig(@NonNull CanvasParams params) {
        super(params, 0, 0);
    }


    @Override
    public void initialize(@NonNull String reason) {
        super.initialize(reason);

        invalidate((Config.FieldInfo) null);
    }


    @Override
    public void drawWithChildren(Canvas canvas, int canvasLeft, int canvasTop, int w, int h, float offsetX, float offsetY) {
        // Zero offsets replace the caller's, so the whole tree is laid out from this root's own
        // POSITION.
        super.drawWithChildren(canvas, canvasLeft, canvasTop, w, h, 0, 0);
    }
}
