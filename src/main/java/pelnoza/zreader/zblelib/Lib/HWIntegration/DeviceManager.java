package pelnoza.zreader.zblelib.Lib.HWIntegration;

import android.annotation.SuppressLint;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.pm.PackageManager;
import android.provider.Settings;

import androidx.annotation.Keep;

import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import pelnoza.zreader.zblelib.Lib.AppsUtility.ErrorInfo;
import pelnoza.zreader.zblelib.Lib.Stamp.CodeSource;

/**
 * Access to the phone's Bluetooth adapter, shared statically, and the phone's hardware id.
 */
@Keep
public class DeviceManager {

    private static BluetoothAdapter btAdapter;
    /** The adapter state before the app switched Bluetooth on; null while the app has not. */
    private static Boolean enabledBefore;
    private final Context context;

    public DeviceManager(Context context, ErrorInfo errorInfo) {
        this.context = context;
        BluetoothManager manager = (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);
        btAdapter = manager == null ? null : manager.getAdapter();
        if (errorInfo != null) {
            if (btAdapter == null)
                ErrorInfo.addError(ErrorInfo.ErrorKind.BluetoothNotAvailable);
            if (!context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE))
                ErrorInfo.addError(ErrorInfo.ErrorKind.BleNotSupported);
        }
    }

    public static BluetoothAdapter getBtAdapter() {
        return btAdapter;
    }

    /**
     * Switches Bluetooth on when it is off. With saveState the state found now is remembered, so
     * RestoreBluetooth can put it back.
     *
     * @return true when Bluetooth is already on
     */
    @SuppressLint("MissingPermission")
    public boolean activateBluetooth(boolean saveState) {
        if (btAdapter == null)
            return false;
        boolean enabled = btAdapter.isEnabled();
        if (saveState && enabledBefore == null)
            enabledBefore = enabled;
        if (!enabled)
            btAdapter.enable();
        return enabled;
    }

    @SuppressLint("MissingPermission")
    public static void switchBluetooth(boolean on) {
        if (btAdapter != null) {
            if (on)
                btAdapter.enable();
            else
                btAdapter.disable();
        }
    }

    /**
     * Switches Bluetooth back off when it was off before the app switched it on.
     */
    public static void RestoreBluetooth() {
        if (enabledBefore != null && !enabledBefore)
            switchBluetooth(false);
        enabledBefore = null;
    }

    /**
     * The badge code of this phone: IdAndroid's digit and 15 digits derived from the Android id.
     */
    public HWUID GetHWUID() {
        @SuppressLint("HardwareIds")
        String androidId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        try {
            byte[] hash = MessageDigest.getInstance("SHA-256").digest(String.valueOf(androidId).getBytes(StandardCharsets.UTF_8));
            BigInteger digits = new BigInteger(1, hash).mod(BigInteger.TEN.pow(15));
            return new HWUID(CodeSource.IdAndroid + String.format("%015d", digits));
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    @Keep
    public static class HWUID {
        private final String value;

        HWUID(String value) {
            this.value = value;
        }

        public String getValue() {
            return value;
        }
    }
}
