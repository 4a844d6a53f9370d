/*
 * Hosts the main screen that finds nearby BLE readers and sends them the badge, and starts or
 * stops the app's background BLE services. onCreate builds the shared error state, progress dialog
 * and badge; onResume calls checkAndStartScan, which either starts a two-minute scan or asks for
 * Bluetooth and retries after ten seconds. The listener installed by setScanListener sends the
 * badge to a qualifying reader, stops the scan and may schedule the screen to close behind a
 * countdown dialog. Most state lives in static fields, so the static helpers reach the last
 * created or resumed activity through currentActivity.
 */
package com.dalralix.bleappphone;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityCompat;

import com.amazonaws.ClientConfiguration;
import com.amazonaws.util.VersionInfoUtils;
import com.dalralix.bleappphone.AppsUtility.AppUtils;
import com.dalralix.bleappphone.AppsUtility.PreferencesUtilities;
import com.dalralix.bleappphone.Background.AEScreenOnOffService;
import com.dalralix.bleappphone.Background.AdvMode;
import com.dalralix.bleappphone.Background.AdvertiseService;
import com.dalralix.bleappphone.Background.Alarm;
import com.dalralix.bleappphone.Background.ServiceBackgroundStamp;
import com.dalralix.bleappphone.Graphics.MyListFragment;
import com.dalralix.bleappphone.Graphics.NightModeHelper;
import com.dalralix.bleappphone.Graphics.NotificationHelper;
import com.dalralix.bleappphone.Graphics.WelcomeActivity;
import com.pelnoza.entro12apiclient.model.Entro12Activity;
import com.pelnoza.entro12apiclient.model.Entro12ErrorMessage;
import com.pelnoza.entro12apiclient.model.Entro12deviceStackClient;

import java.util.ArrayList;

import pelnoza.zreader.zblelib.Lib.AppsUtility.ErrorInfo;
import pelnoza.zreader.zblelib.Lib.HWIntegration.Advertising;
import pelnoza.zreader.zblelib.Lib.HWIntegration.AdvertisingPrefs;
import pelnoza.zreader.zblelib.Lib.HWIntegration.BLEBeacon;
import pelnoza.zreader.zblelib.Lib.HWIntegration.BLEScan;
import pelnoza.zreader.zblelib.Lib.HWIntegration.BLESend;
import pelnoza.zreader.zblelib.Lib.HWIntegration.BLESendListener;
import pelnoza.zreader.zblelib.Lib.HWIntegration.BleScanListener;
import pelnoza.zreader.zblelib.Lib.HWIntegration.DeviceManager;
import pelnoza.zreader.zblelib.Lib.HWIntegration.Dir_Mode;
import pelnoza.zreader.zblelib.Lib.HWIntegration.Dir_Type;
import pelnoza.zreader.zblelib.Lib.HWIntegration.SendAction;
import pelnoza.zreader.zblelib.Lib.HWIntegration.ZAX_BLE_Devices;
import pelnoza.zreader.zblelib.Lib.Stamp.Badge;

/**
 * Main application activity
 */

public class MainActivity extends AppCompatActivity {

    // UI integration
    NotificationHelper notificationHelper;

    // PROGRESS DIALOG
    private static Dialog activeDialog;
    /**
     * Single dialog for all three ProgressStage steps; created in onCreate, shown through
     * showProgressTask and hidden by showProgress(false, ...).
     */
    private static ProgressDialog progressDialog;
    /**
     * Stage of the last showProgress call, set even when the activity is finishing; the dialog's
     * cancel listener reads it to decide whether a cancel aborts a badge send or the auto-close
     * countdown.
     */
    private static ProgressStage progressState;

    // WARNING DIALOG
    private static AlertDialog permissionDialog;

    /**
     * Result of the last activateBluetooth call; checkAndStartScan starts scanning at once only
     * when this is true, otherwise it asks for Bluetooth and defers the scan to btActivationTask.
     */
    private boolean bluetoothActivated = false;

    // BLE
    private static ErrorInfo errorInfo;
    /**
     * Shared scanner, created in checkAndStartScan or set through setBleScan; startBleScan and
     * btActivationTask use it without a null check, so one of those must have run first.
     */
    private static BLEScan bleScan;
    private static boolean manualScan; //  true: scan is started by manual procedure

    // Security
    private static Badge badge;

    private static String progressMessage; // Used by showProgressTask
    private static boolean progressCancelable; // Used by showProgressTask

    /**
     * Created lazily by getEntroClient with 60 s timeouts and reused by every later call.
     */
    static Entro12deviceStackClient entroClient;

    // Reference to the last toast
    static Toast lastToast;

    /**
     * Filled from PackageInfo in onCreate and joined by getVersionString.
     */
    private static String versionName;
    private static int appVersionCode;
    private DeviceManager deviceManager;

    /**
     * The last MainActivity passed through onCreate or onResume; getActivity and getAppContext
     * both return it, and scheduleFinish, showProgress and the countdown dereference it.
     */
    private static Activity currentActivity;
    /**
     * Set in onCreate and by setAppContext; dialogs, permission checks and the BLESend objects use
     * it.
     */
    private static Context appContext;


    //handler: is a useful variable taken from the android framework
    // it helps to manage better the communication between UI thread
    // and other threads.
    private Handler bluetoothHandler; //handles the bluetooth activation and that's all.
    //bluetooth actvation needs a handler refer to btActivationTask

    private static Handler countdownHandler;
    /**
     * Holds the pending finishActivityTask; scheduleFinish removes it before posting a new one,
     * and cancelling the WAIT_CLOSE dialog removes it so the screen stays open.
     */
    private static Handler autoCloseHandler;
    /**
     * Timer that rewrites the progress message each second while the auto-close is pending; kept
     * so a cancel can stop it.
     */
    private static CountDownTimer closeCountdown;

    /**
     * Gate for reloading the reader list: 0 means idle; the first device found sets it to 1000 and
     * starts a one-second timer whose finish puts it back to 0 and reloads, so a burst of results
     * causes one reload.
     */
    private static int notifyCooldown;

    /**
     * Tells the progress dialog's cancel listener what a cancel means: SENDING_BADGE stops the
     * send and the beacon check, WAIT_CLOSE stops the countdown and the pending finish,
     * BT_ACTIVATION triggers nothing extra.
     */
    public enum ProgressStage {
        BT_ACTIVATION,
        SENDING_BADGE,
        WAIT_CLOSE,
    }


