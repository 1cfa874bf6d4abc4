/*
 * Provides a draggable floating button that toggles the flashlight through the shared
 * FlashController. Attaching the view opens the camera without an error dialog, and detaching
 * releases it. Each gesture starts as a pending click: moving past the touch slop makes it a drag
 * that moves the window, and an up that is still a click flips the torch. setParams must supply
 * the window's layout params before any drag.
 */
package com.evnovik.flashlight;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import java.lang.reflect.Field;

public class FloatView extends LinearLayout {
    Context context;
    private FrameLayout onView;
    private FrameLayout offView;
    private WindowManager windowManager;
    private WindowManager.LayoutParams layoutParams;

    private float rawX;
    private float rawY;
    private float downX;
    private float downY;
    /**
     * Reset to true on every down; while it stays true, an up counts as a tap.
     */
    boolean clickPending = true;

    float lastX = 0;
    float lastY = 0;

    /**
     * Layout params width and height of the e9 child, written statically by every construction so
     * other code can read them; the latest instance wins.
     */
    public static int width, height;
    //用于缓存状态栏的高度
    private static int statusBarHeightCache = 0;

    public FloatView(Context context) {
        super(context);
        this.context = context;
        this.windowManager = (WindowManager) this.context.getSystemService(Context.WINDOW_SERVICE);
        LayoutInflater.from(this.context).inflate(R.layout.ap, this);
        View view = findViewById(R.id.e9);
        onView = (FrameLayout) findViewById(R.id.e_);
        offView = (FrameLayout) findViewById(R.id.ea);
        width = view.getLayoutParams().width;
        height = view.getLayoutParams().height;
    }

    @Override
    public final void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
    }

    @Override
    protected final void onWindowVisibilityChanged(int visibility) {
        super.onWindowVisibilityChanged(visibility);
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        FlashController.getInstance().openCamera(getContext(), false);
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        FlashController.getInstance().releaseCamera();
    }

    @Override
    public final boolean onInterceptTouchEvent(MotionEvent ev) {
        return super.onInterceptTouchEvent(ev);
    }

    @Override
    public final boolean onTouchEvent(MotionEvent event) {
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                clickPending = true;
                downX = event.getX();
                lastX = event.getX();
                downY = event.getY();
                lastY = event.getY();
                break;
            case MotionEvent.ACTION_UP:
                // Skipped after a drag, so releasing a dragged button leaves the torch alone.
                if (clickPending) {
                    if (FlashController.getInstance().isTorchOn()) {
                        onView.setVisibility(View.VISIBLE);
                        offView.setVisibility(View.GONE);
                        FlashController.getInstance().turnOff();
                    } else {
                        onView.setVisibility(View.GONE);
                        offView.setVisibility(View.VISIBLE);
                        FlashController.getInstance().turnOn(getContext());
                    }
                }
                break;
            case MotionEvent.ACTION_MOVE:
                if (!clickPending) {
                    rawX = event.getRawX();
                    rawY = event.getRawY();

                    // Subtracting the in-view down point keeps the touched spot under the finger:
                    // touching 30 px into the view with the finger at raw x 230 gives x = 200.
                    layoutParams.x = (int) (rawX - downX);
                    layoutParams.y = (int) (rawY - downY);
                    windowManager.updateViewLayout(this, layoutParams);

                    lastX = event.getX();
                    lastY = event.getY();
                } else {
                    // a move beyond the touch slop turns the click into a drag
                    float curX = (int) (event.getX() - lastX);
                    // Deltas and distance are truncated to whole pixels, so 3.7 and 4.2 become 3
                    // and 4, a distance of 5; lastX and lastY still hold the down point here, so
                    // this measures distance from the down.
                    float curY = (int) (event.getY() - lastY);
                    float dis = (int) Math.sqrt(curX * curX + curY * curY);
                    if(dis > ViewConfiguration.get(getContext()).getScaledTouchSlop()) {
                        clickPending = false;
                    }
                }

                break;
        }
        // Consuming every event keeps the move and up events of the gesture coming to this view.
        return true;
    }

    public final void setParams(WindowManager.LayoutParams params) {
        this.layoutParams = params;
    }

    private int getStatusBarHeight() {
        // A failed lookup leaves the cache at 0, so 0 is returned and the reflection is retried on
        // the next call.
        if (statusBarHeightCache == 0) {
            try {
                Class<?> c = Class.forName("com.android.internal.R$dimen");
                Field field = c.getField("status_bar_height");
                Object obj = c.newInstance();
                statusBarHeightCache = getResources().getDimensionPixelSize((Integer) field.get(obj));
            } catch (Exception e1) {
                e1.printStackTrace();
            }
        }
        return statusBarHeightCache;
    }
}
