/*
 * Tracks two flags: whether any freeform stack exists on display 0, and whether a visible
 * multi-window root task has child tasks. A subclass's onMultiScreenChanged is called only when
 * their OR flips. The freeform callback refreshes only the freeform flag and the task-stack
 * listener only the split flag, and each passes the other flag's last value into update(). Nothing
 * is reported until the matching register method has run; the two may be called in either order,
 * and failures are only logged.
 */
package com.miui.powerkeeper.utils;

import android.app.ActivityTaskManager;
import android.app.TaskStackListener;
import android.app.WindowConfiguration;
import android.util.Slog;

import java.util.List;

import miui.app.IFreeformCallback;
import miui.app.MiuiFreeFormManager;

/**
 * Reports whether more than one app shows at a time: a floating (freeform) window or a split
 * screen. Subclasses get onMultiScreenChanged only when that changes.
 */
public abstract class MultiScreenObserver {
    private static final String TAG = "MultiScreenObserver";
    private boolean mFreeform = false;
    private boolean mSplitScreen = false;
    /**
     * Starts false, so the first report happens only when multi-screen first becomes true.
     */
    private boolean mMultiScreen = false;

    protected abstract void onMultiScreenChanged(boolean multiScreen);

    /**
     * Synchronized so the two callbacks cannot interleave the compare-and-set.
     * onMultiScreenChanged runs while the lock is held.
     */
    private synchronized void update(boolean freeform, boolean splitScreen) {
        mFreeform = freeform;
        mSplitScreen = splitScreen;
        boolean multiScreen = mFreeform || mSplitScreen;
        if (multiScreen != mMultiScreen) {
            mMultiScreen = multiScreen;
            // Example: freeform true and split true make true; split then turning false keeps it
            // true, so no callback fires.
            onMultiScreenChanged(multiScreen);
        }
    }

    private final IFreeformCallback mFreeformCallback = new IFreeformCallback.Stub() {
        @Override
        public void dispatchFreeFormStackModeChanged(int action,
                MiuiFreeFormManager.MiuiFreeFormStackInfo stackInfo) {
            List<MiuiFreeFormManager.MiuiFreeFormStackInfo> stacks =
                    MiuiFreeFormManager.getAllFreeFormStackInfosOnDisplay(0);
            // Any freeform stack counts here, whatever its mode.
            update(stacks != null && !stacks.isEmpty(), mSplitScreen);
        }
    };

    private final TaskStackListener mTaskStackListener = new TaskStackListener() {
        @Override
        public void onTaskStackChanged() {
            // Queries all root tasks on every task-stack change.
            update(mFreeform, isSplitScreenShown());
        }
    };

    private static boolean isSplitScreenShown() {
        try {
            List<ActivityTaskManager.RootTaskInfo> tasks =
                    ActivityTaskManager.getService().getAllRootTaskInfos();
            if (tasks == null) {
                return false;
            }
            for (ActivityTaskManager.RootTaskInfo info : tasks) {
                // A visible multi-window root task with at least one child is taken as split
                // screen; any exception yields false.
                if (info.visible && info.getWindowingMode() == WindowConfiguration.WINDOWING_MODE_MULTI_WINDOW
                        && info.childTaskIds != null && info.childTaskIds.length > 0) {
                    return true;
                }
            }
        } catch (Exception e) {
            Slog.e(TAG, "getAllRootTaskInfos", e);
        }
        return false;
    }

    public void registerFreeformCallback() {
        try {
            MiuiFreeFormManager.registerFreeformCallback(mFreeformCallback);
        } catch (RuntimeException e) {
            Slog.e(TAG, "registerFreeformCallback", e);
        }
    }

    public void registerTaskStackListener() {
        try {
            ActivityTaskManager.getService().registerTaskStackListener(mTaskStackListener);
        } catch (Exception e) {
            Slog.e(TAG, "registerTaskStackListener", e);
        }
    }
}
