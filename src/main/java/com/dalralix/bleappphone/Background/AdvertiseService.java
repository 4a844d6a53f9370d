/*
 * Runs BLE advertising as a service. onCreate puts it in the foreground under notification id 5,
 * and the first start command starts advertising through the Advertising class. A listener on
 * Advertising refreshes that notification when advertising starts, fails, or asks for a refresh.
 * Static fields share state with other classes: instance and appContext point at the service,
 * running stops advertising from starting twice, and stoppedByNotification marks a stop made
 * through stopByNotification. showNotification waits 15 seconds and restarts the wait on each
 * call, so a burst of status changes posts one notification; task removal schedules a restart 5
 * seconds later.
 */
package com.dalralix.bleappphone.Background;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.bluetooth.le.AdvertisingSetCallback;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.CountDownTimer;
import android.os.IBinder;
import android.os.SystemClock;
import android.widget.Toast;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;
import androidx.core.app.TaskStackBuilder;

import com.dalralix.bleappphone.AppsUtility.PreferencesUtilities;
import com.dalralix.bleappphone.Graphics.WelcomeActivity;
import com.dalralix.bleappphone.MainActivity;
import com.dalralix.bleappphone.R;

import pelnoza.zreader.zblelib.Lib.HWIntegration.Advertising;
import pelnoza.zreader.zblelib.Lib.HWIntegration.AdvertisingPrefs;
import pelnoza.zreader.zblelib.Lib.HWIntegration.AdvertisingStatusListener;
import pelnoza.zreader.zblelib.Lib.HWIntegration.BluetoothStateInfo;

public class AdvertiseService extends Service {

    /**
     * Set in onCreate. showNotification and cancelNotification use it as their Context and check
     * only whether it is null.
     */
    private static AdvertiseService instance = null;
    private static Context appContext;
    public static boolean stoppedByNotification = false;
    /**
     * Lets only the first of repeated start commands begin advertising; AEScreenOnOffService sends
     * one on every screen event. onCreate, onTaskRemoved and onDestroy reset it so that the next
     * start advertises again.
     */
    public static boolean running = false;

    /**
     * The pending delayed post. Each showNotification call cancels the previous one, so at most
     * one timer is live.
     */
    private static CountDownTimer advTimer;

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        appContext = this;
        instance = this;
        running = false;
        new PreferencesUtilities(this);

        // Below API 26 the service is never moved to the foreground.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            Intent notificationIntent = new Intent(instance, MainActivity.class);
            TaskStackBuilder stackBuilder = TaskStackBuilder.create(instance);
            stackBuilder.addParentStack(MainActivity.class);
            stackBuilder.addNextIntent(notificationIntent);
            PendingIntent pendingIntent = stackBuilder.getPendingIntent(0, PendingIntent.FLAG_UPDATE_CURRENT);

            String channelName = getString(R.string.channel_name);
            // The channel id must match the builders below and createChannel. Recreating an
            // existing channel can lower its importance, so the IMPORTANCE_LOW in createChannel
            // lowers this one unless the user has changed the channel.
            NotificationChannel channel = new NotificationChannel("channelIDADV",
                    channelName,
                    NotificationManager.IMPORTANCE_DEFAULT);
            NotificationManager manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            manager.createNotificationChannel(channel);

            NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(this, "channelIDADV")
                    .setContentTitle(instance.getResources().getString(R.string.notification_adv_bckg_title))
                    .setContentText(instance.getResources().getString(R.string.notification_adv_bckg_text))
                    .setSmallIcon(R.drawable.ic_white_badge_notification)
                    .setContentIntent(pendingIntent);
            Notification notification = notificationBuilder.build();

            // Id 5 is shared with showNotification and cancelNotification, so later posts replace
            // this notification and cancel removes it.
            startForeground(5, notification);
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if(!running) {
            running = true;
            if (PreferencesUtilities.getDebugMode()) {
                Toast.makeText(this, "onStartCommand advService", Toast.LENGTH_SHORT).show();
            }

            startAdvertising(this);
            // Cleared after each real start, so a stop request made before this start does not
            // linger.
            stoppedByNotification = false;
        }
        return START_STICKY;
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        if (PreferencesUtilities.getDebugMode())Toast.makeText(appContext, "onTaskRemoved advService", Toast.LENGTH_SHORT).show();
        running = false;
        Intent restartServiceIntent = new Intent(getApplicationContext(), this.getClass());
        restartServiceIntent.setPackage(getPackageName());

