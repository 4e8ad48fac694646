/*
 * Sets up each screen of the app: onCreate reloads the application's settings, applies the
 * language, calls AH.getTheme, creates the FullscreenAd and inflates getLayoutId(), after which
 * initContentLayout finds the root view and toolbar. Only a fresh start, without saved state, runs
 * runStartFlow, which shows the what's-new dialog on a new versionCode and the start interstitial
 * otherwise. A skipped ad calls onInterstitialAdFinished(-1) directly and a shown one forwards its
 * finish there, so subclasses continue from that hook. Later resumes may show the interstitial
 * again.
 */
package com.solvelin.appsupport.activity;

import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Toast;

import com.solvelin.ads.AdType;
import com.solvelin.appsupport.R;
import com.solvelin.appsupport.activity.state.BaseActivityState;
import com.solvelin.appsupport.helper.AH;
import com.solvelin.appsupport.helper.LG;
import com.solvelin.appsupport.payment.InAppBillingHelper;
import com.zalvotec.ads.AdHelper;
import com.zalvotec.ads.FullscreenAd;
import com.zalvotec.analytics.A;

/**
 * Applies the app's theme and language, inflates getLayoutId(), runs the start flow (what's new on
 * the first run of a version, else the start interstitial) and reports its lifecycle to A.
 */
