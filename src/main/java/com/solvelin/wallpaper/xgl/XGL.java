package com.solvelin.wallpaper.xgl;

import android.opengl.GLES20;

/** GL calls of the renderers, handed on to GLES20. */
public class XGL {

    public static void glClear(int mask) {
        GLES20.glClear(mask);
    }

    public static void glViewport(int x, int y, int width, int height) {
        GLES20.glViewport(x, y, width, height);
    }

    public static void glUniform4f(int location, float x, float y, float z, float w) {
        GLES20.glUniform4f(location, x, y, z, w);
    }
}
