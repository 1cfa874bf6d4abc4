/*
 * Shows a banner: onCreate keeps the window on at full brightness, starts one endless linear slide
 * on the text view, and a TextWatcher copies each edit of the input into that view and restarts
 * the same Animation object so the slide is measured against the new text. The toolbar's Up arrow
 * finishes the activity.
 */
package com.evnovik.flashlight;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.MenuItem;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.TranslateAnimation;
import android.widget.EditText;
import android.widget.TextView;

/**
 * LED banner: the typed text scrolls across a dark screen that is kept on at full brightness.
 */
public class LedActivity extends AppCompatActivity
{
    private TextView ledText=null;
    private EditText ledInput=null;
    private Animation scrollAnimation=null;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // The screen flag stops the display timing out while the banner shows; screenBrightness
        // 1.0f is the top of the 0 to 1 range, applies to this window only, and takes effect once
        // setAttributes hands the attributes back.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        WindowManager.LayoutParams attrs=getWindow().getAttributes();
        attrs.screenBrightness=1.0f;
        getWindow().setAttributes(attrs);

        setContentView(R.layout.led);
        Toolbar toolbar=(Toolbar) findViewById(R.id.dp);
        setSupportActionBar(toolbar);
        // getSupportActionBar is called only after setSupportActionBar, so these calls set up the
        // toolbar found above; with the title hidden it shows just the Up arrow.
        getSupportActionBar().setHomeButtonEnabled(true);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowTitleEnabled(false);

        ledText=(TextView)findViewById(R.id.led_text);
        ledInput=(EditText)findViewById(R.id.led_input);

        // Each run starts with the text just past the right edge of its parent and ends with it
        // just past the left edge. The text view sits in a HorizontalScrollView, so it is as wide
        // as its text and long text is not cut off.
        scrollAnimation=new TranslateAnimation(Animation.RELATIVE_TO_PARENT,1f,
                Animation.RELATIVE_TO_SELF,-1f,Animation.ABSOLUTE,0f,Animation.ABSOLUTE,0f);
        // A run takes 6000 ms whatever its length, so wider text moves faster: with a 1000 px
        // parent and 500 px of text the view travels 1500 px, at 250 px per second.
        scrollAnimation.setDuration(6000);
        scrollAnimation.setInterpolator(new LinearInterpolator());
        // Repeats use the default restart mode, so every run jumps back to the right edge.
        scrollAnimation.setRepeatCount(Animation.INFINITE);
        ledText.startAnimation(scrollAnimation);

        ledInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // toString drops the input's composing spans. Restarting the animation makes it
                // measure the new text width.
                ledText.setText(s.toString());
                ledText.startAnimation(scrollAnimation);
            }
        });
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int mId=item.getItemId();
        // The Up arrow arrives as android.R.id.home; the call still falls through to super, whose
        // result is returned for every item.
        if(mId==android.R.id.home)
        {
            this.finish();
        }
        return super.onOptionsItemSelected(item);
    }
}
