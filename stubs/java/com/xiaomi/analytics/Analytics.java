// Stand-in for the analytics SDK's com.xiaomi.analytics.Analytics: hands out one tracker per config key.
package com.xiaomi.analytics;

import android.content.Context;
import android.util.ArrayMap;

public class Analytics {
    private static Analytics sInstance;
    private final ArrayMap<String, Tracker> mTrackers = new ArrayMap<>();
    public boolean mDebugOn;

    public static synchronized Analytics getInstance(Context context) {
        if (sInstance == null) {
            sInstance = new Analytics();
        }
        return sInstance;
    }

    public synchronized Tracker getTracker(String configKey) {
        Tracker tracker = mTrackers.get(configKey);
        if (tracker == null) {
            tracker = new Tracker(configKey);
            mTrackers.put(configKey, tracker);
        }
        return tracker;
    }

    public synchronized void setDebugOn(boolean on) {
        mDebugOn = on;
    }

    /** Drops every event not yet sent, of every tracker. */
    public synchronized void deleteAllEvents() {
        for (int i = 0; i < mTrackers.size(); i++) {
            mTrackers.valueAt(i).clear();
        }
    }
}
