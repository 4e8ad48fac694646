/*
 * Robolectric tests of the preference screen in LivePreferanceActivity, driven as a user would
 * drive it. Helpers launch the activity, find the preference fragment by its tag, click a
 * preference and return the dialog shown last, press dialog buttons and pick list rows. Each
 * helper idles the main looper so that posted work, dialogs and recreates finish before the next
 * check. The tests check dialog texts, started intents, values saved in the shared settings, theme
 * and translation switches, and the reward timing. Dialog history is reset on each current(), and
 * the static purchase flag is reset after every test.
 */
package com.solvelin.appsupport.activity;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.support.v4.graphics.ColorUtils;
import android.support.v7.app.AlertDialog;
import android.support.v7.preference.Preference;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.solvelin.appsupport.R;
import com.solvelin.appsupport.adapter.item.ThemeInfo;
import com.solvelin.appsupport.helper.AH;
import com.solvelin.appsupport.payment.InAppBillingHelper;
import com.solvelin.wallpaper.LivePreferanceActivity;
import com.zalvotec.analytics.A;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * The Robolectric runner supplies the Android framework and the shadows that record dialogs,
 * toasts and started activities.
 */
@RunWith(RobolectricTestRunner.class)
public class BasePreferenceFragmentTest {

    /**
     * One day in milliseconds, 24 × 3600 × 1000, used to build reward end times.
     */
    static final long DAY = 86400000L;
    /**
     * Set by launch(); current() reads the activity from it again after a recreate.
     */
    ActivityController<LivePreferanceActivity> controller;
    LivePreferanceActivity activity;

    /**
     * noAdsPurchased is static, so a test that sets it would change later tests unless it is
     * cleared here.
     */
    @After
    public void tearDown() {
        InAppBillingHelper.noAdsPurchased = false;
    }

    /**
     * These are the same settings the app reads, so values written here before launch() change how
     * the screen starts.
     */
    SharedPreferences settings() {
        return AH.getSettings(RuntimeEnvironment.getApplication());
    }

    /**
     * setup() takes the activity through create, start and resume before current() settles it.
     */
    void launch() {
        controller = Robolectric.buildActivity(LivePreferanceActivity.class).setup();
        current();
    }

    /** After a recreate(), the activity now on screen. */
    void current() {
        // Idling runs whatever the start posted, so the activity taken next is the one left on
        // screen.
        shadowOf(Looper.getMainLooper()).idle();
        activity = controller.get();
        ShadowDialog.reset(); // forget the start flow's what's-new dialog
    }

    /**
     * The fragment is looked up by its tag on each call, so after a recreate it is the new
     * instance.
     */
    BasePreferenceFragment fragment() {
        return (BasePreferenceFragment) activity.getSupportFragmentManager().findFragmentByTag("prefs");
    }

    Preference pref(String key) {
        return fragment().findPreference(key);
    }

