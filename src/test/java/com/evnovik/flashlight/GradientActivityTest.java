/*
 * Robolectric tests that drive GradientActivity with synthetic touch sequences sent to its decor
 * view. Each outcome is checked in one of three ways: render one view into a 1x1 bitmap, read the
 * window's screenBrightness, or inspect the bubbles list of BubbleLayout. start() must run first
 * in every test, because swipe, draw and brightness all read the activity field it sets. Native
 * graphics mode lets draw produce real pixels. A horizontal swipe changes the pixel of view ch, a
 * vertical one changes brightness, and a swipe with zero movement acts as a tap on the bubble
 * layer ci.
 */
package com.evnovik.flashlight;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.Settings;
import android.view.MotionEvent;
import android.view.View;

import com.evnovik.flashlight.view.BubbleLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class GradientActivityTest {

    private GradientActivity activity;

    private GradientActivity start() {
        // Reassigns the shared field, so a second call in one test switches every helper over to
        // the new activity.
        return activity = Robolectric.buildActivity(GradientActivity.class).setup().get();
    }

    private void swipe(float x, float y, float dx, float dy) {
        View window = activity.getWindow().getDecorView();
        long t = SystemClock.uptimeMillis();
        // All three events share downTime t, so the framework sees one gesture.
        window.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        // The move and up both land at x + dx, y + dy, 50 and 100 ms after the down. With dx = dy
        // = 0 the gesture is a tap at (x, y); anything else is a straight drag.
        window.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_MOVE, x + dx, y + dy, 0));
        window.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_UP, x + dx, y + dy, 0));
        // Runs a simulated second on the main looper so posted and delayed work settles before the
        // caller asserts.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    /** Draws the view as the system would and gives its top-left pixel. */
    private int draw(int id) {
        // Only pixel (0, 0) is read, so a 1x1 bitmap is enough. The bubble test also calls this
        // before each count, so the list is read after a render.
        Bitmap bitmap = Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888);
        activity.findViewById(id).draw(new Canvas(bitmap));
        return bitmap.getPixel(0, 0);
    }

    private float brightness() {
        return activity.getWindow().getAttributes().screenBrightness;
    }

    @Test
    public void swipesSetColourAndBrightnessAndHideTip() {
        // Seeds system brightness to 100 out of 255 before the activity starts, so the brightness
        // after the downward swipe can be traced from that number.
        Settings.System.putInt(RuntimeEnvironment.getApplication().getContentResolver(), Settings.System.SCREEN_BRIGHTNESS, 100);
        start();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.cj).getVisibility());
        // A 250 px rightward swipe; the expected value is the packed ARGB int of the top-left
        // pixel.
        swipe(30, 200, 250, 0);
        assertEquals(-3297387, draw(R.id.ch));
        assertEquals(View.GONE, activity.findViewById(R.id.cj).getVisibility());
        swipe(100, 100, 0, 300);
        // Starting from 100, the 300 px downward swipe lowers the level by 51, so the window gets
        // 49/255.
        assertEquals((100 - 51) / 255f, brightness(), 1e-6);

        // A fresh activity still finds cj gone, so the hidden state outlives the first instance.
        start();
        assertEquals(View.GONE, activity.findViewById(R.id.cj).getVisibility());
    }

    @Test
    public void tapsAddAndPopBubbles() {
        BubbleLayout layer = start().findViewById(R.id.ci);
        // A zero-length swipe is a tap at (100, 200).
        swipe(100, 200, 0, 0);
        draw(R.id.ci);
        assertEquals(1, layer.bubbles.size());
        BubbleLayout.BubbleCircle bubble = layer.bubbles.get(0);
        assertEquals(100, bubble.x, 0);
        assertEquals(200, bubble.y, 2); // already rising

        // Tapping 5 px right of and 5 px above the bubble's centre still reaches it.
        swipe(bubble.x + 5, bubble.y - 5, 0, 0);
        draw(R.id.ci);
        assertFalse(layer.bubbles.contains(bubble));
        // Afterwards the list holds exactly one bubble, and it is not the original one.
        assertEquals(1, layer.bubbles.size());
        // a swipe is no tap
        swipe(30, 300, 250, 0);
        draw(R.id.ci);
        // The 250 px drag leaves the count at 1.
        assertEquals(1, layer.bubbles.size());
    }

    @Test
    public void colourPairsWrapAndBrightnessStaysInBounds() {
        start();
        // Swiping left from the initial state gives a pixel different from the one the first test
        // reaches by swiping right.
        swipe(290, 200, -250, 0);
        assertEquals(-3306347, draw(R.id.ch));
        swipe(30, 200, 250, 0);
        assertEquals(-12028161, draw(R.id.ch));

        // A 3000 px upward drag overshoots and is clamped to full brightness, 1.0.
        swipe(100, 400, 0, -3000);
        assertEquals(1f, brightness(), 1e-6);
        swipe(100, 10, 0, 3000);
        // The 3000 px downward drag is clamped at 5/255, so brightness never reaches zero.
        assertEquals(5 / 255f, brightness(), 1e-6);
    }
}
