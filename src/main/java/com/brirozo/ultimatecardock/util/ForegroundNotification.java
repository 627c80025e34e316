/*
 * Builds the notification for the app's foreground service, with a fixed title and text. On API 26
 * and above it first registers a low-importance channel with id UCD2, then builds with the
 * platform builder and adds the launcher bitmap as the large icon. Below 26 it uses
 * NotificationCompat. Both versions use the n_logo small icon and set auto-cancel, so tapping
 * removes the notification.
 */
package com.brirozo.ultimatecardock.util;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.support.v4.app.NotificationCompat;

import com.brirozo.ultimatecardock.R;

public class ForegroundNotification {

    // Builds the notification shown for the foreground service
    @SuppressWarnings("deprecation")
    public Notification createNotification(Context context) {

        //Notification Text Elements
        final CharSequence contentTitle = "UCD Foreground Service";
        final CharSequence contentText = "UCD Foreground Service";

        Bitmap icon = BitmapFactory.decodeResource(context.getResources(), R.drawable.ic_launcher);

        Notification noti;

        // Channels exist only from API 26, so the platform builder that takes a channel id is used
        // only on that path.
        if(Build.VERSION.SDK_INT >= 26) {
            NotificationManager mNotificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

            //Notification channels are required on API 26+
            String NOTIFICATION_CHANNEL_ID = "UCD2";
            //Notification Channel
            NotificationChannel notificationChannel = new NotificationChannel(NOTIFICATION_CHANNEL_ID, contentTitle, NotificationManager.IMPORTANCE_LOW);
            // Creating a channel with an id that already exists does not add a second one, so this
            // can run each time a notification is built.
            if (mNotificationManager != null) {
                mNotificationManager.createNotificationChannel(notificationChannel);
            }

            Notification.Builder notificationBuilder = new Notification.Builder(context, NOTIFICATION_CHANNEL_ID)
                    .setContentTitle(contentTitle)
                    .setContentText(contentText)
                    .setSmallIcon(R.drawable.n_logo)
                    .setLargeIcon(icon)
                    .setAutoCancel(true);

            noti = notificationBuilder.build();

        } else {

            // On these older releases there are no channels, and NotificationCompat ignores the
            // channel id.
            @SuppressWarnings("deprecation") NotificationCompat.Builder builder = new NotificationCompat.Builder(context, "UCD2")
                    .setContentTitle(contentTitle)
                    .setContentText(contentText)
                    .setSmallIcon(R.drawable.n_logo)
                    .setAutoCancel(true);

            noti = builder.build();
        }

        return noti;
    }

}
