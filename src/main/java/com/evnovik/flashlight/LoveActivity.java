/*
 * Keeps the screen on at full brightness and hosts a toolbar with an up button, plus a LoveView
 * that reports clicks on its child views. On a click, the activity plays a sound if the "Sound"
 * preference allows it. It then places targetButton over the clicked view at the same position and
 * width, removes the clicked view, and 100 ms later hands the button to the dissolve overlay. The
 * SoundPool is loaded in onCreate and released in onDestroy, where the LoveView is also stopped.
 */
package com.evnovik.flashlight;

import android.media.AudioManager;
import android.media.SoundPool;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.RelativeLayout;

import com.evnovik.flashlight.view.DissolveOverlayView;
import com.evnovik.flashlight.view.LoveView;

public class LoveActivity extends AppCompatActivity {

    private LoveView loveView = null;
    private DissolveOverlayView flyHelper = null;
    private Button targetButton = null;
    /**
     * Created in onCreate and released in onDestroy; after release it cannot play again.
     */
    private SoundPool soundPool;
    private int soundId;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        WindowManager.LayoutParams params = getWindow().getAttributes();
        params.screenBrightness = 1.0f;
        getWindow().setAttributes(params);
        setContentView(R.layout.as);
        Toolbar toolbarShooter = (Toolbar) findViewById(R.id.dp);
        setSupportActionBar(toolbarShooter);

        getSupportActionBar().setHomeButtonEnabled(true);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowTitleEnabled(false);
        // Allows one stream at a time.
        soundPool = new SoundPool(1, AudioManager.STREAM_MUSIC, 5);
        // The returned id is what playClickSound passes to play, and it checks the id for 0 first.
        soundId = soundPool.load(this, R.raw.c, 1);

        targetButton = (Button) findViewById(R.id.ei);
        flyHelper = DissolveOverlayView.attachTo(this);
        loveView = (LoveView) findViewById(R.id.eh);
        loveView.setViewClick(new LoveView.ViewClickListener() {
            @Override
            public void onViewClick(View view) {
                // The branch runs whenever targetButton is not VISIBLE. Here it is set INVISIBLE,
                // so the next click passes the check again unless something else makes the button
                // VISIBLE.
                if (targetButton.getVisibility() != View.VISIBLE) {
                    playClickSound();
                    targetButton.setVisibility(View.INVISIBLE);

                    // 设置target的布局参数
                    RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) targetButton
                            .getLayoutParams();

                    // 根据当前点击的view  得到在屏幕的位置
                    int[] location = new int[2];
                    // The location is in screen coordinates but is used as margins inside the
                    // button's parent, so the two line up when that parent starts at the screen's
                    // top-left corner.
                    view.getLocationOnScreen(location);
                    int x = location[0];
                    int y = location[1];

                    params.width = view.getWidth();
                    // The height is taken from the view's width, so the button is always square.
                    params.height = view.getWidth();
                    params.leftMargin = x;
                    params.topMargin = y;
                    targetButton.setLayoutParams(params);

                    // 从父布局中移除被点击的view
                    ((ViewGroup) view.getParent()).removeView(view);

                    // dissolveView runs 100 ms later on the main thread, after the clicked view
                    // has been removed and the button's new params have been set.
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            flyHelper.dissolveView(targetButton);
                        }
                    }, 100);
                }
            }
        });
        loveView.start();
    }

    /**
     * The "Sound" preference defaults to true. A play uses full volume on both channels, priority
     * 1, no loop and normal rate.
     */
    public void playClickSound() {
        boolean playSound = PreferenceManager.getDefaultSharedPreferences(this)
                .getBoolean("Sound", true);
        if (playSound && soundPool != null && soundId != 0) {
            soundPool.play(soundId, 1.0f, 1.0f, 1, 0, 1.0f);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Stops the love view's animation and frees its sounds when the screen is destroyed.
        loveView.stop();
        soundPool.release();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The up button closes this screen; the superclass result is still returned.
        if (item.getItemId() == android.R.id.home) {
            finish();
        }
        return super.onOptionsItemSelected(item);
    }
}
