/*
 * Runs a sticky background service that, in background mode "3", starts a BLE scan and sends a
 * badge to a known reader once it comes close enough. onStartCommand shows the foreground
 * notification, resets the static flags deviceFound and sendEnabled, starts the scan through
 * MainActivity and posts restartScanTask 30 s later. Found devices reach the send logic only after
 * attachScanListener has been called on the BLEScan in use. That listener matches devices by
 * address against BLEScan's list, and sendEnabled gates sends: it is cleared when one starts and
 * set again on completion, on disconnection, when the scan ends or when the service starts again.
 * In any mode but "0", onDestroy and onTaskRemoved start the service again.
 */
package com.dalralix.bleappphone.Background;

import android.app.AlarmManager;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.SystemClock;
import android.util.Log;
import android.widget.Toast;

import androidx.core.app.NotificationCompat;

import com.dalralix.bleappphone.AppsUtility.PreferencesUtilities;
import com.dalralix.bleappphone.Graphics.NotificationHelper;
import com.dalralix.bleappphone.Graphics.WelcomeActivity;
import com.dalralix.bleappphone.MainActivity;
import com.dalralix.bleappphone.R;

import java.util.ArrayList;

import pelnoza.zreader.zblelib.Lib.HWIntegration.BLEScan;
import pelnoza.zreader.zblelib.Lib.HWIntegration.BLESend;
import pelnoza.zreader.zblelib.Lib.HWIntegration.BLESendListener;
import pelnoza.zreader.zblelib.Lib.HWIntegration.BleScanListener;
import pelnoza.zreader.zblelib.Lib.HWIntegration.Dir_Type;
import pelnoza.zreader.zblelib.Lib.HWIntegration.ZAX_BLE_Devices;
import pelnoza.zreader.zblelib.Lib.HWIntegration.SendAction;
import pelnoza.zreader.zblelib.Lib.Stamp.Badge;

public class ServiceBackgroundStamp extends Service {

    /**
     * Set to the service in onCreate; the static listener uses it for toasts, logging, BLESend and
     * notifications, so these need the service to have been created first.
     */
    static Context appContext;
    /**
     * Set by the listener for any found device, cleared on each start in mode "3", and read by
     * restartScanTask to decide whether to start again.
     */
    static boolean deviceFound;
    /**
     * True while a new send may begin; see setSendEnabled and the listener callbacks for where it
     * is set again.
     */
    private static boolean sendEnabled;
    /**
     * Main-looper handler that holds the pending restartScanTask; a new one replaces it on each
     * start in mode "3".
     */
    private Handler scanHandler;

    @Override
    public IBinder onBind(Intent intent) {
        // Started only, never bound.
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Static so that the static scan listener can reach a context.
        appContext = this;
        // The instance is discarded; it is built before the static PreferencesUtilities getters
        // are called.
        new PreferencesUtilities(getBaseContext());
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // Mode "0" skips the restart, so the service stays stopped.
        if(PreferencesUtilities.getBckgnMode().compareTo("0") == 0)
            return;

        Log.i("BLE SCAN LOG", "In onDestroy");
        WelcomeActivity.logEventInContext("Entro_And_Bckg_Error", "Bckg scan destroyed", this);

        // From Android O on, the restart goes through startForegroundService, which onStartCommand
        // answers with startForeground.
        if (Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
            startForegroundService(new Intent(this, ServiceBackgroundStamp.class));
        } else {
            startService(new Intent(this, ServiceBackgroundStamp.class));
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        // In mode "0" nothing is shown or started, though START_STICKY still asks the system to
        // recreate the service.
        if(PreferencesUtilities.getBckgnMode().compareTo("0") == 0)
            return START_STICKY;

        // onDestroy starts this service again through startForegroundService, which requires
        // startForeground soon after.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel("channelIDADV", getString(R.string.channel_name), NotificationManager.IMPORTANCE_LOW);
            getSystemService(NotificationManager.class).createNotificationChannel(channel);
            // Id 7 names this foreground notification; the low-importance channel keeps it silent.
            startForeground(7, new NotificationCompat.Builder(this, "channelIDADV")
                    .setContentTitle(getString(R.string.notification_adv_bckg_title))
                    .setContentText(getString(R.string.notification_adv_bckg_text))
                    .setSmallIcon(R.drawable.ic_white_badge_notification).build());
        }

        Toast.makeText(getBaseContext(), "Service background start", Toast.LENGTH_SHORT).show();
        new PreferencesUtilities(getBaseContext());

        // Only mode "3" scans; modes "1" and "2" are only logged.
        if (PreferencesUtilities.getBckgnMode().compareTo("3") == 0) {
            WelcomeActivity.logEventInContext("Entro_And_Bckg_Behavior","Bckg mode: 3", getBaseContext());
            // With no context set on MainActivity, the service supplies its own and a new BLEScan
            // so that MainActivity's scan calls below have one to use.
            if (MainActivity.getAppContext() == null) {
                Toast.makeText(getBaseContext(), "MainContext is null", Toast.LENGTH_SHORT).show();
                MainActivity.setAppContext(getBaseContext());
                MainActivity.setBleScan(new BLEScan(getBaseContext(), null));
            }
            new PreferencesUtilities(getBaseContext());
            new Badge(getBaseContext(), null, "123456");

            // Stops any running scan and clears deviceFound before starting, so a found flag left
            // from an earlier run cannot stop the restart timer from acting.
            MainActivity.stopScanning();
            deviceFound = false;
            setSendEnabled(true);
            MainActivity.startBleScan(false);
            // Removing the old callback keeps a single pending restart when starts come less than
            // 30 s apart. If nothing is found within 30 000 ms, restartScanTask calls
            // startService, this method runs again and posts the task again, so the scan is
            // restarted every 30 s until a device is reported.
            if (scanHandler != null)
                scanHandler.removeCallbacks(restartScanTask);
            scanHandler = new Handler(Looper.getMainLooper());
            scanHandler.postDelayed(restartScanTask, 30000l);
            Toast.makeText(getBaseContext(), "BLE SCAN start", Toast.LENGTH_SHORT).show();
        }
        else if(PreferencesUtilities.getBckgnMode().compareTo("1") == 0 || PreferencesUtilities.getBckgnMode().compareTo("2") == 0)
            WelcomeActivity.logEventInContext("Entro_And_Bckg_Behavior","Bckg mode: 1/2", getBaseContext());

        return START_STICKY;
    }

