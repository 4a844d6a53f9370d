package pelnoza.zreader.zblelib.Lib.AppsUtility;

import android.content.Context;

public class CrcByteUtils {

    private static final String LIB_VERSION = "1.0.0";

    /**
     * The version of this BLE library, as shown on the about page.
     */
    public static String getLibVersion(Context context) {
        return LIB_VERSION;
    }
}
