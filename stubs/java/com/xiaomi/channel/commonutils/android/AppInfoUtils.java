// Stand-in for com.xiaomi.channel.commonutils.android.AppInfoUtils (push service host): installed-app lookups
// through the PackageManager and the notification app-op through NotificationManager.
package com.xiaomi.channel.commonutils.android;

import android.app.NotificationManager;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;

public class AppInfoUtils {

    public enum AppNotificationOp {
        UNKNOWN,
        ALLOWED,
        NOT_ALLOWED
    }

    /**
     * What the plug-in hands the host for app lookups.
     */
    public interface AppInfoAgent {
    }

    private static volatile AppInfoAgent sAppInfoAgent;

    public static void setAppInfoAgent(AppInfoAgent agent) {
        sAppInfoAgent = agent;
    }

    public static boolean isPkgInstalled(Context context, String pkg) {
        return getPackageInfo(context, pkg) != null;
    }

    public static int getVersionCode(Context context, String pkg) {
        PackageInfo info = getPackageInfo(context, pkg);
        return info == null ? 0 : (int) info.getLongVersionCode();
    }

    public static String getAppLabel(Context context, String pkg) {
        try {
            PackageManager pm = context.getPackageManager();
            ApplicationInfo ai = pm.getApplicationInfo(pkg, 0);
            return String.valueOf(ai.loadLabel(pm));
        } catch (Exception e) {
            return pkg;
        }
    }

    public static Drawable getAppIconDrawable(Context context, String pkg) {
        try {
            return context.getPackageManager().getApplicationIcon(pkg);
        } catch (Exception e) {
            return null;
        }
    }

    public static int getAppIconId(Context context, String pkg) {
        try {
            return context.getPackageManager().getApplicationInfo(pkg, 0).icon;
        } catch (Exception e) {
            return 0;
        }
    }

    /**
     * Reads whether the app may post notifications. In the push service process this may ask about other apps.
     */
    public static AppNotificationOp getAppNotificationOp(Context context, String pkg, boolean checkChannel) {
        // Only the caller's own package gets an answer here. Any other package, or any exception,
        // gives UNKNOWN, so the other-app query that the description names is never made.
        try {
            NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            if (pkg.equals(context.getPackageName())) {
                return nm.areNotificationsEnabled() ? AppNotificationOp.ALLOWED : AppNotificationOp.NOT_ALLOWED;
            }
        } catch (Exception e) {
            // unknown
        }
        return AppNotificationOp.UNKNOWN;
    }

    private static PackageInfo getPackageInfo(Context context, String pkg) {
        try {
            return context.getPackageManager().getPackageInfo(pkg, 0);
        } catch (Exception e) {
            return null;
        }
    }
}
