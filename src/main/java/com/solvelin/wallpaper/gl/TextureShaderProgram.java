/*
 * Builds a GL program from a fixed vertex shader and a given fragment shader, then caches the
 * attribute and uniform locations that the setters use. A draw goes through use(), then
 * setSquareTexture with a GLSquare and an external texture, then the two transform setters, then
 * the square's draw(). Every method calls GLES20, so all of them must run on the thread whose GL
 * context is current. delete() ends the program's use.
 */
package com.solvelin.wallpaper.gl;

import android.opengl.GLES11Ext;
import android.opengl.GLES20;

import com.solvelin.wallpaper.gl.shapes.GLSquare;
import com.solvelin.wallpaper.gl.shapes.GLTextureExternalOES;

/** Draws an external OES texture on a quad: uPosTransform places the quad, uTexTransform maps its texture coordinates. */
public class TextureShaderProgram {

    /**
     * Both matrices are 4x4 and applied to every vertex; with identity matrices the quad fills
     * clip space and samples the texture over [0, 1].
     */
    protected static final String VERTEX_SHADER = ""
            + "attribute vec4 aPosition;\n"
            + "attribute vec4 aTexCoord;\n"
            + "uniform mat4 uPosTransform;\n"
            + "uniform mat4 uTexTransform;\n"
            + "varying vec2 vTexCoord;\n"
            + "void main() {\n"
            + "  gl_Position = uPosTransform * aPosition;\n"
            + "  vTexCoord = (uTexTransform * aTexCoord).xy;\n"
            + "}\n";

    protected static final String FRAGMENT_SHADER = ""
            + "#extension GL_OES_EGL_image_external : require\n"
            + "precision mediump float;\n"
            + "uniform samplerExternalOES uTexture;\n"
            + "varying vec2 vTexCoord;\n"
            + "void main() {\n"
            + "  gl_FragColor = texture2D(uTexture, vTexCoord);\n"
            + "}\n";

    protected final int program;
    protected final int aPosition, aTexCoord, uPosTransform, uTexTransform, uTexture, uScreenSize;

    public TextureShaderProgram() {
        this(FRAGMENT_SHADER);
    }

    /**
     * Subclasses pass their own fragment shader, and its names must match the ones looked up
     * below. Deleting the shaders right after linking only flags them, and GL frees them together
     * with the program.
     */
    protected TextureShaderProgram(String fragmentShader) {
        int vs = compile(GLES20.GL_VERTEX_SHADER, VERTEX_SHADER);
        int fs = compile(GLES20.GL_FRAGMENT_SHADER, fragmentShader);
        program = GLES20.glCreateProgram();
        GLES20.glAttachShader(program, vs);
        GLES20.glAttachShader(program, fs);
        GLES20.glLinkProgram(program);
        int[] status = new int[1];
        GLES20.glGetProgramiv(program, GLES20.GL_LINK_STATUS, status, 0);
        GLES20.glDeleteShader(vs);
        GLES20.glDeleteShader(fs);
        // On a failed link the program is deleted before throwing, so no half-built program
        // remains and the message carries the driver log.
        if (status[0] == 0) {
            String log = GLES20.glGetProgramInfoLog(program);
            GLES20.glDeleteProgram(program);
            throw new RuntimeException("Program link failed: " + log);
        }
        aPosition = GLES20.glGetAttribLocation(program, "aPosition");
        aTexCoord = GLES20.glGetAttribLocation(program, "aTexCoord");
        uPosTransform = GLES20.glGetUniformLocation(program, "uPosTransform");
        uTexTransform = GLES20.glGetUniformLocation(program, "uTexTransform");
        uTexture = GLES20.glGetUniformLocation(program, "uTexture");
        // The base fragment shader declares no uScreenSize, so for it this location is -1 and
        // setScreenSize has no effect.
        uScreenSize = GLES20.glGetUniformLocation(program, "uScreenSize");
    }

    protected static int compile(int type, String source) {
        int shader = GLES20.glCreateShader(type);
        GLES20.glShaderSource(shader, source);
        GLES20.glCompileShader(shader);
        int[] status = new int[1];
        GLES20.glGetShaderiv(shader, GLES20.GL_COMPILE_STATUS, status, 0);
        if (status[0] == 0) {
            String log = GLES20.glGetShaderInfoLog(shader);
            GLES20.glDeleteShader(shader);
            throw new RuntimeException("Shader compile failed: " + log);
        }
        return shader;
    }

    public void use() {
        GLES20.glUseProgram(program);
    }

    public void delete() {
        GLES20.glDeleteProgram(program);
    }

    /** Feeds the square's vertices to the program and binds the texture to unit 0. */
    public void setSquareTexture(GLSquare square, GLTextureExternalOES texture) {
        // The buffer's position is the start offset GL reads from. Position 0 gives x, y and
        // position 2 gives u, v, and each attribute takes 2 floats every STRIDE bytes (16, one
        // whole vertex). The position is put back to 0 for the next user.
        square.vertices.position(0);
        GLES20.glVertexAttribPointer(aPosition, 2, GLES20.GL_FLOAT, false, GLSquare.STRIDE, square.vertices);
        GLES20.glEnableVertexAttribArray(aPosition);
        square.vertices.position(2);
        GLES20.glVertexAttribPointer(aTexCoord, 2, GLES20.GL_FLOAT, false, GLSquare.STRIDE, square.vertices);
        GLES20.glEnableVertexAttribArray(aTexCoord);
        square.vertices.position(0);
        GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
        GLES20.glBindTexture(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, texture.id);
        GLES20.glUniform1i(uTexture, 0);
    }

    /**
     * The transpose flag must be false in OpenGL ES 2.0, so matrices are passed in column-major
     * order.
     */
    public void setPosTransform(float[] matrix) {
        GLES20.glUniformMatrix4fv(uPosTransform, 1, false, matrix, 0);
    }

    public void setTexTransform(float[] matrix) {
        GLES20.glUniformMatrix4fv(uTexTransform, 1, false, matrix, 0);
    }

    public void setScreenSize(int width, int height) {
        GLES20.glUniform2f(uScreenSize, width, height);
    }
}
