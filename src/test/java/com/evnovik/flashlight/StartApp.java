/*
 * Launches the app in Robolectric as a device would and reports what ends up on screen. The order
 * matters: media and frame settings are applied before anything is built. The services the
 * application queued are created and given a start command before the activity exists. The screen
 * is read only after the looper has run for two seconds, so delayed posts have fired. printTexts()
 * walks the decor view depth first and skips hidden branches.
 */
package com.evnovik.flashlight;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;


import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

/**
 * Starts the app the way a device would, with Robolectric as its host: mvn -q test -Dtest=StartApp
 * (-Dactivity=RulerActivity opens that screen instead; -Dstyle=1 or 2 gives AlarmActivity its
 * style, as the main screen's menu does). Prints the texts on screen and saves a PNG
 * of the window under target/. It asserts nothing and is left out of the plain test run.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

    @Test
    public void start() throws Exception {
        // Robolectric has no media files to play; every source gets a second of silence.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
        // Frames come at the looper's clock, so a screen that animates for ever still lets it idle.
        ShadowChoreographer.setPaused(true);
        Application app = RuntimeEnvironment.getApplication();
        // The user allows the camera at the prompt.
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA);

        // Services that the app started, started as the system would.
        Intent service;
        while ((service = shadowOf(app).getNextStartedService()) != null) {
            Class<?> type = Class.forName(service.getComponent().getClassName());
            // Each service gets no flags and start id 1; a class that cannot be loaded or is not a
            // Service throws and ends the run.
            Robolectric.buildService(type.asSubclass(android.app.Service.class), service).create().startCommand(0, 1);
        }

        String name = System.getProperty("activity", "");
        // An empty or unset activity property selects the package's launch intent; otherwise the
        // value is taken as a simple class name inside this package.
        Intent intent = name.isEmpty()
                ? app.getPackageManager().getLaunchIntentForPackage(app.getPackageName())
                : new Intent().setComponent(new ComponentName(app, "com.evnovik.flashlight." + name));
        if (System.getProperty("style") != null) {
            // Integer.getInteger parses the same property as a number, so -Dstyle=2 passes 2.
            intent.putExtra("style", Integer.getInteger("style"));
        }
        Class<?> type = Class.forName(intent.getComponent().getClassName());
        Activity activity = Robolectric.buildActivity(type.asSubclass(Activity.class), intent).setup().get();
        // Two seconds of looper time let delayed posts run before the screen is read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));

        View root = activity.getWindow().getDecorView();
        System.out.println("== " + type.getSimpleName());
        printTexts(root);
        // The bitmap takes the decor view's laid-out size, so the PNG matches the window
        // Robolectric gave the activity.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        // target is resolved against the working directory, which under Maven is the project root;
        // the file is named after the activity class.
        File png = new File("target", type.getSimpleName() + ".png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("== saved " + png.getAbsolutePath());
    }

    private static void printTexts(View view) {
        // A view that is not visible hides its whole subtree, so recursion stops there.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        // Buttons and other TextView subclasses are printed too; empty texts are skipped.
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println(((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                printTexts(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
