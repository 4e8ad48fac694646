/*
 * Drives the device-info wallpaper's settings screen under Robolectric as a user would. The
 * activity is started from the intent the picker produces, and a bitmap-backed holder is handed to
 * it as its surface so the preview really draws. Toolbar items, dialog rows, the wallpaper strip
 * and the done button are then clicked. Each action is followed by idle(), which runs the main
 * looper's due tasks, so posted work has happened before the assertions read saved preferences,
 * menu state, started intents or preview pixels. The helpers depend on order: launch sets
 * controller and activity, and startPreview must run before any tap because the menu stays empty
 * until the preview has drawn.
 */
package com.solvelin.wallpaper.canvas.deviceinfo;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.WallpaperManager;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.PixelFormat;
import android.os.Looper;
import android.service.wallpaper.WallpaperService;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.oajoo.wallpaper.canvas.deviceinfo.R;
import com.solvelin.appsupport.components.TabsView;
import com.solvelin.appsupport.components.menu.MenuToolbar;
import com.solvelin.appsupport.helper.AH;
import com.solvelin.wallpaper.LivePickerActivity;
import com.solvelin.wallpaper.LivePreferanceActivity;
import com.solvelin.wallpaper.LiveSettingsActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.ShadowSurfaceView;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class DeviceInfoCanvasLiveSettingsActivityTest {

    /**
     * Opaque red in ARGB; counting exact matches in the preview bitmap shows whether text in the
     * chosen colour was drawn.
     */
    static final int RED = 0xFFFF0000;

    /** The preview's surface, backed by a bitmap as the system's would be by the screen. */
    static class BitmapHolder extends ShadowSurfaceView.FakeSurfaceHolder {
        /**
         * Same 320×470 size that surfaceChanged reports below, so the preview's drawing covers the
         * bitmap.
         */
        final Bitmap bitmap = Bitmap.createBitmap(320, 470, Bitmap.Config.ARGB_8888);

        @Override
        public Canvas lockCanvas() {
            // Each lock hands out a new Canvas on the one bitmap, so whatever the preview draws
            // stays there for count() to read.
            return new Canvas(bitmap);
        }
    }

    ActivityController<DeviceInfoCanvasLiveSettingsActivity> controller;
    DeviceInfoCanvasLiveSettingsActivity activity;

    static void idle() {
        // Advances the paused main looper's clock by 50 ms and runs every task that comes due
        // within that span, delayed posts included.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
    }

    /** The settings screen as the launcher opens it, with the scroll extra when given. */
    void launch(Integer scroll) {
        // ShadowStatFs uses 4096-byte blocks: 1024 blocks in all, all free and available,
        // registered before any activity reads storage.
        ShadowStatFs.registerStats("/system", 4096, 1024, 1024); // the device's system partition
        // The picker starts the settings screen by itself; taking its next started intent gives
        // the exact extras a real launch carries.
        LivePickerActivity picker = Robolectric.buildActivity(LivePickerActivity.class).setup().get();
        idle();
        Intent intent = shadowOf(picker).getNextStartedActivity();
        if (scroll != null)
            intent.putExtra(LiveSettingsActivity.EXTRA_SCROLL, scroll);
        // setup() runs create, start and resume and makes the window visible.
        controller = Robolectric.buildActivity(DeviceInfoCanvasLiveSettingsActivity.class, intent).setup();
        activity = controller.get();
        idle();
    }

    MenuToolbar toolbar() {
        return activity.findViewById(R.id.menuToolbar);
    }

    TabsView<?> strip() {
        return activity.findViewById(R.id.wallpapersTabsView);
    }

    /** The surface reaches the preview, which draws and then builds the menu. */
    BitmapHolder startPreview() throws Exception {
        BitmapHolder holder = new BitmapHolder();
        // The holder is stored by reflection into the surfaceHolder field declared on
        // LiveSettingsActivity, so the preview draws into this bitmap; the two surface callbacks
        // then follow in the order the system sends them.
        java.lang.reflect.Field f = LiveSettingsActivity.class.getDeclaredField("surfaceHolder");
        f.setAccessible(true);
        f.set(activity, holder);
        activity.surfaceCreated(holder);
        activity.surfaceChanged(holder, PixelFormat.RGBA_8888, 320, 470);
        // Polls at most 400 times with 25 ms of real sleep each, about 10 s, idling the looper
        // between sleeps, and stops as soon as the toolbar menu has an item.
        for (int i = 0; i < 400 && toolbar().getMenu().size() == 0; i++) {
            Thread.sleep(25);
            idle();
        }
        assertTrue("menu built", toolbar().getMenu().size() > 0);
        return holder;
    }

    void tap(String title) {
        int id = itemId(title);
        // itemId returns -1 when no top-level item has this title, which fails here with the title
        // in the message.
        assertNotEquals("no menu item " + title, -1, id);
        toolbar().getMenu().performIdentifierAction(id, 0);
        idle();
    }

    void tapBack() {
        // Clicks every ImageButton child of the toolbar; the test relies on that being its back
        // button.
        for (int i = 0; i < toolbar().getChildCount(); i++)
            if (toolbar().getChildAt(i) instanceof ImageButton)
                toolbar().getChildAt(i).performClick();
        idle();
    }

    static int count(Bitmap b, int color) {
        // getPixels fills the array row by row, with a stride equal to the width; only exact ARGB
        // matches are counted.
        int[] px = new int[b.getWidth() * b.getHeight()];
        b.getPixels(px, 0, b.getWidth(), 0, 0, b.getWidth(), b.getHeight());
        int n = 0;
        for (int p : px)
            if (p == color)
                n++;
        return n;
    }

    List<String> titles() {
        List<String> titles = new ArrayList<String>();
        for (int i = 0; i < toolbar().getMenu().size(); i++)
            titles.add(String.valueOf(toolbar().getMenu().getItem(i).getTitle()));
        return titles;
    }

    /**
     * Depth-first, with each view before its children; the same list is appended to and returned,
     * so callers pass a new empty one.
     */
    static <T> List<T> find(View v, Class<T> type, List<T> found) {
        if (type.isInstance(v))
            found.add(type.cast(v));
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
                find(((ViewGroup) v).getChildAt(i), type, found);
        return found;
    }

    /** Picks the row of the latest dialog's list. */
    static void choose(String row) {
        ListView list = find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), ListView.class, new ArrayList<ListView>()).get(0);
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            View v = list.getAdapter().getView(i, null, list);
            // Rows are taken as TextViews and matched by prefix, so the first row starting with
            // the given text is clicked; if none matches, the test fails.
            if (((TextView) v).getText().toString().startsWith(row)) {
                list.performItemClick(v, i, i);
                idle();
                return;
            }
        }
        fail("no row " + row);
    }

    @Test
    public void previewDrawsAndTheMenuSavesEachChangeResetsOpensMoreAndCloses() throws Exception {
        launch(null);
        BitmapHolder holder = startPreview();
        SharedPreferences settings = AH.getSettings(activity);
        assertEquals(0, count(holder.bitmap, RED));
        // Pixel value 0 is fully transparent, so fewer than 320×470 such pixels means something
        // was drawn.
        assertTrue(count(holder.bitmap, 0) < 320 * 470); // the panel is drawn
        // Expected top-level titles in menu order; only these can be reached by tap() from here.
        assertEquals(Arrays.asList("Colors", "Font family name", "Temperature unit", "Hour format",
                "Blink seconds", "Reset", "More"), titles());

        tap("Colors");
        assertEquals(Arrays.asList("Text color", "Background color top", "Background color bottom"), titles());
        tap("Text color");
        // The colour dialog's first three SeekBars are taken as red, green and blue; setting 255,
        // 0, 0 must store RED as an int under the key built from the config path.
        List<SeekBar> rgb = find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), SeekBar.class, new ArrayList<SeekBar>());
        rgb.get(0).setProgress(255);
        rgb.get(1).setProgress(0);
        rgb.get(2).setProgress(0);
        assertEquals(RED, settings.getInt("CONFIG.COLORS.textColor", 0));
        assertTrue("redrawn in the new colour", count(holder.bitmap, RED) > 0);
        // Returns from the Colors submenu to the top level, where the next titles are.
        tapBack();

        tap("Font family name");
        // Two fonts are chosen in a row; the saved value must be the last one, monospace.
        choose("digital-7.mono");
        tap("Font family name");
        choose("monospace");
        assertEquals("monospace", settings.getString("CONFIG.FONT_FAMILY_NAME", null));
        tap("Temperature unit");
        choose("Fahrenheit");
        // The enum constant's name is saved, not the row text shown.
        assertEquals("FAHRENHEIT", settings.getString("CONFIG.OPTIONS.TEMPERATURE_UNIT", null));
        tap("Blink seconds");
        assertTrue(settings.getBoolean("CONFIG.OPTIONS.BLINK_SECONDS", false));
        assertTrue(toolbar().getMenu().findItem(itemId("Blink seconds")).isChecked());

        tap("Reset");
        // Waits up to 200×25 ms, about 5 s, for every red pixel to disappear. The keys must then
        // be gone from preferences rather than set to defaults, and the Blink seconds check must
        // be cleared.
        for (int i = 0; i < 200 && count(holder.bitmap, RED) > 0; i++) {
            Thread.sleep(25);
            idle();
        }
        assertEquals(0, count(holder.bitmap, RED));
        assertFalse(settings.contains("CONFIG.COLORS.textColor") || settings.contains("CONFIG.OPTIONS.BLINK_SECONDS"));
        assertFalse(toolbar().getMenu().findItem(itemId("Blink seconds")).isChecked());

        tap("More");
        // More starts LivePreferanceActivity; the back tap that follows closes the settings screen
        // itself.
        assertEquals(LivePreferanceActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        tapBack();
        assertTrue(activity.isFinishing());
    }

    static void addLiveWallpaper(ShadowPackageManager pm, String pkg, boolean openable) throws Exception {
        // Registers a service that answers the live wallpaper interface; a MAIN/LAUNCHER activity
        // is added for the same package only when openable is true.
        ComponentName service = new ComponentName(pkg, pkg + ".Wallpaper");
        pm.addServiceIfNotPresent(service);
        pm.addIntentFilterForService(service, new IntentFilter(WallpaperService.SERVICE_INTERFACE));
        if (!openable)
            return;
        ComponentName main = new ComponentName(pkg, pkg + ".Main");
        pm.addActivityIfNotPresent(main);
        IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
        launcher.addCategory(Intent.CATEGORY_LAUNCHER);
        pm.addIntentFilterForActivity(main, launcher);
    }

    @Test
    public void stripListsInstalledLiveWallpapersOpensAnotherWithTheScrollAndRestoresIt() throws Exception {
        ShadowPackageManager pm = shadowOf(RuntimeEnvironment.getApplication().getPackageManager());
        // Twelve openable wallpapers plus one without a launcher activity, which must get no tile.
        for (int n = 0; n < 12; n++)
            addLiveWallpaper(pm, "org.example.wallpaper" + n, true);
        addLiveWallpaper(pm, "org.example.nolauncher", false); // no tile: it could not be opened
        launch(150);
        assertEquals(View.VISIBLE, strip().getVisibility());
        assertEquals(150, strip().getScroll());
        List<TextView> tiles = find(strip(), TextView.class, new ArrayList<TextView>());
        // The 12 openable packages plus this app's own tile make 13.
        assertEquals(13, tiles.size());
        TextView own = null, other = null;
        // The own tile is found by the app title; other ends up as the last tile that is not the
        // own one.
        for (TextView tile : tiles)
            if (tile.getText().toString().equals(activity.getString(R.string.t_app_title)))
                own = tile;
            else
                other = tile;
        own.performClick();
        assertNull("own tile is inert", shadowOf(activity).getNextStartedActivity());
        other.performClick();
        Intent opened = shadowOf(activity).getNextStartedActivity();
        assertTrue(opened.getComponent().getPackageName().startsWith("org.example.wallpaper"));
        // The strip's scroll of 150 from the launch is forwarded to the opened wallpaper's
        // settings.
        assertEquals(150, opened.getIntExtra(LiveSettingsActivity.EXTRA_SCROLL, -1));

        strip().scrollTo(60, 0);
        // After recreation the strip must come back at 60, not at the 150 from the launch intent.
        controller.recreate();
        activity = controller.get();
        idle();
        assertEquals(60, strip().getScroll());
    }

    @Test
    public void doneOpensTheSystemPreviewAndASetWallpaperIsConfirmed() {
        launch(null);
        activity.findViewById(R.id.fabDone).performClick();
        // The done button starts the system live wallpaper preview for a result, naming this app's
        // service as the component.
        ShadowActivity.IntentForResult preview = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(WallpaperManager.ACTION_CHANGE_LIVE_WALLPAPER, preview.intent.getAction());
        assertEquals(new ComponentName(activity, DeviceInfoCanvasLiveWallpaperService.class),
                preview.intent.getParcelableExtra(WallpaperManager.EXTRA_LIVE_WALLPAPER_COMPONENT));
        // A RESULT_OK reply is expected to produce the confirmation toast.
        shadowOf(activity).receiveResult(preview.intent, Activity.RESULT_OK, null);
        idle();
        assertEquals("Wallpaper was set", ShadowToast.getTextOfLatestToast());
    }

    /**
     * Linear search of the top-level menu by title; returns -1 when there is no match.
     */
    int itemId(String title) {
        Menu menu = toolbar().getMenu();
        for (int i = 0; i < menu.size(); i++)
            if (title.equals(String.valueOf(menu.getItem(i).getTitle())))
                return menu.getItem(i).getItemId();
        return -1;
    }
}
