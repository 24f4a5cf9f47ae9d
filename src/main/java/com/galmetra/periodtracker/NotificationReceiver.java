/*
 * Receives the alarms set by BaseActivity.scheduleNotifications and posts one reminder whose text
 * is picked by the type extra. The type also serves as notification id, so a new reminder replaces
 * only the earlier one of the same type.
 */
package com.galmetra.periodtracker;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Zobrazi upozorneni naplanovane v BaseActivity.scheduleNotifications
 */
public class NotificationReceiver extends BroadcastReceiver {
    protected static String extraType = "type";
    protected static String channelId = "reminders";
    // Texty podle typu: menstruace, zpozdeni menstruace, plodne dny, ovulace
    protected static int[] texts = {R.string.notification_menstruation, R.string.notification_delay_menstruation,
            R.string.notification_fertile_days, R.string.notification_ovulation};

    @Override
    public void onReceive(Context context, Intent intent) {
        // A missing extra falls back to type 0, the menstruation text.
        int type = intent.getIntExtra(extraType, 0);
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // Built on each receive; creating a channel that already exists with the same values does
        // nothing.
        manager.createNotificationChannel(new NotificationChannel(channelId, context.getString(R.string.app_name),
                NotificationManager.IMPORTANCE_DEFAULT));

        Notification notification = new Notification.Builder(context, channelId)
                .setSmallIcon(android.R.drawable.ic_popup_reminder)
                .setContentTitle(context.getString(R.string.app_name))
                .setContentText(context.getString(texts[type]))
                .setAutoCancel(true)
                .build();
        manager.notify(type, notification);
    }
}