public abstract class BaseActivity<APP extends BaseApplication, DF extends BaseDrawerFragment<?>, AS extends BaseActivityState>
        extends AppCompatActivity {

    /**
     * Holds the versionCode seen on the last fresh start; runStartFlow compares it with the
     * installed one.
     */
    static final String SETT_LAST_VERSION = "sett_last_version";

    public APP app;
    /** Root view of the content layout. */
    protected ViewGroup rootLayout;
    /** The layout's toolbar (id menuToolbar); null when the layout has none. */
    protected Toolbar menuToolbar;
    public FullscreenAd adManager;
    /**
     * False until the first onResume ends, so the resume right after onCreate, whose start flow
     * already ran, shows no second interstitial.
     */
    private boolean resumedBefore = false;

    @SuppressWarnings("unchecked")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Unchecked cast: the running Application must be an APP, or this throws
        // ClassCastException.
        app = (APP) getApplication();
        // Settings, language and AH.getTheme run before super.onCreate and setContentView, so the
        // views inflated below already use them.
        app.loadSettings();
        if (app.settLanguage != null)
            BaseApplication.setContextLanguage(this, app.settLanguage);
        AH.getTheme(this, AH.getSettings(this));
        super.onCreate(savedInstanceState);
        adManager = new FullscreenAd(this);
        if (isFullScreen())
            getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(getLayoutId());
        initContentLayout();
        // A saved state means recreation, for example after rotation or recreate(), so the start
        // flow runs once per real start.
        if (savedInstanceState == null)
            runStartFlow();
    }

    private void runStartFlow() {
        SharedPreferences s = AH.getSettings(this);
        // Stays 0 if the package lookup fails; 0 still differs from the -1 default on a first run.
        int version = 0;
        try {
            version = getPackageManager().getPackageInfo(getPackageName(), 0).versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        // Example: stored 5, installed 6, so 6 is saved and the what's-new dialog shows instead of
        // the interstitial; the next start with 6 stored shows the interstitial.
        if (s.getInt(SETT_LAST_VERSION, -1) != version) {
            s.edit().putInt(SETT_LAST_VERSION, version).apply();
            showWhatsNew();
        } else
            showInterstitial();
    }

    /** Shows the start interstitial unless the app has no ads or the user owns or earned ad-free use. */
    protected void showInterstitial() {
        // Boolean.FALSE.equals lets a null answer from canShowAds count as allowed; of its
        // answers, only an explicit false skips the ad. The skip still calls
        // onInterstitialAdFinished(-1) so subclasses continue the same way.
        if (!app.appHasAds() || Boolean.FALSE.equals(InAppBillingHelper.canShowAds(this))
                || AdHelper.getRemainingRewardedNoAdsTime(AH.getSettings(this)) > 0) {
            onInterstitialAdFinished(-1);
            return;
        }
        adManager.showInterstitialAdWithProgress(AdType.Interstitial, new FullscreenAd.FullscreenAdListener() {
            public void onInterstitialAdOpened() {
            }

            public void onInterstitialAdFinished(int statusCode) {
                BaseActivity.this.onInterstitialAdFinished(statusCode);
            }

            public void onInterstitialAdLeftApplication(String location, int statusCode) {
            }

            public void onInterstitialAdRewarded() {
            }

            public boolean onInterstitialAdBeforeOpened() {
                return !isFinishingOrDestroyed();
            }
        });
    }

    protected int getLayoutId() {
        return R.layout.activity_basic_content;
    }

    protected boolean hasDrawer() {
        return false;
    }

    protected void initContentLayout() {
        // The first child of the content frame is the root view inflated from getLayoutId().
        rootLayout = (ViewGroup) ((ViewGroup) findViewById(android.R.id.content)).getChildAt(0);
        menuToolbar = findViewById(R.id.menuToolbar);
        // The title goes through t(), so a user's translation of t_app_title reaches both the
        // activity and the toolbar.
        String title = getActionbarTitle();
        setTitle(title);
        if (menuToolbar != null)
            menuToolbar.setTitle(title);
    }

    protected boolean isFullScreen() {
        return false;
    }

    public String getActionbarTitle() {
        return t(R.string.t_app_title);
    }

    public Class<?> getPreferenceClass() {
        return null;
    }

    public void openSettings() {
        if (getPreferenceClass() != null)
            startActivity(new Intent(this, getPreferenceClass()));
    }

    protected boolean canShowInterstitialOnResume() {
        return true;
    }

    protected void showWhatsNew() {
        // Dialog id 0 is built by onCreateDialog as the what's-new box with the changelog.
        showDialog(0);
    }

    /** The end of an interstitial; statusCode -1 when one was shown (or none was due), else the ad's error. */
    public void onInterstitialAdFinished(int statusCode) {
    }

    public void onDrawerItemSelected(int position) {
    }

    public boolean isFinishingOrDestroyed() {
        return isFinishing() || isDestroyed();
    }

    public void toast(String text) {
        Toast.makeText(this, text, Toast.LENGTH_LONG).show();
    }

    /** The string, or the user's own translation of it for the current language (saved through LG). */
    public String t(int id) {
        // The key joins the current language and the resource id; a null default means no own
        // text, so the packaged string is returned.
        String own = AH.getSettings(this).getString(LG.getKey(this, BaseApplication.getCurrentLanguage(this), id), null);
        return own != null ? own : getString(id);
    }

    public void loadAndApplySettings() {
        app.loadSettings();
        // recreate() runs onCreate again, which reapplies theme and language to the new views.
        recreate();
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        // Only ids 0 (what's new) and 1 (credits) are handled here; others go to the platform.
        if (id != 0 && id != 1)
            return super.onCreateDialog(id);
        return new AlertDialog.Builder(this)
                .setTitle(t(id == 0 ? R.string.t_Whats_new : R.string.t_Credits))
                .setMessage(t(id == 0 ? R.string.t_changelog : R.string.t_credits_text))
                .setPositiveButton(android.R.string.ok, null)
                .create();
    }

    @Override
    protected void onStart() {
        super.onStart();
        A.activityStart(this);
    }

    @Override
    protected void onStop() {
        A.activityStop(this);
        super.onStop();
    }

    @Override
    protected void onResume() {
        super.onResume();
        A.activityResume();
        // Every resume after the first, such as returning from another activity, may show an
        // interstitial unless the subclass turns it off.
        if (resumedBefore && canShowInterstitialOnResume())
            showInterstitial();
        resumedBefore = true;
    }

    @Override
    protected void onPause() {
        A.activityPause();
        super.onPause();
    }
}
