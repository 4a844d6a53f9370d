/*
 * Robolectric tests of the background advertising service. They cover starting it from the
 * preferences, its foreground and status notifications, the manufacturer data it advertises, fast
 * advertising set off by the shake detector, the Bluetooth-off error path, and stopping through
 * the notification's Stop or the stop broadcast. The Advertiser shadow captures the data of each
 * advertising set started, and the shadow advertiser's set request count shows whether sets were
 * requested. Each Phone.wait is placed to pass a retry or notification delay the test names. The
 * @After step stops any service a test started, so no advertising set carries into the next test.
 */
package com.dalralix.bleappphone.Background;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.*;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.BatteryManager;
import android.preference.PreferenceManager;

import com.dalralix.bleappphone.MainActivity;
import com.dalralix.bleappphone.Phone;
import com.dalralix.bleappphone.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Filter;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.*;

import java.util.zip.CRC32;

import pelnoza.zreader.zblelib.Lib.HWIntegration.Advertising;
import pelnoza.zreader.zblelib.Lib.HWIntegration.AdvertisingPrefs;
import pelnoza.zreader.zblelib.Lib.HWIntegration.DeviceManager;
import pelnoza.zreader.zblelib.Lib.Stamp.Badge;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = BackgroundAdvertisingTest.Advertiser.class)
public class BackgroundAdvertisingTest {

    /** Also keeps the data of the set the app starts (its call form is not recorded by Robolectric). */
    @Implements(BluetoothLeAdvertiser.class)
    public static class Advertiser extends ShadowBluetoothLeAdvertiser {
        static AdvertiseData data;

        /**
         * AFTER runs this in addition to the base shadow's own handling, so the set request that
         * the count assertions read is still recorded; this method only adds the capture.
         */
        @Filter(order = Filter.Order.AFTER)
        protected void startAdvertisingSet(AdvertisingSetParameters p, AdvertiseData d, AdvertiseData s, PeriodicAdvertisingParameters pp,
                                           AdvertiseData pd, int duration, int events, AdvertisingSetCallback c) {
            // Static and never cleared, so a test must start its own set before reading it; it
            // keeps the main data argument, not the scan response.
            data = d;
        }
    }

    private ServiceController<AdvertiseService> service;

    /** Advertising on, with debug mode and the shake detector as given. */
    private Application start(boolean debug, boolean shake) {
        Application app = Phone.setUp(true);
        // commit writes synchronously, so the activity and service built next read these values;
        // adv_mode2 is the switch that the Stop action later turns to false.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("adv_mode2", true).putBoolean("debugMode", debug)
                .putBoolean("shakeDetector", shake).commit();
        new DeviceManager(app, null);  // the statics of a process outlive a test: this phone's adapter
        return app;
    }

    private static Notification notification(Application app) {
        // Id 5 is the service's status notification; the stop assertion relies on this returning
        // null once it is gone.
        return shadowOf(app.getSystemService(NotificationManager.class)).getNotification(5);
    }

    @After
    public void stop() {  // as the notification's Stop does, so no advertising set outlives a test
        if (service != null) {
            Application app = RuntimeEnvironment.getApplication();
            // The broadcast goes first, and Phone.idle lets the receiver run before destroy, as a
            // real Stop would reach a live service.
            app.sendBroadcast(new Intent(app, StopAdvReceiver.class));
            Phone.idle();
            service.destroy();
        }
    }

