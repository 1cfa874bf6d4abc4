/*
 * Draws a vertical ruler that starts at the bottom edge and runs upward. On the left are
 * tick-image tiles one centimeter tall, labelled 0, 1, 2, and so on; on the right a second image
 * is tiled at 2.54 times that height for inches. loadBitmaps decodes and scales the images once
 * after inflation, using the pixels-per-centimeter value read from preferences in the constructor.
 * onSizeChanged builds the clip that keeps drawing below the status bar, and onDraw needs both to
 * have run.
 */
package com.evnovik.flashlight.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.RectF;
import android.preference.PreferenceManager;
import android.util.AttributeSet;
import android.view.View;

import com.evnovik.flashlight.R;

public class RulerView extends View {

    private Paint paint = new Paint();

    private float pxPerCm = 150;

    private RectF clipRect;
    private Bitmap tickBitmap;
    private Bitmap cmBitmap;

    private int viewHeight;
    private int viewWidth;
    private int statusBarHeight;
    private int textOffset;

    public RulerView(Context context) {
        this(context, null);
    }

    public RulerView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public RulerView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        paint.setColor(Color.WHITE);
        paint.setAntiAlias(true);
        textOffset = dpToPx(getContext(),15);
        paint.setTextSize(textOffset);

        // Calibration comes from the default shared preferences and falls back to 150 pixels per
        // centimeter, the same key RulerMeasureView reads.
        pxPerCm = PreferenceManager.getDefaultSharedPreferences(getContext()).getFloat("ruler_px_per_cm", 150.0F);
    }
    public int dpToPx(Context context, float dp) {
        // Get the screen's density scale
        final float scale = context.getResources().getDisplayMetrics().density;
        // Convert the dps to pixels, based on density scale
        return (int) (dp * scale + 0.5f);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        canvas.save();
        canvas.clipRect(clipRect);

        // Counts the centimeter tiles needed to cover the view from the status bar down, plus one
        // for the partial tile at the top; e.g. (1920 - 72) / 150 + 1 = 13.
        int number = (viewHeight - statusBarHeight) / tickBitmap.getHeight() + 1;
        for (int i = 0; i < number; i++) {
            // Tiles stack upward from the bottom edge. Each label sits at its tile's lower edge,
            // so 0 marks the bottom of the view.
            canvas.drawBitmap(tickBitmap, 0, viewHeight - (tickBitmap.getHeight() * (i + 1)), this.paint);
            canvas.drawText(String.valueOf(i), tickBitmap.getWidth()+ 10, viewHeight - tickBitmap.getHeight() * i, this.paint);
        }

        // The inch count reuses the centimeter count divided by 2.54, e.g. 13 / 2.54 is about 5.1,
        // so 6 tiles are drawn.
        for (int i = 0; i < number / 2.54; i++) {
            canvas.drawBitmap(this.cmBitmap, (viewWidth - this.cmBitmap.getWidth()), viewHeight - this.cmBitmap.getHeight() * (i + 1), this.paint);
            canvas.drawText(String.valueOf(i), (viewWidth - cmBitmap.getWidth()) - textOffset - 10, viewHeight - this.cmBitmap.getHeight() * i, this.paint);
        }
        canvas.restore();
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        loadBitmaps();
    }

    /**
     * Uses pxPerCm as it stands at call time, so setPxPerCm has an effect only if this method runs
     * again afterwards.
     */
    public final void loadBitmaps() {
        this.tickBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.ey);
        this.cmBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.ez);


        // make the second bitmap 2.54 times as tall as the first
        float scaleBy = (float) (2.54 * this.tickBitmap.getHeight() / this.cmBitmap.getHeight());
        Matrix m2 = new Matrix();
        // The same factor on both axes keeps the inch image's aspect ratio.
        m2.postScale(scaleBy, scaleBy);
        this.cmBitmap = Bitmap.createBitmap(this.cmBitmap, 0, 0, this.cmBitmap.getWidth(), this.cmBitmap.getHeight(), m2, true);

        // The second pass scales both images so that a tick tile is exactly pxPerCm tall. E.g. a
        // 50-pixel source at 150 per centimeter is scaled by 3, and the inch image then becomes
        // 2.54 * 150 = 381 pixels tall.
        float factor = this.pxPerCm / this.tickBitmap.getHeight();
        Matrix m = new Matrix();
        m.postScale(factor, factor);
        this.tickBitmap = Bitmap.createBitmap(this.tickBitmap, 0, 0, this.tickBitmap.getWidth(), this.tickBitmap.getHeight(), m, true);
        this.cmBitmap = Bitmap.createBitmap(this.cmBitmap, 0, 0, this.cmBitmap.getWidth(), this.cmBitmap.getHeight(), m, true);

        this.invalidate();
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        viewHeight = h;
        viewWidth = w;
        statusBarHeight = getStatusBarHeight(getContext());
        // The clip excludes the status-bar strip at the top, so partial tiles and labels there are
        // cut off.
        clipRect = new RectF(0, statusBarHeight, viewWidth, viewHeight);
    }

    public int getStatusBarHeight(Context context) {
        int result = 0;
        int resourceId = context.getResources().getIdentifier("status_bar_height", "dimen", "android");
        if (resourceId > 0) {
            result = context.getResources().getDimensionPixelSize(resourceId);
        }
        return result;
    }

    public void setPxPerCm(float px){
        // Only stores the value; the tiles keep their size until loadBitmaps runs again.
        this.pxPerCm = px;
    }
}
