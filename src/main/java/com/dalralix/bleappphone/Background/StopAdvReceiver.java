/*
 * Turns advertising off on any broadcast: it stores AdvMode.DISABLED, stops advertising, cancels
 * the AdvertiseService notification, stops that service and resets the advertising preferences, in
 * that order.
 */
package com.dalralix.bleappphone.Background;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.dalralix.bleappphone.AppsUtility.PreferencesUtilities;

import pelnoza.zreader.zblelib.Lib.HWIntegration.Advertising;
import pelnoza.zreader.zblelib.Lib.HWIntegration.AdvertisingPrefs;

public class StopAdvReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {

        PreferencesUtilities.setAdvMode(AdvMode.DISABLED);
        Advertising.stopAdvertising();
        AdvertiseService.cancelNotification();
        AdvertiseService.stopByNotification();
        AdvertisingPrefs.reset();
    }
}
