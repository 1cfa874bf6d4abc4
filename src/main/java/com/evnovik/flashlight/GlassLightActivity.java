/*
 * Shows a square camera preview with a vertical zoom slider and a torch that cycles through three
 * modes from an options-menu item. In mode 1 a light-sensor listener turns the torch on below 30
 * lux and off otherwise. Mode 2 unregisters that listener and forces the torch on, and mode 3
 * turns it off. onResume reapplies the current mode and onPause unregisters the sensor, so the
 * listener runs only while the screen is active. The preview reports back through CameraCallback:
 * onPreviewStarted sizes the slider to the camera's zoom range, and onCameraFailed stops the
 * slider from touching the camera. onCreate also shows hints on first launch, sizes the views to
 * 85% of the screen width and plays an intro animation after one second.
 */
package com.evnovik.flashlight;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.annotation.SuppressLint;
import android.hardware.Camera;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.Toast;

import com.evnovik.flashlight.view.GlassLightSurfacePreview;
import com.evnovik.flashlight.view.VerticalSeekBar;

public class GlassLightActivity extends AppCompatActivity implements GlassLightSurfacePreview.CameraCallback {

    /**
     * Fetched only when mode 1 first registers a listener, so it stays null until then; stopSensor
     * checks it for null.
     */
    private SensorManager sensorManager;

    /**
     * Keeps registration and unregistration paired so the listener is never added twice. It is set
     * before the sensor lookup, so it reads true even when getDefaultSensor returns null and
     * nothing was registered.
     */
    private boolean sensorRegistered = false;

    /**
     * Created only when a light sensor exists; it is the instance that stopSensor passes to
     * unregisterListener.
     */
    private LightSensorListener lightListener;

    /**
     * 1 means the sensor decides, 2 means forced on, 3 means off. The value 0 only lasts until
     * onCreate sets 1, and the menu item cycles 1 → 2 → 3 → 1.
     */
    private int torchMode = 0;

    /**
     * Set when the camera fails. Once true, moving the zoom slider no longer touches the camera
     * parameters or hides the hints. Nothing resets it.
     */
    private boolean cameraFailed;

    /**
     * Brings the torch and the sensor in line with torchMode. It is called on each menu toggle and
     * on every onResume. Mode 1 registers the light listener unless one is already registered, so
     * a repeat call from onResume adds nothing. Modes 2 and 3 drive the torch on the
     * GlassLightSurfacePreview directly.
     */
    private void applyTorchMode() {
        if (torchMode == 1) {
            if (!this.sensorRegistered) {
                this.sensorRegistered = true;
                this.sensorManager = (SensorManager) this.getApplicationContext()
                        .getSystemService(SENSOR_SERVICE);
                Sensor defaultSensor = this.sensorManager.getDefaultSensor(Sensor.TYPE_LIGHT);
                if (defaultSensor != null) {
                    this.lightListener = new LightSensorListener();
                    this.sensorManager
                            .registerListener(lightListener, defaultSensor,
                                    SensorManager.SENSOR_DELAY_NORMAL);
                }
            }

        } else if (torchMode == 2) {
            // The listener is removed first so a later light reading cannot switch the forced-on
            // torch back off. Mode 3 is reached only through mode 2 in the menu cycle, and onPause
            // has already unregistered the listener before onResume, so it has no listener to
            // stop.
            stopSensor();
            ((GlassLightSurfacePreview) findViewById(R.id.cn)).turnOnTorch();
        } else if (torchMode == 3) {
            ((GlassLightSurfacePreview) findViewById(R.id.cn)).turnOffTorch();
        }
    }

