/*
 * Shows a seek bar vertically by swapping width and height in the measure and size callbacks and
 * rotating the canvas before the stock drawing. Touch handling here replaces the base class's and
 * maps the Y position to progress, with the top giving 0 and the bottom the maximum. In a
 * scrolling container, a drag starts only after a vertical move past the touch slop; otherwise a
 * press starts dragging at once and stops the parent from intercepting. After progress or touch
 * changes, onSizeChanged is called again with the current size so the base class lays itself out
 * for the new value.
 */
package com.evnovik.flashlight.view;

import android.content.Context;
import android.graphics.Canvas;
import android.support.v7.widget.AppCompatSeekBar;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ViewConfiguration;
import android.view.ViewParent;

public class VerticalSeekBar extends AppCompatSeekBar {
    /**
     * Subtracted from progress only for touches inside the padded track. Package-visible and never
     * set in this class, so it stays 0 unless other code assigns it.
     */
    float progressOffset;
    private boolean dragging;
    // Read in every constructor, so in a scrolling container only a vertical move past it starts
    // a drag.
    private int touchSlop = ViewConfiguration.get(getContext()).getScaledTouchSlop();
    /**
     * Y of the down event in a scrolling container; the slop test measures from it.
     */
    private float touchStartY;
    /**
     * Changed only by setInScrollingContainer; while it is false, a down event starts dragging at
     * once.
     */
    private boolean inScrollingContainer = false;

    public VerticalSeekBar(Context context) {
        super(context);
    }

    public VerticalSeekBar(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public VerticalSeekBar(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    private void requestParentNoIntercept() {
        ViewParent parent = this.getParent();
        if (parent != null) {
            parent.requestDisallowInterceptTouchEvent(true);
        }

    }

    private void setProgressFromTouch(MotionEvent event) {
        int height = this.getHeight();
        int paddingTop = this.getPaddingTop();
        int paddingBottom = this.getPaddingBottom();
        int effectiveHeight = height - paddingTop - paddingBottom;
        int y = (int) event.getY();

        float scale;
        float offset = 0.0F;
        // Touches below the track clamp to the maximum and touches above it to 0, both without the
        // offset.
        if (y > height - paddingBottom) {
            scale = 0.0F;
        } else if (y < paddingTop) {
            scale = 1.0F;
        } else {
            scale = (float) (effectiveHeight - y + paddingTop) / effectiveHeight;
            offset = this.progressOffset;
        }

        // E.g. height 500, no padding, max 100 and y 125 give scale 0.75 and progress round(25 -
        // offset).
        int progress = Math.round((1.0F - scale) * this.getMax() - offset);
        this.setProgress(progress);
    }

    public boolean isInScrollingContainer() {
        return this.inScrollingContainer;
    }

    @Override
    protected synchronized void onDraw(Canvas canvas) {
        // Rotating 90 degrees and then shifting by the width maps a point (x, y) of the horizontal
        // drawing to (width - y, x), so the bar's start is at the top.
        canvas.rotate(90.0F);
        canvas.translate(0.0F, -this.getWidth());
        super.onDraw(canvas);
    }

    @Override
    protected synchronized void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // The base measures as if horizontal, taking the height spec as its width; reporting the
        // result swapped makes the view tall and narrow.
        super.onMeasure(heightMeasureSpec, widthMeasureSpec);
        this.setMeasuredDimension(this.getMeasuredHeight(), this.getMeasuredWidth());
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        // Passes the sizes swapped, so the base class lays out its track along the view's height.
        super.onSizeChanged(h, w, oldh, oldw);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        boolean ret = false;
        if (this.isEnabled()) {
            // The action is not masked, so pointer actions reach default.
            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    if (!this.isInScrollingContainer()) {
                        this.setPressed(true);
                        this.invalidate();
                        this.dragging = true;
                        this.setProgressFromTouch(event);
                        // Stops the parent from intercepting, so later moves stay with this bar
                        // even inside a scrolling parent.
                        this.requestParentNoIntercept();
                        // Called again with the current size so the base class recomputes its
                        // layout for the new progress.
                        this.onSizeChanged(this.getWidth(), this.getHeight(), 0, 0);
                    } else {
                        this.touchStartY = event.getY();
                    }
                    break;
                case MotionEvent.ACTION_UP:
                    if (this.dragging) {
                        this.setProgressFromTouch(event);
                        this.dragging = false;
                        this.setPressed(false);
                    } else {
                        // A tap in a scrolling container that never passed the slop still sets
                        // progress on release.
                        this.dragging = true;
                        this.setProgressFromTouch(event);
                        this.dragging = false;
                    }

                    this.onSizeChanged(this.getWidth(), this.getHeight(), 0, 0);
                    this.invalidate();
                    break;
                case MotionEvent.ACTION_MOVE:
                    if (this.dragging) {
                        this.setProgressFromTouch(event);
                    } else {
                        float y = event.getY();
                        // E.g. with a slop of 24 and a down at y 300, dragging starts once the
                        // finger goes above 276 or below 324.
                        if (Math.abs(y - this.touchStartY) > this.touchSlop) {
                            this.setPressed(true);
                            this.invalidate();
                            this.dragging = true;
                            this.setProgressFromTouch(event);
                            this.requestParentNoIntercept();
                        }
                    }

                    this.onSizeChanged(this.getWidth(), this.getHeight(), 0, 0);
                    break;
                default:
                    break;
            }

            // Every event is consumed while the bar is enabled, including those the switch
            // ignores; a disabled bar returns false.
            ret = true;
        }

        return ret;
    }

    public void setInScrollingContainer(boolean inScrollingContainer) {
        this.inScrollingContainer = inScrollingContainer;
    }

    @Override
    public synchronized void setProgress(int progress) {
        super.setProgress(progress);
        // Repeats the size pass after each change, so progress set from code, and not only from
        // touch, also refreshes the layout.
        this.onSizeChanged(this.getWidth(), this.getHeight(), 0, 0);
    }
}
