// Stand-in for the statistics SDK's com.xiaomi.stat.MiStat: keeps the events and pages tracked (nothing is uploaded).
package com.xiaomi.stat;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

public class MiStat {
    public static String sAppId;
    public static String sChannel;
    public static int sUploadNetworkType;
    public static boolean sDebugMode;
    /** Each event as "category/key", each page as "start:name" or "end:name". */
    public static final List<String> sEvents = new ArrayList<>();
    public static final List<String> sPages = new ArrayList<>();

    public static synchronized void initialize(Context context, String appId, String appKey,
            boolean useSystemUploadingService, String channel) {
        sAppId = appId;
        sChannel = channel;
    }

    public static synchronized void setUploadNetworkType(int type) {
        sUploadNetworkType = type;
    }

    public static synchronized void setDebugModeEnabled(boolean enabled) {
        sDebugMode = enabled;
    }

    /** The SDK's own device id; none is made here. */
    public static String getDeviceId() {
        return null;
    }

    public static synchronized void trackEvent(String category, String key) {
        sEvents.add(category + "/" + key);
    }

    public static synchronized void trackPageStart(String pageName) {
        sPages.add("start:" + pageName);
    }

    public static synchronized void trackPageEnd(String pageName) {
        sPages.add("end:" + pageName);
    }
}
