/*
 * Checks GlassLightActivity under Robolectric. start registers camera 0 with a zoom range before
 * opening the screen, open builds the activity, and showSurface plays the system's surface
 * callbacks so the preview starts. The tests cover the square preview and zoom bar, hints shown
 * only on the first visit, the intro animation, a toast when the camera cannot be opened, and a
 * torch button that cycles three modes deciding from light sensor readings whether the torch is
 * on.
 */
package com.evnovik.flashlight;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.graphics.PixelFormat;
import android.hardware.Camera;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v7.widget.Toolbar;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.SeekBar;

import com.evnovik.flashlight.view.GlassLightSurfacePreview;
import com.evnovik.flashlight.view.VerticalSeekBar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class GlassLightActivityTest {

    /** A camera that another app holds: opening it fails as on a device. */
    @Implements(Camera.class)
    public static class BusyCamera {
        /**
         * Both open methods fail, so the activity meets the same error whichever it calls.
         */
        @Implementation
        protected static Camera open(int id) {
            throw new RuntimeException("Fail to connect to camera service");
        }

        @Implementation
        protected static Camera open() {
            return open(0);
        }
    }

    /** The system creates the view's surface and gives it its size. */
    static void showSurface(SurfaceView view, int width, int height) {
        SurfaceHolder holder = view.getHolder();
        // Callbacks get surfaceCreated before the size arrives through surfaceChanged, in the
        // order a device uses.
        for (SurfaceHolder.Callback callback : shadowOf(view).getFakeSurfaceHolder().getCallbacks()) {
            callback.surfaceCreated(holder);
        }
        shadowOf(view).getFakeSurfaceHolder().emitSurfaceChanged(PixelFormat.RGBA_8888, width, height);
    }

    private static void tap(View view, float x, float y) {
        long t = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
    }

    /** Starts the screen on a back camera that zooms, as a device has. */
    private GlassLightActivity start() {
        Camera.CameraInfo info = new Camera.CameraInfo();
        info.orientation = 90;
        ShadowCamera.addCameraInfo(0, info);
        Camera camera = Camera.open(0);
        // The test relies on this setting staying with camera 0 after release, so the activity
        // later reads a maximum zoom of 30.
        camera.getParameters().set("max-zoom", 30);
        camera.release();
        return open();
    }

    private GlassLightActivity open() {
        GlassLightActivity activity = Robolectric.buildActivity(GlassLightActivity.class).setup().get();
        // Gives the preview a 272 by 272 px surface.
        showSurface(activity.findViewById(R.id.cn), 272, 272);
        return activity;
    }

    @Test
    public void previewZoomAndIntro() {
        GlassLightActivity activity = start();
        GlassLightSurfacePreview preview = activity.findViewById(R.id.cn);
        // The preview view is expected to be square.
        assertEquals(preview.getWidth(), preview.getHeight());
        SeekBar zoom = activity.findViewById(R.id.d0);
        assertEquals(30, zoom.getMax());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.cx).getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.cy).getVisibility());

        // A tap one pixel above the bottom of the vertical bar must set a nonzero zoom, which the
        // camera then reports, and must hide both hints.
        tap(zoom, zoom.getWidth() / 2f, zoom.getHeight() - 1);
        assertTrue(zoom.getProgress() > 0);
        assertEquals(zoom.getProgress(), preview.getCameraParam().getZoom());
        assertEquals(View.GONE, activity.findViewById(R.id.cx).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.cy).getVisibility());
        // In a scrolling container a move within the touch slop starts no drag.
        ((VerticalSeekBar) zoom).setInScrollingContainer(true);
        int progress = zoom.getProgress();
        zoom.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1, 10, 0));
        zoom.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_MOVE, 1, 12, 0));
        assertEquals(progress, zoom.getProgress());

        View piece = activity.findViewById(R.id.cq);
        // Three seconds into the intro the test expects the piece to have moved up and cp to be
        // gone.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertTrue(piece.getTranslationY() < 0);
        assertEquals(View.GONE, activity.findViewById(R.id.cp).getVisibility());
    }

    @Test
    public void hintsShowOnFirstVisitOnly() {
        start();
        // The second start in the same test is expected to show no hints.
        GlassLightActivity again = start();
        assertEquals(View.GONE, again.findViewById(R.id.cx).getVisibility());
        assertEquals(View.GONE, again.findViewById(R.id.cy).getVisibility());
    }

    @Test
    @Config(shadows = BusyCamera.class)
    public void cameraFailureShowsMessage() {
        // Under BusyCamera the activity must still open and show the R.string.aw toast, with cy
        // hidden.
        GlassLightActivity activity = open();
        assertEquals(activity.getString(R.string.aw), ShadowToast.getTextOfLatestToast());
        assertEquals(View.GONE, activity.findViewById(R.id.cy).getVisibility());
    }

    @Test
    public void torchModeCycleAndLightThreshold() {
        SensorManager sensors = (SensorManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.SENSOR_SERVICE);
        Sensor light = ShadowSensor.newInstance(Sensor.TYPE_LIGHT);
        // The light sensor is added before the activity starts so the activity can find it.
        shadowOf(sensors).addSensor(light);
        GlassLightActivity activity = start();
        GlassLightSurfacePreview preview = activity.findViewById(R.id.cn);
        // The support action bar's menu holds item gb, whose icon shows the current mode.
        Toolbar bar = activity.findViewById(android.support.v7.appcompat.R.id.action_bar);

        int[] icons = {R.drawable.ck, R.drawable.cm, R.drawable.cl, R.drawable.ck};
        // mode 1, 2, 3, back to 1: after each reading, is the torch on?
        float[][] lux = {{29.9f, 30f}, {100f}, {10f}, {10f}};
        // In mode 1, 29.9 lux lights the torch and 30 turns it off, so it is on only below 30;
        // mode 2 stays lit at 100 lux and mode 3 stays off at 10.
        String[][] torch = {{"torch", "off"}, {"torch"}, {"off"}, {"torch"}};
        for (int mode = 0; mode < 4; mode++) {
            if (mode > 0) {
                // Each click on gb moves to the next mode; idle lets the change take effect.
                activity.findViewById(R.id.gb).performClick();
                shadowOf(Looper.getMainLooper()).idle();
                if (mode == 2) { // always off: off at once
                    assertEquals("off", preview.getCameraParam().getFlashMode());
                }
            }
            assertEquals(icons[mode], shadowOf(bar.getMenu().findItem(R.id.gb).getIcon()).getCreatedFromResId());
            for (int i = 0; i < lux[mode].length; i++) {
                // Each reading goes to the registered listeners, and the flash mode is checked
                // after it.
                shadowOf(sensors).sendSensorEventToListeners(
                        SensorEventBuilder.newBuilder(light, new float[] {lux[mode][i]}).build());
                assertEquals(torch[mode][i], preview.getCameraParam().getFlashMode());
            }
        }
    }
}
