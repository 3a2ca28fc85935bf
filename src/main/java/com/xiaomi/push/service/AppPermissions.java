/*
 * Builds an int bitmask describing one app's notification settings: the app-level notification
 * switch plus badge, lock-screen, float, sound, vibrate and ongoing. Each setting owns a pair of
 * MASK_APP_* bits, one meaning on and one meaning off, and only one of the pair is ever set. The
 * values are read either in a single batch call that returns a Bundle, when NotificationUtils
 * reports that interface exists, or else one setting at a time through METHODS. Both reads use
 * SystemUtils.getContext(), not the caller's context.
 */
package com.xiaomi.push.service;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.SparseArray;

import com.xiaomi.channel.commonutils.android.AppInfoUtils;
import com.xiaomi.channel.commonutils.android.SystemUtils;
import com.xiaomi.channel.commonutils.logger.MyLog;

public class AppPermissions {
    /**
     * Mask bits come in on/off pairs (4/8 badge, 16/32 lock screen, 64/128 float, 256/512 sound,
     * 1024/2048 vibrate, 4096/8192 ongoing, 1/2 app switch); both clear means the state is
     * unknown.
     */
    private static final int MASK_APP_BADGE = 4;
    private static final int MASK_APP_CAN_FLOAT = 64;
    private static final int MASK_APP_CAN_NOT_FLOAT = 128;
    private static final int MASK_APP_CLOSE = 2;
    private static final int MASK_APP_DISPLAY_LOCK_SCREEN = 16;
    private static final int MASK_APP_NOT_BADGE = 8;
    private static final int MASK_APP_NOT_DISPLAY_LOCK_SCREEN = 32;
    private static final int MASK_APP_NOT_ONGOING = 8192;
    private static final int MASK_APP_NOT_SOUND = 512;
    private static final int MASK_APP_NOT_VIBRATE = 2048;
    private static final int MASK_APP_ONGOING = 4096;
    private static final int MASK_APP_OPEN = 1;
    private static final int MASK_APP_SOUND = 256;
    private static final int MASK_APP_VIBRATE = 1024;
    /**
     * PERMISSION_* values are only lookup keys into METHODS and are separate from the MASK_APP_*
     * bits in the result.
     */
    private static final int PERMISSION_BADGE = 1;
    private static final int PERMISSION_FLOAT = 2;
    private static final int PERMISSION_KEYGUARD = 4;
    private static final int PERMISSION_ONGOING = 32;
    private static final int PERMISSION_SOUND = 8;
    private static final int PERMISSION_VIBRATE = 16;
    /**
     * Maps each PERMISSION_* key to the setting descriptor passed to checkNotificationSetting; a
     * key not listed here makes SparseArray.get return null.
     */
    private static final SparseArray<NotificationUtils.Third<String, String, String>> METHODS = new SparseArray<NotificationUtils.Third<String, String, String>>(6) {
        {
            put(1, NotificationUtils.SETTING_BADGE);
            put(2, NotificationUtils.SETTING_FLOAT);
            put(4, NotificationUtils.SETTING_KEYGUARD);
            put(8, NotificationUtils.SETTING_SOUND);
            put(16, NotificationUtils.SETTING_VIBRATE);
            put(32, NotificationUtils.SETTING_ONGOING);
        }
    };

    private static Bundle checkAllPermissionStatus(String packageName) {
        return NotificationUtils.checkAllNotificationSetting(SystemUtils.getContext(), packageName, null);
    }

    /**
     * Checks a single setting; the caller reads 1 as enabled, 0 as disabled and any other value as
     * unknown.
     */
    private static int checkPermissionStatus(String packageName, int permission) {
        return NotificationUtils.checkNotificationSetting(SystemUtils.getContext(), packageName, null, METHODS.get(permission));
    }

