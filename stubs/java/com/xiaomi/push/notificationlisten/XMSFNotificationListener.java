// Stand-in for com.xiaomi.push.notificationlisten.XMSFNotificationListener (push service host): the host's
// notification listener, which hands posted and removed notifications to the callbacks added to it.
package com.xiaomi.push.notificationlisten;

import android.content.Context;

import com.xiaomi.push.service.notification.StatusBarNotificationWrapper;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class XMSFNotificationListener {

    public interface Callback {
        void onNotificationPosted(Context context, StatusBarNotificationWrapper sbn, int type);

        void onNotificationRemoved(Context context, StatusBarNotificationWrapper sbn, int reason, int type);
    }

    private static volatile XMSFNotificationListener sInstance;
    private final Context mContext;
    private final List<Callback> mCallbacks = new CopyOnWriteArrayList<>();

    private XMSFNotificationListener(Context context) {
        mContext = context.getApplicationContext();
    }

    public static XMSFNotificationListener getInstance(Context context) {
        if (sInstance == null) {
            synchronized (XMSFNotificationListener.class) {
                if (sInstance == null) {
                    sInstance = new XMSFNotificationListener(context);
                }
            }
        }
        return sInstance;
    }

    public void addCallback(Callback callback) {
        mCallbacks.add(callback);
    }

    /**
     * The system posted a notification; type 0 is a push notification.
     */
    public void onNotificationPosted(StatusBarNotificationWrapper sbn, int type) {
        for (Callback c : mCallbacks) {
            c.onNotificationPosted(mContext, sbn, type);
        }
    }

    public void onNotificationRemoved(StatusBarNotificationWrapper sbn, int reason, int type) {
        for (Callback c : mCallbacks) {
            c.onNotificationRemoved(mContext, sbn, reason, type);
        }
    }
}
