/*
 * Creates notification builders bound to one fixed channel id. The channel is created, if missing,
 * before each builder is returned, so notifications built here have a channel to post on.
 */
package com.miui.powerkeeper.utils;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;

/**
 * Builds the app's notifications on its one channel, creating the channel on first use.
 */
public class NotificationUtils {
    public static final String CHANNEL_ID = "com.miui.powerkeeper";

    private NotificationUtils() {
    }

    public static Notification.Builder createNotificationBuilder(Context context) {
        NotificationManager nm = context.getSystemService(NotificationManager.class);
        // Created only when absent, so the app label and importance apply on first creation only.
        if (nm != null && nm.getNotificationChannel(CHANNEL_ID) == null) {
            nm.createNotificationChannel(new NotificationChannel(CHANNEL_ID,
                    context.getApplicationInfo().loadLabel(context.getPackageManager()),
                    NotificationManager.IMPORTANCE_HIGH));
        }
        // Returned even without a NotificationManager, and in that case no channel is created.
        return new Notification.Builder(context, CHANNEL_ID);
    }
}
