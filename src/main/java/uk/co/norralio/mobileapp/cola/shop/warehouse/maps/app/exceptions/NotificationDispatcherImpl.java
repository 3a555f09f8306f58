/*
 * Posts a message to the user as a system notification. The one-argument form fills in the app
 * name as the title and passes to the two-argument form, which builds, wraps and shows the
 * notification.
 */
package uk.co.norralio.mobileapp.cola.shop.warehouse.maps.app.exceptions;

import android.annotation.SuppressLint;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.os.Build;

import javax.inject.Inject;

import uk.co.norralio.mobileapp.cola.R;

/**
 * An impl for the NotificationDispatcher which just posts notifications to the user.
 */
public class NotificationDispatcherImpl implements NotificationDispatcher {

    private final Context mContext;

    /**
     * Constructor.
     * @param pContext The Android context; may not be null
     */
    @Inject
    public NotificationDispatcherImpl(final Context pContext) {
        super();

        this.mContext = pContext;
    }

    /**
     * {@inheritDoc}
     */
    @SuppressLint("NewApi")
    @Override
    public void postNotification(final String pNotification) {
        // The title comes from the app_name string resource, so the default-title form always
        // shows the app's name.
        postNotification(mContext.getString(R.string.app_name), pNotification);
    }

    /**
     * {@inheritDoc}
     */
    @SuppressLint("NewApi")
    @Override
    public void postNotification(final String pTitle, final String pNotification) {
        // The same launcher drawable is used twice: as the small status-bar icon and, decoded into
        // a bitmap, as the large icon. Auto-cancel removes the notification once the user taps it.
        Notification.Builder builder = new Notification.Builder(mContext)
                .setContentTitle(pTitle)
                .setContentText(pNotification)
                .setAutoCancel(true)
                .setSmallIcon(R.drawable.ic_osmapfinder_logo_launcher)
                .setLargeIcon(BitmapFactory.decodeResource(mContext.getResources(),
                        R.drawable.ic_osmapfinder_logo_launcher));

        Intent resultIntent = new Intent();

        // The intent is wrapped as an immutable PendingIntent, so the content intent cannot be
        // altered once it has been handed to the notification.
        PendingIntent resultPendingIntent =
                PendingIntent.getActivity(
                        mContext,
                        0,
                        resultIntent,
                        PendingIntent.FLAG_IMMUTABLE
                );

        builder.setContentIntent(resultPendingIntent);

        NotificationManager manager = (NotificationManager) mContext.
                getSystemService(Context.NOTIFICATION_SERVICE);

        Notification notification;
        // build() exists from Jelly Bean onwards; older platforms only offer the getNotification()
        // call.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            notification = builder.build();
        } else {
            notification = builder.getNotification();
        }

        // Every post uses notification id 0, so each new notification replaces the one before it
        // rather than stacking.
        manager.notify(0, notification);
    }

}