    /**
     * Static, so it works on any BLEScan, but all its state lives in the class's static fields.
     */
    public static void attachScanListener(final BLEScan bleScan){

        bleScan.setScanBleListener(new BleScanListener() {
            @Override
            public void onBleDeviceFound(final BluetoothDevice device) {

                // Set for any reported device, not only a known one, so restartScanTask stops
                // restarting once anything is seen.
                deviceFound = true;

                WelcomeActivity.logEventInContext("Entro_And_Bckg_Behavior","Bckg rdr found", appContext);

                ArrayList<ZAX_BLE_Devices> ZaxBle = BLEScan.getZAXBLEDevicesArray();

                if (ZaxBle != null) {
                    for (int i = 0; i < ZaxBle.size(); i++) {

                        // Exact string match of the two MAC addresses.
                        if (ZaxBle.get(i).getDevice().getAddress().compareTo(device.getAddress()) == 0) {
                            WelcomeActivity.logEventInContext("Entro_And_Bckg_Behavior","Bckg preferred rdr found", appContext);

                            Toast.makeText(appContext, "Preferred Device found in bckg mac: " + ZaxBle.get(i).getDevice().getAddress() + " rssi: " + ZaxBle.get(i).getRssi() + " rssi req: " + ZaxBle.get(i).getMinDBForBackground(), Toast.LENGTH_SHORT).show();

                            // Send only when the reader is close enough and no other send is in progress
                            if (Math.abs(ZaxBle.get(i).getRssi()) < Math.abs(ZaxBle.get(i).getMinDBForBackground())) {
                                // For example, rssi -60 against a minimum of -75 gives 60 < 75 and
                                // passes, while -80 gives 80 and fails. sendEnabled is cleared
                                // before sending, so results for this or any other reader are
                                // ignored until it is set again.
                                if (sendEnabled) {
                                    sendEnabled = false;
                                    Log.i("Device rssi: " + ZaxBle.get(i).getRssi(), device.getAddress());
                                    Toast.makeText(appContext, "Preferred Device SEND in bckg mac: " + ZaxBle.get(i).getDevice().getAddress() + " rssi: " + ZaxBle.get(i).getRssi() + " rssi req: " + ZaxBle.get(i).getMinDBForBackground(), Toast.LENGTH_SHORT).show();

                                    // A new BLESend for each send.
                                    final BLESend mBleSend = new BLESend(appContext);
                                    final Dir_Type direction = Dir_Type.DIR_OUT;

                                    try {
                                        // The outgoing direction is passed through
                                        // MainActivity.resolveDirection for this reader before
                                        // sending.
                                        Dir_Type resolvedDirection = MainActivity.resolveDirection(direction, ZaxBle.get(i));
                                        mBleSend.sendBadgeToBle(ZaxBle.get(i).getDevice(), MainActivity.getErrorInfo(),
                                                resolvedDirection, ZaxBle.get(i).getSecurity(),
                                                ZaxBle.get(i).getPinReaderFromPrefs(appContext), PreferencesUtilities.getDebugMode(), ZaxBle.get(i).getIsZABeacon());
                                    } catch (Exception exc) {
                                        // sendEnabled stays false here until the scan terminates
                                        // or onStartCommand runs again.
                                        exc.printStackTrace();
                                        Toast.makeText(appContext, "Exception on SEND in bckg " + exc.getMessage(), Toast.LENGTH_SHORT).show();
                                    }

                                    // Copy of the loop index that the inner listener can capture,
                                    // since Java requires captured locals to be effectively final.
                                    final int finalI = i;
                                    mBleSend.setBleListener(new BLESendListener() {
                                        @Override
                                        public void onBLEReaderDisconnected() {
                                            // A dropped connection also lets the next send begin.
                                            sendEnabled = true;
                                        }

                                        @Override
                                        public void onNewActionInSend(SendAction sendAction) {}

                                        @Override
                                        public void onSendBadgeCompleted() {
                                            // A notification is shown only when notifications are
                                            // enabled in preferences.
                                            if (PreferencesUtilities.getNotificationEnabled()){
                                                try {
                                                    String rdrName = PreferencesUtilities.getReaderName(ZaxBle.get(finalI).getSecondaryName(), device.getAddress());
                                                    // With neither a stored reader name nor a secondary
                                                    // name, use the Bluetooth device name.
                                                    if (rdrName == null)
                                                        rdrName = device.getName();

                                                    // The helper is built with appContext before its
                                                    // static showNotification is called.
                                                    new NotificationHelper(appContext);
                                                    NotificationHelper.showNotification(rdrName, MainActivity.resolveDirection(Dir_Type.DIR_OUT, ZaxBle.get(finalI)));
                                                }
                                                catch (Exception e){
                                                    e.printStackTrace();
                                                }
                                            }
                                            // Set even when the notification failed, so sending
                                            // resumes.
                                            sendEnabled = true;
                                        }
                                    });
                                }
                            }
                        }
                    }
                } else {
                    // The device list is null, so no reader can be matched.
                    Toast.makeText(appContext, "Ble devices is null", Toast.LENGTH_SHORT).show();
                }
            }

            @Override
            public void onBleScanningTerminated(){
                // In mode "3" the scan is started again at once and sends are re-enabled, so
                // scanning continues without waiting for restartScanTask.
                BLEScan.setScanning(false);
                if (PreferencesUtilities.getBckgnMode().compareTo("3") == 0) {
                    ServiceBackgroundStamp.setSendEnabled(true);
                    MainActivity.startBleScan(false);
                }
            }
        });
    }

