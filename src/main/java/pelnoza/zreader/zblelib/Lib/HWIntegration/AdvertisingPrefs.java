package pelnoza.zreader.zblelib.Lib.HWIntegration;

import android.content.Context;
import android.content.SharedPreferences;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import androidx.annotation.Keep;

/**
 * The shake detector and the extra bytes it puts in the advertised data. A shake counts up the
 * shake counter (the first extra byte) and sets the fast-advertising flag for FAST_ADV_MS (bit 0 of
 * the last extra byte; bit 1 is the debug mode), so a reader can tell the phone was just shaken.
 */
@Keep
public class AdvertisingPrefs {

    static final long FAST_ADV_MS = 10000;
    private static final long SHAKE_GAP_MS = 500;
    private static final String PREFS = "PREFS_ADV";
    private static final String SHAKE_COUNTER = "shakeCounter";
    private static final String FAST_ADV = "fastAdv";

    private static Context context;
    private static SensorManager sensorManager;
    private static boolean debugMode;
    private static float threshold;
    private static long lastShake = -SHAKE_GAP_MS;
    private static final Handler handler = new Handler(Looper.getMainLooper());

    private static final Runnable fastAdvEnd = new Runnable() {
        @Override
        public void run() {
            prefs(context).edit().putBoolean(FAST_ADV, false).apply();
            Advertising.updateAdvertisingData();
        }
    };

    private static final SensorEventListener shakeListener = new SensorEventListener() {
        @Override
        public void onSensorChanged(SensorEvent event) {
            float x = event.values[0], y = event.values[1], z = event.values[2];
            double gForce = Math.sqrt(x * x + y * y + z * z) / SensorManager.GRAVITY_EARTH;
            long now = SystemClock.elapsedRealtime();
            if (gForce < threshold || now - lastShake < SHAKE_GAP_MS)
                return;
            lastShake = now;
            SharedPreferences prefs = prefs(context);
            prefs.edit().putInt(SHAKE_COUNTER, prefs.getInt(SHAKE_COUNTER, 0) + 1).putBoolean(FAST_ADV, true).apply();
            Advertising.updateAdvertisingData();
            handler.removeCallbacks(fastAdvEnd);
            handler.postDelayed(fastAdvEnd, FAST_ADV_MS);
        }

        @Override
        public void onAccuracyChanged(Sensor sensor, int accuracy) {
        }
    };

    private static SharedPreferences prefs(Context ctx) {
        context = ctx.getApplicationContext();
        return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    /**
     * Starts the shake detector at the given sensitivity (1 to 10: the higher, the lighter the
     * shake that counts).
     */
    public static void saveModality(Context ctx, int sensitivity, boolean shakeDetector) {
        prefs(ctx);
        threshold = 1.2f + (10 - sensitivity) * 0.2f;
        disableShakeDetector();
        if (shakeDetector) {
            sensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
            Sensor accelerometer = sensorManager == null ? null : sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
            if (accelerometer != null)
                sensorManager.registerListener(shakeListener, accelerometer, SensorManager.SENSOR_DELAY_UI);
        }
    }

    public static void disableShakeDetector() {
        if (sensorManager != null)
            sensorManager.unregisterListener(shakeListener);
        sensorManager = null;
    }

    /**
     * Ends the shake detector and any fast advertising.
     */
    public static void stop() {
        disableShakeDetector();
        handler.removeCallbacks(fastAdvEnd);
        if (context != null)
            prefs(context).edit().putBoolean(FAST_ADV, false).apply();
    }

    /**
     * Stops everything and starts the shake counter again from 0.
     */
    public static void reset() {
        stop();
        if (context != null)
            prefs(context).edit().putInt(SHAKE_COUNTER, 0).apply();
    }

    public static void setDebugMode(boolean debug) {
        debugMode = debug;
    }

    public static int getShakeCounter(Context ctx) {
        return prefs(ctx).getInt(SHAKE_COUNTER, 0);
    }

    public static boolean getFastAdv(Context ctx) {
        return prefs(ctx).getBoolean(FAST_ADV, false);
    }

    public static int getFirstExtraByte(Context ctx) {
        return getShakeCounter(ctx) & 0xff;
    }

    public static int getLastExtraByte(Context ctx) {
        return (getFastAdv(ctx) ? 1 : 0) | (debugMode ? 2 : 0);
    }
}
