package com.solvelin.wallpaper.gl.shapes;

import android.opengl.GLES20;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

/** A quad covering clip space [-1, 1], drawn as a triangle strip with texture coordinates [0, 1]. */
public class GLSquare {

    public static final int STRIDE = 4 * 4; // x, y, u, v floats

    /** Interleaved x, y, u, v per vertex. */
    public final FloatBuffer vertices;

    public GLSquare() {
        float[] xyuv = {
                -1, -1, 0, 0,
                1, -1, 1, 0,
                -1, 1, 0, 1,
                1, 1, 1, 1};
        vertices = ByteBuffer.allocateDirect(xyuv.length * 4).order(ByteOrder.nativeOrder()).asFloatBuffer();
        vertices.put(xyuv).position(0);
    }

    public void draw() {
        GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4);
    }
}
