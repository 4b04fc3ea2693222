/*
 * Stand-in for androidx.core's NotificationManagerCompat, written for this project; the
 * framework NotificationManager does the work.
 */
package androidx.core.app;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;

public class NotificationManagerCompat {
    private final NotificationManager notificationManager;

    private NotificationManagerCompat(Context context) {
        notificationManager = context.getSystemService(NotificationManager.class);
    }

    public static NotificationManagerCompat from(Context context) {
        return new NotificationManagerCompat(context);
    }

    /**
     * Channel methods call NotificationManager directly, needing API 26; the library returns null
     * or does nothing below that.
     */
    public NotificationChannel getNotificationChannel(String channelId) {
        return notificationManager.getNotificationChannel(channelId);
    }

    public void deleteNotificationChannel(String channelId) {
        notificationManager.deleteNotificationChannel(channelId);
    }

    public void createNotificationChannel(NotificationChannel channel) {
        notificationManager.createNotificationChannel(channel);
    }

    public void notify(int id, Notification notification) {
        notificationManager.notify(id, notification);
    }
}
