/*
 * Holds process-wide feature switches for app-freezing restrictions in static fields with no
 * synchronization. dealCloudData replaces the cloud-driven flags and package lists from a
 * semicolon-separated string, or resets the flags when that string is null or empty. The getters
 * combine those flags with the persist.sys.millet.newfun property, the device name and whether the
 * build is global. getEnable reads the overall on/off state from FrozenAppController and falls
 * back to a settings provider helper.
 */
package com.miui.powerkeeper.millet;

import android.content.Context;
import android.os.SystemProperties;
import android.util.Log;

import com.miui.powerkeeper.controller.FrozenAppController;
import com.miui.powerkeeper.provider.GlobalFeatureConfigureHelper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import miui.os.Build;

public class MilletConfig {
    private static String TAG = "MilletConfig";
    private static String alarmWhite = "";
    public static boolean enable;
    /**
     * Comma-separated package names that getRestrictFg matches by substring. Any name contained in
     * this string counts, including a prefix of a listed package such as com.xs.
     */
    private static String fgBlack = "com.baidu.netdisk,com.ucmobile.lite,com.UCMobile,com.tencent.qqlive,cmccwm.mobilemusic,com.xs.fm,com.kmxs.reader,com.dragon.read,com.youku.phone,tv.danmaku.bili,com.ss.android.ugc.aweme,app.podcast.cosmos,com.ximalaya.ting.lite,com.ss.android.article.news,com.tencent.android.qqdownloader,com.ss.android.ugc.aweme.lite,com.ss.android.ugc.live,com.kuaishou.nebula,com.tencent.qqmusicpad,cn.kuwo.kwmusichd,tv.danmaku.bilibilihd,com.hiresmusic,com.duowan.mobile,cn.missevan,com.facetech.konking,com.shinyv.cnr,com.vvvdj.player,com.xs.fm.lite,com.duowan.kiwi,com.kugou.android.tingshu,com.qidian.QDReader,com.ss.android.article.lite,com.luna.music,com.xihang.sksh";
    public static int firstScreenOffDelayTime = 62000;
    public static boolean restrictAsyncBinder = false;
    public static boolean restrictBroadast = false;
    public static boolean restrictNet = false;
    private static boolean supportAlarm = false;
    private static boolean supportCharging = true;
    private static boolean supportDoubleApp = true;
    private static boolean supportFg = true;
    private static boolean supportSensor = true;
    private static String PR_NAME = SystemProperties.get("ro.product.name", "");
    /**
     * The build counts as global when it is international, when the region property is anything
     * but CN, or when the product name has an underscore but no _cn or _CN. For example, a product
     * named foo_global is global and foo_cn is not.
     */
    public static boolean isGlobal = Build.IS_INTERNATIONAL_BUILD || !"CN".equals(SystemProperties.get("ro.miui.region", "unknown")) || (PR_NAME.contains("_") && !PR_NAME.contains("_cn") && !PR_NAME.contains("_CN"));
    private static List<String> ENABLE_GLOBAL_DEVICE = new ArrayList(Arrays.asList("vermeer", "duchamp", "sky", "iron", "river", "XIG03", "garnet", "zircon", "gold", "shennong", "houji", "sapphire", "vermeer", "duchamp", "aurora", "ruyi", "sheng", "tides", "moon", "dizi", "ruan", "peridot", "breeze", "chenfeng", "degas", "spark", "corot", "uke", "muyu", "dada", "xuanyuan", "haotian", "zorn", "miro", "rodin"));
    public static List<String> ENABLE_DOUBLE_APP = new ArrayList(Arrays.asList("nuwa", "ishtar", "babylon", "fuxi"));
    /**
     * Read once at class load; while it is off, getRestrictFg and getSensorEnable return false.
     */
    private static boolean enableFun = SystemProperties.getBoolean("persist.sys.millet.newfun", true);
    private static boolean supportSystemApp = false;
    private static boolean initSystemApp = false;
    private static String systemAppBlack = "com.miui.player, com.android.browser, com.miui.video, com.duokan.phone.remotecontroller";
    private static List<String> ENABLE_SYSTEMAPP_DEVICE = new ArrayList(Arrays.asList("vermeer", "duchamp", "shennong", "houji", "manet", "gold", "ishtar"));

    /**
     * Resets each flag whose key is missing from the payload, because the loop in dealCloudData
     * only touches keys that appear. Charging, sensor and fgservice fall back to true, while
     * alarm, systemapp and doubleapp fall back to false.
     */
    private static void checkKey(String str) {
        if (!str.contains("charging:")) {
            supportCharging = true;
        }
        if (!str.contains("sensor:")) {
            supportSensor = true;
        }
        if (!str.contains("fgservice:")) {
            supportFg = true;
        }
        if (!str.contains("alarm:")) {
            supportAlarm = false;
        }
        if (!str.contains("systemapp:")) {
            supportSystemApp = false;
        }
        if (!str.contains("doubleapp:")) {
            supportDoubleApp = false;
        }
    }

