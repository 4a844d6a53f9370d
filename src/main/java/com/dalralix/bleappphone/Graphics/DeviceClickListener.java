/*
 * Starts a beacon verification when a row's validity button is clicked. It shows a progress
 * indicator, stops BLE scanning, takes the Bluetooth device at the row's position in BLEScan's
 * device list and hands it to a new BLEBeacon whose results go to BeaconVerifyListener.
 */
package com.dalralix.bleappphone.Graphics;

import android.bluetooth.BluetoothDevice;
import android.os.Build;
import android.view.View;

import com.dalralix.bleappphone.MainActivity;
import com.dalralix.bleappphone.R;

import pelnoza.zreader.zblelib.Lib.HWIntegration.BLEBeacon;
import pelnoza.zreader.zblelib.Lib.HWIntegration.BLEScan;

class DeviceClickListener implements android.view.View.OnClickListener {

    final int position;
    final BleDeviceItem item;

    DeviceClickListener(DeviceListAdapter listadapter, int position, BleDeviceItem item) {
        this.position = position;
        this.item = item;
    }

    @Override
    public void onClick(View view) {
        // Below KitKat a click does nothing.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            MainActivity.showProgress (true, view.getContext().getResources().getString(R.string.SendBadgePDMessage), true, MainActivity.ProgressStage.SENDING_BADGE);
            // Runs before stopBLEScanning, so isScanning still reports the state from before the
            // stop.
            MainActivity.onScanStopped (false, BLEScan.isScanning());
            BLEScan.getBleScan().stopBLEScanning();
            BluetoothDevice device = BLEScan.getDevicesArray().get(position);
            final BLEBeacon myBeacon = new BLEBeacon (view.getContext());
            myBeacon.verifyBeacon(device);
            myBeacon.setBleBeaconListener(new BeaconVerifyListener(this, view));
        }
    }

}
