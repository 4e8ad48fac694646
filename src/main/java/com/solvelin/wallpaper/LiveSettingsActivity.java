/*
 * Full-screen settings activity that draws a live wallpaper preview on a SurfaceView behind its
 * own layout, with a horizontal strip of wallpaper apps on top. Subclasses supply the renderer
 * through getEngineRenderer. The activity relays surface callbacks, and pause and resume as
 * visibility changes, to that renderer, and builds its menu only when the renderer runs the
 * callback passed in surfaceChanged. The strip's horizontal scroll offset moves under EXTRA_SCROLL
 * through saved state, the launching intent, onNewIntent and the intents sent to other installed
 * apps. The done button opens the system wallpaper preview, and a successful set-wallpaper result
 * shows a message.
 */
package com.solvelin.wallpaper;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.os.PersistableBundle;
import android.support.annotation.Nullable;
import android.support.design.widget.FloatingActionButton;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.solvelin.SelfAdView;
import com.solvelin.appsupport.activity.BaseActivity;
import com.solvelin.appsupport.activity.BaseApplication;
import com.solvelin.appsupport.activity.BaseDrawerFragment;
import com.solvelin.appsupport.activity.state.BaseActivityState;
import com.solvelin.appsupport.components.ListItem;
import com.solvelin.appsupport.components.TabsView;
import com.solvelin.appsupport.components.TextViewExt;
import com.solvelin.appsupport.components.menu.MenuBuilder;
import com.solvelin.appsupport.components.menu.MenuToolbar;
import com.solvelin.appsupport.helper.AH;
import com.solvelin.appsupport.helper.DH;
import com.solvelin.appsupport.runnables.Runnable1;
import com.solvelin.wallpaper.engine.EngineRenderer;
import com.solvelin.wallpaper.helpers.WallpaperHelper;
import com.zalvotec.appchooser.App;
import com.zalvotec.appchooser.AppChooser;
import com.zalvotec.appchooser.AppsService;
import com.zalvotec.appchooser.DefaultApps;
import com.zalvotec.debug.D;

import java.util.List;

public abstract class LiveSettingsActivity<ER extends EngineRenderer> extends BaseActivity<BaseApplication, BaseDrawerFragment<?>, BaseActivityState> implements SurfaceHolder.Callback {

    public static final boolean START_APP_WITH_SETTINGS = true;
    /**
     * When false, initContentLayout skips the preview, so surfaceHolder and engineRenderer stay
     * null; onDestroy, onPause and onResume null-check the renderer for that case.
     */
    public static final boolean USE_BUILT_IN_PREVIEW = true;

    /**
     * One key for the strip's scroll offset in every place it travels: the saved instance state,
     * the launching intent, new intents, and the intents passed to other apps by
     * AppsService.openApp.
     */
    public static final String EXTRA_SCROLL = "EXT_SCROLL";

    protected SurfaceView videoSurfaceView;
    protected SurfaceHolder surfaceHolder;

    protected FloatingActionButton fabDone;
    /**
     * Created by the subclass in initWallpaperEngine, which destroys any earlier instance before
     * replacing it. It is destroyed again in onDestroy.
     */
    protected ER engineRenderer;

    /**
     * Null until initContentLayout finds the view, which is why onSaveInstanceState and scrollTo
     * check it first.
     */
    @Nullable
    protected TabsView<ListItem> wallpapersTabsView;

    protected TextView barTextView;

    /**
     * True when the activity is recreated from saved state; initContentLayout then keeps the
     * restored scroll instead of reading it from the intent.
     */
    protected boolean initialisedBefore = false;
    /**
     * Null means there is no position to restore. The initAds callback then slides the strip in
     * rather than jumping to an offset.
     */
    protected Integer scroll = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The flag and the restored scroll are both set before super.onCreate, so they are ready
        // if the base class builds the content layout during its own onCreate.
        initialisedBefore = savedInstanceState != null;

        loadState(savedInstanceState);

        super.onCreate(savedInstanceState);


