/*
 * Puts controlled app uids into restriction clusters through ClusterUtils, choosing the cluster
 * from whether the uid has a foreground activity, a foreground service or neither, and from its
 * per-uid policy. Events from the EventsAggregator, an ActivityManager uid observer and
 * setUidPolicy all end up on mHandler, where onHandleMessage and the policy runnable work under
 * mLock. mUidProcessState holds the activity and service flags per uid, updateForUidStateChanged
 * turns them into a cluster id, and setAppCluster compares that id with mUidState and issues only
 * the add or remove calls that differ. A freeze flag stored beside the cluster bits takes a uid
 * out of its cluster while frozen without forgetting which cluster to restore.
 */
package com.miui.powerkeeper.controller;

import android.app.ActivityManager;
import android.app.IUidObserver;
import android.content.Context;
import android.os.Bundle;
import android.os.Message;
import android.os.RemoteException;
import android.os.UserHandle;
import android.util.LocalLog;
import android.util.Log;
import android.util.Slog;
import android.util.SparseArray;
import android.util.SparseIntArray;

import com.android.internal.util.IndentingPrintWriter;
import com.miui.powerkeeper.PowerKeeperManager;
import com.miui.powerkeeper.event.EventsAggregator;
import com.miui.powerkeeper.utils.ClusterUtils;

import java.io.FileDescriptor;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.List;

public class AppClusterController extends Controller {
    private static final String TAG = "PowerKeeper.AppCluster";

    /**
     * Cluster ids passed to setAppCluster; CLUSTER_DEFAULT (0) means the uid is in no cluster, and
     * WHITELIST (1) and BLACKLIST (2) are the values stored in the low bits of mUidState.
     */
    public static final int CLUSTER_DISABLE = -1;
    public static final int CLUSTER_DEFAULT = 0;
    public static final int CLUSTER_WHITELIST = 1;
    public static final int CLUSTER_BLACKLIST = 2;

    /**
     * Per-uid policy values read from mUidPoliy: the foreground handler restricts only
     * DISABLE_ALWAYS (1) and FOREGROUND_DISABLE (3), while the background and foreground-service
     * handlers restrict any policy other than ENABLE_ALWAYS.
     */
    public static final int POLICY_CONTROL_ENABLE_ALWAYS = 0;
    public static final int POLICY_CONTROL_DISABLE_ALWAYS = 1;
    public static final int POLICY_CONTROL_FOREGROUND_ENABLE = 1 << 1;
    public static final int POLICY_CONTROL_FOREGROUND_DISABLE = 3;

    /**
     * Bundle key that setUidPolicy writes and updateUidPolicyLocked reads.
     */
    public static final String KEY_POLICY = "POLICY";

    // Bits stored per uid in mUidState: low three bits hold the cluster, bit 3 the freeze flag
    private final int APP_STATE_NCLUS   = 0;
    private final int APP_STATE_LCLUS   = 1;
    private final int APP_STATE_MCLUS   = 1 << 1;
    private final int APP_STATE_BCLUS   = 1 << 2;
    private final int APP_STATE_FREEZE  = 1 << 3;
    private final int CLUSTER_STATE     = APP_STATE_LCLUS | APP_STATE_MCLUS | APP_STATE_BCLUS;
    private final int FREEZE_STATE      = APP_STATE_FREEZE;

    /**
     * uid to state bits; a uid with no cluster and no freeze flag has its entry removed.
     */
    private final SparseIntArray mUidState;
    /**
     * uid to activity and service flags; a present entry marks the uid as tracked, and its
     * instance is the token for pending MSG_UID_ACTIVE messages.
     */
    private final SparseArray<UidProcessState> mUidProcessState;

    private static final int MSG_UID_GONE = 0;
    private static final int MSG_UID_ACTIVE = 1;
    private static final int MSG_CHECK_RUNNING_PROCESS = 2;

    /**
     * Bounded record of restrict and unrestrict calls, printed by dump.
     */
    private LocalLog mHistoryLog;

    private MyUidObserver mUidObserver;

    public AppClusterController(Context context, PowerKeeperManager powerKeeperManager) {
        super(context, powerKeeperManager, TAG);

        mUidState = new SparseIntArray();
        mUidProcessState = new SparseArray<>();
        mHistoryLog = new LocalLog(Controller.MAX_HISTORY_ITEMS);
    }

