/*
 * Keeps the screen on at full brightness and makes a TextView blink by flipping its selected state
 * and visibility every blinkDelay milliseconds. A slider sets that delay between 100 and 1000 ms.
 * Two image buttons shrink or grow the text view by 20 dp in width and 10 dp in height per step.
 * Holding a button repeats the step every 100 ms through a self-posting Runnable on one shared
 * Handler. A tap anywhere else on the screen shows or hides a hint view.
 */
package com.evnovik.flashlight;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.view.Display;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

public class HelpActivity extends Activity implements View.OnClickListener {

    /**
     * Screen size in pixels; only the width is used, as the upper limit for enlargeTarget.
     */
    private int screenWidth;
    private int screenHeight;
    private TextView resizeTarget = null;
    /**
     * Pixels per dp, read in onCreate and used for the 20 dp and 10 dp steps and the 150 dp
     * minimum.
     */
    private float density = 0.0f;
    private Handler uiHandler = new Handler();
    private int maxDelay = 1000;
    private int minDelay = 100;
    /**
     * Read again each time blinkRunnable reschedules, so a slider change takes effect from the
     * next blink.
     */
    private int blinkDelay = maxDelay;
    private View hintView;
    private SeekBar speedSeekBar;

    // 用于长按的计时和触发
    private View.OnTouchListener listener = new View.OnTouchListener() {

        @Override
        public boolean onTouch(View view, MotionEvent motionEvent) {
            // The tag set in onCreate picks the direction: 0 shrinks, and any other value grows.
            pressMode = (Integer) view.getTag();
            switch (motionEvent.getAction()) {
                // DOWN applies one step at once. A MOVE arriving after 500 ms of holding starts
                // repeating, and only once. UP or CANCEL stops it.
                case MotionEvent.ACTION_DOWN:
                    pressStartTime = System.currentTimeMillis();
                    if (pressMode == 0) {
                        shrinkTarget();
                    } else {
                        enlargeTarget();
                    }
                    break;
                case MotionEvent.ACTION_UP:
                case MotionEvent.ACTION_CANCEL:
                    pressStartTime = 0L;
                    repeating = false;
                    // repeatRunnable reposts itself, so removing its one pending post ends the
                    // repeat.
                    uiHandler.removeCallbacks(repeatRunnable);
                    break;
                case MotionEvent.ACTION_MOVE:
                    if (System.currentTimeMillis() - pressStartTime < 500L
                            || repeating) {
                        return true;
                    }
                    repeating = true;
                    // A 0 ms delay queues the first repeated step at once; after that the Runnable
                    // reposts itself every 100 ms.
                    uiHandler.postDelayed(repeatRunnable, 0L);
            }
            return true;
        }
    };
    private ImageView shrinkButton;
    private ImageView growButton;
    /**
     * Does one step in the direction held in pressMode, then schedules itself again. About one
     * second of repeating therefore adds or removes roughly ten 20 dp steps, within the size
     * limits.
     */
    private Runnable repeatRunnable = new Runnable() {
        @Override
        public void run() {
            if (pressMode == 0) {
                shrinkTarget();
            } else {
                enlargeTarget();
            }
            uiHandler.postDelayed(repeatRunnable, 100L);
        }
    };
    /**
     * 长度条闪动的任务
     */
    Runnable blinkRunnable = new Runnable() {
        // Selected state and visibility change together, so the text is shown for one blinkDelay
        // and hidden for the next. With the default 1000 ms, a full cycle takes 2 s.
        @Override
        public void run() {
            // 设置长度条的样式选择（闪动）
            resizeTarget.setSelected(!resizeTarget.isSelected());
            if (resizeTarget.isSelected()) {
                resizeTarget.setVisibility(View.VISIBLE);
            } else {
                resizeTarget.setVisibility(View.GONE);
            }
            // 排定下一次的运行：条条闪动的毫秒级间隔
            uiHandler.postDelayed(blinkRunnable, blinkDelay);
        }
    };
    private int pressMode = 0;
    private long pressStartTime = 0L;
    private boolean repeating = false;

