/*
 * Posts a status-bar notification about a phone number that opens MainActivity when tapped. The
 * isEnabled flag only picks which message string is shown, and the number is passed in as the
 * format argument. The notification id comes from the number's hashCode, so a repeat for the same
 * number replaces the earlier one while different numbers appear separately.
 */
package com.brisavel.callnumberinterceptor;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;

/**
 * Clase para controlar las notificaciones.
 */
public class Notification {
    /**
     * Same as calling the three-argument form with isEnabled true, which shows the block message.
     */
    public static void show(Context context, String number) {
        show(context, number, true);
    }

    public static void show(Context context, String number, boolean isEnabled) {
        Intent notificationIntent = new Intent(context, MainActivity.class);

        // Uses request code 0 and the same MainActivity intent for every number.
        PendingIntent pendingIntent = PendingIntent.getActivity(
                context, 0, notificationIntent,
                Intent.FILL_IN_ACTION);

        NotificationCompat.Builder builder;
        android.app.Notification notification;

        // The two builders differ only in the string resource used for the ticker and the content
        // text.
        if(isEnabled) {
            builder = new NotificationCompat.Builder(context)
                    .setTicker(context.getString(R.string.notification_block_number, number))
                    .setContentTitle(context.getString(R.string.app_name))
                    .setContentText(context.getString(R.string.notification_block_number, number))
                    .setSmallIcon(android.R.drawable.ic_menu_call)
                    .setContentIntent(pendingIntent);

            notification = builder.build();
        } else {
            builder = new NotificationCompat.Builder(context)
                    .setTicker(context.getString(R.string.notification_block_disabled, number))
                    .setContentTitle(context.getString(R.string.app_name))
                    .setContentText(context.getString(R.string.notification_block_disabled, number))
                    .setSmallIcon(android.R.drawable.ic_menu_call)
                    .setContentIntent(pendingIntent);

            notification = builder.build();
        }

        // Dismiss the notification once it is clicked
        notification.flags = android.app.Notification.FLAG_AUTO_CANCEL;

        NotificationManager notificationManager =
                (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

        // Using number.hashCode() as the id means equal number strings always update the same
        // notification.
        notificationManager.notify(number.hashCode(), notification);
    }
}
