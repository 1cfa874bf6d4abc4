/*
 * Robolectric tests for RulerActivity's calibration flow, where start() builds a fresh activity
 * and also sets the shared field that every helper reads, so calling it again moves the helpers to
 * the new instance. calibrating() reads the mode from whether view dl is visible. texts() collects
 * the labels a view draws by handing it a recording Canvas. dragBottomMark() sends one touch
 * gesture and returns the span it expects the marks to have. The tests check which screen opens
 * first, that the stored pixels-per-cm follows the dragged span, and when back closes the
 * activity.
 */
package com.evnovik.flashlight;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class RulerActivityTest {

    private RulerActivity activity;

    private RulerActivity start() {
        // Assigns the field as well as returning it, so later helper calls act on the newest
        // instance.
        return activity = Robolectric.buildActivity(RulerActivity.class).setup().get();
    }

    private boolean calibrating() {
        return activity.findViewById(R.id.dl).getVisibility() == View.VISIBLE;
    }

    private void back() {
        // A full press, down then up, as a hardware key would send it.
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
    }

    /** The texts that the view draws. */
    private List<String> texts(int id) {
        List<String> texts = new ArrayList<>();
        // Only the four-argument drawText overload is recorded, so text drawn through other
        // overloads is missed; other drawing still goes into the 320×470 bitmap.
        activity.findViewById(id).draw(new Canvas(Bitmap.createBitmap(320, 470, Bitmap.Config.ARGB_8888)) {
            @Override
            public void drawText(String text, float x, float y, Paint paint) {
                texts.add(text);
            }
        });
        return texts;
    }

    /** Drags the bottom mark of the calibration down by dy and gives the new span. */
    private float dragBottomMark(float dy) {
        View marks = activity.findViewById(R.id.dj);
        float x = marks.getWidth() / 2f;
        // The return value treats the marks as one view-width apart around the vertical centre, so
        // the bottom mark is touched half a width below the centre; both int divisions round down.
        float y = marks.getHeight() / 2 + marks.getWidth() / 2;
        long t = SystemClock.uptimeMillis();
        marks.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        // Move and up reuse down time t, so the three events form one gesture.
        marks.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_MOVE, x, y + dy, 0));
        marks.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_UP, x, y + dy, 0));
        // Example: a 300 px wide view dragged by 40 gives a span of 340 px.
        return marks.getWidth() + dy;
    }

    @Test
    public void calibrateThenShowRuler() {
        start();
        assertTrue(calibrating());
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.dg).getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.di).getVisibility());

        activity.findViewById(R.id.dl).performClick();
        assertFalse(calibrating());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.dg).getVisibility());
        // the cm and the inch scale each start at 0
        assertEquals(2, Collections.frequency(texts(R.id.dg), "0"));

        activity.findViewById(R.id.dk).performClick();
        assertTrue(calibrating());
    }

    @Test
    public void storesPxPerCmOfTheMarkedSpan() {
        start();
        float span = dragBottomMark(40);
        activity.findViewById(R.id.dl).performClick();
        float pxPerCm = PreferenceManager.getDefaultSharedPreferences(activity).getFloat("ruler_px_per_cm", 0);
        // The marked span is checked as 5.4 cm: a 340 px span must store about 62.96 px per cm.
        assertEquals(span / 5.4f, pxPerCm, 1e-3);
        // 2.13 inch is 5.40 / 2.54 rounded to two places, and the exact list also checks that
        // nothing else is drawn.
        assertEquals(List.of("5.40 cm", "2.13 inch"), texts(R.id.dj));

        // a later visit opens on the ruler and reads the marks with the stored scale
        start();
        assertFalse(calibrating());
        float marks = activity.findViewById(R.id.dj).getWidth();
        // String.format uses the default locale, so the decimal separator here follows it, as the
        // activity's label must.
        assertEquals(String.format("%.2f cm", marks / pxPerCm), texts(R.id.dj).get(0));
    }

    @Test
    public void backReturnsToRulerOnlyOnceCalibrated() {
        start();
        // With no stored scale, back on the calibration screen closes the activity.
        back();
        assertTrue(activity.isFinishing());

        // Confirming with dl stores a scale, so after dk reopens calibration, back returns to the
        // ruler instead of closing.
        start().findViewById(R.id.dl).performClick();
        activity.findViewById(R.id.dk).performClick();
        back();
        assertFalse(activity.isFinishing());
        assertFalse(calibrating());
        back();
        assertTrue(activity.isFinishing());
    }
}
