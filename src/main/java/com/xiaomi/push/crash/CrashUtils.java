/*
 * Gathers the device and app facts stored with each crash record: app version, platform API level,
 * vendor OS version code, build string, OS type and region. Each getter reads a system value
 * directly. The version lookups return 0 instead of throwing.
 */
package com.xiaomi.push.crash;

import android.content.Context;
import android.os.Build;

import com.xiaomi.channel.commonutils.android.MIUIUtils;
import com.xiaomi.channel.commonutils.android.Region;
import com.xiaomi.channel.commonutils.android.SystemProperties;
import com.xiaomi.channel.commonutils.android.ToolUtils;
import com.xiaomi.push.service.AppRegionStorage;

/**
 * The environment written into each crash record.
 */
class CrashUtils {

    /**
     * Any failure of the package lookup, including a missing package, gives 0.
     */
    static long getXmsfVersionCode(Context context) {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).getLongVersionCode();
        } catch (Exception e) {
            return 0;
        }
    }

    static int getAndroidVersionCode() {
        return Build.VERSION.SDK_INT;
    }

    /**
     * The vendor OS version code, 0 when unknown.
     */
    static int getRomVersionCode(Context context) {
        // 0 is passed as ToolUtils.parseInt's fallback for the system property's value.
        return ToolUtils.parseInt(SystemProperties.get("ro.miui.ui.version.code", ""), 0);
    }

    static String getRomVersionName() {
        return Build.VERSION.INCREMENTAL;
    }

    static String getRomType() {
        return MIUIUtils.isMIUI() ? "miui" : "android";
    }

    /**
     * The per-upload secret parameters; the plug-in holds none of its own.
     */
    static String getSecretInfos(Context context) {
        return "";
    }

    /**
     * True only when the stored region string exactly equals the name of the China enum constant.
     */
    static boolean isChinaRegion(Context context) {
        return Region.China.name().equals(AppRegionStorage.getInstance(context).getRegion());
    }
}