    /**
     * Translates a stored cluster value into the ClusterUtils cluster, returning null for any
     * value it does not match, such as 0 or 3.
     */
    private ClusterUtils.Cluster getAppCluster(int id) {
        if (id == CLUSTER_WHITELIST) {
            return ClusterUtils.Cluster.LCLUS;
        } else if (id == CLUSTER_BLACKLIST) {
            return ClusterUtils.Cluster.MCLUS;
        } else if (id == APP_STATE_BCLUS) {
            return ClusterUtils.Cluster.BCLUS;
        }
        return null;
    }

    /**
     * Returns the tracked entry, creating and storing one with both flags false on first use, so
     * later calls receive the same instance that pending messages were tagged with.
     */
    private UidProcessState getUidProcessState(int uid) {
        UidProcessState item = mUidProcessState.get(uid);
        if (item == null) {
            item = new UidProcessState(uid);
            mUidProcessState.put(uid, item);
        }
        return item;
    }

    /**
     * Example: state 2 (no freeze) and id 0 removes the uid from MCLUS and deletes the entry;
     * state 10 (cluster 2 plus freeze bit 8) and id 1 makes no cluster call because the uid is
     * frozen, and stores 1 | 8 = 9 so the new cluster is applied on unfreeze.
     */
    private void setAppCluster(int uid, int id) {
        int state = mUidState.get(uid);
        int clusterId = state & CLUSTER_STATE;
        int freezeId = state & FREEZE_STATE;
        if (clusterId != id) {
            if (clusterId > 0 && freezeId == 0) {
                setUidState(uid, getAppCluster(clusterId), true);
            }
            if (id > 0 && freezeId == 0) {
                setUidState(uid, getAppCluster(id), false);
            }
            id = id | freezeId;
            if (id > 0) {
                mUidState.put(uid, id);
            } else {
                mUidState.delete(uid);
            }
        }
    }

    /**
     * destroy true removes the uid from the cluster, false adds it; failures are only logged, and
     * setAppCluster updates mUidState either way.
     */
    private void setUidState(int uid, ClusterUtils.Cluster cluster, boolean destroy) {
        if (DEBUG) {
            Slog.d(TAG, "setUidState, uid = " + uid + " cluster = " + cluster
                    + " allow = " + destroy);
        }

        try {
            if (destroy) {
                ClusterUtils.delAppFromCluster(uid, cluster);
                mHistoryLog.log("unrestrict uid=" + uid + " cluster = " + cluster);
            } else {
                ClusterUtils.addAppToCluster(uid, cluster);
                mHistoryLog.log("restrict uid=" + uid + " cluster = " + cluster);
            }
        } catch (Exception e) {
            Slog.e(TAG, "setUidState", e);
        }
    }

    /**
     * Reads a 'T' or other char under "freeze" and a list of uids, then flips the freeze bit of
     * each uid.
     */
    private void updateForFreezeChanged(Bundle freezeUids) {
        boolean freeze = 'T' == freezeUids.getChar("freeze");
        ArrayList<Integer> uids = freezeUids.getIntegerArrayList("uids");
        for (int uid : uids) {
            int state = mUidState.get(uid);
            int clusterId = state & CLUSTER_STATE;
            int freezeId = state & FREEZE_STATE;
            // Goes on only when the freeze bit actually changes, so a repeated freeze or unfreeze
            // for a uid has no effect.
            if (!((freezeId == 0 && freeze) || (freezeId != 0 && !freeze))) {
                continue;
            }
            // Freezing passes destroy true and takes the uid out of its cluster, while unfreezing
            // puts it back; the cluster bits stay in the state either way.
            if (clusterId != 0) {
                setUidState(uid, getAppCluster(clusterId), freeze);
            }
            if (freeze) {
                // A frozen uid with no cluster still keeps an entry of APP_STATE_FREEZE, so a
                // later cluster change knows to hold off.
                state |= APP_STATE_FREEZE;
            } else {
                state &= ~APP_STATE_FREEZE;
            }
            if (state > 0) {
                mUidState.put(uid, state);
            } else {
                mUidState.delete(uid);
            }
        }
    }

