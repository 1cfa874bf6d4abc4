/*
 * Runs the app's settings screen: the notification tool, the floating tool and the daily time
 * window for it, plus feedback, rating and version entries. The window's start and end are stored
 * as four separate hour and minute ints, and the static getters give other code the saved values.
 * onCreate enables the two time entries according to the floating tool switch, and
 * onPreferenceChange keeps them in step when the switch flips. Clicks on the time entries open
 * pickers that save the chosen time and redraw both summaries.
 */
package com.evnovik.flashlight;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;
import android.support.annotation.Nullable;
import android.view.MenuItem;

import com.wdullaer.materialdatetimepicker.time.TimePickerDialog;

public class SettingActivity extends com.lb.material_preferences_library.b implements Preference.OnPreferenceChangeListener {

    /**
     * Keys into the default shared preferences; the two time keys name the clickable entries,
     * while the hour and minute keys hold the saved values.
     */
    public static String notificationToolKey = "notification_tool";
    public static String floatToolKey = "float_tool";
    public static String floatStartTimeKey = "float_start_time";
    public static String floatEndTimeKey = "float_end_time";

    public static String floatStartHourKey = "float_start_time_hour";
    public static String floatStartMinuteKey = "float_start_time_minute";

    public static String floatEndHourKey = "float_end_time_hour";
    public static String floatEndMinuteKey = "float_end_time_minute";

    private com.lb.material_preferences_library.custom_preferences.Preference startTimePreference;
    private com.lb.material_preferences_library.custom_preferences.Preference endTimePreference;

    //version view
    private com.lb.material_preferences_library.custom_preferences.Preference versionPreference = null;

    /**
     * Falls back to 19 when no start hour has been saved; the other three getters default to 0, 6
     * and 0, so the default window runs from 19:00 to 6:00.
     */
    public static int getStartHour(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getInt(floatStartHourKey, 19);
    }

    public static int getStartMinute(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getInt(floatStartMinuteKey, 0);
    }

    public static int getEndHour(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getInt(floatEndHourKey, 6);
    }

    public static int getEndMinute(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getInt(floatEndMinuteKey, 0);
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Shows the up arrow; tapping it is handled in onOptionsItemSelected, which finishes the
        // activity.
        b().setHomeButtonEnabled(true);
        b().setDisplayHomeAsUpEnabled(true);
        versionPreference = (com.lb.material_preferences_library.custom_preferences.Preference) findPreference("version_pre");
        versionPreference.setTitle(getString(R.string.c6, getVersionName(this)));
        findPreference(floatToolKey).setOnPreferenceChangeListener(this);

        startTimePreference = (com.lb.material_preferences_library.custom_preferences.Preference) findPreference(floatStartTimeKey);
        endTimePreference = (com.lb.material_preferences_library.custom_preferences.Preference) findPreference(floatEndTimeKey);

        // The floating tool counts as on when never saved, so both time entries start enabled on a
        // fresh install.
        if (PreferenceManager.getDefaultSharedPreferences(this).getBoolean(floatToolKey, true)) {
            startTimePreference.setEnabled(true);
            endTimePreference.setEnabled(true);
        } else {
            startTimePreference.setEnabled(false);
            endTimePreference.setEnabled(false);
        }

        updateTimeSummaries();
    }

    /**
     * Only the minute is padded: hour 6, minute 5 gives "6:05", hour 19, minute 30 gives "19:30",
     * and hour 9 stays "9:00" rather than "09:00".
     */
    private void updateTimeSummaries() {
        int startHour = getStartHour(this);
        int startMinute = getStartMinute(this);

        if (startMinute > 9) {
            startTimePreference.setSummary(startHour + ":" + startMinute);
        } else {
            startTimePreference.setSummary(startHour + ":0" + startMinute);
        }

        int endHour = getEndHour(this);
        int endMinute = getEndMinute(this);

        if (endMinute > 9) {
            endTimePreference.setSummary(endHour + ":" + endMinute);
        } else {
            endTimePreference.setSummary(endHour + ":0" + endMinute);
        }
    }