    // Packs the app's notification settings into MASK_APP_* bits; a setting of unknown state sets neither of its bits.
    public static int getAppNotificationStatus(Context context, String packageName) {
        int status = 0;
        // Invalid input returns 0, which looks the same as a result where every state is unknown.
        if (context == null || TextUtils.isEmpty(packageName)) {
            MyLog.w("context | packageName must not be null");
            return 0;
        }
        // Any op other than ALLOWED or NOT_ALLOWED leaves both bit 1 and bit 2 clear; plain
        // assignment works because status is still 0 here.
        AppInfoUtils.AppNotificationOp appNotificationOp = AppInfoUtils.getAppNotificationOp(context, packageName, true);
        if (appNotificationOp == AppInfoUtils.AppNotificationOp.ALLOWED) {
            status = MASK_APP_OPEN;
        } else if (appNotificationOp == AppInfoUtils.AppNotificationOp.NOT_ALLOWED) {
            status = MASK_APP_CLOSE;
        }
        int badgeStatus;
        // This branch always returns, so the per-setting calls below run only when the batch
        // interface is missing.
        if (NotificationUtils.hasBatchSwitchInterface()) {
            Bundle checkAllPermissionStatus = checkAllPermissionStatus(packageName);
            // Each key is checked first because Bundle.getBoolean returns false for a missing key,
            // which would wrongly report the setting as off.
            if (checkAllPermissionStatus.containsKey(NotificationUtils.SETTING_BADGE.paramKey)) {
                status |= checkAllPermissionStatus.getBoolean(NotificationUtils.SETTING_BADGE.paramKey) ? MASK_APP_BADGE : MASK_APP_NOT_BADGE;
            }
            if (checkAllPermissionStatus.containsKey(NotificationUtils.SETTING_KEYGUARD.paramKey)) {
                status |= checkAllPermissionStatus.getBoolean(NotificationUtils.SETTING_KEYGUARD.paramKey) ? MASK_APP_DISPLAY_LOCK_SCREEN : MASK_APP_NOT_DISPLAY_LOCK_SCREEN;
            }
            if (checkAllPermissionStatus.containsKey(NotificationUtils.SETTING_FLOAT.paramKey)) {
                status |= checkAllPermissionStatus.getBoolean(NotificationUtils.SETTING_FLOAT.paramKey) ? MASK_APP_CAN_FLOAT : MASK_APP_CAN_NOT_FLOAT;
            }
            if (checkAllPermissionStatus.containsKey(NotificationUtils.SETTING_SOUND.paramKey)) {
                status |= checkAllPermissionStatus.getBoolean(NotificationUtils.SETTING_SOUND.paramKey) ? MASK_APP_SOUND : MASK_APP_NOT_SOUND;
            }
            if (checkAllPermissionStatus.containsKey(NotificationUtils.SETTING_VIBRATE.paramKey)) {
                status |= checkAllPermissionStatus.getBoolean(NotificationUtils.SETTING_VIBRATE.paramKey) ? MASK_APP_VIBRATE : MASK_APP_NOT_VIBRATE;
            }
            if (checkAllPermissionStatus.containsKey(NotificationUtils.SETTING_ONGOING.paramKey)) {
                // Ongoing is the last setting read, so its bit is returned directly.
                return status | (checkAllPermissionStatus.getBoolean(NotificationUtils.SETTING_ONGOING.paramKey) ? MASK_APP_ONGOING : MASK_APP_NOT_ONGOING);
            }
            return status;
        }
        // Per-setting check: 1 means enabled, 0 means disabled, anything else is unknown.
        badgeStatus = checkPermissionStatus(packageName, PERMISSION_BADGE);
        // Example: app allowed, badge returns 1, sound returns 0, others return -1: 1 | 4 | 512 =
        // 517.
        if (badgeStatus == 1) {
            status |= MASK_APP_BADGE;
        } else if (badgeStatus == 0) {
            status |= MASK_APP_NOT_BADGE;
        }
        badgeStatus = checkPermissionStatus(packageName, PERMISSION_KEYGUARD);
        if (badgeStatus == 1) {
            status |= MASK_APP_DISPLAY_LOCK_SCREEN;
        } else if (badgeStatus == 0) {
            status |= MASK_APP_NOT_DISPLAY_LOCK_SCREEN;
        }
        badgeStatus = checkPermissionStatus(packageName, PERMISSION_FLOAT);
        if (badgeStatus == 1) {
            status |= MASK_APP_CAN_FLOAT;
        } else if (badgeStatus == 0) {
            status |= MASK_APP_CAN_NOT_FLOAT;
        }
        badgeStatus = checkPermissionStatus(packageName, PERMISSION_SOUND);
        if (badgeStatus == 1) {
            status |= MASK_APP_SOUND;
        } else if (badgeStatus == 0) {
            status |= MASK_APP_NOT_SOUND;
        }
        badgeStatus = checkPermissionStatus(packageName, PERMISSION_VIBRATE);
        if (badgeStatus == 1) {
            status |= MASK_APP_VIBRATE;
        } else if (badgeStatus == 0) {
            status |= MASK_APP_NOT_VIBRATE;
        }
        badgeStatus = checkPermissionStatus(packageName, PERMISSION_ONGOING);
        if (badgeStatus == 1) {
            return status | MASK_APP_ONGOING;
        }
        // An unknown ongoing state returns the mask without either of its bits.
        if (badgeStatus != 0) {
            return status;
        }
        return status | MASK_APP_NOT_ONGOING;
    }
}
