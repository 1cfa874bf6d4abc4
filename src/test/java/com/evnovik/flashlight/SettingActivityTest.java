/*
 * Robolectric tests for SettingActivity's preference rows, checked against the application's
 * default shared preferences, which Robolectric resets for each test. A new activity is built
 * before every test. click() finds a row by its preference key and taps it, and pick() sets the
 * time in the picker a time row opens. Both then run the main looper, so listeners, dialogs and
 * posted work have settled before anything is asserted. The tests cover the version title, how the
 * floating-tool switch enables the time rows, storing picked times, the notification row's
 * broadcast or service start, and the intents for feedback, rating and up.
 */
package com.evnovik.flashlight;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.preference.Preference;
import android.preference.PreferenceManager;
import android.widget.ListView;

import com.wdullaer.materialdatetimepicker.time.RadialPickerLayout;
import com.wdullaer.materialdatetimepicker.time.TimePickerDialog;
import com.wdullaer.materialdatetimepicker.time.Timepoint;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SettingActivityTest {

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * The same store the activity's choices are expected to land in, read directly to check the
     * saved hour and minute.
     */
    private final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);
    private SettingActivity activity;

    @Before
    public void open() {
        activity = Robolectric.buildActivity(SettingActivity.class).setup().get();
    }

    /** Taps the row of that key in the settings list. */
    private void click(String key) {
        ListView list = activity.getListView();
        for (int i = 0; i < list.getCount(); i++) {
            // Rows are matched by key rather than position; the cast expects every list item to be
            // a Preference, and every row with that key is tapped.
            if (key.equals(((Preference) list.getItemAtPosition(i)).getKey())) {
                list.performItemClick(list.getChildAt(i), i, list.getItemIdAtPosition(i));
            }
        }
        // Runs posted work so a click's results, including any dialog, exist before the caller
        // asserts.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private TimePickerDialog picker() {
        // Gives null if the activity has not shown a picker under this tag.
        return (TimePickerDialog) activity.getFragmentManager().findFragmentByTag("Datepickerdialog");
    }

    /** Turns the dial to that time and presses OK. */
    private void pick(int hour, int minute) {
        TimePickerDialog picker = picker();
        ((RadialPickerLayout) picker.getDialog().findViewById(com.wdullaer.materialdatetimepicker.R.id.mdtp_time_picker))
                .setTime(new Timepoint(hour, minute));
        picker.getDialog().findViewById(com.wdullaer.materialdatetimepicker.R.id.mdtp_ok).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void versionRowShowsVersionName() {
        assertEquals("Version 1.0", activity.findPreference("version_pre").getTitle());
    }

    @Test
    public void floatSwitchEnablesBothTimeRows() {
        // From the default state one tap leaves both time rows disabled.
        click(SettingActivity.floatToolKey);
        assertFalse(activity.findPreference("float_start_time").isEnabled());
        assertFalse(activity.findPreference("float_end_time").isEnabled());
        // A rebuilt activity must show the stored switch state, not the XML default.
        activity = Robolectric.buildActivity(SettingActivity.class).setup().get();
        assertFalse(activity.findPreference("float_start_time").isEnabled());
        click(SettingActivity.floatToolKey);
        assertTrue(activity.findPreference("float_start_time").isEnabled());
        assertTrue(activity.findPreference("float_end_time").isEnabled());
    }

    @Test
    public void timeRowsOpenPickerAtStoredTimeAndStorePick() {
        click("float_start_time");
        // 19:00 is the start time offered before anything is stored; the end row shows 6:00.
        assertEquals(new Timepoint(19, 0), picker().getSelectedTime());
        pick(6, 9);
        assertEquals(6, prefs.getInt(SettingActivity.floatStartHourKey, -1));
        assertEquals(9, prefs.getInt(SettingActivity.floatStartMinuteKey, -1));
        // Summaries use an unpadded hour and a two-digit minute, so 6 and 9 give 6:09.
        assertEquals("6:09", activity.findPreference("float_start_time").getSummary());
        // Storing a start time leaves the end row's summary at its default.
        assertEquals("6:00", activity.findPreference("float_end_time").getSummary());

        click("float_end_time");
        assertEquals(new Timepoint(6, 0), picker().getSelectedTime());
        pick(19, 10);
        assertEquals(19, prefs.getInt(SettingActivity.floatEndHourKey, -1));
        assertEquals(10, prefs.getInt(SettingActivity.floatEndMinuteKey, -1));
        assertEquals("19:10", activity.findPreference("float_end_time").getSummary());

        click("float_start_time");
        // Reopening reads the stored start time, so the picker opens at 6:09 rather than 19:00.
        assertEquals(new Timepoint(6, 9), picker().getSelectedTime());
    }

    @Test
    public void notificationRowBroadcastsWhenOffAndStartsServiceWhenOn() {
        // Empties the started-service queue so the null check below sees only what the click
        // starts.
        while (shadowOf(app).getNextStartedService() != null) {
            // services started with the app
        }
        // The first tap, which the test expects to switch the row off, must send this action as a
        // broadcast without starting a service; the second tap must start AppService.
        click(SettingActivity.notificationToolKey);
        assertEquals("notification_tool_enable_action", shadowOf(app).getBroadcastIntents().get(0).getAction());
        assertNull(shadowOf(app).getNextStartedService());
        click(SettingActivity.notificationToolKey);
        assertEquals(AppService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
    }

    @Test
    public void feedbackOpensMailChooser() {
        click("feedback_pre");
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        assertEquals("mailto", mail.getData().getScheme());
    }

    @Test
    public void starOpensMarketLinkAndOnlyLogsWhenNoAppHandlesIt() {
        click("star_pre");
        assertEquals("market://details?id=com.evnovik.flashlight",
                shadowOf(activity).getNextStartedActivity().getDataString());
        // With this set, startActivity throws ActivityNotFoundException when no activity matches
        // the intent, and the activity is expected to catch it, log it and stay open.
        shadowOf(app).checkActivities(true);
        click("star_pre");
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertFalse(activity.isFinishing());
    }

    @Test
    public void upCloses() {
        // Simulates the action bar's home button.
        shadowOf(activity).clickMenuItem(android.R.id.home);
        assertTrue(activity.isFinishing());
    }
}
