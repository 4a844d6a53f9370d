package pelnoza.zreader.zblelib.Lib.AppsUtility;

import android.util.Log;

import androidx.annotation.Keep;

import java.util.EnumSet;
import java.util.Set;

/**
 * Errors found while setting up the BLE hardware and the badge. They are kept statically, so every
 * ErrorInfo instance reports the same errors.
 */
@Keep
public class ErrorInfo {

    public enum ErrorKind {
        BluetoothNotAvailable,
        BleNotSupported,
        ImeiNotAvailable,
    }

    private static final Set<ErrorKind> errors = EnumSet.noneOf(ErrorKind.class);

    public static void addError(ErrorKind kind) {
        errors.add(kind);
    }

    /**
     * True when no error has been recorded; with log set, each recorded error is also logged.
     */
    public boolean IsAllOk(boolean log) {
        if (log)
            for (ErrorKind kind : errors)
                Log.w("ErrorInfo", kind.toString());
        return errors.isEmpty();
    }
}
