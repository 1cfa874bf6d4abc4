/*
 * Robolectric tests for LoveActivity that pause the Choreographer, let a second of hearts spawn
 * and rise, then click one heart and follow what happens. A test that needs a preference writes it
 * before calling open(). clicked() reads the activity's private soundPool by reflection and asks
 * its shadow whether R.raw.c was played. Timed checks step the main looper through
 * AlarmActivityTest.idle.
 */
package com.evnovik.flashlight;

import static com.evnovik.flashlight.AlarmActivityTest.idle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.media.SoundPool;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class LoveActivityTest {

    private LoveActivity activity;
    private ViewGroup hearts;
    private View button;

    private void open() {
        ShadowChoreographer.setPaused(true);
        activity = Robolectric.buildActivity(LoveActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), LoveActivity.class)).setup().get();
        hearts = activity.findViewById(R.id.eh);
        button = activity.findViewById(R.id.ei);
        // One simulated second lets several hearts appear and start moving before any assertion.
        idle(1000);
    }

    private boolean clicked() {
        // soundPool is private and read by its field name, so renaming it in the activity breaks
        // this helper.
        SoundPool pool = ReflectionHelpers.getField(activity, "soundPool");
        return shadowOf(pool).wasResourcePlayed(R.raw.c);
    }

    @Test
    public void heartsFloatUpAndATapDissolvesTheButtonInItsPlace() {
        open();
        int count = hearts.getChildCount();
        assertTrue(count >= 3);
        View heart = hearts.getChildAt(0);
        // A negative translationY means the heart has moved up from where it was placed.
        assertTrue(heart.getTranslationY() < 0);

        int[] at = new int[2];
        // The heart's screen position is taken before the click, because the click removes the
        // heart from its parent.
        heart.getLocationOnScreen(at);
        heart.performClick();
        assertTrue(clicked());
        assertSame(null, heart.getParent());
        assertEquals(View.INVISIBLE, button.getVisibility());
        // The button becomes a square as wide as the heart, placed through its margins at the
        // heart's old screen position.
        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) button.getLayoutParams();
        assertEquals(heart.getWidth(), params.width);
        assertEquals(heart.getWidth(), params.height);
        assertEquals(at[0], params.leftMargin);
        assertEquals(at[1], params.topMargin);
        // The button stays INVISIBLE at 200 ms and is GONE by 1300 ms, so it is hidden somewhere
        // between the two.
        idle(200);
        assertEquals(View.INVISIBLE, button.getVisibility());
        idle(1100);
        assertEquals(View.GONE, button.getVisibility());

        AlarmActivityTest.up(activity);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void tapDoesNothingWhileTheButtonIsShown() {
        open();
        // With the button already showing, a heart click must be ignored.
        button.setVisibility(View.VISIBLE);
        View heart = hearts.getChildAt(0);
        heart.performClick();
        // The heart stays in its parent and no sound plays.
        assertSame(hearts, heart.getParent());
        assertFalse(clicked());
        idle(1300);
        // Nothing hides the button afterwards either.
        assertEquals(View.VISIBLE, button.getVisibility());
    }

    @Test
    public void tapIsSilentWhileSoundIsOff() {
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication())
                .edit().putBoolean("Sound", false).commit();
        open();
        hearts.getChildAt(0).performClick();
        assertFalse(clicked());
        idle(1300);
        // With sound off, the button still ends GONE, just as it does when sound plays.
        assertEquals(View.GONE, button.getVisibility());
    }
}
