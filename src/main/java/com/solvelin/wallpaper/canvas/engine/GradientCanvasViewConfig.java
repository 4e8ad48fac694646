/*
 * Canvas root whose background is a vertical linear gradient from a top color to a bottom color.
 * The shader is built at initialize and rebuilt whenever either color setter runs. Each draw
 * paints the full canvas with it before the children.
 */
package com.solvelin.wallpaper.canvas.engine;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Shader;
import android.support.annotation.NonNull;

public class GradientCanvasViewConfig extends CanvasViewConfig {

    protected int BACKGROUND_COLOR_TOP = Color.WHITE;

    protected int BACKGROUND_COLOR_BOTTOM = Color.BLACK;

    Paint gradientPaint = new Paint();
    Shader shader;


    public GradientCanvasViewConfig(@NonNull CanvasParams params) {
        super(params);
    }


    @Override
    public void initialize(@NonNull String reason) {
        super.initialize(reason);

        updateBackgroundShader();
    }


    void updateBackgroundShader() {
        // The gradient spans y=0 to bgHeight. CLAMP extends the end colors past that, so canvas
        // rows below bgHeight show the bottom color.
        shader = new LinearGradient(0, 0, 0, params.bgHeight,
                BACKGROUND_COLOR_TOP,
                BACKGROUND_COLOR_BOTTOM,
                Shader.TileMode.CLAMP);
        gradientPaint.setShader(shader);
    }


    @Override
    public void drawWithChildren(Canvas canvas, int canvasLeft, int canvasTop, int w, int h, float offsetX, float offsetY) {
        // The rectangle covers the given width and height from the canvas origin, not from
        // canvasLeft or canvasTop.
        canvas.drawRect(new RectF(0, 0, w, h), gradientPaint);

        super.drawWithChildren(canvas, canvasLeft, canvasTop, w, h, 0, 0);
    }


    public void setBackgroundColorTop(int color) {
        BACKGROUND_COLOR_TOP = color;
        // Rebuilding here makes the new color show on the next draw without another initialize.
        updateBackgroundShader();
    }

    public void setBackgroundColorBottom(int color) {
        BACKGROUND_COLOR_BOTTOM = color;
        updateBackgroundShader();
    }
}
