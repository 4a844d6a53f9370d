/*
 * Sends one badge frame to a reader over GATT. sendBadgeToBle builds the frame, records itself in
 * the static sending and connects. gattCallback discovers READER_SERVICE, writes the frame and
 * waits for the write callback. A failure at any step goes through fail, which posts SEND_FAILED
 * before finish. finish runs once per send because it nulls gatt; it closes the link and posts
 * DISCONNECTED followed by onBLEReaderDisconnected. isBadgeInSending and stopSendingBadge work
 * through the static sending.
 */
package pelnoza.zreader.zblelib.Lib.HWIntegration;

import android.annotation.SuppressLint;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import androidx.annotation.Keep;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.UUID;

import pelnoza.zreader.zblelib.Lib.AppsUtility.ErrorInfo;
import pelnoza.zreader.zblelib.Lib.Stamp.Badge;

/**
 * Sends the badge to a reader over GATT: connect, discover the reader service, write the badge
 * frame to BADGE_CHARACTERISTIC; the reader's write acknowledgement completes the send. One send
 * runs at a time. Listener calls arrive on the main thread.
 * The frame: byte 0 the Dir_Type ordinal, byte 1 the length n of the badge code, n bytes of the code
 * as Badge gives it (AES encrypted for ZA beacons, which share the badge key), then the reader PIN
 * in UTF-8 when the reader is secured.
 */
@Keep
public class BLESend {

    /**
     * BLEBeacon uses this same service for its challenge and answer characteristics.
     */
    public static final UUID READER_SERVICE = UUID.fromString("5a580001-8f1e-4c5a-9b7d-2f0e6a1c3b40");
    public static final UUID BADGE_CHARACTERISTIC = UUID.fromString("5a580002-8f1e-4c5a-9b7d-2f0e6a1c3b40");
    /** The verification challenge (BLEBeacon writes it) and the reader's answer (notified). */
    public static final UUID CHALLENGE_CHARACTERISTIC = UUID.fromString("5a580003-8f1e-4c5a-9b7d-2f0e6a1c3b40");
    public static final UUID ANSWER_CHARACTERISTIC = UUID.fromString("5a580004-8f1e-4c5a-9b7d-2f0e6a1c3b40");

    /**
     * Holds the send in progress; finish clears it only while it still points at this instance, so
     * a newer send stays registered.
     */
    private static BLESend sending;

    private final Context context;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private BLESendListener listener;
    private BluetoothGatt gatt;
    /**
     * The frame is built before connecting, so the badge code and PIN are fixed when the send
     * starts.
     */
    private byte[] frame;
    private boolean debug;

    public BLESend(Context context) {
        this.context = context;
    }

    public void setBleListener(BLESendListener listener) {
        this.listener = listener;
    }

    public static boolean isBadgeInSending() {
        return sending != null;
    }

    /**
     * Aborts the send in progress, if any.
     */
    public static void stopSendingBadge() {
        // Ends without SEND_FAILED: the listener gets only DISCONNECTED and
        // onBLEReaderDisconnected.
        if (sending != null)
            sending.finish();
    }

    /**
     * For example, direction ordinal 1, a 10-character code and PIN "1234" with security on give
     * 1+1+10+4 = 16 bytes: 01, 0A, the code, then the PIN. write(int) keeps only the low 8 bits,
     * so the length byte holds code.length & 0xFF.
     */
    static byte[] buildFrame(Dir_Type direction, Security_Type security, String pin, boolean isZABeacon) {
        byte[] code = Badge.getCodeStringOfBadge(isZABeacon).getBytes(StandardCharsets.US_ASCII);
        ByteArrayOutputStream frame = new ByteArrayOutputStream();
        frame.write(direction.ordinal());
        frame.write(code.length);
        frame.write(code, 0, code.length);
        if (security != Security_Type.NO_SECURITY) {
            // The PIN is read only when security is not NO_SECURITY, and in that case it must be
            // non-null.
            byte[] pinBytes = pin.getBytes(StandardCharsets.UTF_8);
            frame.write(pinBytes, 0, pinBytes.length);
        }
        return frame.toByteArray();
    }

    @SuppressLint("MissingPermission")
    public void sendBadgeToBle(BluetoothDevice device, ErrorInfo errorInfo, Dir_Type direction, Security_Type security,
                               String pin, boolean debug, boolean isZABeacon) {
        frame = buildFrame(direction, security, pin, isZABeacon);
        this.debug = debug;
        sending = this;
        report(SendAction.CONNECTING);
        gatt = device.connectGatt(context, false, gattCallback, BluetoothDevice.TRANSPORT_LE);
    }

    private void report(SendAction action) {
        // debug only adds logcat lines; the listener is called either way.
        if (debug)
            Log.d("BLESend", action.toString());
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (listener != null)
                    listener.onNewActionInSend(action);
            }
        });
    }

    /**
     * Closes the link and tells the listener; later calls do nothing.
     */
    @SuppressLint("MissingPermission")
    private void finish() {
        // Taking and nulling gatt makes any later finish, from the disconnect callback or
        // stopSendingBadge, find null and return.
        BluetoothGatt link = gatt;
        if (link == null)
            return;
        gatt = null;
        if (sending == this)
            sending = null;
        link.disconnect();
        link.close();
        report(SendAction.DISCONNECTED);
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (listener != null)
                    listener.onBLEReaderDisconnected();
            }
        });
    }

    /**
     * SEND_FAILED is posted before finish posts DISCONNECTED, so the listener sees the failure
     * first.
     */
    private void fail() {
        report(SendAction.SEND_FAILED);
        finish();
    }

    private final BluetoothGattCallback gattCallback = new BluetoothGattCallback() {
        @SuppressLint("MissingPermission")
        @Override
        public void onConnectionStateChange(BluetoothGatt g, int status, int newState) {
            // A connect with a failing status is ignored here; only STATE_DISCONNECTED ends the
            // send.
            if (newState == BluetoothProfile.STATE_CONNECTED && status == BluetoothGatt.GATT_SUCCESS) {
                report(SendAction.CONNECTED);
                if (!g.discoverServices())
                    fail();
            } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                // A reader dropping the link ends the send here; after finish has already run,
                // this does nothing.
                finish();
            }
        }

        @SuppressLint("MissingPermission")
        @Override
        public void onServicesDiscovered(BluetoothGatt g, int status) {
            BluetoothGattService service = g.getService(READER_SERVICE);
            BluetoothGattCharacteristic badge = service == null ? null : service.getCharacteristic(BADGE_CHARACTERISTIC);
            if (status != BluetoothGatt.GATT_SUCCESS || badge == null) {
                fail();
                return;
            }
            report(SendAction.SERVICES_DISCOVERED);
            if (debug)
                Log.d("BLESend", "frame of " + frame.length + " bytes");
            badge.setValue(frame);
            // WRITE_TYPE_DEFAULT asks the reader for an acknowledgement, which arrives as
            // onCharacteristicWrite.
            badge.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT);
            if (!g.writeCharacteristic(badge))
                fail();
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic characteristic, int status) {
            if (status != BluetoothGatt.GATT_SUCCESS) {
                fail();
                return;
            }
            // The listener receives BADGE_WRITTEN and onSendBadgeCompleted, then DISCONNECTED and
            // onBLEReaderDisconnected from finish.
            report(SendAction.BADGE_WRITTEN);
            handler.post(new Runnable() {
                @Override
                public void run() {
                    if (listener != null)
                        listener.onSendBadgeCompleted();
                }
            });
            finish();
        }
    };
}
