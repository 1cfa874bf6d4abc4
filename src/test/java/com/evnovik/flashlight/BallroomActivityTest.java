/*
 * Checks BallroomActivity under Robolectric: two views each run a spin that repeats forever in
 * reverse, every finished turn moves both backgrounds on to the next of six frames and wraps, and
 * the seek bar sets the turn length. Because nothing is drawn, frame and turn drive the animations
 * by hand.
 */
package com.evnovik.flashlight;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.Transformation;
import android.widget.SeekBar;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowChoreographer;

@RunWith(RobolectricTestRunner.class)
public class BallroomActivityTest {

    private BallroomActivity activity;
    private View top;
    private View bottom;

    @Before
    public void open() {
        // Paused as in AlarmActivityTest, so animation frames follow the looper clock.
        ShadowChoreographer.setPaused(true);
        activity = Robolectric.buildActivity(BallroomActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), BallroomActivity.class)).setup().get();
        top = activity.findViewById(R.id.dt);
        bottom = activity.findViewById(R.id.b_);
    }

    /** Robolectric draws nothing and runs only the first turn: steps both spins to now, as a drawn frame does. */
    private void frame() {
        for (View view : new View[] {top, bottom}) {
            // Stepping both animations to the same time keeps their frame changes together; idle
            // then runs what they posted.
            view.getAnimation().getTransformation(AnimationUtils.currentAnimationTimeMillis(), new Transformation());
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** One turn: a frame at its start and one at its end. */
    private void turn(long ms) {
        // The first frame fixes the turn's start time, so the second, ms later, reaches its end.
        frame();
        AlarmActivityTest.idle(ms);
        frame();
    }

    private void assertFrames(int topId, int bottomId) {
        assertEquals(topId, shadowOf(((BitmapDrawable) top.getBackground()).getBitmap()).getCreatedFromResId());
        assertEquals(bottomId, shadowOf(((BitmapDrawable) bottom.getBackground()).getBitmap()).getCreatedFromResId());
    }

    @Test
    public void imagesTurnBackAndForthSwappingFramesAndUpCloses() {
        // The top view starts on di and the bottom on dp; each turn advances both by one.
        assertFrames(R.drawable.di, R.drawable.dp);
        for (View view : new View[] {top, bottom}) {
            Animation spin = view.getAnimation();
            assertEquals(Animation.INFINITE, spin.getRepeatCount());
            assertEquals(Animation.REVERSE, spin.getRepeatMode());
            assertEquals(10000, spin.getDuration());
        }
        turn(10000);
        assertFrames(R.drawable.dj, R.drawable.dq);
        turn(10000);
        assertFrames(R.drawable.dk, R.drawable.dr);

        AlarmActivityTest.up(activity);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void framesWrapToTheFirstAfterSix() {
        // Five turns reach the sixth frames, dn and du; the sixth turn wraps to the first.
        for (int i = 0; i < 5; i++) {
            turn(10000);
        }
        assertFrames(R.drawable.dn, R.drawable.du);
        turn(10000);
        assertFrames(R.drawable.di, R.drawable.dp);
    }

    @Test
    public void sliderSetsEachTurnTo10000MinusProgress() {
        SeekBar bar = activity.findViewById(R.id.seekbar);
        // A maximum of 9500 keeps a turn between 10000 and 500 ms; progress 7000 gives 3000 ms,
        // and the running animations take it at once.
        assertEquals(9500, bar.getMax());
        bar.setProgress(7000);
        assertEquals(3000, top.getAnimation().getDuration());
        assertEquals(3000, bottom.getAnimation().getDuration());
        turn(3000);
        assertFrames(R.drawable.dj, R.drawable.dq);
    }
}
