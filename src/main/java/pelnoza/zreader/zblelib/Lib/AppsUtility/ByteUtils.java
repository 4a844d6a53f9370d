package pelnoza.zreader.zblelib.Lib.AppsUtility;

import java.nio.ByteBuffer;

public class ByteUtils {

    /**
     * The 8 bytes of the value, most significant first.
     */
    public static byte[] longToBytes(long value) {
        return ByteBuffer.allocate(Long.BYTES).putLong(value).array();
    }
}
