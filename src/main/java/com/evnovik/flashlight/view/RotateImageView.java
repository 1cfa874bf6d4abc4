/*
 * An ImageView that ignores its measured size and becomes a square 1.2 times the display's longer
 * side. A 1080x1920 display gives 2304x2304.
 */
package com.evnovik.flashlight.view;

import android.app.Activity;
import android.content.Context;
import android.util.AttributeSet;
import android.view.WindowManager;
import android.widget.ImageView;

public class RotateImageView extends ImageView {
	public RotateImageView(Context context) {
		super(context);
	}

	public RotateImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);

		// The context must be an Activity for this cast.
		WindowManager wm = ((Activity) getContext()).getWindowManager();
		int width = wm.getDefaultDisplay().getWidth();
		int height = wm.getDefaultDisplay().getHeight();
		setMeasuredDimension((int) (Math.max(width, height) * 1.2f), (int) (Math.max(width, height) * 1.2f));
	}
}
