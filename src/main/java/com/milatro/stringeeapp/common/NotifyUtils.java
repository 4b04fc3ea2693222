/*
 * Posts the two call notifications: an alert for a missed call and a persistent notice for the
 * ongoing call. Each method first makes sure its channel exists on Android O and later, then
 * builds the notification with NotificationCompat and posts it under a fixed id. A new missed call
 * therefore replaces the previous alert, and a new ongoing call replaces the current notice. Both
 * channels are silent, with no lights or vibration, and they differ only in id and importance.
 */
package com.milatro.stringeeapp.common;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import com.milatro.stringeeapp.R;
import com.milatro.stringeeapp.activity.MainActivity;

import androidx.core.app.NotificationCompat;

/**
 * Missed calls and the ongoing call have channels of their own: on Android O and later a
 * channel's importance cannot change after it has been created.
 */
public class NotifyUtils {
    /**
     * Both channels share this name and description in system settings, so only the id tells them
     * apart.
     */
    private static final String CHANNEL_NAME = "Milatro App Notification Channel";
    private static final String CHANNEL_DESC = "Channel for Milatro App notification";
    private static final String CHANNEL_ID = "com.stringeeapp.notification";

    public static void notifyMissedCall(Context context, String from) {
        NotificationManager notificationManager;

        // Creating a channel that already exists leaves its importance unchanged, so repeating
        // this on every post is allowed. Without it, the builder's channel id would refer to no
        // channel on O and later, and the notification would not appear.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            int importance = NotificationManager.IMPORTANCE_HIGH;

            NotificationChannel notificationChannel = new NotificationChannel(
                    CHANNEL_ID,
                    CHANNEL_NAME,
                    importance);

            // Configure the notification channel.
            notificationChannel.setDescription(CHANNEL_DESC);
            // With sound off, IMPORTANCE_HIGH still lets the alert pop up as heads-up, but without
            // a tone.
            notificationChannel.setSound(null, null);
            notificationChannel.enableLights(false);
            notificationChannel.enableVibration(false);
            notificationManager = context.getSystemService(NotificationManager.class);
            notificationManager.createNotificationChannel(notificationChannel);
        } else {
            // Before O there are no channels, and the builder ignores the channel id.
            notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        }

        NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(context, CHANNEL_ID);
        notificationBuilder.setSmallIcon(R.mipmap.ic_launcher);
        notificationBuilder.setContentTitle(context.getString(R.string.missed_call));
        // from fills the placeholder in the missed_call_from format string.
        notificationBuilder.setContentText(String.format(context.getString(R.string.missed_call_from), from));
        // auto cancel
        notificationBuilder.setAutoCancel(true);
        // content intent
        notificationBuilder.setContentIntent(PendingIntent.getActivity(context, 0, new Intent(context, MainActivity.class),
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE));

        Notification notification = notificationBuilder.build();
        notification.flags = notification.flags | Notification.FLAG_AUTO_CANCEL;
        // Id 0 is fixed, so only the latest missed caller is shown and older alerts are replaced,
        // not stacked.
        notificationManager.notify(0, notification);
    }

    /**
     * Posts a notice reading "from : to" that opens the caller's intent when tapped.
     */
    public static void showCallNotify(Context context, String from, String to, Intent intent) {
        NotificationManager notificationManager;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {

            // LOW importance shows the notice in the shade without a heads-up pop-up.
            int importance = NotificationManager.IMPORTANCE_LOW;

            NotificationChannel notificationChannel = new NotificationChannel(
                    CHANNEL_ID + ".ongoing",
                    CHANNEL_NAME,
                    importance);

            // Configure the notification channel.
            notificationChannel.setDescription(CHANNEL_DESC);
            notificationChannel.setSound(null, null);
            notificationChannel.enableLights(false);
            notificationChannel.enableVibration(false);
            notificationManager = context.getSystemService(NotificationManager.class);
            notificationManager.createNotificationChannel(notificationChannel);
        } else {
            notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        }

        // The content intent's request code keeps the low 28 bits of the current time, giving 0 to
        // 268435455, so posts made at different moments get separate PendingIntents and
        // FLAG_UPDATE_CURRENT does not overwrite an earlier one's extras; FLAG_IMMUTABLE is
        // required from Android 12.
        NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(context, CHANNEL_ID + ".ongoing");
        notificationBuilder.setSmallIcon(R.mipmap.ic_launcher);
        notificationBuilder.setContentTitle(context.getString(R.string.ongoing_call));
        notificationBuilder.setContentText(from + " : " + to);
        // content intent
        notificationBuilder.setContentIntent(PendingIntent.getActivity(
                context,
                (int) (System.currentTimeMillis() & 0xfffffff),
                intent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE));

        Notification notification = notificationBuilder.build();
        // NO_CLEAR and ONGOING_EVENT stop the user from swiping or clearing the notice, so the
        // code that ends the call must cancel this id itself.
        notification.flags |= Notification.FLAG_NO_CLEAR | Notification.FLAG_ONGOING_EVENT;

        notificationManager.notify(14101997, notification);
    }
}
