/*
 * Tests SoundsPlayer, which finds a raw resource by name in the given package, plays it in its
 * MediaPlayer and uses setVolume to start, pause and rewind it. The media lasts 1 s, and time
 * passes only as the main looper is idled.
 */
package com.solvelin.widgets;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.shadows.ShadowLooper.shadowMainLooper;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class SoundsPlayerTest {

    Context ctx = RuntimeEnvironment.getApplication();

    @Test
    public void playsRawByNameAtClampedVolumeAndRewindsAtZero() {
        VideoMediaPlayerTest.oneSecondMedia();
        SoundsPlayer s = new SoundsPlayer(ctx, "tick", ctx.getPackageName());
        ShadowMediaPlayer sp = shadowOf(s.player);
        assertEquals(ctx.getResources().getIdentifier("tick", "raw", ctx.getPackageName()), sp.getSourceResId());

        // The resulting left volume is 1, so the volume is clamped to at most 1, and a non-zero
        // volume starts playback.
        s.setVolume(0.8f, 1.5f);
        assertTrue(s.player.isPlaying());
        assertEquals(1f, sp.getLeftVolume(), 0);
        shadowMainLooper().idleFor(Duration.ofMillis(300));
        assertEquals(300, s.getPosition());

        // Volume 0 pauses and seeks back to position 0.
        s.setVolume(0f, 1f);
        shadowMainLooper().idle(); // the seek completes
        assertFalse(s.player.isPlaying());
        assertEquals(ShadowMediaPlayer.State.PAUSED, sp.getState());
        assertEquals(0, s.getPosition());
    }

    @Test
    public void unknownNameIsAnError() {
        try {
            new SoundsPlayer(ctx, "nope", ctx.getPackageName());
            fail();
        } catch (Error e) {
            // A name with no raw resource fails with an Error carrying this message.
            assertEquals("resource not found: raw/nope", e.getMessage());
        }
    }
}
