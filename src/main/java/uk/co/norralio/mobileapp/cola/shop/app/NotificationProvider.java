/*
 * Returns a notification builder suited to the running Android version, first registering a
 * channel with default importance on Android O and later, where notifications need a channel.
 */
package uk.co.norralio.mobileapp.cola.shop.app;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Build;

public final class NotificationProvider {

    public static final Notification.Builder createNotification(Context context, String channelId, String channelName) {
        // Below Android O there are no channels, so the id and name are unused and a builder
        // without a channel is returned.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            return new Notification.Builder(context);
        } else {
            NotificationChannel channel = new NotificationChannel(channelId, channelName, NotificationManager.IMPORTANCE_DEFAULT);
            NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            manager.createNotificationChannel(channel);
            return new Notification.Builder(context, channelId);
        }
    }
}