    /**
     * Moves six images outward from their current offsets, all by the same distance d, along
     * directions 60 degrees apart. The factors 0.866 and 0.5 are cos 30° and sin 30°. For example,
     * with d = 100 px the second image ends 86.6 px right and 50 px up, which is still 100 px from
     * where it started. Each start value is read from the current translation, so a second call
     * would push the images a further d.
     */
    void playIntroAnimation() {
        ImageView introImage1 = (ImageView) findViewById(R.id.cq);
        ImageView introImage2 = (ImageView) findViewById(R.id.cr);
        ImageView introImage3 = (ImageView) findViewById(R.id.cs);
        ImageView introImage4 = (ImageView) findViewById(R.id.ct);
        ImageView introImage5 = (ImageView) findViewById(R.id.cu);
        ImageView introImage6 = (ImageView) findViewById(R.id.cv);

        // getDimension converts the dimension resource into pixels for the current display.
        float d = getResources().getDimension(R.dimen.df);

        ObjectAnimator anim0 = ObjectAnimator
                .ofFloat(introImage1, "translationY", introImage1.getTranslationY(),
                        introImage1.getTranslationY() - d);

        ObjectAnimator anim1 = ObjectAnimator
                .ofFloat(introImage2, "translationX", introImage2.getTranslationX(),
                        introImage2.getTranslationX() + (float) 0.866 * d);

        ObjectAnimator anim2 = ObjectAnimator
                .ofFloat(introImage2, "translationY", introImage2.getTranslationY(),
                        introImage2.getTranslationY() - (float) 0.5 * d);

        ObjectAnimator anim3 = ObjectAnimator
                .ofFloat(introImage3, "translationX", introImage3.getTranslationX(),
                        introImage3.getTranslationX() + (float) 0.866 * d);

        ObjectAnimator anim4 = ObjectAnimator
                .ofFloat(introImage3, "translationY", introImage3.getTranslationY(),
                        introImage3.getTranslationY() + (float) 0.5 * d);

        ObjectAnimator anim5 = ObjectAnimator
                .ofFloat(introImage4, "translationY", introImage4.getTranslationY(),
                        introImage4.getTranslationY() + d);

        ObjectAnimator anim6 = ObjectAnimator
                .ofFloat(introImage5, "translationX", introImage5.getTranslationX(),
                        introImage5.getTranslationX() - (float) 0.866 * d);

        ObjectAnimator anim7 = ObjectAnimator
                .ofFloat(introImage5, "translationY", introImage5.getTranslationY(),
                        introImage5.getTranslationY() + (float) 0.5 * d);

        ObjectAnimator anim8 = ObjectAnimator
                .ofFloat(introImage6, "translationX", introImage6.getTranslationX(),
                        introImage6.getTranslationX() - (float) 0.866 * d);

        ObjectAnimator anim9 = ObjectAnimator
                .ofFloat(introImage6, "translationY", introImage6.getTranslationY(),
                        introImage6.getTranslationY() - (float) 0.5 * d);

        AnimatorSet animatorSet = new AnimatorSet();
        // Chaining with() on the same builder starts all ten animators together, so the pairs of X
        // and Y moves combine into diagonal motion.
        animatorSet.play(anim0).with(anim1).with(anim2).with(anim3).with(anim4).with(anim5)
                .with(anim6).with(anim7).with(anim8).with(anim9);

        // The 1500 ms duration applies to every child animator in the set.
        animatorSet.setDuration(1500);
        animatorSet.addListener(new Animator.AnimatorListener() {

            @Override
            public void onAnimationStart(Animator animator) {

            }

            @Override
            public void onAnimationEnd(Animator animator) {
                // Hides the cp view only once the motion has finished, so the images are seen
                // moving before they go.
                findViewById(R.id.cp).setVisibility(View.GONE);
            }

            @Override
            public void onAnimationCancel(Animator animator) {

            }

            @Override
            public void onAnimationRepeat(Animator animator) {

            }
        });
        animatorSet.start();
    }

    /**
     * Switches the torch on each light reading at a fixed threshold of 30 lux. It has no band
     * between states, so 29.9 lux turns the torch on and 30 lux turns it off.
     */
    private class LightSensorListener implements SensorEventListener {

        /**
         * Holds only the latest reading and is read nowhere but onSensorChanged.
         */
        private float lastLux;

        @Override
        public final void onAccuracyChanged(Sensor sensor, int accuracy) {
        }

        @Override
        public final void onSensorChanged(SensorEvent event) {
            if (event.sensor.getType() == Sensor.TYPE_LIGHT) {
                lastLux = event.values[0];
                if (lastLux < 30) {
                    ((GlassLightSurfacePreview) findViewById(R.id.cn)).turnOnTorch();

                } else {
                    ((GlassLightSurfacePreview) findViewById(R.id.cn)).turnOffTorch();
                }
            }
        }
    }

    /**
     * Clears the flag before unregistering, so a later switch back to mode 1 registers again. A
     * call when nothing is registered does nothing.
     */
    private void stopSensor() {
        if (this.sensorRegistered && this.sensorManager != null) {
            this.sensorRegistered = false;
            this.sensorManager.unregisterListener(this.lightListener);
        }
    }

