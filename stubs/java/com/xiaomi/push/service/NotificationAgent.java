// Stand-in for com.xiaomi.push.service.NotificationAgent (push service host): the hooks a plug-in installs into
// the host's notification path.
package com.xiaomi.push.service;

import android.app.Notification;
import android.content.Context;

import com.xiaomi.push.service.notification.BuilderCompat;
import com.xiaomi.xmpush.thrift.XmPushActionContainer;

import java.util.Map;

public abstract class NotificationAgent {
    public abstract void clearHeadsUpNotification(String pkgName);

    /**
     * True when the plug-in showed the notification itself, so the host does not post it.
     */
    public abstract boolean handleNotify(Map<String, String> extra, int notifyId, Notification n);

    abstract void onBeforeNotify(XmPushActionContainer container, Map<String, String> extra, int notifyId, Notification n);

    public abstract BuilderCompat onCustomNotificationBuilder(Context context, int notifyId, String pkg, Map<String, String> extra);

    public abstract boolean shouldBlockNotification(Context context, int type, String pkg, Map<String, String> extra);
}
