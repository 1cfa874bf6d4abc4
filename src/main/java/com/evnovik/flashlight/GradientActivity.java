/*
 * Runs a full-screen, untitled screen with a color bar (MyLinearLayout) and a BubbleLayout laid
 * over it. Every touch on the bubble layout goes first to colorBar.onTouchEvent, and tap handling
 * runs only when that returns true. A tap is a DOWN followed by an UP with no move of more than 2
 * px. It fades the first bubble under the finger, fades the oldest bubble once the list is full,
 * and marks the layout as tapped. onResume and onPause set the layout's running flag, and onPause
 * also stops the color bar's refreshTask. A tip layout shows until a saved flag says the tips were
 * seen.
 */
package com.evnovik.flashlight;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.evnovik.flashlight.view.BubbleLayout;
import com.evnovik.flashlight.view.MyLinearLayout;

public class GradientActivity extends Activity {

    private MyLinearLayout colorBar;

    private TextView hintText;
    /**
     * 首次进入提示控件
     */
    public RelativeLayout tipLayout;

    private BubbleLayout bubbleLayout;

    /**
     * requestWindowFeature must come before setContentView, because window features cannot be
     * requested once content is set.
     */
    @Override
    @SuppressLint("ClickableViewAccessibility")
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // 去除标题栏
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        setContentView(R.layout.a1);
        colorBar = (MyLinearLayout) findViewById(R.id.ch);
        // Gives the color bar a reference to this activity.
        colorBar.setAct(this);
        hintText = (TextView) findViewById(R.id.ck);
        tipLayout = (RelativeLayout) findViewById(R.id.cj);
        bubbleLayout = (BubbleLayout) findViewById(R.id.ci);

        // 触摸事件监听
        bubbleLayout.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public final boolean onTouch(View view, MotionEvent event) {
                // When the color bar returns false, the event gets no tap handling here but is
                // still consumed by the return below.
                if (colorBar.onTouchEvent(event)) {
                    switch (event.getAction()) {
                        // 手指点下
                        case MotionEvent.ACTION_DOWN:
                            // Screen-absolute raw coordinates are stored so MOVE can measure drift
                            // from the press point.
                            bubbleLayout.setDownRawX((int) event.getRawX());
                            bubbleLayout.setDownRawY((int) event.getRawY());
                            break;
                        // 手指抬起
                        case MotionEvent.ACTION_UP:
                            // A value of -1 means a MOVE has already cancelled this press as a
                            // tap.
                            if (bubbleLayout.getDownRawX() != -1
                                    && bubbleLayout.getDownRawY() != -1) {
                                for (BubbleLayout.BubbleCircle bubble : bubbleLayout.bubbles) {
                                    float bubbleX = bubble.x;
                                    float bubbleRadius = bubble.radius;
                                    float bubbleY = bubble.y;
                                    // Hit-tests against a square box of side 2 × radius around the
                                    // bubble, using touchY shifted by offsetY. For example, a
                                    // bubble at (100, 200) with radius 30, a touch at (110, 250)
                                    // and offsetY 40 gives y = 210, which is inside. The break
                                    // stops after the first hit.
                                    if (bubbleX - bubbleRadius < bubbleLayout.touchX
                                            && bubbleLayout.touchX < bubbleX + bubbleRadius
                                            && bubbleY - bubbleRadius < bubbleLayout.touchY
                                            - bubbleLayout.offsetY
                                            && bubbleLayout.touchY - bubbleLayout.offsetY < bubbleRadius
                                            + bubbleY) {
                                        // 被点击到的球
                                        bubble.alpha = 0;
                                        bubbleLayout.invalidate();
                                        break;
                                    }
                                }
                                // When the list has reached maxBubbles, the bubble at index 0, the
                                // oldest, is faded out as well.
                                if (bubbleLayout.bubbles.size() >= bubbleLayout.maxBubbles) {
                                    bubbleLayout.bubbles.get(0).alpha = 0;// 清空最旧数据
                                }
                                bubbleLayout.tapped = true;
                                bubbleLayout.invalidate();
                            }
                            break;
                        // 手指移动滑动
                        case MotionEvent.ACTION_MOVE:
                            int gapX = bubbleLayout.getDownRawX() - (int) event.getRawX();
                            int gapY = bubbleLayout.getDownRawY() - (int) event.getRawY();
                            // A drift of more than 2 px on either axis cancels the tap, so a 3 px
                            // slide will not pop a bubble.
                            if (Math.abs(gapX) > 2 || Math.abs(gapY) > 2) {
                                // 重置
                                bubbleLayout.setDownRawX(-1);
                                bubbleLayout.setDownRawY(-1);
                            }
                            break;
                    }
                }
                // 表示事件已被消费
                return true;
            }
        });
        // 首次启动提示
        if (!MyLinearLayout.readFlag(GradientActivity.this, "sp_show_color_green_tips", false)) {
            tipLayout.setVisibility(View.VISIBLE);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The running flag is set true again before the redraw is requested.
        if (!bubbleLayout.running) {
            bubbleLayout.running = true;
        }
        bubbleLayout.invalidate();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Removing refreshTask stops the color bar's pending refresh while the screen is hidden.
        colorBar.removeCallbacks(colorBar.refreshTask);
        if (bubbleLayout.running) {
            bubbleLayout.running = false;
        }
    }
}
