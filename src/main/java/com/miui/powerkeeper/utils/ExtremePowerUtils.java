/*
 * Turns an extreme power-saving mode on and off and shows its notifications.
 * switchExtremePowerMode drives the sequence: it sets the hide mode through
 * GlobalFeatureConfigureHelper, shows or cancels the notification, writes the enable flag to
 * secure settings, asks the theme provider to react, and broadcasts the change. The entry and exit
 * notifications share one ID, so each replaces the other, and cancelExtremeModeNotification
 * removes whichever is showing.
 */
package com.miui.powerkeeper.utils;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Log;

import com.miui.powerkeeper.R;
import com.miui.powerkeeper.provider.GlobalFeatureConfigureHelper;
import com.miui.powerkeeper.provider.SimpleSettings;

import miui.os.Build;

public class ExtremePowerUtils {
    private static final String TAG = "ExtremePowerUtils";

    private static final String THEME_CHANGE_MODE_URI = "content://com.android.thememanager.theme_provider";

    private static final String EXTREME_POWER_ENTRY_ACTION = "miui.intent.action.EXTREME_POWER_ENTRY_ACTIVITY";

    private ExtremePowerUtils() {
    }

    /**
     * Reads the flag through SimpleSettings and defaults to false when it is unset.
     */
    public static boolean isExtremeModeEnable(Context mContext) {
        return SimpleSettings.Misc.getBoolean(mContext, "extreme_power_enabled", false);
    }

    /**
     * Stored in secure settings as 1 or 0.
     */
    public static void setExtremePowerModeEnable(Context context, boolean isEnable) {
        Settings.Secure.putInt(context.getContentResolver(), "EXTREME_POWER_MODE_ENABLE",
                isEnable ? 1 : 0);
    }

    public static void setExtremeHideModeStatus(Context context, boolean isEnable) {
        String nowHideMode = getHideMode(context);

        // An empty or null current mode aborts both enabling and disabling, so neither the hide
        // mode nor the recorded pre-hide mode changes.
        if (TextUtils.isEmpty(nowHideMode)) {
            Log.e(TAG, "hide mode status null");
            return;
        }
        ContentResolver contentResolver = context.getContentResolver();
        if (isEnable) {
            // Enabling switches to "ultimate_extra" and records it as the extreme pre-hide mode.
            setHideMode(context, "ultimate_extra");
            Settings.System.putString(contentResolver, "EXTREME_POWER_SAVE_PRE_HIDE_MODE",
                    "ultimate_extra");
        } else {
            // restore the mode that was active before power saving
            String preMode = "ultimate"
                    .equals(Settings.System.getString(context.getContentResolver(),
                            "POWER_SAVE_PRE_HIDE_MODE")) ? "ultimate"
                            : "enhance";
            Settings.System.putString(contentResolver, "EXTREME_POWER_SAVE_PRE_HIDE_MODE",
                    "normal");
            // e.g. if POWER_SAVE_PRE_HIDE_MODE holds "ultimate" the mode returns to "ultimate"; if
            // it is null or anything else, such as "normal", it becomes "enhance".
            setHideMode(context, preMode);
        }
    }

    /**
     * The current hide mode as GlobalFeatureConfigureHelper reports the user configuration.
     */
    private static String getHideMode(Context mContext) {
        return GlobalFeatureConfigureHelper.getUserConfigure(mContext);
    }

    private static void setHideMode(Context mContext, String mode){
        Bundle extras = new Bundle();
        extras.putString("userConfigureStatus", mode);
        GlobalFeatureConfigureHelper.updateGlobalConfigure(mContext, extras);
    }

    /**
     * Enabling while already enabled returns early, so no notification, theme call or broadcast
     * repeats; disabling has no such guard and always runs the full sequence. showNotification
     * matters only when enabling, since disabling always cancels.
     */
    public static void switchExtremePowerMode(Context context, boolean enable, boolean showNotification) {
        if (enable) {
            if (isExtremeModeEnable(context)) {
                return;
            }
            setExtremeHideModeStatus(context, true);
            if (showNotification) {
                showExtremeModeNotification(context);
            }
        } else {
            setExtremeHideModeStatus(context, false);
            cancelExtremeModeNotification(context);
        }
        // Runs for both directions after the hide mode step, so the secure flag follows the
        // request even when that step returned early on an empty mode.
        setExtremePowerModeEnable(context, enable);
        themeChangeExtremeMode(context);
        Intent intent = new Intent("miui.intent.action.EXTREME_POWER_SAVE_MODE_CHANGED");
        // FLAG_RECEIVER_REGISTERED_ONLY limits delivery to dynamically registered receivers, so
        // receivers declared only in manifests are not started.
        intent.addFlags(Intent.FLAG_RECEIVER_REGISTERED_ONLY);
        // The new state travels with the broadcast, so receivers do not have to read settings.
        intent.putExtra("EXTREME_POWER_SAVE_MODE_OPEN", enable);
        context.sendBroadcast(intent);
    }

