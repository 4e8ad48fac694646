/*
 * Edits one number through a dialog holding a label and a seekbar: onClick builds the control with
 * createControl and hands it to showDialog. The seekbar runs over STEPS positions, mapped linearly
 * onto min..max. Each user move writes the new number back into value, refreshes the label and
 * calls the listener, so the next opening starts from the last value.
 */
package com.solvelin.appsupport.components.menu;

import android.content.Context;
import android.view.MenuItem;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import java.util.Locale;

/**
 * A value between min and max set with a seekbar, shown as a percentage or with the given decimals.
 */
public class SeekbarMenu extends ButtonMenu {

    public interface OnChangedListener {
        void onChanged(double value);
    }

    /**
     * Seekbar resolution: the range is split into 1000 equal steps, whatever min and max are.
     */
    static final int STEPS = 1000;

    public double value;
    public final float min, max;
    public final boolean showAsPercentage;
    public final int decimals;
    final OnChangedListener onChangedListener;

    public SeekbarMenu(String title, int icon, Context context, float value, float min, float max,
                       boolean showAsPercentage, int decimals, Object tag, OnChangedListener listener) {
        super(title, icon, null, tag);
        this.value = value;
        this.min = min;
        this.max = max;
        this.showAsPercentage = showAsPercentage;
        this.decimals = decimals;
        this.onChangedListener = listener;
    }

    String format(double v) {
        // Percentages round v × 100, so 0.425 shows as "43%"; otherwise decimals 2 shows 0.5 as
        // "0.50", always with US digits.
        return showAsPercentage ? Math.round(v * 100) + "%" : String.format(Locale.US, "%." + decimals + "f", v);
    }

    /** The label and seekbar; moving it reports each new value. */
    View createControl(Context context) {
        LinearLayout layout = new LinearLayout(context);
        layout.setOrientation(LinearLayout.VERTICAL);
        final TextView label = new TextView(context);
        label.setText(title + ": " + format(value));
        SeekBar seekBar = new SeekBar(context);
        seekBar.setMax(STEPS);
        // Maps value to a position: min 0, max 2 and value 0.5 give round(0.25 × 1000) = 250; an
        // empty or reversed range puts the thumb at 0.
        seekBar.setProgress(max > min ? (int) Math.round((value - min) / (max - min) * STEPS) : 0);
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar s, int progress, boolean fromUser) {
                // Positions set by code, including the setProgress above, are not reported.
                if (!fromUser)
                    return;
                // Inverse mapping: position 250 with min 0 and max 2 gives 0 + 2 × 250 / 1000 =
                // 0.5.
                value = min + (max - min) * progress / (double) STEPS;
                label.setText(title + ": " + format(value));
                onChangedListener.onChanged(value);
            }

            @Override
            public void onStartTrackingTouch(SeekBar s) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar s) {
            }
        });
        layout.addView(label);
        layout.addView(seekBar);
        return layout;
    }

    @Override
    boolean onClick(MenuToolbar toolbar, MenuItem item) {
        showDialog(toolbar, createControl(toolbar.getDialogContext()), null);
        return true;
    }
}
