// Stand-in for com.xiaomi.push.service.NotificationUtils (push service host): reads the push extras a notification
// carries, and keeps the per-app notification settings (badge, float, keyguard, sound, vibrate, ongoing) it is told.
package com.xiaomi.push.service;

import android.app.Notification;
import android.content.Context;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.drawable.Icon;
import android.os.Bundle;
import android.text.TextUtils;

import com.xiaomi.push.service.notification.StatusBarNotificationWrapper;

import java.util.HashMap;
import java.util.Map;

public class NotificationUtils {

    /**
     * Extras the push service puts on each notification it posts for an app.
     */
    public static final String EXTRA_TARGET_PACKAGE = "target_package";
    public static final String EXTRA_TARGET_APP_ID = "target_app_id";
    public static final String EXTRA_MESSAGE_ID = "message_id";
    public static final String EXTRA_BUSINESS_TYPE = "msg_busi_type";

    public static class Third<F, S, T> {
        public final F first;
        public final S second;
        public final T paramKey;

        public Third(F first, S second, T paramKey) {
            this.first = first;
            this.second = second;
            this.paramKey = paramKey;
        }
    }

    public static final Third<String, String, String> SETTING_BADGE = new Third<>("canShowBadge", "setShowBadge", "badge");
    public static final Third<String, String, String> SETTING_FLOAT = new Third<>("canFloat", "setFloat", "float");
    public static final Third<String, String, String> SETTING_KEYGUARD = new Third<>("canShowOnKeyguard", "setShowOnKeyguard", "keyguard");
    public static final Third<String, String, String> SETTING_SOUND = new Third<>("canSound", "setSound", "sound");
    public static final Third<String, String, String> SETTING_VIBRATE = new Third<>("canVibrate", "setVibrate", "vibrate");
    public static final Third<String, String, String> SETTING_ONGOING = new Third<>("canShowOngoing", "setShowOngoing", "ongoing");

    private static final Map<String, Boolean> sSettings = new HashMap<>();

    private static String settingKey(String pkg, String channelId, Third<String, String, String> setting) {
        return pkg + "|" + (channelId == null ? "" : channelId) + "|" + setting.paramKey;
    }

    /**
     * 1 on, 0 off, -1 when the setting was never set.
     */
    public static int checkNotificationSetting(Context context, String pkg, String channelId, Third<String, String, String> setting) {
        synchronized (sSettings) {
            Boolean on = sSettings.get(settingKey(pkg, channelId, setting));
            return on == null ? -1 : (on ? 1 : 0);
        }
    }

    public static void setNotificationSetting(Context context, String pkg, String channelId, Third<String, String, String> setting, boolean on) {
        synchronized (sSettings) {
            sSettings.put(settingKey(pkg, channelId, setting), on);
        }
    }

    /**
     * The settings that are known, keyed by paramKey.
     */
    public static Bundle checkAllNotificationSetting(Context context, String pkg, String channelId) {
        Bundle bundle = new Bundle();
        for (Third<String, String, String> s : new Third[]{SETTING_BADGE, SETTING_FLOAT, SETTING_KEYGUARD,
                SETTING_SOUND, SETTING_VIBRATE, SETTING_ONGOING}) {
            int state = checkNotificationSetting(context, pkg, channelId, s);
            if (state != -1) {
                bundle.putBoolean(s.paramKey, state == 1);
            }
        }
        return bundle;
    }

    public static boolean hasBatchSwitchInterface() {
        return true;
    }

    public static String getTargetPackage(Notification n) {
        return getValue(n, EXTRA_TARGET_PACKAGE, null);
    }

    public static String getTargetAppId(Notification n) {
        return getValue(n, EXTRA_TARGET_APP_ID, null);
    }

    public static String getMsgId(Notification n) {
        return getValue(n, EXTRA_MESSAGE_ID, null);
    }

    public static String getMsgBusinessType(Object source) {
        return getValue(source, EXTRA_BUSINESS_TYPE, null);
    }

    /**
     * source is a Notification (its extras), a Bundle or a Map.
     */
    public static String getValue(Object source, String key, String def) {
        Object value = null;
        if (source instanceof Notification) {
            source = ((Notification) source).extras;
        }
        if (source instanceof Bundle) {
            value = ((Bundle) source).get(key);
        } else if (source instanceof Map) {
            value = ((Map<?, ?>) source).get(key);
        }
        return value == null ? def : String.valueOf(value);
    }

    public static void cpMapToBundle(Map<String, String> map, Bundle bundle, String key) {
        if (map != null && bundle != null && map.containsKey(key)) {
            bundle.putString(key, map.get(key));
        }
    }

    public static void cpBundleToMap(Bundle bundle, Map<String, String> map, String key) {
        if (bundle != null && map != null && bundle.containsKey(key)) {
            map.put(key, String.valueOf(bundle.get(key)));
        }
    }

    public static Notification.Action[] resolveActions(Notification n) {
        return n == null ? null : n.actions;
    }

    public static CharSequence resolveTitle(Notification n) {
        return n.extras == null ? null : n.extras.getCharSequence(Notification.EXTRA_TITLE);
    }

    public static CharSequence resolveContent(Notification n) {
        return n.extras == null ? null : n.extras.getCharSequence(Notification.EXTRA_TEXT);
    }

    public static Icon resolveLargeIcon(Context context, Notification n, boolean occupied) {
        return n.getLargeIcon();
    }

    public static Icon resolveSmallIcon(Context context, Notification n, boolean occupied) {
        return n.getSmallIcon();
    }

    public static Object resolveNotification(Notification n, String key) {
        return n.extras == null ? null : n.extras.get(key);
    }

    public static float getDimenFromSystemUI(Context context, String name, float def) {
        try {
            Resources res = context.getPackageManager().getResourcesForApplication("com.android.systemui");
            int id = res.getIdentifier(name, "dimen", "com.android.systemui");
            return id == 0 ? def : res.getDimension(id);
        } catch (PackageManager.NameNotFoundException | RuntimeException e) {
            return def;
        }
    }

    /**
     * With suppress the rebuilt notification alerts only once (no sound or vibration on re-post).
     */
    public static void suppressNotificationEffects(Notification.Builder builder, boolean suppress) {
        builder.setOnlyAlertOnce(suppress);
    }

    /**
     * Posted by this (the push service) process.
     */
    public static boolean isNotificationFromXmsf(Context context, StatusBarNotificationWrapper sbn) {
        return sbn != null && TextUtils.equals(context.getPackageName(), sbn.getOpPkg());
    }
}
