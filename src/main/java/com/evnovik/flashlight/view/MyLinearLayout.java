/*
 * Paints a diagonal two-colour gradient across the display size and turns swipes into colour and
 * brightness changes. A horizontal swipe over 200 px steps through eight colour pairs, and an 800
 * ms animator blends the gradient toward the chosen pair. A vertical swipe over 8 px sets the host
 * window's brightness. Each gesture gets one effect: the first that fires clears the flags, and
 * ACTION_UP resets them. setAct must first receive a GradientActivity. After a gesture that
 * changed something, that activity's tip layout is hidden and a preference flag records it.
 */
package com.evnovik.flashlight.view;

import android.animation.ArgbEvaluator;
import android.animation.ValueAnimator;
import android.animation.ValueAnimator.AnimatorUpdateListener;
import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Shader;
import android.provider.Settings;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;

import com.evnovik.flashlight.GradientActivity;
import com.evnovik.flashlight.R;

import java.util.ArrayList;
import java.util.List;

public class MyLinearLayout extends View {
	LinearGradient gradient;
	int startColor = -12028161;// 开始颜色
	int endColor = -12156236;// 结束颜色

	/**
	 * Each pair gives the gradient's start and end colours. colorIndex selects the target pair and
	 * wraps around the list.
	 */
	private List<ColorPair> colorPairs = new ArrayList<ColorPair>();
	private Paint paint;

	int width, height;

	private int touchDownX = 0;
	private int touchDownY = 0;
	private int colorIndex = 0;
	/**
	 * -1 means the system brightness has not been read yet; afterwards this holds the last value
	 * applied, from 5 to 255.
	 */
	private int brightness = -1;
	private int maxColorIndex;
	/**
	 * These flags lock a gesture to a single effect until ACTION_UP.
	 */
	private boolean horizontalSwipeAllowed = true;
	private boolean verticalSwipeAllowed = true;
	private int dragDeltaX;

	private ValueAnimator colorAnimator;
	private ArgbEvaluator evaluator;

	public Runnable refreshTask;

	private Activity activity;

	public MyLinearLayout(Context context) {
		super(context);
		initViews(context);
	}

