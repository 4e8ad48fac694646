/*
 * Keeps the application-wide theme and language settings: onCreate starts analytics with the
 * stored switch, then loadSettings reads sett_theme and sett_language and applies a chosen
 * language to the app's resources. Activities call loadSettings again before inflating, and
 * setLanguageAndUpdateContext saves and applies a new language at once. Subclasses override
 * appHasAds and appHasRewardedAds.
 */
package com.solvelin.appsupport.activity;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;

import com.solvelin.appsupport.activity.state.BaseApplicationState;
import com.solvelin.appsupport.adapter.item.ThemeInfo;
import com.solvelin.appsupport.helper.AH;
import com.zalvotec.analytics.A;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Locale;

/**
 * Starts analytics and holds the theme and language chosen in the settings.
 */
public class BaseApplication<S extends BaseApplicationState> extends Application {

    public String settTheme;
    /** Null while the user has chosen none: the device's language is used. */
    public String settLanguage;

    @Override
    public void onCreate() {
        super.onCreate();
        // Analytics is on unless the user turned sett_enableanalytics off.
        A.contextStart(this, new ArrayList<String>(Arrays.asList("GOOGLE_ANALYTICS", "FIREBASE_ANALYTICS")),
                AH.getSettings(this).getBoolean("sett_enableanalytics", true));
        loadSettings();
    }

    /** Re-reads sett_theme and sett_language and applies the language to the app's resources. */
    public void loadSettings() {
        SharedPreferences s = AH.getSettings(this);
        settTheme = s.getString("sett_theme", ThemeInfo.defaultThemeResourceId);
        // Null default: without a saved choice the device's configuration is left as it is.
        settLanguage = s.getString("sett_language", null);
        if (settLanguage != null)
            setContextLanguage(this, settLanguage);
    }

    public static String getCurrentLanguage(Context context) {
        return context.getResources().getConfiguration().locale.getLanguage();
    }

    public static void setContextLanguage(Context context, String language) {
        Resources res = context.getResources();
        // A copy is changed and handed back, so the Configuration held by the resources is not
        // edited in place.
        Configuration conf = new Configuration(res.getConfiguration());
        conf.setLocale(new Locale(language));
        res.updateConfiguration(conf, res.getDisplayMetrics());
    }

    public void setLanguageAndUpdateContext(String language) {
        settLanguage = language;
        // Saved before applying, so the next loadSettings reads the same language.
        AH.setSetting(this, "sett_language", language);
        setContextLanguage(this, language);
    }

    public boolean appHasAds() {
        return true;
    }

    public boolean appHasRewardedAds() {
        return true;
    }
}
