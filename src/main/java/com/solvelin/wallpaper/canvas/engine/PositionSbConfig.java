/*
 * Holds a view's position as two user-configurable fractions, X and Y, each bounded 0 to 1 and
 * shown as a percentage. It also holds the icons for the control and for each axis.
 */
package com.solvelin.wallpaper.canvas.engine;

import com.solvelin.wallpaper.canvas.R;
import com.solvelin.wallpaper.engine.Params;
import com.solvelin.wallpaper.engine.SbConfig;
import com.solvelin.wallpaper.engine.UserConfigurable;

public class PositionSbConfig extends SbConfig {

    // SeekBars
    @UserConfigurable()
    public float X = 0;

    @UserConfigurable()
    public float Y = 0;

    int ICON = R.drawable.ic_my_location_black_24dp;
    float X_MIN = 0;
    float X_MAX = 1;
    int X_ICON = R.drawable.ic_swap_horiz_black_24dp;
    boolean X_SHOW_AS_PERCENTAGE = true;


    float Y_MIN = 0;
    float Y_MAX = 1;
    int Y_ICON = R.drawable.ic_swap_vert_black_24dp;
    boolean Y_SHOW_AS_PERCENTAGE = true;


    /**
     * ViewConfig.drawWithChildren multiplies these fractions by the canvas width and height to get
     * pixels.
     */
    public PositionSbConfig(Params params, float x, float y) {
        super(params);
        X = x;
        Y = y;
    }
}
