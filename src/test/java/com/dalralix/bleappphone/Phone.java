package com.dalralix.bleappphone;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.os.Looper;
import android.preference.PreferenceManager;

import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import pelnoza.zreader.zblelib.Lib.HWIntegration.BLESend;
import pelnoza.zreader.zblelib.Lib.HWIntegration.Dir_Mode;
import pelnoza.zreader.zblelib.Lib.HWIntegration.ZAX_BLE_Devices;

/**
 * The host's part, as a phone does it: BLE, Bluetooth on, location on and allowed, and stand-in
 * readers that advertise and answer over GATT.
 */
public class Phone {

    public static Application setUp(boolean tutorialSeen) {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        shadowOf(app.getSystemService(LocationManager.class)).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        if (tutorialSeen)
            PreferenceManager.getDefaultSharedPreferences(app).edit().putInt("firstopen", 1).commit();
        return app;
    }

    /** The reader's advertised data as ZAX_BLE_Devices reads it, at 1 m -59 dBm. */
    public static byte[] readerData(int flags, Dir_Mode direction, int minRssi, int minRssiBackground, String name) {
        ByteArrayOutputStream data = new ByteArrayOutputStream();
        data.write(flags);
        data.write(direction.ordinal());
        data.write(minRssi);
        data.write(minRssiBackground);
        data.write(-59);
        data.writeBytes(name.getBytes(StandardCharsets.UTF_8));
        return data.toByteArray();
    }

    /** A scan result from a device advertising the given manufacturer data as a reader. */
    public static ScanResult scanResult(String mac, byte[] readerData, int rssi) {
        ByteArrayOutputStream record = new ByteArrayOutputStream();
        record.writeBytes(new byte[]{2, 0x01, 0x06, (byte) (readerData.length + 3), (byte) 0xff,
                (byte) ZAX_BLE_Devices.READER_MANUFACTURER_ID, (byte) (ZAX_BLE_Devices.READER_MANUFACTURER_ID >> 8)});
        record.writeBytes(readerData);
        BluetoothDevice device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(mac);
        return new ScanResult(device, ScanRecord.parseFromBytes(record.toByteArray()), rssi, 0);
    }

    /**
     * A reader that the next scan finds; each GATT link to it gets the reader service and is
     * added to links, so a test can play the reader's side.
     */
    public static BluetoothDevice reader(String mac, byte[] readerData, int rssi, List<BluetoothGatt> links) {
        ScanResult result = scanResult(mac, readerData, rssi);
        shadowOf(BluetoothAdapter.getDefaultAdapter().getBluetoothLeScanner()).addScanResult(result);
        shadowOf(result.getDevice()).setGattConnectionInterceptor(gatt -> {
            BluetoothGattService service = new BluetoothGattService(BLESend.READER_SERVICE, BluetoothGattService.SERVICE_TYPE_PRIMARY);
            for (java.util.UUID uuid : new java.util.UUID[]{BLESend.BADGE_CHARACTERISTIC, BLESend.CHALLENGE_CHARACTERISTIC, BLESend.ANSWER_CHARACTERISTIC})
                service.addCharacteristic(new BluetoothGattCharacteristic(uuid,
                        BluetoothGattCharacteristic.PROPERTY_WRITE | BluetoothGattCharacteristic.PROPERTY_NOTIFY, BluetoothGattCharacteristic.PERMISSION_WRITE));
            shadowOf(gatt).addDiscoverableService(service);
            links.add(gatt);
        });
        return result.getDevice();
    }

    /** The reader accepts the app's last link; the app's GATT steps then run. */
    public static BluetoothGatt accept(List<BluetoothGatt> links) {
        BluetoothGatt gatt = links.get(links.size() - 1);
        shadowOf(gatt).notifyConnection(gatt.getDevice().getAddress());
        idle();
        return gatt;
    }

    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Lets the main thread run what is due within the given seconds. */
    public static void wait(int seconds) {
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(seconds));
    }

    public static List<BluetoothGatt> links() {
        return new ArrayList<>();
    }
}
