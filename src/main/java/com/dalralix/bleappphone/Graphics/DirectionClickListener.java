/*
 * Sends a badge to the BLE reader at a list position when one of that row's two direction buttons
 * is clicked. The click handler first stops scanning. It returns early if the device list is empty
 * or a send is already running. Otherwise it picks entry or exit from the pressed button, the
 * direction-mode preference and the reader's mode, taking either the mode stored for its address
 * or the one the device reports. It then shows a progress indicator, starts BLESend, stops the BLE
 * scan and attaches a listener. That listener hides the progress on disconnect and, on completion,
 * may post a notification and schedule the app to finish.
 */
package com.dalralix.bleappphone.Graphics;

import android.bluetooth.BluetoothDevice;
import android.view.View;

import com.dalralix.bleappphone.AppsUtility.PreferencesUtilities;
import com.dalralix.bleappphone.MainActivity;
import com.dalralix.bleappphone.R;

import pelnoza.zreader.zblelib.Lib.HWIntegration.BLEScan;
import pelnoza.zreader.zblelib.Lib.HWIntegration.BLESend;
import pelnoza.zreader.zblelib.Lib.HWIntegration.BLESendListener;
import pelnoza.zreader.zblelib.Lib.HWIntegration.Dir_Mode;
import pelnoza.zreader.zblelib.Lib.HWIntegration.Dir_Type;
import pelnoza.zreader.zblelib.Lib.HWIntegration.SendAction;
import pelnoza.zreader.zblelib.Lib.HWIntegration.ZAX_BLE_Devices;

class DirectionClickListener implements  View.OnClickListener {
    /**
     * Index into both BLEScan.getDevicesArray() and getZAXBLEDevicesArray(); the two lists are
     * read at the same index as describing the same reader.
     */
    private final int position;
    private BluetoothDevice device = null;
    /**
     * Kept as a field because the completion callback reads it for the notification; a click whose
     * view is neither button leaves the value set by an earlier click on this row.
     */
    private Dir_Type direction;

    DirectionClickListener(int position)
    {
        this.position = position;
    }

