/*
 * Runs the main flashlight screen. A power button drives the torch through the FlashController
 * singleton, the gear view's level turns steady light into blinking, and two menus open other
 * screens. Every light change goes through setLightState, which switches the torch, swaps the lamp
 * image and, when asked, animates the menu layout. Blinking is one cycleTask reposted on the
 * main-thread handler by scheduleCycle, and gearLevel, gearRunning and delayIndex are the shared
 * state that picks each delay. A battery receiver registered in setupDevice and removed in
 * onDestroy estimates remaining run time, and the compass listener is registered in onResume and
 * removed in onPause.
 */
package com.evnovik.flashlight;

import guide.tour.view.TourSequence;
import guide.tour.view.TourStep;

import android.Manifest;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.hardware.SensorManager;
import android.media.AudioManager;
import android.media.SoundPool;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.OvershootInterpolator;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.android.internal.os.PowerProfile;
import com.evnovik.flashlight.view.CompassSensor;
import com.evnovik.flashlight.view.CompassView;
import com.evnovik.flashlight.view.GearView;
import com.github.clans.fab.FloatingActionMenu;

public class MainActivity extends Activity implements View.OnClickListener
{
    /**
     * CONSTANTS
     */
    private final int requestCode = 4096;

    // DEFAULT
    private Button powerButton;
    private ImageView lightImage;
    private View soundButton;
    private ImageView overlayImage;
    private TextView batteryText;
    private LinearLayout menuLayout;
    /**
     * Found in initViews and used only as the target of the second tutorial step.
     */
    private TextView menuTitle = null;

    // GEAR
    private GearView gearView;
    /**
     * Blink speed. 1 means steady light, and 2 to 10 blink with a delay of 1200 - level * 100 ms.
     * 11, which is also what a reported level of 0 becomes, follows gearDelays.
     */
    private int gearLevel = 1;
    /**
     * True while the blink cycle is active. setGearLevel sets it, and cycleTask reads it to choose
     * between toggling the light and restoring steady light.
     */
    private boolean gearRunning = false;
    private SoundPool soundPool;
    private int soundId;

    /**
     * Per-step delays in milliseconds for level 11: three of 500, three of 1000, then three of
     * 500. Each entry times one on phase and the off phase after it.
     */
    private final int[] gearDelays = {500, 500, 500, 1000, 1000, 1000, 500, 500, 500};
    /**
     * Position in gearDelays. It advances after each off phase at level 11. The power button and
     * every menu entry reset it to 0, so the pattern restarts from the first entry.
     */
    private int delayIndex = 0;

    // MENU
    private Dialog menuDialog = null;

    private CompassSensor compassSensor;
    private CompassView compassView;

    private FloatingActionMenu actionMenu;

    public MainActivity() { }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        resumed = true;

        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        // requestWindowFeature must come before setContentView, or the platform throws, so this
        // order is fixed.
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        setContentView(R.layout.a4);

        // initViews must run before setupDevice, because setupDevice uses powerButton, lightImage,
        // gearView and soundButton, which are looked up here.
        initViews();