        WelcomeActivity.logEventInContext("Entro_And_Bckg_Error", "Bckg ble adv removed", this);

        // Same restart pattern as AEScreenOnOffService but with a 5000 ms delay. Both use request
        // code 1, but the intents name different services, so the two PendingIntents do not
        // replace each other.
        PendingIntent restartServicePendingIntent = PendingIntent.getService(
                getApplicationContext(),
                1,
                restartServiceIntent,
                PendingIntent.FLAG_ONE_SHOT);
        AlarmManager alarmService = (AlarmManager) getApplicationContext().getSystemService(Context.ALARM_SERVICE);
        alarmService.set(
                AlarmManager.ELAPSED_REALTIME,
                SystemClock.elapsedRealtime() + 5000,
                restartServicePendingIntent);
        if (PreferencesUtilities.getDebugMode()) Toast.makeText(getBaseContext(), "Bckg ble adv Task restart", Toast.LENGTH_SHORT).show();
    }

    @Override
    public void onDestroy() {
        if (PreferencesUtilities.getDebugMode()) Toast.makeText(appContext, "onDestroy advService", Toast.LENGTH_SHORT).show();

        running = false;
        WelcomeActivity.logEventInContext("Entro_And_Adv_Error", "Bckg ble adv destroyed", this);

        // Both branches only report through debug toasts; the flag is cleared so that the next
        // destroy is not counted as a notification stop.
        if (!stoppedByNotification) {
            if (PreferencesUtilities.getDebugMode())
                Toast.makeText(appContext, "restart advService destroyed", Toast.LENGTH_SHORT).show();
        } else {
            if (PreferencesUtilities.getDebugMode())
                Toast.makeText(appContext, "onDestroy advService by notification", Toast.LENGTH_SHORT).show();
            stoppedByNotification = false;
        }
    }

    public static void startAdvertising(Context context) {
        // The listener is set before advertising starts, so it receives the first status change.
        setupAdvCallback(new Advertising(context));

        AdvertisingPrefs.setDebugMode(PreferencesUtilities.getDebugMode());

        // A false return is only logged. running stays true, so later start commands do not retry
        // until the service is recreated or running is reset.
        if (!Advertising.startAdvertising(PreferencesUtilities.getSensibilityValue(), PreferencesUtilities.getShakeDetector(), PreferencesUtilities.getRestartBTAdv(), true, true)) {
            WelcomeActivity.logEvent("Entro_And_Adv_Error", "Start adv failed");
        }
    }

    public static void stopAdvertising(Context context) {
        Advertising.stopAdvertising();
        AdvertisingPrefs.stop();

        // The delayed-post timer is cancelled too, so a pending post cannot bring the notification
        // back.
        cancelNotification();
    }

    public static void stopByNotification() {
        // Does nothing until the service has been created once; the flag lets onDestroy report
        // this kind of stop.
        if (appContext != null) {
            Intent serviceIntent = new Intent(appContext, AdvertiseService.class);
            appContext.stopService(serviceIntent);
            stoppedByNotification = true;
        }
    }

    public static void cancelNotification() {
        // Skipped while no service exists, and in that case the timer is left running as well.
        if (instance != null) {
            NotificationManager manager = (NotificationManager) instance.getSystemService(Context.NOTIFICATION_SERVICE);
            manager.cancel(5);

            if(advTimer != null)
                advTimer.cancel();
        }
    }

    public static void restartAdv() {
        showNotification(null, false);
    }

    private static void setupAdvCallback(Advertising advertising) {
        Advertising.setStatusListener(new AdvertisingStatusListener() {
            @Override
            public void onNotify() {
                restartAdv();
            }

            @Override
            public void onStatusChanged(int errorCode) {
                // Success, and every error code other than 4, both go through the 15-second delay;
                // only errors pass error=true.
                if (errorCode == AdvertisingSetCallback.ADVERTISE_SUCCESS) {
                    showNotification(null, false);
                    WelcomeActivity.logEvent("Entro_And_Adv_Behavior", "Start adv ok");
                } else {
                    // 4 is what Advertising reports when the set stops; it restarts the set itself
                    if (errorCode != 4) {
                        showNotification("BLE adv error:" + errorCode, true);
                    }
                    WelcomeActivity.logEvent("Entro_And_Adv_Error", Integer.toString(errorCode));
                }

            }
        });
    }

    public static void showNotification(String text, boolean error) {
        // With no service there is no Context to post with, so only the cleanup runs.
        if (instance == null) {
            cancelNotification();
            return;
        }

        if(advTimer != null)
            advTimer.cancel();

        // Example: status calls at 0 s and 10 s cancel and restart the timer, so one notification
        // is posted at 25 s. onTick does nothing.
        advTimer = new CountDownTimer(15 * 1000, 1000) {
            public void onTick(long millisUntilFinished) {
            }
            public void onFinish() {
                Intent notificationIntent = new Intent(instance, MainActivity.class);
                TaskStackBuilder stackBuilder = TaskStackBuilder.create(instance);
                stackBuilder.addParentStack(MainActivity.class);
                stackBuilder.addNextIntent(notificationIntent);
                PendingIntent pendingIntent = stackBuilder.getPendingIntent(0, PendingIntent.FLAG_UPDATE_CURRENT);

                Intent stopAdvIntent = new Intent(instance, StopAdvReceiver.class);

                PendingIntent piStopAdvIntent = PendingIntent.getBroadcast(instance, 0, stopAdvIntent, 0);

                // To prevent Notification to make vibration/sound/popup
                instance.createChannel();
                NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(instance, "channelIDADV")
                        .setSmallIcon(R.drawable.ic_white_badge_notification)
                        .setContentTitle(instance.getResources().getString(R.string.notification_adv_bckg_title))
                        .setContentText(instance.getResources().getString(R.string.notification_adv_bckg_text))
                        .setOnlyAlertOnce(true)
                        .setVibrate(new long[]{0L})
                        .setContentIntent(pendingIntent)
                        .addAction(R.drawable.icon_shield_checked, instance.getResources().getString(R.string.notification_adv_bckg_stop_btn), piStopAdvIntent)
                        .setPriority(NotificationCompat.PRIORITY_LOW);

                if (error) {
                    // Error notification type
                    notificationBuilder.setTimeoutAfter(15 * 1000);
                    notificationBuilder.setOnlyAlertOnce(false);
                }

                if(PreferencesUtilities.getDebugMode()) {
                    // In debug mode the body becomes the given text or, when text is null, the
                    // shake counter, fast-adv value and battery level.
                    notificationBuilder.setContentText(text != null ? text : "Shake counter: " + AdvertisingPrefs.getShakeCounter(instance) + ", fastAdv: " + AdvertisingPrefs.getFastAdv(instance) + ", battery: " + BluetoothStateInfo.getBattery(instance));
                }

                Notification notification = notificationBuilder.build();

                NotificationManagerCompat notificationManager = NotificationManagerCompat.from(instance);
                // Posting under id 5 replaces the foreground notification built in onCreate.
                notificationManager.notify(5, notification);

            }
        }.start();
    }

    private void createChannel() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            CharSequence name = getString(R.string.channel_name);
            String description = getString(R.string.channel_description);

            String CHANNEL_ID = "channelIDADV";
            NotificationChannel channel = new NotificationChannel(CHANNEL_ID, name, NotificationManager.IMPORTANCE_LOW);
            channel.setDescription(description);
            channel.setVibrationPattern(new long[]{0});
            // Vibration is enabled with the pattern {0}, a zero-length vibration, matching
            // setVibrate on the builder.
            channel.enableVibration(true);

            NotificationManager notificationManager = getSystemService(NotificationManager.class);
            notificationManager.createNotificationChannel(channel);

        }
    }
}
