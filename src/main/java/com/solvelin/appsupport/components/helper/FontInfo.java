package com.solvelin.appsupport.components.helper;

import android.content.res.AssetManager;
import android.graphics.Typeface;

/**
 * A font by name: a device font family when deviceFontName is given, else the app's asset
 * fonts/NAME.ttf.
 */
public class FontInfo {
	private final AssetManager assets;
	private final String name;
	private final String deviceFontName;

	public FontInfo(AssetManager assets, String name, String deviceFontName) {
		this.assets = assets;
		this.name = name;
		this.deviceFontName = deviceFontName;
	}

	public String getName() {
		return name;
	}

	/** The typeface, or null when the asset font cannot be loaded. */
	public Typeface tryGetTypeface() {
		if (deviceFontName != null)
			return Typeface.create(deviceFontName, Typeface.NORMAL);
		try {
			return Typeface.createFromAsset(assets, "fonts/" + name + ".ttf");
		} catch (RuntimeException e) {
			return null;
		}
	}
}
