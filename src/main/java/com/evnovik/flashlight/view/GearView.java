/*
 * Draws a bitmap as an endless horizontal strip split into 22 equal steps, which the user drags
 * sideways to pick a level. While a drag is in progress, offset holds the distance from the
 * touch-down point. Each move redraws the strip, reports a level to the listener, and may play a
 * click sound. On release, animateOffset slides offset to the nearest step boundary. It then folds
 * offset into currentStep and resets offset to zero. Everywhere, the strip position shown at the
 * view's centre is currentStep * unitWidth - offset, wrapped into the bitmap width.
 */
package com.evnovik.flashlight.view;

import android.animation.Animator;
import android.animation.Animator.AnimatorListener;
import android.animation.ValueAnimator;
import android.animation.ValueAnimator.AnimatorUpdateListener;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.media.AudioManager;
import android.media.SoundPool;
import android.preference.PreferenceManager;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.evnovik.flashlight.R;

public class GearView extends View {
	private float touchDownX;
	private float touchDownY;
	protected Context context;
	private Bitmap bitmap;
	private int bitmapWidth;
	/**
	 * Levels are steps halved and rounded, so the 22 steps map to levels 0 through 11.
	 */
	private final int stepCount = 22;
	private float unitWidth;
	/**
	 * This is the committed step whose position sits at the view's centre when offset is zero.
	 * Offset is positive when the finger moves right, and it is subtracted from currentStep *
	 * unitWidth wherever a position is computed.
	 */
	private int currentStep = 2;
	private float offset = 0;
	private OnLevelChangeListener levelListener;
	/**
	 * Keeps click sounds at least 20 ms apart in onTouchEvent.
	 */
	private long lastClickTime = 0;
	private boolean touching = false;

	private SoundPool soundPool;
	private int soundId;

	public GearView(Context context) {
		super(context);
		init(context);
	}

