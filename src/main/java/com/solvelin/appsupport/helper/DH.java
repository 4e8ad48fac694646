package com.solvelin.appsupport.helper;

import android.content.Context;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.support.v4.content.ContextCompat;
import android.util.TypedValue;

/**
 * Drawable helpers.
 */
public class DH {

    /** The drawable tinted (SRC_IN) with the colour that the theme gives to the attribute. */
    public static Drawable getAttrTintedDrawable(Context context, int drawableRes, int attrRes) {
        TypedValue value = new TypedValue();
        context.getTheme().resolveAttribute(attrRes, value, true);
        int color = value.resourceId != 0 ? ContextCompat.getColor(context, value.resourceId) : value.data;
        Drawable d = ContextCompat.getDrawable(context, drawableRes).mutate();
        d.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        return d;
    }
}
