/*
 * Exercises AppService under Robolectric. Setup mirrors app launch: it resets the shared
 * FlashController, creates the service from the intent the application started, and locks the
 * keyguard. broadcast sends a system intent and, since Robolectric only records startService
 * calls, replays the service request the receiver made into the same ServiceController. screenOnAt
 * and shownAt move the clock forward and look at windows, the views added to the window manager,
 * to test when the floating button appears; the other tests cover the ongoing notification, the
 * settings switch and touches on the float.
 */
package com.evnovik.flashlight;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.KeyguardManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.FrameLayout;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowSystem;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.util.Calendar;
import java.util.List;

/** AppService is instrumented so that its System.currentTimeMillis reads Robolectric's clock. */
@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = "com.evnovik.flashlight.AppService")
public class AppServiceTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);
    private ServiceController<AppService> service;

    @Before
    public void create() {
        // FlashController is used through one shared instance whose torch and camera outlive a
        // test, so it is reset both before and after each test.
        torchOff();
        // The app starts the service when it starts; the system creates it with that intent.
        service = Robolectric.buildService(AppService.class, shadowOf(app).getNextStartedService()).create().startCommand(0, 1);
        // Locked by default, so a screen-on shows the float unless a test unlocks.
        shadowOf((KeyguardManager) app.getSystemService(Context.KEYGUARD_SERVICE)).setKeyguardLocked(true);
    }

    @After
    public void torchOff() {
        FlashController.getInstance().turnOff();
        FlashController.getInstance().releaseCamera();
    }

    private Notification notification() {
        // Reads the notification posted under id 1, or null when there is none.
        return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(1);
    }

    private List<View> windows() {
        return ((ShadowWindowManagerImpl) Shadow.extract(app.getSystemService(Context.WINDOW_SERVICE))).getViews();
    }

    /** Sends the system broadcast and lets the service handle what its receiver asked of it. */
    private void broadcast(String action) {
        app.sendBroadcast(new Intent(action));
        shadowOf(Looper.getMainLooper()).idle();
        Intent request = shadowOf(app).getNextStartedService();
        // Only the first recorded request is replayed; a broadcast the receiver ignores leaves
        // none.
        if (request != null) {
            service.withIntent(request).startCommand(0, 1);
        }
    }

    /** Moves the clock on to the next h:mm of the day and turns the screen on. */
    private void screenOnAt(int hour, int minute) {
        Calendar now = Calendar.getInstance();
        // Adding a day before setting h:mm makes the new time later than now, so the clock only
        // moves forward: at 23:00 one day, screenOnAt(9, 10) gives 09:10 the next day, with the
        // seconds kept.
        now.setTimeInMillis(ShadowSystem.currentTimeMillis() + 86400000L);
        now.set(Calendar.HOUR_OF_DAY, hour);
        now.set(Calendar.MINUTE, minute);
        SystemClock.setCurrentTimeMillis(now.getTimeInMillis());
        broadcast(Intent.ACTION_SCREEN_ON);
    }

    /** Whether the screen turned on at h:mm shows the float; unlocks again if it did. */
    private boolean shownAt(int hour, int minute) {
        screenOnAt(hour, minute);
        if (windows().isEmpty()) {
            return false;
        }
        // Unlocking removes the float, so the next call starts without one.
        broadcast(Intent.ACTION_USER_PRESENT);
        return true;
    }

    private void window(int startHour, int startMinute, int endHour, int endMinute) {
        prefs.edit().putInt(SettingActivity.floatStartHourKey, startHour).putInt(SettingActivity.floatStartMinuteKey, startMinute)
                .putInt(SettingActivity.floatEndHourKey, endHour).putInt(SettingActivity.floatEndMinuteKey, endMinute).apply();
    }

    private void touch(View view, int action, float x, float y) {
        // downTime and eventTime are 0 and no meta state is set; only the action and the point
        // matter here.
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, x, y, 0));
    }

    @Test
    public void postsOngoingNotificationWhoseButtonsOpenTools() throws Exception {
        Notification n = notification();
        assertTrue((n.flags & Notification.FLAG_ONGOING_EVENT) != 0);
        assertEquals(R.drawable.cw, n.getSmallIcon().getResId());
        assertEquals(R.layout.bm, n.contentView.getLayoutId());
        // apply inflates the RemoteViews so their click intents can be fired; each button is
        // paired with the screen at the same index of the other array.
        View tools = n.contentView.apply(app, new FrameLayout(app));
        int[] buttons = {R.id.d8, R.id.d_, R.id.g1, R.id.da, R.id.d9};
        Class<?>[] screens = {GlassLightActivity.class, RulerActivity.class, MainActivity.class, MirrorActivity.class, GradientActivity.class};
        for (int i = 0; i < buttons.length; i++) {
            tools.findViewById(buttons[i]).performClick();
            assertEquals(screens[i].getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        }
        // A tap on the body of the notification is expected to open MainActivity.
        n.contentIntent.send();
        assertEquals(MainActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void settingsSwitchRemovesNotificationAndNoneIsPostedWhileOff() {
        SettingActivity settings = Robolectric.buildActivity(SettingActivity.class).setup().get();
        // Clicking the first row of the settings list is expected to switch the notification off;
        // a freshly created service must then not post it either.
        settings.getListView().performItemClick(settings.getListView().getChildAt(0), 0, 0);
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(notification());
        Robolectric.buildService(AppService.class).create();
        assertNull(notification());
    }

    @Test
    public void screenOnShowsFloatOverLockScreenAndUnlockRemovesIt() {
        screenOnAt(22, 0);
        WindowManager.LayoutParams params = (WindowManager.LayoutParams) windows().get(0).getLayoutParams();
        // The test pins the float's first position and width in pixels.
        assertEquals(240, params.x);
        assertEquals(314, params.y);
        assertEquals(56, params.width);
        // Turned on again while still locked, the screen keeps the one float.
        broadcast(Intent.ACTION_SCREEN_ON);
        assertEquals(1, windows().size());
        broadcast(Intent.ACTION_USER_PRESENT);
        assertTrue(windows().isEmpty());
    }

    @Test
    public void floatStaysHiddenWhenSwitchedOffOrUnlocked() {
        // With the float switched off nothing shows; switched back on, it still stays hidden while
        // the keyguard is unlocked.
        prefs.edit().putBoolean(SettingActivity.floatToolKey, false).apply();
        screenOnAt(22, 0);
        assertTrue(windows().isEmpty());
        prefs.edit().putBoolean(SettingActivity.floatToolKey, true).apply();
        shadowOf((KeyguardManager) app.getSystemService(Context.KEYGUARD_SERVICE)).setKeyguardLocked(false);
        screenOnAt(22, 0);
        assertTrue(windows().isEmpty());
    }

    @Test
    public void timeWindowWithinOneHour() {
        // Both ends are inclusive: 9:10 to 9:30 shows at 9:10 and 9:30 but not at 9:09 or 9:31. A
        // start after the end wraps, so 9:40 to 9:10 shows at 15:00 and hides only from 9:11 to
        // 9:39, while equal ends show nothing.
        window(9, 10, 9, 30);
        assertTrue(shownAt(9, 10) && shownAt(9, 30));
        assertFalse(shownAt(9, 9) || shownAt(9, 31) || shownAt(10, 20));
        window(9, 40, 9, 10);
        assertTrue(shownAt(9, 40) && shownAt(9, 10) && shownAt(15, 0));
        assertFalse(shownAt(9, 11) || shownAt(9, 39));
        window(9, 10, 9, 10);
        assertFalse(shownAt(9, 10));
    }

    @Test
    public void timeWindowStartBeforeEnd() {
        window(8, 30, 17, 15);
        assertTrue(shownAt(8, 30) && shownAt(12, 0) && shownAt(17, 15));
        assertFalse(shownAt(8, 29) || shownAt(17, 16) || shownAt(20, 0));
    }

    @Test
    public void timeWindowWrapsPastMidnight() {
        // 19:30 to 6:15 crosses midnight: 23:59 and 0:00 show the float, noon does not.
        window(19, 30, 6, 15);
        assertTrue(shownAt(19, 30) && shownAt(23, 59) && shownAt(0, 0) && shownAt(6, 15));
        assertFalse(shownAt(19, 29) || shownAt(6, 16) || shownAt(12, 0));
    }

    @Test
    public void floatTapTogglesTorchAndDragMovesWindow() {
        screenOnAt(22, 0);
        View floatView = windows().get(0);
        touch(floatView, MotionEvent.ACTION_DOWN, 10, 10);
        // A down and an up 2 px apart count as a tap, which turns the torch on, hides e_ and shows
        // ea.
        touch(floatView, MotionEvent.ACTION_UP, 12, 10);
        assertTrue(FlashController.getInstance().isTorchOn());
        assertEquals(View.GONE, floatView.findViewById(R.id.e_).getVisibility());
        assertEquals(View.VISIBLE, floatView.findViewById(R.id.ea).getVisibility());
        touch(floatView, MotionEvent.ACTION_DOWN, 10, 10);
        // A 4 by 3 px move still counts as a tap, so this turns the torch off again.
        touch(floatView, MotionEvent.ACTION_MOVE, 14, 13);
        touch(floatView, MotionEvent.ACTION_UP, 14, 13);
        assertFalse(FlashController.getInstance().isTorchOn());
        assertEquals(View.VISIBLE, floatView.findViewById(R.id.e_).getVisibility());
        assertEquals(View.GONE, floatView.findViewById(R.id.ea).getVisibility());

        touch(floatView, MotionEvent.ACTION_DOWN, 10, 10);
        // A 30 px move makes a drag: the torch stays off and the window ends at the last point
        // minus the down point, 100 - 10 = 90 and 50 - 10 = 40.
        touch(floatView, MotionEvent.ACTION_MOVE, 40, 10);
        touch(floatView, MotionEvent.ACTION_MOVE, 100, 50);
        touch(floatView, MotionEvent.ACTION_UP, 100, 50);
        WindowManager.LayoutParams params = (WindowManager.LayoutParams) floatView.getLayoutParams();
        assertEquals(90, params.x);
        assertEquals(40, params.y);
        assertFalse(FlashController.getInstance().isTorchOn());
    }
}
