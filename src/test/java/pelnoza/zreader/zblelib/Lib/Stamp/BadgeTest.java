package pelnoza.zreader.zblelib.Lib.Stamp;

import static org.junit.Assert.*;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Base64;

import com.dalralix.bleappphone.AppsUtility.PreferencesUtilities;
import com.dalralix.bleappphone.MainActivity;
import com.dalralix.bleappphone.Phone;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import pelnoza.zreader.zblelib.Lib.HWIntegration.DeviceManager;
import security.crypto.aes.cipher.util.CryptoHelper;

@RunWith(RobolectricTestRunner.class)
public class BadgeTest {

    private static String decrypt(String stored, byte[] key) throws Exception {
        return new String(CryptoHelper.decrypt(null, Base64.decode(stored, Base64.NO_WRAP), key, CryptoHelper.getIv()));
    }

    @Test
    public void theAppTakesTheHardwareIdOrTheStoredCodeAndMovesAnOldPlainCode() throws Exception {
        Context app = Phone.setUp(true);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        String hardware = new DeviceManager(app, null).GetHWUID().getValue();
        assertTrue(hardware.matches("0\\d{15}"));
        assertEquals(hardware, Badge.getCodeStringOfBadge(false));
        assertTrue(MainActivity.getBadge().SetEntro12Code("5000123456789012", main));
        MainActivity.resetBadge();
        assertEquals("5000123456789012", Badge.getCodeStringOfBadge(false));
        Badge.resetEntro12Code(main);
        MainActivity.resetBadge();
        assertEquals(hardware, Badge.getCodeStringOfBadge(false));
        app.getSharedPreferences("customCodeSavedCrypto", Context.MODE_PRIVATE).edit().putString("customCodeSavedCrypto", "AAAA").commit();
        MainActivity.resetBadge();  // a stored code that no longer decrypts
        assertEquals(hardware, Badge.getCodeStringOfBadge(false));

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);
        prefs.edit().putString("oldBadgeCode", "1234567890123456").commit();
        assertEquals("1234567890123456", PreferencesUtilities.getoldBadgeCode());
        assertEquals("", prefs.getString("oldBadgeCode", null));
        assertEquals("1234567890123456", PreferencesUtilities.getoldBadgeCode());
        Phone.wait(121);
    }

    @Test
    public void aCustomCodeGetsItsPrefixAndPaddingAndIsKeptAndSentEncrypted() throws Exception {
        Context app = Phone.setUp(true);
        Badge badge = new Badge(app, null, null);
        Object[][] cases = { // source, vendor, code (at most 11), the badge code or null when refused
                {CodeSource.IdCustom, CodeVendor.IdBorsetti, "123", "9000100000000123"},
                {CodeSource.IdEntro, CodeVendor.IdOltreMare, "12345678901", "5000312345678901"},
                {CodeSource.IdZucchetti, CodeVendor.IdZucchetti, "42", "800000000042"},
                {CodeSource.IdCustom, CodeVendor.IdEniGL, "123456789012", null},
                {CodeSource.IdCustom, CodeVendor.IdEniGL, "", null}};
        String kept = null;
        for (Object[] c : cases) {
            assertEquals(c[3] != null, badge.SetCustomCode((CodeVendor) c[1], (String) c[2], app, 11, (CodeSource) c[0]));
            new Badge(app, null, null);
            kept = c[3] == null ? kept : (String) c[3];
            assertEquals(kept, Badge.getCodeStringOfBadge(false));
            assertEquals(kept, decrypt(Badge.getCodeStringOfBadge(true), CryptoHelper.getBadgeKey()));
        }
    }
}
