package pelnoza.zreader.zblelib.Lib.HWIntegration;

import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.os.BatteryManager;

import androidx.annotation.Keep;

/**
 * What the advertisement tells about the phone.
 */
@Keep
public class BluetoothStateInfo {

    /**
     * Bit 0: Bluetooth is on; bit 1: a headset is connected.
     */
    public static int getStateCode(Context context) {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        return (adapter != null && adapter.isEnabled() ? 1 : 0) | (Advertising.isHeadsetConnected() ? 2 : 0);
    }

    /**
     * The battery level in percent.
     */
    public static int getBattery(Context context) {
        BatteryManager batteryManager = (BatteryManager) context.getSystemService(Context.BATTERY_SERVICE);
        return batteryManager.getIntProperty(BatteryManager.BATTERY_PROPERTY_CAPACITY);
    }
}
