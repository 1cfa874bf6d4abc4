/*
 * Measures the vertical distance between two draggable horizontal marks and shows it in
 * centimeters and inches. layoutMarks puts the marks one view-width apart around the vertical
 * center. Up to two fingers can each hold one mark, tracked in activeTouch and secondTouch, and
 * drag it vertically; each move recomputes the ends of the dashed line. onDraw draws the dashed
 * line, arrow ticks and both marks, and in measuring mode it also draws the gap divided by the
 * pixels-per-centimeter value as rotated text. Turning measuring off puts the marks back where
 * layoutMarks puts them.
 */
package com.evnovik.flashlight.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PointF;
import android.preference.PreferenceManager;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.evnovik.flashlight.R;

import java.text.DecimalFormat;

public class RulerMeasureView extends View {

    private PointF pointTop = new PointF();
    private PointF pointBottom = new PointF();

    private float strokeWidth;
    private float circleStroke;
    private float radius;
    private float markX;
    /**
     * Gap between each mark and the near end of the dashed line: the line starts this far below
     * the top mark and ends this far above the bottom one.
     */
    private int markOffset;
    private float tickLength;
    private float tickHeight;
    private float lineEndX;
    private int width;
    private int height;

    private Paint dashedPaint = new Paint();
    private Paint tickPaint = new Paint();
    private Path path = new Path();
    private Paint circlePaint = new Paint();
    private Paint fillPaint = new Paint();
    private Paint textPaint = new Paint();
    /**
     * When true, the readings and the right-hand lines are drawn, and marks may come as close as
     * minDistance instead of 500 pixels.
     */
    private boolean measuring;

    /**
     * activeTouch is the first finger holding a mark; secondTouch is a later finger holding the
     * other one. A pointerId of INVALID_POINTER_ID means the slot is free.
     */
    private TouchPointer activeTouch = new TouchPointer();
    private TouchPointer secondTouch = new TouchPointer();

    private Context context;

    private int statusBarHeight;

    public RulerMeasureView(Context context) {
        this(context, null);
    }

    public RulerMeasureView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    /**
     * Rounds to the nearest pixel, e.g. 25dp at density 2.75 is 68.75 and gives 69.
     */
    public int dpToPx(Context context, float dp) {
        // Get the screen's density scale
        final float scale = context.getResources().getDisplayMetrics().density;
        // Convert the dps to pixels, based on density scale
        return (int) (dp * scale + 0.5f);
    }

    public RulerMeasureView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        this.context = context;
        strokeWidth = dpToPx(this.context,2);
        circleStroke = dpToPx(this.context,6);
        radius = dpToPx(this.context,25);

        textPaint.setColor(getResources().getColor(R.color.ad));
        textPaint.setAntiAlias(true);
        textPaint.setStrokeWidth(strokeWidth);

        circlePaint.setColor(getResources().getColor(R.color.ad));
        circlePaint.setAntiAlias(true);
        circlePaint.setStrokeWidth(circleStroke);
        circlePaint.setStyle(Paint.Style.STROKE);

        fillPaint.setColor(0x7FCDC0B0);
        fillPaint.setAntiAlias(true);

        float lineLength = dpToPx(this.context,8);
        float spaceLength = dpToPx(this.context,5);

        dashedPaint.setColor(getResources().getColor(R.color.ad));
        dashedPaint.setStrokeWidth(strokeWidth);
        dashedPaint.setStyle(Paint.Style.STROKE);
        dashedPaint.setPathEffect(new DashPathEffect(new float[]{lineLength, spaceLength}, 0));

        markOffset = dpToPx(this.context,25);

        tickPaint.setColor(getResources().getColor(R.color.ad));
        tickPaint.setStrokeWidth(strokeWidth);
        tickPaint.setAntiAlias(true);
        tickPaint.setStrokeCap(Paint.Cap.ROUND);
        tickLength = dpToPx(this.context,6);
        tickHeight = dpToPx(this.context,9);

