/*
 * Robolectric tests for MirrorActivity's camera preview. start() builds the activity and passes
 * its SurfaceView to GlassLightActivityTest.showSurface with 320 x 470. It then reads the private
 * camera field and returns that camera's shadow, or null when no camera was kept. Tests check
 * which camera opened, its orientation and display, the preview size chosen for several surface
 * shapes, and the toast and finish when opening fails.
 */
package com.evnovik.flashlight;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.hardware.Camera;
import android.view.SurfaceView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class MirrorActivityTest {

    private MirrorActivity activity;
    private SurfaceView surface;

    private ShadowCamera start() {
        activity = Robolectric.buildActivity(MirrorActivity.class).setup().get();
        surface = activity.findViewById(R.id.df);
        GlassLightActivityTest.showSurface(surface, 320, 470);
        Camera camera = ReflectionHelpers.getField(activity, "camera");
        // A null camera is returned as null rather than wrapped, so the failure test can call
        // start() as well.
        return camera == null ? null : shadowOf(camera);
    }

    @Test
    public void showsFrontCameraInPortrait() {
        ShadowCamera camera = start();
        // Camera id 1 is the one opened. Orientation 90 turns the preview for a portrait screen.
        assertEquals(1, ShadowCamera.getLastOpenedCameraId());
        assertEquals(90, camera.getDisplayOrientation());
        assertEquals(surface.getHolder(), camera.getPreviewDisplay());
        assertTrue(camera.isPreviewing());
    }

    @Test
    public void takesPreviewSizeWithNearestRatio() {
        // Sizes are seeded on camera 1 opened here, before the activity starts. The asserts below
        // read this same params object after the activity has chosen a size.
        Camera front = Camera.open(1);
        Camera.Parameters params = front.getParameters();
        // Resets the supported list so the three sizes below are the only ones offered.
        shadowOf(params).initSupportedPreviewSizes();
        shadowOf(params).addSupportedPreviewSize(1280, 720);
        shadowOf(params).addSupportedPreviewSize(640, 480);
        shadowOf(params).addSupportedPreviewSize(2000, 1000);
        front.release();

        start();
        // surface width x height, then the size taken (the preview is turned 90 degrees)
        int[][] cases = {{720, 1200, 1280, 720}, {480, 600, 640, 480}, {1000, 2100, 2000, 1000}};
        for (int[] c : cases) {
            // A 720 x 1200 surface has a ratio of about 1.67, closest to 1280/720 ≈ 1.78 among
            // 1.78, 1.33 and 2.0. Likewise 600/480 = 1.25 picks 1.33, and 2100/1000 = 2.1 picks
            // 2.0.
            shadowOf(surface).getFakeSurfaceHolder().emitSurfaceChanged(0, c[0], c[1]);
            assertEquals(c[2], shadowOf(params).getPreviewWidth());
            assertEquals(c[3], shadowOf(params).getPreviewHeight());
        }
    }

    @Test
    @Config(shadows = GlassLightActivityTest.BusyCamera.class)
    public void closesWhenFrontCameraFails() {
        start();
        // A failed open shows string av as a toast and finishes the screen.
        assertEquals(activity.getString(R.string.av), ShadowToast.getTextOfLatestToast());
        assertTrue(activity.isFinishing());
    }
}
