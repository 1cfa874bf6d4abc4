/*
 * Shows two images spinning back and forth at full brightness with the screen kept on, while their
 * backgrounds step through a six-frame cycle. onCreate decodes all twelve bitmaps, builds two
 * matching endless reversing rotations, and hangs a repeat listener on the top one. The listener
 * advances a shared frameIndex from 1 to 6 and sets both images' backgrounds together. The seek
 * bar shortens both rotations' duration at once, and onDestroy stops the spins and drops the frame
 * drawables.
 */
package com.evnovik.flashlight;

import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.widget.ImageView;
import android.widget.SeekBar;

public class BallroomActivity extends AppCompatActivity implements View.OnClickListener
{

    private SeekBar speedBar;
    private ImageView topImage=null,bottomImage;

    private Handler handler=new Handler();

    /**
     * Frame n of the top set is always shown together with frame n of the bottom set.
     */
    private Drawable topFrame1,topFrame2,topFrame3,topFrame4,topFrame5,topFrame6;
    private Drawable bottomFrame1,bottomFrame2,bottomFrame3,bottomFrame4,bottomFrame5,bottomFrame6;
    private RotateAnimation topSpin=null,bottomSpin=null;
    /**
     * Starts at 1, but the first repeat moves it to 2. Until then the images show whatever
     * background the layout gives them, and frame 1 first appears on the sixth repeat.
     */
    private int frameIndex=1;
    /**
     * Durations are in milliseconds for one 0 to 360 degree sweep; the slowest is 10 s and the
     * fastest 500 ms.
     */
    private int baseDuration=10000;
    private int minDuration=500;
    private int currentDuration=baseDuration;
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        WindowManager.LayoutParams attrs=getWindow().getAttributes();
        attrs.screenBrightness=1.0f;
        getWindow().setAttributes(attrs);

        setContentView(R.layout.a_);

        Toolbar toolbar=(Toolbar) findViewById(R.id.dp);
        setSupportActionBar(toolbar);
        getSupportActionBar().setHomeButtonEnabled(true);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowTitleEnabled(false);

        //准备动画
        loadFrames();
        //绑定数据
        topImage=(ImageView)findViewById(R.id.dt);
        bottomImage=(ImageView)findViewById(R.id.b_);
        //创建旋转动画
        topSpin=new RotateAnimation(0f,360f,Animation.RELATIVE_TO_SELF,0.5f,Animation.RELATIVE_TO_SELF,0.5f);
        // INFINITE with REVERSE sweeps 0 to 360 and then back, one duration per sweep.
        // onAnimationRepeat fires at every turn, so the frame changes once per sweep.
        topSpin.setRepeatCount(Animation.INFINITE);
        topSpin.setRepeatMode(Animation.REVERSE);
        topSpin.setInterpolator(new LinearInterpolator());
        topSpin.setDuration(baseDuration);
        bottomSpin=new RotateAnimation(0f,360f,Animation.RELATIVE_TO_SELF,0.5f,Animation.RELATIVE_TO_SELF,0.5f);
        bottomSpin.setRepeatCount(Animation.INFINITE);
        bottomSpin.setRepeatMode(Animation.REVERSE);
        bottomSpin.setInterpolator(new LinearInterpolator());
        bottomSpin.setDuration(baseDuration);

        // The listener is set only on the top spin. Both spins start together with equal
        // durations, so that one callback changes the frames of both images.
        topSpin.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {

            }

            @Override
            public void onAnimationRepeat(Animation animation) {

                frameIndex++;
                // Wraps 6 back to 1, keeping the index inside the six switch cases.
                if(frameIndex>6)
                {
                    frameIndex=1;
                }
                switch(frameIndex)
                {
                    case 1:
                        topImage.setBackgroundDrawable(topFrame1);
                        bottomImage.setBackgroundDrawable(bottomFrame1);
                        break;
                    case 2:
                        topImage.setBackgroundDrawable(topFrame2);
                        bottomImage.setBackgroundDrawable(bottomFrame2);
                        break;
                    case 3:
                        topImage.setBackgroundDrawable(topFrame3);
                        bottomImage.setBackgroundDrawable(bottomFrame3);
                        break;
                    case 4:
                        topImage.setBackgroundDrawable(topFrame4);
                        bottomImage.setBackgroundDrawable(bottomFrame4);
                        break;
                    case 5:
                        topImage.setBackgroundDrawable(topFrame5);
                        bottomImage.setBackgroundDrawable(bottomFrame5);
                        break;
                    case 6:
                        topImage.setBackgroundDrawable(topFrame6);
                        bottomImage.setBackgroundDrawable(bottomFrame6);
                        break;
                }

            }
        });
        topImage.startAnimation(topSpin);
        bottomImage.startAnimation(bottomSpin);


        speedBar=(SeekBar)findViewById(R.id.seekbar);
        // Progress runs from 0 to 9500 and the duration is 10000 minus progress. 0 gives 10 s per
        // sweep, 4500 gives 5500 ms and 9500 gives 500 ms.
        speedBar.setMax(baseDuration-minDuration);
        speedBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {

                currentDuration=baseDuration-progress;
                // Both spins get the same value so the bottom one stays matched with the top one
                // that drives the frames.
                topSpin.setDuration(currentDuration);
                bottomSpin.setDuration(currentDuration);
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        });
    }

    private void loadFrames()
    {
        topFrame1=new BitmapDrawable(BitmapFactory.decodeResource(getResources(), R.drawable.di));
        topFrame2=new BitmapDrawable(BitmapFactory.decodeResource(getResources(), R.drawable.dj));
        topFrame3=new BitmapDrawable(BitmapFactory.decodeResource(getResources(), R.drawable.dk));
        topFrame4=new BitmapDrawable(BitmapFactory.decodeResource(getResources(), R.drawable.dl));
        topFrame5=new BitmapDrawable(BitmapFactory.decodeResource(getResources(), R.drawable.dm));
        topFrame6=new BitmapDrawable(BitmapFactory.decodeResource(getResources(), R.drawable.dn));

        bottomFrame1=new BitmapDrawable(BitmapFactory.decodeResource(getResources(), R.drawable.dp));
        bottomFrame2=new BitmapDrawable(BitmapFactory.decodeResource(getResources(), R.drawable.dq));
        bottomFrame3=new BitmapDrawable(BitmapFactory.decodeResource(getResources(), R.drawable.dr));
        bottomFrame4=new BitmapDrawable(BitmapFactory.decodeResource(getResources(), R.drawable.ds));
        bottomFrame5=new BitmapDrawable(BitmapFactory.decodeResource(getResources(), R.drawable.dt));
        bottomFrame6=new BitmapDrawable(BitmapFactory.decodeResource(getResources(), R.drawable.du));

    }


    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Clearing the animations first stops further repeat callbacks, which would otherwise set
        // drawables that are about to be released.
        topImage.clearAnimation();
        bottomImage.clearAnimation();
        topFrame1=null;
        topFrame2=null;
        topFrame3=null;
        topFrame4=null;
        topFrame5=null;
        topFrame6=null;

        bottomFrame1=null;
        bottomFrame2=null;
        bottomFrame3=null;
        bottomFrame4=null;
        bottomFrame5=null;
        bottomFrame6=null;
    }

    @Override
    public void onClick(View v) {

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int mId=item.getItemId();
        if(mId==android.R.id.home)
        {
            // The toolbar's up arrow just closes this screen.
            this.finish();
        }
        return super.onOptionsItemSelected(item);
    }
}
