/*
 * Provides the shared lifecycle for power-keeper controllers. enable starts a background handler
 * thread, clears per-uid policies and subscribes to package-removal and user-status events;
 * disable unsubscribes and queues a message that quits that thread. Each uid is either under the
 * rule checker (the default, stored as no entry) or under manual control, and setUidPolicy and
 * setUidStateManual change this and forward to subclass hooks. Event listeners and the hooks they
 * call run under mLock and do nothing while disabled, except the foreground-status event.
 * Subclasses override the empty on* methods to react, and getAllUids gives them the uids of
 * running users and the XSpace user.
 */
package com.miui.powerkeeper.controller;

import android.content.Context;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.os.Process;
import android.os.UserHandle;
import android.util.Log;
import android.util.SparseArray;
import android.util.SparseBooleanArray;
import android.util.SparseIntArray;

import com.miui.powerkeeper.PowerKeeperInterface.IPackageManagerListener;
import com.miui.powerkeeper.PowerKeeperInterface.IUserStatusChangedListener;
import com.miui.powerkeeper.PowerKeeperInterface.PackageManagerCallback;
import com.miui.powerkeeper.PowerKeeperInterface.UserStatusChangedCallback;
import com.miui.powerkeeper.PowerKeeperManager;
import com.miui.powerkeeper.UserCheckManager;

