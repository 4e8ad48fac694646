/*
 * Builds the settings screen from the settings XML and attaches an action to each known preference
 * key. On create it loads the XML twice. The first load runs with the context language switched to
 * English, so each title and summary can be mapped back to a string resource id through the
 * English translatable strings. The second load runs in the user's language and provides the
 * preferences that are actually shown. The two flattened lists are paired by index, and
 * setUserTranslatedPreferances then re-sets texts through the activity's lookup before the host
 * activity and the per-key listeners adjust the screen.
 */
package com.solvelin.appsupport.activity;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.res.Resources;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v7.preference.Preference;
import android.support.v7.preference.PreferenceCategory;
import android.support.v7.preference.PreferenceFragmentCompat;
import android.support.v7.preference.PreferenceGroup;
import android.support.v7.preference.PreferenceScreen;
import android.widget.Toast;

import com.solvelin.ads.AdType;
import com.solvelin.appsupport.R;
import com.solvelin.appsupport.adapter.Languages;
import com.solvelin.appsupport.adapter.item.ThemeInfo;
import com.solvelin.appsupport.adapter.item.TranslationItem;
import com.solvelin.appsupport.components.ExtListPreference;
import com.solvelin.appsupport.dialogs.DialogBugReportFragment;
import com.solvelin.appsupport.dialogs.DialogConfirm;
import com.solvelin.appsupport.dialogs.DialogPrivacyPolicy;
import com.solvelin.appsupport.helper.AH;
import com.solvelin.appsupport.helper.LG;
import com.solvelin.appsupport.payment.InAppBillingHelper;
import com.zalvotec.ads.AdHelper;
import com.zalvotec.ads.FullscreenAd;
import com.zalvotec.analytics.A;
import com.zalvotec.debug.D;
import com.zalvotec.helpers.Str;

import java.util.ArrayList;

/**
 * Only works when attached to a PreferenceBaseActivity, because onAttach casts the host and every
 * listener uses its app, adManager and helpers.
 */
public class BasePreferenceFragment extends PreferenceFragmentCompat {

    /**
     * Set in onAttach; a host of another type throws ClassCastException there.
     */
    PreferenceBaseActivity<?> activity;
    /**
     * Depth-first flattening of the English load, carrying the string resource ids matched for
     * each title and summary.
     */
    ArrayList<PreferenceParameters> prefArrEN = new ArrayList<>();
    /**
     * Same walk over the user-language load with ids left at -1; it must have the same size and
     * order as prefArrEN for the pairing in onCreate.
     */
    ArrayList<PreferenceParameters> prefArrNewLang = new ArrayList<PreferenceParameters>();
    SharedPreferences sPrefs;
    /**
     * English strings with their resource ids, searched by findStringId.
     */
    ArrayList<TranslationItem> translationItems;

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        this.activity = (PreferenceBaseActivity<?>) activity;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must be filled before the English walk below, since findStringId reads it.
        translationItems = LG.getEnglishTranslatableStrings(activity, false);
        // load English Preference Set to search for links
        String currlang = BaseApplication.getCurrentLanguage(activity); // save language
        // Inflating in English makes titles equal the englishString values they are matched
        // against.
        BaseApplication.setContextLanguage(activity, "en"); // switch to english
        addPreferencesFromResource(R.xml.settings); // do load
        PreferenceScreen root = getPreferenceScreen(); // get preferences
        populatePreferencesPointers(root, prefArrEN, false); // create list
        // Restored before the second load, otherwise the visible screen would come out in English.
        BaseApplication.setContextLanguage(activity, currlang); // rollback change
        // Empties the root so the second load into the same screen does not append a duplicate set
        // and the index pairing below lines up.
        root.removeAll();

