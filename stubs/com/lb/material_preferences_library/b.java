// Stand-in for the preference library com.lb.material_preferences_library (not available here),
// written from this app's calls in SettingActivity.
package com.lb.material_preferences_library;

import android.app.ActionBar;
import android.os.Bundle;
import android.preference.PreferenceActivity;

/**
 * Preference screen that shows the preferences XML returned by a().
 */
public abstract class b extends PreferenceActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(a());
    }

    /**
     * Preferences XML resource shown by this screen.
     */
    protected abstract int a();

    /**
     * This screen's action bar.
     */
    protected ActionBar b() {
        return getActionBar();
    }
}
