/*
 * Builds a 12-byte manufacturer-data payload and keeps it advertised through a BLE advertising set
 * on API 26 and later. All state is held in static fields shared by the set callback, two
 * CountDownTimers and a Bluetooth state receiver. The constructor must run first, since it stores
 * the Context that getManufacturerData, the timers and receiver registration use. startAdvertising
 * records its arguments, may cycle Bluetooth off and on through stateReceiver, then starts a set,
 * refreshes the live set's data or schedules a retry. Failed callbacks retry after 10 seconds and
 * an unexpected stop restarts after 5, both by calling startAdvertising again with the stored
 * arguments, while stopAdvertising cancels both timers and marks the stop as intended.
 */
package pelnoza.zreader.zblelib.Lib.HWIntegration;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothHeadset;
import android.bluetooth.le.AdvertiseData;
import android.bluetooth.le.AdvertisingSet;
import android.bluetooth.le.AdvertisingSetCallback;
import android.bluetooth.le.AdvertisingSetParameters;
import android.bluetooth.le.BluetoothLeAdvertiser;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.CountDownTimer;
import android.util.Base64;
import android.util.Log;

import androidx.annotation.Keep;

import java.math.BigInteger;
import java.util.zip.CRC32;

import pelnoza.zreader.zblelib.Lib.AppsUtility.ByteUtils;
import pelnoza.zreader.zblelib.Lib.Stamp.Badge;

public class Advertising {
    /**
     * The set currently advertising. The callbacks set it on success and clear it on failure or
     * stop, and while it is non-null startAdvertising refreshes its data instead of starting a new
     * set.
     */
    static AdvertisingSet advertisingSet;
    /**
     * Created once and then reused, so stopAdvertisingSet can identify the set that was started
     * with it.
     */
    private static AdvertisingSetCallback advertisingSetCallback;
    /**
     * Must be set before advertising starts on API 26 and later, since the callbacks and the
     * failure path of startAdvertising invoke it directly.
     */
    static AdvertisingStatusListener statusListener;
    /**
     * lastRestartBluetooth, lastSensitivity and lastShakeDetector hold the latest startAdvertising
     * arguments, which the timers and stateReceiver replay; sensitivity is 11 until the first
     * call.
     */
    private static boolean lastRestartBluetooth;
    private static Context context;
    private static boolean started;
    private static int lastSensitivity = 11;
    private static boolean lastShakeDetector;
    private static CountDownTimer restartTimer;
    private static CountDownTimer retryTimer;
    /**
     * True after stopAdvertising and false again once startAdvertising proceeds on API 26 and
     * later, so onAdvertisingSetStopped can tell an intended stop from an unexpected one.
     */
    private static boolean stopped;
    /**
     * Cached by checkAndInitLeAdvCompatibility; startAdvertising and stopAdvertising use whatever
     * it last found.
     */
    private static BluetoothLeAdvertiser bluetoothLeAdvertiser;

    /**
     * Stores the Context statically, so an instance must be created before getManufacturerData,
     * the timers or receiver registration run.
     */
    public Advertising(Context context) {
        Advertising.context = context;
    }

