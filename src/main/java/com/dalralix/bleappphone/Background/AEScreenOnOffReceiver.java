package com.dalralix.bleappphone.Background;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Hands screen on, screen off and unlock to AEScreenOnOffService as the extras it reads.
 */
public class AEScreenOnOffReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        Intent service = new Intent(context, AEScreenOnOffService.class);
        service.putExtra("screen_state", !Intent.ACTION_SCREEN_OFF.equals(intent.getAction()));
        service.putExtra("unlockstate", Intent.ACTION_USER_PRESENT.equals(intent.getAction()));
        context.startService(service);
    }
}
