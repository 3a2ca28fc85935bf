/*
 * Tracks, per uid, whether an app is in the foreground, in the pre-task slot or running a
 * foreground service, and tells registered listeners when any of these flips. Three system sources
 * feed it: activity manager process callbacks (foreground activities, foreground services,
 * deaths), Whetstone screen-app reports, and the vendor foreground-info listener. The process and
 * app callbacks that act re-post their work to a private handler thread and apply it under
 * mRulesLock, so per-uid state changes one event at a time while the public query methods read it
 * from any thread. Listener calls are posted to each callback's own handler or the shared
 * background thread, so listeners never run under the lock.
 */
package com.miui.powerkeeper.utils;

import android.app.ActivityManagerNative;
import android.app.IActivityManager;
import android.app.IMiuiProcessObserver;
import android.app.IProcessObserver;
import android.content.Context;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.RemoteException;
import android.util.Log;
import android.util.SparseArray;
import android.util.SparseBooleanArray;
import android.util.SparseIntArray;

import com.android.internal.os.BackgroundThread;
import com.google.android.collect.Lists;
import com.miui.powerkeeper.PowerKeeperInterface;
import com.miui.powerkeeper.event.EventsAggregator;
import com.miui.powerkeeper.infocollect.InfoCollectManager;
import com.miui.whetstone.AppInfo;
import com.miui.whetstone.IAppObserver;
import com.miui.whetstone.WhetstoneManager;

import java.util.ArrayList;
import java.util.List;

import miui.process.ForegroundInfo;
import miui.process.IForegroundInfoListener;
import miui.process.ProcessManager;