import java.util.Collections;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class Controller {
    protected static final boolean DEBUG = Build.IS_DEBUGGABLE;
    /**
     * Message code reserved for shutting down the handler. A subclass message with this code is
     * consumed by MyHandler and never reaches onHandleMessage.
     */
    private static final int MSG_EXIT_HANDLER = 0xfafafafa;
    /**
     * These are the two policy values. A uid with no stored entry counts as
     * POLICY_CONTROL_BY_RULE_CHECKER.
     */
    public static final int POLICY_CONTROL_BY_RULE_CHECKER = 0;
    public static final int POLICY_CONTROL_BY_MANUAL = 1;
    /** Size of the subclasses' history logs. */
    public static final int MAX_HISTORY_ITEMS = 100;
    protected Context mContext;
    protected PowerKeeperManager mPowerKeeperManager;
    protected String TAG = Controller.class.getSimpleName();
    /**
     * Guards isEnabled, mUidPoliy, mHandler and mOwnLooper. The listeners, the setters and the
     * exit message all take this lock.
     */
    protected final Object mLock = new Object();
    protected boolean isEnabled = false;
    /**
     * Maps each uid to a non-default policy only, and is kept in step with mIgnoreUids.
     */
    protected SparseIntArray mUidPoliy = new SparseIntArray();
    /**
     * Uids under a non-default policy, whose rule-checker changes the subclasses leave alone.
     */
    protected final Set<Integer> mIgnoreUids = Collections.synchronizedSet(new HashSet<Integer>());
    protected PackageManagerCallback mPackageManagerCallback;
    protected UserStatusChangedCallback mUserStatusChangedCallback;
    protected UserCheckManager mUserCheckManager;
    /**
     * Created by enable() when null, and set to null when the exit message runs.
     */
    protected MyHandler mHandler;
    /**
     * The looper of the thread enable() started, the only one MSG_EXIT_HANDLER quits. A handler a
     * subclass built on a shared thread (the manager's) stays, with its thread.
     */
    private Looper mOwnLooper;
    /**
     * Receives package events, of which only uid removal is acted on.
     */
    private IPackageManagerListener mPackageReceiver = new IPackageManagerListener() {
        @Override
        public void onUidRemoved(int userId, int uid) {
            synchronized (mLock) {
                if (!isEnabled) {
                    if(DEBUG){
                    	Log.v(TAG, "still disabled");
                    }
                    return;
                }
                // The subclass hook runs before the base entries are removed, so it can still read
                // the uid's policy.
                Controller.this.onUidRemoved(userId, uid);
                controllerUpdateForUidRemovedLocked(uid);
            }
        }

        @Override
        public void onRegistered(){
        }

        @Override
        public void onPackageAdded(int uid, String packageName, int userId) {
        }

        @Override
        public void onPackageRemoved(int uid, String packageName, int userId) {
        }

        @Override
        public void onUserReadyPackageAdded(int userId, Map infos) {
        }
    };
    private IUserStatusChangedListener mUserStatusChangedListener = new IUserStatusChangedListener() {
        @Override
        public void onUserForegroundStatusChange(int userId, boolean isForeground) {
            synchronized (mLock) {
                // Unlike the other user events, this one is forwarded even while the controller is
                // disabled.
                Controller.this.onUserForegroundStatusChange(userId, isForeground);
            }
        }

        @Override
        public void onUserEnableStatusChange(int userId, boolean enabled) {
            synchronized (mLock) {
                if (!isEnabled) {
                    if (DEBUG) {
                        Log.v(TAG, "still disabled");
                    }
                    return;
                }
                // The subclass hook runs first; then, for a disabled user, the base class drops
                // that user's policies.
                Controller.this.onUserEnableStatusChange(userId, enabled);
                if (!enabled) {
                    controllerUpdateForUserRemovedLocked(userId);
                }
            }
        }

        @Override
        public void onXSpaceStatusChange(int userId, boolean running) {
            synchronized (mLock) {
                if (!isEnabled) {
                    if (DEBUG) {
                        Log.v(TAG, "still disabled");
                    }
                    return;
                }
                Controller.this.onXSpaceStatusChange(userId, running);
                if (!running) {
                    controllerUpdateForUserRemovedLocked(userId);
                }
            }
        }

        @Override
        public void onUserRunningStatusChange(int userId, boolean running) {
            synchronized (mLock) {
                if (!isEnabled) {
                    if (DEBUG) {
                        Log.v(TAG, "still disabled");
                    }
                    return;
                }
                Controller.this.onUserRunningStatusChange(userId, running);
                if (!running) {
                    controllerUpdateForUserRemovedLocked(userId);
                }
            }
        }
    };

    /**
     * manager must be non-null because the user check manager is taken from it. TAG keeps the
     * class name unless the tagged constructor is used.
     */
    protected Controller(Context context, PowerKeeperManager manager) {
        mContext = context;
        mPowerKeeperManager = manager;
        mUserCheckManager = mPowerKeeperManager.getUserCheckManager();
    }

    protected Controller(Context context, PowerKeeperManager manager, String tag) {
        mContext = context;
        mPowerKeeperManager = manager;
        mUserCheckManager = mPowerKeeperManager.getUserCheckManager();
        TAG = tag;
    }

    /**
     * Hooks for subclasses, empty here. The event hooks, onEnable, onDisable and onSetUidPolicy
     * run under mLock, while onHandleMessage runs outside it.
     */
    protected void onUidRemoved(int userId, int uid) {

    }

    protected void onUserForegroundStatusChange(int userId, boolean isForeground) {

    }

    protected void onUserEnableStatusChange(int userId, boolean enabled) {

    }

    protected void onXSpaceStatusChange(int userId, boolean isForeground) {

    }

    protected void onUserRunningStatusChange(int userId, boolean running) {

    }

    protected void onHandleMessage(Message message) {

    }

    protected void onEnable() {

    }

    protected void onDisable() {

    }

    protected void onSetUidPolicy(int uid, int policy) {

    }

    protected void onSetUidStateManually(int uid, boolean allow) {
    }

    /**
     * Puts every app this controller changed back to the system default.
     */
    public void restoreToDefaultState() {
    }

    /**
     * Flattens the package uid maps of each running user, plus the XSpace user when it runs, into
     * one array grouped by ascending user id, since SparseArray keeps its keys sorted. For
     * example, user 0 with uids 10050 and 10051 and XSpace user 999 with 99910050 give [10050,
     * 10051, 99910050]. An XSpace id already among the running users overwrites the same key, so
     * its uids appear once, while repeated values inside one map stay repeated.
     */
    protected int[] getAllUids() {
        int[] ids = mUserCheckManager.getRunningUsers();
        SparseArray uids = new SparseArray();
        int countUid = 0;
        for (int i = 0; i < ids.length; i++) {
            int userId = ids[i];
            Map infos = mPowerKeeperManager.getPackageUidsMap(userId);
            uids.put(userId, (Integer[]) infos.values().toArray(new Integer[infos.values().size()]));
        }
        if (mUserCheckManager.isXSpaceRunning()) {
            int userId = mUserCheckManager.getXSpaceUserId();
            Map infos = mPowerKeeperManager.getPackageUidsMap(userId);
            uids.put(userId, (Integer[]) infos.values().toArray(new Integer[infos.values().size()]));
        }
        // The first pass sizes the array, and the second copies each user's uids after the
        // previous ones.
        for(int i = 0; i < uids.size(); i++) {
           countUid += ((Integer[]) uids.valueAt(i)).length;
        }

        int[] uidList = new int[countUid];
        countUid = 0;
        for(int i = 0; i < uids.size(); i++) {
            Integer[] temp = (Integer[]) uids.valueAt(i);
            // j indexes the output array, and j - countUid indexes the current user's array.
            for(int j = countUid; j < countUid + temp.length; j++) {
                uidList[j] = temp[j - countUid];
            }
            countUid += temp.length;
        }
        return uidList;
    }

    public void enable() {
        synchronized (mLock) {
            if (isEnabled) {
                if(DEBUG){
                	Log.v(TAG, "already enabled");
                }
                return;
            }
            Log.i(TAG, "enable");
            isEnabled = true;
            // An existing handler is reused when an earlier disable's exit message has not run
            // yet. That message then sees isEnabled and leaves the thread running.
            if (mHandler == null) {
                HandlerThread thread = new HandlerThread(TAG, Process.THREAD_PRIORITY_BACKGROUND);
                thread.start();
                Looper looper = thread.getLooper();
                mHandler = new MyHandler(this, looper);
                mOwnLooper = looper;
            }
            // Policies start empty, so every uid begins under the rule checker.
            mUidPoliy.clear();
            mIgnoreUids.clear();
            // The callbacks are bound to mHandler, so it must exist before this point.
            mPackageManagerCallback = new PackageManagerCallback(mHandler, mPackageReceiver);
            mUserStatusChangedCallback = new UserStatusChangedCallback(mHandler,
                    mUserStatusChangedListener);
            mPowerKeeperManager.registerPackageChangedListener(mPackageManagerCallback);
            mUserCheckManager.registerUserStatusChangeListener(mUserStatusChangedCallback);
            // onEnable runs last, after the listeners are registered.
            onEnable();
        }
    }

    public void disable() {
        synchronized (mLock) {
            if (!isEnabled) {
                if(DEBUG){
                	Log.v(TAG, "still disabled");
                }
                return;
            }
            Log.i(TAG, "disable");
            isEnabled = false;

            // onDisable runs first, while the listeners and mHandler still exist.
            onDisable();
            mPowerKeeperManager.unregisterPackageChangedListener(mPackageManagerCallback);
            mPackageManagerCallback.clearStatus();
            mPackageManagerCallback = null;
            mUserCheckManager.unregisterUserStatusChangeListener(mUserStatusChangedCallback);
            mUserStatusChangedCallback.clearStatus();
            mUserStatusChangedCallback = null;
            mUidPoliy.clear();
            mIgnoreUids.clear();

            // The exit message goes behind anything already queued, so pending work runs before
            // the thread quits.
            Message msg = Message.obtain(mHandler, MSG_EXIT_HANDLER);
            mHandler.sendMessage(msg);
        }
    }

    public void setUidPolicy(int uid, int policy) {
        synchronized (mLock) {
            if (!isEnabled) {
                if(DEBUG){
                	Log.v(TAG, "still disabled");
                }
                return;
            }
            // POLICY_CONTROL_BY_RULE_CHECKER is the default, so it is stored by removing the entry.
            if (policy == POLICY_CONTROL_BY_RULE_CHECKER) {
                mUidPoliy.delete(uid);
                mIgnoreUids.remove(uid);
            } else {
                mUidPoliy.put(uid, policy);
                mIgnoreUids.add(uid);
            }
            onSetUidPolicy(uid, policy);
        }
    }

    public int getUidPolicy(int uid) {
        synchronized (mLock) {
            // A missing entry reports the default rule-checker policy.
            return mUidPoliy.get(uid, POLICY_CONTROL_BY_RULE_CHECKER);
        }
    }

    public void setUidStateManual(int uid, boolean allow) {
        synchronized (mLock) {
            if (!isEnabled) {
                if(DEBUG){
                	Log.v(TAG, "still disabled");
                }
                return;
            }
            // Applied on the handler thread, with the enable and policy checks repeated at run
            // time because both can change before the post runs.
            mHandler.post(new Runnable() {
                public void run() {
                    synchronized (mLock) {
                        if (isEnabled) {
                            // Only uids currently under manual policy take a manual state. Other
                            // uids are skipped without notice.
                            if (mUidPoliy.get(uid, POLICY_CONTROL_BY_RULE_CHECKER) != POLICY_CONTROL_BY_MANUAL) {
                                return;
                            }
                            onSetUidStateManually(uid, allow);
                        }
                    }
                }
            });
        }
    }

    final void controllerUpdateForUidRemovedLocked(int uid) {
        if (DEBUG) {
            Log.v(TAG, "controllerUpdateForUidRemovedLocked, uid=" + uid);
        }
        mUidPoliy.delete(uid);
        mIgnoreUids.remove(uid);
    }

    final void controllerUpdateForUserRemovedLocked(int userId) {
        if (DEBUG) {
            Log.v(TAG, "controllerUpdateForUserRemovedLocked, userId=" + userId);
        }
        // Keys are collected before deleting, because deleting while walking by index would shift
        // entries. For example, with keys 10050, 1010050 and 1010051 and user 10, the last two are
        // removed.
        SparseBooleanArray array = new SparseBooleanArray();
        int N = mUidPoliy.size();
        for (int j = 0; j < N; ++j) {
            if (UserHandle.getUserId(mUidPoliy.keyAt(j)) == userId) {
                array.put(mUidPoliy.keyAt(j), true);
            }
        }
        for (int j = 0; j < array.size(); ++j) {
            mUidPoliy.delete(array.keyAt(j));
            mIgnoreUids.remove(array.keyAt(j));
        }
    }

    /**
     * Handler on the controller's thread. Posted Runnables run directly and never reach
     * handleMessage.
     */
    static final class MyHandler extends Handler {
        final Controller controller;

        MyHandler(Controller controller, Looper looper) {
            super(looper);
            this.controller = controller;
        }

        @Override
        public void handleMessage(final Message msg) {
            synchronized (controller.mLock) {
                switch (msg.what) {
                    case MSG_EXIT_HANDLER:
                        // The controller was re-enabled before this message ran. enable() kept the
                        // same handler, so the looper must keep running. A handler on a thread the
                        // controller did not start is left running too.
                        if (controller.isEnabled || controller.mHandler.getLooper() != controller.mOwnLooper) {
                            return;
                        }
                        // Pending messages and posts are dropped before quitting, so queued
                        // subclass work is discarded.
                        controller.mHandler.removeCallbacksAndMessages(null);
                        controller.mHandler.getLooper().quit();
                        // Clearing both fields lets the next enable() start a fresh thread.
                        controller.mHandler = null;
                        controller.mOwnLooper = null;
                        return;
                    default:
                        break;
                }
            }
            // Other messages go to the subclass outside the lock.
            controller.onHandleMessage(msg);
        }
    }
}
