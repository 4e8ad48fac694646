/*
 * A horizontally scrolling row: the constructor puts one LinearLayout strip inside the scroll
 * view, and addTab appends each tab to it at full height. Separators use the strip's divider
 * drawable.
 */
package com.solvelin.appsupport.components;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;

/**
 * A horizontally scrolling strip of tab views.
 */
public class TabsView<T> extends HorizontalScrollView {

    protected LinearLayout strip;

    public TabsView(Context context) {
        this(context, null);
    }

    public TabsView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Scrolling works by touch; no scrollbar is drawn.
        setHorizontalScrollBarEnabled(false);
        strip = new LinearLayout(context);
        strip.setOrientation(LinearLayout.HORIZONTAL);
        GradientDrawable divider = new GradientDrawable();
        divider.setColor(Color.LTGRAY);
        // A 1 by 1 px light grey drawable, drawn only after setUseSeparators(true).
        divider.setSize(1, 1);
        strip.setDividerDrawable(divider);
        // Wrap-content width lets the strip grow wider than the view, which is what makes it
        // scroll.
        addView(strip, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT));
    }

    /** Thin lines between the tabs. */
    public void setUseSeparators(boolean useSeparators) {
        strip.setShowDividers(useSeparators ? LinearLayout.SHOW_DIVIDER_MIDDLE : LinearLayout.SHOW_DIVIDER_NONE);
    }

    /** Adds the view at the end of the strip, with LinearLayout.LayoutParams. */
    public void addTab(View tab) {
        strip.addView(tab, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT));
    }

    public int getScroll() {
        // Horizontal scroll offset in pixels.
        return getScrollX();
    }
}
