/*
 * Robolectric tests for HelpActivity that pause the Choreographer and step time by hand through
 * AlarmActivityTest.idle. This lets a blinking bar, hold-to-repeat size buttons and a blink-speed
 * slider be checked at exact milliseconds. Sizes are read from the laid-out bar view, so every
 * change needs a frame before it can be seen. touch therefore idles 20 ms after each event, and
 * open() idles once so the first layout is done before any test runs.
 */
package com.evnovik.flashlight;

import static com.evnovik.flashlight.AlarmActivityTest.idle;
import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.SeekBar;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowChoreographer;

@RunWith(RobolectricTestRunner.class)
// The hold timer reads System.currentTimeMillis(): instrumented, the screen reads the test's clock.
@Config(instrumentedPackages = "com.evnovik.flashlight")
public class HelpActivityTest {

    // The default screen is 320 px wide at density 1; the bar starts at 200 x 100 dp.
    private ActivityController<HelpActivity> screen;
    private HelpActivity activity;
    private View bar;

    @Before
    public void open() {
        // With frames paused, layout and scheduled callbacks run only inside idle calls, which
        // makes the timings below exact.
        ShadowChoreographer.setPaused(true);
        screen = Robolectric.buildActivity(HelpActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), HelpActivity.class)).setup();
        activity = screen.get();
        bar = activity.findViewById(R.id.eb);
        idle(15); // the first frame lays the screen out
    }

    private static void touch(View view, int action) {
        long now = SystemClock.uptimeMillis();
        // Every event lands at (1, 1) in the view's own coordinates, with downTime equal to
        // eventTime.
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, action, 1, 1, 0));
        idle(20);
    }

    private void press(int id, int times) {
        for (int i = 0; i < times; i++) {
            // Each press is a down then an up, each followed by 20 ms of idle. A single press
            // therefore stays far short of the hold threshold and applies exactly one step.
            touch(activity.findViewById(id), MotionEvent.ACTION_DOWN);
            touch(activity.findViewById(id), MotionEvent.ACTION_UP);
        }
    }

    private void assertSize(int width, int height) {
        assertEquals(width, bar.getWidth());
        assertEquals(height, bar.getHeight());
    }

    private void tapScreen() {
        long now = SystemClock.uptimeMillis();
        // Sent through the activity rather than a view, so it goes through normal window dispatch.
        // No idle follows, because the hint's visibility is checked right away.
        activity.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 5, 5, 0));
        activity.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, 5, 5, 0));
    }

    @Test
    public void barBlinksResizesAndTapTogglesHint() {
        // With the default 1000 ms blink, the bar reads visible, gone and visible at successive
        // one-second checks.
        idle(1000);
        assertEquals(View.VISIBLE, bar.getVisibility());
        idle(1000);
        assertEquals(View.GONE, bar.getVisibility());
        idle(1000);
        assertEquals(View.VISIBLE, bar.getVisibility());

        // One press of ee grows the bar by 20 x 10 from its 200 x 100 start; one press of ed
        // undoes it.
        press(R.id.ee, 1);
        assertSize(220, 110);
        press(R.id.ed, 1);
        assertSize(200, 100);

        View hint = activity.findViewById(R.id.ec);
        tapScreen();
        assertEquals(View.GONE, hint.getVisibility());
        tapScreen();
        assertEquals(View.VISIBLE, hint.getVisibility());

        // Once the screen is gone the bar blinks no more.
        screen.pause().stop().destroy();
        idle(1000);
        // A second after destroy, the bar still reads visible, the state it had before the screen
        // closed.
        assertEquals(View.VISIBLE, bar.getVisibility());
    }

    @Test
    public void sizeStaysUnderScreenWidthAndAbove150Dp() {
        // Eight grows would reach 360 x 180, but the width stops at 300, under the 320 px screen,
        // with height kept at half.
        press(R.id.ee, 8);
        assertSize(300, 150);
        // Ten shrinks from 300 would reach 100. The bar stops at 160 x 80, the last 20 px step
        // that stays above 150.
        press(R.id.ed, 10);
        assertSize(160, 80);
    }

    @Test
    public void holdingPast500MsRepeatsEvery100MsUntilRelease() {
        View grow = activity.findViewById(R.id.ee);
        // The down applies one step at once, before any hold timing starts.
        touch(grow, MotionEvent.ACTION_DOWN);
        assertSize(220, 110);
        idle(380);
        // Moves inside the button do not count as a release.
        touch(grow, MotionEvent.ACTION_MOVE);
        idle(180);
        // About 600 ms after the down, the size is still a single step.
        assertSize(220, 110);
        touch(grow, MotionEvent.ACTION_MOVE);
        idle(230);
        // Three repeats have landed by about 850 ms after the down, taking the width from 220 to
        // 280 in 20 px steps.
        assertSize(280, 140);
        touch(grow, MotionEvent.ACTION_UP);
        idle(300);
        // After the up, 300 ms more change nothing, so releasing stops the repeats.
        assertSize(280, 140);
    }

    @Test
    public void sliderSetsTheBlinkTo1000MinusProgress() {
        SeekBar slider = activity.findViewById(R.id.hj);
        // A max of 900 keeps the period, 1000 minus progress, between 1000 and 100 ms.
        assertEquals(900, slider.getMax());
        // Progress 700 gives 1000 - 700 = 300 ms per blink.
        slider.setProgress(700);
        // The blink already queued keeps its 1000 ms; the next ones come every 300 ms.
        idle(1000);
        assertEquals(View.VISIBLE, bar.getVisibility());
        idle(250);
        assertEquals(View.VISIBLE, bar.getVisibility());
        idle(100);
        // The bar is gone by 1350 ms, well before the second toggle the old 1000 ms period would
        // bring.
        assertEquals(View.GONE, bar.getVisibility());
    }
}