    private void updateForUidActive(int uid) {
        updateForUidStateChanged(uid);
    }

    /**
     * For a background uid with a restricting policy, app ids 1000 to 10000 get the blacklist and
     * 10001 to 19999 the whitelist; any other app id returns without changing the cluster. Because
     * isControlApp allows only uids up to 19999, the app id equals the uid here.
     */
    private void updateForUidBackground(int uid) {
        int id = CLUSTER_DEFAULT;

        if (mUidPoliy.get(uid) != POLICY_CONTROL_ENABLE_ALWAYS) {
            int appId = UserHandle.getAppId(uid);
            if (appId >= 1000 &&
                    appId <= 10000) {
                id = CLUSTER_BLACKLIST;
            } else if (appId >= 10000 &&
                    appId <= 19999) {
                id = CLUSTER_WHITELIST;
            } else {
                // app id outside the controlled range
                return;
            }
        }
        setAppCluster(uid, id);
    }

    /**
     * A foreground service restricts the uid to the blacklist unless its policy is ENABLE_ALWAYS.
     */
    private void updateForUidFgService(int uid) {
        int id = CLUSTER_DEFAULT;

        if (mUidPoliy.get(uid) != POLICY_CONTROL_ENABLE_ALWAYS) {
            id = CLUSTER_BLACKLIST;
        }
        setAppCluster(uid, id);
    }

    /**
     * A foreground activity clears the cluster unless the policy is DISABLE_ALWAYS or
     * FOREGROUND_DISABLE.
     */
    private void updateForUidForeground(int uid) {
        int id = CLUSTER_DEFAULT;

        int policy = mUidPoliy.get(uid);
        if (policy == POLICY_CONTROL_DISABLE_ALWAYS ||
                policy == POLICY_CONTROL_FOREGROUND_DISABLE) {
            id = CLUSTER_BLACKLIST;
        }
        setAppCluster(uid, id);
    }

    /**
     * setAppCluster first releases any cluster the uid is not frozen out of, then the delete also
     * drops a leftover freeze bit.
     */
    private void updateForUidGone(int uid) {
        setAppCluster(uid, CLUSTER_DEFAULT);
        mUidState.delete(uid);
    }

    /**
     * Untracked uids are skipped; for tracked ones the foreground flag wins over the service flag,
     * and background is the fallback.
     */
    private void updateForUidStateChanged(int uid) {
        UidProcessState item = mUidProcessState.get(uid);
        if (item == null) {
            return;
        }
        if (item.foreground) {
            updateForUidForeground(uid);
        } else if (item.foregroundService) {
            updateForUidFgService(uid);
        } else {
            updateForUidBackground(uid);
        }
    }

    private void updateForegroundActivityChanged(int uid, boolean fg) {
        if (!isControlApp(uid)) {
            return;
        }
        UidProcessState item = getUidProcessState(uid);
        // A real activity event replaces the delayed MSG_UID_ACTIVE recheck that onUidActive may
        // have scheduled for this entry.
        if (mHandler.hasMessages(MSG_UID_ACTIVE, item)) {
            mHandler.removeMessages(MSG_UID_ACTIVE, item);
        }
        // Unchanged flags cause no cluster work.
        if (item.foreground != fg) {
            item.foreground = fg;
            updateForUidStateChanged(uid);
        }
    }

    private void updateForegroundServiceChanged(int uid, boolean fgService) {
        if (!isControlApp(uid)) {
            return;
        }
        UidProcessState item = getUidProcessState(uid);
        if (mHandler.hasMessages(MSG_UID_ACTIVE, item)) {
            mHandler.removeMessages(MSG_UID_ACTIVE, item);
        }
        if (item.foregroundService != fgService) {
            item.foregroundService = fgService;
            updateForUidStateChanged(uid);
        }
    }

    /**
     * ENABLE_ALWAYS is stored by removing the uid's entry; any change re-evaluates the uid from
     * its current flags.
     */
    private void updateUidPolicyLocked(int uid, Bundle bundle) {
        int policy = bundle.getInt(KEY_POLICY);
        if (policy != mUidPoliy.get(uid)) {
            if (DEBUG) Log.d(TAG, "update uid policy uid=" + uid + " policy=" + policy);
            if (policy == POLICY_CONTROL_ENABLE_ALWAYS) {
                mUidPoliy.delete(uid);
            } else {
                mUidPoliy.put(uid, policy);
            }
            updateForUidStateChanged(uid);
        }
    }