    /**
     * Initializes, if not already done, the DeviceManager object, tries to activate Bluetooth with it
     * and checks location settings before actually starting BLE scanning.
     *
     * @return nothing
     */
    //starts the bluetooth scan
    private void checkAndStartScan() {

        // Create objects required for BLE connection, if not already done
        if (deviceManager == null)
            deviceManager = new DeviceManager(this, errorInfo);

        // Badge creation and the keep-alive happen only when the error state reports no problem;
        // the scan steps further down run either way.
        if (errorInfo.IsAllOk(true)) {

            if (badge == null)
                badge = new Badge(this, errorInfo, "123456");

            // A stored email is the condition for the keep-alive; it runs on its own thread so the
            // UI thread never waits on it, and any exception is turned into an error message
            // instead of escaping the thread.
            if (PreferencesUtilities.getEmailEntro().length() > 0) {
                Thread keepAliveThread = new Thread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            // Makes sure the shared client exists before the static keep-alive
                            // call uses it.
                            getEntroClient();
                            Entro12deviceStackClient.EntroSendKeepalive(PreferencesUtilities.getEmailEntro(), PreferencesUtilities.getoldBadgeCode(), PreferencesUtilities.getTokenEntro(), appContext, currentActivity);
                        } catch (Exception e) {
                            Entro12Activity.showErrorMessage(Entro12ErrorMessage.EXCEPTION_ON_ENTRO12_KEEPALIVE);
                        }
                    }
                });
                keepAliveThread.start();
            }
        }

        // Closes a leftover alert, such as the no-reader one, before a new scan; failures while
        // cancelling are ignored.
        try {
            if (activeDialog != null)
                activeDialog.cancel();
        } catch (Exception e) {
        }


        // Created once and kept in the static field, so later scans and the listener reuse the
        // same scanner.
        if (bleScan == null)
            bleScan = new BLEScan(this, errorInfo);

        // initialize view first
        MyListFragment.resetList(false);

        if (bluetoothActivated) {

            // Scanning needs both a clean error state and an enabled location provider;
            // isLocationEnabled shows its own dialog and returns false when no provider is on.
            if (errorInfo.IsAllOk(true) && isLocationEnabled(this)) { // check GPS if not disabled or not granted exit

                // Marks this scan as automatic, which lets the listener send the badge without
                // user action.
                manualScan = false;
                // Runs the scan for 120000 ms, two minutes, in foreground mode with the user's
                // legacy-scan choice.
                bleScan.startBLEScanning(errorInfo, PreferencesUtilities.getMaxDistanceReader(), bleScan,
                        120000L, true, PreferencesUtilities.getLegacyScan());

                // Installs the badge-sending callbacks on the scanner for this scan.
                setScanListener(bleScan);
                MyListFragment.showScanInProgress();
            }
        } else { // BT is not yet on
            // Asks to turn Bluetooth on and records the result; the scan itself is deferred to
            // btActivationTask.
            bluetoothActivated = deviceManager.activateBluetooth(false);
            showProgress(true, getResources().getString(R.string.ActivateBTPDMessage), false, ProgressStage.BT_ACTIVATION);
            // Removing the pending task first keeps repeated calls from stacking delayed scans;
            // only the newest 10 s task stays queued.
            if (bluetoothHandler != null)
                bluetoothHandler.removeCallbacks(btActivationTask);

            bluetoothHandler = new Handler(Looper.getMainLooper());
            bluetoothHandler.postDelayed(btActivationTask, 10000);
        }
    }

    /** Posted by checkAndStartScan 10 s after asking to turn Bluetooth on: hides the activation
     * dialog and starts the scan.
     */
    private final Runnable btActivationTask = new Runnable() {
        public void run() {

            // The activation dialog is hidden whether or not the scan can start.
            showProgress(false, getResources().getString(R.string.ActivateBTPDMessage), false, ProgressStage.BT_ACTIVATION);
            // Only a context and an enabled location provider are checked here before the scan
            // starts.
            if (appContext != null && isLocationEnabled(appContext)) {
                manualScan = false;
                WelcomeActivity.logEvent("Entro_AND_User_Behavior", "Start ble scan foreground: " + true + " compatibility: " + PreferencesUtilities.getLegacyScan());
                bleScan.startBLEScanning(errorInfo, PreferencesUtilities.getMaxDistanceReader(), bleScan, 120000L, true, PreferencesUtilities.getLegacyScan());

                MainActivity.setScanListener(MainActivity.bleScan);
                MyListFragment.showScanInProgress();
            }
        }
    };

    /**
     * Builds a fresh one-shot 1 s timer on each call, so every cooldown gets its own timer; its
     * finish clears notifyCooldown and reloads the reader list.
     */
    private static CountDownTimer getCounter() {

        return new CountDownTimer(1000, 1000) {
            public void onTick(long millisUntilFinished) {
            }

            public void onFinish() {
                notifyCooldown = 0;
                MyListFragment.loadReaders();
            }
        };
    }

    /**
     * Starts the cooldown timer that reloads the reader list; it is run on the UI thread.
     */
    private static final Runnable resetNotifyTask = new Runnable() {

        public void run() {
            getCounter().start();
        }
    };

    // Reacts to the dark-mode and analytics-consent settings.
    private static final SharedPreferences.OnSharedPreferenceChangeListener preferenceChangeListener = new SharedPreferences.OnSharedPreferenceChangeListener() {
        // The listener is kept in a static field because SharedPreferences holds registered
        // listeners only weakly. The "dark_mode" key applies the mode and recreates both
        // screens.
        public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {

            // compareTo equal to 0 means an exact key match.
            if (key.compareTo("dark_mode") == 0) {
                NightModeHelper.applyNightMode(PreferencesUtilities.getDarkMode());
                SettingsActivity.recreateActivity();
                MainActivity.recreateActivity();
            }
            // Withdrawn consent in the settings stops analytics collection at once.
            if (key.compareTo("anonimousDataSend") == 0)
                WelcomeActivity.initAnalytics(appContext);
        }
    };

    /**
     * Attaches the listener that drives the automatic badge send. Badges are sent only when
     * read-at-start is on and the scan was not started by hand. Each scan result checks the reader
     * it came from, which gets the badge when it qualifies.
     */
    private static void setScanListener(BLEScan bleScan) {
        // Replaces the scanner's listener, so each call installs fresh callbacks.
        bleScan.setScanBleListener(new BleScanListener() {

            @Override
            public void onBleDeviceFound(final BluetoothDevice device) {

                // Only the first result after an idle period starts the timer; later results
                // within that second skip it. Example: ten results in 300 ms start one timer and
                // cause one reload.
                if (notifyCooldown == 0) {
                    notifyCooldown = 1000;
                    currentActivity.runOnUiThread(resetNotifyTask);
                }

                // Automatic sending needs read-at-start on and a scan not started by hand;
                // otherwise results only refresh the list.
                if (PreferencesUtilities.getReadAtStart()) {
                    if (!manualScan) {

                        // Looks in the scanner's reader list for the entry whose device equals the
                        // one just found; a null list means nothing is sent.
                        ArrayList<ZAX_BLE_Devices> readers = BLEScan.getZAXBLEDevicesArray();
                        if (readers != null) {
                            for (int i = 0; i < readers.size(); i++) {
                                // The badge goes to device, so only its own reader qualifies.
                                if (!readers.get(i).getDevice().equals(device))
                                    continue;
                                // Favourite-only mode adds one test, that the reader's address is
                                // marked preferred; otherwise any near reader qualifies and the
                                // send runs the same way.
                                if (PreferencesUtilities.getReadOnlyFavourite()) {
                                    if (PreferencesUtilities.getReaderPreferred(readers.get(i).getDevice().getAddress())) {
                                        // Only a reader reported as near gets the badge.
                                        if (readers.get(i).isReaderNear()) {
                                            final BLESend bleSend = new BLESend(appContext);
                                            // Shows the cancelable SENDING_BADGE dialog, so a
                                            // cancel aborts the send through the listener set in
                                            // onCreate.
                                            showProgress(true, appContext.getResources().getString(R.string.SendBadgePDMessage), true, ProgressStage.SENDING_BADGE);
                                            // DIR_OUT is the default; the reader's stored or
                                            // reported mode may turn it into DIR_IN.
                                            final Dir_Type directionToSend = resolveDirection(Dir_Type.DIR_OUT, readers.get(i));
                                            try {
                                                // Exceptions from the send are only printed; the
                                                // scan is still stopped and the listener still
                                                // attached.
                                                bleSend.sendBadgeToBle(device, errorInfo, directionToSend, readers.get(i).getSecurity(), readers.get(i).getPinReaderFromPrefs(appContext), PreferencesUtilities.getDebugMode(), readers.get(i).getIsZABeacon());
                                            } catch (Exception e) {
                                                e.printStackTrace();
                                            }
                                            // Scanning stops once a send has begun.
                                            stopScanning();
                                            // A final copy of the index lets the anonymous
                                            // listener below read it after the loop has moved on.
                                            final int finalI = i;

                                            bleSend.setBleListener(new BLESendListener() {

                                                @Override
                                                public void onNewActionInSend(SendAction action) {
                                                    // Each send step is shown as a toast, but only in
                                                    // debug mode.
                                                    logDebug("" + action);
                                                }

                                                @Override
                                                public void onSendBadgeCompleted() {

                                                    // The notification uses the name saved for this
                                                    // reader, falling back to the Bluetooth device name
                                                    // when none is stored.
                                                    if (PreferencesUtilities.getNotificationEnabled()) {
                                                        final String name_notification = PreferencesUtilities.getReaderName(readers.get(finalI).getSecondaryName(), device.getAddress());
                                                        NotificationHelper.showNotification(name_notification == null ? device.getName() : name_notification, directionToSend);
                                                    }

                                                    // Close-after-read starts the 5 s auto-close with
                                                    // its countdown dialog.
                                                    if (PreferencesUtilities.getCloseAfterRead())
                                                        scheduleFinish(5000);
                                                }

                                                @Override
                                                public void onBLEReaderDisconnected() {
                                                    // With close-after-read on, the dialog stays up so
                                                    // the countdown can reuse it; otherwise the
                                                    // disconnect hides it.
                                                    if (!PreferencesUtilities.getCloseAfterRead())
                                                        showProgress(false, appContext.getResources().getString(R.string.SendBadgePDMessage), true, ProgressStage.SENDING_BADGE);
                                                }
                                            });
                                        }
                                    }
                                } else if (readers.get(i).isReaderNear()) {
                                    // Same send sequence as the favourite branch, applied to any
                                    // near reader.
                                    BLESend bleSend = new BLESend(appContext);
                                    showProgress(true, appContext.getResources().getString(R.string.SendBadgePDMessage), true, ProgressStage.SENDING_BADGE);
                                    final Dir_Type directionToSend = resolveDirection(Dir_Type.DIR_OUT, readers.get(i));
                                    try {
                                        bleSend.sendBadgeToBle(device, errorInfo, directionToSend, readers.get(i).getSecurity(), readers.get(i).getPinReaderFromPrefs(appContext), PreferencesUtilities.getDebugMode(), readers.get(i).getIsZABeacon());
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                    stopScanning();
                                    final int finalI = i;

                                    bleSend.setBleListener(new BLESendListener() {

                                        @Override
                                        public void onNewActionInSend(SendAction action) {
                                            logDebug("" + action);
                                        }

                                        @Override
                                        public void onSendBadgeCompleted() {
                                            if (PreferencesUtilities.getNotificationEnabled()) {
                                                final String name_notification = PreferencesUtilities.getReaderName(readers.get(finalI).getSecondaryName(), device.getAddress());
                                                NotificationHelper.showNotification(name_notification == null ? device.getName() : name_notification, directionToSend);
                                            }

                                            if (PreferencesUtilities.getCloseAfterRead())
                                                scheduleFinish(5000);
                                        }

                                        @Override
                                        public void onBLEReaderDisconnected() {
                                            if (!PreferencesUtilities.getCloseAfterRead())
                                                showProgress(false, appContext.getResources().getString(R.string.SendBadgePDMessage), true, ProgressStage.SENDING_BADGE);
                                        }
                                    });
                                }
                            }
                        }
                    }
                }
            }

            @Override
            public void onBleScanningTerminated() {
                // With clearData false this shows the no-reader alert when the scan found nothing,
                // then stops the list refresh.
                onScanStopped(false, true);

                // Update the boolean semaphore.
                BLEScan.setScanning(false);
            }
        });

        // Reset UI.
        onScanStopped(true, true);
    }

    /**
     * A non-null context only updates appContext; the checks below use getActivity and
     * getAppContext, which both return currentActivity, so nothing is started or stopped before an
     * activity has registered itself.
     */
    public static void startBackgroundServices(Context context) {
        if (context != null)
            setAppContext(context);

        if (getActivity() != null) {
            if (getAppContext() != null) {
                // The alarm is scheduled when advertising is on or the background mode is anything
                // but "0", so it serves both features.
                if(PreferencesUtilities.getAdvMode()!= AdvMode.DISABLED
                        || PreferencesUtilities.getBckgnMode().compareTo("0")!=0){
                    // Avvia l'alarm per le funzioni di background
                    Alarm.scheduleAlarm(getAppContext());
                }

                // Background mode "0" means off; any other value starts both screen-state and
                // stamping services.
                if (PreferencesUtilities.getBckgnMode().compareTo("0") != 0) {
                    getAppContext().startService(new Intent(getAppContext(), AEScreenOnOffService.class));
                    getAppContext().startService(new Intent(getAppContext(), ServiceBackgroundStamp.class));
                }

                if (PreferencesUtilities.getAdvMode() != AdvMode.DISABLED) {
                    Intent intent = new Intent(getActivity(), AdvertiseService.class);
                    // From Android 8 (API 26) the advertising service is started through
                    // startForegroundService.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                        getAppContext().startForegroundService(intent);
                    } else {
                        getAppContext().startService(intent);
                    }
                } else {
                    // With advertising disabled, both the advertising and its notification are
                    // stopped.
                    AdvertiseService.stopAdvertising(getAppContext());
                    AdvertiseService.stopByNotification();
                }
            }
        }
    }

    /**
     * User-started scan: it is foreground, so manualScan becomes true and the listener does not
     * send the badge on its own.
     */
    public static void startManualScan(){
        MainActivity.startBleScan(true);
    }

    /**
     * Starts a scan either for this screen or for background stamping. dismissPermissionDialog
     * always returns true, so the guard rests on appContext and location; when it fails, a
     * foreground caller only stops the list's refresh indicator.
     */
    public static void startBleScan(boolean foreground){

        if (dismissPermissionDialog(true) && appContext!=null && isLocationEnabled(appContext)){

            if (PreferencesUtilities.getEmailEntro().length() > 0) {
                Thread keepAliveThread = new Thread(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        try
                        {
                            getEntroClient();
                            Entro12deviceStackClient.EntroSendKeepalive(PreferencesUtilities.getEmailEntro(),PreferencesUtilities.getoldBadgeCode(), PreferencesUtilities.getTokenEntro(), appContext, currentActivity);
                        }
                        catch (Exception e)
                        {
                            Entro12Activity.showErrorMessage(Entro12ErrorMessage.EXCEPTION_ON_ENTRO12_KEEPALIVE);
                        }
                    }
                });
                keepAliveThread.start();
            }

            if(foreground) {
                MyListFragment.resetList(false);
                manualScan = true;
            }

            // Background scans always use legacy scanning; foreground scans follow the preference.
            boolean legacyScan = foreground ? PreferencesUtilities.getLegacyScan() : true;

            WelcomeActivity.logEvent("Entro_AND_User_Behavior","Start ble scan foreground: " + foreground + " compatibility: " + legacyScan);

            bleScan.startBLEScanning(errorInfo, PreferencesUtilities.getMaxDistanceReader(), bleScan,
                    120000L, foreground, legacyScan);

            // Foreground results go to this activity's listener; background results go to the
            // stamping service's listener after a notification is posted with an empty name.
            if (foreground) {
                MainActivity.setScanListener(MainActivity.bleScan);
                MyListFragment.showScanInProgress();
            }
            else {
                new NotificationHelper(appContext);
                NotificationHelper.showNotification("",Dir_Type.DIR_OUT);
                ServiceBackgroundStamp.attachScanListener(bleScan);
            }
        }
        else
        if (foreground)
            MyListFragment.stopScanRefreshing(true);
    }

    public static void stopScanning() {
        // Stops the BLE scan, if any.
        if (bleScan != null)
            bleScan.stopBLEScanning();
    }

    // check if GPS is enabled
    private static boolean isLocationEnabled(Context context) {
        LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);

        // With fine location denied it returns true without looking at providers, so callers go
        // on.
        if(isPermissionDenied(android.Manifest.permission.ACCESS_FINE_LOCATION)){
            return true;
        }

        boolean gpsEnabled = false;
        boolean networkEnabled = false;
        // A provider query that throws counts as disabled.
        try {
            gpsEnabled = locationManager != null &&
                    locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
        } catch(Exception ex) {}
        try {
            networkEnabled = locationManager != null &&
                    locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
        } catch(Exception ex) {}


        // Only when both GPS and network providers are off: an alert offers to open the system
        // location settings and false is returned; errors while building the dialog are ignored
        // and false is still returned.
        if(gpsEnabled==false && networkEnabled==false) {// no network provider is enabled
            // notify user
            try {
                android.app.AlertDialog.Builder builder = null;
                // Lollipop and later get the Material alert theme.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    builder = new android.app.AlertDialog.Builder(appContext, android.R.style.Theme_Material_Dialog_Alert);
                } else {
                    builder = new android.app.AlertDialog.Builder(appContext);
                }
                builder.setTitle(appContext.getResources().getString(R.string.alert_location_title))
                        .setMessage(appContext.getResources().getString(R.string.alert_location_text))
                        .setNegativeButton(appContext.getResources().getString(R.string.ok_string), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int which) {
                            }
                        })
                        .setPositiveButton(appContext.getResources().getString(R.string.enable_location_button), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int which) {
                                Intent myIntent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                                appContext.startActivity(myIntent);
                            }
                        })
                        .setIcon(android.R.drawable.ic_dialog_alert)
                        .show();
            } catch (Exception e){}
            return false;
        }else{
            return true;
        }
    }

    /**
     * Rebuilds the menu so onCreateOptionsMenu re-evaluates which items are visible.
     */
    public static void refreshOptionsMenu() {
        getActivity().invalidateOptionsMenu();
    }

    /**
     * Called when a scan ends with no devices. With close-after-read on, it starts the 5 s
     * auto-close, whose countdown adds the no-reader text when the reader list is empty; otherwise
     * it shows a single OK alert and logs the event. In both cases the list is reset with true.
     */
    private static void showNoReaderFound() {

        if (PreferencesUtilities.getCloseAfterRead())
            scheduleFinish(5000);
        else {
            android.app.AlertDialog.Builder alert = new android.app.AlertDialog.Builder(appContext);
            alert.setMessage(R.string.no_reader_found);
            alert.setPositiveButton(R.string.ok_string, new android.content.DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int whichButton) {
                }
            });

            // If an alert dialog was already open, cancel it and open a new one
            if(activeDialog != null)
                activeDialog.cancel();

            // Kept in activeDialog so the next alert, a new scan or onPause can close it.
            activeDialog = alert.create();
            try {
                // The alert is not shown on a finishing activity; other exceptions while showing
                // it are ignored.
                if (!getActivity().isFinishing())
                    activeDialog.show();
            } catch (Exception e){}
            WelcomeActivity.logEvent("Entro_AND_App_NonFatal_Error","No rdr found");
        }
        MyListFragment.resetList(true);
    }

    /**
     * Closes the screen now for delay 0, or after delay ms. Example: scheduleFinish(5000) posts
     * finishActivityTask for 5 s later and starts the countdown at once; after 5 s the task calls
     * scheduleFinish(0), which cancels a showing progress dialog and finishes. A repeated call
     * replaces both pending tasks, so only the newest deadline applies.
     */
    public static void scheduleFinish(int delay) {
        // The list reset is posted to the UI thread so callers on other threads can use this
        // method.
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                MyListFragment.resetList(false);
            }
        });

        if (delay == 0) {
            // Cancelling the showing dialog also runs its cancel listener with the current stage
            // before the activity finishes.
            if (!currentActivity.isFinishing() &&
                    progressDialog != null && progressDialog.isShowing())
                progressDialog.cancel();
            currentActivity.finish();
        } else {
            if (autoCloseHandler != null)
                autoCloseHandler.removeCallbacks(finishActivityTask);

            autoCloseHandler = new Handler(Looper.getMainLooper());
            autoCloseHandler.postDelayed(MainActivity.finishActivityTask, delay);

            if(countdownHandler!=null)
                countdownHandler.removeCallbacks(closeCountdownTask);

            countdownHandler = new Handler(Looper.getMainLooper());
            countdownHandler.post(closeCountdownTask);
        }
    }

    private static final Runnable closeCountdownTask = new Runnable() {
        @Override
        public void run() {
            // Counts 6000 ms in 1000 ms ticks; the finish itself comes from finishActivityTask,
            // and every caller here passes 5000 ms, so the activity closes before this timer ends.
            closeCountdown = new CountDownTimer(6000, 1000) {
                @Override
                public void onFinish() {
                }

                @Override
                public void onTick(long millisUntilFinished) {
                    // Converts millis to seconds
                    MainActivity.showProgress(true,
                            (BLEScan.getZAXBLEDevicesArray().size()>0 ?
                                    "" : MainActivity.getActivity().getResources().getString(R.string.no_reader_found)+"\r\n")
                                    + MainActivity.getActivity().getResources().getString(R.string.CloseApplicationPDMessage)
                                    + (millisUntilFinished / 1000)
                                    + MainActivity.getActivity().getResources().getString(R.string.CloseApplicationPDMessage2), true, ProgressStage.WAIT_CLOSE);
                }
            }.start();
        }
    };

    // Posted by scheduleFinish after its delay; finishes the activity at once.
    private static final Runnable finishActivityTask = new Runnable() {
        @Override
        public void run() {
            MainActivity.scheduleFinish(0);
        }
    };


    /**
     * When method showProgress is called the progress dialog is displayed
     * with the current message and cancelable flag
     */
    private static final Runnable showProgressTask = new Runnable() {
        // Reads the static message and flag when it runs, so if two showProgress calls come close
        // together the later values win.
        public void run() {
            progressDialog.show();
            progressDialog.setMessage(progressMessage);
            progressDialog.setCancelable(progressCancelable);
        }
    };

    /**
     * Lazily creates the badge with appContext and the shared errorInfo; resetBadge forces a new
     * one.
     */
    public static Badge getBadge() {
        if (badge == null)
            badge = new Badge(appContext, errorInfo, "123456");

        return badge;
    }

    /**
     * The first call sets 60000 ms connect and socket timeouts and the SDK's user agent; the
     * keep-alive threads call it before each keep-alive.
     */
    public static Entro12deviceStackClient getEntroClient() {
        if (entroClient == null) {
            ClientConfiguration myConfig = new ClientConfiguration();
            myConfig.setConnectionTimeout(60000);
            myConfig.setSocketTimeout(60000);
            myConfig.setUserAgent(VersionInfoUtils.getUserAgent());

            entroClient = new Entro12deviceStackClient(myConfig);
        }
        return entroClient;
    }


    /* Resolves the direction to send according to the mode of the reader */
    public static Dir_Type resolveDirection(Dir_Type defaultDirection, ZAX_BLE_Devices reader) {
        // Each test accepts either the direction stored for the reader's address or the mode the
        // reader reports, checked in the order entry, exit, entry-or-exit. Example: stored
        // DIR_EXIT with reported DIR_ENTRY gives DIR_IN, because the entry test comes first. Exit
        // and entry-or-exit both give DIR_OUT; any other mode keeps defaultDirection.
        Dir_Type toSend = defaultDirection;

        //case reader direction: exit from right leaves the direction unchanged
        if (PreferencesUtilities.getOldReaderDirection(reader.getDevice().getAddress()) == Dir_Mode.DIR_EXIT_FROM_RIGHT ||
                reader.getDirMode() == Dir_Mode.DIR_EXIT_FROM_RIGHT) {
        }

        if (PreferencesUtilities.getOldReaderDirection(reader.getDevice().getAddress()) == Dir_Mode.DIR_ENTRY ||
                reader.getDirMode() == Dir_Mode.DIR_ENTRY) {
            toSend = Dir_Type.DIR_IN;
        } else if (PreferencesUtilities.getOldReaderDirection(reader.getDevice().getAddress()) == Dir_Mode.DIR_EXIT ||
                reader.getDirMode() == Dir_Mode.DIR_EXIT) {
            toSend = Dir_Type.DIR_OUT;
        } else if (PreferencesUtilities.getOldReaderDirection(reader.getDevice().getAddress()) == Dir_Mode.DIR_ENTRY_OR_EXIT ||
                reader.getDirMode() == Dir_Mode.DIR_ENTRY_OR_EXIT) {
            toSend = Dir_Type.DIR_OUT;
        }

        return toSend;
    }

    public static ErrorInfo getErrorInfo() {
        return errorInfo;
    }

    public static Activity getActivity() {
        return currentActivity;
    }
    /**
     * Returns currentActivity, not appContext, so it is null until an activity has been created.
     */
    public static Context getAppContext() {
        return currentActivity;
    }

    /**
     * Example: versionName "2.1" and code 15 give "2.1.15"; after a failed package lookup, "" and
     * 0 give ".0".
     */
    public static String getVersionString() {
        return versionName + "." + appVersionCode;
    }

    // Returns whether the local directive is to use Entro server
    public static boolean isEntroEnabled() {
        return PreferencesUtilities.getEnabledEntro();
    }

    public static void resetBadge() {
        badge = new Badge(appContext, errorInfo, "123456");
    }

    /**
     * Posts recreate 5 ms later through a Handler bound to the calling thread's Looper, so the
     * current callback completes before the activity is rebuilt; with no activity nothing happens.
     */
    public static void recreateActivity() {

        if (currentActivity != null) {
            // Riavvia l'activity dopo un brevissimo delay
            Handler handler = new Handler();
            handler.postDelayed(new Runnable() {
                public void run() {
                    currentActivity.recreate();
                }
            }, 5);
        }
    }

    /**
     * clearData true skips all work; false shows the no-reader alert when the device list is null
     * or empty, then stops the list refresh.
     */
    public static void onScanStopped(boolean clearData, boolean updateList) {
        // Reset UI
        if (!clearData) {
            if (BLEScan.getDevicesArray() == null || BLEScan.getDevicesArray().size() == 0) {
                showNoReaderFound();
            }

            MyListFragment.stopScanRefreshing(updateList);
        }
    }

    /**
     * Reports denied when there is no context. Below Android 6 (API 23) permissions are granted at
     * install, so it reports granted; from 6 on, apps targeting 23 or later use
     * checkSelfPermission and older targets use PermissionChecker.
     */
    public static boolean isPermissionDenied(String permission) {
        if (appContext == null)
            return true;

        boolean permissionGranted = true;

        int targetSdkVersion = appContext.getApplicationContext().getApplicationInfo().targetSdkVersion;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (targetSdkVersion >= Build.VERSION_CODES.M)
                permissionGranted = appContext.checkSelfPermission(permission) == PackageManager.PERMISSION_GRANTED;
            else
                permissionGranted = androidx.core.content.PermissionChecker.checkSelfPermission(appContext, permission) == PackageManager.PERMISSION_GRANTED;
        }

        return !permissionGranted;
    }

    /**
     * Needs an activity and debug mode; the toast is posted to the UI thread so this can be called
     * from any thread.
     */
    public static void logDebug(final String message) {
        // Debug - shows each call of the callback
        if (getActivity() != null)
            if (PreferencesUtilities.getDebugMode())
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        showToast(message, getAppContext());
                    }
                });
    }

    /**
     * Visible stores message and cancelable in statics and posts showProgressTask to the UI
     * thread; hiding dismisses at once. Nothing is shown or hidden on a finishing activity, but
     * progressState is updated in every case, which the cancel listener relies on.
     */
    public static void showProgress(boolean visible, String message, boolean cancelable, ProgressStage state) {
        if (!getActivity().isFinishing()) {
            if (visible) {
                progressMessage = message;
                progressCancelable = cancelable;

                getActivity().runOnUiThread(showProgressTask);
            } else {
                progressDialog.dismiss();
            }
        }
        progressState = state;
    }

    public static void setEntroEnabled(boolean value) {

        PreferencesUtilities.saveEnabledEntro(value);
    }

    private static void updateState(final boolean visible) {
    }

    public static void setBleScan(BLEScan bleScan) {
        MainActivity.bleScan = bleScan;
    }

    public static void setAppContext(Context context) {
        MainActivity.appContext = context;
    }

    /**
     * Shows a toast message cancelling the previous one, if present
     *
     * @return nothing
     */
    static void showToast(String message, Context context) {

        // Cancelling the last toast makes rapid messages replace each other instead of queuing.
        if (lastToast != null)
            lastToast.cancel();

        lastToast = Toast.makeText(context, message, Toast.LENGTH_SHORT);
        lastToast.show();
    }

    /**
     * Passing null leaves appContext as it is and reuses startBackgroundServices' checks.
     */
    public static void refreshBackgroundServices(){
        MainActivity.startBackgroundServices(null);
    }

    /* *****************************
     *	Activity events
     *	*****************************/
    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        setProgressBarIndeterminateVisibility(true); // appare la rotellina di scan

        updateState(true);
        appContext = this;
        new PreferencesUtilities(this);

        h.a.a.a.a.b_2.i(this);

        // Get app version name
        try {
            PackageInfo pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
            versionName = pInfo.versionName;
            appVersionCode = pInfo.versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
            versionName = "";
            appVersionCode = 0;
        }

        // load deafult preference values alla prima apertura
        PreferenceManager.setDefaultValues(this, R.xml.pref_general, true);
        PreferenceManager.setDefaultValues(this, R.xml.pref_notification, true);

        // The listener is the static instance, so every creation registers the same object.
        PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).registerOnSharedPreferenceChangeListener(preferenceChangeListener);

        // Set here as well as in onResume so the static helpers work during the rest of onCreate.
        currentActivity = this;

        WelcomeActivity.initAnalytics(this);

        // Version 0 means first launch, which starts the welcome screen. finish() does not end
        // onCreate, so the rest of it still runs.
        if (PreferencesUtilities.getVersionLaunch() == 0) {
            PreferencesUtilities.setLegacyScan(false);
            startActivity(new Intent(this, WelcomeActivity.class));
            this.finish();
        }

        /* SENDING BADGE progress dialog */
        dismissPermissionDialog(true);
        // The one progress dialog behind showProgress; its cancel listener decides what a cancel
        // stops from progressState.
        progressDialog = new ProgressDialog(this, R.style.AppCompatAlertDialogStyle);
        progressDialog.setMessage(getResources().getString(R.string.SendBadgePDMessage));
        progressDialog.setCancelable(true);
        progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {

                if (progressState == ProgressStage.SENDING_BADGE) {
                    BLESend.stopSendingBadge();
                    BLEBeacon.stopVerifying();
                    WelcomeActivity.logEvent("Entro_AND_App_Sendbadge","Cancel sending badge");
                } else if (progressState == ProgressStage.WAIT_CLOSE) {
                    WelcomeActivity.logEvent("Entro_AND_App_Sendbadge","Cancel auto closing");
                    // Stopping the timer and removing the pending finish keeps the screen open
                    // after the user cancels the countdown.
                    if (closeCountdown != null)
                        closeCountdown.cancel();

                    if (autoCloseHandler != null)
                        autoCloseHandler.removeCallbacks(finishActivityTask);
                }
            }
        });

        /* -------------------------------------*/
        if (notificationHelper == null)
            notificationHelper = new NotificationHelper(this);

        // errorInfo is static, so it outlives recreation and is built only once; DeviceManager,
        // Badge, the scanner and the sends share it.
        if(errorInfo == null)
            errorInfo =  new ErrorInfo();

        // Create objects required for BLE connection, if not already done
        if (deviceManager == null)
            deviceManager = new DeviceManager(this, errorInfo);

        // Bluetooth is requested here only with a clean error state; checkAndStartScan later reads
        // bluetoothActivated.
        if (errorInfo.IsAllOk(true)) {
            bluetoothActivated = deviceManager.activateBluetooth(true);
        }

        // dismissPermissionDialog returns true, so this block depends on the error state alone.
        if ( dismissPermissionDialog(false) && errorInfo.IsAllOk(true)) {
            badge = new Badge(this, errorInfo, "123456");

            // Advertising starts here only in ON_APP_START mode; any other mode stops it.
            if (PreferencesUtilities.getAdvMode() == AdvMode.ON_APP_START)
                AdvertiseService.startAdvertising(this);
            else
                AdvertiseService.stopAdvertising(this);

            // Same keep-alive as in checkAndStartScan, started once the badge exists.
            if (PreferencesUtilities.getEmailEntro().length() > 0) {

                Thread keepAliveThread = new Thread(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        try
                        {
                            getEntroClient();
                            Entro12deviceStackClient.EntroSendKeepalive(PreferencesUtilities.getEmailEntro(),PreferencesUtilities.getoldBadgeCode(), PreferencesUtilities.getTokenEntro(), appContext, currentActivity);
                        }
                        catch (Exception e)
                        {
                            Entro12Activity.showErrorMessage(Entro12ErrorMessage.EXCEPTION_ON_ENTRO12_KEEPALIVE);
                        }
                    }
                });

                keepAliveThread.start();
            }
        }
    }

    /**
     * Create menu items
     *
     * @return always true
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_main, menu);
        // The background-code item shows only in ON_APP_START advertising mode; refreshOptionsMenu
        // re-runs this.
        menu.findItem(R.id.show_code_background).setVisible(PreferencesUtilities.getAdvMode() == AdvMode.ON_APP_START);
        return true;
    }

    /**
     * Handles a click on a menu item
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        int id = item.getItemId();
        if (id == R.id.action_settings) {

            WelcomeActivity.logEvent("Entro_AND_User_Behavior","Open settings");
            Intent intent = new Intent(this, SettingsActivity.class);
            // The settings theme is applied to this activity before the settings screen starts.
            setTheme(R.style.SettingsTheme);
            startActivity(intent);
        } else if (id == R.id.share_code) {
            // Shares the badge code
            if (dismissPermissionDialog(true)) {
                WelcomeActivity.logEvent("Entro_AND_User_Behavior","Share code");
                // The badge code goes through shareText's chooser.
                shareText(getBadge().getCodeStringOfBadge(false));
            } else
                WelcomeActivity.logEvent("Entro_AND_User_Behavior","Share code NO PERMISSION");
        } else if (id == R.id.play_again_btn) {

            WelcomeActivity.logEvent("Entro_AND_User_Behavior","Play again tutorial");

            Intent intent = new Intent(this, WelcomeActivity.class);
            startActivity(intent);

        } else if (id == R.id.show_code) {

            if (dismissPermissionDialog(true)) {
                WelcomeActivity.logEvent("Entro_AND_User_Behavior","Show code");
                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                // The dialog shows the badge code with Share and Exit buttons; Share sends the
                // same code through shareText.
                builder.setMessage(getResources().getString(R.string.pref_title_code_badge) + " " + getBadge().getCodeStringOfBadge(false))
                        .setNegativeButton(R.string.share_string, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                shareText(getBadge().getCodeStringOfBadge(false));
                            }
                        })
                        .setNeutralButton(R.string.exitfromdialog, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                dialogInterface.dismiss();
                            }
                        });
                builder.create();
                builder.create().show();
            } else
                WelcomeActivity.logEvent("Entro_AND_User_Behavior","Show code NO PERMISSION");
        } else if (id == R.id.show_code_background) {
            if (dismissPermissionDialog(true)) {
                WelcomeActivity.logEvent("Entro_AND_User_Behavior","Show code bckg");
                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                // Same dialog for the background code, read from Advertising.getBadgeNumber.
                builder.setMessage(getResources().getString(R.string.pref_title_code_badge_bkcg) + " " + Advertising.getBadgeNumber(this))
                        .setNegativeButton(R.string.share_string, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                shareText(Advertising.getBadgeNumber(appContext));//to share
                            }
                        })
                        .setNeutralButton(R.string.exitfromdialog, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                dialogInterface.dismiss();
                            }
                        });
                builder.create();
                builder.create().show();
            } else
                WelcomeActivity.logEvent("Entro_AND_User_Behavior","Show code bckg NO PERMISSION");
        } else if (id == R.id.entro_12_service) {

            // The service screen opens only with a connection; otherwise a long toast explains
            // why.
            if (AppUtils.isConnectionAvailable()) {
                WelcomeActivity.logEvent("Entro_AND_User_Behavior", "Entro 12 Service");
                Intent intent = new Intent(this, Entro12Activity.class);
                startActivity(intent);
            } else {
                String text = getResources().getString(R.string.no_connection_available);
                Toast toast = Toast.makeText(getActivity(), text, Toast.LENGTH_LONG);
                toast.show();
            }

        } else {

            // Every id not matched above ends here: it requests fine location with code 99,
            // handled in onRequestPermissionsResult, or reports that the permission is already
            // granted.
            if (isPermissionDenied(android.Manifest.permission.ACCESS_FINE_LOCATION)) {
                WelcomeActivity.logEvent("Entro_And_App_Permission", "Request location permission");
                ActivityCompat.requestPermissions(getActivity(),
                        new String[]{android.Manifest.permission.ACCESS_FINE_LOCATION}, 99);
            } else {

                WelcomeActivity.logEvent("Entro_And_App_Permission", "Loc permis already granted");
                String text = getResources().getString(R.string.app_location_permission);
                Toast toast = Toast.makeText(this, text, Toast.LENGTH_LONG);
                toast.show();
            }
        }
        // The superclass also receives the item, and its result is returned.
        return super.onOptionsItemSelected(item);
    }

    /**
     * When the activity is paused, stops BLE scanning,
     * and closes the no-reader alert, if open.
     *
     * @return nothing
     */
    @Override
    protected void onPause() {

        super.onPause();

        // dismissPermissionDialog always returns true, so these steps run on every pause.
        if (dismissPermissionDialog(false)) {

            if (bleScan != null)
                bleScan.stopBLEScanning();

            BLESend.stopSendingBadge();

            // Bluetooth is restored only when advertising is in use.
            if (PreferencesUtilities.getAdvMode() != AdvMode.DISABLED)
                DeviceManager.RestoreBluetooth();

            if (activeDialog != null && activeDialog.isShowing()) {
                activeDialog.dismiss();
            }
            // Cleared so later alerts do not touch a dialog of the paused screen.
            activeDialog = null;
            // Background services are re-evaluated as the screen goes away.
            refreshBackgroundServices();
        }
    }

    /// RESULT MANAGMENT: //GESTIONE MANUALE
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {

        // Codes 98 and 99 are both handled; this activity itself requests with 99.
        if (requestCode == 98 || requestCode == 99) {

            // A grant starts the scan right away.
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                if (dismissPermissionDialog(true)) {
                    checkAndStartScan();
                }
            } else if (requestCode == 99 && !ActivityCompat.shouldShowRequestPermissionRationale(getActivity(),
                    android.Manifest.permission.ACCESS_FINE_LOCATION)) {
                // Only for code 99, when the request was denied and the system offers no
                // rationale, the warning explains the missing permission.
                showPermissionDialog();
            }
        }
    }

    /**
     * Shows a warning message about the missing Location permission.
     *
     * @return nothing
     */
    private void showPermissionDialog() {
        // Both branches build the same warning; Lollipop and later use the Material alert theme.
        // The shown dialog is kept in permissionDialog so dismissPermissionDialog can close it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {

            android.app.AlertDialog.Builder builder = new android.app.AlertDialog.Builder(appContext, android.R.style.Theme_Material_Dialog_Alert);
            builder.setTitle(appContext.getResources().getString(R.string.alert_permission_title))
                    .setMessage(appContext.getResources().getString(R.string.alert_permission_text))
                    .setPositiveButton(appContext.getResources().getString(R.string.ok_string), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                        }
                    })
                    .setIcon(android.R.drawable.ic_dialog_alert);
            permissionDialog = builder.show();

        } else {
            permissionDialog = new AlertDialog.Builder(appContext).setTitle(appContext.getResources().getString(R.string.alert_permission_title)).setMessage(appContext.getResources().getString(R.string.alert_permission_text)).setPositiveButton(appContext.getResources().getString(R.string.ok_string), new DialogInterface.OnClickListener() {
                // The dialog is automatically dismissed when a dialog button is clicked.
                public void onClick(DialogInterface dialog, int which) {
                }
            }).setIcon(android.R.drawable.ic_dialog_alert).show();
        }
    }

    /**
     * Dismisses a shown permission warning and returns true in every case; isClickable does not
     * change the result.
     */
    private static boolean dismissPermissionDialog(boolean isClickable) {
        if(permissionDialog!=null)
            permissionDialog.dismiss();

        return true;
    }

    @Override
    protected void onRestart() {
        super.onRestart();

        updateState(true);
    }

    /* *****************************
     *	ACTIVITY EVENTS
     *	*****************************/

    /**
     * Starts the scan of the readers and updates the background services.
     *
     * @return nothing
     */
    @Override
    protected void onResume() {

        super.onResume();

        // Without BLE support the screen closes and nothing else runs.
        if (!getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)) {
            Toast.makeText(this, "No LE Support.", Toast.LENGTH_SHORT).show();
            finish();
            return;
        }
        // Refreshed on every resume so static helpers reach the visible instance.
        currentActivity = this;



        if ( dismissPermissionDialog(false)) {
            // Starts or defers the scan each time the screen comes to the front.
            checkAndStartScan();
        }


        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            PreferencesUtilities.getDarkMode().compareTo("AppCompatDelegate.MODE_NIGHT_YES");
        }

        // Only the disabled case is acted on here.
        if (!PreferencesUtilities.getShakeDetector()) {
            AdvertisingPrefs.disableShakeDetector();
        }

        // Disabled advertising is stopped directly; any other mode refreshes all background
        // services.
        if (PreferencesUtilities.getAdvMode() == AdvMode.DISABLED) {
            if (getAppContext() != null)
                AdvertiseService.stopAdvertising(getAppContext());
        } else
            refreshBackgroundServices();
    }

    /**
     * Called every time the activity is stopped; refreshes the background services.
     *
     * @return nothing
     */
    @Override
    protected void onStop() {
        super.onStop();
        // Errors while refreshing are ignored so stopping always completes.
        try {
            refreshBackgroundServices();
        } catch (Exception ex) {
        }
    }

    /**
     * Builds a plain-text share intent whose body is the personal-code label, " : " and the code,
     * and lets the user pick the target app.
     */
    public void shareText(String stringToSend) {
        Intent sendIntent = new Intent();
        sendIntent.setAction(Intent.ACTION_SEND);

        String toSend = getResources().getString(R.string.personal_code_string) + " : " + stringToSend;
        sendIntent.setType("text/plain");
        sendIntent.putExtra(Intent.EXTRA_SUBJECT, "Entro app");
        sendIntent.putExtra(Intent.EXTRA_TEXT, toSend);
        startActivity(Intent.createChooser(sendIntent, getResources().getString(R.string.share_string)));
    }
}