    /**
     * Any exception from the theme provider, including an unknown provider, is logged and ignored
     * so the rest of the mode switch still runs.
     */
    private static void themeChangeExtremeMode(Context context) {
        try {
            context.getContentResolver().call(Uri.parse(THEME_CHANGE_MODE_URI), "changeExtremeMode",
                    null, null);
        } catch (Exception e) {
            Log.e(TAG, "themeChangeExtremeMode error", e);
        }
    }

    public static void showExtremeModeNotification(Context context) {
        Intent notificationIntent = new Intent(EXTREME_POWER_ENTRY_ACTION);
        // Request code 0 and no flags; tapping the notification and its action button both open
        // the entry activity.
        PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, notificationIntent, 0);

        Bundle extras = new Bundle();
        // The showAction extra is true only on builds that are not international.
        extras.putBoolean("miui.showAction", !Build.IS_INTERNATIONAL_BUILD);

        Notification.Builder builder = NotificationUtils.createNotificationBuilder(context);
        // The notification stays after a tap, shows its time, has high priority, and is silent
        // through an empty sound URI.
        builder.setSmallIcon(R.drawable.icon)
                .setLargeIcon(BitmapFactory.decodeResource(context.getResources(),
                        R.drawable.extreme_power_save_notify_icon))
                .setContentTitle(context.getString(R.string.extreme_power_config_mode_title))
                .setContentText(context.getString(R.string.notification_open_extreme_mode_text))
                .setContentIntent(pendingIntent)
                .setAutoCancel(false)
                .setShowWhen(true)
                .setPriority(Notification.PRIORITY_HIGH)
                .setSound(Uri.EMPTY, null)
                .addAction(R.drawable.extreme_power_save_notify_icon,
                        context.getString(R.string.extreme_power_settings_title), pendingIntent)
                .setExtras(extras);

        Notification notification = builder.build();
        // The float flag goes into the built notification's extras, alongside those set through
        // setExtras.
        notification.extras.putBoolean("miui.enableFloat", true);

        NotificationManager notificationManager =
                (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // The app_name resource ID serves as the notification ID; the exit notification and
        // cancelExtremeModeNotification use the same ID, so a later notify replaces this one.
        notificationManager.notify(R.string.app_name, notification);
    }

    public static void cancelExtremeModeNotification(Context context) {
        NotificationManager notificationManager = (NotificationManager) context
                .getSystemService(Context.NOTIFICATION_SERVICE);
        notificationManager.cancel(R.string.app_name);
    }

    /**
     * Shown when leaving the mode, with the given battery level in the text. Unlike the entry
     * notification it clears itself on tap, hides its time and has no action button.
     */
    public static void showExitExtremeModeNotification(Context context, int nowBatteryLevel) {
        Intent notificationIntent = new Intent(EXTREME_POWER_ENTRY_ACTION);
        PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, notificationIntent, 0);

        // The level is formatted with a percent sign; e.g. 20 fills the string's placeholder with
        // "20%".
        String content = String.format(context.getString(R.string.notification_exit_extreme_mode_text),
                nowBatteryLevel + "%");

        Notification.Builder builder = NotificationUtils.createNotificationBuilder(context);
        builder.setSmallIcon(R.drawable.icon)
                .setLargeIcon(BitmapFactory.decodeResource(context.getResources(),
                        R.drawable.extreme_power_save_notify_icon))
                .setContentTitle(context.getString(R.string.notification_exit_extreme_mode_title))
                .setContentText(content)
                .setContentIntent(pendingIntent)
                .setAutoCancel(true)
                .setShowWhen(false)
                .setPriority(Notification.PRIORITY_HIGH)
                .setSound(Uri.EMPTY, null);
        Notification notification = builder.build();
        notification.extras.putBoolean("miui.enableFloat", true);
        NotificationManager notificationManager = (NotificationManager) context
                .getSystemService(Context.NOTIFICATION_SERVICE);
        notificationManager.notify(R.string.app_name, notification);
    }
}
