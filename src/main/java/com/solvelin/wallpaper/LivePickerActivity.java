/*
 * Activity with no drawer that never shows an interstitial on resume and only forwards the user to
 * the system wallpaper settings screen, then closes itself. The forward happens either when the
 * base class calls showWhatsNew or when an interstitial finishes. The previewStarted flag makes
 * sure only the first of these launches anything. Any activity result also finishes it.
 */
package com.solvelin.wallpaper;

import android.content.Intent;
import android.os.Bundle;

import com.solvelin.appsupport.activity.BaseApplication;
import com.solvelin.appsupport.activity.BaseDrawerFragment;
import com.solvelin.appsupport.activity.ContentBaseActivity;
import com.solvelin.appsupport.activity.state.BaseActivityState;
import com.solvelin.appsupport.activity.state.BaseApplicationState;
import com.solvelin.appsupport.adapter.item.ThemeInfo;
import com.solvelin.wallpaper.helpers.WallpaperHelper;
import com.zalvotec.debug.D;

public class LivePickerActivity extends ContentBaseActivity<BaseApplication<BaseApplicationState>, LivePickerFragment, BaseDrawerFragment<LivePickerActivity>, BaseActivityState> {

    public static final int REQUEST_CHANGE_LIVE_WALLPAPER = 1;

    protected boolean previewStarted = false;

    @Override
    protected boolean hasDrawer() {
        return false;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        D.w("getIntent()=" + getIntent());

        // Set before super.onCreate, so the default theme id is already in place while the base
        // class runs its setup.
        ThemeInfo.defaultThemeResourceId = getString(R.string.default_theme);

        super.onCreate(savedInstanceState);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        finish();
    }

    @Override
    protected boolean canShowInterstitialOnResume() {
        return false;
    }

    @Override
    protected void showWhatsNew() {
        startWallpaperSettingsActivity();
    }

    @Override
    public void onInterstitialAdFinished(int statusCode) {
        super.onInterstitialAdFinished(statusCode);
        startWallpaperSettingsActivity();
    }

    private void startWallpaperSettingsActivity() {
        // Both showWhatsNew and onInterstitialAdFinished end up here, so without this flag a
        // second call would start the settings screen again on a closing activity.
        if (previewStarted) {
            return;
        }

        previewStarted = true;
        startActivity(WallpaperHelper.getWallpaperSettingsActivityIntent(this));
        finish();
    }

    @Override
    public Class<?> getPreferenceClass() {
        return LivePreferanceActivity.class;
    }
}
