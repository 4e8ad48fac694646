/*
 * Builds, once per instance, a list of locales sorted by each language's own name and serves it as
 * three arrays that line up by index: native titles, titles in the current language, and codes.
 * The constructor merges three sources into a TreeSet, so each code appears once.
 */
package com.solvelin.appsupport.adapter;

import android.content.Context;
import android.content.res.Resources;

import com.solvelin.appsupport.R;
import com.solvelin.appsupport.activity.BaseApplication;
import com.solvelin.appsupport.helper.AH;
import com.solvelin.appsupport.helper.LG;
import com.zalvotec.helpers.Str;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Locale;
import java.util.TreeSet;

/**
 * The languages the app has strings for: its own (each values-xx folder names itself in
 * R.string.language_code) and those the user translated through LG.
 */
public class Languages {

    final BaseApplication<?> app;
    final ArrayList<Locale> locales = new ArrayList<>();

    public Languages(BaseApplication<?> app) {
        this.app = app;
        TreeSet<String> codes = new TreeSet<>();
        TreeSet<String> tried = new TreeSet<>();
        Resources res = app.getResources();
        for (String tag : app.getAssets().getLocales()) {
            String lang = Locale.forLanguageTag(tag).getLanguage();
            // Skips tags with no language and any language already looked up; en-US and en-GB both
            // give en and load resources once.
            if (lang.length() == 0 || !tried.add(lang))
                continue;
            // The code comes from the strings in that language, so a folder without its own
            // language_code reports the default one.
            codes.add(LG.getResources(app, lang).getString(R.string.language_code));
        }
        codes.add(res.getString(R.string.language_code));
        for (String key : AH.getSettings(app).getAll().keySet())
            if (key.startsWith(LG.KEY_PREFIX) && key.indexOf('_', LG.KEY_PREFIX.length()) > 0)
                codes.add(key.substring(LG.KEY_PREFIX.length(), key.indexOf('_', LG.KEY_PREFIX.length())));
        for (String code : codes)
            locales.add(new Locale(code));
        // Sorting here fixes the order that all three array getters share.
        Collections.sort(locales, new Comparator<Locale>() {
            @Override
            public int compare(Locale a, Locale b) {
                return getTitle(a).compareToIgnoreCase(getTitle(b));
            }
        });
    }

    /** The language's name in that language. */
    static String getTitle(Locale l) {
        return Str.capitalize(l.getDisplayLanguage(l));
    }

    public String getCurrentLanguageSubtitle(Context ctx) {
        return getTitle(new Locale(BaseApplication.getCurrentLanguage(ctx)));
    }

    public String[] getLanguagesTitles() {
        String[] r = new String[locales.size()];
        for (int i = 0; i < r.length; i++)
            r[i] = getTitle(locales.get(i));
        return r;
    }

    /** The names in the current language. */
    public String[] getLanguagesSubtitles() {
        Locale current = new Locale(BaseApplication.getCurrentLanguage(app));
        String[] r = new String[locales.size()];
        for (int i = 0; i < r.length; i++)
            r[i] = Str.capitalize(locales.get(i).getDisplayLanguage(current));
        return r;
    }

    public String[] getLanguagesCodes() {
        String[] r = new String[locales.size()];
        for (int i = 0; i < r.length; i++)
            r[i] = locales.get(i).getLanguage();
        return r;
    }
}
