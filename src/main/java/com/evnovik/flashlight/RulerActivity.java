/*
 * Shows an on-screen ruler that is calibrated first. measureMode selects between a calibration
 * screen, where a RulerMeasureView distance is turned into pixels per centimetre, and the ruler
 * screen. toggleState flips the visible views and the flag together. Saving a calibration stores
 * ruler_state as true and the scale under ruler_px_per_cm. Later launches then open on the ruler.
 */
package com.evnovik.flashlight;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import com.evnovik.flashlight.view.RulerMeasureView;
import com.evnovik.flashlight.view.RulerView;

public class RulerActivity extends Activity
{
    private RulerView rulerView;
    private RulerMeasureView measureView;

    /**
     * After each toggleState call, true means the calibration screen is showing. Before the first
     * call in onCreate it holds the stored ruler_state, so a stored false leads to calibration and
     * a stored true leads to the ruler.
     */
    private boolean measureMode;

    private ImageView toggleButton;
    private TextView measureButton;
    private View measureHint;
    private View rulerHint;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        if(android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.KITKAT)
        {
            WindowManager.LayoutParams attrs = this.getWindow().getAttributes();

            // Adds the translucent-status flag to the window attributes before the layout is set.
            // The flag is available from KitKat on.
            attrs.flags = attrs.flags | WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS;
        }

        setContentView(R.layout.a6);

        measureView = (RulerMeasureView) findViewById(R.id.dj);

        toggleButton = (ImageView) findViewById(R.id.dk);
        measureButton = (TextView) findViewById(R.id.dl);

        measureHint = findViewById(R.id.di);

        rulerView = (RulerView) findViewById(R.id.dg);
        rulerHint = findViewById(R.id.dh);

        toggleButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public final void onClick(View view)
            {
                toggleState();
            }
        });

        measureButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public final void onClick(View view)
            {
                // Marks calibration as done, so later launches start on the ruler and back from
                // calibration returns to the ruler.
                putStoredState("ruler_state", true);

                float px = measureView.getDistance();
                // Converts the measured span into pixels per centimetre by dividing by 5.4. For
                // example, a distance of 270 px gives 50.
                float pxPerCm =  px / 5.4F;

                SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(RulerActivity.this);

                SharedPreferences.Editor editor = prefs.edit();
                editor.putFloat("ruler_px_per_cm", pxPerCm);
                // commit writes synchronously, so the scale is stored before the views are
                // updated.
                editor.commit();

                measureView.setPxPerCm(pxPerCm);
                // Both views get the new scale, and the ruler reloads its bitmaps after receiving
                // it.
                rulerView.setPxPerCm(pxPerCm);
                rulerView.loadBitmaps();

                // measureMode is true here because the measure button is visible only on the
                // calibration screen, so this call switches to the ruler.
                toggleState();
            }
        });

        measureMode = getStoredState(this, "ruler_state", false);

        // Applies the stored mode. This first call inverts the flag, as described at measureMode.
        toggleState();
    }

    public boolean getStoredState(Context context, String name, boolean defaultValue)
    {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);

        return prefs.getBoolean(name, defaultValue);
    }

    public void putStoredState(String name, boolean value)
    {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        SharedPreferences.Editor editor = prefs.edit();

        editor.putBoolean(name, value);
        editor.commit();
    }

    @Override
    public void onBackPressed() {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);

        // Back from calibration returns to the ruler only once a calibration has been saved. On
        // first use, or from the ruler screen, it leaves the activity.
        if(measureMode && prefs.contains("ruler_state"))
        {
            toggleState();
        }
        else
        {
            super.onBackPressed();
        }
    }

    @Override
    protected void onStop()
    {
        super.onStop();

        Log.e("RulerActivity", "onStop: state = " + measureMode);
    }

    /**
     * Swaps between the two screens and inverts measureMode. Going from calibration, it shows the
     * ruler and the toggle button and hides the measure button and both hints. Going from the
     * ruler, it hides the ruler view and shows the measure button and hints. measureView stays
     * visible in both cases.
     */
    private void toggleState()
    {
        if(measureMode)
        {
            measureView.setMeasureState(true);
            // invalidate makes the view redraw with its new measure state.
            measureView.invalidate();

            measureView.setVisibility(View.VISIBLE);
            rulerView.setVisibility(View.VISIBLE);

            measureButton.setVisibility(View.INVISIBLE);
            toggleButton.setVisibility(View.VISIBLE);
            measureHint.setVisibility(View.INVISIBLE);
            rulerHint.setVisibility(View.INVISIBLE);

            measureMode = false;
        }
        else
        {
            measureView.setMeasureState(false);
            measureView.invalidate();

            measureView.setVisibility(View.VISIBLE);
            rulerView.setVisibility(View.INVISIBLE);

            measureButton.setVisibility(View.VISIBLE);
            toggleButton.setVisibility(View.INVISIBLE);
            measureHint.setVisibility(View.VISIBLE);
            rulerHint.setVisibility(View.VISIBLE);

            measureMode = true;
        }

        Log.e("RulerActivity", "toggle: state = " + measureMode);
    }
}