        setupDevice();
    }

    /**
     * This method initializes the views and installs click listeners.
     * It is called after the UI content view is installed.
     */
    private void initViews()
    {
        // TITLE
        menuTitle = (TextView) findViewById(R.id.d5);

        // GEAR
        menuLayout = (LinearLayout) findViewById(R.id.dc);

        gearView = (GearView) findViewById(R.id.d2);

        // BUTTONS
        powerButton = (Button) findViewById(R.id.cm);
        soundButton = findViewById(R.id.d4);
        compassView = (CompassView) findViewById(R.id.cl);

        // IMAGES
        lightImage = (ImageView) findViewById(R.id.d3);
        overlayImage = (ImageView) findViewById(R.id.d1);

        // MENUS
        actionMenu = (FloatingActionMenu) findViewById(R.id.d6);
        actionMenu.setIconAnimated(false);
        actionMenu.setClosedOnTouchOutside(true);

        // All six floating-menu entries go to onClick, which switches on the view id.
        findViewById(R.id.da).setOnClickListener(this);
        findViewById(R.id.d7).setOnClickListener(this);
        findViewById(R.id.d8).setOnClickListener(this);
        findViewById(R.id.d_).setOnClickListener(this);
        findViewById(R.id.d9).setOnClickListener(this);
        findViewById(R.id.db).setOnClickListener(this);

        // Compass sensor
        compassSensor = new CompassSensor(this);
        // The sensor is given the compass view here, but it starts listening only when onResume
        // registers it.
        compassSensor.compassView = compassView;

        // BATTERY
        batteryText = (TextView) findViewById(R.id.de);

        // Runs last because both tour steps target views looked up above (gearView and menuTitle).
        setupTutorial();
    }

    private void setupTutorial() {
        // Steps run in the order they are added: the gear view first, then the title. Each has a
        // 400 delay and its own singleUse key.
        TourStep gearTarget = new TourStep.Builder(this).setTarget(gearView).setContentText(getString(R.string.c9)).setDelay(400).singleUse("gear").build();
        TourStep menuTarget = new TourStep.Builder(this).setTarget(menuTitle).setDelay(400).singleUse("menu").setContentText(getString(R.string.al)).build();

        new TourSequence()
                .addStep(gearTarget)
                .addStep(menuTarget)
                .start();
    }

    /**
     * Runs on each ACTION_BATTERY_CHANGED broadcast and rewrites batteryText with the level and an
     * estimate of remaining run time.
     */
    private BroadcastReceiver batteryReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            if(intent.getAction().equalsIgnoreCase(Intent.ACTION_BATTERY_CHANGED))
            {
                // The level defaults to 0 when the extra is missing, which makes the remaining
                // charge 0.
                int level = intent.getIntExtra("level", 0);

                // Remaining charge is capacity times the level percent, truncated to an int, then
                // divided by averagePower. Example: capacity 3000 and level 50 give 1500, and with
                // averagePower 400 the result is 3.75.
                float time = (float) ((int) (batteryCapacity * level / 100.0) / averagePower);
                // Splits the estimate into its whole part and 60 times its fraction, so 3.75
                // becomes 3 and 45, each followed by its unit string.
                String timeLeft = ((int) time) + " " + getString(R.string.ay) + " " + ((int) (60 * (time - ((int) time)))) + " " + getString(R.string.bn) + " ";
                batteryText.setText(getString(R.string.ao, level, timeLeft));
            }
        }
    };

    /**
     * Both values are set in setupDevice before the receiver is registered, so onReceive sees them
     * filled in.
     */
    private double batteryCapacity;
    private double averagePower;
    private IntentFilter batteryFilter = null;

    private void setupDevice()
    {
        PowerProfile powerProfile = new PowerProfile(this);

        double usageScreenOn = powerProfile.getAveragePower(PowerProfile.POWER_SCREEN_ON);
        double usageCPU = powerProfile.getAveragePower(PowerProfile.POWER_CPU_ACTIVE);
        double usageWIFI = powerProfile.getAveragePower(PowerProfile.POWER_WIFI_ON);

        batteryCapacity = powerProfile.getBatteryCapacity();
        // If the profile reports a capacity of 0, the code falls back to 3000 so the estimate is
        // not forced to 0.
        batteryCapacity = (batteryCapacity == 0) ? 3000 : batteryCapacity;

        averagePower = usageScreenOn + usageCPU + usageCPU + usageWIFI;

        batteryFilter = new IntentFilter();
        batteryFilter.addAction(Intent.ACTION_BATTERY_CHANGED);

        // This is the only registration, and it pairs with unregisterReceiver in onDestroy. The
        // capacity and power values must already be set before this line.
        registerReceiver(batteryReceiver, batteryFilter);

        // From Android M the camera permission is checked at run time. If it is missing, the code
        // sends the request and does not open the camera here. Earlier versions open the camera
        // straight away.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
        {
            if (checkSelfPermission(Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED)
            {
                requestPermissions(new String[]{ Manifest.permission.CAMERA }, requestCode);
            }
            else
            {
                FlashController.getInstance().openCamera(this, true);
            }
        }
        else
        {
            FlashController.getInstance().openCamera(this, true);
        }

        // Both bitmaps must be loaded before setLightState runs below, because it shows one of
        // them.
        onBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.ef);
        offBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.eg);

        powerButton.setOnClickListener(this);

        // A launch with the FromWidget extra only shows onBitmap. It leaves the button unselected
        // and does not touch the torch. Any other launch selects the button and turns the light on
        // with the menu animation.
        if (getIntent().hasExtra("FromWidget"))
        {
            lightImage.setImageBitmap(onBitmap);
        }
        else
        {
            powerButton.setSelected(true);
            setLightState(powerButton.isSelected(), true);
        }

        gearView.setLevelChangeListener(gearListener);

        soundButton.setOnClickListener(this);

        // Allows one stream at a time. The single click sound loaded next is what playClick and
        // toggleSound play.
        soundPool = new SoundPool(1, AudioManager.STREAM_MUSIC, 5);
        soundId = soundPool.load(this, R.raw.c, 1);

        // The sound button's selected state mirrors the Sound preference, which is true by
        // default.
        soundButton.setSelected(PreferenceManager.getDefaultSharedPreferences(this).getBoolean("Sound", true));
    }

    private Bitmap onBitmap;
    private Bitmap offBitmap;
    /**
     * Handles every light change. It reopens the camera through FlashController on each call, so a
     * camera released for another screen is ready again at the next change. With true it shows
     * offBitmap and returns early if the torch is already on, which skips both the reschedule and
     * the animation. Otherwise it turns the torch on and schedules the blink task. With false it
     * shows onBitmap, turns the torch off and drops any pending task.
     */
    public void setLightState(boolean isOnOrOff, boolean shouldAnim)
    {
        FlashController.getInstance().openCamera(this, true);

        if (isOnOrOff)
        {
            lightImage.setImageBitmap(offBitmap);
        }
        else
        {
            lightImage.setImageBitmap(onBitmap);
        }

        if (isOnOrOff)
        {
            if (FlashController.getInstance().isTorchOn())
                return;

            FlashController.getInstance().turnOn(this);

            // At gearLevel 1 this still posts cycleTask once. With gearRunning false, that run
            // just calls setLightState(true) again, which returns early, so no loop forms.
            scheduleCycle();
        }
        else
        {
            FlashController.getInstance().turnOff();

            // This also cancels blinking, which is why cycleTask reposts itself only after calling
            // setLightState.
            handler.removeCallbacks(cycleTask);
        }

        if (shouldAnim)
            animateMenu(isOnOrOff);
    }

    /**
     * true loads R.anim.l and leaves menuLayout INVISIBLE when the animation ends. false loads
     * R.anim.k and leaves it VISIBLE. setLightState passes the light state, so the layout hides
     * when the light comes on.
     */
    private void animateMenu(final boolean shouldShow)
    {
        Animation menuAnim;
        if (shouldShow)
        {
            menuAnim = AnimationUtils.loadAnimation(this, R.anim.l);
        }
        else
        {
            menuAnim = AnimationUtils.loadAnimation(this, R.anim.k);
        }

        // Update the layout's visibility once the animation ends
        menuAnim.setAnimationListener(new Animation.AnimationListener()
        {
            @Override
            public void onAnimationStart(Animation animation) {}
            @Override
            public void onAnimationRepeat(Animation animation) {}
            @Override
            public void onAnimationEnd(Animation animation)
            {
                menuLayout.setVisibility((shouldShow) ? View.INVISIBLE : View.VISIBLE);
            }
        });

        menuLayout.startAnimation(menuAnim);
    }

    /**
     * Called from the gear view's listener, and a level of 0 is stored as 11. Level 1 stops the
     * cycle and restores the light to the power button's state without animation. Any other level
     * starts the cycle if it is idle. If the cycle is already running, only gearLevel changes, and
     * the next scheduleCycle call picks it up.
     */
    public void setGearLevel(final int level)
    {
        this.gearLevel = (level == 0) ? 11 : level;

        if(gearLevel == 1)
        {
            gearRunning = false;
            handler.removeCallbacks(cycleTask);

            setLightState(powerButton.isSelected(), false);
        }
        else if(!gearRunning)
        {
            gearRunning = true;

            scheduleCycle();
        }
    }

    /**
     * Runs on the main thread through the handler, so it may touch views. While the power button
     * is unselected it does nothing, which ends the cycle. When blinking, it flips gearView's
     * selected flag, mirrors that in the torch and reposts itself. The repost must come after
     * setLightState, because the off branch there removes pending callbacks.
     */
    Runnable cycleTask = new Runnable()
    {
        @Override
        public void run()
        {
            if (powerButton.isSelected())
            {
                if (gearRunning)
                {
                    gearView.setSelected(!gearView.isSelected());

                    setLightState(gearView.isSelected(), false);

                    scheduleCycle();

                    // Advances only after an off phase, so each gearDelays entry times an on phase
                    // and the following off phase. Index 8 wraps back to 0.
                    if(!gearView.isSelected() && gearLevel == 11)
                    {
                        delayIndex = (delayIndex + 1) % gearDelays.length;
                    }
                }
                else
                {
                    setLightState(powerButton.isSelected(), false);
                }
            }
        }
    };

    /**
     * Created on the activity's thread, so posted tasks run on the main looper.
     */
    @SuppressLint("HandlerLeak")
    private Handler handler = new Handler();

    /**
     * Removes any pending cycleTask before posting. This keeps at most one queued, even when
     * setLightState and cycleTask both call this in the same run. Example: level 4 gives 1200 -
     * 400 = 800 ms, while level 11 uses gearDelays[delayIndex].
     */
    public void scheduleCycle()
    {
        handler.removeCallbacks(cycleTask);

        if(gearLevel == 11)
        {
            handler.postDelayed(cycleTask, gearDelays[delayIndex]);
        }
        else
        {
            int delay = 1200 - gearLevel * 100;

            handler.postDelayed(cycleTask, delay);
        }
    }

    /**
     * Flips the sound button and plays the click only when sound is being turned on. The new state
     * is stored under Sound with apply.
     */
    public void toggleSound()
    {
        if (soundButton.isSelected())
        {
            soundButton.setSelected(false);
        }
        else
        {
            soundButton.setSelected(true);

            soundPool.play(soundId, 1, 1, 1, 0, 1F);
        }

        PreferenceManager.getDefaultSharedPreferences(this).edit().putBoolean("Sound", soundButton.isSelected()).apply();
    }

    /**
     * Reads the Sound preference rather than the button. soundPool is null once onPause or
     * onDestroy has released it, and playback is then skipped.
     */
    public void playClick()
    {
        if(PreferenceManager.getDefaultSharedPreferences(this).getBoolean("Sound", true) && soundPool != null && soundId != 0)
        {
            soundPool.play(soundId, 1, 1, 1, 0, 1F);
        }
    }

    @Override
    public void onClick(View clickedView)
    {
        switch (clickedView.getId())
        {
            // Flips the power button and applies the new state with animation. delayIndex is reset
            // so level-11 blinking restarts at the first delay.
            case R.id.cm:
                powerButton.setSelected(!powerButton.isSelected());
                playClick();
                setLightState(powerButton.isSelected(), true);
                delayIndex = 0;
                break;

            case R.id.d4:
                toggleSound();
                break;

            // Opens the dialog menu, whose entries are wired up in showMenu.
            case R.id.d7:
                playClick();
                showMenu();
                actionMenu.close(false);
                break;


            // This case and the R.id.da case also release the FlashController camera before
            // starting their screen. The next setLightState call reopens it.
            case R.id.d8:
                playClick();
                powerButton.setSelected(false);
                setLightState(powerButton.isSelected(), true);
                delayIndex = 0;
                FlashController.getInstance().releaseCamera();
                startActivity(new Intent(this, GlassLightActivity.class));
                actionMenu.close(false);
                break;

            // Like the cases below, switches the light off, which cancels any blinking, before
            // starting another screen. Floating-menu entries also close that menu without
            // animation.
            case R.id.d9:
                powerButton.setSelected(false);
                setLightState(powerButton.isSelected(), true);
                delayIndex = 0;
                playClick();
                startActivity(new Intent(this, GradientActivity.class));
                actionMenu.close(false);
                break;

            case R.id.d_:
                powerButton.setSelected(false);
                setLightState(powerButton.isSelected(), true);
                delayIndex = 0;
                playClick();
                Intent rulerIntent = new Intent(this, RulerActivity.class);
                startActivity(rulerIntent);
                actionMenu.close(false);
                break;

            case R.id.da:
                powerButton.setSelected(false);
                setLightState(powerButton.isSelected(), true);
                delayIndex = 0;
                playClick();
                FlashController.getInstance().releaseCamera();
                startActivity(new Intent(this, MirrorActivity.class));
                actionMenu.close(false);
                break;

            case R.id.db:
                powerButton.setSelected(false);
                playClick();
                setLightState(powerButton.isSelected(), true);
                delayIndex = 0;
                startActivity(new Intent(this, SettingActivity.class));
                actionMenu.close(false);
                break;

            // Entries g2 to g7 come from the dialog menu and do not close actionMenu.
            case R.id.g2:
                powerButton.setSelected(false);
                playClick();
                setLightState(powerButton.isSelected(), true);
                delayIndex = 0;
                startActivity(new Intent(this, LedActivity.class));
                break;

            // This case and the next both start AlarmActivity and differ only in the style extra,
            // 1 or 2.
            case R.id.g3:
                powerButton.setSelected(false);
                playClick();
                setLightState(powerButton.isSelected(), true);
                delayIndex = 0;
                Intent policeIntent = new Intent(this, AlarmActivity.class);
                policeIntent.putExtra("style", 1);
                startActivity(policeIntent);
                break;

            case R.id.g4:
                powerButton.setSelected(false);
                playClick();
                setLightState(powerButton.isSelected(), true);
                delayIndex = 0;
                Intent sosIntent = new Intent(this, AlarmActivity.class);
                sosIntent.putExtra("style", 2);
                startActivity(sosIntent);
                break;

            case R.id.g5:
                powerButton.setSelected(false);
                playClick();
                setLightState(powerButton.isSelected(), true);
                delayIndex = 0;
                startActivity(new Intent(this, HelpActivity.class));
                break;

            case R.id.g6:
                powerButton.setSelected(false);
                playClick();
                setLightState(powerButton.isSelected(), true);
                delayIndex = 0;
                startActivity(new Intent(this, BallroomActivity.class));
                break;

            case R.id.g7:
                powerButton.setSelected(false);
                playClick();
                setLightState(powerButton.isSelected(), true);
                delayIndex = 0;
                startActivity(new Intent(this, LoveActivity.class));
                break;
        }
    }

    // DIALOG MENU
    private void showMenu()
    {
        // The overlay is shown on each call and is hidden only by the dialog's cancel listener.
        overlayImage.setVisibility(View.VISIBLE);

        // The dialog and its listeners are built once, on first use, and reused afterwards, so
        // click listeners are never attached twice.
        if (menuDialog != null)
        {
            menuDialog.show();
        }
        else
        {
            menuDialog = new Dialog(this, R.style.j0);

            LayoutInflater inflater = LayoutInflater.from(this);

            final View menuView = inflater.inflate(R.layout.bn, null);

            menuView.findViewById(R.id.g2).setOnClickListener(this);
            menuView.findViewById(R.id.g3).setOnClickListener(this);
            menuView.findViewById(R.id.g4).setOnClickListener(this);
            menuView.findViewById(R.id.g5).setOnClickListener(this);
            menuView.findViewById(R.id.g6).setOnClickListener(this);
            menuView.findViewById(R.id.g7).setOnClickListener(this);

            menuDialog.setContentView(menuView);

            menuDialog.setCancelable(true);
            // Back cancels the dialog, which also hides the overlay, while touches outside it are
            // ignored.
            menuDialog.setCanceledOnTouchOutside(false);
            menuDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
            {
                @Override
                public void onCancel(DialogInterface dialogInterface)
                {
                    overlayImage.setVisibility(View.GONE);
                }
            });

            // Runs on every show, so the slide-in plays again each time the reused dialog opens.
            menuDialog.setOnShowListener(new DialogInterface.OnShowListener()
            {
                @Override
                public void onShow(DialogInterface dialogInterface)
                {
                    final View rlTopMenu = menuView.findViewById(R.id.ds);

                    // ObjectAnimator and setTranslationX need API 11. On older versions the panel
                    // appears without sliding.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
                    {
                        ObjectAnimator anim = ObjectAnimator.ofFloat(rlTopMenu, "translationX", -rlTopMenu.getWidth(), 0);
                        anim.setDuration(1200);
                        anim.setInterpolator(new OvershootInterpolator(1.2f));
                        // The later setDuration call wins, so the slide takes 1000 ms.
                        anim.setDuration(1000);

                        AnimatorSet animSet = new AnimatorSet();
                        animSet.play(anim);

                        // Moves the panel one width to the left before the animator starts,
                        // matching the animation's start value.
                        rlTopMenu.setTranslationX(-rlTopMenu.getWidth());

                        animSet.start();
                    }
                }
            });

            Window window = menuDialog.getWindow();

            WindowManager windowManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
            // Stretches the dialog window to the full display size.
            window.setLayout(windowManager.getDefaultDisplay().getWidth(), windowManager.getDefaultDisplay().getHeight());
            window.setWindowAnimations(R.style.j1);

            menuDialog.show();
        }
    }

    private GearView.OnLevelChangeListener gearListener = new GearView.OnLevelChangeListener()
    {
        @Override
        public void onLevelChanged(int level)
        {
            setGearLevel(level);
        }
    };

    @Override
    protected void onDestroy()
    {
        super.onDestroy();

        // Pairs with the registration in setupDevice.
        unregisterReceiver(batteryReceiver);

        FlashController.getInstance().turnOff();

        // soundPool may already be null if onPause released it while finishing.
        if (soundPool != null)
        {
            soundPool.release();
            soundPool = null;
        }

        FlashController.getInstance().releaseCamera();

        handler.removeCallbacks(cycleTask);

        if(compassSensor != null)
            compassSensor.unregister();
    }

    boolean resumed = false;

    @Override
    protected void onResume()
    {
        super.onResume();

        resumed = true;

        // Registers directly through the sensor's own manager and sensor fields. compassSensor is
        // created in initViews from onCreate, so it is non-null here.
        compassSensor.sensorManager.registerListener(compassSensor, compassSensor.compassSensor, SensorManager.SENSOR_DELAY_GAME);
    }

    @Override
    protected void onPause()
    {
        super.onPause();

        if(compassSensor != null)
            compassSensor.unregister();

        resumed = false;

        // Stops blinking while the screen is in the background, and nothing in onResume reposts
        // it. Unless the activity is finishing, the torch stays in its last state.
        handler.removeCallbacks(cycleTask);

        // When finishing, the torch and sound pool are released here as well as in onDestroy. The
        // null check there turns the second sound-pool release into a no-op.
        if(this.isFinishing())
        {
            FlashController.getInstance().turnOff();

            if (soundPool != null)
            {
                soundPool.release();
                soundPool = null;
            }

            handler.removeCallbacks(cycleTask);
        }
    }
}