    /**
     * Seeds flags for running processes at enable time; uids already tracked are skipped, so
     * event-driven state is not overwritten and a uid with several processes is handled once.
     */
    public void checkRunningProcess() {
        ActivityManager am = (ActivityManager) mContext.getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningAppProcessInfo> list = am.getRunningAppProcesses();
        for (ActivityManager.RunningAppProcessInfo process : list) {
            final int uid = process.uid;
            if (!isControlApp(uid) || mUidProcessState.indexOfKey(uid) >= 0) {
                continue;
            }

            boolean fg = mPowerKeeperManager.getProcessObserver().isUidForeground(uid);
            boolean fgService = mPowerKeeperManager.getProcessObserver().isUidForegroundService(uid);
            UidProcessState item = new UidProcessState(uid, fg, fgService);
            mUidProcessState.put(uid, item);
            updateForUidStateChanged(uid);
        }
    }

    public void dump(FileDescriptor fd, PrintWriter pwl, String[] args) {
        IndentingPrintWriter pw = new IndentingPrintWriter(pwl, "  ");
        synchronized (mLock) {
            pw.println("#######dump##AppClusterController#######");
            pw.println("AppClusterController operation history:");
            mHistoryLog.dump(fd, pw, args);
            pw.println("end#######dump##AppClusterController#######end");
        }
      }

    /**
     * Accepts only uids from 1 to 19999 whose app id is at least 1000.
     */
    boolean isControlApp(int uid) {
        if (uid <= 0 || uid > 19999) {
            return false;
        }
        int appId = UserHandle.getAppId(uid);
        return appId >= 1000 &&
                appId <= 19999;
    }

    @Override
    protected void onDisable() {
        // iterate backwards: setAppCluster may delete the current entry
        for (int i = mUidState.size() - 1; i >= 0; --i) {
            setAppCluster(mUidState.keyAt(i), CLUSTER_DEFAULT);
        }

        // Clusters are released before the listeners are unregistered.
        EventsAggregator eventsAggregator = mPowerKeeperManager.getEventsAggregator();

        eventsAggregator.unregisterPackageAddedListener(mHandler);
        eventsAggregator.unregisterForFreezeState(mHandler);
        eventsAggregator.unregisterForegroundServiceChangeListener(mHandler);
        eventsAggregator.unregisterForegroundActivityChangeListener(mHandler);
        eventsAggregator.unregisterPowerModeListener(mHandler);

        if (mUidObserver != null) {
            try {
                ActivityManager.getService().unregisterUidObserver(mUidObserver);
            } catch (RemoteException e) {
                Log.e(TAG, "onDisable: ", e);
            }
            mUidObserver = null;
        }
    }

    @Override
    protected void onEnable() {
        EventsAggregator eventsAggregator = mPowerKeeperManager.getEventsAggregator();

        eventsAggregator.registerForFreezeState(mHandler);
        eventsAggregator.registerForegroundServiceChangeListener(mHandler);
        eventsAggregator.registerForegroundActivityChangeListener(mHandler);
        eventsAggregator.registerPowerModeListener(mHandler);

        MyUidObserver observer = new MyUidObserver();
        mUidObserver = observer;
        try {
            // The observer receives only gone and active callbacks.
            ActivityManager.getService()
                    .registerUidObserver(observer, ActivityManager.UID_OBSERVER_GONE
                            | ActivityManager.UID_OBSERVER_ACTIVE, 6,
                            mContext.getOpPackageName());
        } catch (RemoteException e) {
            Log.e(TAG, "onEnable: ", e);
        }

        // The running-process scan is queued rather than called directly so it runs on the handler
        // thread under mLock, after registration.
        mHandler.obtainMessage(MSG_CHECK_RUNNING_PROCESS).sendToTarget();
    }

