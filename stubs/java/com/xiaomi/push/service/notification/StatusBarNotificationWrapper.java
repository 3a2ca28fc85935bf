// Stand-in for com.xiaomi.push.service.notification.StatusBarNotificationWrapper (push service host).
package com.xiaomi.push.service.notification;

import android.app.Notification;
import android.service.notification.StatusBarNotification;

public class StatusBarNotificationWrapper {
    private final StatusBarNotification mSbn;

    public StatusBarNotificationWrapper(StatusBarNotification sbn) {
        mSbn = sbn;
    }

    public Notification getNotification() {
        return mSbn.getNotification();
    }

    /**
     * The package that posted it; a notification an app posts for itself has its own package here.
     */
    public String getOpPkg() {
        return mSbn.getOpPkg() != null ? mSbn.getOpPkg() : mSbn.getPackageName();
    }

    public String getKey() {
        return mSbn.getKey();
    }

    public int getId() {
        return mSbn.getId();
    }

    @Override
    public String toString() {
        return String.valueOf(mSbn);
    }
}