	public GearView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	public GearView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init(context);
	}

	/**
	 * Loads the strip bitmap and a single-stream SoundPool holding the click sound. unitWidth is
	 * the pixel width of one step.
	 */
	private void init(Context context) {
		this.context = context;
		BitmapDrawable bd = (BitmapDrawable) this.context.getResources().getDrawable(R.drawable.dy);
		bitmap = bd.getBitmap();
		bitmapWidth = bitmap.getWidth();
		unitWidth = bitmapWidth / (float) stepCount;
		try {
			soundPool = new SoundPool(1, AudioManager.STREAM_MUSIC, 5);
		} catch (Exception e) {
			e.printStackTrace();
		}
		soundId = soundPool.load(context, R.raw.d, 1);
	}

	@Override
	protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
		super.onLayout(changed, left, top, right, bottom);

		if (this.getHeight() > 0) {
			// The width is kept and only the height is stretched to the view's height, so
			// unitWidth keeps its value across layouts.
			bitmap = Bitmap.createScaledBitmap(bitmap, bitmap.getWidth(), this.getHeight(), true);
		}
		bitmapWidth = bitmap.getWidth();
		unitWidth = bitmapWidth / (float) stepCount;
	}

	@Override
	protected void onDetachedFromWindow() {
		super.onDetachedFromWindow();
		soundPool.release();
	}

	public void playClickSound() {

		// Reads the default shared preference "Sound" and treats a missing key as enabled.
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(getContext());
		boolean needSound = sp.getBoolean("Sound", true);
		if (!needSound) {
			return;
		}

		soundPool.play(soundId,
				1, // Left stream volume
				1, // right stream volume
				1, // Stream priority
				0, // Loop count
				1); // Playback rate (1.0 = normal playback)
	}

	@Override
	public void invalidate() {
		super.invalidate();
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// Masking strips the pointer index, so secondary-pointer actions match no case and are
		// only consumed.
		switch (event.getAction() & MotionEvent.ACTION_MASK) {
		case MotionEvent.ACTION_DOWN:
			touchDownX = event.getX();
			touchDownY = event.getY();
			break;
		case MotionEvent.ACTION_MOVE:
			touching = true;
			// Offset is measured from the touch-down point rather than the previous move, so it
			// holds the whole drag. It may exceed the strip width, which setLevelAction and onDraw
			// wrap.
			offset = event.getX() - touchDownX;
			float remainder = Math.abs(offset % unitWidth);
			// A click fires when the drag is within a tenth of a step of a boundary. For example,
			// unitWidth 10 accepts a remainder of 1 or less, or 9 or more, but only if more than
			// 20 ms have passed since the last click.
			if ((remainder <= unitWidth / 10 || remainder >= 9 * unitWidth / 10)
					&& System.currentTimeMillis() - lastClickTime > 20) {
				lastClickTime = System.currentTimeMillis();
				SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(getContext());
				boolean needSound = sp.getBoolean("Sound", true);
				if (needSound) {
					playClickSound();
				}
			}

			invalidate();
			// The level follows the drag live, while currentStep itself changes only when the snap
			// animation ends.
			setLevelAction(offset);
			break;
		case MotionEvent.ACTION_CANCEL:
		case MotionEvent.ACTION_UP:
			touching = false;
			animateOffset(offset);
			break;
		}
		return true;
	}

	private void setLevelAction(float offset) {
		// Strip position under the view's centre, wrapped into the strip however long the drag.
		float start = (currentStep * unitWidth - offset);
		while (start >= bitmapWidth) {
			start -= bitmapWidth;
		}
		while (start < 0) {
			start += bitmapWidth;
		}
		// Example: with unitWidth 10, currentStep 2 and offset 35, start is 20 - 35 = -15. That
		// wraps to 205 on the 220 px strip, giving current 20.5 and level round(10.25) = 10.
		float current = start / unitWidth;
		if (levelListener != null) {
			levelListener.onLevelChanged(Math.round(current / 2));
		}
	}

	/**
	 * Slides offset over 300 ms to the nearest multiple of unitWidth; Java's % keeps the sign of
	 * offset, hence the abs and the split on sign. With unitWidth 10, 23 goes to 20, 27 to 30, -23
	 * to -20 and -27 to -30.
	 */
	public void animateOffset(float offset) {
		float remainder = Math.abs(offset % unitWidth);
		ValueAnimator va;
		if (offset > 0) {
			if (remainder > unitWidth / 2) {
				va = ValueAnimator.ofFloat(offset, offset - remainder + unitWidth);
			} else {
				va = ValueAnimator.ofFloat(offset, offset - remainder);
			}
		} else {
			if (remainder > unitWidth / 2) {
				va = ValueAnimator.ofFloat(offset, offset - (unitWidth - remainder));
			} else {
				va = ValueAnimator.ofFloat(offset, offset + remainder);
			}
		}
		va.setDuration(300);
		va.addUpdateListener(new AnimatorUpdateListener() {

			@Override
			public void onAnimationUpdate(ValueAnimator animation) {
				float offset = (float) animation.getAnimatedValue();
				// Assigns the field rather than the local of the same name, so onDraw follows the
				// animation.
				GearView.this.offset = offset;
				invalidate();
			}

		});
		va.addListener(new AnimatorListener() {

			@Override
			public void onAnimationStart(Animator animation) {
			}

			@Override
			public void onAnimationRepeat(Animator animation) {

			}

			@Override
			public void onAnimationEnd(Animator animation) {

				float start = (currentStep * unitWidth - GearView.this.offset);
				while (start > bitmapWidth) {
					start -= bitmapWidth;
				}
				while (start < 0) {
					start += bitmapWidth;
				}
				// The modulo maps a position that rounds up to the strip end back to step 0. For
				// example, start 219 with unitWidth 10 rounds to 22, which is stored as 0.
				currentStep = Math.round(start / unitWidth) % stepCount;
				if (levelListener != null) {
					// Rounded as while dragging, so step 5 gives level 3 here too.
					levelListener.onLevelChanged(Math.round(currentStep / 2f));
				}
				// Once the position lives in currentStep, clearing offset leaves the drawn
				// position where the snap ended.
				GearView.this.offset = 0;
			}

			@Override
			public void onAnimationCancel(Animator animation) {

			}
		});
		va.start();
	}

	public void setLevelChangeListener(OnLevelChangeListener levelListener) {
		this.levelListener = levelListener;
	}

	/**
	 * Receives levels 0 to 11, both during a drag and once after each snap.
	 */
	public static interface OnLevelChangeListener {
		void onLevelChanged(int level);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);

		int canvasWidth = canvas.getWidth();
		int canvasHeight = canvas.getHeight();
		bitmapWidth = bitmap.getWidth();
		int bitmapHeight = bitmap.getHeight();
		// The strip position is truncated to a whole pixel and placed at the horizontal centre.
		// The right half shows the bitmap from start onward, and the left half shows the pixels
		// before start; both wrap past the bitmap ends.
		int start = (int) (currentStep * unitWidth - offset);
		while (start > bitmapWidth) {
			start -= bitmapWidth;
		}
		while (start < 0) {
			start += bitmapWidth;
		}
		int end = start + canvasWidth / 2;
		int rightBitmapStart = 0;
		// Right-side wrap. Example: canvas 100, strip 220, start 200 gives end 250. Source
		// [200,220) fills [50,70), then [0,30) fills [70,100).
		if (end > bitmapWidth) {
			rightBitmapStart = end - bitmapWidth;
			end = bitmapWidth;
		}
		int leftStart = start - canvasWidth / 2;
		int leftEnd = start;
		int leftBitmapPartStart = 0;
		// Left-side wrap. Example: canvas 100, strip 220, start 30 gives leftStart -20. Source
		// [0,30) fills [20,50) and source [200,220) fills [0,20). When start is 0, only [170,220)
		// is drawn, into [0,50).
		if (leftStart < 0) {
			leftStart += bitmapWidth;
			leftEnd = start + bitmapWidth;
			if (leftEnd > bitmapWidth) {
				leftBitmapPartStart = start;
				leftEnd = bitmapWidth;
			}
		}

		if (end > start) {
			canvas.drawBitmap(bitmap, new Rect(start, 0, end, bitmapHeight), new RectF(canvasWidth / 2f, 0,
					canvasWidth / 2f + end - start, bitmapHeight), null);
		}

		if (rightBitmapStart > 0) {
			canvas.drawBitmap(bitmap, new Rect(0, 0, rightBitmapStart, bitmapHeight), new RectF(canvasWidth / 2f + end
					- start, 0, canvasWidth / 2f + end - start + rightBitmapStart, bitmapHeight), null);
		}

		if (leftBitmapPartStart > 0) {
			canvas.drawBitmap(bitmap, new Rect(0, 0, leftBitmapPartStart, bitmapHeight), new RectF(canvasWidth / 2f
					- leftBitmapPartStart, 0, canvasWidth / 2f, bitmapHeight), null);
		}

		if (leftEnd > leftStart) {
			canvas.drawBitmap(bitmap, new Rect(leftStart, 0, leftEnd, bitmapHeight), new RectF(canvasWidth / 2f
					- leftBitmapPartStart - (leftEnd - leftStart), 0, canvasWidth / 2f
					- leftBitmapPartStart, bitmapHeight), null);
		}
	}
}
