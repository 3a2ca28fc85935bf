// Stand-in for com.xiaomi.push.service.MIPushNotificationHelper (push service host): the host's path that turns a
// push message into an app's notification, running the installed NotificationAgent's hooks on the way.
package com.xiaomi.push.service;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.xiaomi.channel.commonutils.android.SystemUtils;
import com.xiaomi.channel.commonutils.android.ToolUtils;
import com.xiaomi.push.service.notification.BuilderCompat;
import com.xiaomi.push.service.notification.StatusBarNotificationWrapper;
import com.xiaomi.xmpush.thrift.PushMetaInfo;
import com.xiaomi.xmpush.thrift.XmPushActionContainer;

import java.util.HashMap;
import java.util.Map;

public class MIPushNotificationHelper {
    /**
     * The channel used when the message names none in extra "channel_id".
     */
    public static final String DEFAULT_CHANNEL_ID = "mipush_default";

    private static volatile NotificationAgent sNotificationAgent;

    public static void setNotificationAgent(NotificationAgent agent) {
        sNotificationAgent = agent;
    }

    /**
     * The activity a click on the app's notification starts: its launcher activity.
     */
    public static ComponentName getClickedActivity(String pkg) {
        Context context = SystemUtils.getContext();
        Intent intent = context == null ? null : context.getPackageManager().getLaunchIntentForPackage(pkg);
        return intent == null ? null : intent.getComponent();
    }

    public static String getTargetPackage(XmPushActionContainer container) {
        return container == null ? null : container.getPackageName();
    }

    public static void onNotificationRemoved(Context context, StatusBarNotificationWrapper sbn) {
        // the host's own bookkeeping of shown messages is not part of the stand-in
    }

    /**
     * Builds and posts the notification of one message. The id is extra "notify_id", else the message id's hash.
     */
    public static void notifyPushMessage(Context context, XmPushActionContainer container, byte[] payload) {
        PushMetaInfo meta = container.getMetaInfo();
        if (meta == null) {
            return;
        }
        Map<String, String> extra = meta.getExtra() == null ? new HashMap<String, String>() : new HashMap<>(meta.getExtra());
        String pkg = container.getPackageName();
        int notifyId = ToolUtils.parseInt(extra.get("notify_id"), String.valueOf(meta.getId()).hashCode());
        NotificationAgent agent = sNotificationAgent;
        if (agent != null && agent.shouldBlockNotification(context, 0, pkg, extra)) {
            return;
        }

        String channelId = extra.containsKey("channel_id") ? extra.get("channel_id") : DEFAULT_CHANNEL_ID;
        NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (nm.getNotificationChannel(channelId) == null) {
            nm.createNotificationChannel(new NotificationChannel(channelId, channelId, NotificationManager.IMPORTANCE_DEFAULT));
        }

        Notification.Builder builder = agent == null ? null : agent.onCustomNotificationBuilder(context, notifyId, pkg, extra);
        if (builder == null) {
            builder = new Notification.Builder(context, channelId);
        }
        if (builder instanceof BuilderCompat) {
            ((BuilderCompat) builder).setPushExtra(extra);
        }
        Bundle extras = new Bundle();
        extras.putString(NotificationUtils.EXTRA_TARGET_PACKAGE, pkg);
        extras.putString(NotificationUtils.EXTRA_TARGET_APP_ID, container.getAppid());
        extras.putString(NotificationUtils.EXTRA_MESSAGE_ID, meta.getId());
        NotificationUtils.cpMapToBundle(extra, extras, NotificationUtils.EXTRA_BUSINESS_TYPE);
        builder.setChannelId(channelId)
                .setSmallIcon(android.R.drawable.stat_notify_chat)
                .setContentTitle(meta.title)
                .setContentText(meta.description)
                .addExtras(extras);
        Notification n = builder.build();

        if (agent != null) {
            agent.onBeforeNotify(container, extra, notifyId, n);
            if (agent.handleNotify(extra, notifyId, n)) {
                return;
            }
        }
        NotificationManagerHelper.from(context, pkg).notify(notifyId, n);
    }
}
