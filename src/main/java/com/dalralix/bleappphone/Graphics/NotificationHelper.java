package com.dalralix.bleappphone.Graphics;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.media.AudioAttributes;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.Vibrator;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;
import androidx.core.app.TaskStackBuilder;

import com.dalralix.bleappphone.AppsUtility.PreferencesUtilities;
import com.dalralix.bleappphone.MainActivity;
import com.dalralix.bleappphone.R;

import pelnoza.zreader.zblelib.Lib.HWIntegration.Dir_Type;
import pelnoza.zreader.zblelib.Lib.HWIntegration.StateOfVerify;

/**
 * Heleper for notification and for channels creation (alert and background)
 */
public class NotificationHelper {

    /**
     * Values in milliseconds, alternating delay and vibration: wait 1000, vibrate 500, wait 1000,
     * vibrate 500. The channel, the registration notification and the direct vibration all share
     * this pattern.
     */
    static long[] vibrationPattern = {1000, 500, 1000, 500};
    /**
     * Every notification here uses this one channel id, except the muted background one. Android
     * keeps the sound and vibration of a channel that already exists, but creating it again with
     * a lower importance lowers it.
     */
    static String channelId = "axs_ble_channel_2";
    /**
     * The muted channel of the background notification, kept apart so its IMPORTANCE_NONE does
     * not lower the badge channel.
     */
    static String bckgChannelId = "axs_ble_channel_bckg";

    /**
     * Shared by all static methods and set only by the constructor. Every method except
     * cancelNotification dereferences it, so an instance must be built first.
     */
    private static Context context = null;
    private static Handler handler;

    /**
     * A later instance replaces the context for every caller.
     */
    public NotificationHelper(Context aContext)
    {
        context = aContext;
    }

    /*
    Is background channel if mute is enabled
     */
    private static void createChannel(boolean bckgChannel) {
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
            AudioAttributes audioAttributes = new AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_NOTIFICATION)
                    .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                    .build();

