// Stand-in for the vendor framework's miui.os.Build: the vendor build flags, read from the system properties.
package miui.os;

import android.os.SystemProperties;

public class Build extends android.os.Build {
    /** Region builds end the mod device name with "_global". */
    public static boolean IS_INTERNATIONAL_BUILD =
            SystemProperties.get("ro.product.mod_device", "").endsWith("_global");
    public static boolean IS_TABLET = "tablet".equals(SystemProperties.get("ro.build.characteristics", ""));
    public static boolean IS_ALPHA_BUILD = SystemProperties.get("ro.product.mod_device", "").endsWith("_alpha");
    public static boolean IS_DEVELOPMENT_VERSION =
            !IS_ALPHA_BUILD && android.os.Build.VERSION.INCREMENTAL.matches("\\d+\\.\\d+\\.\\d+(-internal)?");
    public static boolean IS_STABLE_VERSION =
            "user".equals(android.os.Build.TYPE) && !IS_DEVELOPMENT_VERSION && !IS_ALPHA_BUILD;
    public static boolean IS_DEBUGGABLE = SystemProperties.getInt("ro.debuggable", 0) == 1;
    public static boolean IS_CTA_BUILD = SystemProperties.getBoolean("ro.miui.cta", false);
    public static boolean IS_CTS_BUILD = !SystemProperties.getBoolean("persist.sys.miui_optimization", true);
    public static boolean IS_CM_CUSTOMIZATION_TEST = "cm".equals(SystemProperties.get("ro.cust.test", ""));

    public static String getRegion() {
        return SystemProperties.get("ro.miui.region", "");
    }

    public static boolean isDebuggable() {
        return IS_DEBUGGABLE;
    }
}
