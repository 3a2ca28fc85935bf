// Stand-in for the analytics SDK's com.xiaomi.analytics.Tracker: keeps the actions tracked (nothing is uploaded).
package com.xiaomi.analytics;

import java.util.ArrayList;
import java.util.List;

public class Tracker {
    public final String mConfigKey;
    /** Every action tracked, in order. */
    public final List<Action> mTracked = new ArrayList<>();

    Tracker(String configKey) {
        mConfigKey = configKey;
    }

    public synchronized void track(Action action) {
        mTracked.add(action);
    }

    public void track(Action action, LogEvent.IdType idType) {
        track(action);
    }

    public void track(String appId, Action action) {
        track(action);
    }

    public void track(String appId, Action action, LogEvent.IdType idType) {
        track(action);
    }

    synchronized void clear() {
        mTracked.clear();
    }
}