            Uri defaultNotificationUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);

            CharSequence name = context.getString(R.string.ENTRO_channel_name);
            String description = context.getString(R.string.ENTRO_channel_description);
            int importance = bckgChannel? NotificationManager.IMPORTANCE_NONE:NotificationManager.IMPORTANCE_HIGH;
            NotificationChannel channel = new NotificationChannel(bckgChannel ? bckgChannelId : channelId, name, importance);
            channel.setDescription(description);


            channel.setVibrationPattern(vibrationPattern);
            channel.enableVibration(true);
            if(!bckgChannel)
                channel.setSound(defaultNotificationUri, audioAttributes);
            NotificationManager notificationManager = context.getSystemService(NotificationManager.class);
            notificationManager.createNotificationChannel(channel);
        }
    }

    /**
     * Cancels the badge notification
     */
    public static void cancelNotification() {

        if (context != null){
            NotificationManager nMgr = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            nMgr.cancel(6);
        }
    }


    /**
     * Return a String status/posture of verify for notification
     * @param state the verify state
     * @return the "named state" for notification
     */
    private static String verifyStateMessage(StateOfVerify state){
        if(state == StateOfVerify.VERIFY_ERROR_MAC)
            return "Random OK Hash OK MAC Error";
        if(state == StateOfVerify.VERIFY_ERROR_RANDOM)
            return "Random Error Hash OK MAC OK";
        if(state == StateOfVerify.VERIFY_ERROR_HASH)
            return "Random OK Hash Error MAC OK";
        if(state == StateOfVerify.VERIFY_ERROR_RANDOM_AND_HASH)
            return "Random Error Hash Error MAC OK";
        if(state == StateOfVerify.VERIFY_ERROR_HASH_AND_MAC)
            return "Random OK Hash Error MAC Error";
        if(state == StateOfVerify.VERIFY_ERROR_RANDOM_AND_HASH_AND_MAC)
            return "Random Error Hash Error MAC Error";
        if(state == StateOfVerify.VERIFY_INTERRUPTED)
            return "Verify interrupted";
        return "Verify OK";
    }

    /**
     * Show Android notification
     * @param badgeData the badge data contained in a badge or pin
     * @param direction
     */
    public static void showNotification(String badgeData, Dir_Type direction) {
        showNotificationWithState(badgeData,direction, StateOfVerify.NO_VERIFY_IN_PROGRESS);
    }

    /**
     * Show Android notification
     * @param badgeData the badge data contained in a badge or pin
     * @param direction
     */
    public static void showNotificationWithState(String badgeData, Dir_Type direction, StateOfVerify state) {
        // Removes the previous id 6 notification before a new one is posted under the same id.
        cancelNotification();
        String msgTitle = null;
        String msgText = "";
        String msgChannel = channelId;
        if (state != StateOfVerify.NO_VERIFY_IN_PROGRESS) {
            // "\r\n" puts the verify result and the badge data on separate lines.
            msgText = verifyStateMessage(state) + "\r\n" + badgeData;
            createChannel(false);
            msgTitle = "Check reader identity";
        }else {
            if (badgeData.length() != 0)
            {
                msgTitle = context.getResources().getString(R.string.notification_title) + " "
                        + badgeData;
                msgText = context.getResources().getString(R.string.notification_alert);
                createChannel(false);
            }
            else
            {
                msgTitle = context.getResources().getString(R.string.notification_adv_bckg_text);
                msgText = "";
                msgChannel = bckgChannelId;
                createChannel(true);
            }
        }

        Intent intent = new Intent(context, MainActivity.class);
        PendingIntent contentIntent = null;

        TaskStackBuilder stackBuilder = TaskStackBuilder.create(
                context);
        // Adds the back stack
        stackBuilder.addParentStack(MainActivity.class);
        // Adds the Intent to the top of the stack
        stackBuilder.addNextIntent(intent);

        // Gets a PendingIntent containing the entire back stack
        contentIntent = stackBuilder.getPendingIntent(0,PendingIntent.FLAG_UPDATE_CURRENT);

        Uri alarmSound = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);

        NotificationCompat.Builder mNotifyBuilder = new NotificationCompat.Builder(
                context, msgChannel);
        // Set the Notification UI parameters

        mNotifyBuilder.setSmallIcon(R.drawable.ic_white_badge_notification);
        mNotifyBuilder.setContentTitle(msgTitle);
        mNotifyBuilder.setContentText(msgText);
        mNotifyBuilder.setOnlyAlertOnce(false);

        // A pattern of a single 0 ms delay has no vibration segment.
        mNotifyBuilder.setVibrate(new long[]{0});

        mNotifyBuilder.setContentIntent(contentIntent);
        mNotifyBuilder.setPriority(NotificationCompat.PRIORITY_MIN);

        // This test looks only at badgeData, so a verify notification with empty badge data also
        // takes the else branch.
        if (badgeData.length() != 0) {
            // Set the sound
            mNotifyBuilder.setSound(alarmSound);

            mNotifyBuilder.setPriority(NotificationCompat.PRIORITY_HIGH);

            try {
                // Issue the notification
                NotificationManagerCompat mNotificationManager =
                        NotificationManagerCompat.from(context);
                mNotificationManager.notify(6, mNotifyBuilder.build());
            } catch (Exception e) {
            }
        } else {
            // With empty badge data, tapping opens MainActivity directly instead of through the
            // back stack built above.
            PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, new Intent(context, MainActivity.class), 0);

            mNotifyBuilder.setContentIntent(pendingIntent);
            mNotifyBuilder.setSmallIcon(R.drawable.ic_white_badge_notification);
            mNotifyBuilder.setContentTitle(msgTitle);
            mNotifyBuilder.setContentText(msgText);
            mNotifyBuilder.setOnlyAlertOnce(false);
            Notification notification = mNotifyBuilder.build();

            NotificationManager notificationManager = (NotificationManager) context . getSystemService (Context.NOTIFICATION_SERVICE);

            // Also posted under id 6, so cancelRunnable removes it as well.
            notificationManager.notify(6, notification);
        }

        // Only one cancel stays pending, so each new notification gets the full delay.
        if (handler != null) //remove previous callback to have the right timeout
            handler.removeCallbacks(cancelRunnable);

        handler = new Handler(Looper.getMainLooper()); //ui Loop
        // 10 * 1000 = 10000 ms, after which id 6 is cancelled.
        handler.postDelayed(cancelRunnable, 10 * 1000); //wait...
    }

    /**
     * A single static instance, so removeCallbacks can find the one posted by an earlier call.
     */
    private static final Runnable cancelRunnable = new Runnable() {
        @Override
        public void run() {
            cancelNotification(); //cancel notification 10 seconds after it was shown
        }
    };


    /**
     * Make a notification with a custom sound and vibration if changed is changing
     * @param changed the new notification status
     */
    public static void notifyRegistrationChange(Boolean changed){

        if (PreferencesUtilities.getLastNotificationSendForEntro12() == changed){ //nothing to do
            return;
        }
        PreferencesUtilities.setLastNotificationSendForEntro12(changed);
        String message;

        if (changed) {
            message = context.getResources().getString(R.string.content_notification_registration_entro12);
        }else{
            message = context.getResources().getString(R.string.content_notification_de_registration_entro12);
        }
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context);
        builder.setContentTitle(context.getResources().getString(R.string.title_confirm_entro12));
        builder.setContentText(message);
        builder.setSmallIcon(R.drawable.ic_white_badge_notification);
        builder.setChannelId(channelId);
        builder.setAutoCancel(true);
        builder.setColor(Color.rgb(237,113,45));
        if (PreferencesUtilities.getVibrationEnabled()) {
            builder.setVibrate(vibrationPattern);
        }
        // The ringtone preference is parsed as a URI string.
        builder.setSound(Uri.parse(PreferencesUtilities.getRingtone()));

        Intent intent = new Intent(context, MainActivity.class);
        PendingIntent contentIntent = null;

        TaskStackBuilder stackBuilder = TaskStackBuilder.create(
                context);
        // Adds the back stack
        stackBuilder.addParentStack(MainActivity.class);
        // Adds the Intent to the top of the stack
        stackBuilder.addNextIntent(intent);

        // Gets a PendingIntent containing the entire back stack
        contentIntent = stackBuilder.getPendingIntent(0,PendingIntent.FLAG_UPDATE_CURRENT);
        builder.setContentIntent(contentIntent);

        NotificationManager mNotificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
            int importance = NotificationManager.IMPORTANCE_DEFAULT;
            NotificationChannel mChannel = new NotificationChannel(channelId,"Example Vendor notification channel", importance);
            mChannel.enableLights(true);
            mChannel.enableVibration(true);
            mChannel.setShowBadge(true);
            mChannel.enableLights(true);
            mNotificationManager.createNotificationChannel(mChannel);
            Vibrator vibrator = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
            // -1 plays the pattern once without repeating.
            if (PreferencesUtilities.getVibrationEnabled())
                vibrator.vibrate(vibrationPattern,-1);
        }

        // The channel exists by now. Clears every notification of the app, including the badge
        // one under id 6, before id 1 is posted.
        mNotificationManager.cancelAll();
        mNotificationManager.notify(1, builder.build());
    }

}
