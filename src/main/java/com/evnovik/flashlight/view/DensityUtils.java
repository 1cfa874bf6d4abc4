/*
 * Converts dp to whole pixels using the system-wide display density.
 */
package com.evnovik.flashlight.view;

import android.content.res.Resources;

/**
 * Unit conversion that needs no Context, so it can run in static initializers.
 */
public class DensityUtils {

    public static int dpToPx(int dp) {
        // For density 2.625, 20 dp gives 52.5 + 0.5, truncated to 53 px.
        float density = Resources.getSystem().getDisplayMetrics().density;
        // Adding 0.5 rounds to the nearest pixel, as the other dpToPx methods do.
        return (int) (dp * density + 0.5f);
    }
}
