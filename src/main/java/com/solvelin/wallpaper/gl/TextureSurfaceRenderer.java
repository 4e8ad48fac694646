/*
 * Runs one worker thread per instance that owns an EGL display, context and window surface; all GL
 * work of a subclass happens on it between initGLComponents and deinitGLComponents. The thread
 * starts in the constructor. stop() clears the running flag, and the loop then exits, tears down
 * the subclass objects and releases EGL, in that order. width and height are only stored here, for
 * subclasses to use.
 */
package com.solvelin.wallpaper.gl;

import android.content.Context;
import android.opengl.EGL14;
import android.opengl.EGLConfig;
import android.opengl.EGLContext;
import android.opengl.EGLDisplay;
import android.opengl.EGLSurface;

/**
 * Renders on its own GL thread: an EGL14 context bound to a window surface (a Surface,
 * SurfaceTexture, SurfaceView or SurfaceHolder), then draw() in a loop of about 60 frames per
 * second until stop().
 */
public abstract class TextureSurfaceRenderer implements Runnable {

    /**
     * 16 ms per frame caps the loop at 1000 / 16 = 62.5 frames per second.
     */
    protected static final long FRAME_MS = 16;

    protected final Context context;
    protected int width, height;
    protected final Object bindSurface;

    private final Thread thread;
    /**
     * Volatile so that a stop() made on another thread is seen by the loop at its next check.
     */
    private volatile boolean running = true;
    private EGLDisplay eglDisplay;
    private EGLContext eglContext;
    private EGLSurface eglSurface;

    public TextureSurfaceRenderer(Context context, Object bindSurface, int width, int height) {
        this.context = context;
        this.bindSurface = bindSurface;
        this.width = width;
        this.height = height;
        thread = new Thread(this, "TextureSurfaceRenderer");
        thread.start();
    }

    /** Creates the GL objects, on the GL thread with the context current. */
    protected abstract void initGLComponents();

    protected abstract void deinitGLComponents();

    /** Draws one frame; true when something was drawn and the buffers must be swapped. */
    protected abstract boolean draw();

    @Override
    public void run() {
        initEGL();
        try {
            initGLComponents();
            while (running) {
                long start = System.currentTimeMillis();
                if (draw())
                    EGL14.eglSwapBuffers(eglDisplay, eglSurface);
                // The sleep fills what is left of the frame: a draw taking 10 ms sleeps 6 ms,
                // while one taking 20 ms does not sleep and the next frame starts at once. A frame
                // where draw() returns false is still paced but not swapped.
                long wait = FRAME_MS - (System.currentTimeMillis() - start);
                if (wait > 0)
                    Thread.sleep(wait);
            }
        } catch (InterruptedException e) {
            // stopped
        } finally {
            // deinitGLComponents runs before releaseEGL because deleting GL objects needs the
            // context to still be current.
            deinitGLComponents();
            releaseEGL();
        }
    }

    /** Ends the GL loop; with wait, returns once the GL objects and EGL are released. */
    public void stop(boolean wait) {
        running = false;
        // Joining from the GL thread itself would never return, so in that case only the flag is
        // cleared. If the wait is interrupted, the interrupt flag is set again for the caller.
        if (wait && Thread.currentThread() != thread) {
            try {
                thread.join();
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
    }

    protected void initEGL() {
        eglDisplay = EGL14.eglGetDisplay(EGL14.EGL_DEFAULT_DISPLAY);
        int[] version = new int[2];
        if (!EGL14.eglInitialize(eglDisplay, version, 0, version, 1))
            throw new RuntimeException("eglInitialize failed: " + EGL14.eglGetError());
        int[] attribs = {
                EGL14.EGL_RED_SIZE, 8, EGL14.EGL_GREEN_SIZE, 8, EGL14.EGL_BLUE_SIZE, 8, EGL14.EGL_ALPHA_SIZE, 8,
                EGL14.EGL_RENDERABLE_TYPE, EGL14.EGL_OPENGL_ES2_BIT, EGL14.EGL_NONE};
        EGLConfig[] configs = new EGLConfig[1];
        int[] numConfigs = new int[1];
        // Asks for at most one config with 8 bits per RGBA channel that supports OpenGL ES 2.0.
        if (!EGL14.eglChooseConfig(eglDisplay, attribs, 0, configs, 0, 1, numConfigs, 0) || numConfigs[0] < 1)
            throw new RuntimeException("eglChooseConfig failed: " + EGL14.eglGetError());
        eglContext = EGL14.eglCreateContext(eglDisplay, configs[0], EGL14.EGL_NO_CONTEXT,
                new int[]{EGL14.EGL_CONTEXT_CLIENT_VERSION, 2, EGL14.EGL_NONE}, 0);
        eglSurface = EGL14.eglCreateWindowSurface(eglDisplay, configs[0], bindSurface, new int[]{EGL14.EGL_NONE}, 0);
        if (eglContext == null || eglContext.equals(EGL14.EGL_NO_CONTEXT) || eglSurface == null
                || eglSurface.equals(EGL14.EGL_NO_SURFACE) || !EGL14.eglMakeCurrent(eglDisplay, eglSurface, eglSurface, eglContext))
            throw new RuntimeException("EGL context failed: " + EGL14.eglGetError());
    }

    protected void releaseEGL() {
        // The context is unbound from this thread before the surface and the context are
        // destroyed, and eglReleaseThread then drops the thread's EGL state.
        EGL14.eglMakeCurrent(eglDisplay, EGL14.EGL_NO_SURFACE, EGL14.EGL_NO_SURFACE, EGL14.EGL_NO_CONTEXT);
        EGL14.eglDestroySurface(eglDisplay, eglSurface);
        EGL14.eglDestroyContext(eglDisplay, eglContext);
        EGL14.eglReleaseThread();
        EGL14.eglTerminate(eglDisplay);
    }
}
