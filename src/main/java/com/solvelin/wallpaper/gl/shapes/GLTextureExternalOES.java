package com.solvelin.wallpaper.gl.shapes;

import android.graphics.SurfaceTexture;
import android.opengl.GLES11Ext;
import android.opengl.GLES20;

/** An external OES texture (camera or video frames) with the SurfaceTexture that fills it. */
public class GLTextureExternalOES {

    public final int id;
    protected final SurfaceTexture surfaceTexture;

    public GLTextureExternalOES() {
        int[] ids = new int[1];
        GLES20.glGenTextures(1, ids, 0);
        id = ids[0];
        GLES20.glBindTexture(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, id);
        GLES20.glTexParameteri(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR);
        GLES20.glTexParameteri(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);
        GLES20.glTexParameteri(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_CLAMP_TO_EDGE);
        GLES20.glTexParameteri(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_CLAMP_TO_EDGE);
        surfaceTexture = new SurfaceTexture(id);
    }

    public SurfaceTexture getSurfaceTexture() {
        return surfaceTexture;
    }

    /** Deletes the GL texture; the SurfaceTexture is released by its user. */
    public void delete() {
        GLES20.glDeleteTextures(1, new int[]{id}, 0);
    }
}
