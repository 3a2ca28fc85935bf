// Stand-in for com.xiaomi.push.service.MIPushEventProcessor (push service host): posts a message's notification.
package com.xiaomi.push.service;

import android.content.Context;

import com.xiaomi.xmpush.thrift.XmPushActionContainer;

public class MIPushEventProcessor {
    public static void postNotifyPushMessage(Context context, XmPushActionContainer container, byte[] payload) {
        MIPushNotificationHelper.notifyPushMessage(context, container, payload);
    }
}
