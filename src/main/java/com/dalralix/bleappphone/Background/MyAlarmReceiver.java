/*
 * Calls MainActivity.startBackgroundServices with the application context on every broadcast it
 * receives, and does nothing when that context is null.
 */
package com.dalralix.bleappphone.Background;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.dalralix.bleappphone.MainActivity;

public class MyAlarmReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        if (context.getApplicationContext() != null)
            MainActivity.startBackgroundServices(context.getApplicationContext());
    }
}
