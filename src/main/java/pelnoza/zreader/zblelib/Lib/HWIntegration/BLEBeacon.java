/*
 * Runs one challenge-response check of a reader over GATT. verifyBeacon saves a fresh random and
 * the reader's MAC, records itself in the static verifying and connects. gattCallback then
 * discovers the service, turns on answer notifications, writes the challenge and checks the
 * notified answer. Every path ends in end, which runs once per run because it nulls gatt; it
 * closes the link and posts DISCONNECTED followed by the result. Progress is posted as CONNECTING,
 * CONNECTED, CHALLENGE_SENT and ANSWER_RECEIVED.
 */
package pelnoza.zreader.zblelib.Lib.HWIntegration;

import android.annotation.SuppressLint;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import androidx.annotation.Keep;

import java.nio.ByteBuffer;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.UUID;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import security.crypto.aes.cipher.util.CryptoHelper;

/**
 * Checks that a ZA beacon reader is genuine: writes 16 fresh random bytes to the reader's
 * CHALLENGE_CHARACTERISTIC, and the reader notifies on ANSWER_CHARACTERISTIC the random echoed (16
 * bytes), the HMAC-SHA256 keyed with the badge key over the random and the reader's MAC (32 bytes),
 * and its MAC (6 bytes). Listener calls arrive on the main thread.
 */
@Keep
public class BLEBeacon {

    /**
     * check expects an answer of this length plus 32 HMAC bytes plus 6 MAC bytes, 54 bytes in all.
     */
    static final int RANDOM_SIZE = 16;
    /**
     * This is the standard Client Characteristic Configuration descriptor, which is written to
     * enable notifications.
     */
    private static final UUID CLIENT_CONFIG = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");
    /** Indexed by the errors found: random 4, hash 2, MAC 1. */
    private static final StateOfVerify[] RESULTS = {
            StateOfVerify.VERIFY_OK, StateOfVerify.VERIFY_ERROR_MAC,
            StateOfVerify.VERIFY_ERROR_HASH, StateOfVerify.VERIFY_ERROR_HASH_AND_MAC,
            StateOfVerify.VERIFY_ERROR_RANDOM,
            // No state names the random and the MAC alone: an answer neither to this challenge
            // nor from this reader fails as a whole.
            StateOfVerify.VERIFY_ERROR_RANDOM_AND_HASH_AND_MAC,
            StateOfVerify.VERIFY_ERROR_RANDOM_AND_HASH, StateOfVerify.VERIFY_ERROR_RANDOM_AND_HASH_AND_MAC};

    /**
     * Lets the static stopVerifying reach the running check; end clears it only while it still
     * points at this instance, so a newer run stays registered.
     */
    private static BLEBeacon verifying;

    private final Context context;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private BLEBeaconListener listener;
    private BluetoothGatt gatt;
    /**
     * These are the challenge and the reader MAC of the current run, which check compares against
     * the answer.
     */
    private byte[] random;
    private byte[] mac;

    public BLEBeacon(Context context) {
        this.context = context;
    }

    public void setBleBeaconListener(BLEBeaconListener listener) {
        this.listener = listener;
    }

    @SuppressLint("MissingPermission")
    public void verifyBeacon(BluetoothDevice device) {
        // Each run draws a new random, so an answer recorded from an earlier run fails the random
        // part of the check.
        random = new byte[RANDOM_SIZE];
        new SecureRandom().nextBytes(random);
        mac = macBytes(device.getAddress());
        verifying = this;
        report(StateOfRdrVerify.CONNECTING);
        gatt = device.connectGatt(context, false, gattCallback, BluetoothDevice.TRANSPORT_LE);
    }

    /**
     * Ends the verification in progress, if any, with VERIFY_INTERRUPTED.
     */
    public static void stopVerifying() {
        if (verifying != null)
            verifying.end(StateOfVerify.VERIFY_INTERRUPTED);
    }

    /**
     * Parses "AA:BB:CC:DD:EE:FF" into 6 bytes, for example "0A" becoming 0x0A. Fewer than six
     * parts leave trailing zero bytes, more than six throw BufferOverflowException, and parts that
     * are not hex throw NumberFormatException.
     */
    static byte[] macBytes(String address) {
        ByteBuffer bytes = ByteBuffer.allocate(6);
        for (String part : address.split(":"))
            bytes.put((byte) Integer.parseInt(part, 16));
        return bytes.array();
    }

    /**
     * Feeding random through update and then the MAC through doFinal gives the HMAC of their
     * 22-byte concatenation, 32 bytes long.
     */
    static byte[] expectedHash(byte[] random, byte[] mac) throws GeneralSecurityException {
        Mac hmac = Mac.getInstance("HmacSHA256");
        hmac.init(new SecretKeySpec(CryptoHelper.getBadgeKey(), "HmacSHA256"));
        hmac.update(random);
        return hmac.doFinal(mac);
    }

