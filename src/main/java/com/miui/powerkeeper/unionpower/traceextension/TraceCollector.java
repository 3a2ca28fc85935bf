/*
 * Keeps Runnables registered per tag and flag, and collect runs the one that matches. A boolean
 * limit flag is set by onLimitReached and cleared by onConfigUpdated. One lazily created instance
 * is shared. destroy drops the actions and the instance, so the next getInstance builds a fresh
 * one with a zero count.
 */
package com.miui.powerkeeper.unionpower.traceextension;

import android.content.Context;
import android.util.ArrayMap;
import android.util.Log;

import java.util.HashMap;

/**
 * Runs the collection actions that callers register per tag and flag (TraceExtensionService's
 * registerActions). TraceExtensionService decides when a collection may run.
 */
public class TraceCollector {
    private static final String TAG = "TraceExtension";
    private static TraceCollector sInstance;

    /**
     * Maps tag to flag to action. Registering the same tag and flag again replaces the earlier
     * action.
     */
    private final ArrayMap<String, HashMap<Integer, Runnable>> mActions = new ArrayMap<>();
    private int mCollectCount;
    private boolean mLimitReached;

    public static synchronized TraceCollector getInstance() {
        if (sInstance == null) {
            sInstance = new TraceCollector();
        }
        return sInstance;
    }

    public void registerAction(String tag, int flag, Runnable action) {
        HashMap<Integer, Runnable> actions = mActions.get(tag);
        if (actions == null) {
            actions = new HashMap<>();
            mActions.put(tag, actions);
        }
        actions.put(flag, action);
    }

    public void unregisterAction(String tag, int flag) {
        HashMap<Integer, Runnable> actions = mActions.get(tag);
        if (actions != null) {
            actions.remove(flag);
            // A tag whose last flag is removed is dropped from the map.
            if (actions.isEmpty()) {
                mActions.remove(tag);
            }
        }
    }

    public void collect(String tag, int flag) {
        // Counted before the lookup, so a call with no matching action still adds one.
        mCollectCount++;
        mLimitReached = false;
        HashMap<Integer, Runnable> actions = mActions.get(tag);
        Runnable action = actions != null ? actions.get(flag) : null;
        if (action == null) {
            Log.d(TAG, "no action for " + tag + " - " + flag);
            return;
        }
        action.run();
    }

    public int getCollectCount() {
        return mCollectCount;
    }

    public void onConfigUpdated(Context context) {
        mLimitReached = false;
    }

    public void onLimitReached() {
        mLimitReached = true;
    }

    public boolean isLimitReached() {
        return mLimitReached;
    }

    public void destroy() {
        mActions.clear();
        // Cleared under the class lock that the static synchronized getInstance also takes.
        synchronized (TraceCollector.class) {
            sInstance = null;
        }
    }
}
