/*
 * Holds one app's package name, display label and icon bitmap in public fields that the
 * constructor fills and callers may reassign.
 */
package com.zalvotec.appchooser;

import android.graphics.Bitmap;

/**
 * An app shown in the app strip.
 */
public class App {

    public String packageName;
    public String label;
    public Bitmap iconBitmap;

    public App(String packageName, String label, Bitmap iconBitmap) {
        this.packageName = packageName;
        this.label = label;
        this.iconBitmap = iconBitmap;
    }
}
