/*
 * Robolectric tests for MainActivity and the app start-up around it. They cover the torch switch,
 * the dial that sets blink levels, sound, battery text, compass, the guided tour, menus to other
 * screens and the camera error dialog. setUp grants the camera permission and clears
 * FlashController's static instance, so each test works with the fresh controller kept in flash.
 * That controller's isTorchOn() is the main check, with the Robolectric camera's flash mode
 * checked as well. Time moves only through idle on the main looper, and private fields such as
 * soundPool are reached by reflection. drag, find and opens act on one activity; tests chain them
 * in sequence.
 */
package com.evnovik.flashlight;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.hardware.Camera;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.media.SoundPool;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.crashlytics.android.Crashlytics;
import com.evnovik.flashlight.view.CompassView;
import com.evnovik.flashlight.view.GearView;

import io.fabric.sdk.android.Fabric;
import io.fabric.sdk.android.Kit;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSoundPool;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /**
     * The test application; its shadow records started services and activities and holds granted
     * permissions.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    private FlashController flash;

    @Before
    public void setUp() {
        // Granted before any activity starts, so camera access is in place when MainActivity opens
        // the camera.
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
        // FlashController keeps one instance for the whole run: each test starts with a new one.
        ReflectionHelpers.setStaticField(FlashController.class, "instance", null);
        // Fetched after the reset, so the test holds the new instance rather than one left by an
        // earlier test.
        flash = FlashController.getInstance();
    }

    private static MainActivity start(Intent intent) {
        // Tests that need no extras pass null; the widget case passes an Intent with FromWidget
        // set.
        return Robolectric.buildActivity(MainActivity.class, intent).setup().get();
    }

    private static void idle(long ms) {
        // Advances the main looper's clock by ms and runs every task due in that span.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    private static int picture(MainActivity a) {
        ImageView image = a.findViewById(R.id.d3);
        // Identifies the shown picture by the resource id its bitmap was created from, which the
        // shadow records.
        return shadowOf(((BitmapDrawable) image.getDrawable()).getBitmap()).getCreatedFromResId();
    }

    private static String flashMode() {
        // Opens the camera again only to read its flash mode.
        return Camera.open().getParameters().getFlashMode();
    }

    /** Drags the dial from one x to another and lets it snap; 10 px is one step of dy. */
    private static void drag(MainActivity a, float from, float to) {
        View gear = a.findViewById(R.id.d2);
        // All events use time 0 and y 10, so only x varies and the dial sees a purely horizontal
        // drag.
        gear.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, from, 10, 0));
        gear.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_MOVE, to, 10, 0));
        gear.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, to, 10, 0));
        // 400 ms lets the dial snap and report its final level before the caller checks anything.
        idle(400);
    }

    private static View find(View root, String text) {
        ArrayList<View> found = new ArrayList<>();
        root.findViewsWithText(found, text, View.FIND_VIEWS_WITH_TEXT);
        // Returns the first match or null; the tour test uses null to show a step is absent.
        return found.isEmpty() ? null : found.get(0);
    }

    /** Clicks a menu entry with the light on; the light goes off and the screen's Intent is sent. */
    private Intent opens(MainActivity a, View entry, Class<?> screen) {
        // Switches the light on first if needed, so every call proves the entry turns it off.
        if (!flash.isTorchOn()) {
            a.findViewById(R.id.cm).performClick();
        }
        entry.performClick();
        assertFalse(flash.isTorchOn());
        // getNextStartedActivity removes the recorded Intent, so each call sees only the screen
        // its own click started.
        Intent next = shadowOf(a).getNextStartedActivity();
        assertEquals(screen.getName(), next.getComponent().getClassName());
        return next;
    }

    @Test
    public void appStartsServiceAndCrashReporting() {
        // The service start is recorded when the application is created for the test, before any
        // activity exists.
        assertEquals(AppService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());

        // Clearing Fabric's static instance lets the second onCreate initialise it again.
        ReflectionHelpers.setStaticField(Fabric.class, "instance", null);
        // With notification_tool false, the second onCreate starts no service.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("notification_tool", false).commit();
        app.onCreate();
        assertNull(shadowOf(app).getNextStartedService());
        Object fabric = ReflectionHelpers.getStaticField(Fabric.class, "instance");
        assertTrue(((Kit[]) ReflectionHelpers.getField(fabric, "kits"))[0] instanceof Crashlytics);
    }

    @Test
    public void powerButtonSwitchesTorchPictureAndMenuRow() {
        MainActivity a = start(null);
        View power = a.findViewById(R.id.cm);
        View row = a.findViewById(R.id.dc);
        // The light comes on by itself when the screen starts; 400 ms lets that settle.
        idle(400);
        assertTrue(power.isSelected());
        assertEquals(Camera.Parameters.FLASH_MODE_TORCH, flashMode());
        assertEquals(R.drawable.eg, picture(a));
        assertEquals(View.INVISIBLE, row.getVisibility());

        // Turning the light off swaps the picture to ef and shows row dc.
        power.performClick();
        idle(400);
        assertFalse(flash.isTorchOn());
        assertEquals(Camera.Parameters.FLASH_MODE_OFF, flashMode());
        assertEquals(R.drawable.ef, picture(a));
        assertEquals(View.VISIBLE, row.getVisibility());

        // No idle here: flash mode and picture change within the click itself.
        power.performClick();
        assertEquals(Camera.Parameters.FLASH_MODE_TORCH, flashMode());
        assertEquals(R.drawable.eg, picture(a));

        // The widget turns the light off before it starts the screen.
        power.performClick();
        MainActivity widget = start(new Intent(app, MainActivity.class).putExtra("FromWidget", true));
        assertFalse(flash.isTorchOn());
        assertFalse(widget.findViewById(R.id.cm).isSelected());
        assertEquals(R.drawable.ef, picture(widget));
    }

    @Test
    public void draggingDialBlinksAndBackHoldsSteady() {
        MainActivity a = start(null);
        drag(a, 100, 80);
        // Two steps left give level 2: off 2000 ms after the drag, the snap took 400 of them.
        idle(1400);
        assertTrue(flash.isTorchOn());
        idle(300);
        assertFalse(flash.isTorchOn());

        // Two steps right undo the first drag, and the light then stays on through five seconds.
        drag(a, 100, 120);
        idle(5000);
        assertTrue(flash.isTorchOn());
    }

    @Test
    public void dialLevelIsHalfTheStepAfterSnapAndPastStripEnd() {
        MainActivity a = start(null);
        ArrayList<Integer> levels = new ArrayList<>();
        ((GearView) a.findViewById(R.id.d2)).setLevelChangeListener(levels::add);
        drag(a, 100, 70);
        // Thirty steps right of step 5 wrap to step 19; thirty left of it back to 5.
        drag(a, 10, 310);
        drag(a, 310, 10);
        // Seventeen left of step 5 land on the strip's end, which is step 0.
        drag(a, 270, 100);
        // Each drag reports its level while moving and again once snapped.
        assertEquals(Arrays.asList(3, 3, 10, 10, 3, 3, 0, 0), levels);
    }

    @Test
    public void blinkPeriodFollowsLevel() {
        // Each level gets its own activity, destroyed at the end of the pass so its blinking
        // cannot disturb the next.
        for (int level : new int[] {2, 6, 10}) {
            ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class).setup();
            // The period shrinks 100 ms per level: 1000, 600 and 200 ms for levels 2, 6 and 10.
            int period = 1200 - 100 * level;
            c.get().setGearLevel(level);
            // The first step only marks the on phase the light is already in.
            idle(2 * period - 1);
            // The light is still on 1 ms before 2 × period and off exactly at it, for example at
            // 2000 ms for level 2.
            assertTrue(flash.isTorchOn());
            idle(1);
            assertFalse(flash.isTorchOn());
            // The off phase lasts exactly one period, then an on phase of one period follows.
            idle(period - 1);
            assertFalse(flash.isTorchOn());
            idle(1);
            assertTrue(flash.isTorchOn());
            idle(period);
            assertFalse(flash.isTorchOn());

            c.get().setGearLevel(1);
            // Level 1 switches the light on at once and keeps it steady for the next five seconds.
            assertTrue(flash.isTorchOn());
            idle(5000);
            assertTrue(flash.isTorchOn());
            c.pause().stop().destroy();
        }
    }

    @Test
    public void levelElevenFollowsPattern() {
        MainActivity a = start(null);
        // Level 0 starts the fixed pattern. Sampling every 500 ms for 13 s records one character
        // per sample.
        a.setGearLevel(0);
        StringBuilder seen = new StringBuilder();
        for (int i = 0; i < 26; i++) {
            idle(500);
            seen.append(flash.isTorchOn() ? '1' : '0');
        }
        // Three short blinks, three long, three short, then the pattern starts again.
        assertEquals("10101011001100110010101010", seen.toString());
    }

    @Test
    public void soundButtonSwitchesClickAndTick() {
        MainActivity a = start(null);
        View sound = a.findViewById(R.id.d4);
        // The click plays from the activity's pool and the tick from the dial view's own pool;
        // both are private and read by reflection.
        ShadowSoundPool click = shadowOf((SoundPool) ReflectionHelpers.getField(a, "soundPool"));
        ShadowSoundPool tick = shadowOf((SoundPool) ReflectionHelpers.getField(a.findViewById(R.id.d2), "soundPool"));
        assertTrue(sound.isSelected());
        a.findViewById(R.id.cm).performClick();
        drag(a, 100, 80);
        // With sound on, the power click plays R.raw.c and the drag plays R.raw.d.
        assertTrue(click.wasResourcePlayed(R.raw.c));
        assertTrue(tick.wasResourcePlayed(R.raw.d));

        sound.performClick();
        assertFalse(sound.isSelected());
        // The switch is saved under the Sound preference as well as shown by the selected state.
        assertFalse(PreferenceManager.getDefaultSharedPreferences(app).getBoolean("Sound", true));
        // Cleared so the checks below see only what plays after sound was switched off.
        click.clearPlayed();
        tick.clearPlayed();
        a.findViewById(R.id.cm).performClick();
        drag(a, 100, 80);
        assertFalse(click.wasResourcePlayed(R.raw.c));
        assertFalse(tick.wasResourcePlayed(R.raw.d));
    }

    @Test
    public void batteryTextShowsLevelAndTimeLeft() {
        MainActivity a = start(null);
        TextView text = a.findViewById(R.id.de);
        app.sendBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra("level", 50));
        // idle(0) delivers the queued broadcast without moving the clock.
        idle(0);
        assertEquals("Battery 50%, about 1666 h 39 min left", text.getText().toString());

        // No level extra reads as 0 percent.
        app.sendBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED));
        idle(0);
        assertEquals("Battery 0%, about 0 h 0 min left", text.getText().toString());
    }

    @Test
    public void compassTurnsWhileResumed() {
        Sensor sensor = ShadowSensor.newInstance(Sensor.TYPE_ORIENTATION);
        SensorManager sensors = (SensorManager) app.getSystemService(Context.SENSOR_SERVICE);
        // Registering an orientation sensor gives MainActivity one to listen to once it resumes.
        shadowOf(sensors).addSensor(sensor);
        ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class).setup();
        CompassView compass = c.get().findViewById(R.id.cl);
        shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder(sensor, new float[] {90, 0, 0}).build());
        // A reading of 90 turns the compass to -90, the same angle with its sign flipped.
        assertEquals(-90f, compass.azimuth, 0f);

        c.pause();
        shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder(sensor, new float[] {30, 0, 0}).build());
        // After pause, a new reading leaves the azimuth at -90, so the listener is no longer
        // receiving.
        assertEquals(-90f, compass.azimuth, 0f);
    }

    @Test
    public void tourStepsShowOncePerId() {
        MainActivity first = start(null);
        // The first tour step, c9, is on screen by 400 ms.
        idle(400);
        // Clicking the step dismisses it for every later start.
        find(first.getWindow().getDecorView(), first.getString(R.string.c9)).performClick();

        // The dial step was dismissed; the menu step was not, so it comes on the next start.
        MainActivity second = start(null);
        // On the second start c9 is skipped, and al is on screen by 800 ms.
        idle(800);
        View root = second.getWindow().getDecorView();
        assertNull(find(root, second.getString(R.string.c9)));
        find(root, second.getString(R.string.al)).performClick();

        MainActivity third = start(null);
        idle(2000);
        root = third.getWindow().getDecorView();
        assertNull(find(root, third.getString(R.string.c9)));
        // With both dismissed, neither appears even after two seconds.
        assertNull(find(root, third.getString(R.string.al)));
    }

    @Test
    public void floatingMenuOpensScreens() {
        MainActivity a = start(null);
        opens(a, a.findViewById(R.id.d8), GlassLightActivity.class);
        opens(a, a.findViewById(R.id.d9), GradientActivity.class);
        opens(a, a.findViewById(R.id.d_), RulerActivity.class);
        opens(a, a.findViewById(R.id.da), MirrorActivity.class);
        opens(a, a.findViewById(R.id.db), SettingActivity.class);

        // d7 opens a dialog rather than a screen, and d1 is visible afterwards.
        a.findViewById(R.id.d7).performClick();
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        assertEquals(View.VISIBLE, a.findViewById(R.id.d1).getVisibility());
    }

    @Test
    public void dialogMenuOpensLightScreens() {
        MainActivity a = start(null);
        a.findViewById(R.id.d7).performClick();
        // The entries below are looked up inside the dialog that d7 just showed.
        Dialog menu = ShadowDialog.getLatestDialog();
        opens(a, menu.findViewById(R.id.g2), LedActivity.class);
        // Both entries open AlarmActivity and differ only by the style extra, 1 and 2; an absent
        // extra would read 0.
        assertEquals(1, opens(a, menu.findViewById(R.id.g3), AlarmActivity.class).getIntExtra("style", 0));
        assertEquals(2, opens(a, menu.findViewById(R.id.g4), AlarmActivity.class).getIntExtra("style", 0));
        opens(a, menu.findViewById(R.id.g5), HelpActivity.class);
        opens(a, menu.findViewById(R.id.g6), BallroomActivity.class);
        opens(a, menu.findViewById(R.id.g7), LoveActivity.class);
    }

    @Test
    @Config(shadows = GlassLightActivityTest.BusyCamera.class)
    public void cameraErrorShowsDialog() {
        MainActivity a = start(null);
        Dialog error = ShadowDialog.getLatestDialog();
        assertTrue(error.isShowing());
        View root = error.getWindow().getDecorView();
        assertNotNull(find(root, a.getString(R.string.aq)));
        assertNotNull(find(root, a.getString(R.string.au)));
        // button2 is the dialog's negative button.
        error.findViewById(android.R.id.button2).performClick();
        // The dismiss is posted to the main looper, so it must run before isShowing turns false.
        idle(0);
        assertFalse(error.isShowing());
    }
}