        // Stable fullscreen layout flags let the content, including the preview surface, extend
        // under the status bar.
        getWindow()
                .getDecorView()
                .setSystemUiVisibility(
                        View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
    }

    @SuppressWarnings("ConstantConditions")
    protected void loadState(Bundle savedInstanceState) {
        // The containsKey check keeps scroll null when nothing was saved, instead of turning a
        // missing value into offset 0.
        if (savedInstanceState != null && savedInstanceState.containsKey(EXTRA_SCROLL)) {
            scroll = savedInstanceState.getInt(EXTRA_SCROLL);
        }
    }

    @Override
    public void onRestoreInstanceState(Bundle savedInstanceState,
                                       PersistableBundle persistentState) {
        super.onRestoreInstanceState(savedInstanceState, persistentState);
        // Reads the same key again from the restored bundle, just as onCreate does.
        loadState(savedInstanceState);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Falls back to 0 when the strip was never created, so every saved bundle contains the key
        // and a later restore always takes the scroll path.
        scroll = wallpapersTabsView != null ? wallpapersTabsView.getScroll() : 0;
        outState.putInt(EXTRA_SCROLL, scroll);

        super.onSaveInstanceState(outState);
    }

    @Override
    protected boolean hasDrawer() {
        return false;
    }

    @Override
    protected boolean isFullScreen() {
        // Full screen only on API level 16 (Jelly Bean) and higher.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN;
    }

    @Override
    public Class<?> getPreferenceClass() {
        return LivePreferanceActivity.class;
    }

    @Override
    protected int getLayoutId() {
        return R.layout.wallpaper_settings;
    }

    @Override
    public String getActionbarTitle() {
        // The title appears only when AH reports a wide device; otherwise an empty string leaves
        // the toolbar untitled.
        if (AH.isDeviceWidthBig(this)) {
            return getString(R.string.t_wallpaper_title);
        }

        return "";
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // Passing 0, 0 removes the exit transition animation.
        overridePendingTransition(0, 0);
    }

    @Override
    protected void initContentLayout() {
        super.initContentLayout();

        // The intent's offset is used only on first creation. After recreation the value restored
        // by loadState is kept, even though the same intent is still attached.
        if (! initialisedBefore) {
            scroll = getScrollFromIntent(getIntent());
        }

        fabDone = findViewById(R.id.fabDone);
        fabDone.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The done button does not set the wallpaper itself; it hands over to the system
                // preview through WallpaperHelper.
                WallpaperHelper.showWallpaperPreview(LiveSettingsActivity.this);
            }
        });

        barTextView = findViewById(R.id.barTextView);

        wallpapersTabsView = findViewById(R.id.wallpapersTabsView);
        // The strip is hidden with no background or separators until the app list loads; the
        // initAds callback or scrollTo makes it visible.
        wallpapersTabsView.setUseSeparators(false);
        wallpapersTabsView.setBackgroundDrawable(null);
        wallpapersTabsView.setVisibility(View.INVISIBLE);
        initAds();

        if (USE_BUILT_IN_PREVIEW) {
            initWallpaperPreview();
        }

        // The bar label stays hidden; nothing else in this class shows it again.
        barTextView.setVisibility(View.INVISIBLE);

    }

    /**
     * Runs only from the callback that surfaceChanged passes to the renderer, so the toolbar is
     * built once the renderer decides the surface is ready. The back icon's click finishes the
     * activity.
     */
    protected void initMenu() {
        MenuToolbar menuToolbar = (MenuToolbar) this.menuToolbar;
        MenuToolbar.MenuBuilderGetter menuBuilderGetter = getMenuBuilderGetter();
        menuToolbar.setActivity(this);

        menuToolbar.backIconRes = R.drawable.ic_arrow_back_black_24dp;

        menuToolbar.showMenu(this, menuBuilderGetter.getMenuBuilder(),
                false,
                false, new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        finish();
                    }
                });
    }

    /**
     * Returns a fresh, empty MenuBuilder on each call; subclasses override this to put items in
     * the toolbar.
     */
    protected MenuToolbar.MenuBuilderGetter getMenuBuilderGetter() {
        D.w("this=" + this);
        return new MenuToolbar.MenuBuilderGetter() {
            @Override
            public MenuBuilder getMenuBuilder() {
                return new MenuBuilder();
            }
        };
    }

