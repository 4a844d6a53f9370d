package pelnoza.zreader.zblelib.Lib.HWIntegration;

import android.bluetooth.BluetoothDevice;

import androidx.annotation.Keep;

/**
 * Scan callbacks, delivered on the main thread.
 */
@Keep
public interface BleScanListener {

    void onBleDeviceFound(BluetoothDevice device);

    void onBleScanningTerminated();
}
