package pelnoza.zreader.zblelib.Lib.HWIntegration;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.le.ScanResult;
import android.content.Context;
import android.content.SharedPreferences;

import androidx.annotation.Keep;

import java.nio.charset.StandardCharsets;
import java.util.ArrayDeque;
import java.util.Arrays;

/**
 * One badge reader found by the scan. A reader advertises manufacturer specific data under
 * READER_MANUFACTURER_ID laid out as:
 * byte 0 flags (bit 0 ZA beacon, bit 1 PIN security), byte 1 its Dir_Mode ordinal (other values:
 * not set), byte 2 the minimum RSSI for the list (dBm, 0 = none), byte 3 the minimum RSSI for
 * background sending (dBm), byte 4 its RSSI at 1 m (dBm), then its name in UTF-8.
 */
@Keep
public class ZAX_BLE_Devices {

    public static final int READER_MANUFACTURER_ID = 0x5A58;
    static final int FLAG_ZA_BEACON = 1;
    static final int FLAG_PIN = 2;
    private static final int RSSI_SAMPLES = 5;
    private static final String PIN_PREFS = "PREFS_READER_PIN";

    private final BluetoothDevice device;
    private final String secondaryName;
    private final Dir_Mode dirMode;
    private final Security_Type security;
    private final boolean isZABeacon;
    private final int minRssiReader;
    private final int minDBForBackground;
    private final int rssiAtOneMetre;
    /** Centimetres within which the reader counts as near. */
    private final int maxDistance;
    private final ArrayDeque<Integer> rssiSamples = new ArrayDeque<>();
    private int rssi;

    private ZAX_BLE_Devices(BluetoothDevice device, byte[] data, int maxDistance) {
        this.device = device;
        isZABeacon = (data[0] & FLAG_ZA_BEACON) != 0;
        security = (data[0] & FLAG_PIN) != 0 ? Security_Type.PIN_SECURITY : Security_Type.NO_SECURITY;
        dirMode = (data[1] & 0xff) < Dir_Mode.values().length ? Dir_Mode.values()[data[1]] : Dir_Mode.DIR_NOT_SET;
        minRssiReader = data[2];
        minDBForBackground = data[3];
        rssiAtOneMetre = data[4];
        secondaryName = data.length > 5 ? new String(Arrays.copyOfRange(data, 5, data.length), StandardCharsets.UTF_8) : null;
        this.maxDistance = maxDistance;
    }

    /**
     * The reader a scan result advertises, or null when the result is not a reader's.
     */
    static ZAX_BLE_Devices fromScanResult(ScanResult result, int maxDistance) {
        byte[] data = result.getScanRecord() == null ? null
                : result.getScanRecord().getManufacturerSpecificData(READER_MANUFACTURER_ID);
        if (data == null || data.length < 5)
            return null;
        ZAX_BLE_Devices reader = new ZAX_BLE_Devices(result.getDevice(), data, maxDistance);
        reader.addRssi(result.getRssi());
        return reader;
    }

    /**
     * Takes a new reading; the average covers the last RSSI_SAMPLES readings.
     */
    void addRssi(int rssi) {
        this.rssi = rssi;
        rssiSamples.addLast(rssi);
        if (rssiSamples.size() > RSSI_SAMPLES)
            rssiSamples.removeFirst();
    }

    public BluetoothDevice getDevice() {
        return device;
    }

    public String getSecondaryName() {
        return secondaryName;
    }

    public int getRssi() {
        return rssi;
    }

    public double getRssiAverage() {
        double sum = 0;
        for (int sample : rssiSamples)
            sum += sample;
        return rssiSamples.isEmpty() ? 0 : sum / rssiSamples.size();
    }

    /**
     * Metres from the averaged RSSI, by the log-distance path loss model in free space (exponent 2).
     */
    public double getDistance() {
        return Math.pow(10, (rssiAtOneMetre - getRssiAverage()) / 20.0);
    }

    public boolean isReaderNear() {
        return getDistance() * 100 <= maxDistance;
    }

    public int getMinRssiReader() {
        return minRssiReader;
    }

    public int getMinDBForBackground() {
        return minDBForBackground;
    }

    public Dir_Mode getDirMode() {
        return dirMode;
    }

    public Security_Type getSecurity() {
        return security;
    }

    public boolean getIsZABeacon() {
        return isZABeacon;
    }

    /**
     * Stores the PIN for the reader with this MAC; null goes back to the default (empty) key.
     */
    public static void setPinReader(String pin, String mac, Context context) {
        SharedPreferences.Editor editor = context.getSharedPreferences(PIN_PREFS, Context.MODE_PRIVATE).edit();
        if (pin == null)
            editor.remove(mac);
        else
            editor.putString(mac, pin);
        editor.apply();
    }

    public String getPinReaderFromPrefs(Context context) {
        return context.getSharedPreferences(PIN_PREFS, Context.MODE_PRIVATE).getString(device.getAddress(), "");
    }
}