    /**
     * Sets the flag that makes the zoom slider skip the camera and the hints, then shows a short
     * toast. Hiding the cy view goes through runOnUiThread, so the visibility change runs on the
     * UI thread whatever thread the callback arrives on.
     */
    @Override
    public void onCameraFailed() {
        this.cameraFailed = true;
        Toast.makeText(this, R.string.aw, Toast.LENGTH_SHORT).show();
        if (findViewById(R.id.cy).getVisibility() == View.VISIBLE) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    findViewById(R.id.cy).setVisibility(View.GONE);
                }
            });
        }
    }

    /**
     * The slider range becomes 0 to the camera's getMaxZoom, so each progress step maps to one
     * zoom index. Resetting progress to 0 leaves the hints visible, because the slider listener
     * hides them only for progress above 0.
     */
    @Override
    public void onPreviewStarted() {
        ((SeekBar) findViewById(R.id.d0))
                .setMax(((GlassLightSurfacePreview) findViewById(R.id.cn)).getCameraParam()
                        .getMaxZoom());
        ((SeekBar) findViewById(R.id.d0)).setProgress(0);

    }

    /**
     * Adding 0.5 before the int cast rounds a positive result to the nearest pixel. For example,
     * 15 dp at density 1.5 gives 22.5 + 0.5 = 23 px instead of 22.
     */
    public int dpToPx(int dp) {
        float density = getResources().getDisplayMetrics().density;
        return (int) (dp * density + 0.5f);
    }

    /**
     * Sizes the preview and the cw view as squares whose side is 85% of the screen width, and
     * gives co the same height. On a 1080 px wide screen that is 918 px. The layout params are
     * changed in place during onCreate, and the first layout pass then reads them.
     */
    @SuppressLint("WrongViewCast")
    private void fitPreviewToScreen() {

        int w = (int) (getResources().getDisplayMetrics().widthPixels * 0.85F);
        findViewById(R.id.cn).getLayoutParams().width = w;
        findViewById(R.id.cn).getLayoutParams().height = w;

        findViewById(R.id.co).getLayoutParams().height = w;

        findViewById(R.id.cw).getLayoutParams().width = w;
        findViewById(R.id.cw).getLayoutParams().height = w;
    }

    /**
     * The "glass" key defaults to true, so the cx and cy hints appear on the first launch only.
     * The key is then written false right away with apply(), which saves it in the background.
     */
    private void showFirstRunHints() {
        boolean first_run = PreferenceManager.getDefaultSharedPreferences(this)
                .getBoolean("glass", true);
        if (first_run) {
            findViewById(R.id.cx).setVisibility(View.VISIBLE);
            findViewById(R.id.cy).setVisibility(View.VISIBLE);
            PreferenceManager.getDefaultSharedPreferences(this).edit().putBoolean("glass", false)
                    .apply();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.a3);

        // 调整下一步的提示到对应高度
        LinearLayout.LayoutParams p = (LinearLayout.LayoutParams) findViewById(R.id.cz)
                .getLayoutParams();
        // The bottom margin is 0 dp on screens shorter than 1920 px and 20 dp otherwise. At
        // density 3 the 20 dp becomes 60 px.
        p.bottomMargin = dpToPx(getResources().getDisplayMetrics().heightPixels < 1920 ? 0 : 20);
        findViewById(R.id.cz).setLayoutParams(p);

        // 初始为光线感应模式
        torchMode = 1;

        getSupportActionBar().setTitle(R.string.b0);
        getSupportActionBar().setHomeButtonEnabled(true);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        // 创建预览
        ((GlassLightSurfacePreview) findViewById(R.id.cn)).setCallback(this);
        ((GlassLightSurfacePreview) findViewById(R.id.cn)).enableParamConfig();

        // 显示首次提示
        showFirstRunHints();

        // 绑定SeekBar
        ((VerticalSeekBar) findViewById(R.id.d0))
                .setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        // Zoom is changed by reading the camera parameters, setting the zoom index
                        // and writing them back. A null parameter object skips the write but still
                        // lets the hints be hidden. After onCameraFailed none of this runs.
                        if (!cameraFailed) {
                            Camera.Parameters camParam = ((GlassLightSurfacePreview) findViewById(
                                    R.id.cn)).getCameraParam();
                            if (camParam != null) {
                                camParam.setZoom(progress);
                                ((GlassLightSurfacePreview) findViewById(R.id.cn))
                                        .setCameraParam(camParam);
                            }

                            if (progress > 0) {
                                // 出现了滑动则关闭第一次提示
                                if (findViewById(R.id.cx).getVisibility() == View.VISIBLE) {
                                    findViewById(R.id.cx).setVisibility(View.GONE);
                                }
                                if (findViewById(R.id.cy).getVisibility() == View.VISIBLE) {
                                    findViewById(R.id.cy).setVisibility(View.GONE);
                                }
                            }
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {

                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {

                    }
                });

        // The Handler is created on the main thread, so playIntroAnimation runs there about one
        // second after onCreate.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                playIntroAnimation();
            }
        }, 1000);

        fitPreviewToScreen();
    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        this.getMenuInflater().inflate(R.menu.a, menu);
        return super.onCreateOptionsMenu(menu);
    }

    /**
     * invalidateOptionsMenu in onOptionsItemSelected leads back here, so the icon always matches
     * the mode that was just applied.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        if (torchMode == 1) {
            menu.findItem(R.id.gb).setIcon(R.drawable.ck);
        } else if (torchMode == 2) {
            menu.findItem(R.id.gb).setIcon(R.drawable.cm);
        } else if (torchMode == 3) {
            menu.findItem(R.id.gb).setIcon(R.drawable.cl);
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                break;

            case R.id.gb:
                // Moves to the next mode, and applyTorchMode then starts or stops the sensor and
                // drives the torch to match.
                switch (torchMode) {
                    case 1:
                        torchMode = 2;
                        break;
                    case 2:
                        torchMode = 3;
                        break;
                    case 3:
                        torchMode = 1;
                        break;
                }
                applyTorchMode();
                invalidateOptionsMenu();

                break;

            default:
                break;
        }
        // Both handled items still fall through to the superclass, and its return value is passed
        // on.
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Removing the listener here means no light readings toggle the torch while the activity
        // is not in front; onResume registers it again in mode 1.
        stopSensor();
    }

    @Override
    protected void onResume() {
        super.onResume();
        applyTorchMode();
    }
}
