/*
 * Shows the readers found by a Bluetooth LE scan in a swipe-to-refresh list, and lets the user
 * rename each one, set its PIN and mark it preferred. All view and list state is held in static
 * fields filled by onAttach, onActivityCreated and onViewCreated. Other classes can therefore call
 * the static entry points without an instance, but only after those callbacks have run. A scan
 * typically goes showScanInProgress, then loadReaders, which copies BLEScan's device array into
 * the list and stops the spinner at the first device, then stopScanRefreshing. A long press opens
 * the options dialogs, and each change they make reloads the list.
 */
package com.dalralix.bleappphone.Graphics;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ListFragment;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.InputFilter;
import android.text.method.PasswordTransformationMethod;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.dalralix.bleappphone.AppsUtility.PreferencesUtilities;
import com.dalralix.bleappphone.MainActivity;
import com.dalralix.bleappphone.R;
import com.google.android.material.snackbar.Snackbar;

import java.util.ArrayList;
import java.util.List;

import pelnoza.zreader.zblelib.Lib.HWIntegration.BLEScan;
import pelnoza.zreader.zblelib.Lib.HWIntegration.Dir_Mode;
import pelnoza.zreader.zblelib.Lib.HWIntegration.ZAX_BLE_Devices;

public class MyListFragment extends ListFragment implements AdapterView.OnItemClickListener, AdapterView.OnItemLongClickListener {

    /**
     * Activity from the latest onAttach; it is static so the static runnables and methods can use
     * it for resources, the UI thread and the input method service.
     */
    private static Activity activity;
    /**
     * Adapter made in onActivityCreated over the readers list; notifyAdapterRunnable redraws
     * through it.
     */
    private static DeviceListAdapter adapter;
    /**
     * List handed to the adapter. It is created once and then only cleared and refilled, never
     * reassigned, so the adapter is always given the same list object, even across fragment
     * instances.
     */
    private static List<BleDeviceItem> readers;
    /**
     * The android.R.id.empty view from the layout; its text starts blank and the hint is written
     * into it later.
     */
    private static TextView emptyView;
    /**
     * Cached list view, so emptyViewRunnable can register the empty view again.
     */
    private static ListView listView;
    /**
     * Handler holding the pending empty-view hint; resetList replaces it on each call after
     * removing that hint.
     */
    private static Handler handler;
    /**
     * Swipe container used both for the spinner and as the anchor for the scan snackbars.
     */
    private static SwipeRefreshLayout refreshLayout;
    /**
     * Snackbar made most recently; scanCompletedRunnable checks whether it is still on screen.
     */
    private static Snackbar snackbar;

    /**
     * Clears the list and schedules the empty-view hint
     *
     * @param clean True to show the hint after a short delay instead of a long one
     */
    public static void resetList(boolean clean) {
        // Blanks any earlier hint, so nothing shows while the new delay runs.
        emptyView.setText("");
        // Removing the pending hint keeps only one scheduled. Example: resetList(false) at 0 s and
        // again at 4 s shows the hint at 9 s, not at 5 s.
        if (handler != null)
            handler.removeCallbacks(emptyViewRunnable);

        handler = new Handler(Looper.getMainLooper());
        handler.postDelayed(emptyViewRunnable, clean ? 100 : 5000);
        // Cleared in place; the adapter is then told on the UI thread, because callers may run on
        // another thread.
        readers.clear();
        activity.runOnUiThread(notifyAdapterRunnable);
    }

    /**
     * Shared by resetList and loadReadersRunnable to redraw the list after readers changes.
     */
    private static final Runnable notifyAdapterRunnable = new Runnable() {
        public void run() {
            adapter.notifyDataSetChanged();
        }
    };

    /**
     * Runs the rebuild on the UI thread, where the adapter reads the list; called after every
     * rename, PIN or preferred change so the new state shows.
     */
    public static void loadReaders() {
        activity.runOnUiThread(loadReadersRunnable);
    }

    /**
     * Only stops the spinner and leaves any snackbar on screen as it is.
     */
    private static final Runnable stopRefreshRunnable = new Runnable() {
        public void run() {
            refreshLayout.setRefreshing(false);
        }
    };

