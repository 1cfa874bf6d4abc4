/*
 * Background service that keeps an ongoing notification of shortcut buttons. It also adds a small
 * floating view over the lock screen when the screen turns on inside a configured time window. A
 * receiver registered in onCreate turns system broadcasts into startService calls carrying the
 * private showfloat and removefloat actions, which onStartCommand carries out. The floatView field
 * links the two steps: the view added on show is the one removed when the user unlocks. The custom
 * notification_tool_enable_action broadcast cancels the notification.
 */
package com.evnovik.flashlight;

import android.app.KeyguardManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.PixelFormat;
import android.os.Build;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.support.v4.app.NotificationCompat;
import android.view.Gravity;
import android.view.WindowManager;
import android.widget.RemoteViews;

import java.util.Calendar;

public class AppService extends Service
{
    /**
     * The same id posts the notification and cancels it, so both must stay equal.
     */
    private final int notificationId=1;
    private NotificationManager notificationManager=null;
    private IntentFilter filter=null;
    private FloatView floatView;

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    public AppService()
    {
        filter=null;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        filter=new IntentFilter();
        filter.addAction("notification_tool_enable_action");
        filter.addAction(Intent.ACTION_SCREEN_ON);
        filter.addAction(Intent.ACTION_USER_PRESENT);

        // Registered here and unregistered in onDestroy; the pair must stay matched or the
        // receiver leaks or unregistering throws.
        registerReceiver(screenReceiver,filter);

        notificationManager=(NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);

        // The notification appears only when the notification-tool preference is on, which is its
        // default.
        if(PreferenceManager.getDefaultSharedPreferences(this).getBoolean(SettingActivity.notificationToolKey,true)) {
            showNotification();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        unregisterReceiver(screenReceiver);
    }

    private BroadcastReceiver screenReceiver=new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {

            SharedPreferences sharedPrefs=PreferenceManager.getDefaultSharedPreferences(context);
            // The float preference is read on every broadcast, so a settings change applies at the
            // next screen-on without restarting the service.
            boolean isWindowAllowed=sharedPrefs.getBoolean(SettingActivity.floatToolKey,true);

            Intent serviceIntent=new Intent(context,AppService.class);

            if (intent.getAction().equalsIgnoreCase("notification_tool_enable_action")) {
                notificationManager.cancel(notificationId);
            }
            else if (intent.getAction().equals(Intent.ACTION_SCREEN_ON)) {
                if(isWindowAllowed)
                {
                    serviceIntent.setAction("com.evnovik.flashlight.showfloat");
                    context.startService(serviceIntent);
                }
            }
            else if (intent.getAction().equals(Intent.ACTION_USER_PRESENT)) {
                serviceIntent.setAction("com.evnovik.flashlight.removefloat");
                context.startService(serviceIntent);
            }
        }
    };


    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        // A sticky restart by the system delivers a null intent, which is ignored here.
        if(intent!=null&&intent.getAction()!=null) {

            if (intent.getAction().equals("com.evnovik.flashlight.showfloat")) {
                KeyguardManager keyguardManager = (KeyguardManager) getSystemService(Context.KEYGUARD_SERVICE);
                boolean isLocked;
                // Below Jelly Bean isLocked is forced false, so no float is shown there; the
                // call's result is discarded.
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                    keyguardManager.inKeyguardRestrictedInputMode();
                    isLocked=false;
                }
                else
                {
                    isLocked=keyguardManager.inKeyguardRestrictedInputMode() || keyguardManager.isKeyguardLocked();
                }
                if (isLocked) {

                    //今の時刻
                    Calendar curCalendar=Calendar.getInstance();
                    curCalendar.setTimeInMillis(System.currentTimeMillis());
                    int curHour=curCalendar.get(Calendar.HOUR_OF_DAY);
                    int curMinute=curCalendar.get(Calendar.MINUTE);
                    boolean isShow=false;

                    //スタート時刻
                    int sHour=SettingActivity.getStartHour(this);
                    int sMinute=SettingActivity.getStartMinute(this);

                    //エンド時刻
                    int eHour=SettingActivity.getEndHour(this);
                    int eMinute=SettingActivity.getEndMinute(this);

                    // Same-hour windows. Start 9:10, end 9:30 shows from 9:10 to 9:30 inclusive.
                    // Equal start and end never shows. Start 9:40, end 9:20 wraps around the day:
                    // only 9:21 to 9:39 is hidden.
                    if(sHour==eHour)
                    {
                        if(sMinute<eMinute) //9:10-9:30
                        {
                            if(curHour==sHour&&(curMinute>=sMinute&&curMinute<=eMinute)) {
                                isShow=true;
                            }
                            else
                            {
                                isShow=false;
                            }
                        }
                        else if(sMinute==eMinute)
                        {
                            isShow=false;
                        }
                        else if(sMinute>eMinute)
                        {
                            if(curHour==sHour&&(curMinute>eMinute&&curMinute<sMinute))
                            {
                                isShow=false;
                            }
                            else
                            {
                                isShow=true;
                            }
                        }
                    }
                    else if(sHour<eHour)
                    {
                        // Start hour before end hour. With 8:30 to 17:15, 8:45 shows and 8:15 does
                        // not. Every hour between shows, 17:15 shows and 17:16 does not.
                        if(curHour>=sHour&&curHour<=eHour)
                        {
                            if(curHour==sHour&&curMinute>=sMinute)
                            {
                                isShow=true;
                            }
                            else if(curHour>sHour&&curHour<eHour)
                            {
                                isShow=true;
                            }
                            else if(curHour==eHour&&curMinute<=eMinute)
                            {
                                isShow=true;
                            }
                            else
                            {
                                isShow=false;
                            }
                        }
                        else
                        {
                            isShow=false;
                        }
                    }
                    else if(sHour>eHour)
                    {
                        // Start hour after end hour wraps past midnight. With 22:00 to 6:30, 23:10
                        // and 3:00 show and 6:30 shows. 6:31 and 12:00 fall through every branch
                        // and stay hidden.
                        if(curHour==sHour&&curMinute>=sMinute)
                        {
                            isShow=true;
                        }
                        else if(curHour>sHour)
                        {
                            isShow=true;
                        }
                        else if(curHour==eHour&&curMinute<=eMinute)
                        {
                            isShow=true;
                        }
                        else if(curHour<eHour)
                        {
                            isShow=true;
                        }
                    }
                    //出力
                    // A float still on screen from an earlier screen-on stays; no second one is added.
                    if(isShow && (floatView == null || floatView.getParent() == null)) {
                        try {
                        WindowManager windowManager = (WindowManager) getSystemService(WINDOW_SERVICE);
                        int screenWidth = windowManager.getDefaultDisplay().getWidth();
                        int screenHeight = windowManager.getDefaultDisplay().getHeight();

                        floatView = new FloatView(this);
                        WindowManager.LayoutParams params = new WindowManager.LayoutParams();
                        // A system-level window type with top-left gravity, so x and y are
                        // measured from the screen's top-left corner. Any exception while building
                        // or adding the view is printed and the service carries on.
                        params.type = WindowManager.LayoutParams.TYPE_SYSTEM_ERROR;
                        params.format = PixelFormat.RGBA_8888;
                        // Not focusable, so key input keeps going to the windows beneath the
                        // float.
                        params.flags = WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE;
                        params.gravity = Gravity.LEFT | Gravity.TOP;
                        params.width = floatView.width;
                        params.height = floatView.height;
                        // On a 1080 by 1920 screen, x is 1080 - 270 = 810 and y is 1920 - 640 =
                        // 1280. The float's corner sits three quarters across and two thirds down.
                        params.x = screenWidth - screenWidth / 4;
                        params.y = screenHeight - screenHeight / 3;

                        // The view is given the same params object it is added with.
                        floatView.setParams(params);
                        windowManager.addView(floatView, params);
                        }
                        catch(Exception e)
                        {
                            e.printStackTrace();
                        }
                    }
                }
            }
            else if (intent.getAction().equals("com.evnovik.flashlight.removefloat")) {
                WindowManager windowManager = (WindowManager) getSystemService(WINDOW_SERVICE);
                try {
                    // Any exception from removal is printed and ignored, so removal is tried even
                    // when no float is on screen.
                    windowManager.removeView(floatView);
                }
                catch(Exception e)
                {
                    e.printStackTrace();
                }
            }
        }
        // Sticky: the system recreates the service after killing it, which is why a null intent is
        // handled above.
        return START_STICKY;
    }




    private void showNotification() {


        RemoteViews remoteView = new RemoteViews(getPackageName(), R.layout.bm);
        Intent resultIntent = new Intent(this, MainActivity.class);
        // Each PendingIntent gets its own request code, 10 to 60. The content intent and the
        // battery button both open MainActivity but stay separate entries because their codes
        // differ.
        PendingIntent resultPendingIntent=PendingIntent.getActivity(this,10,resultIntent,PendingIntent.FLAG_UPDATE_CURRENT);
        PendingIntent btnFlashIntent=PendingIntent.getActivity(this,20,new Intent(this, GlassLightActivity.class),PendingIntent.FLAG_UPDATE_CURRENT);
        PendingIntent btnRulerIntent=PendingIntent.getActivity(this,30,new Intent(this, RulerActivity.class),PendingIntent.FLAG_UPDATE_CURRENT);
        PendingIntent btnBatteryIntent=PendingIntent.getActivity(this,40,new Intent(this, MainActivity.class),PendingIntent.FLAG_UPDATE_CURRENT);
        PendingIntent btnMirrorIntent=PendingIntent.getActivity(this,50,new Intent(this, MirrorActivity.class),PendingIntent.FLAG_UPDATE_CURRENT);
        PendingIntent btnColorIntent=PendingIntent.getActivity(this,60,new Intent(this, GradientActivity.class),PendingIntent.FLAG_UPDATE_CURRENT);
        remoteView.setOnClickPendingIntent(R.id.d8,btnFlashIntent);
        remoteView.setOnClickPendingIntent(R.id.d_,btnRulerIntent);
        remoteView.setOnClickPendingIntent(R.id.g1,btnBatteryIntent);
        remoteView.setOnClickPendingIntent(R.id.da,btnMirrorIntent);
        remoteView.setOnClickPendingIntent(R.id.d9,btnColorIntent);


        // The same RemoteViews serves as both the normal and the expanded content. Ongoing means
        // the user cannot swipe it away, so it is removed only through the cancel broadcast.
        NotificationCompat.Builder notification = new NotificationCompat.Builder(this)
                .setSmallIcon(R.drawable.cw)
                .setCustomBigContentView(remoteView)
                .setContent(remoteView)
                .setContentIntent(resultPendingIntent)
                .setOngoing(true);

        Notification n=notification.build();
        // Priority is changed only on Jelly Bean and later.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN)
        {
            try {
                n.priority = Integer.MAX_VALUE;
            }
            catch(Exception e)
            {
                n.priority = Notification.PRIORITY_HIGH;
            }
        }

        // Posting again with the same id replaces the earlier notification instead of adding
        // another.
        notificationManager.notify(notificationId, n);
    }
}