    /**
     * The dialog history is cleared by current(), so the latest dialog comes from this click; if
     * the click shows no dialog, an earlier one or null comes back.
     */
    AlertDialog click(String key) {
        pref(key).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    /**
     * android.R.id.message is the standard AlertDialog message view, so this reads the dialog's
     * body text.
     */
    static String message(Dialog d) {
        return ((TextView) d.findViewById(android.R.id.message)).getText().toString();
    }

    /** The TextView under v that shows text, or null. */
    static TextView shown(View v, String text) {
        // The search is depth-first in child order and returns the first TextView whose text
        // matches exactly.
        if (v instanceof TextView && text.equals(((TextView) v).getText().toString()))
            return (TextView) v;
        TextView found = null;
        // The loop stops as soon as a child's subtree yields a match, and it is skipped for views
        // that are not groups.
        for (int i = 0; found == null && v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++)
            found = shown(((ViewGroup) v).getChildAt(i), text);
        return found;
    }

    /**
     * Idling after the click lets the button's handler and anything it posts, such as a follow-up
     * dialog or an activity start, run before the test checks.
     */
    static void press(AlertDialog d, int button) {
        d.getButton(button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * The click passes the adapter's own view and uses the position as the id, as a real tap on
     * that row would.
     */
    static AlertDialog pick(AlertDialog d, int position) {
        ListView list = d.getListView();
        list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
        shadowOf(Looper.getMainLooper()).idle();
        // The dialog returned may be a new one opened by the pick, such as the terms dialog after
        // a language is chosen.
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    @Test
    public void versionCreditsAndPrivacyPolicyShowTheirTexts() {
        launch();
        // The summary is checked before any click, as set when the screen is built.
        assertEquals("Version 1.0", pref("version").getSummary());
        assertEquals(activity.getString(R.string.t_changelog), message(click("version")));
        assertEquals(activity.getString(R.string.t_credits_text), message(click("credits")));
        assertEquals(activity.getString(R.string.privacy_policy_text), message(click("privacy_policy")));
    }

    @Test
    public void reportHandsTextDeviceAndOsToAnEmailApp() {
        launch();
        // android.R.id.edit is the dialog's text field; the positive button sends its text.
        AlertDialog d = click("report");
        ((EditText) d.findViewById(android.R.id.edit)).setText("It crashed");
        press(d, DialogInterface.BUTTON_POSITIVE);
        Intent mail = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        assertEquals("mailto:" + activity.getString(R.string.developer_email), mail.getDataString());
        String text = mail.getStringExtra(Intent.EXTRA_TEXT);
        // The message must start with the user's text and also carry the device and OS strings
        // from A.
        assertTrue(text, text.startsWith("It crashed") && text.contains(A.getDevice()) && text.contains(A.getOs()));
    }

    @Test
    public void storePagesOpenTheAppAndTheDeveloper() {
        launch();
        pref("app_store_page").performClick();
        // The store intent's data must name this package as the app id.
        assertTrue(shadowOf(activity).getNextStartedActivity().getDataString().contains("id=" + activity.getPackageName()));
        pref("more_apps").performClick();
        // The escaped developer name must appear in the "more apps" store link.
        assertTrue(shadowOf(activity).getNextStartedActivity().getDataString().contains(activity.getString(R.string.market_developers_name_escaped)));
    }

    @Test
    public void pickingAnotherThemeSavesItAndRecreatesTheScreenInIt() {
        launch();
        AlertDialog d = click("sett_theme");
        // At least two themes are needed so that index 1 can be picked.
        assertTrue(d.getListView().getCount() >= 2);
        ViewGroup row = (ViewGroup) d.getListView().getAdapter().getView(1, null, d.getListView());
        // The second child of each row is a swatch whose background shows that theme's color.
        assertEquals(ThemeInfo.themesColors[1], ((android.graphics.drawable.ColorDrawable) row.getChildAt(1).getBackground()).getColor());
        // Picking a theme recreates the activity, so current() is needed before reading from it
        // again.
        pick(d, 1);
        current();
        // The setting stores the theme's resource id string, not its index.
        assertEquals(ThemeInfo.themesResourceIds[1], settings().getString("sett_theme", null));
        TypedValue v = new TypedValue();
        activity.getTheme().resolveAttribute(R.attr.colorPrimary, v, true);
        // After the recreate, the resolved colorPrimary must be the picked theme's color.
        assertEquals(ThemeInfo.themesColors[1], v.data);
        int window = activity.getColor(android.R.color.background_light);
        // 4.5:1 is the WCAG minimum contrast for normal text; both the "Theme" preference title on
        // the light window and the toolbar title on the primary color must meet it.
        assertTrue(ColorUtils.calculateContrast(shown(fragment().getListView(), "Theme").getCurrentTextColor(), window) > 4.5);
        assertTrue(ColorUtils.calculateContrast(shown(activity.menuToolbar, String.valueOf(activity.menuToolbar.getTitle())).getCurrentTextColor(), v.data) > 4.5);
    }

    @Test
    public void languagesAreTheAppsAndTheUsersAndPickingOneSwitches() {
        // Keys of the form lg_<language>_<string name> hold user translations; storing one German
        // string makes German a user language before the screen opens.
        settings().edit().putString("lg_de_t_Theme", "Design").commit();
        launch();
        // No language has been chosen yet, so the setting is absent.
        assertFalse(settings().contains("sett_language"));
        AlertDialog d = click("sett_language");
        ListView list = d.getListView();
        int de = -1;
        for (int i = 0; i < list.getCount(); i++)
            if ("de".equals(list.getAdapter().getItem(i).toString())) de = i;
        assertEquals(2, list.getCount()); // English (the app's) and German (the user's)
        // Picking a language recreates the activity in it, so current() follows.
        pick(d, de);
        current();
        assertEquals("de", settings().getString("sett_language", null));
        assertEquals("de", BaseApplication.getCurrentLanguage(activity));
        // The theme title now shows the user's German text stored before launch.
        assertEquals("Design", pref("sett_theme").getTitle());
    }

    @Test
    public void languageSwitchOfOnCreateLeavesTitlesInTheUsersLanguage() {
        // The language is set before launch, so the switch happens during onCreate; only the title
        // has a German translation.
        settings().edit().putString("sett_language", "de").putString("lg_de_t_Clear_data", "Daten löschen").commit();
        launch();
        assertEquals("Daten löschen", pref("sett_clear_data").getTitle());
        // The summary has no German translation, so it stays in English.
        assertEquals(activity.getString(R.string.t_Clear_data_info), pref("sett_clear_data").getSummary());
        assertEquals("de", BaseApplication.getCurrentLanguage(activity));
    }

    /** The translation editor's field for the string whose English text is english. */
    static EditText field(Dialog d, String english) {
        // The search starts at the decor view, so fields anywhere in the dialog's window are
        // found.
        return find((ViewGroup) d.getWindow().getDecorView(), english);
    }

    /**
     * The editor is expected to place each label directly before its field in the same parent; the
     * view after a matching label is returned as the field.
     */
    static EditText find(ViewGroup g, String english) {
        for (int i = 0; i < g.getChildCount(); i++) {
            View v = g.getChildAt(i);
            // Nested groups are searched first, depth-first, and the first field found is
            // returned.
            EditText e = v instanceof ViewGroup ? find((ViewGroup) v, english) : null;
            if (e != null) return e;
            // EditText extends TextView, so a field that already holds the English text would
            // match itself without the first check.
            if (!(v instanceof EditText) && v instanceof TextView && english.equals(((TextView) v).getText().toString()))
                return (EditText) g.getChildAt(i + 1);
        }
        return null;
    }

    @Test
    public void translationShowsTermsThenSavesTheUsersTextUsedByT() {
        launch();
        // The translation entry shows its terms first; the editor opens only after they are
        // accepted.
        AlertDialog terms = click("translation");
        assertEquals(activity.getString(R.string.t_Translation_terms), message(terms));
        press(terms, DialogInterface.BUTTON_POSITIVE);
        AlertDialog editor = (AlertDialog) ShadowDialog.getLatestDialog();
        // Four strings are filled so that their use can be checked in the title, two dialogs and
        // the language list.
        field(editor, "Clear data").setText("Wipe all");
        field(editor, "Privacy policy").setText("Your data");
        field(editor, "Report a problem").setText("Tell us");
        field(editor, "Language").setText("Sprache");
        press(editor, DialogInterface.BUTTON_POSITIVE);
        // The app runs in English here, so the text is saved under the lg_en_ prefix.
        assertEquals("Wipe all", settings().getString("lg_en_t_Clear_data", null));
        // current() settles the activity on screen before its strings are read again.
        current();
        // t() returns the user's saved text for a string in place of the resource text.
        assertEquals("Wipe all", activity.t(R.string.t_Clear_data));
        assertEquals("Wipe all", pref("sett_clear_data").getTitle());
        // Each check looks for the translated text anywhere in the dialog's views, not only in its
        // message.
        assertNotNull(shown(click("privacy_policy").getWindow().getDecorView(), "Your data"));
        assertNotNull(shown(click("report").getWindow().getDecorView(), "Tell us"));
        assertNotNull(shown(click("sett_language").getWindow().getDecorView(), "Sprache"));
    }

    @Test
    public void addLanguageAsksForTheLanguageFirst() {
        launch();
        // The language list comes first; picking a row then opens the terms for that language.
        AlertDialog languages = click("add_language");
        ListView list = languages.getListView();
        int fr = -1;
        for (int i = 0; i < list.getCount(); i++)
            if (list.getAdapter().getItem(i).toString().startsWith("Français")) fr = i;
        press(pick(languages, fr), DialogInterface.BUTTON_POSITIVE); // the terms
        field(ShadowDialog.getLatestDialog(), "Clear data").setText("Effacer");
        press((AlertDialog) ShadowDialog.getLatestDialog(), DialogInterface.BUTTON_POSITIVE);
        // The text is saved under the French prefix, not the app's current English one.
        assertEquals("Effacer", settings().getString("lg_fr_t_Clear_data", null));
    }

    @Test
    public void clearDataAsksFirstAndCancelKeepsTheData() {
        launch();
        // The shadow ActivityManager records whether clearing the user data was requested.
        ActivityManager am = (ActivityManager) activity.getSystemService(Context.ACTIVITY_SERVICE);
        // Cancel is pressed first, so the first check proves that dismissing the dialog keeps the
        // data.
        press(click("sett_clear_data"), DialogInterface.BUTTON_NEGATIVE);
        assertFalse(shadowOf(am).isApplicationUserDataCleared());
        AlertDialog d = click("sett_clear_data");
        // The confirmation dialog shows the same info text as the preference summary.
        assertEquals(activity.getString(R.string.t_Clear_data_info), message(d));
        press(d, DialogInterface.BUTTON_POSITIVE);
        assertTrue(shadowOf(am).isApplicationUserDataCleared());
    }

    @Test
    public void adRemovalOffersThePriceAndThePurchaseDoesNotComplete() {
        launch();
        Preference p = pref("ad_removal");
        // The summary joins the offer text and the price with " - ".
        assertEquals(activity.getString(R.string.t_settings_no_ads_summary) + " - " + InAppBillingHelper.getNoAdsPrice(), p.getSummary());
        // Toasts are reset so the count covers only this click.
        ShadowToast.reset();
        p.performClick();
        // One toast reports that the purchase did not complete.
        assertEquals(1, ShadowToast.shownToastCount());
        // The preference stays while nothing has been bought.
        assertNotNull(pref("ad_removal"));
        // The static flag is set before a fresh launch, so the new screen is built as already
        // purchased; tearDown clears it again.
        InAppBillingHelper.noAdsPurchased = true;
        launch();
        assertNull(pref("ad_removal"));
    }

    @Test
    public void rewardWithoutAnAdShowsError() {
        launch();
        Preference p = pref("reward_no_ads");
        // With no reward time stored, the summary offers the full 7 days.
        assertEquals(activity.getString(R.string.t_View_ad_to_use_the_app_for_X_without_ads, "7 days"), p.getSummary());
        assertTrue(p.isEnabled());
        p.performClick();
        // Idling lets the failed ad load report back before the toast is read.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Error loading ad", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void rewardIsEnabledOnlyOnceATenthOfTheWeekIsUsed() {
        launch();
        Preference p = pref("reward_no_ads");
        // One now serves both stored times, so both are measured from the same point.
        long now = System.currentTimeMillis();
        // 6 days 15 hours left of a 7-day reward means 9 hours used, less than a tenth of the week
        // (16.8 hours), so the button stays off; the rest reads as 7 days.
        settings().edit().putLong("rewarded_no_ads_until", now + 6 * DAY + 15 * 3600000L).commit();
        // The update is called directly, so the new stored times are read without relaunching.
        fragment().updateRemainingRewardedNoAdsTime(p);
        assertFalse(p.isEnabled());
        assertEquals("Reward: 7 days left", p.getSummary());
        // With exactly 6 days left, 24 hours are used, more than 16.8, so the reward may be
        // watched again.
        settings().edit().putLong("rewarded_no_ads_until", now + 6 * DAY).commit();
        fragment().updateRemainingRewardedNoAdsTime(p);
        assertTrue(p.isEnabled());
        assertEquals("Reward: 6 days left", p.getSummary());
    }

    @Test
    public void readableDurationPicksTheLargestUnitAboveNineTenths() {
        Context c = RuntimeEnvironment.getApplication();
        // 79,200,000 ms is 22 hours, about 0.92 of a day, so the test expects days.
        assertEquals("1 days", BasePreferenceFragment.getReadableDuration(c, 79200000L));
        // 77,760,000 ms is 21.6 hours, not above nine tenths of a day, so the test expects hours
        // rounded to 22.
        assertEquals("22 hours", BasePreferenceFragment.getReadableDuration(c, 77760000L)); // exactly .9 day
        assertEquals("1 hours", BasePreferenceFragment.getReadableDuration(c, 3600000L));
        // 30 minutes is half an hour, below nine tenths, so minutes are expected; zero also reads
        // in minutes.
        assertEquals("30 minutes", BasePreferenceFragment.getReadableDuration(c, 1800000L));
        assertEquals("0 minutes", BasePreferenceFragment.getReadableDuration(c, 0L));
    }
}
