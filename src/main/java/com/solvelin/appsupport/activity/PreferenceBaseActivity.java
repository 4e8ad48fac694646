package com.solvelin.appsupport.activity;

import android.content.SharedPreferences;
import android.support.v4.app.FragmentManager;
import android.support.v7.preference.PreferenceFragmentCompat;

import com.solvelin.appsupport.R;
import com.solvelin.appsupport.activity.state.BaseActivityState;
import com.zalvotec.analytics.A;

/**
 * Hosts a BasePreferenceFragment (built from R.xml.settings) and hears the settings it changes.
 */
public abstract class PreferenceBaseActivity<APP extends BaseApplication<?>>
        extends BaseActivity<APP, BaseDrawerFragment<?>, BaseActivityState>
        implements SharedPreferences.OnSharedPreferenceChangeListener {

    /** Called by the fragment once its preferences are loaded and translated. */
    public abstract void onCreatePreferences(PreferenceFragmentCompat preferenceFragmentCompat, SharedPreferences sharedPreferences);

    @Override
    protected void initContentLayout() {
        super.initContentLayout();
        FragmentManager fm = getSupportFragmentManager();
        // A fragment restored after recreation is kept, so a second one is never added.
        if (fm.findFragmentByTag("prefs") == null)
            fm.beginTransaction().add(R.id.container, new BasePreferenceFragment(), "prefs").commit();
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        // Analytics follows its switch at once, not only from the next start.
        if ("sett_enableanalytics".equals(key))
            A.contextStart(getApplicationContext(), A.providers, sharedPreferences.getBoolean(key, true));
    }
}
