/*
 * Tests VideoTextureSurfaceRenderer, which draws a SurfaceTexture's frames on its own GL thread
 * for a 1080×1920 screen. It covers effect parameters read from preferences, a position matrix
 * that crops the video to the screen and pans it by the wallpaper offset, and a frameId raised for
 * each drawn frame. Each test builds a renderer and waits for its GL thread through
 * getSurfaceTexture. Tests also call stop(true) before the one in stop runs, so a second stop is
 * tolerated.
 */
package com.solvelin.wallpaper.gl;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.SurfaceTexture;
import android.opengl.Matrix;

import com.solvelin.wallpaper.gl.EffectsShaderProgram.EffectsParams;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class VideoTextureSurfaceRendererTest {

    Context ctx = RuntimeEnvironment.getApplication();
    SharedPreferences ps = ctx.getSharedPreferences("fx", 0);
    VideoTextureSurfaceRenderer r;

    @Before
    public void start() {
        r = new VideoTextureSurfaceRenderer(ctx, new SurfaceTexture(1), 1080, 1920);
        r.getSurfaceTexture(); // GL thread initialised
    }

    @After
    public void stop() {
        r.stop(true);
    }

    @Test
    public void readsEffectsCropsAroundOffsetAndDrawsEachNewFrame() throws Exception {
        ps.edit().putInt("effects_brightness", 150).putBoolean("effects_timeofday", true).commit();
        r.setEffectsParams(ps);
        r.setVideoSize(1920, 1080);
        r.setOffset(0, 0.5f);
        Thread.sleep(100);
        assertEquals(0, r.frameId); // no frame from the stream yet
        r.onFrameAvailable(r.getSurfaceTexture());
        // Waits at most 200 × 10 ms = 2 s for the third frame.
        for (int i = 0; i < 200 && r.frameId < 3; i++)
            Thread.sleep(10);
        r.stop(true);
        assertTrue(r.frameId >= 3);
        // Brightness 150 gives 0.25, and further down 103 gives 0.015; both match 0.005 per step
        // above the neutral 100.
        assertEquals(0.25f, r.effectsParams.brightness, 1e-6);
        // 16:9 video on a 9:16 screen: 3.16 screens wide, its left edge at the screen's (offset 0)
        assertEquals(3.1605f, r.uPosTransformMatrix[0], 1e-3);
        // The video is scaled to the screen height, so its width is 1920 × 1920 / 1080 / 1080 ≈
        // 3.1605 screens. Moving its left edge from -3.1605 to -1 takes a shift of 2.1605.
        assertEquals(2.1605f, r.uPosTransformMatrix[12], 1e-3);
        assertEquals(1f, r.uPosTransformMatrix[5], 1e-6);
    }

    @Test
    public void drawsAFrameBeforeAnyEffectsAreSet() throws Exception {
        r.onFrameAvailable(r.getSurfaceTexture());
        for (int i = 0; i < 200 && r.frameId < 1; i++)
            Thread.sleep(10);
        assertTrue(r.frameId >= 1); // the renderer keeps drawing, so later frames may follow
    }

    @Test
    public void centerCropMatrix() {
        r.stop(true);
        TextureShaderProgram program = new TextureShaderProgram();
        float[] identity = new float[16];
        Matrix.setIdentityM(identity, 0);
        r.updatePreTransformMatrix(program);
        assertArrayEquals(identity, r.uPosTransformMatrix, 0); // video size unknown
        r.setVideoSize(1080, 2400); // taller than the screen: 1.25 screens high
        r.updatePreTransformMatrix(program);
        assertEquals(1f, r.uPosTransformMatrix[0], 1e-6);
        assertEquals(1.25f, r.uPosTransformMatrix[5], 1e-6);
        assertEquals(0f, r.uPosTransformMatrix[13], 1e-6); // centred
        // A y offset of 1 brings the video's top, at 1.25 + shift, to the screen's top at 1, so
        // the shift is -0.25.
        r.setOffset(0.5f, 1f);
        r.updatePreTransformMatrix(program);
        assertEquals(-0.25f, r.uPosTransformMatrix[13], 1e-6); // top edges aligned
    }

    @Test
    public void effectsParamsMapping() {
        EffectsParams d = VideoTextureSurfaceRenderer.getEffectsParams(ps);
        assertEquals(0, d.presetNum);
        // With nothing saved, brightness and contrast are 0 and saturation is 1, the neutral
        // values.
        assertEquals(0f, d.brightness + d.contrast, 0);
        assertEquals(1f, d.saturation, 0);
        ps.edit().putString("effects_preset", "2").putInt("effects_brightness", 101)
                .putInt("effects_contrast", 200).putInt("effects_saturation", 150).putBoolean("effects_timeofday", true).commit();
        EffectsParams e = VideoTextureSurfaceRenderer.getEffectsParams(ps);
        assertEquals(2, e.presetNum);
        assertEquals(0f, e.brightness, 0); // snapped to neutral
        assertEquals(0.3f, e.contrast, 1e-6);
        // Saturation matches the curve through (0, 0), (100, 1) and (200, 5), which is 0.00015x² -
        // 0.005x; at 150 that is 3.375 - 0.75 = 2.625.
        assertEquals(2.625f, e.saturation, 1e-6);
        assertTrue(e.timeofday);
        ps.edit().putString("effects_preset", "x").putInt("effects_brightness", 103).commit();
        e = VideoTextureSurfaceRenderer.getEffectsParams(ps);
        assertEquals(0, e.presetNum);
        assertEquals(0.015f, e.brightness, 1e-6);
    }

    @Test
    public void rangeMap() {
        assertEquals(-0.3f, VideoTextureSurfaceRenderer._rangeMap(0, 0, 200, -0.3f, 0.3f), 1e-6);
        // With three input and three output points, the value follows the parabola through them,
        // extended beyond them: (1,1), (2,4) and (3,9) give 16 at 4.
        assertEquals(16f, VideoTextureSurfaceRenderer._rangeMap(4, 1, 2, 3, 1, 4, 9), 1e-6);
        // The points (0,0), (100,1) and (200,5) give 0.00015x² - 0.005x.
        assertEquals(-0.005f, VideoTextureSurfaceRenderer._rangeMap(1, 0, 100, 200, 0, 1, 5), 1e-6); // -0.00485 rounded
    }

    @Test
    public void interpWrapsAroundTheDay() {
        assertEquals(0.1294f, r.interp(r.Ts, r.Ws, 0.9f), 1e-4); // from the last sample to the first
        assertEquals(0f, r.interp(r.Ts, r.Ys, 0.5f), 0);
        float[] ts = {0.25f, 0.5f, 0.75f}, xs = {0, 1, 2};
        // The samples wrap: after (0.75, 2) comes (1.25, 0). The time 0.1 + 1 lies 0.7 of the way
        // between them, giving 2 - 0.7 × 2 = 0.6.
        assertEquals(0.6f, r.interp(ts, xs, 0.1f), 1e-6); // before the first sample
        try {
            // A time past the end of the day, such as 1.3, throws.
            r.interp(ts, xs, 1.3f);
            fail();
        } catch (RuntimeException expected) {
        }
    }
}