    @Test
    public void advertisingRunsInTheForegroundUntilItsNotificationStopsIt() throws Exception {
        Application app = start(false, false);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Built from the intent that MainActivity's setup started, so the run follows the app's
        // own start request.
        service = Robolectric.buildService(AdvertiseService.class, shadowOf(app).getNextStartedService()).create().startCommand(0, 1);
        Notification foreground = shadowOf(service.get()).getLastForegroundNotification();
        assertEquals(app.getString(R.string.notification_adv_bckg_title), foreground.extras.getString(Notification.EXTRA_TITLE));

        Phone.wait(10);  // the retry timer starts the set
        // The data handed to the advertiser under id 0xFF00 must equal what Advertising builds.
        assertArrayEquals(Advertising.getManufacturerData(), Advertiser.data.getManufacturerSpecificData().get(0xFF00));
        // The notification posted before the status one has no actions, so Stop only appears
        // later.
        assertNull(notification(app).actions);
        Phone.wait(16);  // status 0: the notification comes 15 s later
        Notification.Action stop = notification(app).actions[0];
        assertEquals(app.getString(R.string.notification_adv_bckg_stop_btn), stop.title);

        shadowOf(main).clickMenuItem(R.id.show_code_background);
        assertEquals(app.getString(R.string.pref_title_code_badge_bkcg) + " " + Advertising.getBadgeNumber(app),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());

        // Sending the action's PendingIntent stands in for the user tapping Stop.
        stop.actionIntent.send();
        Phone.wait(16);  // the set stops (status 4): neither a notification nor a restart
        // Reading with a default of true shows the key was written false, not just removed.
        assertFalse(PreferenceManager.getDefaultSharedPreferences(app).getBoolean("adv_mode2", true));
        assertEquals(AdvertiseService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
        assertEquals(0, shadowOf(BluetoothAdapter.getDefaultAdapter().getBluetoothLeAdvertiser()).getAdvertisingSetRequestCount());
        assertNull(notification(app));
    }

    @Test
    public void aStopBeforeTheRetryKeepsAdvertisingOff() {
        // The stop broadcast arrives before the 10 s retry starts a set; waiting 20 passes the
        // retry, and a count of 0 shows it started none.
        Application app = start(false, false);
        service = Robolectric.buildService(AdvertiseService.class).create().startCommand(0, 1);
        app.sendBroadcast(new Intent(app, StopAdvReceiver.class));
        Phone.wait(20);
        assertEquals(0, shadowOf(BluetoothAdapter.getDefaultAdapter().getBluetoothLeAdvertiser()).getAdvertisingSetRequestCount());
    }

    @Test
    public void manufacturerDataCarriesTheBadgeCrcAndPhoneStateAndGivesTheBadgeNumber() {
        Application app = Phone.setUp(true);
        // Headset connected plus Bluetooth on gives the state code 1 | 2 = 3, which is byte 10
        // below.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setProfileConnectionState(BluetoothProfile.HEADSET, BluetoothProfile.STATE_CONNECTED);
        new Advertising(app);
        // Set after constructing Advertising, so the last byte, holding the fast adv and debug
        // flags, is 0.
        AdvertisingPrefs.setDebugMode(false);
        new Badge(app, null, "123456");
        CRC32 crc = new CRC32();
        crc.update(Badge.getCodeStringOfBadge(false).getBytes());
        // The CRC is stored big-endian at bytes 5 to 8: for c = 0x01020304 those bytes are 1, 2,
        // 3, 4.
        int c = (int) crc.getValue();
        // "vTag", 0, CRC32 of the code, shake counter, Bluetooth on + headset, neither fast adv nor debug
        assertArrayEquals(new byte[]{118, 84, 97, 103, 0, (byte) (c >> 24), (byte) (c >> 16), (byte) (c >> 8), (byte) c, 0, 3, 0},
                Advertising.getManufacturerData());
        // The badge number adds the byte-reversed CRC, which the mask reads as unsigned so that a
        // set top bit cannot make it negative; c = 0x01020304 adds 0x04030201 = 67305985.
        assertEquals(String.valueOf(280375465082880L + (Integer.reverseBytes(c) & 0xffffffffL)), Advertising.getBadgeNumber(app));
    }

    @Test
    public void aStrongShakeCountsAndAdvertisesFastFor10SecondsUntilStop() {
        Application app = start(true, true);
        SensorManager sensors = app.getSystemService(SensorManager.class);
        Sensor accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
        shadowOf(sensors).addSensor(accelerometer);
        shadowOf(app.getSystemService(BatteryManager.class)).setIntProperty(BatteryManager.BATTERY_PROPERTY_CAPACITY, 80);
        service = Robolectric.buildService(AdvertiseService.class).create().startCommand(0, 1);
        Phone.wait(10);

        // 0 is never sent as a reading; it marks a Phone.wait(1) between the two strong readings
        // and the 1 g one.
        for (float acceleration : new float[]{30, 30, 0, 9.81f}) {  // 3 g twice within 0.5 s, then 1 g
            if (acceleration == 0)
                Phone.wait(1);
            else
                shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(accelerometer)
                        .setValues(new float[]{0, 0, acceleration}).build());
        }
        byte[] data = Advertising.getManufacturerData();
        // Byte 9 is the shake counter; byte 11 holds fast adv as 1 and debug as 2, so 3 means both
        // are set.
        assertEquals(1, data[9]);
        assertEquals(3, data[11]);  // fast adv, debug mode
        Phone.wait(10);
        // After 10 more, fast adv has ended: 3 - 1 = 2, debug only.
        assertEquals(2, Advertising.getManufacturerData()[11]);
        Phone.wait(5);
        // The status notification text reports the counter, the fast adv flag and the battery
        // level the shadow was given.
        assertEquals("Shake counter: 1, fastAdv: false, battery: 80", notification(app).extras.getString(Notification.EXTRA_TEXT));

        app.sendBroadcast(new Intent(app, StopAdvReceiver.class));
        Phone.idle();
        // The stop resets the counter and unregisters the accelerometer listener.
        assertEquals(0, Advertising.getManufacturerData()[9]);
        assertTrue(shadowOf(sensors).getListeners().isEmpty());
    }

    @Test
    public void withBluetoothOffAnErrorIsNotifiedOrTheRetryWaitsForBluetooth() {
        Application app = start(true, false);
        ShadowBluetoothAdapter bluetooth = shadowOf(BluetoothAdapter.getDefaultAdapter());
        bluetooth.setEnabled(false);
        bluetooth.setBleScanAlwaysAvailable(false);  // no LE either: error 5
        service = Robolectric.buildService(AdvertiseService.class).create().startCommand(0, 1);
        Phone.wait(16);
        Notification error = notification(app);
        assertEquals("BLE adv error:5", error.extras.getString(Notification.EXTRA_TEXT));
        // The error notification removes itself after 15000 ms.
        assertEquals(15000, error.getTimeoutAfter());

        bluetooth.setBleScanAlwaysAvailable(true);
        AdvertiseService.startAdvertising(app);  // as on app start
        // With LE allowed but Bluetooth still off, the retries through this wait must request no
        // set; once Bluetooth is on, the next retry starts exactly one.
        Phone.wait(30);
        assertEquals(0, shadowOf(BluetoothAdapter.getDefaultAdapter().getBluetoothLeAdvertiser()).getAdvertisingSetRequestCount());
        bluetooth.setEnabled(true);
        Phone.wait(10);
        assertEquals(1, shadowOf(BluetoothAdapter.getDefaultAdapter().getBluetoothLeAdvertiser()).getAdvertisingSetRequestCount());
    }
}
