/*
 * Drives MainActivity against simulated BLE readers and checks what the app sends to them, shows
 * and stores. Each test writes preferences, registers readers through Phone, then calls start,
 * which builds the activity and lets the first scan fill the list. A tap or press opens a GATT
 * link that Phone records in links; the test then plays the reader by accepting the last link and
 * reading the bytes the app wrote. at and row map a reader index to its adapter position, and
 * frame and notified build the expected frame and read the posted notification. Preferences read
 * at startup must be written before start.
 */
package com.dalralix.bleappphone.Graphics;

import static android.app.AlertDialog.BUTTON_NEGATIVE;
import static android.app.AlertDialog.BUTTON_NEUTRAL;
import static android.app.AlertDialog.BUTTON_POSITIVE;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.dalralix.bleappphone.AppsUtility.PreferencesUtilities;
import com.dalralix.bleappphone.MainActivity;
import com.dalralix.bleappphone.Phone;
import com.dalralix.bleappphone.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;
import java.util.List;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import pelnoza.zreader.zblelib.Lib.HWIntegration.BLEScan;
import pelnoza.zreader.zblelib.Lib.HWIntegration.BLESend;
import pelnoza.zreader.zblelib.Lib.HWIntegration.Dir_Mode;
import pelnoza.zreader.zblelib.Lib.HWIntegration.Dir_Type;
import pelnoza.zreader.zblelib.Lib.HWIntegration.ZAX_BLE_Devices;
import pelnoza.zreader.zblelib.Lib.Stamp.Badge;
import security.crypto.aes.cipher.util.CryptoHelper;

/**
 * The Robolectric runner supplies a shadowed Android framework on the JVM, so the activity,
 * Bluetooth, dialogs and notifications all run in-process.
 */
@RunWith(RobolectricTestRunner.class)
public class ReaderJobsTest {
    /**
     * Reader n gets this prefix plus n, so index 2 becomes "AA:BB:CC:00:00:02"; only a single
     * trailing digit keeps the address well formed.
     */
    private static final String MAC = "AA:BB:CC:00:00:0";
    private static final Dir_Mode NOT_SET = Dir_Mode.DIR_NOT_SET;
    /**
     * JUnit builds a new instance per test, so each test starts with an empty list that the GATT
     * interceptors of Phone.reader append to.
     */
    private final List<BluetoothGatt> links = Phone.links();
    /**
     * Set by start; row and options read reader rows through it.
     */
    private ListView list;

    /**
     * A Boolean goes through putBoolean; any other value is cast to String, so other types throw
     * ClassCastException. commit writes synchronously, so the value is visible before the activity
     * reads it.
     */
    private static void pref(String key, Object value) {
        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit();
        (value instanceof Boolean ? editor.putBoolean(key, (Boolean) value) : editor.putString(key, (String) value)).commit();
    }

    /** Starts the app with near readers "Door0", "Door1", ... of the given flags and modes. */
    private MainActivity start(int[] flags, Dir_Mode... modes) {
        // Passing true stores the tutorial as seen, so MainActivity does not open WelcomeActivity
        // instead of its list.
        Phone.setUp(true);
        // flags and modes are read by the same index, so flags needs at least as many entries as
        // modes; every reader advertises at -50 dBm.
        for (int n = 0; n < modes.length; n++)
            Phone.reader(MAC + n, Phone.readerData(flags[n], modes[n], 0, -70, "Door" + n), -50, links);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Advancing the main looper by one second lets the scan results already queued reach the
        // list.
        Phone.wait(1);
        list = main.findViewById(android.R.id.list);
        return main;
    }

    /** Where the scan put reader n. */
    private static int at(int n) {
        // The scan's own order decides the position, which need not follow the MAC order; indexOf
        // gives -1 for a reader never found.
        return BLEScan.getDevicesArray().indexOf(BluetoothAdapter.getDefaultAdapter().getRemoteDevice(MAC + n));
    }

    private View row(int n) {
        // A null convertView makes the adapter inflate a fresh row, so the test needs no laid-out
        // list.
        return list.getAdapter().getView(at(n), null, list);
    }

    /** Taps an icon of reader n, which accepts the link; returns the frame the app wrote. */
    private byte[] tap(int n, int icon) {
        row(n).findViewById(icon).performClick();
        // Phone.accept connects the most recent link and idles the looper, so the app's GATT
        // steps, including the badge write, have run before the bytes are read.
        return shadowOf(Phone.accept(links)).getLatestWrittenBytes();
    }

