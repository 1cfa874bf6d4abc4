/*
 * Checks AlarmActivity under Robolectric: open starts it with a style extra, assertPanels compares
 * the two panels' ColorDrawable colours, and player reads its private player field. The tests
 * expect the colours to swap every interval (1000 ms unless the seek bar changes it) and a looping
 * sound that the Sound preference can silence. up and idle are static so BallroomActivityTest
 * reuses them.
 */
package com.evnovik.flashlight;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.media.MediaPlayer;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.SeekBar;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class AlarmActivityTest {

    @Before
    public void setUp() {
        // Frames come at the looper's clock, so a running animation does not move the clock on.
        ShadowChoreographer.setPaused(true);
        // Every data source reports a 1000 ms length and no preparation delay, so the sound the
        // activity loads can prepare and play at once.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
    }

    /** Taps the Up arrow of the Toolbar dp. */
    static void up(Activity activity) {
        ViewGroup toolbar = activity.findViewById(R.id.dp);
        for (int i = 0; i < toolbar.getChildCount(); i++) {
            // Every ImageButton child is clicked; the test relies on the Up arrow being the only
            // one.
            if (toolbar.getChildAt(i) instanceof ImageButton) {
                toolbar.getChildAt(i).performClick();
            }
        }
    }

    /** Runs the clock on frame by frame, as the screen would draw them. */
    static void idle(long ms) {
        // idle(1000) runs 66 steps of 15 ms and one of 10 ms, so delayed posts and animation
        // frames run at each step instead of after one jump.
        for (long left = ms; left > 0; left -= 15) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(Math.min(15, left)));
        }
    }

    /** Opens the screen as the menu items g3 (style 1) and g4 (style 2) do. */
    private static AlarmActivity open(int style) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), AlarmActivity.class);
        intent.putExtra("style", style);
        return Robolectric.buildActivity(AlarmActivity.class, intent).setup().get();
    }

    private static void assertPanels(Activity activity, int left, int right) {
        assertEquals(left, ((ColorDrawable) activity.findViewById(R.id.dm).getBackground()).getColor());
        assertEquals(right, ((ColorDrawable) activity.findViewById(R.id.dn).getBackground()).getColor());
    }

    private static MediaPlayer player(Activity activity) {
        // ReflectionHelpers reads the field by name, so renaming it in AlarmActivity breaks these
        // tests only when they run.
        return ReflectionHelpers.getField(activity, "player");
    }

    @Test
    public void policeLightSwapsBlueAndRedWithLoopingSoundBAndUpCloses() {
        AlarmActivity activity = open(1);
        assertPanels(activity, 0xFF011EFF, 0xFFFE0000);
        MediaPlayer player = player(activity);
        assertEquals(R.raw.b, shadowOf(player).getSourceResId());
        assertTrue(player.isPlaying());
        assertTrue(player.isLooping());

        // After 1000 ms the colours have swapped; after another 1000 ms they are back.
        idle(1000);
        assertPanels(activity, 0xFFFE0000, 0xFF011EFF);
        idle(1000);
        assertPanels(activity, 0xFF011EFF, 0xFFFE0000);

        up(activity);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void sosIsWhiteAndRedWithSoundA() {
        AlarmActivity activity = open(2);
        assertPanels(activity, 0xFFFFFFFF, 0xFFFF0000);
        assertEquals(R.raw.a, shadowOf(player(activity)).getSourceResId());
        assertTrue(player(activity).isPlaying());
        idle(1000);
        assertPanels(activity, 0xFFFF0000, 0xFFFFFFFF);
    }

    @Test
    public void withoutTheStyleExtraItIsThePoliceLight() {
        // With no style extra the test expects the same colours and sound as style 1.
        AlarmActivity activity = Robolectric.buildActivity(AlarmActivity.class).setup().get();
        assertPanels(activity, 0xFF011EFF, 0xFFFE0000);
        assertEquals(R.raw.b, shadowOf(player(activity)).getSourceResId());
        assertTrue(player(activity).isPlaying());
    }

    @Test
    public void soundStaysOffWhileThePreferenceIsOff() {
        // commit writes at once, so the preference is in place before open builds the activity.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication())
                .edit().putBoolean("Sound", false).commit();
        assertFalse(player(open(1)).isPlaying());
    }

    @Test
    public void sliderSetsTheIntervalTo1000MinusProgress() {
        AlarmActivity activity = open(1);
        SeekBar bar = activity.findViewById(R.id.seekbar);
        // A maximum of 900 keeps the interval, 1000 - progress, between 1000 and 100 ms; progress
        // 700 gives 300 ms.
        assertEquals(900, bar.getMax());
        bar.setProgress(700);
        // The swap already queued keeps its 1000 ms; the next ones come every 300 ms.
        idle(1000);
        assertPanels(activity, 0xFFFE0000, 0xFF011EFF);
        // Opened at time 0, the first swap fires at 1000 ms; at 1299 ms nothing has changed, and
        // the swap due at 1300 ms comes with the next millisecond.
        idle(299);
        assertPanels(activity, 0xFFFE0000, 0xFF011EFF);
        idle(1);
        assertPanels(activity, 0xFF011EFF, 0xFFFE0000);
    }
}
