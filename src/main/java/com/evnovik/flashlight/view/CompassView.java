/*
 * Draws a compass: a fixed dial bitmap, with a needle bitmap rotated around the view's centre by
 * the public azimuth field in degrees. Other code sets azimuth and must trigger a redraw for the
 * change to show. Building the view also saves last_compass_support as true.
 */
package com.evnovik.flashlight.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.preference.PreferenceManager;
import android.util.AttributeSet;
import android.view.View;

import com.evnovik.flashlight.R;

import java.util.Locale;

public class CompassView extends View {

    Matrix rotationMatrix = new Matrix();
    private Bitmap dialBitmap, needleBitmap;
    private boolean showNeedle = true;
    private Paint paint;

    public float azimuth;

    public CompassView(Context context) {
        super(context);
        init();
    }

    public CompassView(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);
        init();
    }

    public CompassView(Context context, AttributeSet attributeSet, int defStyleAttr) {
        super(context, attributeSet, defStyleAttr);
        init();
    }

    private void init() {
        paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        dialBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.dc);
        // Locales whose language code ends in "zh" get a different needle image.
        if(Locale.getDefault().getLanguage().endsWith("zh")) {
            needleBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.da);
        } else {
            needleBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.dd);
        }

        PreferenceManager.getDefaultSharedPreferences(getContext()).edit().putBoolean("last_compass_support", true).apply();
    }

    @Override
    public void onDraw(Canvas canvas) {
        // Nothing is drawn if the needle failed to decode; the dial is drawn unscaled at the
        // top-left.
        if (needleBitmap != null) {
            canvas.drawBitmap(dialBitmap, 0, 0, paint);
            if (showNeedle) {
                // The pivot is the view's centre, e.g. (100, 100) in a 200 by 200 view, while the
                // needle is drawn from the top-left, so it spins about its own centre only when it
                // matches the view's size.
                rotationMatrix.setRotate(azimuth, getWidth() / 2.0f, getHeight() / 2.0f);
                canvas.drawBitmap(needleBitmap, rotationMatrix, paint);
            }
        }
    }
}
