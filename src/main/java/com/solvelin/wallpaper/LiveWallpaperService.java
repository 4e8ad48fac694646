/*
 * Abstract wallpaper service that creates a LiveEngine on each onCreateEngine call, wrapping a
 * renderer from getEngineBase. Each engine forwards creation, visibility, surface, offset and
 * destroy events to its renderer. Engines are kept in a list until they are destroyed, and the
 * most recently constructed one is also held in a static weak reference. onCreate starts analytics
 * and installs a process-wide uncaught-exception handler that reports the error and then hands it
 * on to the previous handler.
 */
package com.solvelin.wallpaper;

import android.content.Context;
import android.service.wallpaper.WallpaperService;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.view.SurfaceHolder;

import com.solvelin.wallpaper.engine.EngineRenderer;
import com.zalvotec.analytics.A;
import com.zalvotec.analytics.EM;
import com.zalvotec.debug.D;

import java.lang.ref.WeakReference;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

public abstract class LiveWallpaperService extends WallpaperService {
    /**
     * Set in each LiveEngine constructor, so it points to the most recently created engine
     * whatever its visibility. Being weak, it does not keep a discarded engine alive.
     */
    public static WeakReference<LiveEngine> lastVisibleEngine;

    @Nullable
    public LiveEngine getLastEngine() {
        // Null when no engine exists; otherwise the last engine added that has not been destroyed.
        if (engines.size() == 0) {
            return null;
        }
        return engines.get(engines.size() - 1);
    }

    public ArrayList<LiveEngine> engines = new ArrayList<LiveEngine>();

    public static String lastVideoSize = null;

    public LiveWallpaperService() {
        D.w("this=" + this);
    }

    @Override
    public void onCreate() {
        D.w("this=" + this);
        super.onCreate();

        A.contextStart(this,
                getAnalyticsProviders()
                , true);

        // The previous handler is captured before replacing it, so it can be chained. Any failure
        // while reporting is caught, so the chained call still runs.
        final Thread.UncaughtExceptionHandler mDefaultHandler = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
            @Override
            public void uncaughtException(Thread thread, Throwable ex) {
                try {
                    handleProcessError(ex, "UNCAUGHT");
                }
                catch (Throwable e) {
                    e.printStackTrace();
                }

                if (mDefaultHandler != null) {
                    mDefaultHandler.uncaughtException(thread, ex);
                }
            }
        });

    }

    @NonNull
    protected ArrayList<String> getAnalyticsProviders() {
        ArrayList<String> providers = new ArrayList<>();
        providers.add("GOOGLE_ANALYTICS");
        return providers;
    }

    @Override
    public Engine onCreateEngine() {
        D.w("this=" + this);
        D.w("previous engines=" + engines);
        // Each engine gets its own renderer from getEngineBase, and the engine is tracked until
        // its onDestroy removes it.
        LiveEngine engine = new LiveEngine(this, getEngineBase());
        engines.add(engine);
        return engine;
    }

    protected abstract EngineRenderer getEngineBase();

    protected void handleProcessError(Throwable e) {
        handleProcessError(e, null);
    }

    protected void handleProcessError(Throwable e, String info) {
        String errorDescription = getExceptionInfo(e, info, true);

        // The suffix joins the error description with a timestamp in yyyy-MM-dd HH:mm:ss Z format,
        // using the English locale. It is stored as the "exception" screen suffix before the
        // exception is sent.
        String suffix = "   [error] " + errorDescription +
                " @" + new SimpleDateFormat("yyyy-MM-dd HH:mm:ss Z",
                Locale.ENGLISH).format(new Date());

        A.updateScreenSuffix("exception", suffix);
        A.sendException(errorDescription, false);
    }

    protected String getExceptionInfo(Throwable e, String info, boolean dumpPrivateInfo) {
        StringBuilder s = new StringBuilder();

        // If building the full description throws, the result falls back to whatever
        // EM._appendShortError writes about that second failure, marked with "##".
        try {
            return EM.getExceptionInfo(this, e, info, dumpPrivateInfo);
        }
        catch (Throwable ee) {
            EM._appendShortError(this, s, "##", ee);
            return s.toString();
        }
    }

    // -----------------------------------------------------------------------------------------

    public class LiveEngine extends WallpaperService.Engine {
        public EngineRenderer engineRenderer;

        public LiveEngine(Context context, EngineRenderer engineRenderer) {
            D.w("this=" + this);
            D.w("engineRenderer=" + engineRenderer);

            this.engineRenderer = engineRenderer;

            LiveWallpaperService.lastVisibleEngine = new WeakReference<LiveEngine>(this);
        }

        @Override
        public void onCreate(SurfaceHolder surfaceHolder) {
            D.w("this=" + this);
            super.onCreate(surfaceHolder);

            // isPreview is copied before the renderer's onCreate, so the renderer already knows
            // whether it is running as a preview when it is created.
            engineRenderer.isPreview = isPreview();
            engineRenderer.onCreate(surfaceHolder);
        }

        @Override
        public void onVisibilityChanged(boolean visible) {
            D.w("visible=" + visible);
            super.onVisibilityChanged(visible);
            engineRenderer.onVisibilityChanged(visible);
        }

        @Override
        public void onSurfaceCreated(SurfaceHolder holder) {
            D.w();
            super.onSurfaceCreated(holder);

            engineRenderer.onSurfaceCreated(holder);
        }

        @Override
        public void onSurfaceChanged(SurfaceHolder holder, int format, int width, int height) {
            D.w();
            //noinspection ConstantConditions
            engineRenderer.onSurfaceChanged(holder, format, width, height, null);
        }

        @Override
        public void onSurfaceDestroyed(SurfaceHolder holder) {
            D.w();
            super.onSurfaceDestroyed(holder);
            engineRenderer.onSurfaceDestroyed(holder);
        }

        @Override
        public void onOffsetsChanged(float xOffset, float yOffset, float xOffsetStep, float yOffsetStep, int xPixelOffset, int yPixelOffset) {
            engineRenderer.onOffsetsChanged(xOffset, yOffset, xOffsetStep, yOffsetStep, xPixelOffset, yPixelOffset);
        }

        @Override
        public void onDestroy() {
            D.w("this=" + this);

            D.w("engineRenderer=" + engineRenderer);
            engineRenderer.onDestroy();
            // Removing the engine keeps getLastEngine from returning an engine that has been
            // destroyed.
            engines.remove(this);

            super.onDestroy();
        }

    }

}
