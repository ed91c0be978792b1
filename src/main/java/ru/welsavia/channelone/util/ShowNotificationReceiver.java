/*
 * Handles two broadcasts. After a boot it has ShowNotificationHelper set the stored reminders
 * again. On a reminder's own action it posts a notification that opens MainActivity, then removes
 * that reminder from the helper. The show's begin time is the reminder's key, the notification id
 * and the PendingIntent request code.
 */
package ru.welsavia.channelone.util;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;

import ru.welsavia.channelone.BuildConfig;
import ru.welsavia.channelone.R;
import ru.welsavia.channelone.ui.MainActivity;

/**
 * A reminder's alarm posts a notification with the show's name and the minutes left, which opens
 * the app; after a reboot the stored reminders are set again.
 */
public class ShowNotificationReceiver extends BroadcastReceiver {

    public static final String ACTION_NOTIFY_ABOUT_SHOW = BuildConfig.APPLICATION_ID + ".broadcast.NOTIFY_ABOUT_SHOW";

    @Override
    public void onReceive(Context context, Intent intent) {
        // Android clears set alarms on reboot, so the helper sets the stored reminders again.
        if (Intent.ACTION_BOOT_COMPLETED.equals(intent.getAction())) {
            new ShowNotificationHelper(context).resetAllShowNotifications();
        } else if (ACTION_NOTIFY_ABOUT_SHOW.equals(intent.getAction())) {
            long showBeginTime = intent.getLongExtra("show_begin_time", 0);
            // notify_before is in milliseconds: 900000 gives 15 minutes.
            int minutesLeft = intent.getIntExtra("notify_before", 0) / 60000;

            // The begin time cut to an int is both request code and notification id, so reminders
            // with different times get their own notification, and one with the same time replaces
            // it.
            PendingIntent contentIntent = PendingIntent.getActivity(context, (int) showBeginTime,
                    new Intent(context, MainActivity.class), PendingIntent.FLAG_UPDATE_CURRENT);
            NotificationCompat.Builder builder = new NotificationCompat.Builder(context)
                    .setSmallIcon(R.drawable.ic_reminder)
                    .setContentTitle(intent.getStringExtra("show_name"))
                    .setContentText(context.getString(R.string.show_notification_text, minutesLeft))
                    .setAutoCancel(true)
                    .setContentIntent(contentIntent);
            ((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE))
                    .notify((int) showBeginTime, builder.build());

            // The reminder is spent.
            new ShowNotificationHelper(context).removeShowNotification(showBeginTime);
        }
    }
}
