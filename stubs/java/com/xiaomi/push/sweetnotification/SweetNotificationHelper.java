// Stand-in for com.xiaomi.push.sweetnotification.SweetNotificationHelper (push service host): the sweet-card
// feature; the stand-in keeps the events it is handed ("screen:<action>", "before:<id>", "posted:<key>",
// "removed:<key>:<reason>") and blocks nothing.
package com.xiaomi.push.sweetnotification;

import android.app.Notification;
import android.content.Context;
import android.content.Intent;

import com.xiaomi.push.service.notification.StatusBarNotificationWrapper;

import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

public class SweetNotificationHelper {
    public static final List<String> sEvents = new CopyOnWriteArrayList<>();

    public static void onBeforeNotify(Context context, Map<String, String> extra, int notifyId, Notification n) {
        sEvents.add("before:" + notifyId);
    }

    public static void onNotificationPosted(Context context, StatusBarNotificationWrapper sbn) {
        sEvents.add("posted:" + sbn.getKey());
    }

    public static void onNotificationRemoved(Context context, StatusBarNotificationWrapper sbn, int reason) {
        sEvents.add("removed:" + sbn.getKey() + ":" + reason);
    }

    public static void onScreeanOn(Context context, Intent intent) {
        sEvents.add("screen:" + intent.getAction());
    }

    public static boolean shouldDropSweetNotification(Context context, int type, String pkg, Map<String, String> extra) {
        return false;
    }
}