    /**
     * Hides the spinner and, only when a snackbar exists and is shown, replaces it
     * with a long "scan completed" message.
     */
    private static final Runnable scanCompletedRunnable = new Runnable() {
        public void run() {
            refreshLayout.setRefreshing(false);
            if(snackbar != null && snackbar.isShown()) {
                snackbar = Snackbar.make(refreshLayout, activity.getResources().getString(R.string.snackbar_scan_completed), Snackbar.LENGTH_LONG);
                snackbar.show();
            }
        }
    };

    /**
     * Posted to the refresh layout so a scan thread can call it. The spinner and an indefinite
     * snackbar then stay up until stopScanRefreshing runs.
     */
    public static void showScanInProgress() {
        refreshLayout.post(scanInProgressRunnable);
    }

    /**
     * With true, the "scan completed" message replaces the scan snackbar if that is still shown;
     * with false, only the spinner stops. loadReadersRunnable uses false at the first device.
     */
    public static void stopScanRefreshing(boolean showCompleted) {
        refreshLayout.post(showCompleted ? scanCompletedRunnable : stopRefreshRunnable);
    }

    /**
     * The snackbar has no timeout. Its action button stops the scan in MainActivity and then takes
     * the completion path, as though the scan had ended.
     */
    private static final Runnable scanInProgressRunnable = new Runnable() {
        public void run() {
            refreshLayout.setRefreshing(true);
            snackbar = Snackbar.make(refreshLayout, activity.getResources().getString(R.string.snackbar_scan_in_progress), Snackbar.LENGTH_INDEFINITE);
            snackbar.getView().setBackgroundColor(MainActivity.getAppContext().getResources().getColor(R.color.onSurface));
            snackbar.show();
            snackbar.setAction(activity.getResources().getString(R.string.snackbar_button), new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    MainActivity.stopScanning();
                    MyListFragment.stopScanRefreshing(true);
                }
            });
        }
    };

    /**
     * GENERAL_OPTIONS builds a menu, RENAME_OPTIONS a name field, and every other category the PIN
     * field. The menu's rename and security buttons go through listener classes that post a call
     * back into this method with the new category.
     */
    public void showOptionsDialog(SettingsCategory category, ZAX_BLE_Devices reader) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        if (category == SettingsCategory.GENERAL_OPTIONS) {
            builder.setTitle(getResources().getString(R.string.general_option_menu_title))
                    .setPositiveButton(R.string.rename_button_title, new RenameOptionListener(this, reader))
                    .setNegativeButton(R.string.sec_opt_button_title, new SecurityOptionListener(this, reader));
            // Chooses the neutral button's label and action from the current preferred flag, so
            // the button always flips it; loadReaders then redraws the list.
            if(PreferencesUtilities.getReaderPreferred(reader.getDevice().getAddress())) {
                builder.setNeutralButton(R.string.set_no_preferred, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        PreferencesUtilities.setReaderPreferred(false, reader.getDevice().getAddress());
                        MyListFragment.loadReaders();
                        WelcomeActivity.logEvent("Entro_AND_User_Behavior", "Remove from favourite");
                    }
                });
            }
            else {
                builder.setNeutralButton(R.string.set_preferred, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        PreferencesUtilities.setReaderPreferred(true, reader.getDevice().getAddress());
                        MyListFragment.loadReaders();
                        WelcomeActivity.logEvent("Entro_AND_User_Behavior", "Add favourite");
                    }
                });
            }
            // Returns true for every key, so the menu takes no key input. Back cancels the dialog
            // from a posted runnable rather than inside the key callback.
            builder.setOnKeyListener(new DialogInterface.OnKeyListener() {
                @Override
                public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                    if (keyCode == KeyEvent.KEYCODE_BACK) {
                        new Handler(Looper.getMainLooper()).post(new Runnable() {
                            @Override
                            public void run() {
                                dialog.cancel();
                                WelcomeActivity.logEvent("Entro_AND_User_Behavior", "Back without menu selection");
                            }
                        });
                    }
                    return true;
                }
            });
            builder.create();
            builder.show();
        }
        else if (category == SettingsCategory.RENAME_OPTIONS) {
            // Built on the static activity, so the field belongs to the most recently attached
            // activity.
            final EditText text = new EditText(activity);
            builder.setTitle(getResources().getString(R.string.rename_button_title));
            builder.setView(text);
            // Prefilled with the stored name for this address, with the Bluetooth name given as
            // the other argument. Select-all on focus makes the first keystroke replace it.
            text.setText(PreferencesUtilities.getReaderName(reader.getDevice().getName(), reader.getDevice().getAddress()));
            text.setSelectAllOnFocus(true);
            builder.setView(text);
            builder.setPositiveButton(R.string.ok_rename, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int id) {
                            // Stores the editable text under the device address, then reloads so
                            // the list shows the new display name.
                            PreferencesUtilities.setReaderName(text.getText(), reader.getDevice().getAddress());
                            MyListFragment.loadReaders();
                            // Posted toggle of the soft keyboard, which was forced open when the
                            // dialog appeared.
                            new Handler(Looper.getMainLooper()).post(new Runnable() {
                                @Override
                                public void run() {
                                    InputMethodManager inputMethodManager = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
                                    inputMethodManager.toggleSoftInput(InputMethodManager.SHOW_IMPLICIT, 0);
                                }
                            });
                            WelcomeActivity.logEvent("Entro_AND_User_Behavior", "Rename reader");
                        }
                    });
            builder.setNegativeButton(R.string.default_name, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int id) {
                    // Empties the field first, so the value stored is the empty text; that is how
                    // this button resets the name.
                    text.setText("");
                    PreferencesUtilities.setReaderName(text.getText(), reader.getDevice().getAddress());
                    MyListFragment.loadReaders();
                    new Handler(Looper.getMainLooper()).post(new Runnable() {
                        @Override
                        public void run() {
                            InputMethodManager inputMethodManager = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
                            inputMethodManager.toggleSoftInput(InputMethodManager.SHOW_IMPLICIT, 0);
                        }
                    });
                    WelcomeActivity.logEvent("Entro_AND_User_Behavior", "Default name reader");
                }
            });
            builder.setOnKeyListener(new DialogInterface.OnKeyListener() {
                @Override
                public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                    // Only back is consumed, and it runs a posted block that toggles the keyboard
                    // and then cancels the dialog.
                    if (keyCode == KeyEvent.KEYCODE_BACK) {
                        new Handler(Looper.getMainLooper()).post(new Runnable() {
                            @Override
                            public void run() {
                                // Close the keyboard before dismissing the dialog
                                InputMethodManager inputMethodManager = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
                                inputMethodManager.toggleSoftInput(InputMethodManager.SHOW_IMPLICIT, 0);
                                dialog.cancel();
                                WelcomeActivity.logEvent("Entro_AND_User_Behavior", "Back without change ro");
                            }
                        });
                    }
                    // Other keys go on to the name field.
                    return keyCode == KeyEvent.KEYCODE_BACK;
                }
            });
            builder.create();
            builder.show();
            // Posted so it runs after show() returns and the field is inside the dialog window. It
            // forces the keyboard open with that window's token, then focuses the field, which
            // selects its text.
            Handler mHandler = new Handler(Looper.getMainLooper());
            mHandler.post(new Runnable(){
                public void run(){
                    InputMethodManager inputMethodManager = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
                    inputMethodManager.toggleSoftInputFromWindow(text.getApplicationWindowToken(), InputMethodManager.SHOW_FORCED, 0);
                    text.requestFocus();
                }
            });
        }
        else {
            // PIN variant: the same field setup, but limited and masked.
            final EditText text = new EditText(activity);
            builder.setTitle(getResources().getString(R.string.sec_opt_menu_title));
            // Keeps the PIN to at most 24 characters, and masks it while it is typed.
            text.setFilters(new InputFilter[] {new InputFilter.LengthFilter(24)});
            text.setTransformationMethod(new PasswordTransformationMethod());
            builder.setView(text);
            // If reading the stored PIN throws, the trace is printed and the dialog still opens
            // with an empty field.
            try {
                text.setText(reader.getPinReaderFromPrefs(activity.getApplicationContext()));
            }
            catch(Exception e) {
                e.printStackTrace();
            }
            text.setSelectAllOnFocus(true);
            builder.setView(text);
            builder.setPositiveButton(R.string.sec_otp_save, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int id) {
                            try {
                                // Saves the field as a String, even when it is empty. A failure is
                                // printed, and the list is reloaded anyway.
                                ZAX_BLE_Devices.setPinReader(String.valueOf(text.getText()), reader.getDevice().getAddress(), activity.getApplicationContext());
                            }
                            catch (Exception e) {
                                e.printStackTrace();
                            }
                            MyListFragment.loadReaders();
                            new Handler(Looper.getMainLooper()).post(new Runnable() {
                                @Override
                                public void run() {
                                    InputMethodManager inputMethodManager = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
                                    inputMethodManager.toggleSoftInput(InputMethodManager.SHOW_IMPLICIT, 0);
                                }
                            });
                            WelcomeActivity.logEvent("Entro_AND_User_Behavior", "Change password");
                        }
                    });
            builder.setNeutralButton(R.string.default_key, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int id) {
                    // Unlike save, this passes null instead of the emptied text.
                    text.setText("");
                    try {
                        ZAX_BLE_Devices.setPinReader(null, reader.getDevice().getAddress(), activity.getApplicationContext());
                    }
                    catch (Exception e) {
                        e.printStackTrace();
                    }
                    MyListFragment.loadReaders();
                    new Handler(Looper.getMainLooper()).post(new Runnable() {
                        @Override
                        public void run() {
                            InputMethodManager inputMethodManager = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
                            inputMethodManager.toggleSoftInput(InputMethodManager.SHOW_IMPLICIT, 0);
                        }
                    });
                    WelcomeActivity.logEvent("Entro_AND_User_Behavior", "Default password");
                }
            });
            builder.setOnKeyListener(new DialogInterface.OnKeyListener() {
                @Override
                public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                    if (keyCode == KeyEvent.KEYCODE_BACK) {
                        new Handler(Looper.getMainLooper()).post(new Runnable() {
                            @Override
                            public void run() {
                                // Close the keyboard before dismissing the dialog
                                InputMethodManager inputMethodManager = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
                                inputMethodManager.toggleSoftInput(InputMethodManager.SHOW_IMPLICIT, 0);
                                dialog.cancel();
                                WelcomeActivity.logEvent("Entro_AND_User_Behavior", "Back without change ro");
                            }
                        });
                    }
                    // Other keys go on to the PIN field.
                    return keyCode == KeyEvent.KEYCODE_BACK;
                }
            });
            builder.create();
            builder.show();
            Handler mHandler = new Handler(Looper.getMainLooper());
            mHandler.post(new Runnable(){
                public void run(){
                    InputMethodManager inputMethodManager = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
                    inputMethodManager.toggleSoftInputFromWindow(text.getApplicationWindowToken(), InputMethodManager.SHOW_FORCED, 0);
                    text.requestFocus();
                }
            });
        }
    }

    /**
     * Same three flows as showOptionsDialog, built from inflated layouts with plain buttons. These
     * buttons do not close the dialog on their own, so each handler cancels it itself. The menu
     * buttons call this method again with the rename or security category.
     */
    public void showReducedOptionsDialog(SettingsCategory category, ZAX_BLE_Devices reader) {
        if (category == SettingsCategory.GENERAL_OPTIONS) {
            final AlertDialog.Builder builder = new AlertDialog.Builder(activity);
            builder.setTitle(getResources().getString(R.string.general_option_menu_title));
            LayoutInflater inflater = activity.getLayoutInflater();
            // The layout must contain btn_rename_opt, btn_security_opt and btn_pref_choice, which
            // are looked up after show().
            View view = inflater.inflate(R.layout.low_res_dialog_menu, null);
            builder.setView(view);
            AlertDialog dialog = builder.create();
            dialog.show();
            Button b = (Button) view.findViewById(R.id.btn_rename_opt);
            b.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    dialog.cancel();
                    showReducedOptionsDialog(SettingsCategory.RENAME_OPTIONS, reader);
                    WelcomeActivity.logEvent("Entro_AND_User_Behavior", "Rename on reader options");
                }
            });
            b = (Button) view.findViewById(R.id.btn_security_opt);
            b.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    dialog.cancel();
                    showReducedOptionsDialog(SettingsCategory.SECURITY_OPTIONS, reader);
                    WelcomeActivity.logEvent("Entro_AND_User_Behavior", "Security options");
                }
            });
            // Read once when the menu opens, so the button's label and action stay fixed while it
            // is open.
            boolean preferred = PreferencesUtilities.getReaderPreferred(reader.getDevice().getAddress());
            b = (Button) view.findViewById(R.id.btn_pref_choice);
            if(preferred) {
                b.setText(R.string.set_no_preferred);
                b.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        dialog.cancel();
                        PreferencesUtilities.setReaderPreferred(false, reader.getDevice().getAddress());
                        MyListFragment.loadReaders();
                        WelcomeActivity.logEvent("Entro_AND_User_Behavior", "Remove from favourite");
                    }
                });
            }
            else {
                b.setText(R.string.set_preferred);
                b.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        dialog.cancel();
                        PreferencesUtilities.setReaderPreferred(true, reader.getDevice().getAddress());
                        MyListFragment.loadReaders();
                        WelcomeActivity.logEvent("Entro_AND_User_Behavior", "Add favourite");
                    }
                });
            }
        }
        else if (category == SettingsCategory.RENAME_OPTIONS) {
            AlertDialog.Builder builder = new AlertDialog.Builder(activity);
            builder.setTitle(getResources().getString(R.string.rename_button_title));
            LayoutInflater inflater = activity.getLayoutInflater();
            View view = inflater.inflate(R.layout.low_res_dialog_rename, null);
            builder.setView(view);
            AlertDialog dialog = builder.create();
            dialog.show();
            // Looked up in the inflated view after show(); the keyboard block below also needs it
            // attached to the window.
            final EditText nameEdit = (EditText) view.findViewById(R.id.editName);
            nameEdit.setText(PreferencesUtilities.getReaderName(reader.getDevice().getName(), reader.getDevice().getAddress()));
            nameEdit.setSelectAllOnFocus(true);
            Button b = (Button) view.findViewById(R.id.btn_rename);
            b.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Stores the name first, then reloads the list, then closes the dialog.
                    PreferencesUtilities.setReaderName(nameEdit.getText(), reader.getDevice().getAddress());
                    MyListFragment.loadReaders();
                    dialog.cancel();
                    new Handler(Looper.getMainLooper()).post(new Runnable() {
                        @Override
                        public void run() {
                            InputMethodManager inputMethodManager = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
                            inputMethodManager.toggleSoftInput(InputMethodManager.SHOW_IMPLICIT, 0);
                        }
                    });
                    WelcomeActivity.logEvent("Entro_AND_User_Behavior", "Rename reader");
                }
            });
            b = (Button) view.findViewById(R.id.btn_default);
            b.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Stores the emptied text as the name, as the default button in the standard
                    // dialog does.
                    nameEdit.setText("");
                    PreferencesUtilities.setReaderName(nameEdit.getText(), reader.getDevice().getAddress());
                    MyListFragment.loadReaders();
                    dialog.cancel();
                    new Handler(Looper.getMainLooper()).post(new Runnable() {
                        @Override
                        public void run() {
                            InputMethodManager inputMethodManager = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
                            inputMethodManager.toggleSoftInput(InputMethodManager.SHOW_IMPLICIT, 0);
                        }
                    });
                    WelcomeActivity.logEvent("Entro_AND_User_Behavior", "Default name reader");
                }
            });
            Handler mHandler = new Handler(Looper.getMainLooper());
            mHandler.post(new Runnable(){
                public void run(){
                    InputMethodManager inputMethodManager = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
                    inputMethodManager.toggleSoftInputFromWindow(nameEdit.getApplicationWindowToken(), InputMethodManager.SHOW_FORCED, 0);
                    nameEdit.requestFocus();
                }
            });
        }
        else {
            AlertDialog.Builder builder = new AlertDialog.Builder(activity);
            builder.setTitle(getResources().getString(R.string.sec_opt_menu_title));
            LayoutInflater inflater = activity.getLayoutInflater();
            // This layout uses the id editName for its PIN field too.
            View view = inflater.inflate(R.layout.low_res_dialog_secuiryt, null);
            builder.setView(view);
            AlertDialog dialog = builder.create();
            dialog.show();
            final EditText pinEdit = (EditText) view.findViewById(R.id.editName);
            pinEdit.setFilters(new InputFilter[] {new InputFilter.LengthFilter(24)});
            pinEdit.setTransformationMethod(new PasswordTransformationMethod());
            try {
                pinEdit.setText(reader.getPinReaderFromPrefs(activity.getApplicationContext()));
            }
            catch(Exception e) {
                e.printStackTrace();
            }
            pinEdit.setSelectAllOnFocus(true);
            Button b = (Button) view.findViewById(R.id.btn_save);
            b.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    try {
                        // Saves the masked text; a failure is printed, and the dialog still closes
                        // and the list reloads.
                        ZAX_BLE_Devices.setPinReader(String.valueOf(pinEdit.getText()), reader.getDevice().getAddress(), activity.getApplicationContext());
                    }
                    catch (Exception e) {
                        e.printStackTrace();
                    }
                    dialog.cancel();
                    MyListFragment.loadReaders();
                    new Handler(Looper.getMainLooper()).post(new Runnable() {
                        @Override
                        public void run() {
                            InputMethodManager inputMethodManager = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
                            inputMethodManager.toggleSoftInput(InputMethodManager.SHOW_IMPLICIT, 0);
                        }
                    });
                    WelcomeActivity.logEvent("Entro_AND_User_Behavior", "Change password");
                }
            });
            b = (Button) view.findViewById(R.id.btn_default);
            b.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    pinEdit.setText("");
                    try {
                        // Passes null to restore the default PIN, as the standard dialog does.
                        ZAX_BLE_Devices.setPinReader(null, reader.getDevice().getAddress(), activity.getApplicationContext());
                    }
                    catch (Exception e) {
                        e.printStackTrace();
                    }
                    MyListFragment.loadReaders();
                    dialog.cancel();
                    new Handler(Looper.getMainLooper()).post(new Runnable() {
                        @Override
                        public void run() {
                            InputMethodManager inputMethodManager = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
                            inputMethodManager.toggleSoftInput(InputMethodManager.SHOW_IMPLICIT, 0);
                        }
                    });
                    WelcomeActivity.logEvent("Entro_AND_User_Behavior", "Default password");
                }
            });
            Handler mHandler = new Handler(Looper.getMainLooper());
            mHandler.post(new Runnable(){
                public void run(){
                    InputMethodManager inputMethodManager = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
                    inputMethodManager.toggleSoftInputFromWindow(pinEdit.getApplicationWindowToken(), InputMethodManager.SHOW_FORCED, 0);
                    pinEdit.requestFocus();
                }
            });
        }
    }

    /**
     * Rebuilds readers from BLEScan's device array in scan order; onItemLongClick relies on that
     * order to map a position back to a device. A null array leaves the list empty. A null readers
     * means no fragment has been created yet, and then nothing runs at all.
     */
    private static final Runnable loadReadersRunnable = new Runnable() {
        public void run() {
            ArrayList<ZAX_BLE_Devices> zaxDevices = BLEScan.getZAXBLEDevicesArray();
            if (readers != null) {
                readers.clear();
                if (zaxDevices != null) {
                    for (int item_number = 0; item_number < zaxDevices.size(); item_number++) {
                        // At the first device the spinner stops without the "completed" message,
                        // so a scan snackbar still on screen stays.
                        if (item_number == 0)
                            stopScanRefreshing(false);
                        // Without an advertised name the Bluetooth device name is used.
                        String nameAsItIs = zaxDevices.get(item_number).getSecondaryName();
                        if (nameAsItIs == null) {
                            nameAsItIs = zaxDevices.get(item_number).getDevice().getName();
                        }

                        // With inverted directions, readers with no direction set default to exit from right
                        if (PreferencesUtilities.getDirectionInverted()) {
                            // Only applies when both the reader's current mode and its stored old
                            // direction are unset, so a direction already stored is never
                            // overwritten. It is checked again on every reload.
                            if ((zaxDevices.get(item_number).getDirMode() == Dir_Mode.DIR_NOT_SET) && (PreferencesUtilities.getOldReaderDirection(zaxDevices.get(item_number).getDevice().getAddress()) == Dir_Mode.DIR_NOT_SET))
                                PreferencesUtilities.setOldReaderDirection(Dir_Mode.DIR_EXIT_FROM_RIGHT, zaxDevices.get(item_number).getDevice().getAddress());
                        }

                        // Display name is the stored custom name for this address, given
                        // nameAsItIs as the other argument.
                        String displayName = PreferencesUtilities.getReaderName(nameAsItIs, zaxDevices.get(item_number).getDevice().getAddress());
                        BleDeviceItem newItem = new BleDeviceItem(displayName, zaxDevices.get(item_number).getDevice().getAddress());
                        if (readers != null) {
                            readers.add(newItem);
                        }
                    }
                }
                // Notified once, after the whole list is built.
                activity.runOnUiThread(notifyAdapterRunnable);
            }
        }
    };

    /**
     * Runs 100 ms or 5 s after resetList. It is guarded because those fields may be null when it
     * fires.
     */
    private static final Runnable emptyViewRunnable = new Runnable() {
        public void run() {
            if(emptyView != null && activity != null && listView != null) {
                // When fine location permission is denied, the hint includes the location
                // suggestion.
                if (MainActivity.isPermissionDenied(Manifest.permission.ACCESS_FINE_LOCATION))
                    emptyView.setText(activity.getResources().getString(R.string.no_reader_found_suggest_plus_location));
                else
                    emptyView.setText(activity.getResources().getString(R.string.no_reader_found_suggest));
                // Registers the empty view again, so the hint shows while readers is empty.
                listView.setEmptyView(emptyView);
            }
        }
    };

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Created only once; a recreated fragment keeps the same list and its contents, with a new
        // adapter over it.
        if(readers == null)
            readers = new ArrayList<>();
        // The layout from onCreateView must supply android.R.id.empty.
        emptyView = (TextView) getView().findViewById(android.R.id.empty);
        adapter = new DeviceListAdapter(getActivity(), readers);
        getListView().setOnItemClickListener(this);
        getListView().setOnItemLongClickListener(this);
        setListAdapter(adapter);
        getListView().setEmptyView(emptyView);
        // Stored last, for emptyViewRunnable.
        listView = getListView();
    }

    @Override
    public void onAttach(Activity attachedActivity) {
        super.onAttach(attachedActivity);
        activity = attachedActivity;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflated with no parent. The layout must hold the list, the android.R.id.empty view and
        // R.id.swipe_container.
        return inflater.inflate(R.layout.list_fragment, null,false);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view,
                            int position, long id) {
        // The position indexes readers directly.
        Toast.makeText(getActivity() ,readers.get(position).getName(),
                Toast.LENGTH_SHORT).show();
    }

    @Override
    public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
        //Reader Options Dialog
        BluetoothDevice reader;

        // Maps the position straight into BLEScan's arrays, which are in the same order
        // loadReadersRunnable used to build readers. A null or empty device array opens nothing.
        if (BLEScan.getDevicesArray() != null)
        {
            if (BLEScan.getDevicesArray().size() != 0) {
                reader = BLEScan.getDevicesArray().get(position);

                ZAX_BLE_Devices zaxReader = BLEScan.getZAXBLEDevicesArray().get(position);

                WelcomeActivity.logEvent("Entro_AND_User_Behavior", "Open reader options ro");
                // The reduced-menu preference picks between the layout-based dialogs and the
                // standard ones.
                if (PreferencesUtilities.getReducedMenuEnabled())
                    showReducedOptionsDialog(SettingsCategory.GENERAL_OPTIONS, zaxReader);
                else
                    showOptionsDialog(SettingsCategory.GENERAL_OPTIONS, zaxReader);
            }
        }

        // Returns false whether or not a dialog was opened.
        return false;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Stored statically, for the scan-status runnables and the snackbars.
        refreshLayout = (SwipeRefreshLayout) view.findViewById(R.id.swipe_container);

        refreshLayout.setColorSchemeResources(android.R.color.holo_blue_bright,
                android.R.color.holo_green_light,
                android.R.color.holo_orange_light,
                android.R.color.holo_blue_light);

        refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // The spinner stays on until stopScanRefreshing is called.
                MainActivity.startManualScan();
            }
        });
    }

}