    @Override
    protected void onHandleMessage(Message msg) {
        synchronized (mLock) {
            switch (msg.what) {
                case EventsAggregator.COMMON_MSG_BRIGHT_FREEZE_CHANGED: // freeze state changed
                    updateForFreezeChanged((Bundle) msg.obj);
                    break;
                case EventsAggregator.COMMON_MSG_FOREGROUND_ACTIVITY_CHANGE:
                    // arg1 carries the uid, and arg2 equal to 1 means the activity or service has
                    // started.
                    updateForegroundActivityChanged(msg.arg1, msg.arg2 == 1);
                    break;
                case EventsAggregator.COMMON_MSG_FOREGROUND_SERVICE_CHANGE:
                    updateForegroundServiceChanged(msg.arg1, msg.arg2 == 1);
                    break;
                case MSG_CHECK_RUNNING_PROCESS:
                    checkRunningProcess();
                    break;
                case MSG_UID_GONE:
                    updateForUidGone(msg.arg1);
                    break;
                case MSG_UID_ACTIVE:
                    updateForUidActive(msg.arg1);
                    break;
                default:
                    break;
            }
        }
    }

    @Override
    protected void onUidRemoved(int userId, int uid) {
        setAppCluster(uid, CLUSTER_DEFAULT);
        mUidState.delete(uid);
    }

    /**
     * Wraps the int policy in a Bundle under KEY_POLICY.
     */
    @Override
    public void setUidPolicy(final int uid, int policy) {
        final Bundle bundle = new Bundle();
        bundle.putInt(KEY_POLICY, policy);
        setUidPolicy(uid, bundle);
    }

    /**
     * Out-of-range and ignored uids, and calls while disabled, are dropped; accepted updates are
     * posted so they run on the handler thread in order with the other events.
     */
    public void setUidPolicy(final int uid, final Bundle bundle) {
        if (!isControlApp(uid)) {
            if (DEBUG) Log.e(TAG, "cannot apply policy to UID " + uid);
            return;
        }
        if (mIgnoreUids.contains(uid)) {
            return;
        }
        synchronized (mLock) {
            if (!isEnabled) {
                return;
            }
            mHandler.post(new Runnable() {
                public void run() {
                    synchronized (mLock) {
                        updateUidPolicyLocked(uid, bundle);
                    }
                }
            });
        }
    }

    private class MyUidObserver extends IUidObserver.Stub {
        @Override
        public void onUidActive(final int uid) {
            if (!isControlApp(uid)) {
                return;
            }
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    if (mUidProcessState.indexOfKey(uid) < 0) {
                        UidProcessState item = getUidProcessState(uid);
                        Message message = mHandler.obtainMessage(MSG_UID_ACTIVE);
                        message.obj = item;
                        message.arg1 = uid;
                        mHandler.sendMessageDelayed(message, 1 * 60 * 1000);
                    }
                }
            });
        }

        @Override
        public void onUidIdle(int uid, boolean disabled) {
        }

        @Override
        public void onUidGone(final int uid, boolean disabled) {
            if (!isControlApp(uid)) {
                return;
            }
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    UidProcessState item = mUidProcessState.get(uid);
                    if (item != null) {
                        if (mHandler.hasMessages(MSG_UID_ACTIVE, item)) {
                            mHandler.removeMessages(MSG_UID_ACTIVE, item);
                        }
                        mUidProcessState.delete(uid);
                        Message message = mHandler.obtainMessage(MSG_UID_GONE);
                        message.arg1 = uid;
                        mHandler.sendMessage(message);
                    }
                }
            });
        }

        public void onUidStateChanged(int uid, int procState, long procStateSeq) {
        }

        @Override
        public void onUidStateChanged(int uid, int procState, long procStateSeq,
                                      int capability) {
        }

        @Override
        public void onUidCachedChanged(int uid, boolean cached) {
        }

        @Override
        public void onUidProcAdjChanged(int uid, int adj) {
        }
    }

    /**
     * Per-uid flags read by updateForUidStateChanged; the one-argument constructor starts with
     * both flags false.
     */
    class UidProcessState {
        int uid;
        boolean foreground;
        boolean foregroundService;
        boolean running;

        public UidProcessState(int uid) {
            this.uid = uid;
            this.running = true;
        }

        public UidProcessState(int uid, boolean fg, boolean fgService) {
            this(uid);
            this.foreground = fg;
            this.foregroundService = fgService;
        }
    }
}
