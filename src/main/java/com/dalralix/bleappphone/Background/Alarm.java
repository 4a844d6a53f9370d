/*
 * Schedules one wake-up alarm 15 minutes ahead. When this receiver gets a broadcast, it refreshes
 * the advertising data and restarts the background services through MainActivity.
 */
package com.dalralix.bleappphone.Background;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import com.dalralix.bleappphone.MainActivity;

import pelnoza.zreader.zblelib.Lib.HWIntegration.Advertising;

public class Alarm extends BroadcastReceiver {

    public static void scheduleAlarm(Context context) {
        Intent intent = new Intent(context, MyAlarmReceiver.class);
        // The broadcast targets MyAlarmReceiver, not this class, and FLAG_ONE_SHOT lets it fire
        // once.
        PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 0,
                intent, PendingIntent.FLAG_ONE_SHOT);

        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);

        // Below API 23 no alarm is set. 1000 * 15 * 60 ms is 900000 ms, which is 15 minutes.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            alarmManager.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + 1000 * 15 * 60, pendingIntent);
        }
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        Context appContext = context.getApplicationContext();

        Advertising.updateAdvertisingData();
        MainActivity.startBackgroundServices(appContext);

    }
}
