/*
 * Opens a dialog on a long press of a reader row to show or change how that reader treats
 * direction. A reader whose reported mode is DIR_NOT_SET gets a radio list preset from the
 * direction stored for its address. Pressing OK stores the chosen Dir_Mode under that address and
 * starts a manual scan; DirectionClickListener reads that stored value when choosing the send
 * direction. Any other reader gets a layout with no choices, and both dialogs have a Cancel button
 * that only logs an event.
 */
package com.dalralix.bleappphone.Graphics;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import com.dalralix.bleappphone.AppsUtility.PreferencesUtilities;
import com.dalralix.bleappphone.MainActivity;
import com.dalralix.bleappphone.R;

import pelnoza.zreader.zblelib.Lib.HWIntegration.BLEScan;
import pelnoza.zreader.zblelib.Lib.HWIntegration.Dir_Mode;

class DirectionLongClickListener implements View.OnLongClickListener {
    /**
     * Row index into BLEScan.getZAXBLEDevicesArray(), read again each time the dialog opens and
     * when OK is pressed.
     */
    private final int position;

    DirectionLongClickListener(int position)
    {
        this.position = position;
    }

    @Override
    public boolean onLongClick(View v){
        // Load two different layouts for the two cases that could happen in this condition:
        // 1) an old reader version was detected, so the user could
        //    choose the proper receive badge direction
        // 2) a new reader version was detected, so the user cannot
        //    change the direction

        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(MainActivity.getActivity());

        dialogBuilder.setTitle(MainActivity.getActivity().getResources().getString(R.string.alertdialog_direction_icon_choose));
        LayoutInflater inflater = MainActivity.getActivity().getLayoutInflater();
        final View dialogView;

        if(BLEScan.getZAXBLEDevicesArray().get(position).getDirMode() == Dir_Mode.DIR_NOT_SET) {
            // Old reader
            WelcomeActivity.logEvent("Entro_AND_User_Prefs","Check old rdr mode");
            dialogView = inflater.inflate(R.layout.alert_dialog_reader_old, null);
            final RadioGroup radioGroup = dialogView.findViewById(R.id.radio_group);

            // The radio button checked at start is the child whose index equals the stored
            // Dir_Mode's ordinal, so the group's child order has to follow the Dir_Mode
            // declaration order; with nothing stored, the first child is checked.
            RadioButton rb = (RadioButton)(radioGroup.getChildAt(
                    (PreferencesUtilities.getOldReaderDirection(
                            BLEScan.getZAXBLEDevicesArray().get(position).getDevice().getAddress()) != Dir_Mode.DIR_NOT_SET ?
                    PreferencesUtilities.getOldReaderDirection(
                            BLEScan.getZAXBLEDevicesArray().get(position).getDevice().getAddress()).ordinal():
                    0)));
            rb.setChecked(true);
            dialogBuilder.setNeutralButton(R.string.ok_alert, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int whichButton) {
                    int selectedId = radioGroup.getCheckedRadioButtonId();
                    // NO_ID means no button is checked, and the stored direction is reset to
                    // DIR_NOT_SET.
                    if (selectedId == View.NO_ID) {
                        PreferencesUtilities.setOldReaderDirection(Dir_Mode.DIR_NOT_SET,BLEScan.getZAXBLEDevicesArray().get(position).getDevice().getAddress());
                    } else {
                        // Buttons map to modes: entry right to DIR_ENTRY_FROM_RIGHT, entry left to
                        // DIR_EXIT_FROM_RIGHT, entry only to DIR_ENTRY, exit only to DIR_EXIT, and
                        // no icon to DIR_ENTRY_OR_EXIT; any other id stores DIR_NOT_SET.
                        PreferencesUtilities.setOldReaderDirection(selectedId == R.id.rb_entry_right ?
                                        Dir_Mode.DIR_ENTRY_FROM_RIGHT : selectedId ==
                                        R.id.rb_entry_left ?
                                        Dir_Mode.DIR_EXIT_FROM_RIGHT : selectedId ==
                                        R.id.rb_entry_only ? Dir_Mode.DIR_ENTRY : selectedId ==
                                        R.id.rb_exit_only ? Dir_Mode.DIR_EXIT : selectedId ==
                                        R.id.rb_no_icon ? Dir_Mode.DIR_ENTRY_OR_EXIT :
                                        Dir_Mode.DIR_NOT_SET,
                                BLEScan.getZAXBLEDevicesArray().get(position).getDevice().getAddress());

                        // Picking entry-from-right is not logged as a change; every other checked
                        // choice is.
                        if (selectedId != R.id.rb_entry_right) {
                            WelcomeActivity.logEvent("Entro_AND_User_Prefs","Change old rdr mode");
                        }
                    }
                    // A manual scan is started after OK, whichever option was saved.
                    MainActivity.startManualScan();
                }
            });
        }
        else {
            // Readers that report their own mode only get an informational layout, with no OK
            // handler.
            dialogView = inflater.inflate(R.layout.alert_dialog_reader_no_change_possibile, null);
            WelcomeActivity.logEvent("Entro_AND_User_Prefs","Check on new rdr mode");
        }

        dialogBuilder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                WelcomeActivity.logEvent("Entro_AND_User_Prefs","Canc on check old rdr mode");
            }
        });

        dialogBuilder.setView(dialogView);

        dialogBuilder.show();

        // Returning true marks the long press as consumed, so the row's click handler does not
        // also fire.
        return true;
    }
}
