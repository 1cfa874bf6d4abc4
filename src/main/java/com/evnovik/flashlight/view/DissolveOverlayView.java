/*
 * Adds a full-screen overlay that draws pixel-dissolve effects over other views. attachTo places
 * the overlay over an activity's content. dissolveView takes a target view's visible rectangle in
 * the overlay's own coordinates, enlarges it by padding, and starts a PixelDissolveAnimator seeded
 * from the overlay bitmap scaled to the view's size. Each onDraw pass draws a frame of every
 * running animator. Each animator's end listener hides its target view and drops the animator from
 * the list.
 */
package com.evnovik.flashlight.view;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.view.View;
import android.view.ViewGroup;

import com.evnovik.flashlight.R;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

public class DissolveOverlayView extends View {
    /**
     * Running animators, added in addDissolve and removed when each one ends; onDraw iterates over
     * them.
     */
    private List<PixelDissolveAnimator> dissolves = new ArrayList<>();
    private Bitmap overlayBitmap = null;
    private int[] padding = new int[2];

    public DissolveOverlayView(Context ctx) {
        super(ctx);
        this.loadOverlayBitmap();
    }

    private void loadOverlayBitmap() {
        this.overlayBitmap = BitmapFactory.decodeResource(this.getResources(), R.drawable.ej);
        // Both padding entries get the same 32dp value in pixels, used as the horizontal and
        // vertical growth of the dissolve rectangle.
        Arrays.fill(this.padding, DensityUtils.dpToPx(32));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        Iterator<PixelDissolveAnimator> iterator = this.dissolves.iterator();

        while(iterator.hasNext()) {
            PixelDissolveAnimator dissolve = iterator.next();
            dissolve.drawFrame(canvas);
        }

    }

    public void addDissolve(final View view, Bitmap bitmap, Rect bounds, long startDelay, long duration) {
        PixelDissolveAnimator dissolve = new PixelDissolveAnimator(this, bitmap, bounds);
        dissolve.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                view.setVisibility(View.GONE);
                // remove(Object) finds the entry because the animation passed to the listener is
                // the PixelDissolveAnimator that was added.
                DissolveOverlayView.this.dissolves.remove(animation);
            }
        });
        dissolve.setStartDelay(startDelay);
        dissolve.setDuration(duration);
        // Added before start, so the invalidate that start issues leads to an onDraw that already
        // includes this animator.
        this.dissolves.add(dissolve);
        dissolve.start();
    }

    public void dissolveView(final View view) {
        Rect bounds = new Rect();
        view.getGlobalVisibleRect(bounds);
        int[] locationOnScreen = new int[2];
        this.getLocationOnScreen(locationOnScreen);
        // Offsetting by the overlay's own screen position expresses the rectangle relative to this
        // overlay, e.g. a top of 300 with the overlay at screen top 75 becomes 225.
        bounds.offset(-locationOnScreen[0], -locationOnScreen[1]);
        // A negative inset grows the rectangle by the padding on every side, so particle origins
        // and rise heights are based on an area larger than the view.
        bounds.inset(-this.padding[0], -this.padding[1]);
        // The bitmap is scaled to the view's current width and height; the dissolve starts at once
        // and uses the animator's shared default duration.
        this.addDissolve(view, Bitmap.createScaledBitmap(this.overlayBitmap, view.getWidth(), view.getHeight(), true), bounds, 0L, PixelDissolveAnimator.duration);
    }

    public static DissolveOverlayView attachTo(Activity activity) {
        ViewGroup content = (ViewGroup) activity.findViewById(android.R.id.content);
        DissolveOverlayView overlay = new DissolveOverlayView(activity);
        // Added as the last child with match-parent size, so it is drawn after, and therefore
        // over, the existing content.
        content.addView(overlay, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        return overlay;
    }
}
