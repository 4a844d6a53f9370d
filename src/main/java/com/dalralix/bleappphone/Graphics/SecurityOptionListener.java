/*
 * Handles the security button in the standard reader menu. It posts a SecurityOptionRunnable on
 * the main looper, which opens the PIN dialog for the same fragment and reader once this click
 * handler returns, and then logs the choice.
 */
package com.dalralix.bleappphone.Graphics;

import android.content.DialogInterface;
import android.os.Handler;
import android.os.Looper;

import pelnoza.zreader.zblelib.Lib.HWIntegration.ZAX_BLE_Devices;

class SecurityOptionListener implements DialogInterface.OnClickListener {
    final MyListFragment fragment;
    final ZAX_BLE_Devices reader;

    SecurityOptionListener(MyListFragment fragment, ZAX_BLE_Devices reader) {
        this.fragment = fragment;
        this.reader = reader;
    }

    @Override
    public void onClick(DialogInterface dialog, int id) {
        new Handler(Looper.getMainLooper()).post(new SecurityOptionRunnable(this));
        WelcomeActivity.logEvent("Entro_AND_User_Behavior", "Security reader options");
    }
}