    /**
     * Besides classifying support, this caches the adapter's advertiser in the static field, and
     * startAdvertising calls it before each start for that reason. No adapter, a null advertiser
     * (as while Bluetooth is off) or an API below 21 give NO_SUPPORT.
     */
    @Keep
    public static AdvLeSupport checkAndInitLeAdvCompatibility(Context context){
        boolean multAdvSupported = false;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();

            if(bluetoothAdapter != null){
                bluetoothLeAdvertiser = bluetoothAdapter.getBluetoothLeAdvertiser();
                if(bluetoothLeAdvertiser != null){
                    multAdvSupported = bluetoothAdapter.isMultipleAdvertisementSupported();
                    if (multAdvSupported) {
                        return AdvLeSupport.LE_MULTIPLE_ADV_SUPPORT;
                    } else {
                        return AdvLeSupport.LE_ADV_SUPPORT;
                    }
                }
            }
        }
        return AdvLeSupport.NO_SUPPORT;
    }

    /**
     * Derives a decimal code from bytes 5 to 8 of the stored payload, which hold the checksum
     * bytes written by getManufacturerData; the stored array must have at least 9 bytes.
     */
    public static String getBadgeNumber(Context context) {
        byte[] newEndian = new byte[4];
        SharedPreferences prefs = context.getSharedPreferences("PREFS_BCKGND", Context.MODE_PRIVATE);
        String myBadgeString;
        myBadgeString = prefs.getString("mybdgarrayadv", null);
        byte[] myBadge;
        if (myBadgeString != null) {
            myBadge = Base64.decode(myBadgeString, Base64.DEFAULT);

            newEndian[0] = myBadge[5];
            newEndian[1] = myBadge[6];
            newEndian[2] = myBadge[7];
            newEndian[3] = myBadge[8];
            BigInteger bi = new BigInteger(newEndian);

            // reverseBytes keeps only the low 32 bits, so a negative BigInteger from a high first
            // byte loses its sign extension and the sum is never below the constant. Example:
            // bytes 01 02 03 04 give 0x01020304, reversed 0x04030201 = 67305985, plus the constant
            // gives 280375532388865.
            long dexcode = reverseBytes(bi.longValue()) + 280375465082880L;
            return String.valueOf(dexcode);
        } else {
            return "no code available";
        }
    }

    /**
     * Layout of the 12 bytes: 0 to 4 a fixed prefix, 5 to 8 a checksum of the badge code, 9 to 11
     * status bytes recomputed on every call. Bytes 0 to 8 are generated once and persisted, so
     * they stay the same across calls and app restarts.
     */
    public static byte[] getManufacturerData() {
        byte[] manufacturerData = new byte[12];
        byte[] prefix;
        byte[] crcBytes;
        byte[] extraByte;

        CRC32 myCRCChecksum;

        SharedPreferences prefs = context.getSharedPreferences("PREFS_BCKGND", Context.MODE_PRIVATE);
        String myBadgeString;
        myBadgeString = prefs.getString("mybdgarrayadv", null);

        // On the first call the badge code is built and the array is stored Base64-encoded, while
        // bytes 9 to 11 are still zero.
        if (myBadgeString == null) {
            new Badge(context, null, "123456");
            String myCodeString = Badge.getCodeStringOfBadge(false);
            myCRCChecksum = new CRC32();
            myCRCChecksum.update(myCodeString.getBytes());
            // A CRC32 value fits in 32 bits, and the copy below takes bytes 4 to 7 of the array
            // longToBytes returns.
            crcBytes = ByteUtils.longToBytes(myCRCChecksum.getValue());

            prefix = new byte[]{118, 84, 97, 103, 0};
            System.arraycopy(prefix, 0, manufacturerData, 0, 5);
            System.arraycopy(crcBytes, 4, manufacturerData,5, 4);

            myBadgeString = Base64.encodeToString(manufacturerData, Base64.DEFAULT);

            SharedPreferences.Editor editor = prefs.edit();
            editor.putString("mybdgarrayadv", myBadgeString);
            editor.apply();
        } else {
            // Later calls decode the stored array, which must be at least 12 bytes long for the
            // copy at offset 9.
            manufacturerData = Base64.decode(myBadgeString, Base64.DEFAULT);
        }

        // Each int is narrowed to its low 8 bits by the casts below; for example, 300 becomes 44.
        extraByte = new byte[]{0, 99, 0};

        extraByte[0] = (byte) AdvertisingPrefs.getFirstExtraByte(context);

        extraByte[1] = (byte) BluetoothStateInfo.getStateCode(context);

        extraByte[2] = (byte) AdvertisingPrefs.getLastExtraByte(context);

        System.arraycopy(extraByte, 0, manufacturerData,9, 3);

        return manufacturerData;
    }

    /**
     * startAdvertising uses this to skip the Bluetooth off/on cycle while the headset profile is
     * connected; it is false when there is no adapter or it is off.
     */
    public static boolean isHeadsetConnected() {
        final BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        return bluetoothAdapter != null && bluetoothAdapter.isEnabled() && bluetoothAdapter.getProfileConnectionState(BluetoothHeadset.HEADSET) == BluetoothHeadset.STATE_CONNECTED;
    }

    public static boolean isRestartBluetooth() {
        return lastRestartBluetooth;
    }

    /**
     * Replaces the payload of the live set without restarting it, and the outcome arrives through
     * onAdvertisingDataSet. Nothing happens below API 26 or when no set is active.
     */
    public static void updateAdvertisingData() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && advertisingSet != null) {
            AdvertiseData data = new AdvertiseData.Builder()
                    .addManufacturerData(65280, getManufacturerData())
                    .setIncludeDeviceName(false)
                    .setIncludeTxPowerLevel(true)
                    .build();
            advertisingSet.setAdvertisingData(data);
        }
    }

    public static void setStatusListener(AdvertisingStatusListener sl) {
        statusListener = sl;
    }

    public static void notifyListener() {
        if (statusListener != null) {
            statusListener.onNotify();
        }
    }

    /**
     * Swaps the byte order of the low 32 bits and drops the rest: 0x11223344 becomes 0x44332211,
     * and any higher bits, sign extension included, are discarded.
     */
    static long reverseBytes(long i) {
        return ((i >> 24) & 0xffL) + ((i >> 8) & 0xff00L) + ((i << 8) & 0xff0000L) + ((i << 24) & 0xff000000L);
    }

    public static void startRetryTimer() {
        // The timer's onFinish dereferences getBtAdapter, so a DeviceManager is created first when
        // it reports no adapter.
        if (DeviceManager.getBtAdapter() == null) {
            new DeviceManager(context, null);
        }
        if (retryTimer != null) {
            retryTimer.cancel();
        }
        // Cancelling first keeps at most one retry pending. After 10 seconds, advertising is
        // replayed with the last stored arguments and no restart flag; while Bluetooth is off,
        // the retry is armed again instead.
        retryTimer = new CountDownTimer(10 * 1000, 1000) {
            @Override
            public void onTick(long millisUntilFinished) {
            }

            @Override
            public void onFinish() {
                if (!DeviceManager.getBtAdapter().isEnabled())
                    startRetryTimer();
                else
                    startAdvertising(lastSensitivity, lastShakeDetector, lastRestartBluetooth, false, true);
            }
        }.start();
    }


    /**
     * Returns true when advertising was started, refreshed, deferred to the retry timer or handed
     * to the Bluetooth restart, and also below API 26, where nothing else happens. It returns
     * false, after reporting status 5, when API 26 or later has no context or no advertising
     * support.
     */
    public static boolean startAdvertising(int sensitivity, boolean shakeDetector, boolean restartBluetooth, boolean restart, boolean allowBluetoothRestart) {
        // The arguments are stored before any branch, so the restart, retry and state-change paths
        // replay the same values.
        lastShakeDetector = shakeDetector;
        lastSensitivity = sensitivity;
        lastRestartBluetooth = restartBluetooth;

        // Bluetooth is toggled off and then on through stateReceiver. Its STATE_ON branch calls
        // back with allowBluetoothRestart false, so this branch runs once per cycle. It returns
        // true before any advertising has started.
        if (lastRestartBluetooth && allowBluetoothRestart && !isHeadsetConnected()) {
            if (DeviceManager.getBtAdapter() == null) {
                new DeviceManager(context, null);
            }

            // The receiver is registered before Bluetooth is switched off, so the STATE_OFF
            // broadcast that turns it back on is not missed.
            IntentFilter filter = new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED);
            try {
                context.registerReceiver(stateReceiver, filter);
            } catch (Exception eex) {
            }

            DeviceManager.switchBluetooth(false);
            return true;
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            if (context != null) {
                stopped = false;
                // This call also refreshes the cached advertiser before it is used below.
                AdvLeSupport advLeSupport = checkAndInitLeAdvCompatibility(context);
                if( advLeSupport != AdvLeSupport.NO_SUPPORT) {
                    // Modality is saved only when the shake detector is on.
                    if (shakeDetector) {
                        AdvertisingPrefs.saveModality(context, sensitivity, shakeDetector);
                    }

                    // With restart set, all the work is deferred to the 10-second retry timer.
                    if (restart) {
                        startRetryTimer();
                    } else if (advertisingSet != null) {
                        updateAdvertisingData();
                    } else {
                        started = false;
                        // Any earlier set tied to the same callback is stopped before a new one
                        // starts, so only one set advertises through it.
                        if (advertisingSetCallback != null) {
                            bluetoothLeAdvertiser.stopAdvertisingSet(advertisingSetCallback);
                        }
                        if (advertisingSetCallback == null) {
                            advertisingSetCallback = new AdvertisingSetCallback() {

                                // On success the set is kept for later data updates. On any other
                                // status it is dropped and a retry is scheduled in 10 seconds.
                                @Override
                                public void onAdvertisingSetStarted(final AdvertisingSet advertisingSet, int txPower, int status) {
                                    Log.i("LE_ADV", "LE Advertise Started.");
                                    statusListener.onStatusChanged(status);
                                    Advertising.advertisingSet = advertisingSet;
                                    if (status != AdvertisingSetCallback.ADVERTISE_SUCCESS) {
                                        Advertising.advertisingSet = null;
                                        startRetryTimer();
                                    }
                                }

                                // Reports status 4 and clears the set. Any pending restart timer
                                // is cancelled first, so at most one is pending; then, when
                                // stopped is false or started is true, advertising restarts after
                                // 5 seconds.
                                @Override
                                public void onAdvertisingSetStopped(AdvertisingSet advertisingSet) {
                                    Log.w("LE_ADV", "LE Advertise stopped");
                                    statusListener.onStatusChanged(4);
                                    Advertising.advertisingSet = null;
                                    if (restartTimer != null) {
                                        restartTimer.cancel();
                                    }
                                    if (!stopped || started) {
                                        restartTimer = new CountDownTimer(5 * 1000, 1000) {
                                            @Override
                                            public void onTick(long millisUntilFinished) {
                                            }

                                            @Override
                                            public void onFinish() {
                                                startAdvertising(lastSensitivity, lastShakeDetector, lastRestartBluetooth, false, true);
                                            }
                                        }.start();
                                    }
                                }

                                // Handles the result of updateAdvertisingData the same way
                                // onAdvertisingSetStarted handles a start.
                                @Override
                                public void onAdvertisingDataSet(AdvertisingSet advertisingSet, int status) {
                                    Log.i("LE_ADV", "LE Advertise parameters updated.");
                                    statusListener.onStatusChanged(status);
                                    Advertising.advertisingSet = advertisingSet;
                                    if (status != AdvertisingSetCallback.ADVERTISE_SUCCESS) {
                                        Advertising.advertisingSet = null;
                                        startRetryTimer();
                                    }
                                }

                                // Parameter updates get the same success and failure handling.
                                @Override
                                public void onAdvertisingParametersUpdated(AdvertisingSet advertisingSet, int txPower, int status) {
                                    Log.i("LE_ADV", "LE Advertise parameters updated.");
                                    statusListener.onStatusChanged(status);
                                    Advertising.advertisingSet = advertisingSet;
                                    if (status != AdvertisingSetCallback.ADVERTISE_SUCCESS) {
                                        Advertising.advertisingSet = null;
                                        startRetryTimer();
                                    }
                                }
                            };
                        }

                        if (!started) {
                            // Legacy, connectable and scannable advertising at medium interval and
                            // medium transmit power.
                            AdvertisingSetParameters parameters = new AdvertisingSetParameters.Builder().setLegacyMode(true).setConnectable(true).setScannable(true).setInterval(AdvertisingSetParameters.INTERVAL_MEDIUM).setTxPowerLevel(AdvertisingSetParameters.TX_POWER_MEDIUM).build();
                            AdvertiseData msdData = new AdvertiseData.Builder().addManufacturerData(65280, getManufacturerData())
                                    .setIncludeDeviceName(false)
                                    .setIncludeTxPowerLevel(true)
                                    .build();
                            // No scan response or periodic advertising is set, and a duration of 0
                            // with 0 maximum events advertises until stopped.
                            bluetoothLeAdvertiser.startAdvertisingSet(parameters, msdData, null, null, null, 0, 0, advertisingSetCallback);
                        }
                    }
                    return true;
                }
            }
            // Reached on API 26 or later when context is null or advertising is unsupported.
            statusListener.onStatusChanged(5);
            return false;
        }
        return true;
    }


    /**
     * Cancels a pending retry or restart. Otherwise does nothing unless a callback and an
     * advertiser exist. Setting stopped keeps onAdvertisingSetStopped from scheduling a restart.
     */
    public static void stopAdvertising() {
        if (retryTimer != null)
            retryTimer.cancel();
        if (restartTimer != null)
            restartTimer.cancel();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            if (advertisingSetCallback != null && bluetoothLeAdvertiser != null) {

                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    bluetoothLeAdvertiser.stopAdvertisingSet(advertisingSetCallback);

                    stopped = true;

                    if (stateReceiver != null) {
                        try {
                            // The catch absorbs the exception Android throws when the receiver was
                            // never registered, as when no Bluetooth restart was requested.
                            context.unregisterReceiver(stateReceiver);
                        } catch (Exception eex) {
                        }
                    }
                }
            }
        }
    }

    /**
     * Drives the off/on cycle that startAdvertising begins: STATE_OFF switches Bluetooth back on,
     * and STATE_ON resumes advertising with allowBluetoothRestart false so the cycle does not
     * repeat. Other states, and the ERROR default, are ignored.
     */
    private static final BroadcastReceiver stateReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (action.equals(BluetoothAdapter.ACTION_STATE_CHANGED)) {
                final int state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE,
                        BluetoothAdapter.ERROR);
                switch (state) {
                    case BluetoothAdapter.STATE_ON:
                        startAdvertising(lastSensitivity, lastShakeDetector, lastRestartBluetooth, false, false);
                        break;
                    case BluetoothAdapter.STATE_TURNING_ON:
                        break;
                    case BluetoothAdapter.STATE_OFF:
                        DeviceManager.switchBluetooth(true);
                        break;
                    case BluetoothAdapter.STATE_TURNING_OFF:
                        break;
                }
            }
        }
    };
}
