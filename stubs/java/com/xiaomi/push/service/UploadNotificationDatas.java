// Stand-in for com.xiaomi.push.service.UploadNotificationDatas (push service host): uploads notification events;
// the stand-in keeps them ("posted:<key>:<type>", "removed:<key>:<reason>").
package com.xiaomi.push.service;

import android.content.Context;

import com.xiaomi.push.service.notification.StatusBarNotificationWrapper;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class UploadNotificationDatas {
    public static final List<String> sEvents = new CopyOnWriteArrayList<>();

    public static void onNotificationPosted(Context context, StatusBarNotificationWrapper sbn, int type) {
        sEvents.add("posted:" + sbn.getKey() + ":" + type);
    }

    public static void onNotificationRemoved(Context context, StatusBarNotificationWrapper sbn, int reason) {
        sEvents.add("removed:" + sbn.getKey() + ":" + reason);
    }
}
