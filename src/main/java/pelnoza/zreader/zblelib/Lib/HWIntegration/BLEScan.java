package pelnoza.zreader.zblelib.Lib.HWIntegration;

import android.annotation.SuppressLint;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import androidx.annotation.Keep;

import java.util.ArrayList;
import java.util.Collections;

import pelnoza.zreader.zblelib.Lib.AppsUtility.ErrorInfo;

/**
 * BLE scan for badge readers. The found devices and their reader data are kept statically in two
 * lists of the same order and length; a new scan empties them.
 */
@Keep
public class BLEScan {

    private static final ArrayList<BluetoothDevice> devices = new ArrayList<>();
    private static final ArrayList<ZAX_BLE_Devices> readers = new ArrayList<>();
    private static boolean mScanning;
    private static BLEScan bleScan;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private BleScanListener listener;
    private BluetoothLeScanner scanner;
    private int maxDistance;

    public BLEScan(Context context, ErrorInfo errorInfo) {
        new DeviceManager(context, errorInfo);
    }

    private final Runnable timeoutTask = new Runnable() {
        @Override
        public void run() {
            stopBLEScanning();
            if (listener != null)
                listener.onBleScanningTerminated();
        }
    };

    private final ScanCallback scanCallback = new ScanCallback() {
        @Override
        public void onScanResult(int callbackType, ScanResult result) {
            ZAX_BLE_Devices found = ZAX_BLE_Devices.fromScanResult(result, maxDistance);
            if (found == null)
                return;
            int index = devices.indexOf(result.getDevice());
            if (index < 0) {
                devices.add(result.getDevice());
                readers.add(found);
            } else {
                readers.get(index).addRssi(result.getRssi());
            }
            // Posted, so a listener set right after startBLEScanning gets the results that arrive
            // while the scan starts.
            handler.post(new Runnable() {
                @Override
                public void run() {
                    if (listener != null)
                        listener.onBleDeviceFound(result.getDevice());
                }
            });
        }
    };

    /**
     * Starts a scan for readers, which stops by itself after timeout ms and then calls
     * onBleScanningTerminated.
     *
     * @param maxDistance centimetres within which a reader counts as near
     * @param bleScan     the scan that getBleScan reports from now on
     * @param foreground  low latency when true, low power otherwise
     * @param legacy      only legacy (compatibility) advertisements when true
     */
    @SuppressLint("MissingPermission")
    public void startBLEScanning(ErrorInfo errorInfo, int maxDistance, BLEScan bleScan, long timeout, boolean foreground, boolean legacy) {
        stopBLEScanning();
        if (DeviceManager.getBtAdapter() == null || (scanner = DeviceManager.getBtAdapter().getBluetoothLeScanner()) == null)
            return;
        this.maxDistance = maxDistance;
        BLEScan.bleScan = bleScan;
        devices.clear();
        readers.clear();
        ScanFilter filter = new ScanFilter.Builder()
                .setManufacturerData(ZAX_BLE_Devices.READER_MANUFACTURER_ID, new byte[0]).build();
        ScanSettings settings = new ScanSettings.Builder()
                .setScanMode(foreground ? ScanSettings.SCAN_MODE_LOW_LATENCY : ScanSettings.SCAN_MODE_LOW_POWER)
                .setLegacy(legacy)
                .build();
        mScanning = true;
        scanner.startScan(Collections.singletonList(filter), settings, scanCallback);
        handler.postDelayed(timeoutTask, timeout);
    }

    @SuppressLint("MissingPermission")
    public void stopBLEScanning() {
        handler.removeCallbacks(timeoutTask);
        if (mScanning && scanner != null)
            scanner.stopScan(scanCallback);
        mScanning = false;
    }

    public void setScanBleListener(BleScanListener listener) {
        this.listener = listener;
    }

    public static ArrayList<BluetoothDevice> getDevicesArray() {
        return devices;
    }

    public static ArrayList<ZAX_BLE_Devices> getZAXBLEDevicesArray() {
        return readers;
    }

    public static boolean isScanning() {
        return mScanning;
    }

    public static void setScanning(boolean scanning) {
        mScanning = scanning;
    }

    public static BLEScan getBleScan() {
        return bleScan;
    }
}
