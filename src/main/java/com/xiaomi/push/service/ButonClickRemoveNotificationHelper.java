/*
 * Remembers notifications that were removed through one of their action buttons: the key, the
 * removal time, the button position and the notification's actions. A later removal callback with
 * reason 8 looks up its key, swaps the reason for a per-button code and restores the actions if
 * they are missing. appRemovedNotification has to run before that callback for a match. Entries
 * live in one shared static list, are dropped after 5 seconds and are trimmed on every add and
 * every lookup.
 */
package com.xiaomi.push.service;

import android.app.Notification;
import android.content.Context;
import android.os.SystemClock;
import android.service.notification.StatusBarNotification;
import android.text.TextUtils;

import com.xiaomi.channel.commonutils.android.MIUIUtils;

import java.util.Iterator;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class ButonClickRemoveNotificationHelper {
    private static final int MAX_DURATION_MILLIS = 5000;
    private static final int MAX_SIZE = 10;
    /**
     * CopyOnWriteArrayList lets the index loop and the iterator below run while entries are added
     * or removed, without ConcurrentModificationException.
     */
    private static List<ButtonClickedCacheItem> sButtonClickedNotificationKeys = new CopyOnWriteArrayList<>();

    private static class ButtonClickedCacheItem {
        public final Notification.Action[] actions;
        public final int buttonPlace;
        public final long cacheTime;
        public final String notificationKey;

        ButtonClickedCacheItem(String notificationKey, long cacheTime, int buttonPlace, Notification.Action[] actions) {
            this.notificationKey = notificationKey;
            this.cacheTime = cacheTime;
            this.buttonPlace = buttonPlace;
            this.actions = actions;
        }
    }

    private static void addCacheItemToTail(ButtonClickedCacheItem buttonClickedCacheItem) {
        sButtonClickedNotificationKeys.add(buttonClickedCacheItem);
        kickOverCache();
    }

    protected static void appRemovedNotification(Context context, StatusBarNotification statusBarNotification, int buttonPlace) {
        // Records only when running as XMSF and a real button position (greater than 0) was given.
        if (MIUIUtils.isXMSF(context) && buttonPlace > 0) {
            if (statusBarNotification != null) {
                addCacheItemToTail(new ButtonClickedCacheItem(statusBarNotification.getKey(), SystemClock.elapsedRealtime(), buttonPlace, NotificationUtils.resolveActions(statusBarNotification.getNotification())));
            }
        }
    }

    // Drops entries older than 5 seconds, then the oldest one if more than 10 remain.
    private static void kickOverCache() {
        // Walks from the end by index and removes by object; ages use elapsedRealtime, so
        // wall-clock changes do not affect them.
        for (int size = sButtonClickedNotificationKeys.size() - 1; size >= 0; size--) {
            ButtonClickedCacheItem buttonClickedCacheItem = sButtonClickedNotificationKeys.get(size);
            // Example: an entry cached at 10000 ms is dropped at 15001 ms (age 5001) but kept at
            // exactly 15000 ms.
            if (SystemClock.elapsedRealtime() - buttonClickedCacheItem.cacheTime > 5000) {
                sButtonClickedNotificationKeys.remove(buttonClickedCacheItem);
            }
        }
        if (sButtonClickedNotificationKeys.size() > 10) {
            // Index 0 is the oldest entry because entries are appended at the tail; since one
            // entry is added per call, this keeps the list at ten or fewer.
            sButtonClickedNotificationKeys.remove(0);
        }
    }

    public static int redefineNotificationRemovedReasonAndFillActions(StatusBarNotification statusBarNotification, int reason) {
        // Only removal reason 8 is remapped; any other reason is returned unchanged.
        if (statusBarNotification != null && reason == 8) {
            Iterator<ButtonClickedCacheItem> it = sButtonClickedNotificationKeys.iterator();
            ButtonClickedCacheItem buttonClickedCacheItem = null;
            while (it.hasNext()) {
                ButtonClickedCacheItem cacheItem = it.next();
                if (TextUtils.equals(cacheItem.notificationKey, statusBarNotification.getKey())) {
                    // The matched entry is removed, so a repeated callback for the same key is no
                    // longer remapped.
                    sButtonClickedNotificationKeys.remove(cacheItem);
                    buttonClickedCacheItem = cacheItem;
                    break;
                }
            }
            if (buttonClickedCacheItem != null) {
                // Removal caused by a button click: report which button as a negative reason code.
                if (buttonClickedCacheItem.buttonPlace == 1) {
                    reason = -1001;
                } else if (buttonClickedCacheItem.buttonPlace == 2) {
                    reason = -1002;
                } else if (buttonClickedCacheItem.buttonPlace == 3) {
                    reason = -1003;
                } else if (buttonClickedCacheItem.buttonPlace == 4) {
                    reason = -1004;
                }
                // Cached actions are restored only when the removed notification has none; this
                // runs even if buttonPlace is outside 1..4 and the reason stays 8.
                if (statusBarNotification.getNotification().actions == null) {
                    statusBarNotification.getNotification().actions = buttonClickedCacheItem.actions;
                }
            }
        }
        // Trimming happens on every call, including calls with a null notification or a reason
        // other than 8.
        kickOverCache();
        return reason;
    }
}