    /** The frame a reader should get: direction, code length, the badge code (encrypted for ZA beacons), PIN. */
    private static byte[] frame(Dir_Type direction, boolean za, String pin) {
        // The two leading spaces only reserve bytes 0 and 1. For example, a 10-character code with
        // pin "4321" gives 16 bytes: direction, 10, the code, then the PIN.
        String code = Badge.getCodeStringOfBadge(za);
        byte[] bytes = ("  " + code + pin).getBytes();
        bytes[0] = (byte) direction.ordinal();
        bytes[1] = (byte) code.length();
        return bytes;
    }

    /** The title or text of the app's notification, null without one. */
    private static String notified(String field) {
        // Looks up the notification under this fixed id; null when none was posted.
        Notification shown = shadowOf(RuntimeEnvironment.getApplication().getSystemService(NotificationManager.class)).getNotification(6);
        return shown == null ? null : shown.extras.getString(field);
    }

    private static AlertDialog dialog() {
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    @After
    public void runOut() {
        // Running 121 seconds of pending main-looper work takes each test past the 120 seconds
        // after which the scan has stopped, as longPressOnAnIconStoresAnOldReadersDirection shows.
        Phone.wait(121);
    }

    @Test
    public void tapOnAnIconSendsTheBadgeAndClosesAfterRead() {
        pref("closeAfterReading", true);
        MainActivity main = start(new int[]{0}, NOT_SET);
        // With no icon_mode stored, the left icon of a reader with no advertised direction sends
        // DIR_OUT.
        assertArrayEquals(frame(Dir_Type.DIR_OUT, false, ""), tap(0, R.id.item_left_button));
        assertEquals(main.getString(R.string.notification_title) + " Door0", notified(Notification.EXTRA_TITLE));
        assertTrue(main.isFinishing());
    }

    @Test
    public void readAtStartSendsToANearFavouriteAndClosesAfterTheCountdown() {
        pref("readAtStart", true);
        pref("readonlyfavor", true);
        pref("closeAfterReading", true);
        // The key is the reader's MAC plus "preferred", so this marks only Door1 as a favourite.
        pref(MAC + 1 + "preferred", true);
        MainActivity main = start(new int[]{0, 0}, NOT_SET, Dir_Mode.DIR_ENTRY);
        // Both readers are near, yet the automatic read opens one link, to the favourite, because
        // readonlyfavor is set.
        assertEquals(1, links.size());
        assertEquals(MAC + 1, links.get(0).getDevice().getAddress());
        // Door1 advertises DIR_ENTRY, so the automatic send carries DIR_IN.
        assertArrayEquals(frame(Dir_Type.DIR_IN, false, ""), shadowOf(Phone.accept(links)).getLatestWrittenBytes());
        assertTrue(notified(Notification.EXTRA_TITLE).endsWith(" Door1"));
        // The close countdown ends between 4 and 5 seconds after the send: the activity is not
        // finishing at 4 and is finishing one second later.
        Phone.wait(4);
        assertFalse(main.isFinishing());
        Phone.wait(1);
        assertTrue(main.isFinishing());
    }

    @Test
    public void longPressOnAnIconStoresAnOldReadersDirection() {
        MainActivity main = start(new int[]{0, 0}, NOT_SET, Dir_Mode.DIR_ENTRY);
        // After 120 seconds the scan has stopped; storing a direction below restarts it.
        Phone.wait(120);
        assertFalse(BLEScan.isScanning());
        // Door0 advertises no direction, so a long press offers a radio choice for it.
        row(0).findViewById(R.id.item_right_button).performLongClick();
        RadioGroup radios = (RadioGroup) shadowOf(dialog()).getView();
        radios.check(R.id.rb_exit_only);
        click(false, BUTTON_NEUTRAL, 0);
        // The choice is stored under the reader's MAC, which later reads of the old-reader
        // direction go through.
        assertEquals(Dir_Mode.DIR_EXIT, PreferencesUtilities.getOldReaderDirection(MAC + 0));
        assertTrue(BLEScan.isScanning());
        Phone.wait(1);

        row(1).findViewById(R.id.item_left_button).performLongClick();
        // Door1 advertises DIR_ENTRY, so its long press only shows a text saying the direction is
        // fixed.
        assertEquals(main.getString(R.string.reader_direction_fixed), ((TextView) shadowOf(dialog()).getView()).getText().toString());
    }

    private String name() {
        // The row text is the name, CRLF, then the MAC, as the rename checks compare.
        return ((TextView) row(0).findViewById(R.id.item_string)).getText().toString();
    }

    /** Clicks a dialog button, or in the reduced menu a layout button. */
    private void click(boolean reduced, int button, int id) {
        (reduced ? dialog().findViewById(id) : dialog().getButton(button)).performClick();
        // Dialog button handlers post their work, so the looper is idled before the test checks
        // the result.
        Phone.idle();
    }

    /** Long-presses the row, picks an option; returns the text field of the dialog it opens. */
    private EditText options(boolean reduced, int button, int id) {
        // The child at position 0 is used; the only test calling this has a single reader.
        list.getChildAt(0).performLongClick();
        click(reduced, button, id);
        // The reduced menu uses a custom layout holding editName, while the full dialog's view is
        // the EditText itself.
        return reduced ? dialog().findViewById(R.id.editName) : (EditText) shadowOf(dialog()).getView();
    }

    @Test
    public void aPickedRowShowsItsNameAndARecycledFarRowSendsNothing() {
        // Registered before start, this reader is heard at -80 dBm, weaker than its own -40
        // minimum.
        Phone.reader(MAC + 1, Phone.readerData(0, NOT_SET, -40, -70, "Door1"), -80, links);  // farther than its fence
        start(new int[]{0}, NOT_SET);
        // A click on the row shows the reader's name as a toast.
        list.performItemClick(list.getChildAt(at(0)), at(0), 0);
        assertEquals("Door0", ShadowToast.getTextOfLatestToast());
        // Handing reader 0's view in as convertView makes the adapter rebind it to Door1; its left
        // icon then sends nothing because Door1 is beyond its minimum.
        View recycled = list.getAdapter().getView(at(1), row(0), list);
        recycled.findViewById(R.id.item_left_button).performClick();
        assertFalse(BLESend.isBadgeInSending());
    }

    @Test
    public void longPressOnARowOpensTheReaderOptions() {
        // Flag 2 marks a reader that takes a PIN, as aSecuredReaderGetsThePin shows.
        start(new int[]{2}, NOT_SET);
        for (boolean reduced : new boolean[]{false, true}) {
            pref("menuReduced", reduced);
            // Each pick toggles the favourite flag, so the first pick sets it and the second
            // clears it.
            for (boolean favourite : new boolean[]{true, false}) {
                options(reduced, BUTTON_NEUTRAL, R.id.btn_pref_choice);
                assertEquals(favourite, PreferencesUtilities.getReaderPreferred(MAC + 0));
            }
            options(reduced, BUTTON_POSITIVE, R.id.btn_rename_opt).setText("Gate");
            click(reduced, BUTTON_POSITIVE, R.id.btn_rename);
            assertEquals("Gate\r\n" + MAC + 0, name());
            options(reduced, BUTTON_POSITIVE, R.id.btn_rename_opt);
            click(reduced, BUTTON_NEGATIVE, R.id.btn_default);
            // Default drops the custom name and brings back the advertised Door0.
            assertEquals("Door0\r\n" + MAC + 0, name());

            options(reduced, BUTTON_NEGATIVE, R.id.btn_security_opt).setText("1234");
            click(reduced, BUTTON_POSITIVE, R.id.btn_save);
            // Reopening the PIN dialog shows the saved PIN; its default button then clears it to
            // an empty string.
            assertEquals("1234", options(reduced, BUTTON_NEGATIVE, R.id.btn_security_opt).getText().toString());
            click(reduced, BUTTON_NEUTRAL, R.id.btn_default);
            assertEquals("", BLEScan.getZAXBLEDevicesArray().get(0).getPinReaderFromPrefs(list.getContext()));
        }
    }

    /** Taps the check button of reader 0, which answers the challenge with byte `spoil` spoilt (-1: none). */
    private String verify(int spoil) throws Exception {
        row(0).findViewById(R.id.checkRdrValidity).performClick();
        // The check opens its own link; once accepted, the app writes its challenge, which is the
        // latest written bytes.
        BluetoothGatt gatt = Phone.accept(links);
        // The six bytes of reader 0's address AA:BB:CC:00:00:00.
        byte[] mac = {(byte) 0xAA, (byte) 0xBB, (byte) 0xCC, 0, 0, 0};
        Mac hmac = Mac.getInstance("HmacSHA256");
        hmac.init(new SecretKeySpec(CryptoHelper.getBadgeKey(), "HmacSHA256"));
        hmac.update(shadowOf(gatt).getLatestWrittenBytes());
        // The answer is 54 bytes: bytes 0-15 copied from the challenge, 16-47 the 32-byte
        // HMAC-SHA256 keyed with the badge key over challenge then MAC, and 48-53 the MAC.
        byte[] answer = Arrays.copyOf(shadowOf(gatt).getLatestWrittenBytes(), 54);
        System.arraycopy(hmac.doFinal(mac), 0, answer, 16, 32);
        System.arraycopy(mac, 0, answer, 48, 6);
        if (spoil >= 0)
            answer[spoil] ^= 1;
        BluetoothGattCharacteristic answering = gatt.getService(BLESend.READER_SERVICE).getCharacteristic(BLESend.ANSWER_CHARACTERISTIC);
        answering.setValue(answer);
        // Calling the GATT callback directly delivers the reader's answer as a notification.
        shadowOf(gatt).getGattCallback().onCharacteristicChanged(gatt, answering);
        Phone.idle();
        // The verify outcome is reported in the notification text.
        return notified(Notification.EXTRA_TEXT);
    }

    @Test
    public void checkButtonOfAZaBeaconVerifiesIt() throws Exception {
        pref("debugMode", true);
        start(new int[]{1}, NOT_SET);
        // Flag 1 together with debugMode shows the check button.
        assertEquals(View.VISIBLE, row(0).findViewById(R.id.checkRdrValidity).getVisibility());
        assertEquals("Verify OK\r\n" + MAC + 0, verify(-1));
    }

    @Test
    public void directionOfEachIconAndOfTheAutomaticSend() {
        Dir_Mode[] stored = {null, null, Dir_Mode.DIR_EXIT_FROM_RIGHT, null, null, null, Dir_Mode.DIR_ENTRY};
        // per reader: left and right icon in icon modes 0, 1, 2, then resolveDirection(DIR_IN) and (DIR_OUT)
        String[] expected = {"IOOIOIIO", "OIIOOIIO", "OIIOOIIO", "IIIIIIII", "OOOOOOOO", "OOOOOOOO", "IIIIIIII"};
        // All seven readers get flags 0; only their advertised modes differ.
        start(new int[7], NOT_SET, Dir_Mode.DIR_EXIT_FROM_RIGHT, NOT_SET, Dir_Mode.DIR_ENTRY, Dir_Mode.DIR_EXIT,
                Dir_Mode.DIR_ENTRY_OR_EXIT, NOT_SET);
        for (int n = 0; n < stored.length; n++) {
            // A stored direction is written just before its reader's taps, so it applies to that
            // reader only.
            if (stored[n] != null)
                PreferencesUtilities.setOldReaderDirection(stored[n], MAC + n);
            StringBuilder got = new StringBuilder();
            for (String mode : new String[]{"0", "1", "2"}) {
                pref("icon_mode", mode);
                for (int icon : new int[]{R.id.item_left_button, R.id.item_right_button})
                    got.append(tap(n, icon)[0] == Dir_Type.DIR_IN.ordinal() ? 'I' : 'O');
            }
            for (Dir_Type fallback : Dir_Type.values())
                got.append(MainActivity.resolveDirection(fallback, BLEScan.getZAXBLEDevicesArray().get(at(n))) == Dir_Type.DIR_IN ? 'I' : 'O');
            assertEquals("reader " + n, expected[n], got.toString());
        }
    }

    @Test
    public void aSecuredReaderGetsThePin() {
        // Flags are 2, 0 and 3, and a PIN is stored for readers 0 and 1 only.
        start(new int[]{2, 0, 3}, NOT_SET, NOT_SET, NOT_SET);
        for (int n = 0; n < 2; n++)
            ZAX_BLE_Devices.setPinReader("4321", MAC + n, list.getContext());
        // Only the flag 2 reader gets the PIN; reader 1 drops its stored PIN, and the flag 3
        // reader gets the encrypted code.
        assertArrayEquals(frame(Dir_Type.DIR_OUT, false, "4321"), tap(0, R.id.item_left_button));
        assertArrayEquals(frame(Dir_Type.DIR_OUT, false, ""), tap(1, R.id.item_left_button));
        assertArrayEquals(frame(Dir_Type.DIR_OUT, true, ""), tap(2, R.id.item_left_button));
    }

    @Test
    public void aWrongRandomHashOrMacFailsTheVerify() throws Exception {
        pref("debugMode", true);
        start(new int[]{1}, NOT_SET);
        // Byte 3 lies in the random part, 20 in the hash and 53 in the MAC, and each spoilt part
        // is named on its own. Each verify opens a new link, and accept takes the last one.
        assertEquals("Random Error Hash OK MAC OK\r\n" + MAC + 0, verify(3));
        assertEquals("Random OK Hash Error MAC OK\r\n" + MAC + 0, verify(20));
        assertEquals("Random OK Hash OK MAC Error\r\n" + MAC + 0, verify(53));
    }

    @Test
    public void cancellingTheProgressStopsTheSend() {
        start(new int[]{0}, NOT_SET);
        row(0).findViewById(R.id.item_left_button).performClick();
        assertTrue(BLESend.isBadgeInSending());
        // Cancelling the progress dialog must close the open link, clear the sending state and
        // post no notification.
        ShadowDialog.getLatestDialog().cancel();
        Phone.idle();
        assertTrue(shadowOf(links.get(0)).isClosed());
        assertFalse(BLESend.isBadgeInSending());
        assertNull(notified(Notification.EXTRA_TITLE));
    }
}
