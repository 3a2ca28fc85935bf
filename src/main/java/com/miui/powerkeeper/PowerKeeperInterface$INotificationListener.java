package com.miui.powerkeeper;

import android.service.notification.StatusBarNotification;

/**
 * Both methods receive the full StatusBarNotification that was posted or removed.
 */
public interface PowerKeeperInterface$INotificationListener {
        public void onNotificationPosted(StatusBarNotification sbn);

        public void onNotificationRemoved(StatusBarNotification sbn);
    }
