package com.solvelin.wallpaper.engine;

import android.content.Context;
import android.content.SharedPreferences;
import android.support.annotation.NonNull;

/**
 * What every config of one renderer shares: its context and the settings its values are saved in.
 */
public class Params {
	@NonNull
	public Context context;
	@NonNull
	public SharedPreferences preferences;

	public Params(@NonNull Context context, @NonNull SharedPreferences preferences) {
		this.context = context;
		this.preferences = preferences;
	}
}