// ---------------------------------------------------------------------------------------------
// WALLPAPER PREVIEW
// ---------------------------------------------------------------------------------------------

    private void initWallpaperPreview() {
        // Inserted at index 0 of rootLayout with match-parent size, so the preview fills the root
        // and is drawn behind every other child.
        videoSurfaceView = new SurfaceView(this);
        ViewGroup.LayoutParams video_params = new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT);
        rootLayout.addView(videoSurfaceView, 0, video_params);
        surfaceHolder = videoSurfaceView.getHolder();

        initWallpaperEngine();
    }

    /**
     * Destroys and drops any earlier renderer first, so calling this again does not leave an old
     * renderer running beside the new one.
     */
    protected void initWallpaperEngine() {
        if (engineRenderer != null) {
            engineRenderer.onDestroy();
            engineRenderer = null;
        }

        engineRenderer = getEngineRenderer();
        // The activity is registered as the surface callback before the renderer's onCreate, so
        // surfaceCreated, surfaceChanged and surfaceDestroyed reach this renderer.
        surfaceHolder.addCallback(this);

        // Errors are printed and then rethrown, so a failing renderer still crashes the call
        // instead of being silently ignored.
        try {
            engineRenderer.onCreate(surfaceHolder);
        }
        catch (Throwable e) {
            e.printStackTrace();
            throw e;
        }
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        try {
            // Passes the surfaceHolder field rather than the holder parameter; this activity
            // registers itself only on that one holder.
            engineRenderer.onSurfaceCreated(surfaceHolder);
        }
        catch (Throwable e) {
            e.printStackTrace();
            throw e;
        }
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
        try {
            // The Runnable lets the renderer decide when the menu is built. The wallpaper service
            // passes null here instead.
            engineRenderer.onSurfaceChanged(surfaceHolder, format, width, height, new Runnable() {
                @Override
                public void run() {
                    initMenu();
                }
            });
        }
        catch (Throwable e) {
            e.printStackTrace();
            throw e;
        }
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        try {
            // Unlike surfaceCreated and surfaceChanged, this passes the holder parameter through.
            engineRenderer.onSurfaceDestroyed(holder);
        }
        catch (Throwable e) {
            e.printStackTrace();
            throw e;
        }
    }

    /**
     * Called by initWallpaperEngine each time the preview is set up, after any previous renderer
     * has been destroyed.
     */
    protected abstract ER getEngineRenderer();

    @Override
    protected void onDestroy() {
        // The renderer can be null when the preview was never initialised.
        if (engineRenderer != null) {
            engineRenderer.onDestroy();
        }
        super.onDestroy();

    }

    @Override
    protected void onPause() {
        // Pause and resume are mapped to visibility false and true, so the renderer's visibility
        // follows whether the activity is in the foreground.
        super.onPause();
        if (engineRenderer != null) {
            try {
                engineRenderer.onVisibilityChanged(false);
            }
            catch (Throwable e) {
                e.printStackTrace();
                throw e;
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (engineRenderer != null) {
            try {
                engineRenderer.onVisibilityChanged(true);
            }
            catch (Throwable e) {
                e.printStackTrace();
                throw e;
            }
        }
    }

// ---------------------------------------------------------------------------------------------
// SERVICE
// ---------------------------------------------------------------------------------------------

    private Class<?> getServiceClass() {
        // Derives the service name by dropping the last 16 characters of this class's name and
        // appending "WallpaperService". For example, "FooSettingsActivity" becomes "Foo" +
        // "WallpaperService" = "FooWallpaperService". A class name shorter than 16 characters
        // makes substring throw, and a missing class is wrapped in an Error.
        final String className = getClass().getName();
        final String wallpaperServiceClassName =
                className.substring(0, className.length() - 16) + "WallpaperService";

        D.w("wallpaperServiceClassName=" + wallpaperServiceClassName);

        try {
            return Class.forName(wallpaperServiceClassName);
        }
        catch (ClassNotFoundException e) {
            throw new Error(e);
        }
    }

    private boolean isServiceRunning() {
        Class<?> serviceClass = getServiceClass();

        D.w("serviceClass=" + serviceClass);
        if (serviceClass == null) {
            return false;
        }

        return isServiceRunning(serviceClass);
    }

    private boolean isServiceRunning(Class<?> serviceClass) {

        // Integer.MAX_VALUE asks for every running service the system will report. A match is an
        // exact comparison of fully qualified class names.
        ActivityManager manager = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
        for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {

            if (serviceClass.getName().equals(service.service.getClassName())) {
                return true;
            }
        }
        return false;
    }

// ---------------------------------------------------------------------------------------------
// ADS
// ---------------------------------------------------------------------------------------------

    private void initAds() {
        // Once the apps are loaded, a pending scroll makes the strip jump to that offset, and
        // scrollTo also makes it visible. With no scroll, the strip is shown and slides in from
        // the right.
        initializeAds(this, wallpapersTabsView, new Runnable() {
            @Override
            public void run() {
                if (scroll != null) {
                    scrollTo(scroll);
                }
                else {
                    wallpapersTabsView.setVisibility(View.VISIBLE);
                    wallpapersTabsView.setAnimation(
                            AnimationUtils.makeInAnimation(LiveSettingsActivity.this, false));
                }
            }
        });
    }

    private static void initializeAds(
            final Activity activity,
            final TabsView wallpapersTabsView,
            final Runnable onLoadedRunnable) {

        // Loads the "wallpapers" app list. Tabs are built only inside the completion callback,
        // after appsService.apps has been filled.
        final AppsService appsService = new AppsService(activity, "wallpapers", false);
        appsService.loadApps(0, false, new Runnable1<Boolean>() {

            @Override
            public void run(final Boolean first) {
                final List<App> apps = appsService.apps;

                boolean addedDefault = false;
                // An empty result is replaced with the built-in default wallpapers, and every one
                // of those is then drawn as a text tile.
                if (apps.size() == 0) {
                    addedDefault = true;
                    DefaultApps.addDefaultLiveWallpapers(apps);
                }

                final String packageName = activity.getPackageName();
                AppChooser.activity = activity;
                for (App app : apps) {
                    View appView;

                    final boolean isCurrentPackageName = app.packageName.equals(packageName);

                    // This app's own entry, and every default entry, becomes a text tile sized 48
                    // by 48 through AH.setWH. The tile is tinted with colorAccent for this app and
                    // colorPrimary for the others. Any other app from the service shows its icon.
                    if (
                        isCurrentPackageName
                            ||
                        addedDefault) {
                        appView = getDefaultAppView(activity, app, isCurrentPackageName);
                        wallpapersTabsView.addTab(appView);

                        AH.setWH(appView, 48, 48);
                    }
                    else {
                        appView = getAppView(activity, app, isCurrentPackageName);
                        wallpapersTabsView.addTab(appView);
                    }

                    // The cast relies on addTab having given the view LinearLayout parameters.
                    // Each tile then gets a horizontal margin of AH.px(activity, 2) on both sides.
                    LinearLayout.LayoutParams lp =
                            (LinearLayout.LayoutParams) appView.getLayoutParams();
                    int margin = AH.px(activity, 2);
                    lp.setMargins(margin, 0, margin, 0);

                    appView.setLayoutParams(lp);

                    appView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // Tapping this app's own tile does nothing. An installed app is opened
                            // with the strip's current offset under EXTRA_SCROLL, so it can show
                            // the list at the same place. An app that is not installed opens its
                            // store page.
                            if (! isCurrentPackageName) {
                                if (SelfAdView.isAppInstalled(activity, app.packageName)) {
                                    // Below Jelly Bean, this activity is finished first and the
                                    // launch is queued on the UI thread through AH.runOnUI; newer
                                    // versions launch directly.
                                    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                                        activity.finish();

                                        AH.runOnUI(activity, new Runnable() {
                                            @Override
                                            public void run() {
                                                AppsService.openApp(activity, app.packageName, EXTRA_SCROLL,
                                                        wallpapersTabsView.getScroll());
                                            }
                                        });
                                    }
                                    else {
                                        AppsService.openApp(activity, app.packageName, EXTRA_SCROLL,
                                                wallpapersTabsView.getScroll());
                                    }
                                }
                                else {
                                    AppChooser.openMarket(activity, app);
                                }
                            }
                        }
                    });

                }

                // Runs once, after every tab has been added, so scrolling or revealing the strip
                // sees the full row.
                onLoadedRunnable.run();
            }

        });

    }

    /**
     * Builds a white, size-10 label of up to three lines, ellipsized at the end, on a check-mark
     * drawable. The drawable is tinted from theme attributes chosen by isCurrentPackageName.
     */
    public static View getDefaultAppView(final Activity activity, final App app,
                                         boolean isCurrentPackageName) {
        TextViewExt textView = new TextViewExt(activity);
        textView.setBackgroundDrawable(DH.getAttrTintedDrawable(activity,
                com.zalvotec.appchooser.R.drawable.ic_selected_black_48dp,
                isCurrentPackageName ? com.zalvotec.appchooser.R.attr.colorAccent : com.zalvotec.appchooser.R.attr.colorPrimary));
        textView.setText(app.label);
        textView.setGravity(Gravity.CENTER);
        textView.setTextColor(Color.WHITE);
        textView.setEllipsize(TextUtils.TruncateAt.END);
        textView.setTextSize(10);
        int padding = AH.px(activity, 2f);
        textView.setPadding(padding, 0, padding, 0);
        textView.setMaxLines(3);
        return textView;
    }

    /**
     * Shows only the app's icon bitmap.
     */
    public static View getAppView(final Activity activity, final App app,
                                  boolean isCurrentPackageName) {
        ImageView imageView = new ImageView(activity);
        imageView.setImageBitmap(app.iconBitmap);
        return imageView;
    }

    @Override
    protected void onNewIntent(Intent intent) {
        D.w("intent=" + intent);
        D.w("intent.getAction()=" + intent.getAction());

        super.onNewIntent(intent);

        // A new intent replaces the stored scroll. If the intent has no EXTRA_SCROLL, scroll
        // becomes null and the strip stays where it is.
        this.scroll = getScrollFromIntent(intent);
        if (this.scroll != null) {
            scrollTo(this.scroll);
        }
    }

    protected void scrollTo(final int scroll) {
        if (wallpapersTabsView != null) {
            // Posting to the view's queue defers the scroll until pending layout has run. It also
            // makes the strip visible in case the load callback has not done so yet.
            wallpapersTabsView.post(new Runnable() {
                @Override
                public void run() {
                    wallpapersTabsView.setVisibility(View.VISIBLE);
                    wallpapersTabsView.scrollTo(scroll, 0);
                }
            });
        }
    }

    @Nullable
    protected Integer getScrollFromIntent(Intent intent) {
        // Checking hasExtra first keeps "no extra" (null) apart from an explicit offset of 0.
        if (intent.hasExtra(EXTRA_SCROLL)) {
            return intent.getIntExtra(EXTRA_SCROLL, 0);
        }

        return null;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        D.w("requestCode=" + requestCode);
        // Only a RESULT_OK for the set-wallpaper request shows a message. All results are still
        // passed on to super afterwards.
        if (requestCode == WallpaperHelper.REQUEST_CODE_SET_WALLPAPER) {
            D.w("resultCode=" + resultCode);
            if (resultCode == Activity.RESULT_OK) {
                AH.msg(this, "Wallpaper was set");
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }
}
