/*
 * Tests VideoMediaPlayer, which plays a raw clip into a VideoTextureSurfaceRenderer, loops it and
 * tracks its own state through Idle, Prepared, Started, Paused, Stopped and End. oneSecondMedia,
 * which SoundsPlayerTest also uses, makes every data source 1 s long. Preparing and playback time
 * then advance only as the main looper is idled.
 */
package com.solvelin.widgets;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.shadows.ShadowLooper.shadowMainLooper;

import android.content.Context;
import android.graphics.SurfaceTexture;
import android.media.MediaPlayer.OnVideoSizeChangedListener;

import com.solvelin.wallpaper.gl.VideoTextureSurfaceRenderer;
import com.solvelin.widgets.VideoMediaPlayer.State;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaPlayer.MediaInfo;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class VideoMediaPlayerTest {

    /** ShadowMediaPlayer plays any data source as 1 s of media. */
    static void oneSecondMedia() {
        ShadowMediaPlayer.setMediaInfoProvider(new ShadowMediaPlayer.MediaInfoProvider() {
            // MediaInfo takes the duration (1000 ms) and the preparation delay (0).
            @Override public MediaInfo get(DataSource ds) { return new MediaInfo(1000, 0); }
        });
    }

    @Test
    public void playsRawVideoLoopingIntoRendererThroughItsStates() {
        oneSecondMedia();
        Context ctx = RuntimeEnvironment.getApplication();
        VideoTextureSurfaceRenderer r = new VideoTextureSurfaceRenderer(ctx, new SurfaceTexture(1), 1080, 1920);
        VideoMediaPlayer p = new VideoMediaPlayer(ctx, r);
        p.setVideo(ctx.getResources().getIdentifier("clip", "raw", ctx.getPackageName()));
        assertEquals(State.Idle, p.state);
        p.start();
        // Preparing completes on the main looper, and only then does start take effect.
        shadowMainLooper().idle();
        assertEquals(State.Started, p.state);
        shadowMainLooper().idleFor(Duration.ofMillis(1400)); // past the end: loops
        assertTrue(p.isLooping() && p.isPlaying());
        // 1400 ms of looping 1000 ms media ends at 1400 - 1000 = 400.
        assertEquals(400, p.getCurrentPosition());

        p.pause();
        assertEquals(State.Paused, p.state);
        p.start(); // resumes where it paused
        assertTrue(p.isPlaying());
        assertEquals(State.Started, p.state);
        p.pause();
        // revive needs a looper turn to play again, and it keeps the paused position.
        p.revive();
        shadowMainLooper().idle();
        assertEquals(State.Started, p.state);
        assertEquals(400, p.getCurrentPosition());

        // The listener is read by reflection so that size events can be fed to it directly.
        OnVideoSizeChangedListener l = ReflectionHelpers.getField(p, "mOnVideoSizeChangedListener");
        l.onVideoSizeChanged(p, 0, 0); // no size yet: ignored
        ReflectionHelpers.setField(shadowOf(p), "videoWidth", 640);
        ReflectionHelpers.setField(shadowOf(p), "videoHeight", 360);
        // Unlike the 0×0 call, a real size reaches the renderer.
        l.onVideoSizeChanged(p, 640, 360);
        assertEquals(640, (int) ReflectionHelpers.getField(r, "videoWidth"));
        assertEquals(360, (int) ReflectionHelpers.getField(r, "videoHeight"));

        p.stop();
        assertEquals(State.Stopped, p.state);
        p.prepare(); // the prepared listener of start() plays again
        assertEquals(State.Prepared, p.state);
        p.prepare(); // already prepared: nothing to do
        shadowMainLooper().idle();
        assertEquals(State.Started, p.state);
        p.reset();
        assertEquals(State.Idle, p.state);
        p.release();
        assertEquals(State.End, p.state);
        // The renderer runs its own GL thread, which must be stopped.
        r.stop(true);
    }
}
