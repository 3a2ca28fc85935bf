// Stand-in for the OneTrack SDK's com.xiaomi.onetrack.OneTrack: keeps the events tracked (nothing is uploaded).
package com.xiaomi.onetrack;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class OneTrack {
    public enum Mode {
        APP, PLUGIN, SDK
    }

    public static boolean sDebugMode;
    public static boolean sAccessNetworkEnable;
    public final Configuration mConfiguration;
    /** Each event as "name" then its parameters, in order. */
    public final List<String> mEventNames = new ArrayList<>();
    public final List<Map<String, Object>> mEventParams = new ArrayList<>();

    private OneTrack(Configuration configuration) {
        mConfiguration = configuration;
    }

    public static OneTrack createInstance(Context context, Configuration configuration) {
        return new OneTrack(configuration);
    }

    public static void setDebugMode(boolean debug) {
        sDebugMode = debug;
    }

    public static void setAccessNetworkEnable(Context context, boolean enable) {
        sAccessNetworkEnable = enable;
    }

    public synchronized void track(String eventName, Map<String, Object> params) {
        mEventNames.add(eventName);
        mEventParams.add(params);
    }
}
