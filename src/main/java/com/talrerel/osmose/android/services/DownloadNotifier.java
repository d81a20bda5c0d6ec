/*
 * Shows a single ongoing download notification on a low-importance channel and keeps its builder
 * between updates. The constructor registers the channel on Android O and later. showProgress
 * builds the notification on first use, then edits and reposts it. dismiss cancels it and drops
 * the builder, so the next showProgress builds it again. Every post and the cancel use
 * notification id 1, so each update replaces the same entry instead of adding one.
 */
package com.talrerel.osmose.android.services;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.support.v4.app.NotificationCompat;

import com.talrerel.osmose.android.acovapro.R;
import com.talrerel.osmose.android.activities.SplashScreenActivity;

final class DownloadNotifier {
    /**
     * Null until the first showProgress and again after dismiss; showProgress checks it to decide
     * whether to build.
     */
    NotificationCompat.Builder builder;

    DownloadNotifier(final Context context) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Create the NotificationChannel
            final NotificationChannel notificationChannel = new NotificationChannel(
                    "talrerel_download_channel",
                    context.getString(R.string.cache_download_notification_channel_name),
                    NotificationManager.IMPORTANCE_LOW
            );

            // Register the channel with the system.
            getNotificationManager(context).createNotificationChannel(notificationChannel);
        }
    }

    static NotificationManager getNotificationManager(final Context context) {
        return (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
    }

    final void createNotification(final Context context, final String downloadLabel) {
        // Build intent for notification content
        final Intent viewIntent = new Intent(context, SplashScreenActivity.class);
        // A tap opens the splash screen; the entry stays after the tap because auto-cancel is off
        // and it is marked ongoing.
        final PendingIntent viewPendingIntent = PendingIntent.getActivity(context, 0, viewIntent, 0);

        builder = new NotificationCompat.Builder(context, "talrerel_download_channel")
                .setSmallIcon(R.mipmap.ic_stat_launcher)
                .setAutoCancel(false)
                .setOngoing(true)
                .setSmallIcon(SplashScreenActivity.getNotificationIcon(context), 0)
                .setContentTitle(downloadLabel)
                .setContentIntent(viewPendingIntent);

        getNotificationManager(context).notify(1, builder.build());
    }

    public final void showProgress(final Context context, final String downloadLabel, final String downloadType, final int progress) {
        if (builder == null) {
            createNotification(context, downloadLabel);
        }
        // Reposting under id 1 updates the existing entry. The progress becomes the small icon's
        // level, so progress 42 selects level 42 of the icon drawable.
        builder.setContentTitle(downloadLabel)
                .setSmallIcon(SplashScreenActivity.getNotificationIcon(context), progress)
                .setContentText(downloadType)
                .setAutoCancel(false)
                .setOngoing(true);
        getNotificationManager(context).notify(1, builder.build());
    }

    public final void dismiss(final Context context) {
        // Clearing the builder makes the next showProgress create and post a fresh notification.
        getNotificationManager(context).cancel(1);
        builder = null;
    }
}