    static StateOfVerify check(byte[] random, byte[] mac, byte[] answer) throws GeneralSecurityException {
        byte[] hash = expectedHash(random, mac);
        // A null answer or one of the wrong length, such as 53 bytes, fails all three parts at
        // once without any slicing.
        if (answer == null || answer.length != random.length + hash.length + mac.length)
            return StateOfVerify.VERIFY_ERROR_RANDOM_AND_HASH_AND_MAC;
        int hashEnd = random.length + hash.length;
        boolean randomOk = Arrays.equals(random, Arrays.copyOfRange(answer, 0, random.length));
        // MessageDigest.isEqual compares all the bytes regardless of where they first differ.
        boolean hashOk = MessageDigest.isEqual(hash, Arrays.copyOfRange(answer, random.length, hashEnd));
        boolean macOk = Arrays.equals(mac, Arrays.copyOfRange(answer, hashEnd, answer.length));
        // For example, a correct random, a wrong hash and a correct MAC give 0+2+0 = 2,
        // VERIFY_ERROR_HASH; all three wrong give 4+2+1 = 7.
        return RESULTS[(randomOk ? 0 : 4) + (hashOk ? 0 : 2) + (macOk ? 0 : 1)];
    }

    private void report(StateOfRdrVerify state) {
        // Posting to the main looper delivers listener calls on the main thread in the order they
        // were posted.
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (listener != null)
                    listener.onNewActionInVerify(state);
            }
        });
    }

    /**
     * Closes the link and gives the result; later calls do nothing.
     */
    @SuppressLint("MissingPermission")
    private void end(StateOfVerify result) {
        // Taking and nulling gatt first makes any later end, from a disconnect callback or from
        // stopVerifying, find null and return.
        BluetoothGatt link = gatt;
        if (link == null)
            return;
        gatt = null;
        if (verifying == this)
            verifying = null;
        link.disconnect();
        link.close();
        // DISCONNECTED is posted before the result, so the listener sees the link end first.
        report(StateOfRdrVerify.DISCONNECTED);
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (listener != null)
                    listener.onVerifyResult(result);
            }
        });
    }

    @SuppressLint("MissingPermission")
    private void writeChallenge(BluetoothGatt g) {
        // Both callers run only after onServicesDiscovered found READER_SERVICE, so getService
        // returns it here.
        BluetoothGattCharacteristic challenge = g.getService(BLESend.READER_SERVICE).getCharacteristic(BLESend.CHALLENGE_CHARACTERISTIC);
        if (challenge == null) {
            end(StateOfVerify.VERIFY_INTERRUPTED);
            return;
        }
        challenge.setValue(random);
        // A false return means the write was never queued and no callback will follow, so the run
        // ends at once.
        if (g.writeCharacteristic(challenge))
            report(StateOfRdrVerify.CHALLENGE_SENT);
        else
            end(StateOfVerify.VERIFY_INTERRUPTED);
    }

    private final BluetoothGattCallback gattCallback = new BluetoothGattCallback() {
        @SuppressLint("MissingPermission")
        @Override
        public void onConnectionStateChange(BluetoothGatt g, int status, int newState) {
            // A connect with a failing status is ignored here; only STATE_DISCONNECTED ends the
            // run.
            if (newState == BluetoothProfile.STATE_CONNECTED && status == BluetoothGatt.GATT_SUCCESS) {
                report(StateOfRdrVerify.CONNECTED);
                if (!g.discoverServices())
                    end(StateOfVerify.VERIFY_INTERRUPTED);
            } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                end(StateOfVerify.VERIFY_INTERRUPTED);
            }
        }

        @SuppressLint("MissingPermission")
        @Override
        public void onServicesDiscovered(BluetoothGatt g, int status) {
            BluetoothGattService service = g.getService(BLESend.READER_SERVICE);
            BluetoothGattCharacteristic answer = service == null ? null : service.getCharacteristic(BLESend.ANSWER_CHARACTERISTIC);
            // A reader without the answer characteristic cannot reply, so the run ends as
            // interrupted.
            if (status != BluetoothGatt.GATT_SUCCESS || answer == null) {
                end(StateOfVerify.VERIFY_INTERRUPTED);
                return;
            }
            // Enables local delivery; without it onCharacteristicChanged is not called for this
            // characteristic.
            g.setCharacteristicNotification(answer, true);
            // Notifications need the reader's client configuration written first, where it has one.
            BluetoothGattDescriptor config = answer.getDescriptor(CLIENT_CONFIG);
            if (config != null) {
                config.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
                g.writeDescriptor(config);
            } else {
                writeChallenge(g);
            }
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt g, BluetoothGattDescriptor descriptor, int status) {
            // The challenge is sent whatever the descriptor write status is; only a failed
            // challenge write ends the run here.
            writeChallenge(g);
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt g, BluetoothGattCharacteristic characteristic) {
            // Notifications from other characteristics are ignored, and the run keeps waiting.
            if (!BLESend.ANSWER_CHARACTERISTIC.equals(characteristic.getUuid()))
                return;
            report(StateOfRdrVerify.ANSWER_RECEIVED);
            try {
                // Checks the notified bytes against the random and MAC that verifyBeacon saved.
                end(check(random, mac, characteristic.getValue()));
            } catch (GeneralSecurityException e) {
                // A missing HmacSHA256 or a key that init rejects ends the run as interrupted, not
                // as a failed check.
                end(StateOfVerify.VERIFY_INTERRUPTED);
            }
        }
    };
}
