/*
 * Extends the texture program with a fragment shader that adjusts colour per pixel, and looks up
 * the locations of its effect uniforms once, when it is built. The constructor and
 * setEffectsParams both make GL calls, so they must run on the thread whose GL context is current.
 * setEffectsParams only changes this program after use() has made it the current one. When time of
 * day is on, the delta uniform keeps whatever value was last set; setEffectsParams only zeroes it
 * when the feature is off.
 */
package com.solvelin.wallpaper.gl;

import android.opengl.GLES20;

/**
 * Texture program with colour effects: time-of-day shift (Y scaled by 1 + dY, U and V shifted, W
 * desaturates, negative W saturates), then brightness, contrast, saturation and a preset
 * (1 grey, 2 sepia, 3 vignette).
 */
public class EffectsShaderProgram extends TextureShaderProgram {

    /**
     * Contrast pivots on mid-grey: with brightness 0 and contrast 1, a channel of 0.75 becomes
     * (0.75 - 0.5) * 2 + 0.5 = 1.0, while 0.5 stays 0.5. The vignette darkens by squared distance
     * from the screen centre: at the centre the factor is 1, and at a corner p = (0.5, 0.5) gives
     * 1 - 1.5 * 0.5 = 0.25. The final clamp keeps every channel in [0, 1].
     */
    protected static final String EFFECTS_FRAGMENT_SHADER = ""
            + "#extension GL_OES_EGL_image_external : require\n"
            + "precision mediump float;\n"
            + "uniform samplerExternalOES uTexture;\n"
            + "uniform vec2 uScreenSize;\n"
            + "uniform int uEffectsPreset;\n"
            + "uniform float uEffectsBrightness;\n"
            + "uniform float uEffectsContrast;\n"
            + "uniform float uEffectsSaturation;\n"
            + "uniform vec4 uEffectsTimeOfDayYuvDelta;\n"
            + "varying vec2 vTexCoord;\n"
            + "const vec3 LUMA = vec3(0.299, 0.587, 0.114);\n"
            + "void main() {\n"
            + "  vec3 c = texture2D(uTexture, vTexCoord).rgb;\n"
            + "  vec4 d = uEffectsTimeOfDayYuvDelta;\n"
            + "  float y = dot(c, LUMA) * (1.0 + d.x);\n"
            + "  float u = dot(c, vec3(-0.14713, -0.28886, 0.436)) + d.y;\n"
            + "  float v = dot(c, vec3(0.615, -0.51499, -0.10001)) + d.z;\n"
            + "  c = vec3(y + 1.13983 * v, y - 0.39465 * u - 0.5806 * v, y + 2.03211 * u);\n"
            + "  c = mix(c, vec3(y), d.w);\n"
            + "  c = (c + uEffectsBrightness - 0.5) * (1.0 + uEffectsContrast) + 0.5;\n"
            + "  c = mix(vec3(dot(c, LUMA)), c, uEffectsSaturation);\n"
            + "  if (uEffectsPreset == 1) c = vec3(dot(c, LUMA));\n"
            + "  else if (uEffectsPreset == 2) c = dot(c, LUMA) * vec3(1.07, 0.74, 0.43);\n"
            + "  else if (uEffectsPreset == 3) {\n"
            + "    vec2 p = gl_FragCoord.xy / uScreenSize - 0.5;\n"
            + "    c *= 1.0 - 1.5 * dot(p, p);\n"
            + "  }\n"
            + "  gl_FragColor = vec4(clamp(c, 0.0, 1.0), 1.0);\n"
            + "}\n";

    /**
     * Values for the effect uniforms; setEffectsParams reads only presetNum, brightness, contrast,
     * saturation and timeofday.
     */
    public static class EffectsParams {
        public int presetNum;
        public float brightness, contrast; // 0 is neutral
        public float saturation = 1; // 1 is neutral
        public boolean timeofday;
        public boolean adjustZoom;
        public float zoomX = 1, zoomY = 1;
        public boolean useSensors;
        public float[] mGravity, mGeomagnetic;
    }

    /**
     * A location is -1 when the name is absent from the linked program, and GL ignores glUniform
     * calls made at -1.
     */
    public final int uEffectsPreset, uEffectsBrightness, uEffectsContrast, uEffectsSaturation, uEffectsTimeOfDayYuvDelta;

    public EffectsShaderProgram() {
        super(EFFECTS_FRAGMENT_SHADER);
        uEffectsPreset = GLES20.glGetUniformLocation(program, "uEffectsPreset");
        uEffectsBrightness = GLES20.glGetUniformLocation(program, "uEffectsBrightness");
        uEffectsContrast = GLES20.glGetUniformLocation(program, "uEffectsContrast");
        uEffectsSaturation = GLES20.glGetUniformLocation(program, "uEffectsSaturation");
        uEffectsTimeOfDayYuvDelta = GLES20.glGetUniformLocation(program, "uEffectsTimeOfDayYuvDelta");
    }

    /** Applies the params; without time of day its shift is cleared (the renderer sets it otherwise). */
    public void setEffectsParams(EffectsParams params) {
        GLES20.glUniform1i(uEffectsPreset, params.presetNum);
        GLES20.glUniform1f(uEffectsBrightness, params.brightness);
        GLES20.glUniform1f(uEffectsContrast, params.contrast);
        GLES20.glUniform1f(uEffectsSaturation, params.saturation);
        if (!params.timeofday)
            GLES20.glUniform4f(uEffectsTimeOfDayYuvDelta, 0, 0, 0, 0);
    }
}
