/*
 * Receives the result of a beacon verification started by DeviceClickListener. The final result
 * clears the progress indicator that the click showed and posts a notification for the clicked
 * item's MAC address, while intermediate steps are only logged.
 */
package com.dalralix.bleappphone.Graphics;

import android.view.View;

import com.dalralix.bleappphone.MainActivity;
import com.dalralix.bleappphone.R;

import pelnoza.zreader.zblelib.Lib.HWIntegration.Dir_Type;
import pelnoza.zreader.zblelib.Lib.HWIntegration.StateOfRdrVerify;
import pelnoza.zreader.zblelib.Lib.HWIntegration.StateOfVerify;

class BeaconVerifyListener implements pelnoza.zreader.zblelib.Lib.HWIntegration.BLEBeaconListener {
    final DeviceClickListener clickListener;
    final View view;

    BeaconVerifyListener(DeviceClickListener clickListener, View view) {
        this.clickListener = clickListener;
        this.view = view;
    }

    @Override
    public void onVerifyResult(StateOfVerify stateOfVerify) {
        // Dismiss the progressbar
        MainActivity.showProgress (false, view.getContext().getResources().getString(R.string.SendBadgePDMessage), true, MainActivity.ProgressStage.SENDING_BADGE);
        // The notification always uses DIR_IN as the direction, together with the verification
        // state passed in.
        NotificationHelper.showNotificationWithState(clickListener.item.getMacAddress(), Dir_Type.DIR_IN, stateOfVerify);
    }

    @Override
    public void onNewActionInVerify(StateOfRdrVerify state) {
        // Concatenating with "" turns the state into text, and a null state prints as "null".
        MainActivity.logDebug(state+"");
    }
}
