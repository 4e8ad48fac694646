/*
 * Base for drawable configs. Each has a fractional POSITION, a VISIBLE flag and an ordered list of
 * child configs gathered from its ViewConfig fields at initialize. Drawing recurses: a view's
 * position is added to its parent's, then scaled by the canvas width and height. set() passes the
 * changed field on to invalidate once the config is initialised.
 */
package com.solvelin.wallpaper.canvas.engine;

import android.graphics.Canvas;
import android.support.annotation.NonNull;

import com.solvelin.wallpaper.canvas.R;
import com.solvelin.wallpaper.engine.Config;
import com.solvelin.wallpaper.engine.Params;

import java.util.ArrayList;

public class ViewConfig<P extends Params> extends Config<P> {

    /**
     * Starts at (0,0). The constructor that takes a position overwrites X and Y.
     */
    public PositionSbConfig POSITION = new PositionSbConfig(params, 0, 0);

    public ViewConfig(@NonNull P params) {
        super(params);
    }

    public ViewConfig(@NonNull P params, float positionX, float positionY) {
        super(params);
        POSITION.X = positionX;
        POSITION.Y = positionY;
    }


    @Override
    public void initialize(@NonNull String reason) {
        super.initialize(reason);
        addChildrenViews();
    }


    /**
     * Children views order determines the drawing order
     */
    protected ArrayList<ViewConfig> childViewConfigs = new ArrayList<>();

    protected void addChildrenViews() {
        // Collects child configs found among this object's fields. The contains check stops a
        // repeated initialize, or one child held in two fields, from drawing twice.
        runForEachField(ViewConfig.class, false, childViewConfigs,
                new FieldInstanceRunnable<ViewConfig>() {
                    @Override
                    public void run(ViewConfig config) {
                        if (!childViewConfigs.contains(config))     // avoid adding the same child twice
                            childViewConfigs.add(config);
                    }
                });
    }


    public boolean VISIBLE = true;
    int VISIBLE_ICON = R.drawable.ic_visibility_black_24dp;

    @Override
    public void set(FieldInfo fi, Object value) {
        super.set(fi, value);
        // Before initialization set only stores the value; calling invalidate that early would
        // throw in TextViewConfig.
        if (initialised)
            invalidate(fi);
    }

    public void invalidate() {
        invalidate(null);
    }


    public void setPosition(float positionX, float positionY) {
        POSITION.X = positionX;
        POSITION.Y = positionY;
    }


    public void drawWithChildren(Canvas canvas, int canvasLeft, int canvasTop, int w, int h, float offsetX, float offsetY) {
        if (!VISIBLE)
            return;

        // Positions are relative. For example, a parent at 0.5 and a child X of 0.1 give 0.6,
        // which on a 1000-wide canvas lands at canvasLeft + 600.
        float contentX = offsetX + POSITION.X;
        float contentY = offsetY + POSITION.Y;

        // The parent draws first and the children follow in list order, so later children paint
        // over earlier ones.
        draw(canvas, (int) (canvasLeft + w * contentX), (int) (canvasTop + h * contentY));

        for (int i = 0; i < childViewConfigs.size(); i++) {
            ViewConfig vc = childViewConfigs.get(i);
            // A hidden child skips its whole subtree.
            if (vc.VISIBLE)
                vc.drawWithChildren(canvas, canvasLeft, canvasTop, w, h, contentX, contentY);
        }
    }


    /**
     * Hook for subclass drawing at the view's pixel point; the base version draws nothing.
     */
    public void draw(Canvas canvas, int canvasLeft, int canvasTop) {
    }

    public void invalidate(final FieldInfo fi) {

    }
}
