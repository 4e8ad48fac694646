/*
 * Tapping the entry opens a dialog with a swatch and three seekbars, one per colour byte; each
 * move rewrites that byte of color, repaints the swatch and calls the listener with the new value.
 */
package com.solvelin.appsupport.components.menu;

import android.content.Context;
import android.graphics.Color;
import android.view.MenuItem;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.SeekBar;

/**
 * A colour chosen with red, green and blue seekbars over a swatch; the alpha is kept.
 */
public class ColorMenu extends ButtonMenu {

    public interface OnColorChangedListener {
        void onChanged(int color, boolean fromUser);
    }

    public int color;
    final OnColorChangedListener onColorChangedListener;

    public ColorMenu(String title, int icon, int color, Context context, OnColorChangedListener listener) {
        super(title, icon, null, null);
        this.color = color;
        this.onColorChangedListener = listener;
    }

    @Override
    boolean onClick(MenuToolbar toolbar, MenuItem item) {
        Context context = toolbar.getDialogContext();
        LinearLayout layout = new LinearLayout(context);
        layout.setOrientation(LinearLayout.VERTICAL);
        final View swatch = new View(context);
        swatch.setBackgroundColor(color);
        // The swatch is 48 dp tall.
        layout.addView(swatch, LinearLayout.LayoutParams.MATCH_PARENT, (int) (48 * context.getResources().getDisplayMetrics().density));
        // Bit offsets of red, green and blue; bits 24 to 31 (alpha) are never touched.
        final int[] shifts = {16, 8, 0};
        for (final int shift : shifts) {
            SeekBar seekBar = new SeekBar(context);
            seekBar.setMax(255);
            // Example: 0xFF3F51B5 at shift 8 gives 0x51, so the green bar starts at 81.
            seekBar.setProgress((color >> shift) & 0xff);
            // The listener is set after setProgress, so opening the dialog reports no change.
            seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public void onProgressChanged(SeekBar s, int progress, boolean fromUser) {
                    // Clears the byte, then ORs in the new one: green 200 on 0xFF3F51B5 gives
                    // 0xFF3FC8B5.
                    color = (color & ~(0xff << shift)) | (progress << shift);
                    swatch.setBackgroundColor(color);
                    onColorChangedListener.onChanged(color, fromUser);
                }

                @Override
                public void onStartTrackingTouch(SeekBar s) {
                }

                @Override
                public void onStopTrackingTouch(SeekBar s) {
                }
            });
            layout.addView(seekBar);
        }
        showDialog(toolbar, layout, null);
        return true;
    }
}
