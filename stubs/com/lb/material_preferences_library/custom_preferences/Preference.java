// Stand-in for the preference library com.lb.material_preferences_library (not available here),
// written from this app's calls in SettingActivity.
package com.lb.material_preferences_library.custom_preferences;

import android.content.Context;
import android.util.AttributeSet;

/**
 * Plain preference, usable from preferences XML.
 */
public class Preference extends android.preference.Preference {

    public Preference(Context context) {
        super(context);
    }

    public Preference(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public Preference(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }
}