    /**
     * 保持屏幕不休眠
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // 保持屏幕不休眠
        this.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        // 将屏幕亮度调为最大
        WindowManager.LayoutParams layoutParams = getWindow().getAttributes();
        layoutParams.screenBrightness = 1.0f;
        getWindow().setAttributes(layoutParams);

        // Density is read before any resizing so that steps are sized in dp rather than raw
        // pixels.
        density = getResources().getDisplayMetrics().density;
        setContentView(R.layout.aq);
        // 开始：初始化控件状态
        resizeTarget = (TextView) findViewById(R.id.eb);

        shrinkButton = (ImageView) findViewById(R.id.ed);
        growButton = (ImageView) findViewById(R.id.ee);
        // These tags are what onTouch reads to choose shrinking or growing.
        shrinkButton.setTag(0);
        growButton.setTag(1);
        shrinkButton.setOnTouchListener(listener);
        growButton.setOnTouchListener(listener);
        hintView = findViewById(R.id.ec);

        // 获取屏幕尺寸
        WindowManager windowManager = getWindowManager();
        Display display = windowManager.getDefaultDisplay();
        screenWidth = display.getWidth();
        screenHeight = display.getHeight();

        // 排定闪动任务
        uiHandler.postDelayed(blinkRunnable, blinkDelay);

        // 获取滑动条组件
        speedSeekBar = (SeekBar) findViewById(R.id.hj);
        // 设置滑动条
        speedSeekBar.setMax(maxDelay - minDelay);
        speedSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                blinkDelay = maxDelay - progress;
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        });
    }

    // 触摸屏的（全局）响应
    @Override
    public boolean onTouchEvent(MotionEvent motionEvent) {
        switch (motionEvent.getAction()) {
            // 单击切换提示的显示
            case MotionEvent.ACTION_DOWN:
                // The slider's selected state serves as the on/off flag for the hint: each DOWN
                // flips it, and the hint is visible only while the slider is not selected.
                speedSeekBar.setSelected(!speedSeekBar.isSelected());
                if (!speedSeekBar.isSelected()) {
                    hintView.setVisibility(View.VISIBLE);
                } else {
                    hintView.setVisibility(View.GONE);
                }
                break;
        }
        return true;
    }

    /**
     * Adds 20 dp of width and 10 dp of height to the currently drawn size, but only when the wider
     * result stays under the screen width. At density 2 with a width of 600 px and a 1080 px
     * screen, 640 < 1080, so the width becomes 640 px and the height gains 20 px.
     */
    private void enlargeTarget() {
        RelativeLayout.LayoutParams param = (RelativeLayout.LayoutParams) resizeTarget.getLayoutParams();
        if (resizeTarget.getWidth() + ((density * 20)) < screenWidth) {
            param.width = (int) (resizeTarget.getWidth() + (20 * density));
            param.height = (int) (resizeTarget.getHeight() + 10 * density);
        }
        resizeTarget.setLayoutParams(param);
    }

    /**
     * Removes 20 dp of width and 10 dp of height only when the result stays wider than 150 dp. At
     * density 2 a 340 px width would become 300 px, which is not above 300 px, so the size stays
     * as it is.
     */
    private void shrinkTarget() {
        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) resizeTarget.getLayoutParams();
        if (resizeTarget.getWidth() - ((density * 20)) > 150 * density) {
            params.width = (int) (resizeTarget.getWidth() - (20 * density));
            params.height = (int) (resizeTarget.getHeight() - 10 * density);
        }
        resizeTarget.setLayoutParams(params);
    }

    @Override
    public void onClick(View v) {
        // Each click makes one step, through the same methods that the touch listener uses.
        switch (v.getId()) {
            case R.id.ed:
                shrinkTarget();
                break;
            case R.id.ee:
                enlargeTarget();
                break;
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Removing the blink task stops it rescheduling itself once the activity is gone.
        uiHandler.removeCallbacks(blinkRunnable);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }
}