        // Calibration is read from the default shared preferences, with 150 when it is unset. It
        // overrides the field initializer, which runs before this constructor body.
        pxPerCm = PreferenceManager.getDefaultSharedPreferences(getContext()).getFloat("ruler_px_per_cm", 150.0F);

    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);

        width = w;
        height = h;

        // The status bar height is the top limit for Y values that move events accept.
        statusBarHeight = getStatusBarHeight(getContext());

        layoutMarks();
    }

    public int getStatusBarHeight(Context context) {
        int result = 0;
        // Looks up the platform status_bar_height dimension by name, so the result stays 0 when
        // that resource is absent.
        int resourceId = context.getResources().getIdentifier("status_bar_height", "dimen", "android");
        if (resourceId > 0) {
            result = context.getResources().getDimensionPixelSize(resourceId);
        }
        return result;
    }

    private DecimalFormat decimalFormat;

    private void layoutMarks() {
        // lineEndX is 24dp left of center, and the circles are centered one radius further right.
        // E.g. width 1080 at density 3 gives 540 - 72 = 468, with circle centers at 468 + 75 =
        // 543.
        lineEndX = (width / 2 - dpToPx(context,48) / 2);
        markX = lineEndX + radius;

        pointTop.x = lineEndX + markOffset;
        pointBottom.x = lineEndX + markOffset;

        // The marks are one view-width apart around the middle, e.g. 1080x1920 puts them at 420
        // and 1500.
        topMark.y = (height / 2 - width / 2);
        bottomMark.y = (height / 2 + width / 2);

        updateLinePoints();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        float topX = pointTop.x;
        float topY = pointTop.y;
        float bottomX = pointBottom.x;
        float bottomY = pointBottom.y;

        // draw dashed line between the two points
        if (topY < bottomY) {
            path.reset();
            path.moveTo(topX, topY);
            path.lineTo(bottomX, bottomY);
            canvas.drawPath(path, dashedPaint);
        }

        // draw ticks on the ends if there's room
        if (bottomY - topY > tickLength * 2) {
            canvas.drawLine(topX, topY, topX + tickLength, topY + tickHeight, tickPaint);
            canvas.drawLine(topX, topY, topX - tickLength, topY + tickHeight, tickPaint);
            canvas.drawLine(bottomX, bottomY, bottomX + tickLength, bottomY - tickHeight, tickPaint);
            canvas.drawLine(bottomX, bottomY, bottomX - tickLength, bottomY - tickHeight, tickPaint);
        }

        // draw marks across the screen
        drawMark(canvas, topMark);
        drawMark(canvas, bottomMark);

        // draw the results of the measurement
        if (measuring) {
            // textPaint also draws the mark lines, so it is switched to white only for the
            // readings and set back below.
            textPaint.setColor(Color.WHITE);
            if (decimalFormat == null) {
                decimalFormat = new DecimalFormat("0.00");
            }
            // The size is 40 raw pixels, not scaled by density.
            textPaint.setTextSize(40);
            canvas.save();

            // Rotating -90 degrees about the center makes the centimeter text run vertically;
            // drawText's coordinates apply in the rotated frame.
            canvas.rotate(-90, width/2, height/2);
            canvas.drawText(decimalFormat.format(getMeasuredCm()) + " " + context.getString(R.string.bv), width - this.topMark.y, height / 2 - radius * 2, textPaint);

            // Adding 180 gives a net +90 rotation, so the inch reading runs the other way; inches
            // are the centimeters divided by 2.54.
            canvas.rotate(180, width/2, height/2);
            canvas.drawText(decimalFormat.format(getMeasuredCm()/2.54) + " " + context.getString(R.string.bw), bottomMark.y - width/3 * 2, height / 2 - radius * 2, textPaint);
            canvas.restore();



            // Restores the mark color before the next frame draws the horizontal mark lines with
            // this paint.
            textPaint.setColor(getResources().getColor(R.color.ad));
        }

    }

    private void drawMark(Canvas canvas, MeasureMark mark) {
        float cX = markX;
        float cY = mark.y;

        // horizontal line from left side to marker
        canvas.drawLine(0, cY, lineEndX, cY, textPaint);

        // semi-transparent circle
        if (mark.selected) {
            canvas.drawCircle(cX, cY, radius, fillPaint);
        }

        // outer circle
        canvas.drawCircle(cX, cY, radius, circlePaint);

        // horizontal line from marker to right side
        if (measuring) {
            canvas.drawLine(width / 2 + radius, cY, width, cY, textPaint);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Smallest gap, in pixels, that a drag may shrink the marks to in measuring mode; 500
        // applies otherwise.
        int minDistance = 50;
        int action = event.getAction();
        int actionCode = action & MotionEvent.ACTION_MASK;
        // Index of the pointer that caused the action; it is 0 for ACTION_DOWN, ACTION_UP and
        // ACTION_MOVE.
        int index = (event.getAction() & MotionEvent.ACTION_POINTER_ID_MASK) >> MotionEvent.ACTION_POINTER_ID_SHIFT;

        switch (actionCode) {
            // primary touch
            case MotionEvent.ACTION_DOWN:
                try{
                    beginTouch(event, index);
                }catch(Exception e){
                    e.printStackTrace();
                }
                return true;
            // lift primary touch
            case MotionEvent.ACTION_UP:
            // lift secondary touch
            case MotionEvent.ACTION_POINTER_UP:
                endTouch(event, index);
                return true;
            // the gesture was taken away, e.g. by a parent: no finger holds a mark any more
            case MotionEvent.ACTION_CANCEL:
                releasePointer(activeTouch);
                releasePointer(secondTouch);
                postInvalidate();
                return true;
            case MotionEvent.ACTION_MOVE:
                // every pointer is looked at, each moving the mark its finger holds
                int pointerCount = event.getPointerCount();
                // Walks the pointers from the last index down to 0.
                while (0 < pointerCount--) {
                    int pointerId = event.getPointerId(pointerCount);
                    float currentY = event.getY(pointerCount);

                    // Y values above the status bar or below the view height are ignored, which
                    // keeps the marks inside that band.
                    if (currentY >= statusBarHeight && currentY <= height) {
                        if (pointerId == activeTouch.pointerId) {
                            if (activeTouch.mark == null) {
                                continue;
                            }

                            float diffY = currentY - activeTouch.mark.y;
                            // While the gap is above the limit, any move is allowed. At or below
                            // it, a held bottom mark may only move down and a held top mark only
                            // up. E.g. in measuring mode with marks at 400 and 440 and only the
                            // bottom one held, a drag to 430 is refused and 460 is accepted.
                            if (bottomMark.y - topMark.y > (measuring ? minDistance : 500) || ((!bottomMark.selected || diffY >= 0) && (!topMark.selected || diffY <= 0))) {
                                moveMark(activeTouch, currentY);
                            }
                        } else if (pointerId == secondTouch.pointerId && secondTouch.mark != null) {
                            float diffY = currentY - secondTouch.mark.y;
                            if (bottomMark.y - topMark.y > (measuring ? minDistance : 500) || ((!bottomMark.selected || diffY >= 0) && (!topMark.selected || diffY <= 0))) {
                                moveMark(secondTouch, currentY);
                            }
                        }
                    }
                    postInvalidate();
                }
                postInvalidate();
                // MOVE falls through to beginTouch with index 0, so the first pointer can pick up
                // a mark it slides onto.
                break;
            // secondary touch
            case MotionEvent.ACTION_POINTER_DOWN:
                break;
            default:
                // Other actions are consumed without any change.
                return true;
        }

        // secondary touch and move may pick up a mark
        try{
            beginTouch(event, index);
        }catch(Exception e){
            e.printStackTrace();
        }
        return true;
    }

    /**
     * Binds the pointer at pointIndex to a mark within reach: to activeTouch if that slot holds no
     * mark, otherwise to secondTouch. A mark that is already selected is not taken again, and the
     * top mark wins when both are in reach.
     */
    private void beginTouch(MotionEvent event, int pointIndex) {
        float x = event.getX(pointIndex);
        float y = event.getY(pointIndex);
        TouchPointer touch = null;

        // if we've already got a mark selected, make this one secondary
        if (activeTouch.mark != null) {
            touch = secondTouch;
            // the finger that holds the active mark picks up no second one
            if (event.getPointerId(pointIndex) == activeTouch.pointerId) {
                return;
            }

            if (isNearMark(topMark, x, y)) {
                if (!topMark.selected) {
                    bindTouch(event, touch, y, pointIndex, topMark);
                }
            } else if (isNearMark(bottomMark, x, y)) {
                if (!bottomMark.selected) {
                    bindTouch(event, touch, y, pointIndex, bottomMark);
                }
            }

        } else {
            touch = activeTouch;
            if (isNearMark(topMark, x, y)) {
                if (!topMark.selected) {
                    bindTouch(event, touch, y, pointIndex, topMark);
                }
            } else if (isNearMark(bottomMark, x, y)) {
                if (!bottomMark.selected) {
                    bindTouch(event, touch, y, pointIndex, bottomMark);
                }
            }
        }
    }

    private void bindTouch(MotionEvent event, TouchPointer touch, float y, int pointIndex, MeasureMark mark) {
        touch.y = y;
        touch.pointerId = event.getPointerId(pointIndex);
        touch.mark = mark;
        // selected both draws the fill in drawMark and keeps other pointers from picking the mark
        // up.
        mark.selected = true;
    }

    /**
     * When the primary finger lifts, the second finger's binding moves into activeTouch so its
     * drag goes on. Lifting the second finger only frees it, and any other pointer changes
     * nothing.
     */
    private void endTouch(MotionEvent event, int pointIndex) {
        int lifted = event.getPointerId(pointIndex);

        if (lifted == activeTouch.pointerId) {
            releasePointer(activeTouch);

            // make secondary pointer primary pointer
            boolean wasSelected = false;
            if (secondTouch.mark != null) {
                // releasePointer(secondTouch) below clears the mark's selected flag, so it is
                // saved first and restored on the promoted binding.
                wasSelected = secondTouch.mark.selected;
            }
            activeTouch.mark = secondTouch.mark;
            activeTouch.y = secondTouch.y;
            activeTouch.pointerId = secondTouch.pointerId;
            releasePointer(secondTouch);

            if (activeTouch.mark != null) {
                activeTouch.mark.selected = wasSelected;
            }
        } else if (lifted == secondTouch.pointerId) {
            releasePointer(secondTouch);
        }
    }

    private void releasePointer(TouchPointer pointer) {
        // A slot that holds no mark only has its id reset.
        pointer.pointerId = MotionEvent.INVALID_POINTER_ID;
        if (pointer.mark != null) {
            pointer.mark.selected = false;
            pointer.mark = null;
        }
    }

    private boolean isNearMark(MeasureMark mark, float x, float y) {
        float diffX = x - markX;
        float diffY = y - mark.y;
        // The hit area is a circle of radius plus stroke around the mark center, compared as
        // squares to avoid a square root, e.g. (75 + 18) squared at density 3.
        float dist = radius + circleStroke;
        dist *= dist;

        return (diffX * diffX) + (diffY * diffY) <= dist;
    }

    /**
     * Given a {@code TouchPointer}, move it.
     *
     * @param pt   the TouchPointer (must be one of the two primary pointers)
     * @param newY the new Y position
     */
    private void moveMark(TouchPointer pt, float newY) {
        pt.mark.y = newY;
        pt.y = newY;
        updateLinePoints();
    }

    /**
     * Updates the dashed-line end points from the marks.
     */
    private void updateLinePoints() {
        // E.g. marks at 420 and 1500 with a 75-pixel offset put the line ends at 495 and 1425.
        pointTop.y = (topMark.y + markOffset);
        pointBottom.y = (bottomMark.y - markOffset);
    }

    private double getMeasuredCm() {
        // Centimeters are the pixel gap over the calibration, e.g. 1080 pixels at 150 per
        // centimeter gives 7.20.
        return (bottomMark.y - topMark.y) / pxPerCm;
    }

    /**
     * Returns the distance the bottom of the marker is from the top (in pixels).
     */
    public float getDistance() {
        return bottomMark.y - topMark.y;
    }

    private float pxPerCm = 150;

    public void setPxPerCm(float pxPerCm) {
        // Only changes the divisor used by later draws; nothing here redraws or saves it.
        this.pxPerCm = pxPerCm;
    }

    public void setMeasureState(boolean measuring) {
        this.measuring = measuring;
        if (!this.measuring) {
            // Leaving measuring mode moves the marks back to their defaults; no redraw is
            // requested here.
            layoutMarks();
        }
    }

    /**
     * Keeps track of a pointer and what mark (if any) it's dragging.
     */
    private class TouchPointer {
        public MeasureMark mark;
        public float y;
        public int pointerId = MotionEvent.INVALID_POINTER_ID;
    }

    /**
     * Represents a draggable mark on the top or on the bottom of the screen.
     */
    private class MeasureMark {
        public boolean selected;
        public float y;
    }

    /**
     * Declared last, but like every field initializer they run before any constructor body, so
     * onSizeChanged and onDraw find them set.
     */
    private MeasureMark topMark = new MeasureMark();
    private MeasureMark bottomMark = new MeasureMark();

}
