/*
 * Handles the rename button in the standard reader menu. It posts a RenameOptionRunnable on the
 * main looper, which opens the rename dialog for the same fragment and reader after this click
 * finishes, and then logs the choice.
 */
package com.dalralix.bleappphone.Graphics;

import android.content.DialogInterface;
import android.os.Handler;
import android.os.Looper;

import pelnoza.zreader.zblelib.Lib.HWIntegration.ZAX_BLE_Devices;

class RenameOptionListener implements DialogInterface.OnClickListener {
    final MyListFragment fragment;
    final ZAX_BLE_Devices reader;

    RenameOptionListener(MyListFragment fragment, ZAX_BLE_Devices reader) {
        this.fragment = fragment;
        this.reader = reader;
    }

    @Override
    public void onClick(DialogInterface dialog, int id) {
        new Handler(Looper.getMainLooper()).post(new RenameOptionRunnable(this));
        WelcomeActivity.logEvent("Entro_AND_User_Behavior", "Rename options");
    }
}