    public static void dealCloudData(String str) {
        if (str == null || str.isEmpty()) {
            resetCloud();
            return;
        }
        checkKey(str);
        // Each entry is classified by the first key it contains. For fgservice, alarm and
        // systemapp, the list after the first underscore replaces the stored list. For example,
        // fgservice:enable:true_com.a,com.b sets supportFg to true and fgBlack to com.a,com.b.
        for (String entry : str.split(";")) {
            if (entry.contains("charging:")) {
                supportCharging = entry.contains("true");
            } else if (entry.contains("sensor:")) {
                supportSensor = entry.contains("true");
            } else if (entry.contains("fgservice:")) {
                supportFg = entry.contains("enable:true");
                if (entry.contains("_")) {
                    fgBlack = entry.split("_", -1)[1];
                }
            } else if (entry.contains("alarm:")) {
                supportAlarm = entry.contains("enable:true");
                if (entry.contains("_")) {
                    alarmWhite = entry.split("_", -1)[1];
                }
            } else if (entry.contains("systemapp:")) {
                supportSystemApp = entry.contains("systemapp:true");
                // Records that the cloud has sent a systemapp entry, which turns off the
                // device-list fallback in supportSystemApp even when the flag is false.
                initSystemApp = true;
                if (entry.contains("_")) {
                    systemAppBlack = entry.split("_", -1)[1];
                }
            } else if (entry.contains("doubleapp:")) {
                // Only an explicit doubleapp:false disables the feature; any other value enables
                // it.
                supportDoubleApp = !entry.contains("doubleapp:false");
            }
        }
        StringBuilder builder = new StringBuilder().append("dealCloudData alarm:").append(supportAlarm).append(" alarmWhite:").append(alarmWhite).append(" supportFg:").append(supportFg).append(" fgBlack:").append(fgBlack).append(" sensor:").append(supportSensor).append(" charging:").append(supportCharging).append(" supportSystem:").append(supportSystemApp).append(" system:");
        Log.d(TAG, builder.append(systemAppBlack).toString());
    }

    public static boolean getBroadcastCancel() {
        return true;
    }

    public static int getScreenOnDelay() {
        return 5000;
    }

    public static int getScreenOffDelay() {
        return 5000;
    }

    public static boolean supportAlarm() {
        return supportAlarm;
    }

    /**
     * Answers whether a system package is on the system-app list, matched by substring. When the
     * cloud flag is off, the list still applies on devices in ENABLE_SYSTEMAPP_DEVICE, but only
     * until a systemapp entry has been received.
     */
    public static boolean supportSystemApp(String str) {
        if (str == null) {
            return false;
        }
        if (!supportSystemApp) {
            if (initSystemApp || !ENABLE_SYSTEMAPP_DEVICE.contains(android.os.Build.DEVICE)) {
                return false;
            }
            return systemAppBlack.contains(str);
        }
        return systemAppBlack.contains(str);
    }

    public static boolean supportDoubleApp() {
        return supportDoubleApp;
    }

    /**
     * Defaults used when the cloud string is null or empty. Unlike in checkKey, doubleapp returns
     * to true here, and the list strings keep their current values.
     */
    private static void resetCloud() {
        supportCharging = true;
        supportSensor = true;
        supportAlarm = false;
        supportFg = true;
        supportSystemApp = false;
        supportDoubleApp = true;
    }

    /**
     * Global builds never get the charging feature, whatever the cloud says.
     */
    public static boolean supportCharging() {
        return !isGlobal && supportCharging;
    }

    public static boolean getRestrictAsyncBinder() {
        return !isGlobal;
    }

    public static boolean getRestrictNet() {
        return !isGlobal;
    }

    public static boolean getRestrictFg(String str) {
        if (!enableFun) {
            return false;
        }
        if (!supportFg) {
            return false;
        }
        return fgBlack.contains(str);
    }

    public static boolean getSensorEnable() {
        if (!enableFun) {
            return false;
        }
        return supportSensor;
    }

    /**
     * A non-null cached status decides on its own: exactly "true" enables and any other string
     * disables. The provider helper is consulted only when that status is null.
     */
    public static boolean getEnable(Context context) {
        String str = FrozenAppController.newCloudFrozenNewStatus;
        boolean enabled = false;
        if (str == null) {
            enabled = GlobalFeatureConfigureHelper.getCloudFrozenNewConfigure(context);
        } else if ("true".equals(str)) {
            enabled = true;
        }
        Log.d(TAG, "getEnable ret " + enabled);
        return enabled;
    }

    /**
     * Returned as a string. On global builds only devices in ENABLE_GLOBAL_DEVICE get "true", and
     * all non-global builds always get "true".
     */
    public static String supportGlobalNewFeature() {
        if (isGlobal) {
            return ENABLE_GLOBAL_DEVICE.contains(android.os.Build.DEVICE) ? "true" : "false";
        }
        return "true";
    }

    public static boolean getEnableFun() {
        return enableFun;
    }
}
