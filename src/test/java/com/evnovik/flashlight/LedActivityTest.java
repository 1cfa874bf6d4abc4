/*
 * A single Robolectric test that starts LedActivity with an explicit Intent and checks, in order:
 * the window flags and brightness, the scrolling banner, live text updates from the input field,
 * and closing through AlarmActivityTest.up. The banner's Animation is captured before typing, so
 * the test can show that new text keeps that same animation object.
 */
package com.evnovik.flashlight;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class LedActivityTest {

    @Test
    public void bannerScrollsTheTypedTextAndUpCloses() {
        LedActivity activity = Robolectric.buildActivity(LedActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), LedActivity.class)).setup().get();
        WindowManager.LayoutParams attrs = activity.getWindow().getAttributes();
        // FLAG_KEEP_SCREEN_ON is one bit among the flags, so it is tested with a mask.
        assertTrue((attrs.flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0);
        // A zero delta demands exactly full brightness, 1.0.
        assertEquals(1.0f, attrs.screenBrightness, 0f);

        TextView banner = activity.findViewById(R.id.led_text);
        assertEquals(activity.getString(R.string.led_text), banner.getText().toString());
        Animation scroll = banner.getAnimation();
        assertEquals(Animation.INFINITE, scroll.getRepeatCount());

        ((EditText) activity.findViewById(R.id.led_input)).setText("SOS");
        assertEquals("SOS", banner.getText().toString());
        // The same Animation instance is still attached, so changing the text does not replace the
        // scroll.
        assertEquals(scroll, banner.getAnimation());

        AlarmActivityTest.up(activity);
        assertTrue(activity.isFinishing());
    }
}
