/*
 * Turns the system freeform callback into float-scene events. start() registers one callback with
 * MiuiFreeFormManager. On each stack change it rebuilds a FloatWindowState from all freeform
 * stacks on display 0 and passes it to EventsAggregator.notifyForFloatSceneEvent. start() and
 * stop() are synchronized and guarded by mStarted, so repeated calls do nothing.
 */
package com.miui.powerkeeper.utils;

import android.util.Slog;

import com.miui.powerkeeper.event.EventsAggregator;

import java.util.List;

import miui.app.IFreeformCallback;
import miui.app.MiuiFreeFormManager;

/**
 * Watches the floating (freeform) windows of the default display and reports each change of the
 * float scene to EventsAggregator as a FloatWindowState.
 */
public class FloatSceneObserver {
    private static final String TAG = "FloatSceneObserver";
    private final EventsAggregator mEventsAggregator;
    /**
     * True only after a registration that succeeded.
     */
    private boolean mStarted;

    /**
     * Whether an app shows in a floating window, and which.
     */
    public static class FloatWindowState {
        private final boolean mIsFloated;
        private final String mPkgName;

        public FloatWindowState(boolean isFloated, String pkgName) {
            mIsFloated = isFloated;
            mPkgName = pkgName;
        }

        public boolean getIsFloated() {
            return mIsFloated;
        }

        public String getPkgName() {
            return mPkgName;
        }

        @Override
        public String toString() {
            return "FloatWindowState{floated=" + mIsFloated + ", pkg=" + mPkgName + "}";
        }
    }

    private final IFreeformCallback mFreeformCallback = new IFreeformCallback.Stub() {
        @Override
        public void dispatchFreeFormStackModeChanged(int action,
                MiuiFreeFormManager.MiuiFreeFormStackInfo stackInfo) {
            // The callback's own action and stackInfo are not used; the state is read afresh, so
            // every change reports the whole current scene.
            mEventsAggregator.notifyForFloatSceneEvent(currentState());
        }
    };

    public FloatSceneObserver(EventsAggregator eventsAggregator) {
        mEventsAggregator = eventsAggregator;
    }

    private static FloatWindowState currentState() {
        List<MiuiFreeFormManager.MiuiFreeFormStackInfo> stacks =
                MiuiFreeFormManager.getAllFreeFormStackInfosOnDisplay(0);
        if (stacks != null) {
            for (MiuiFreeFormManager.MiuiFreeFormStackInfo info : stacks) {
                // The first stack in full or mini freeform mode decides the result; later floating
                // apps are not reported.
                if (info.isInFreeFormMode() || info.isInMiniFreeFormMode()) {
                    return new FloatWindowState(true, info.packageName);
                }
            }
        }
        // No stacks, or none in a freeform mode, reports not floated with a null package.
        return new FloatWindowState(false, null);
    }

    public synchronized void start() {
        if (mStarted) {
            return;
        }
        try {
            MiuiFreeFormManager.registerFreeformCallback(mFreeformCallback);
            // Set only after registering worked, so a later start() retries after a failure.
            mStarted = true;
        } catch (RuntimeException e) {
            Slog.e(TAG, "registerFreeformCallback", e);
        }
    }

    public synchronized void stop() {
        if (!mStarted) {
            return;
        }
        try {
            MiuiFreeFormManager.unregisterFreeformCallback(mFreeformCallback);
        } catch (RuntimeException e) {
            Slog.e(TAG, "unregisterFreeformCallback", e);
        }
        // Cleared even when unregistering threw, so start() will register again.
        mStarted = false;
    }
}
