/*
 * Lets the user write translations of the app's texts and stores them as settings. Both entry
 * points, showTranslationActivityWithTerms for the current language and addLanguage for a language
 * chosen from the device locales, go through showTerms, whose OK opens showTranslation. That
 * dialog lists each t_* string in English, with a field holding the saved text and the language's
 * built-in string as hint. Save writes or removes each key from getKey, then reloads the
 * activity's settings. getResources supplies both the English texts and the built-in hints.
 */
package com.solvelin.appsupport.helper;

import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.support.v7.app.AlertDialog;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.solvelin.appsupport.R;
import com.solvelin.appsupport.activity.BaseActivity;
import com.solvelin.appsupport.activity.BaseApplication;
import com.solvelin.appsupport.adapter.Languages;
import com.solvelin.appsupport.adapter.item.TranslationItem;
import com.solvelin.appsupport.dialogs.DialogConfirm;
import com.zalvotec.helpers.Str;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Locale;
import java.util.TreeMap;

/**
 * The user's own translations. The translatable strings are the app's t_* string resources; a text
 * the user writes is saved in AH.getSettings under KEY_PREFIX + language + "_" + resource entry name,
 * where BaseActivity.t() finds it.
 */
public class LG {

    public static final String KEY_PREFIX = "lg_";

    /** The t_* strings read in English, sorted by their English text when sorted. */
    public static ArrayList<TranslationItem> getEnglishTranslatableStrings(Context ctx, boolean sorted) {
        Resources en = getResources(ctx, "en");
        ArrayList<TranslationItem> items = new ArrayList<>();
        // Reflection over the generated R.string class picks every field named t_*; getInt(null)
        // reads its static resource id.
        for (Field f : R.string.class.getFields())
            if (f.getName().startsWith("t_"))
                try {
                    int id = f.getInt(null);
                    items.add(new TranslationItem(en.getString(id), id));
                } catch (IllegalAccessException e) {
                    // A reflective access failure is rethrown unchecked.
                    throw new RuntimeException(e);
                }
        // Sorting ignores case, so "apply" and "Save" fall in alphabetical order regardless of
        // capitals.
        if (sorted)
            Collections.sort(items, new Comparator<TranslationItem>() {
                @Override
                public int compare(TranslationItem a, TranslationItem b) {
                    return a.englishString.compareToIgnoreCase(b.englishString);
                }
            });
        return items;
    }

    public static String getKey(Context ctx, String language, int resourceId) {
        // For language "de" and the entry t_Save this gives "lg_de_t_Save".
        return KEY_PREFIX + language + "_" + ctx.getResources().getResourceEntryName(resourceId);
    }

    public static void showTranslationActivityWithTerms(BaseActivity<?, ?, ?> activity) {
        showTerms(activity, BaseApplication.getCurrentLanguage(activity));
    }

    /** Lets the user pick a language the app has no strings for yet, then translate into it. */
    public static void addLanguage(final BaseActivity<?, ?, ?> activity) {
        // Codes of the languages the app already has, which the list below leaves out.
        ArrayList<String> have = new ArrayList<>(Arrays.asList(new Languages(activity.app).getLanguagesCodes()));
        Locale current = new Locale(BaseApplication.getCurrentLanguage(activity));
        TreeMap<String, String> byName = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
        // Locales without a language are skipped; regional variants of one language share a label,
        // so the TreeMap keeps one entry for each, such as "Deutsch (German)" when the current
        // language is English.
        for (Locale l : Locale.getAvailableLocales())
            if (l.getLanguage().length() > 0 && !have.contains(l.getLanguage()))
                byName.put(Str.capitalize(l.getDisplayLanguage(l)) + " (" + l.getDisplayLanguage(current) + ")", l.getLanguage());
        // Values come out in the same key order as the labels below, so the clicked index selects
        // the matching code.
        final String[] codes = byName.values().toArray(new String[0]);
        new AlertDialog.Builder(activity)
                .setTitle(activity.t(R.string.t_Add_language))
                .setItems(byName.keySet().toArray(new String[0]), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        showTerms(activity, codes[which]);
                    }
                })
                .setNegativeButton(android.R.string.cancel, null)
                .show();
    }

    static void showTerms(final BaseActivity<?, ?, ?> activity, final String language) {
        // Only OK continues to the translation dialog.
        DialogConfirm.showOkCancel(activity, activity.t(R.string.t_Translate_the_app), activity.t(R.string.t_Translation_terms), new Runnable() {
            @Override
            public void run() {
                showTranslation(activity, language);
            }
        });
    }

    /** One field per translatable string, holding the user's own text for the language. */
    static void showTranslation(final BaseActivity<?, ?, ?> activity, final String language) {
        final SharedPreferences settings = AH.getSettings(activity);
        final ArrayList<TranslationItem> items = getEnglishTranslatableStrings(activity, true);
        final ArrayList<EditText> fields = new ArrayList<>();
        // Resources for the target language; their strings fill the hints, showing what the app
        // has built in, or the default strings where the language has none.
        Resources builtIn = getResources(activity, language);
        LinearLayout list = new LinearLayout(activity);
        list.setOrientation(LinearLayout.VERTICAL);
        int pad = AH.px(activity, 16);
        list.setPadding(pad, pad / 2, pad, 0);
        for (TranslationItem item : items) {
            TextView english = new TextView(activity);
            english.setText(item.englishString);
            list.addView(english);
            EditText field = new EditText(activity);
            field.setHint(builtIn.getString(item.resourceId));
            // An empty field means no text is saved for this key.
            field.setText(settings.getString(getKey(activity, language, item.resourceId), ""));
            list.addView(field);
            fields.add(field);
        }
        ScrollView scroll = new ScrollView(activity);
        scroll.addView(list);
        new AlertDialog.Builder(activity)
                .setTitle(activity.t(R.string.t_Translate_the_app) + " - " + Str.capitalize(new Locale(language).getDisplayLanguage(new Locale(language))))
                .setView(scroll)
                .setPositiveButton(R.string.t_Save, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        SharedPreferences.Editor editor = settings.edit();
                        // items and fields were filled in the same loop, so index i pairs a string
                        // with its field.
                        for (int i = 0; i < items.size(); i++) {
                            String key = getKey(activity, language, items.get(i).resourceId);
                            String text = fields.get(i).getText().toString().trim();
                            // Text that is empty after trimming removes the key instead of saving
                            // an empty translation.
                            if (text.length() > 0)
                                editor.putString(key, text);
                            else
                                editor.remove(key);
                        }
                        // commit writes before returning; loadAndApplySettings then asks the
                        // activity to reload its settings.
                        editor.commit();
                        activity.loadAndApplySettings();
                    }
                })
                .setNegativeButton(android.R.string.cancel, null)
                .show();
    }

    /** The app's resources in the given language. */
    public static Resources getResources(Context ctx, String language) {
        // Works on a copy of the current configuration, so the context's own resources keep their
        // locale; createConfigurationContext returns resources resolved for the new locale.
        Configuration conf = new Configuration(ctx.getResources().getConfiguration());
        conf.setLocale(new Locale(language));
        return ctx.createConfigurationContext(conf).getResources();
    }
}