	public MyLinearLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
		initViews(context);
	}

	public void setAct(Activity act) {
		activity = act;
	}

	private class ColorPair {
		public ColorPair(int first, int second) {
			firstColor = first;
			secondColor = second;
		}

		public int firstColor;
		public int secondColor;
	}

	private void initViews(Context cxt) {
		startColor = getResources().getColor(R.color.ad);
		WindowManager wm = (WindowManager) cxt.getSystemService(Context.WINDOW_SERVICE);
		width = wm.getDefaultDisplay().getWidth();// 获取手机的宽度
		height = wm.getDefaultDisplay().getHeight();// 获取手机的高度

		colorPairs.add(new ColorPair( -12028161, -12156236 ));
		colorPairs.add(new ColorPair( -3297387, -3302627 ));
		colorPairs.add( new ColorPair( -29591, -32185 ));
		colorPairs.add( new ColorPair( -1133388, -1136200 ));
		colorPairs.add( new ColorPair( -7649443, -7651793 ));
		colorPairs.add( new ColorPair( -11179217, -11236524 ));
		colorPairs.add( new ColorPair( -7660446, -7667712 ));
		colorPairs.add( new ColorPair( -3306347, -3318971 ));
		
		maxColorIndex = colorPairs.size() - 1;
		evaluator = new ArgbEvaluator();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		if (paint == null) {
			paint = new Paint();
		}

		// The gradient is built once and cached. After that, only the colour animator replaces it.
		if (gradient == null) {
			// 线性渐变
			// 参数一为渐变起初点坐标x位置，
			// 参数二为y轴位置，
			// 参数三和四分辨对应渐变终点，
			// 最后参数为平铺方式，
			// 这里设置为镜像
			gradient = new LinearGradient(0, 0, width, height, startColor, endColor, Shader.TileMode.MIRROR);
		}
		paint.setShader(gradient);
		// The rectangle spans the display size read in initViews, not the view's measured size.
		canvas.drawRect(0, 0, width, height, paint);
	}

	public static boolean readFlag(Context context, String key, boolean defValue) {
		// Both flag helpers use the "tdefault" preferences file in multi-process mode.
		SharedPreferences settings = context.getSharedPreferences("tdefault", Context.MODE_MULTI_PROCESS);
		return settings.getBoolean(key, defValue);
	}

	public static void writeFlag(Context context, String key, boolean value) {
		SharedPreferences settings = context.getSharedPreferences("tdefault", Context.MODE_MULTI_PROCESS);
		SharedPreferences.Editor editor = settings.edit();
		editor.putBoolean(key, value);
		editor.commit();
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		boolean processed = false;
		int current = 0;
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			touchDownX = (int) event.getX();
			touchDownY = (int) event.getY();
			processed = true;
			break;
		case MotionEvent.ACTION_MOVE:
			int touchX = (int) event.getX();
			int touchY = (int) event.getY();
			int deltaX = touchX - touchDownX;
			int deltaY = touchY - touchDownY;
			dragDeltaX = deltaX;
			if (Math.abs(deltaX) > Math.abs(deltaY) && horizontalSwipeAllowed) {
				// Swipes to the right advance to the next pair and swipes to the left go back,
				// with 7 wrapping to 0 and 0 wrapping to 7.
				if (Math.abs(deltaX) > 200) {
					if (deltaX > 0) {
						colorIndex = colorIndex == maxColorIndex ? 0 : colorIndex + 1;
					} else if (deltaX < 0) {
						colorIndex = colorIndex == 0 ? maxColorIndex : colorIndex - 1;
					}

					// Clearing both flags stops any further colour step or brightness change until
					// the finger lifts.
					if (verticalSwipeAllowed) {
						verticalSwipeAllowed = false;
					}

					if (horizontalSwipeAllowed) {
						horizontalSwipeAllowed = false;
					}

					// The animator is created on the first swipe and reused; calling start again
					// restarts it.
					if (colorAnimator == null) {
						colorAnimator = ValueAnimator.ofFloat(0, 1);
						colorAnimator.setDuration(800);
						colorAnimator.addUpdateListener(new AnimatorUpdateListener() {

							@Override
							public void onAnimationUpdate(ValueAnimator animation) {
								float curr = (Float) animation.getAnimatedValue();
								if (evaluator == null) {
									evaluator = new ArgbEvaluator();
								}
								ColorPair colors = colorPairs.get(colorIndex);
								// Each frame blends from the colours written by the previous frame
								// rather than from the original ones. Early frames therefore move
								// furthest, and fraction 1 lands exactly on the target pair.
								int currentStart = (Integer) evaluator.evaluate(curr, startColor, colors.firstColor);
								int currentEnd = (Integer) evaluator.evaluate(curr, endColor, colors.secondColor);
								startColor = currentStart;
								endColor = currentEnd;
								gradient = new LinearGradient(0, 0, width, height, currentStart, currentEnd, Shader.TileMode.CLAMP);
								invalidate();
								if ((int) curr == 1) {
									startColor = currentStart;
									endColor = currentEnd;
								}
							}
						});
						colorAnimator.setRepeatCount(0);
					}
					colorAnimator.start();
					// Resetting the touch-down point measures later moves from here.
					touchDownX = touchX;
					touchDownY = touchY;
				}
			} else if (Math.abs(deltaX) < Math.abs(deltaY) && verticalSwipeAllowed) {
				if (Math.abs(deltaY) > 8) {
					if (brightness == -1) {
						// Seeds the level from the system brightness setting (0 to 255);
						// readBrightness returns 0 if that read fails.
						brightness = readBrightness(activity);
					}

					current = brightness;
					if (deltaY > 0) {
						// Dragging down dims by 255 per 1500 px and dragging up brightens by 255
						// per 1200 px, truncated to an int. For example, from 128, 300 px down
						// gives 77 and 240 px up gives 179.
						current -= (deltaY / 1500f) * 255;
					} else {
						current -= (deltaY / 1200f) * 255;
					}

					if (current < 5) {
						current = 5;
					}

					if (current > 255) {
						current = 255;
					}
					WindowManager.LayoutParams lp = activity.getWindow().getAttributes();
					// For example, 77 becomes about 0.30, applied only to this window.
					lp.screenBrightness = current * (1f / 255f); // 0~255亮度值
					activity.getWindow().setAttributes(lp);

					brightness = current;
					touchDownX = touchX;
					touchDownY = touchY;
					// Blocks horizontal swipes for the rest of the gesture.
					horizontalSwipeAllowed = false;
				}
			}
			processed = true;
			break;
		case MotionEvent.ACTION_UP:
			touchDownX = 0;
			touchDownY = 0;
			// True only if this gesture changed a colour or the brightness.
			boolean finished = !horizontalSwipeAllowed || !verticalSwipeAllowed;
			if (finished) {
				// The cast requires setAct to have received a GradientActivity.
				GradientActivity ga = (GradientActivity) activity;
				if (!readFlag(ga, "sp_show_color_green_tips", false)) {
					ga.tipLayout.setVisibility(View.GONE);
					writeFlag(ga, "sp_show_color_green_tips", true);
				}
			}
			horizontalSwipeAllowed = true;
			verticalSwipeAllowed = true;
			processed = true;
			break;
		default:
			processed = true;
		}

		return processed;
	}

	public static int readBrightness(Activity activity) {
		int result = 0;
		try {
			result = Settings.System.getInt(activity.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return result;
	}
}
