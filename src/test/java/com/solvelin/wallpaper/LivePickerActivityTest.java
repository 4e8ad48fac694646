/*
 * Robolectric test of the launcher activity. It runs two starts in a row and checks that each one
 * starts exactly one activity, the device-info settings screen, and then finishes the launcher
 * activity.
 */
package com.solvelin.wallpaper;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import com.solvelin.wallpaper.canvas.deviceinfo.DeviceInfoCanvasLiveSettingsActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LivePickerActivityTest {

    /** First start (what's new) and a later one (after the start interstitial, which has no ad). */
    @Test
    public void opensTheSettingsScreenOnceAndClosesOnEveryStart() {
        // The second pass sees the state the first start left, so it covers a later start.
        for (int start = 0; start < 2; start++) {
            LivePickerActivity activity = Robolectric.buildActivity(LivePickerActivity.class).setup().get();
            // Idling runs the posted start flow before the started intent is read.
            shadowOf(Looper.getMainLooper()).idle();
            Intent started = shadowOf(activity).getNextStartedActivity();
            assertEquals(DeviceInfoCanvasLiveSettingsActivity.class.getName(), started.getComponent().getClassName());
            // A second read must be empty, so exactly one activity was started.
            assertNull(shadowOf(activity).getNextStartedActivity());
            assertTrue(activity.isFinishing());
            // The launcher must be finishing or already destroyed, not left behind the settings
            // screen.
            assertTrue(activity.isFinishingOrDestroyed());
        }
    }
}
