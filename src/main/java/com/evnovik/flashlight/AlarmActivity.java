/*
 * Turns the screen into two panels that swap a pair of colours on a timer while a looping sound
 * plays, with the screen kept on at full brightness. onCreate picks the colour pair and sound from
 * the "style" extra, starts the blink loop on the handler and links the seek bar to the interval.
 * blinkRunnable reposts itself on every tick and reads blinkInterval each time, so a seek bar
 * change takes effect at the next swap. onDestroy stops the player and removes the pending tick.
 */
package com.evnovik.flashlight;

import android.content.SharedPreferences;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.SeekBar;

import java.io.IOException;

public class AlarmActivity extends AppCompatActivity implements View.OnClickListener
{
    private View leftPanel=null,rightPanel=null;
    private SeekBar intervalBar;
    /**
     * The blink delay in milliseconds stays between minInterval and maxInterval, 100 to 1000, and
     * starts at the slowest value.
     */
    private int maxInterval=1000;
    private int minInterval=100;
    private int blinkInterval=maxInterval;
    private Handler handler=new Handler();
    private MediaPlayer player=null;
    private int colorOne=0xFF011EFF;
    private int colorTwo=0xFFFE0000;
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // Both window settings apply only to this activity's window, so they end when it closes.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        WindowManager.LayoutParams attrs=getWindow().getAttributes();
        attrs.screenBrightness=1.0f;
        getWindow().setAttributes(attrs);

        setContentView(R.layout.a7);
        Toolbar toolbar=(Toolbar) findViewById(R.id.dp);
        setSupportActionBar(toolbar);
        getSupportActionBar().setHomeButtonEnabled(true);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowTitleEnabled(false);

        leftPanel=findViewById(R.id.dm);
        rightPanel=findViewById(R.id.dn);
        // The runnable field is set when the object is built, so it already exists here, and the
        // first swap comes 1000 ms later.
        handler.postDelayed(blinkRunnable,blinkInterval);
        intervalBar=(SeekBar)findViewById(R.id.seekbar);

        if(getIntent().hasExtra("style"))
        {
            // Any value other than 1 selects the white and red pair with raw sound a. The fallback
            // of 1 is never used, because hasExtra was checked first.
            int which=getIntent().getIntExtra("style",1);
            if(which==1)
            {
                colorOne=0xFF011EFF;
                colorTwo=0xFFFE0000;
                player=MediaPlayer.create(this, R.raw.b);
            }
            else
            {
                colorOne=0xFFFFFFFF;
                colorTwo=0xFFFF0000;
                player=MediaPlayer.create(this, R.raw.a);
            }

        }
        else
        {
            // Without the extra the screen keeps style 1: its colours are the defaults above.
            player=MediaPlayer.create(this, R.raw.b);
        }

        leftPanel.setBackgroundColor(colorOne);
        rightPanel.setBackgroundColor(colorTwo);

        // Looping is set even when sound is off; the player then never starts, but onDestroy still
        // stops and releases it.
        player.setLooping(true);
        SharedPreferences sharedPrefs= PreferenceManager.getDefaultSharedPreferences(this);
        // The "Sound" preference defaults to on when it has never been saved.
        boolean isSoundOn=sharedPrefs.getBoolean("Sound",true);
        if(isSoundOn)
        {
            try
            {
                // create returns a player that is already prepared. stop moves it to the stopped
                // state, from which prepare is allowed again before start. An IOException leaves
                // the screen blinking with no sound.
                player.stop();
                player.prepare();
                player.start();
            }
            catch(IOException e)
            {

            }
        }



        // Progress runs from 0 to 900 and the interval is 1000 minus progress: 0 gives 1000 ms,
        // 450 gives 550 ms and 900 gives the 100 ms floor, so moving right blinks faster.
        intervalBar.setMax(maxInterval-minInterval);
        intervalBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                blinkInterval=maxInterval-progress;
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        });

    }


    Runnable blinkRunnable=new Runnable() {
        @Override
        public void run() {
            // The left panel's selected flag records which phase is showing; it is flipped first
            // and then both panels are painted to match.
            leftPanel.setSelected(!leftPanel.isSelected());
            if(leftPanel.isSelected())
            {
                rightPanel.setBackgroundColor(colorOne);
                leftPanel.setBackgroundColor(colorTwo);
            }
            else
            {
                leftPanel.setBackgroundColor(colorOne);
                rightPanel.setBackgroundColor(colorTwo);
            }
            handler.postDelayed(blinkRunnable,blinkInterval);
        }
    };


    @Override
    protected void onDestroy() {
        super.onDestroy();
        try
        {
            player.stop();
            player.release();
        }
        catch(Exception e)
        {
            e.printStackTrace();
        }
        // Without this the runnable would keep reposting itself and touching the panels after the
        // activity is gone.
        handler.removeCallbacks(blinkRunnable);
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);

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
