/*
 * Application start-up: when the notification-tool preference is on, which is its default,
 * AppService is started as soon as the process starts, and Crashlytics is set up through Fabric
 * with debug output off.
 */
package com.evnovik.flashlight;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.preference.PreferenceManager;
import android.support.multidex.MultiDexApplication;

import com.crashlytics.android.Crashlytics;

import io.fabric.sdk.android.Fabric;
import io.fabric.sdk.android.Kit;

public class FlashLightApp extends MultiDexApplication
{
    @Override
    public void onCreate()
    {
        super.onCreate();
        BackgroundTask task=new BackgroundTask();
        task.execute();
        //启动服务
        SharedPreferences sharedPrefs= PreferenceManager.getDefaultSharedPreferences(this);
        // The key and the true default match the check AppService makes before posting its
        // notification, so the service only runs when that notification would be wanted.
        boolean isOn=sharedPrefs.getBoolean(SettingActivity.notificationToolKey,true);
        if(isOn) {
            startService(new Intent(this, AppService.class));
        }
        //初始化Crashlytics
        Fabric.with(new Fabric.Builder(this)
                .kits(new Kit[]{new Crashlytics()})
                .debuggable(false)
                .build());

    }

    class BackgroundTask extends AsyncTask<Void, Void, Void> {

        @Override
        protected Void doInBackground(Void... params) {

            return null;
        }
    }

}