    // Restarts the service when no reader was found after the scan was started
    private final Runnable restartScanTask = new Runnable() {
        @Override
        public void run() {
            // Once anything has been found the task does nothing, and it does not post itself
            // again.
            if (!deviceFound) {
                WelcomeActivity.logEventInContext("Entro_And_Bckg_Behavior","Restart bckg scan", appContext);
                Intent intent = new Intent(getBaseContext(), ServiceBackgroundStamp.class);
                // The service is already running, so this delivers a new onStartCommand, which
                // restarts the scan and reposts this task.
                startService(intent);
            }
        }

    };

    @Override
    public void onTaskRemoved(Intent rootIntent) {

        if(PreferencesUtilities.getBckgnMode().compareTo("0") == 0)
            return;

        // Explicit intent for this service, used by the alarm below.
        Intent restartServiceIntent = new Intent(getApplicationContext(), this.getClass());
        restartServiceIntent.setPackage(getPackageName());
        WelcomeActivity.logEventInContext("Entro_And_Bckg_Error","Bckg task removed", this);
        // Request code 1 and FLAG_ONE_SHOT: the pending intent can be sent only once.
        PendingIntent restartServicePendingIntent = PendingIntent.getService(getApplicationContext(), 1, restartServiceIntent, PendingIntent.FLAG_ONE_SHOT);
        AlarmManager alarmService = (AlarmManager) getApplicationContext().getSystemService(Context.ALARM_SERVICE);
        // Starts the service 1000 ms after the task was removed; ELAPSED_REALTIME counts time
        // spent asleep but does not wake the device.
        alarmService.set(AlarmManager.ELAPSED_REALTIME, SystemClock.elapsedRealtime() + 1000, restartServicePendingIntent);
        Toast.makeText(getBaseContext(), "Task restart", Toast.LENGTH_SHORT).show();
        super.onTaskRemoved(rootIntent);
    }

    /**
     * Used here on each start in mode "3" and when the scan terminates.
     */
    public static void setSendEnabled(boolean sendEnabled) {
        ServiceBackgroundStamp.sendEnabled = sendEnabled;
    }
}
