/*
 * Relays notification-posted and notification-removed events from the system's notification
 * listener framework to PowerKeeperBackgroundService, by starting that service with an intent
 * whose extra key names the event. The running instance is published in a static field in onCreate
 * and cleared in onDestroy, so getInstance returns null before creation and after destruction.
 * getActiveNotifications is overridden so that a SecurityException from the framework yields an
 * empty array instead of propagating.
 */
package com.miui.powerkeeper;

import android.content.Intent;
import android.os.Build;
import android.service.notification.NotificationListenerService;
import android.service.notification.StatusBarNotification;
import android.util.Log;

public class NotificationListener extends NotificationListenerService {
    private static final boolean DEBUG = Build.IS_DEBUGGABLE;
    private static final String TAG = "NotificationListener";

    private static final String ACTION_NTF = "powerkeeper.action.NTF";
    private static final String ON_NTF_POSTED = "onNotificationPosted";
    private static final String ON_NTF_REMOVED = "onNotificationRemoved";

    /**
     * Holds the single live listener; it is written only by the lifecycle callbacks below.
     */
    private static NotificationListener mNotificationListener;

    public static NotificationListener getInstance() {
        return mNotificationListener;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        mNotificationListener = this;
        if (DEBUG)
            Log.d(TAG, "onCreate");
    }

    @Override
    public void onDestroy() {
        mNotificationListener = null;
        super.onDestroy();
        if(DEBUG)
            Log.d(TAG, "onDestroy");
    }

    @Override
    public void onNotificationPosted(StatusBarNotification sbn) {
        sendNotification(ON_NTF_POSTED, sbn);
    }

    @Override
    public void onNotificationRemoved(StatusBarNotification sbn) {
        sendNotification(ON_NTF_REMOVED, sbn);
    }

    /**
     * Hands the notification to PowerKeeperBackgroundService, which passes it on to the registered
     * notification listeners.
     */
    private void sendNotification(String extra, StatusBarNotification sbn) {
        Intent intent = new Intent(ACTION_NTF);
        intent.setClass(this, PowerKeeperBackgroundService.class);
        // Exactly one of the two extra keys is set per intent; the service checks the posted key
        // first and ignores the intent if neither holds a value.
        intent.putExtra(extra, sbn);
        startService(intent);
    }

    @Override
    public StatusBarNotification[] getActiveNotifications() {
        // This empty array is what callers get when the superclass call throws, so they can loop
        // over the result without a null check.
        StatusBarNotification[] ntf = new StatusBarNotification[0];
        try {
            ntf = super.getActiveNotifications();
        } catch (SecurityException e) {
            Log.e(TAG, "getActiveNotifications " + e);
        }
        return ntf;
    }

}
