package pelnoza.zreader.zblelib.Lib.HWIntegration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.dalralix.bleappphone.Phone;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ZAX_BLE_DevicesTest {

    private static final String MAC = "AA:BB:CC:00:00:01";

    @Test
    public void readsEachFieldOfTheAdvertisement() {
        ZAX_BLE_Devices reader = ZAX_BLE_Devices.fromScanResult(
                Phone.scanResult(MAC, Phone.readerData(3, Dir_Mode.DIR_EXIT, -66, -72, "Gate"), -60), 110);
        assertTrue(reader.getIsZABeacon());
        assertEquals(Security_Type.PIN_SECURITY, reader.getSecurity());
        assertEquals(Dir_Mode.DIR_EXIT, reader.getDirMode());
        assertEquals(-66, reader.getMinRssiReader());
        assertEquals(-72, reader.getMinDBForBackground());
        assertEquals("Gate", reader.getSecondaryName());
        assertEquals(MAC, reader.getDevice().getAddress());

        byte[] plain = Phone.readerData(0, Dir_Mode.DIR_NOT_SET, 0, 0, "");
        plain[1] = 9;
        reader = ZAX_BLE_Devices.fromScanResult(Phone.scanResult(MAC, plain, -60), 110);
        assertFalse(reader.getIsZABeacon());
        assertEquals(Security_Type.NO_SECURITY, reader.getSecurity());
        assertEquals(Dir_Mode.DIR_NOT_SET, reader.getDirMode());
        assertNull(reader.getSecondaryName());

        assertNull(ZAX_BLE_Devices.fromScanResult(Phone.scanResult(MAC, new byte[]{0, 0, 0, 0}, -60), 110));
    }

    @Test
    public void distanceAndNearnessFollowTheAveragedRssi() {
        // -59 dBm at 1 m: -79 dBm averages to 10 m, -59 to 1 m.
        ZAX_BLE_Devices reader = ZAX_BLE_Devices.fromScanResult(
                Phone.scanResult(MAC, Phone.readerData(0, Dir_Mode.DIR_NOT_SET, 0, 0, "Door"), -99), 110);
        for (int i = 0; i < 5; i++)
            reader.addRssi(-79);
        assertEquals(-79, reader.getRssiAverage(), 0.001);
        assertEquals(10, reader.getDistance(), 0.001);
        assertFalse(reader.isReaderNear());

        reader.addRssi(-39);
        reader.addRssi(-39);
        assertEquals(-63, reader.getRssiAverage(), 0.001);
        assertEquals(-39, reader.getRssi());
        for (int i = 0; i < 3; i++)
            reader.addRssi(-59);
        assertEquals(-51, reader.getRssiAverage(), 0.001);
        assertTrue(reader.isReaderNear());
    }
}
