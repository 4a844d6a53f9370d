/*
 * Robolectric tests of background stamping. With a background mode set in bckg_mode, sending
 * MainActivity to the background starts the screen on/off service and a 15-minute alarm. The
 * background stamp service then scans, sends the badge to a reader that is near enough, posts a
 * notification with that reader's name, and scans again. Each fake reader from Phone records the
 * GATT links opened to it in a list, so the list's size counts connections. The second test
 * replays screen off, screen on and unlock for each mode and reads the outcome from the scanner's
 * active scans.
 */
package com.dalralix.bleappphone.Background;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.NotificationManager;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanSettings;
import android.content.Intent;
import android.preference.PreferenceManager;

import com.dalralix.bleappphone.MainActivity;
import com.dalralix.bleappphone.Phone;
import com.dalralix.bleappphone.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowBluetoothLeScanner;

import java.util.ArrayList;
import java.util.List;

import pelnoza.zreader.zblelib.Lib.HWIntegration.BLEScan;
import pelnoza.zreader.zblelib.Lib.HWIntegration.Dir_Mode;
import pelnoza.zreader.zblelib.Lib.HWIntegration.Dir_Type;
import pelnoza.zreader.zblelib.Lib.Stamp.Badge;

@RunWith(RobolectricTestRunner.class)
public class BackgroundScanTest {

    private static void mode(Application app, String mode) {
        // commit, not apply, so the services started next read the mode at once.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("bckg_mode", mode).commit();
    }

    @Test
    public void inTheBackgroundModeThreeSendsTheBadgeToANearReaderAndLoops() {
        Application app = Phone.setUp(true);
        mode(app, "3");
        List<BluetoothGatt> near = Phone.links(), far = Phone.links();
        // Door at -60 dBm is stronger than the -70 both readers ask for background sending and
        // Gate at -80 is weaker, so only Door gets the badge.
        Phone.reader("AA:BB:CC:00:00:01", Phone.readerData(0, Dir_Mode.DIR_ENTRY, -90, -70, "Door"), -60, near);
        Phone.reader("AA:BB:CC:00:00:02", Phone.readerData(0, Dir_Mode.DIR_ENTRY, -90, -70, "Gate"), -80, far);
        Robolectric.buildActivity(MainActivity.class).setup().pause().stop();  // the app goes to the background
        assertEquals(AEScreenOnOffService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
        ShadowAlarmManager alarms = shadowOf(app.getSystemService(AlarmManager.class));
        ShadowAlarmManager.ScheduledAlarm alarm = alarms.peekNextScheduledAlarm();
        // Within 1000 ms of 15 minutes from now, allowing for the time the setup takes before the
        // check.
        assertEquals(System.currentTimeMillis() + 15 * 60000, alarm.getTriggerAtMs(), 1000);

        ServiceBackgroundStamp service = Robolectric.buildService(ServiceBackgroundStamp.class, shadowOf(app).getNextStartedService())
                .create().startCommand(0, 1).get();
        assertNotNull(shadowOf(service).getLastForegroundNotification());  // so a restart through startForegroundService is kept
        Phone.idle();
        // The written frame holds the Dir_Type ordinal in byte 0 and the code length in byte 1,
        // with the code from byte 2; a 6-character code gives frame[1] = 6 and bytes 2 to 7.
        byte[] frame = shadowOf(Phone.accept(near)).getLatestWrittenBytes();
        assertEquals(Dir_Type.DIR_IN.ordinal(), frame[0]);
        assertEquals(Badge.getCodeStringOfBadge(false), new String(frame, 2, frame[1]));
        // Notification 6 is titled with the name the reader advertised.
        assertEquals(app.getString(R.string.notification_title) + " Door", shadowOf(app.getSystemService(NotificationManager.class))
                .getNotification(6).extras.getString(android.app.Notification.EXTRA_TITLE));
        // the muted scan notification came first, on its own channel
        assertEquals(NotificationManager.IMPORTANCE_HIGH, app.getSystemService(NotificationManager.class)
                .getNotificationChannel("axs_ble_channel_2").getImportance());
        assertEquals(0, far.size());  // -80 dBm: farther than its -70
        // A wait of 120 outlasts the scan, so the next scan reaches Door again over a second link.
        Phone.wait(120);
        assertEquals(2, near.size());  // the scan ended and started again

        // Firing the alarm schedules the next one another 15 minutes ahead.
        alarms.fireAlarm(alarm);
        Phone.idle();
        assertEquals(System.currentTimeMillis() + 15 * 60000, alarms.peekNextScheduledAlarm().getTriggerAtMs(), 1000);
    }

    @Test
    public void eachBackgroundModeReactsToScreenOffOnAndUnlock() {
        Application app = Phone.setUp(true);
        ServiceController<AEScreenOnOffService> screen = Robolectric.buildService(AEScreenOnOffService.class).create();
        BluetoothLeScanner scanner = BluetoothAdapter.getDefaultAdapter().getBluetoothLeScanner();
        String[] events = {Intent.ACTION_SCREEN_OFF, Intent.ACTION_SCREEN_ON, Intent.ACTION_USER_PRESENT};
        // per mode, on screen off / on / unlock: S a background scan starts, X the running scan stops, - it goes on
        String[][] table = {{"0", "---"}, {"1", "-XS"}, {"2", "SXX"}, {"3", "S--"}};
        for (String[] row : table) {
            mode(app, row[0]);
            StringBuilder got = new StringBuilder();
            for (String event : events) {
                // A fresh scan for each event, registered with MainActivity, so every event starts
                // with the app's own scan running.
                BLEScan running = new BLEScan(app, null);  // the app's own scan
                MainActivity.setBleScan(running);
                MainActivity.setAppContext(app);
                running.startBLEScanning(null, 110, running, 120000, true, false);
                app.sendBroadcast(new Intent(event));
                Phone.idle();
                // The broadcast leads to a service start, and the screen service's command runs
                // with that intent.
                screen.withIntent(shadowOf(app).getNextStartedService()).startCommand(0, 1);
                // No active scan reads as X; a low-power scan is the background one (S) and wins
                // once seen; any other active scan is the app's own scan still running (-).
                char result = 'X';
                for (ShadowBluetoothLeScanner.ScanParams scan : shadowOf(scanner).getActiveScans())
                    if (result != 'S')
                        result = scan.scanSettings().getScanMode() == ScanSettings.SCAN_MODE_LOW_POWER ? 'S' : '-';
                got.append(result);
                // Every scan is stopped, looping over a copy of the callback list because stopScan
                // changes it, so the next event starts clean.
                for (ScanCallback callback : new ArrayList<>(shadowOf(scanner).getScanCallbacks()))
                    scanner.stopScan(callback);
            }
            // The message names the mode of a failing row.
            assertEquals("mode " + row[0], row[1], got.toString());
        }
    }
}
