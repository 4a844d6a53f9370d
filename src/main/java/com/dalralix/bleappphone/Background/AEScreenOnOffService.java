/*
 * Keeps a screen-event receiver registered for as long as the service lives. On each start command
 * it reads the bckg_mode preference and the screen and unlock extras, then starts or stops BLE
 * scanning. When adv mode is on, it also restarts advertising and its alarm. The extras read are
 * "screen_state", "unlockstate" and "startFromActivity". START_STICKY, and a 15-second restart
 * alarm set when the task is removed, bring the service back after it ends.
 */
package com.dalralix.bleappphone.Background;

import android.annotation.SuppressLint;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.IBinder;
import android.os.SystemClock;
import android.util.Log;
import android.widget.Toast;

import com.dalralix.bleappphone.AppsUtility.PreferencesUtilities;
import com.dalralix.bleappphone.Graphics.WelcomeActivity;
import com.dalralix.bleappphone.MainActivity;

import pelnoza.zreader.zblelib.Lib.HWIntegration.BLEScan;
import pelnoza.zreader.zblelib.Lib.Stamp.Badge;

public class AEScreenOnOffService extends Service {
    BroadcastReceiver screenReceiver = null;
    /**
     * Set to this on every start command and used as the Context for starting AdvertiseService and
     * scheduling the alarm.
     */
    static Context serviceInstance;
    /**
     * When true, onDestroy leaves the receiver registered; it is reset to false after each destroy
     * and each start command.
     */
    private static boolean skipUnregister;

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Sets PreferencesUtilities' static context before getDebugMode reads it.
        new PreferencesUtilities(getBaseContext());
        if(PreferencesUtilities.getDebugMode())Toast.makeText(getBaseContext(), "Service screen on-off create", Toast.LENGTH_SHORT).show();
        // The filter covers screen-on, screen-off and user-present broadcasts.
        IntentFilter filter = new IntentFilter(Intent.ACTION_SCREEN_ON);
        filter.addAction(Intent.ACTION_SCREEN_OFF);
        filter.addAction(Intent.ACTION_USER_PRESENT);

        screenReceiver = new AEScreenOnOffReceiver();
        registerReceiver(screenReceiver, filter);
    }

    @Override
    public void onDestroy() {
        WelcomeActivity.logEventInContext("Entro_And_Bckg_Error", "Bckg task screen destroyed", getBaseContext());
        Log.i("ScreenOnOff", "Service  distroy");
        // The receiver is unregistered unless skipUnregister is set, and the flag is cleared
        // either way.
        if (!skipUnregister) {
            if (screenReceiver != null)
                unregisterReceiver(screenReceiver);
        }
        skipUnregister = false;
    }

    @SuppressLint("MissingPermission")
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        serviceInstance = this;
        boolean screenOn = false;
        boolean unlocked = false;
        // A sticky restart can deliver a null intent. The catch then leaves both flags false,
        // which reads as screen off and locked, so modes "2" and "3" start scanning.
        try {
            screenOn = intent.getBooleanExtra("screen_state", false);
            unlocked = intent.getBooleanExtra("unlockstate", false);
        }catch (Exception ignored){}
        boolean scanFromActivity = false;
        try {
            scanFromActivity = intent.getBooleanExtra("startFromActivity", false);
        }catch (Exception ignored){}
        // Worked cases: mode "2" with the screen off starts scanning, and mode "1" starts only
        // when unlocked. Mode "3" with the screen on matches neither branch, so a running scan
        // continues. Modes "1" and "2" with the screen on stop scanning. A start from the activity
        // skips all of this.
        if(PreferencesUtilities.getBckgnMode().compareTo("0") != 0 && !scanFromActivity) {
            if((!screenOn && (PreferencesUtilities.getBckgnMode().compareTo("2") == 0 || PreferencesUtilities.getBckgnMode().compareTo("3") == 0)) ||
                    (unlocked && PreferencesUtilities.getBckgnMode().compareTo("1") == 0)
            ) {//(screen off && (2.screen off 3.screen on/off))  || (unlocked && 1.unlock)
                WelcomeActivity.logEventInContext("Entro_And_Bckg_Error", "Start screen on service", getBaseContext());

                new PreferencesUtilities(getBaseContext());
                // If MainActivity has no context, the service's context and a new BLEScan are
                // installed before startBleScan is called.
                if (MainActivity.getAppContext() == null) {
                    Toast.makeText(getBaseContext(), "MainContext is null", Toast.LENGTH_SHORT).show();

                    MainActivity.setAppContext(getBaseContext());
                    MainActivity.setBleScan(new BLEScan(getBaseContext(),null));
                }

                //---prepare badge for allow to scan
                new PreferencesUtilities(getBaseContext());
                // The Badge is built and sending is enabled before startBleScan runs.
                new Badge(getBaseContext(), null, "123456");
                ServiceBackgroundStamp.setSendEnabled(true);

                MainActivity.startBleScan(false);
            }else if(screenOn && PreferencesUtilities.getBckgnMode().compareTo("3") != 0)
                MainActivity.stopScanning();
        }

        // AdvertiseService gets a start command on every screen event (it starts advertising only
        // if it is not already running), and the 15-minute alarm is rescheduled each time.
        if(PreferencesUtilities.getAdvMode() != AdvMode.DISABLED) {
            if (serviceInstance != null) {
                Intent advIntent = new Intent(serviceInstance, AdvertiseService.class);
                startService(advIntent);//start advertising when screen on/off
                Alarm.scheduleAlarm(serviceInstance);
            }
        }
        skipUnregister = false;
        return START_STICKY;
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        Intent restartServiceIntent = new Intent(getApplicationContext(), this.getClass());
        restartServiceIntent.setPackage(getPackageName());

        WelcomeActivity.logEventInContext("Entro_And_Bckg_Error", "Bckg task screen removed", getApplicationContext());

        // Request code 1 with FLAG_ONE_SHOT gives a PendingIntent that can be sent once.
        PendingIntent restartServicePendingIntent = PendingIntent.getService(getApplicationContext(), 1, restartServiceIntent, PendingIntent.FLAG_ONE_SHOT);
        AlarmManager alarmService = (AlarmManager)getApplicationContext().getSystemService(Context.ALARM_SERVICE);
        // ELAPSED_REALTIME does not wake the device, so a sleeping device restarts the service
        // later than 15000 ms.
        alarmService.set(
                AlarmManager.ELAPSED_REALTIME,
                SystemClock.elapsedRealtime() + 15000,
                restartServicePendingIntent);
        if(PreferencesUtilities.getDebugMode())Toast.makeText(getBaseContext(), "Task screen restart", Toast.LENGTH_SHORT).show();

        super.onTaskRemoved(rootIntent);
    }
}
