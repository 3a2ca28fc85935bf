// Stand-in for com.xiaomi.push.service.NotificationManagerHelper (push service host): posts, cancels and lists an
// app's notifications; the stand-in posts them through this process's NotificationManager, tagged with the app's
// package.
package com.xiaomi.push.service;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Notification;
import android.content.Context;
import android.service.notification.StatusBarNotification;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.List;

public class NotificationManagerHelper {
    private final NotificationManager mNm;
    private final String mPkg;

    private NotificationManagerHelper(Context context, String pkg) {
        mNm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        mPkg = pkg;
    }

    public static NotificationManagerHelper from(Context context, String pkg) {
        return new NotificationManagerHelper(context, pkg);
    }

    public void notify(int id, Notification n) {
        mNm.notify(mPkg, id, n);
    }

    public void cancel(int id) {
        mNm.cancel(mPkg, id);
    }

    public NotificationChannel getNotificationChannel(String channelId) {
        return channelId == null ? null : mNm.getNotificationChannel(channelId);
    }

    public List<StatusBarNotification> getActiveNotifications() {
        List<StatusBarNotification> list = new ArrayList<>();
        for (StatusBarNotification sbn : mNm.getActiveNotifications()) {
            if (TextUtils.equals(mPkg, sbn.getTag())) {
                list.add(sbn);
            }
        }
        return list;
    }
}