    @Override
    public void onClick(final View view) {
        MainActivity.stopScanning();

        if ((BLEScan.getDevicesArray() == null) || (BLEScan.getDevicesArray().size() == 0)){
            return;
        }
        // A second tap while a badge is already being sent is dropped without any feedback.
        if(BLESend.isBadgeInSending()) //The send operation is in progress
            return;

        device = BLEScan.getDevicesArray().get(position);
        ZAX_BLE_Devices devZax = BLEScan.getZAXBLEDevicesArray().get(position);

        if (device != null && devZax != null) {
            // Mode "0": for a reader not set as exit-from-right, right means exit and left means
            // entry; once either the stored or the reported mode is DIR_EXIT_FROM_RIGHT, the two
            // sides swap.
            if (PreferencesUtilities.getDirectionMode().compareTo("0") == 0)
            {
                if ((PreferencesUtilities.getOldReaderDirection(device.getAddress()) != Dir_Mode.DIR_EXIT_FROM_RIGHT) &&
                            (devZax.getDirMode() != Dir_Mode.DIR_EXIT_FROM_RIGHT)) //new entrance
                {
                    if (view.getId() == R.id.item_right_button)
                    {
                        direction = Dir_Type.DIR_OUT;
                    }
                    else if (view.getId() == R.id.item_left_button)
                    {
                        direction = Dir_Type.DIR_IN;
                    }
                }
                else //old entrance
                {
                    if (view.getId() == R.id.item_right_button) {
                        direction = Dir_Type.DIR_IN;
                    } else if (view.getId() == R.id.item_left_button) {
                        direction = Dir_Type.DIR_OUT;
                    }
                }
            }
            else if (PreferencesUtilities.getDirectionMode().compareTo("1") == 0) //with exit direction
            {
                // Mode "1" mirrors mode "0": right is entry unless the reader is exit-from-right,
                // in which case right is exit.
                if ((PreferencesUtilities.getOldReaderDirection(device.getAddress()) != Dir_Mode.DIR_EXIT_FROM_RIGHT) &&
                        (devZax.getDirMode() != Dir_Mode.DIR_EXIT_FROM_RIGHT)) //new entrance
                {
                    if (view.getId() == R.id.item_right_button)
                    {
                        direction = Dir_Type.DIR_IN;
                    }
                    else if (view.getId() == R.id.item_left_button)
                    {
                        direction = Dir_Type.DIR_OUT;
                    }
                }
                else //old entrance
                {
                    if (view.getId() == R.id.item_right_button) {
                        direction = Dir_Type.DIR_OUT;
                    } else if (view.getId() == R.id.item_left_button) {
                        direction = Dir_Type.DIR_IN;
                    }
                }
            }
            else //No direction mode
            {
                // Any other mode value ignores the reader layout: right is always entry and left
                // is always exit.
                if (view.getId() == R.id.item_right_button)
                {
                    direction = Dir_Type.DIR_IN;
                }
                else if (view.getId() == R.id.item_left_button)
                {
                    direction = Dir_Type.DIR_OUT;
                }
            }

            // Single-direction readers override the button. For example, in mode "1" the left
            // button gives DIR_OUT, but if the reader reports DIR_ENTRY the badge goes as DIR_IN.
            // Entry is checked first, so a stored DIR_ENTRY wins over a reported DIR_EXIT; a
            // reader with no direction is sent as exit.
            if ((PreferencesUtilities.getOldReaderDirection(device.getAddress()) == Dir_Mode.DIR_ENTRY) ||
                    (devZax.getDirMode() == Dir_Mode.DIR_ENTRY)) { //reader entry only - force entry on send
                direction = Dir_Type.DIR_IN;
            } else if ((PreferencesUtilities.getOldReaderDirection(device.getAddress()) == Dir_Mode.DIR_EXIT) ||
                    (devZax.getDirMode() == Dir_Mode.DIR_EXIT)) { //reader exit only - force exit on send
                direction = Dir_Type.DIR_OUT;
            } else if ((PreferencesUtilities.getOldReaderDirection(device.getAddress()) == Dir_Mode.DIR_ENTRY_OR_EXIT) ||
                    (devZax.getDirMode() == Dir_Mode.DIR_ENTRY_OR_EXIT)) { //No direction - force exit on send
                direction = Dir_Type.DIR_OUT;
            }
        }

        // The progress is hidden either by the catch below or by onBLEReaderDisconnected.
        MainActivity.showProgress(true,
                view.getContext().getResources().getString(R.string.SendBadgePDMessage),
                true, MainActivity.ProgressStage.SENDING_BADGE);

        BLESend bleSend =  new BLESend(view.getContext());
        try {
            bleSend.sendBadgeToBle(device,
                    MainActivity.getErrorInfo(),
                    direction,
                    devZax.getSecurity(),
                    devZax.getPinReaderFromPrefs(view.getContext()),
                    PreferencesUtilities.getDebugMode(),
                    devZax.getIsZABeacon());
        } catch (Exception e) {
            e.printStackTrace();
            // No disconnect follows a send that never started, so the progress is hidden here.
            MainActivity.showProgress(false, view.getContext().getResources().getString(R.string.SendBadgePDMessage),
                    true, MainActivity.ProgressStage.SENDING_BADGE);
        }

        // Runs whether or not the send threw, so the scan button is shown again in both cases.
        MainActivity.onScanStopped(false,BLEScan.isScanning()); //show the scan button by stopping the scanning
        BLEScan.getBleScan().stopBLEScanning();

        // Hiding the progress on disconnect, debug logging of each SendAction, and the completion
        // actions all live in this listener.
        bleSend.setBleListener(new BLESendListener() {
            @Override
            public void onBLEReaderDisconnected() {
                MainActivity.showProgress(false,  //Hide progress if reader is disconnecting
                        view.getContext().getResources().getString(R.string.SendBadgePDMessage),
                        true, MainActivity.ProgressStage.SENDING_BADGE);
            }

            @Override
            public void onNewActionInSend(SendAction action) {
                MainActivity.logDebug(action + "");
            }

            @Override
            public void onSendBadgeCompleted() {
                if(PreferencesUtilities.getNotificationEnabled())
                {
                    // The user-set reader name is preferred; a null result falls back to the
                    // Bluetooth device name.
                    String readerName = PreferencesUtilities.getReaderName(devZax.getSecondaryName(), devZax.getDevice().getAddress());
                    NotificationHelper.showNotification(readerName==null?device.getName():readerName, direction);
                }
                //execute close app, if specified in prefs
                if (PreferencesUtilities.getCloseAfterRead()) {
                    // Closing is requested with no delay, right after the optional notification.
                    MainActivity.scheduleFinish(0);
                }
            }
        });
    }
}
