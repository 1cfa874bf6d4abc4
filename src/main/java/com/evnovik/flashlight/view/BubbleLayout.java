/*
 * Keeps a list of bubbles, each drawn as a faint white disc under a brighter white ring.
 * dispatchTouchEvent stores the latest touch in screen coordinates, and the first onDraw after
 * tapped is set turns it into one bubble in local coordinates. While running is true, each drawn
 * bubble then rises 1 dp and loses 1 alpha per frame, and the view keeps invalidating itself until
 * the list is empty.
 */
package com.evnovik.flashlight.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Transparent layer of bubbles. A tap (set through tapped) adds a bubble at the last touch point,
 * and while running the bubbles rise, fade and are dropped once gone.
 */
public class BubbleLayout extends View {

    /**
     * Centre in this view's pixels, radius in pixels, and alpha from 0 to 255, which both paints
     * scale down.
     */
    public static class BubbleCircle {
        public float x;
        public float y;
        public float radius;
        public int alpha;
    }

    public List<BubbleCircle> bubbles = new ArrayList<BubbleCircle>();
    public int maxBubbles = 10;

    /**
     * Last touch in screen coordinates. offsetY is this view's top on screen, so touchY - offsetY
     * is the local y.
     */
    public float touchX;
    public float touchY;
    public int offsetY;

    /**
     * The next onDraw consumes tapped and clears it, so several taps between two draws add only
     * one bubble.
     */
    public boolean tapped = false;
    /**
     * When false, bubbles are drawn but stay put and keep their alpha, and no further frame is
     * requested.
     */
    public boolean running = false;

    /**
     * Raw position of the last ACTION_DOWN, or -1 once the finger has moved.
     */
    private int downRawX = -1;
    private int downRawY = -1;

    private Paint fillPaint;
    private Paint ringPaint;
    private int riseStep;
    private int minRadius;
    /**
     * Reused for every getLocationOnScreen call rather than allocated per touch event.
     */
    private int[] location = new int[2];

    public BubbleLayout(Context context) {
        super(context);
        init();
    }

    public BubbleLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    /**
     * Both constructors run this, so the dp sizes are converted to pixels once for the current
     * display density.
     */
    private void init() {
        fillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        fillPaint.setColor(Color.WHITE);
        fillPaint.setStyle(Paint.Style.FILL);

        ringPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        ringPaint.setColor(Color.WHITE);
        ringPaint.setStyle(Paint.Style.STROKE);
        ringPaint.setStrokeWidth(DensityUtils.dpToPx(2));

        riseStep = DensityUtils.dpToPx(1);
        minRadius = DensityUtils.dpToPx(20);
    }

    public int getDownRawX() {
        return downRawX;
    }

    public void setDownRawX(int downRawX) {
        this.downRawX = downRawX;
    }

    public int getDownRawY() {
        return downRawY;
    }

    public void setDownRawY(int downRawY) {
        this.downRawY = downRawY;
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        // Recorded before super, so the activity's OnTouchListener already sees this event's
        // position.
        touchX = event.getRawX();
        touchY = event.getRawY();
        getLocationOnScreen(location);
        offsetY = location[1];
        return super.dispatchTouchEvent(event);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (tapped) {
            BubbleCircle bubble = new BubbleCircle();
            bubble.x = touchX;
            bubble.y = touchY - offsetY;
            // Radius between 20 and 40 dp.
            bubble.radius = minRadius + (float) Math.random() * minRadius;
            // A bubble lasts at most 255 running frames and so rises at most 255 dp, unless it
            // passes the top first.
            bubble.alpha = 255;
            bubbles.add(bubble);
            tapped = false;
        }

        Iterator<BubbleCircle> iterator = bubbles.iterator();
        while (iterator.hasNext()) {
            BubbleCircle bubble = iterator.next();
            // Bubbles made transparent (also by a tap in GradientActivity) or gone past the top
            // are dropped.
            if (bubble.alpha <= 0 || bubble.y + bubble.radius < 0) {
                iterator.remove();
                continue;
            }
            // At alpha 255 the fill gets 255 / 4 = 63 and the ring 255 * 3 / 4 = 191, so the ring
            // stays three times as opaque as the fill while both fade.
            fillPaint.setAlpha(bubble.alpha / 4);
            ringPaint.setAlpha(bubble.alpha * 3 / 4);
            canvas.drawCircle(bubble.x, bubble.y, bubble.radius, fillPaint);
            canvas.drawCircle(bubble.x, bubble.y, bubble.radius, ringPaint);
            // Moving after drawing means a new bubble is first drawn at the touch point at full
            // alpha.
            if (running) {
                bubble.y -= riseStep;
                bubble.alpha -= 1;
            }
        }

        // Keeps redrawing only while there is something to move. invalidate rather than
        // postInvalidateOnAnimation, which needs API 16 (minSdkVersion is 14).
        if (running && !bubbles.isEmpty()) {
            invalidate();
        }
    }
}