    @Override
    public boolean onPreferenceTreeClick(PreferenceScreen preferenceScreen, Preference preference) {
        // Keys are compared ignoring case for these three entries but exactly for the two time
        // entries.
        if (preference.getKey().equalsIgnoreCase("feedback_pre")) {
            Intent send = new Intent(Intent.ACTION_SENDTO);
            Uri uri = Uri.fromParts("mailto", "feedback@mail.example", null);
            send.setData(uri);
            startActivity(Intent.createChooser(send, "Choose Email Client"));
        } else if (preference.getKey().equalsIgnoreCase("star_pre")) {
            // Starting the store link throws if no app handles it, so the exception is caught and
            // printed instead of ending the screen.
            try {
                Uri uri = Uri.parse("market://details?id=" + this.getPackageName());
                Intent myAppLinkToMarket = new Intent(Intent.ACTION_VIEW, uri);
                myAppLinkToMarket.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(myAppLinkToMarket);
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else if (preference.getKey().equalsIgnoreCase(notificationToolKey)) {
            // Reads the switch's stored value at click time, defaulting to true: on starts
            // AppService, and off sends the notification_tool_enable_action broadcast for a
            // receiver to handle.
            if (PreferenceManager.getDefaultSharedPreferences(this).getBoolean(notificationToolKey, true)) {
                startService(new Intent(this, AppService.class));
            } else {
                sendBroadcast(new Intent("notification_tool_enable_action"));
            }
        } else if (preference.getKey().equals(floatStartTimeKey)) {
            // The true argument requests 24-hour mode; the chosen hour and minute are written in
            // two separate edits, then both summaries are redrawn.
            TimePickerDialog timePicker = TimePickerDialog.newInstance(new TimePickerDialog.OnTimeSetListener() {
                @Override
                public void onTimeSet(TimePickerDialog dateTimePicker, int hourOfDay, int minute, int second) {
                    PreferenceManager.getDefaultSharedPreferences(SettingActivity.this).edit().putInt(floatStartHourKey, hourOfDay).apply();
                    PreferenceManager.getDefaultSharedPreferences(SettingActivity.this).edit().putInt(floatStartMinuteKey, minute).apply();
                    updateTimeSummaries();
                }
            }, true);

            // The picker opens on the saved start time, or 19:00 when none is saved.
            timePicker.setStartTime(getStartHour(this), getStartMinute(this));
            timePicker.setAccentColor(getResources().getColor(R.color.ad));
            timePicker.show(getFragmentManager(), "Datepickerdialog");
        } else if (preference.getKey().equals(floatEndTimeKey)) {
            TimePickerDialog timePicker = TimePickerDialog.newInstance(new TimePickerDialog.OnTimeSetListener() {
                @Override
                public void onTimeSet(TimePickerDialog dateTimePicker, int hourOfDay, int minute, int second) {
                    PreferenceManager.getDefaultSharedPreferences(SettingActivity.this).edit().putInt(floatEndHourKey, hourOfDay).apply();
                    PreferenceManager.getDefaultSharedPreferences(SettingActivity.this).edit().putInt(floatEndMinuteKey, minute).apply();
                    updateTimeSummaries();
                }
            }, true);

            // Same flow as the start picker, opening on the saved end time or 6:00.
            timePicker.setStartTime(getEndHour(this), getEndMinute(this));
            timePicker.setAccentColor(getResources().getColor(R.color.ad));
            timePicker.show(getFragmentManager(), "Datepickerdialog");
        }

        // Always passes on to the superclass, also for the entries handled above.
        return super.onPreferenceTreeClick(preferenceScreen, preference);
    }

    // Preferences XML resource shown by this screen
    @Override
    protected int a() {
        return R.xml.b;
    }

    /**
     * Returns "1.0" when the package lookup throws; a null versionName becomes the string "null"
     * through String.valueOf.
     */
    public String getVersionName(Context context) {
        String versionName = "1.0";
        try {
            PackageInfo packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            versionName = String.valueOf(packageInfo.versionName);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return versionName;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                break;
        }
        // The home case still reaches the superclass call after finish().
        return super.onOptionsItemSelected(item);
    }

    @Override
    public boolean onPreferenceChange(Preference preference, Object newValue) {
        // Only the floating tool switch is handled, and newValue must be a Boolean or the cast
        // throws. Returning true lets the preference store the new value for every key.
        if (preference.getKey().equals(floatToolKey)) {
            if ((boolean) newValue) {
                startTimePreference.setEnabled(true);
                endTimePreference.setEnabled(true);
            } else {
                startTimePreference.setEnabled(false);
                endTimePreference.setEnabled(false);
            }
        }

        return true;
    }
}