public class ProcessObserver implements
PowerKeeperInterface.IForegroundActivitiesChangedRegister,
PowerKeeperInterface.IForegroundPreTaskChangedRegister,
PowerKeeperInterface.IProcessDiedRegister {
    static final String TAG = ProcessObserver.class.getSimpleName();
    static final boolean DEBUG = Build.IS_DEBUGGABLE;

    /**
     * Single-threaded handler on mThread; every state-changing observer event runs here, so events
     * are applied in the order they arrive.
     */
    Handler mHandler;
    private HandlerThread mThread;
    private Context mContext;
    private IActivityManager mActivityManager = null;
    /**
     * Guards all per-uid maps and mForegroundInfo; callback lists use their own list as a lock,
     * taken after this one when notifying.
     */
    final Object mRulesLock = new Object();
    /**
     * Per uid, the lowest process state among its known pids, as computed by
     * computeUidStateLocked; a missing uid reads as 13.
     */
    private SparseIntArray mUidState = new SparseIntArray();
    /**
     * uid to (pid to state), where the state is 2 when the pid has foreground activities and 13
     * otherwise. A uid is removed once its last pid dies.
     */
    SparseArray<SparseIntArray> mUidPidState = new SparseArray<>();

    /**
     * Uids that Whetstone currently reports as the screen app; this alone makes a uid foreground
     * even when its process state does not.
     */
    SparseBooleanArray mEventFgUidArray = new SparseBooleanArray();
    /**
     * Uids Whetstone marks as pre-task: its reported pre-task app, plus a screen app that has just
     * left the screen.
     */
    SparseBooleanArray mEventPreTaskUidArray = new SparseBooleanArray();
    /**
     * Computed foreground flag; only true entries are stored, so absent means background.
     */
    private SparseBooleanArray mUidFg = new SparseBooleanArray();
    /**
     * Computed pre-task flag, stored the same way as mUidFg; listeners hear of its changes.
     */
    private SparseBooleanArray mUidFgPreTask = new SparseBooleanArray();

    /**
     * A pre-task uid dropped by a background report, whose recompute waits for the next foreground
     * report; -1 means none is pending.
     */
    int mLastPreTaskUid = -1;

    // We consider any foreground uid values <= this value to require
    // notification, and any above it to be in the background.
    private int mCurForegroundState = 2;

    private List<PowerKeeperInterface.ForegroundActivitiesChangedCallback> mForegroundActivitiesChangedCallbacks = new ArrayList<>();
    private List<PowerKeeperInterface.ProcessDiedCallback> mProcessDiedCallbacks = new ArrayList<>();
    private List<PowerKeeperInterface.ForegroundPreTaskChangedCallback> mForegroundPreTaskChangedCallbacks = Lists.newArrayList();
    private final List<PowerKeeperInterface.ForegroundServiceChangedCallback> mForegroundServiceChangedCallbacks =
            new ArrayList<>();
    /**
     * Maps uid to the pids that run a foreground service. A uid is removed once none does.
     */
    private final SparseArray<SparseBooleanArray> mUidFgServicePids = new SparseArray<>();
    private ForegroundInfo mForegroundInfo;

    /**
     * The vendor framework's foreground-app reports: kept for getAppInfo and passed on to the
     * event hub's foreground-info listeners.
     */
    private final IForegroundInfoListener.Stub mForegroundInfoListener = new IForegroundInfoListener.Stub() {
        @Override
        public void onForegroundInfoChanged(ForegroundInfo foregroundInfo) {
            synchronized (mRulesLock) {
                mForegroundInfo = foregroundInfo;
            }
            EventsAggregator aggregator = EventsAggregator.getInstance(mContext);
            if (aggregator != null) {
                aggregator.notifyForForegroundInfo(foregroundInfo);
            }
        }
    };

    /**
     * Starts the worker thread before registering observers, since every observer callback posts
     * to mHandler. A failed process-observer registration is only logged, so foreground-activity,
     * service and death events would then never arrive. The app observer is registered and seeded
     * under the lock so an early report cannot interleave with the seeding; only the event arrays
     * are seeded, and mUidFg and mUidFgPreTask stay empty until a later event recomputes that uid.
     */
    public ProcessObserver(Context context) {
        mContext = context;
        mThread = new HandlerThread(TAG);
        mThread.start();
        mHandler = new Handler(mThread.getLooper());

        mActivityManager = ActivityManagerNative.getDefault();
        try {
            mActivityManager.registerProcessObserver(mProcessObserver);
        } catch (RemoteException e) {
            Log.e(TAG, "registerProcessObserver exception: " + e.getMessage());
        }
        ProcessManager.registerForegroundInfoListener(mForegroundInfoListener);

        synchronized (mRulesLock) {
            WhetstoneManager.registerAppObserver(mAppObserver);
            AppInfo appInfo = WhetstoneManager.getForegroundPreTaskApp();
            if (appInfo != null) {
                if (appInfo.mScreenUid > 0) {
                    mEventFgUidArray.put(appInfo.mScreenUid, true);
                }
                if (appInfo.mPreUid > 0) {
                    mEventPreTaskUidArray.put(appInfo.mPreUid, true);
                }
            }
        }
    }

    private IProcessObserver mProcessObserver = new IMiuiProcessObserver() {
        @Override
        public void onForegroundActivitiesChanged(final int pid, final int uid, final boolean foregroundActivities) {
            // Binder thread hands off to mHandler; the pid's state is recorded, then the uid's
            // state and foreground flag are recomputed before the pre-task flag, because the
            // pre-task check reads mUidFg.
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    if (DEBUG) {
                        Log.d(TAG, "onForegroundActivitiesChanged, pid: " + pid + " uid: " + uid + 
                                " foregroundActivities: " + foregroundActivities);
                    }
                    synchronized (mRulesLock) {
                        SparseIntArray procState = mUidPidState.get(uid);
                        if (procState == null) {
                            procState = new SparseIntArray(2);
                            mUidPidState.put(uid, procState);
                        }
                        // Any nonzero serviceTypes counts as running a foreground service; zero
                        // means the pid stopped all of them.
                        procState.put(pid, foregroundActivities ? 2 : 13);
                        computeUidStateLocked(uid);
                        computeUidForegroundPreTaskLocked(uid);
                    }
                }
            });
        }

        public void onProcessStateChanged(int pid, int uid, int procState) {
            // not been used
        }

        public void onProcessStarted(int pid, int processUid, int packageUid, String packageName,
                String processName) {
            // not been used
        }

        public void onForegroundServicesChanged(final int pid, final int uid, final int serviceTypes) {
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    synchronized (mRulesLock) {
                        updateForegroundServiceLocked(pid, uid, serviceTypes != 0);
                    }
                }
            });
        }

        public void onImportanceChanged(int pid, int uid, int importance) {
            // not been used
        }

        @Override
        public void onProcessDied(final int pid, final int uid) {
            // Death listeners are notified first, then the pid leaves the service map, which may
            // report the uid's last foreground service ending. A uid with no recorded pid states
            // is skipped, so its process state is not recomputed.
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    synchronized (mRulesLock) {
                        notifyProcessDiedListeners(uid, pid);
                        updateForegroundServiceLocked(pid, uid, false);
                        SparseIntArray procState = mUidPidState.get(uid);
                        if (procState != null) {
                            procState.delete(pid);
                            // Dropping the emptied uid entry makes computeUidStateLocked fall back
                            // to 13, so a uid whose last process died turns background unless
                            // Whetstone still lists it as the screen app.
                            if (procState.size() <= 0) {
                                mUidPidState.remove(uid);
                            }
                            computeUidStateLocked(uid);
                        }
                    }
                }
            });
        }
    };

    private IAppObserver.Stub mAppObserver = new IAppObserver.Stub() {

        public void onScreenAppChanged(final AppInfo appInfo, final boolean foreground) {
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    boolean changed = false;
                    boolean preTaskChanged = false;
                    if (DEBUG) {
                        if (appInfo.mScreenPackageName != null) {
                            Log.d(TAG, "onScreenAppChanged, FgUid: " + appInfo.mScreenUid + ", FgPackageName: "
                                    + appInfo.mScreenPackageName + ", foreground: " + foreground);
                        }
                        if (appInfo.mPrePackageName != null) {
                            Log.d(TAG, "onScreenAppChanged, PreTaskUid: " + appInfo.mPreUid + ", PreTaskPackageName: "
                                   + appInfo.mPrePackageName + ", foreground: " + foreground);
                        }
                    }
                    synchronized (mRulesLock) {
                    // Foreground report: the screen uid and the pre-task uid are each added to
                    // their event sets if not already present, and only a new entry counts as a
                    // change.
                    if (foreground) {
                        if (appInfo.mScreenUid > 0 && !mEventFgUidArray.get(appInfo.mScreenUid, false)) {
                            mEventFgUidArray.put(appInfo.mScreenUid, true);
                            changed = true;
                            computeUidForegroundLocked(appInfo.mScreenUid);
                        }
                        if (appInfo.mPreUid > 0 && !mEventPreTaskUidArray.get(appInfo.mPreUid, false)) {
                            mEventPreTaskUidArray.put(appInfo.mPreUid, true);
                            preTaskChanged = true;
                        }
                    } else {
                        // Background report: the screen uid leaves the screen set, which
                        // recomputes its foreground flag, and joins the pre-task set. The reported
                        // pre-task uid is removed from the pre-task set, but its recompute is
                        // deferred through mLastPreTaskUid.
                        if (appInfo.mScreenUid > 0) {
                            if (mEventFgUidArray.get(appInfo.mScreenUid, false)) {
                                changed = true;
                                mEventFgUidArray.delete(appInfo.mScreenUid);
                                computeUidForegroundLocked(appInfo.mScreenUid);
                            }
                            if (!mEventPreTaskUidArray.get(appInfo.mScreenUid, false)) {
                                changed = true;
                                mEventPreTaskUidArray.put(appInfo.mScreenUid, true);
                            }
                        }
                        if (appInfo.mPreUid > 0) {
                            if (mEventPreTaskUidArray.get(appInfo.mPreUid, false)) {
                                mEventPreTaskUidArray.delete(appInfo.mPreUid);
                            }
                            mLastPreTaskUid = appInfo.mPreUid;
                        }
                    }
                    // Applies the deferred recompute on the next foreground report. Example:
                    // (false, screen A, pre B) moves A into the pre-task set, drops B and pends B;
                    // then (true, screen C) adds C, recomputes B and clears the pending uid. Had
                    // the screen been B instead of C, B is not recomputed here, since the changed
                    // branch below recomputes the screen uid.
                    if (foreground) {
                        if (mLastPreTaskUid > 0) {
                            if (mLastPreTaskUid != appInfo.mScreenUid) {
                                computeUidForegroundPreTaskLocked(mLastPreTaskUid);
                            }
                            mLastPreTaskUid = -1;
                        }
                    }
                    if (changed) {
                        computeUidForegroundPreTaskLocked(appInfo.mScreenUid);
                    }
                    if (preTaskChanged) {
                        computeUidForegroundPreTaskLocked(appInfo.mPreUid);
                    }
                    }
                }
            });
        }
    };

    /**
     * Reduces the uid's pid states to their minimum, starting from 13. Example: pids {100: 13,
     * 101: 2} give 2, which is within mCurForegroundState, so the uid counts as foreground. With
     * no pids recorded the result stays 13.
     */
    final void computeUidStateLocked(int uid) {
        // Now compute new state of uid based on pids.
        int uidState = 13;

        SparseIntArray procState = mUidPidState.get(uid);
        if (procState != null) {
            int N = procState.size();
            for (int i = 0; i < N; i++) {
                int ps = procState.valueAt(i);
                if (ps < uidState) {
                    uidState = ps;
                }
            }
        }

        if (mUidState.get(uid, 13) != uidState) {
            mUidState.put(uid, uidState);
        }

        computeUidForegroundLocked(uid);
    }

    /**
     * Foreground if the process state is at most mCurForegroundState or Whetstone lists the uid as
     * the screen app. Listeners hear only a real flip, and each move to background is also
     * reported to InfoCollectManager with the current wall-clock time.
     */
    final void computeUidForegroundLocked(int uid) {
        // Now, must determine if we care about changed...
        boolean now = mUidState.get(uid, 13) <= mCurForegroundState ||
                mEventFgUidArray.get(uid, false);
        if (mUidFg.get(uid, false) != now) {
            if (now) {
                mUidFg.put(uid, now);
            } else {
                mUidFg.delete(uid);
                InfoCollectManager.getInstance(mContext).uidGotoBackground(uid, System.currentTimeMillis());
            }
            notifyForegroundActivitiesChangedListeners(uid, now);
        }
    }

    /**
     * Pre-task if Whetstone marks the uid pre-task or it is foreground now, so callers must update
     * mUidFg first; listeners hear only a real flip.
     */
    final void computeUidForegroundPreTaskLocked(int uid) {
        // Now, must determine if we care about changed...
        boolean now = mEventPreTaskUidArray.get(uid, false) || mUidFg.get(uid, false);
        if (mUidFgPreTask.get(uid, false) != now) {
            if (now) {
                mUidFgPreTask.put(uid, now);
            } else {
                mUidFgPreTask.delete(uid);
            }
            notifyForegroundPreTaskChangedListeners(uid, now);
        }
    }

    /**
     * Runs under mRulesLock from the compute methods; holding the list lock keeps concurrent
     * register or unregister calls from changing the list mid-iteration. Each callback gets its
     * own posted runnable, and a null listener is checked when it runs, not when posted.
     */
    private void notifyForegroundActivitiesChangedListeners(final int uid, final boolean foreground) {
        synchronized (mForegroundActivitiesChangedCallbacks) {
            for (final PowerKeeperInterface.ForegroundActivitiesChangedCallback callback :
                    mForegroundActivitiesChangedCallbacks) {
                Handler callbackHandler = callback.handler != null ? callback.handler : BackgroundThread.getHandler();
                callbackHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (callback.listener != null) {
                            callback.listener.onForegroundActivitiesChanged(uid, foreground);
                        }
                    }
                });
            }
        }
    }

    private boolean isUidForegroundLocked(int uid) {
        return mUidFg.get(uid, false);
    }

    private void notifyForegroundPreTaskChangedListeners(final int uid, final boolean preTask) {
        synchronized (mForegroundPreTaskChangedCallbacks) {
            for (final PowerKeeperInterface.ForegroundPreTaskChangedCallback callback :
                    mForegroundPreTaskChangedCallbacks) {
                Handler callbackHandler = callback.handler != null ? callback.handler : BackgroundThread.getHandler();
                callbackHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (callback.listener != null) {
                            callback.listener.onForegroundPreTaskChanged(uid, preTask);
                        }
                    }
                });
            }
        }
    }

    /**
     * Identical callbacks, by equals, are added once.
     */
    @Override
    public void registerForegroundActivitiesChangedListener(PowerKeeperInterface.ForegroundActivitiesChangedCallback callback) {
        synchronized (mForegroundActivitiesChangedCallbacks) {
            if (!mForegroundActivitiesChangedCallbacks.contains(callback)) {
                mForegroundActivitiesChangedCallbacks.add(callback);
            }
        }
    }

    @Override
    public void unregisterForegroundActivitiesChangedListener(PowerKeeperInterface.ForegroundActivitiesChangedCallback callback) {
        // Removes one occurrence; absent callbacks are ignored.
        synchronized (mForegroundActivitiesChangedCallbacks) {
            if (mForegroundActivitiesChangedCallbacks.contains(callback)) {
                mForegroundActivitiesChangedCallbacks.remove(callback);
            }
        }
    }

    /**
     * The uid's process state as last computed from its processes; 13 when it has none.
     */
    public int getUidState(int uid) {
        synchronized (mRulesLock) {
            return mUidState.get(uid, 13);
        }
    }

    /**
     * Reads the computed flag under the lock, so callers on any thread see a consistent snapshot.
     */
    @Override
    public boolean isUidForeground(int uid) {
        synchronized (mRulesLock) {
            return isUidForegroundLocked(uid);
        }
    }

    @Override
    public void registerProcessDiedListener(PowerKeeperInterface.ProcessDiedCallback callback) {
        synchronized (mProcessDiedCallbacks) {
            if (!mProcessDiedCallbacks.contains(callback)) {
                mProcessDiedCallbacks.add(callback);
            }
        }
    }

    @Override
    public void unregisterProcessDiedListener(PowerKeeperInterface.ProcessDiedCallback callback) {
        synchronized (mProcessDiedCallbacks) {
            if (mProcessDiedCallbacks.contains(callback)) {
                mProcessDiedCallbacks.remove(callback);
            }
        }
    }

    /**
     * Called from the death handler while mRulesLock is held; callbacks are posted before the
     * uid's pid state is updated, but run later on their own handlers.
     */
    final void notifyProcessDiedListeners(final int uid, final int pid) {
        synchronized (mProcessDiedCallbacks) {
            for (final PowerKeeperInterface.ProcessDiedCallback callback :
                    mProcessDiedCallbacks) {
                Handler callbackHandler = callback.handler != null ? callback.handler : BackgroundThread.getHandler();
                callbackHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (callback.listener != null) {
                            callback.listener.onProcessDiedListener(uid, pid);
                        }
                    }
                });
            }
        }
    }

    @Override
    public void registerForegroundPreTaskChangedListener(PowerKeeperInterface.ForegroundPreTaskChangedCallback callback) {
        synchronized (mForegroundPreTaskChangedCallbacks) {
            if (!mForegroundPreTaskChangedCallbacks.contains(callback)) {
                mForegroundPreTaskChangedCallbacks.add(callback);
            }
        }
    }

    @Override
    public void unregisterForegroundPreTaskChangedListener(PowerKeeperInterface.ForegroundPreTaskChangedCallback callback) {
        synchronized (mForegroundPreTaskChangedCallbacks) {
            if (mForegroundPreTaskChangedCallbacks.contains(callback)) {
                mForegroundPreTaskChangedCallbacks.remove(callback);
            }
        }
    }

    /**
     * Answers from the pre-task event set and mUidFg directly, not from mUidFgPreTask.
     */
    @Override
    public boolean isUidForegroundPreTask(int uid) {
        synchronized (mRulesLock) {
            return mUidFg.get(uid, false) || mEventPreTaskUidArray.get(uid, false);
        }
    }

    /**
     * The caller must hold mRulesLock. Listeners hear only when the uid's first foreground
     * service starts or its last one stops.
     */
    final void updateForegroundServiceLocked(int pid, int uid, boolean hasForegroundService) {
        // before and now compare whether the uid has any entry, so the pid count does not matter.
        // Example: pid 100 starts a service (false to true, notify true); pid 101 of the same uid
        // starts one (no change); 100 stops (no change); 101 stops, the entry is removed (true to
        // false, notify false). A stop for a pid never recorded leaves everything as is.
        boolean before = mUidFgServicePids.get(uid) != null;
        SparseBooleanArray pids = mUidFgServicePids.get(uid);
        if (hasForegroundService) {
            if (pids == null) {
                pids = new SparseBooleanArray(2);
                mUidFgServicePids.put(uid, pids);
            }
            pids.put(pid, true);
        } else if (pids != null) {
            pids.delete(pid);
            if (pids.size() == 0) {
                mUidFgServicePids.remove(uid);
            }
        }
        boolean now = mUidFgServicePids.get(uid) != null;
        if (before != now) {
            notifyForegroundServiceChangedListeners(uid, now);
        }
    }

    /**
     * Same posting pattern as the other notifiers; foreground here means the uid has at least one
     * pid with a foreground service.
     */
    private void notifyForegroundServiceChangedListeners(final int uid, final boolean foreground) {
        synchronized (mForegroundServiceChangedCallbacks) {
            for (final PowerKeeperInterface.ForegroundServiceChangedCallback callback :
                    mForegroundServiceChangedCallbacks) {
                Handler callbackHandler = callback.handler != null ? callback.handler : BackgroundThread.getHandler();
                callbackHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (callback.listener != null) {
                            callback.listener.onForegroundServiceChanged(uid, foreground);
                        }
                    }
                });
            }
        }
    }

    /**
     * Null callbacks are ignored, and identical callbacks, by equals, are added once.
     */
    public void registerIForegroundServiceChangedRegister(
            PowerKeeperInterface.ForegroundServiceChangedCallback callback) {
        synchronized (mForegroundServiceChangedCallbacks) {
            if (callback != null && !mForegroundServiceChangedCallbacks.contains(callback)) {
                mForegroundServiceChangedCallbacks.add(callback);
            }
        }
    }

    public void unregisterIForegroundServiceChangedRegister(
            PowerKeeperInterface.ForegroundServiceChangedCallback callback) {
        synchronized (mForegroundServiceChangedCallbacks) {
            // Removes one occurrence; removing an absent callback has no effect.
            mForegroundServiceChangedCallbacks.remove(callback);
        }
    }

    /**
     * True while any pid of the uid still has a foreground service recorded.
     */
    public boolean isUidForegroundService(int uid) {
        synchronized (mRulesLock) {
            return mUidFgServicePids.get(uid) != null;
        }
    }

    /**
     * The last foreground app the vendor framework reported, or its current answer before any
     * report came.
     */
    public ForegroundInfo getAppInfo() {
        // The lock is released before the ProcessManager call, so the fallback query is not made
        // while mRulesLock is held.
        synchronized (mRulesLock) {
            if (mForegroundInfo != null) {
                return mForegroundInfo;
            }
        }
        return ProcessManager.getForegroundInfo();
    }
}
