/*
 * Checks FlashLightAppWidget under Robolectric, placing one widget per test through
 * ShadowAppWidgetManager. frame reads which drawable the widget's image shows and click fires its
 * button. While the torch is off a click plays five frames and returns to the first before
 * lighting the torch; while it is on, a click turns it off, releases the camera and opens
 * MainActivity with the FromWidget extra.
 */
package com.evnovik.flashlight;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Intent;
import android.hardware.Camera;
import android.os.Looper;
import android.widget.ImageView;
import android.widget.RemoteViews;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAppWidgetManager;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = FlashLightAppWidgetTest.ShadowWidgetManager.class)
public class FlashLightAppWidgetTest {

    /** The system's part: an update by provider name reaches each widget of that provider. */
    @Implements(AppWidgetManager.class)
    public static class ShadowWidgetManager extends ShadowAppWidgetManager {
        @Implementation
        protected void updateAppWidget(ComponentName provider, RemoteViews views) {
            // Forwards a provider-wide update to each of that provider's widget ids, so getViewFor
            // shows what the provider last sent.
            updateAppWidget(getAppWidgetIds(provider), views);
        }
    }

    private final Application app = RuntimeEnvironment.getApplication();
    private final ShadowAppWidgetManager widgets = shadowOf(AppWidgetManager.getInstance(app));
    private int widget;

    @Before
    public void place() {
        // FlashController's shared instance outlives a test, so it is reset on both sides.
        torchOff();
        widget = widgets.createWidget(FlashLightAppWidget.class, R.layout.a8);
    }

    @After
    public void torchOff() {
        FlashController.getInstance().turnOff();
        FlashController.getInstance().releaseCamera();
    }

    private int frame() {
        ImageView image = widgets.getViewFor(widget).findViewById(R.id.dq);
        return shadowOf(image.getDrawable()).getCreatedFromResId();
    }

    private void click() {
        widgets.getViewFor(widget).findViewById(R.id.dr).performClick();
    }

    @Test
    public void clickWhileOffPlaysFramesAndTurnsTorchOnAtTheEnd() {
        assertEquals(R.drawable.en, frame());
        click();
        List<Integer> frames = new ArrayList<>();
        frames.add(frame());
        // runOneTask runs one queued task at a time so every frame can be seen; a frame is kept
        // only when it differs from the last, and the 100-task cap ends the loop if the torch
        // never turns on.
        for (int i = 0; i < 100 && !FlashController.getInstance().isTorchOn(); i++) {
            shadowOf(Looper.getMainLooper()).runOneTask();
            if (frames.get(frames.size() - 1) != frame()) {
                frames.add(frame());
            }
        }
        // en appears first and last: the frames run en through es and end back on en.
        assertEquals(Arrays.asList(R.drawable.en, R.drawable.eo, R.drawable.ep, R.drawable.eq,
                R.drawable.er, R.drawable.es, R.drawable.en), frames);
        assertTrue(FlashController.getInstance().isTorchOn());
    }

    @Test
    public void clickWhileOnTurnsTorchOffReleasesCameraAndOpensMain() {
        FlashController.getInstance().turnOn(app);
        // The camera is read from the private camera field so its parameters and its release can
        // be checked.
        Camera camera = ReflectionHelpers.getField(FlashController.getInstance(), "camera");
        // The first turnOn opens the camera and lights it too.
        assertEquals(Camera.Parameters.FLASH_MODE_TORCH, camera.getParameters().getFlashMode());
        click();
        // Lets the work posted by the click run before the checks.
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(FlashController.getInstance().isTorchOn());
        assertTrue(shadowOf(camera).isReleased());
        Intent main = shadowOf(app).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), main.getComponent().getClassName());
        assertTrue(main.getBooleanExtra("FromWidget", false));
    }
}
