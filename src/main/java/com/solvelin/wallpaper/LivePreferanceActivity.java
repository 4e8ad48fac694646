/*
 * Preference activity whose only custom step, when its preferences are created, is to give the
 * window a light system background colour.
 */
package com.solvelin.wallpaper;

import android.content.SharedPreferences;
import android.support.v7.preference.PreferenceFragmentCompat;

import com.solvelin.appsupport.activity.PreferenceBaseActivity;

public class LivePreferanceActivity extends PreferenceBaseActivity {

    @Override
    public void onCreatePreferences(PreferenceFragmentCompat preferenceFragmentCompat, SharedPreferences sharedPreferences) {
        getWindow().setBackgroundDrawableResource(android.R.color.background_light);
    }

}
