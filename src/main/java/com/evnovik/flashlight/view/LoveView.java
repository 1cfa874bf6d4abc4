/*
 * Fills a FrameLayout with buttons that float up the screen. After start(), a self-reposting task
 * adds one button every 300 ms. Each button gets a random size and horizontal position just below
 * the screen and runs a 5 s upward animation, after which it removes itself. stop() cancels the
 * pending post. Taps on any button go to the ViewClickListener.
 */
package com.evnovik.flashlight.view;

import android.animation.Animator;
import android.animation.Animator.AnimatorListener;
import android.animation.ObjectAnimator;
import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.FrameLayout;

import com.evnovik.flashlight.R;

import java.util.concurrent.LinkedBlockingQueue;

public class LoveView extends FrameLayout implements View.OnClickListener {
	private int screenWidth;
	private int screenHeight;
	/**
	 * spawnTask reuses the head of this queue only if that button has no parent; otherwise it
	 * builds a new button.
	 */
	private LinkedBlockingQueue<Button> recycledButtons = new LinkedBlockingQueue<Button>();
	/**
	 * Bound to the looper of the thread that builds the view, so spawnTask runs on that thread.
	 */
	private Handler handler = new Handler();
	private Context context = null;

	private Runnable spawnTask = new Runnable() {

		@Override
		public void run() {
			Button view = recycledButtons.peek();
			// The diameter is random in [0, screenWidth), then clamped to [screenWidth/8,
			// 3*screenWidth/4]. For example, width 1080 gives 135 to 810 px.
			int diameter = (int) (Math.random() * screenWidth);
			if (diameter < screenWidth / 8) {
				diameter = screenWidth / 8;
			}
			if (diameter > 3 * screenWidth / 4f) {
				diameter = 3 * screenWidth / 4;
			}
			if (view == null || view.getParent() != null) {
				final Button newButton = new Button(context);
				newButton.setBackgroundResource(R.drawable.ej);
				LayoutParams lp = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
				lp.width = diameter;
				lp.height = diameter;
				// A top margin of screenHeight starts the button just below the screen. Rising by
				// 2 * screenHeight carries it well past the top before removal.
				lp.topMargin = screenHeight;
				lp.leftMargin = (int) (Math.random() * ((screenWidth - diameter / 2)));
				newButton.setLayoutParams(lp);
				ObjectAnimator animator = ObjectAnimator.ofFloat(newButton, "translationY", 0, -screenHeight * 2);
				animator.setDuration(5000);
				animator.addListener(new AnimatorListener() {

					@Override
					public void onAnimationStart(Animator animation) {
					}

					@Override
					public void onAnimationEnd(Animator animation) {
						removeView(newButton);
					}

					@Override
					public void onAnimationCancel(Animator animation) {
						removeView(newButton);
					}

					@Override
					public void onAnimationRepeat(Animator animation) {

					}
				});
				newButton.setOnClickListener(LoveView.this);
				// The animator is kept on the button so a reused button can restart the same
				// animation.
				newButton.setTag(R.integer.d, animator);
				addView(newButton);
				animator.start();
			} else {
				view = recycledButtons.poll();
				LayoutParams lp = (LayoutParams) view.getLayoutParams();
				lp.width = diameter;
				lp.height = diameter;
				lp.topMargin = screenHeight;
				lp.leftMargin = (int) (Math.random() * ((screenWidth - diameter / 2)));
				view.setLayoutParams(lp);
				addView(view);
				((ObjectAnimator) view.getTag(R.integer.d)).start();
			}

			// Reposting keeps the spawn loop going until stop() removes the pending post.
			handler.postDelayed(spawnTask, 300);
		}

	};

	public LoveView(Context context) {
		super(context);
		this.context = context;
		initScreenSize();
	}

	public LoveView(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.context = context;
		initScreenSize();
	}

	private void initScreenSize() {
		// The context must be an Activity, or the cast throws.
		final WindowManager wm = ((Activity) getContext()).getWindowManager();
		screenWidth = wm.getDefaultDisplay().getWidth();
		screenHeight = wm.getDefaultDisplay().getHeight();
	}

	public void start() {
		// Each call starts its own loop, while stop removes every pending post of spawnTask.
		handler.post(spawnTask);
	}

	public void stop() {
		handler.removeCallbacks(spawnTask);
	}

	private ViewClickListener clickListener = null;

	public void setViewClick(ViewClickListener listener) {
		clickListener = listener;
	}

	public static interface ViewClickListener {
		public void onViewClick(View v);
	}

	@Override
	public void onClick(View v) {
		if (clickListener != null) {
			clickListener.onViewClick(v);
		}
	}
}