        // load user language preferences
        addPreferencesFromResource(R.xml.settings); // load preferences
        // With isNewLang true no id lookup is done; only the live Preference objects are
        // collected.
        populatePreferencesPointers(root, prefArrNewLang, true); // create list
        // Entry i of the English list takes the visible Preference at the same walk position. For
        // example, if the version item is the fifth node in both walks, the ids found in English
        // are applied to the fifth visible node.
        for (int i = 0; i < prefArrEN.size(); i++)
            prefArrEN.get(i).pref = prefArrNewLang.get(i).pref;
        setUserTranslatedPreferances();

        sPrefs = PreferenceManager.getDefaultSharedPreferences(activity);
        // Runs before the listeners below are attached, so the key lookups see whatever the host
        // changed on the screen.
        activity.onCreatePreferences(this, sPrefs);
        AH.getTheme(getActivity(), sPrefs);

        // reward_no_ads
        Preference pref = findPreference("reward_no_ads");
        if (pref != null) {
            // The reward item is removed when the app has no rewarded ads, and also when it has no
            // ads at all; both checks can apply.
            if (activity.app.appHasRewardedAds()) {
                updateRemainingRewardedNoAdsTime(pref);
                pref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                    public boolean onPreferenceClick(final Preference preference) {
                        // Clicking shows a rewarded ad; the summary and enabled state are
                        // refreshed only when the reward callback fires.
                        activity.adManager.showInterstitialAdWithProgress(AdType.Rewarded, new FullscreenAd.FullscreenAdListener() {
                            @Override
                            public void onInterstitialAdOpened() {
                            }

                            @Override
                            public void onInterstitialAdFinished(final int statusCode) {
                                D.i("statusCode=" + statusCode);
                                // A status of -1 counts as a normal finish, and any other value
                                // shows the error toast.
                                if (statusCode != -1)
                                    activity.toast("Error loading ad");
                            }

                            @Override
                            public void onInterstitialAdLeftApplication(String location, int statusCode) {
                            }

                            @Override
                            public void onInterstitialAdRewarded() {
                                D.i();
                                updateRemainingRewardedNoAdsTime(preference);
                                activity.toast(getString(R.string.t_You_have_been_rewarded));
                            }

                            @Override
                            public boolean onInterstitialAdBeforeOpened() {
                                return true; // always open
                            }
                        });
                        // Returning true marks the click as handled.
                        return true;
                    }
                });
            } else
                removePreference(pref);
            if (!activity.app.appHasAds())
                removePreference(pref);
        }

        ExtListPreference pr;
        // sett_theme
        if ((pr = (ExtListPreference) findPreference("sett_theme")) != null) {
            // Names, values and colours come from parallel ThemeInfo arrays, so they must stay
            // index-aligned.
            pr.setEntries(ThemeInfo.themesNames);
            pr.setEntryValues(ThemeInfo.themesResourceIds);
            pr.setValue(activity.app.settTheme);
            pr.setEntriesColors(ThemeInfo.themesColors);
            pr.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                @Override
                public boolean onPreferenceChange(Preference preference, Object newValue) {
                    String  newSettValue = (String) newValue;

                    D.i("THEME SELECTED: newSettValue=" + newSettValue);
                    // Reselecting the current theme writes nothing and does not reapply settings.
                    if (!newSettValue.equals(activity.app.settTheme)) {
                        D.i("THEME CHANGED: newSettValue=" + newSettValue);
                        AH.setSetting(activity, "sett_theme", newSettValue);
                        activity.loadAndApplySettings();
                    }
                    // Returning true lets the list preference keep the chosen value.
                    return true;
                }
            });
        }
        // sett_language
        if ((pr = (ExtListPreference) findPreference("sett_language")) != null) {
            final Languages languages = new Languages(activity.app);
            final String language = BaseApplication.getCurrentLanguage(activity);
            pr.setSummary(languages.getCurrentLanguageSubtitle(activity));
            pr.setEntries(languages.getLanguagesTitles());
            pr.setEntriesSubtitles(languages.getLanguagesSubtitles());
            pr.setEntryValues(languages.getLanguagesCodes());

            // The selection shown comes from BaseApplication, while the change check below
            // compares against app.settLanguage.
            pr.setValue(language);
            pr.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                @Override
                public boolean onPreferenceChange(Preference preference, Object newValue) {
                    String  newSettValue = (String) newValue;

                    D.i("LANGUAGE SELECTED: newSettValue=" + newSettValue);
                    if (!newSettValue.equals(activity.app.settLanguage)) {
                        D.i("LANGUAGE CHANGED: newSettValue=" + newSettValue);
                        // Stores the new language and updates the context before the settings are
                        // reapplied.
                        activity.app.setLanguageAndUpdateContext(newSettValue);
                        activity.loadAndApplySettings();
                    }
                    return true;
                }
            });
        }

        // translation
        if ((pref = findPreference("translation")) != null)
            pref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {

                public boolean onPreferenceClick(final Preference preference) {
                    LG.showTranslationActivityWithTerms(activity);
                    return true;
                }
            });
        // add_language
        if ((pref = findPreference("add_language")) != null)
            pref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {

                public boolean onPreferenceClick(final Preference preference) {
                    LG.addLanguage(activity);
                    return true;
                }
            });
        // app_store_page, or thanksto when missing
        if ((pref = findPreference("app_store_page")) == null)
            pref = findPreference("thanksto");
        // Opens the store page for this package; any Throwable is reported as a long toast with
        // its message.
        pref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            public boolean onPreferenceClick(final Preference preference) {
                try {
                    AH.launchMarketUrl(activity, activity.getApplicationInfo().packageName, "Preferences AppStorePage");
                } catch (final Throwable e) {
                    Toast.makeText(activity.getApplicationContext(), e.getMessage(), Toast.LENGTH_LONG).show();
                }
                return true;
            }
        });
        //more_apps
        findPreference("more_apps").setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            public boolean onPreferenceClick(final Preference preference) {
                try {
                    // The developer name used for the store search is read from a string resource.
                    AH.launchDeveloperMarketUrl(activity, activity.t(R.string.market_developers_name_escaped),"Preferences MoreApps");
                } catch (final Throwable e) {
                    Toast.makeText(activity, e.getMessage(), Toast.LENGTH_LONG).show();
                }
                return true;
            }
        });
        // report
        findPreference("report").setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            public boolean onPreferenceClick(final Preference preference) {
                DialogBugReportFragment.show(activity);
                return true;
            }
        });
        // privacy_policy
        if ((pref = findPreference("privacy_policy")) != null)
            pref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                public boolean onPreferenceClick(final Preference preference) {
                    DialogPrivacyPolicy.show(activity, null);
                    return true;
                }
            });
        // credits
        if ((pref = findPreference("credits")) != null)
            pref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                public boolean onPreferenceClick(final Preference preference) {
                    activity.showDialog(1); // credits dialog
                    return true;
                }
            });
        // version
        (pref = findPreference("version")).setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            public boolean onPreferenceClick(final Preference preference) {
                activity.showDialog(0); // changelog dialog
                return true;
            }
        });
        // The summary becomes the capitalized version word plus versionName, for example "Version"
        // followed by the name. A failure only prints the stack trace and leaves the summary as
        // loaded.
        try {
            final PackageInfo pinfo = activity.getPackageManager().getPackageInfo(activity.getApplicationInfo().packageName, 0);
            pref.setSummary(Str.capitalize(getResources().getString(R.string.t_version)) + " " + pinfo.versionName);
        } catch (final Throwable e) {
            e.printStackTrace();
        }

        // sett_clear_data
        if ((pref = findPreference("sett_clear_data")) != null)
            pref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                public boolean onPreferenceClick(final Preference preference) {
                    // Data is cleared only after the user confirms; the boolean result of
                    // clearAppData is not used.
                    DialogConfirm.showOkCancel(activity, activity.t(R.string.t_Clear_data), activity.t(R.string.t_Clear_data_info), new Runnable() {
                        @Override
                        public void run() {
                            clearAppData(activity);
                        }
                    });
                    return true;
                }
            });

        // ad_removal
        final boolean isInAppPurchasesToggleEnabled = getString(R.string.in_app_purchases).equals("true");
        // In-app purchases count as enabled only when the in_app_purchases string resource is
        // exactly "true".
        final Preference adRemovalPref = findPreference("ad_removal");
        if (adRemovalPref != null) {
            if (isInAppPurchasesToggleEnabled) {
                Boolean shouldAdsBeShown = InAppBillingHelper.canShowAds(activity);
                // A null answer means the ad state is not known yet, and it is handled like true,
                // so the purchase with its price is still offered.
                if (shouldAdsBeShown == null || shouldAdsBeShown) {
                    adRemovalPref.setSummary(activity.getString(R.string.t_settings_no_ads_summary) + " - " + InAppBillingHelper.getNoAdsPrice());
                    adRemovalPref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {

                        public boolean onPreferenceClick(Preference preference) {

                            // After a successful purchase the callback removes the item from the
                            // screen.
                            InAppBillingHelper.launchNoAdsPurchaseFlow(activity, new Runnable() {
                                @Override
                                public void run() {
                                    removePreference(adRemovalPref);
                                }
                            });
                            return true;
                        }
                    });
                } else
                    removePreference(adRemovalPref);
            }
            // Independent of the branch above, the item is removed when the app has no ads or
            // purchases are switched off.
            if (!activity.app.appHasAds() || !isInAppPurchasesToggleEnabled)
                removePreference(adRemovalPref);
        }
    }

    /**
     * Removes the preference from the group that currently holds it and does nothing when it has
     * no parent.
     */
    void removePreference(Preference preference) {
        PreferenceGroup p = preference.getParent();
        if (p != null)
            p.removePreference(preference);
    }

    /**
     * Shows either the 7-day offer or the remaining reward time, and enables the item only while
     * less than 90% of 7 days remains. For example, 0 ms shows the default text and is enabled. 3
     * days (259200000) shows the reward with 3 days left and is enabled. 6.5 days (561600000) is
     * above 544320000 and is disabled.
     */
    void updateRemainingRewardedNoAdsTime(Preference pref) {
        // 604800000 ms = 7 days
        String defaultSummary = getString(R.string.t_View_ad_to_use_the_app_for_X_without_ads, getReadableDuration(activity, 604800000L));
        long remainingRewardedNoAdsTime = AdHelper.getRemainingRewardedNoAdsTime(sPrefs);
        boolean clickable = remainingRewardedNoAdsTime < 604800000L * .9;
        pref.setSummary(remainingRewardedNoAdsTime > 0 ? getString(R.string.t_Reward) + ": " + getString(R.string.t_X_left, getReadableDuration(activity, remainingRewardedNoAdsTime)) : defaultSummary);
        pref.setEnabled(clickable);
    }

    /**
     * Uses the largest unit whose value exceeds 0.9 and rounds it. For example, 604800000 gives 7
     * days, 22 hours gives 0.92 days, which rounds to 1 day, and 50 minutes gives 0.83 hours and
     * falls through to 50 minutes. The units come from string resources, with no plural handling.
     */
    static String getReadableDuration(Context ctx, long millis) {
        float secs = millis / 1000f;
        float days = secs / (60 * 60 * 24);
        if (days > .9f)
            return Math.round(days) + " " + ctx.getString(R.string.t_days);
        float hours = secs / (60 * 60);
        if (hours > .9f)
            return Math.round(hours) + " " + ctx.getString(R.string.t_hours);
        float mins = secs / 60;
        return Math.round(mins) + " " + ctx.getString(R.string.t_minutes);
    }

    public class RequestExtra {

        public static final String THEME_CHANGED = "THEME_CHANGED";
        public static final String LANGUAGE_CHANGED = "LANGUAGE_CHANGED";
    }

    /**
     * Only logs the key; the screen is built in onCreate instead.
     */
    @Override
    public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
        D.i("rootKey=" + rootKey);
    }

    @TargetApi(Build.VERSION_CODES.KITKAT)
    private boolean clearAppData(BaseActivity<?, ?, ?> activity) {
        A.sendBehaviorEvent("settings", "clear_data");
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            return ((ActivityManager) activity.getSystemService(Context.ACTIVITY_SERVICE)).
                    clearApplicationUserData();
        }
        final String packageName = activity.getApplicationContext().getPackageName();
        final Runtime runtime = Runtime.getRuntime();
        try {
            runtime.exec("pm clear " + packageName);
            return true;
        } catch (Throwable e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Pairs a preference with its title and summary resource ids; -1 means no English match was
     * found or no lookup was done.
     */
    class PreferenceParameters {

        Preference pref;
        int title_resource_id;
        int summary_resource_id;

        PreferenceParameters(Preference pref, int title_resource_id, int summary_resource_id) {
            this.pref = pref;
            this.title_resource_id = title_resource_id;
            this.summary_resource_id = summary_resource_id;
        }
    }

    /**
     * Pre-order walk: the node itself, starting with the root screen, is added before its
     * children. Only PreferenceCategory and PreferenceScreen nodes are descended into, which keeps
     * both walks in the same order.
     */
    private void populatePreferencesPointers(Preference pref, ArrayList<PreferenceParameters> preferences, boolean isNewLang) {
        int title_resource_id = -1;
        int summary_resource_id = -1;

        if (!isNewLang)
            title_resource_id = findStringId((String) pref.getTitle());
        if (!isNewLang && pref.getSummary() != null)
            summary_resource_id = findStringId((String) pref.getSummary());
        preferences.add(new PreferenceParameters(pref, title_resource_id, summary_resource_id));

        if (pref instanceof PreferenceCategory || pref instanceof PreferenceScreen) {
            PreferenceGroup category = (PreferenceGroup) pref;
            for (int i = 0; i < category.getPreferenceCount(); i++)
                populatePreferencesPointers(category.getPreference(i), preferences, isNewLang);
        }
    }

    /**
     * Only ids above 0 are applied, and a title also needs a current non-null title. A missing
     * resource is logged and the loop moves on to the next entry.
     */
    public void setUserTranslatedPreferances() {
        for (final PreferenceParameters elem : prefArrEN) {
            try {
                // A title whose id is -1 (no English match) keeps its current text.
                if (elem.pref.getTitle() != null && elem.title_resource_id > 0) {
                    elem.pref.setTitle(activity.t(elem.title_resource_id));
                }
                if (elem.summary_resource_id > 0) {
                    elem.pref.setSummary(activity.t(elem.summary_resource_id));
                }
            } catch (Resources.NotFoundException e) {
                D.e("Not found exception: e=" + e + ", elem.pref.getTitle()=" + elem.pref.getTitle() + ", elem.title_resource_id=" + elem.title_resource_id + ", elem.summary_resource_id=" + elem.summary_resource_id + ", elem.pref.getKey()=" + elem.pref.getKey());
            }
        }
    }

    /**
     * Linear, case-insensitive search where the first match wins; a null string or no match
     * returns -1.
     */
    public int findStringId(String string) {

        for (int index = 0; index < translationItems.size(); index++)
            if (string != null && string.equalsIgnoreCase(translationItems.get(index).englishString))
                return translationItems.get(index).resourceId;
        return -1;
    }

    @Override
    public void onResume() {
        super.onResume();
        // The host activity receives shared-preference changes only while the fragment is resumed,
        // paired with the unregister in onPause.
        getPreferenceScreen().getSharedPreferences().registerOnSharedPreferenceChangeListener(activity);
    }

    @Override
    public void onPause() {
        super.onPause();
        getPreferenceScreen().getSharedPreferences().unregisterOnSharedPreferenceChangeListener(activity);
    }
}
